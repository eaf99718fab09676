/*
 * Tests the Hybrid client against the platform that Hosts installs. Requests are sent by action
 * name, the client binds to the platform, and answers come back on the main looper through
 * callbacks that record a code and a message. send() runs one request, idles the main looper,
 * requires exactly one answer with code 0 and parses its message as JSON. Other tests cover file
 * descriptors returned for single and multi-file requests, the message channel with its size and
 * outstanding limits, platform discovery, deep links, disconnect and rebind, locally produced
 * error codes, and the MD5 helpers.
 */
package com.vivo.hybrid.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class HybridTest {
    private Application app;
    /**
     * Each entry is a code and message pair from the recording callback; send clears it before
     * every request.
     */
    private final List<Object[]> answers = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Sets up the platform the client talks to before each test; removePlatform takes it away
        // again within a test.
        Hosts.install(app);
    }

    private Hybrid.Callback record() {
        return (code, msg) -> answers.add(new Object[]{code, msg});
    }

    private JSONObject send(Request request) throws Exception {
        answers.clear();
        // Answers are delivered on the main looper, so nothing is recorded until it is idled.
        Hybrid.execute(app, request, record());
        idle();
        assertEquals(1, answers.size());
        assertEquals(0, answers.get(0)[0]);
        return new JSONObject((String) answers.get(0)[1]);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(ParcelFileDescriptor pfd) throws Exception {
        // The stream is closed after all bytes are read, and the content is decoded as UTF-8.
        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void executeBindsAndAnswersOnTheMainThread() throws Exception {
        Request request = new Request("gamePreLoad");
        request.addParam("appId", "com.example.game");
        JSONObject answer = send(request);
        assertEquals(0, answer.getInt("result"));
        assertEquals("com.example.game", answer.getString("appId"));
        // The platform records each action it receives, so a single gamePreLoad entry shows one
        // call got through.
        assertEquals(List.of("gamePreLoad"), Hosts.platform.received);
    }

    @Test
    public void gameRequestsAreAnsweredFromTheirParams() throws Exception {
        Request start = new Request("startOffscreenGame");
        start.addParam("appId", "com.example.game");
        start.addParam("isKeepLive", true);
        JSONObject bind = send(start);
        // The answer echoes the caller's package as bindPkg along with the keep-live flag.
        // launcherType is 1 until the platform's value is changed just below.
        assertEquals(app.getPackageName(), bind.getString("bindPkg"));
        assertEquals(1, bind.getInt("launcherType"));
        assertTrue(bind.getBoolean("isRealKeepLiveMode"));

        Hosts.platform.launcherType = 0;
        assertEquals(0, send(new Request("checkOfsLauncherType")).getInt("launcherType"));

        Request exit = new Request("showQuitShortcutCardGame");
        exit.addParam("packageName", "com.example.game");
        exit.addParam("type", 1);
        exit.addParam("forbidden", false);
        JSONObject prompt = send(exit);
        // The first quit prompt answers code 3 with data 1. The first shortcut install answers 0
        // and a repeat answers 1. After that, the same quit prompt answers 2, so the platform
        // tracks the installed shortcut.
        assertEquals(3, prompt.getInt("responseCode"));
        assertEquals(1, prompt.getInt("responseData"));

        Request shortcut = new Request("shortcutInstallCardGame");
        shortcut.addParam("packageName", "com.example.game");
        assertEquals(0, send(shortcut).getInt("responseCode"));
        assertEquals(1, send(shortcut).getInt("responseCode"));
        assertEquals(2, send(exit).getInt("responseCode"));

        Request upgrade = new Request("checkUpgrade");
        upgrade.addParam("byUser", true);
        // A null callback is accepted, and the request still reaches the platform.
        Hybrid.execute(app, upgrade, null);
        idle();
        assertTrue(Hosts.platform.received.contains("checkUpgrade"));
    }

    @Test
    public void fileRequestsDeliverTheFiles() throws Exception {
        Request single = new Request("getFile");
        single.addParam("content", "hello");
        List<String> got = new ArrayList<>();
        // The single-file answer gives a code, a params string and one descriptor. The size param
        // is 5, the length of "hello".
        Hybrid.executeSingleFile(app, single, (code, params, pfd) -> {
            try {
                got.add(code + " " + params + " " + read(pfd));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Request multi = new Request("getFiles");
        multi.addParam("contents", new String[]{"one", "two"});
        Hybrid.executeMultiFiles(app, multi, (code, files) -> {
            try {
                for (ParcelFileDescriptor pfd : files) {
                    got.add(read(pfd));
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Both file callbacks run only when the main looper is idled, single before multi.
        idle();
        assertEquals(List.of("0 {\"size\":5} hello", "one", "two"), got);
    }

    @Test
    public void messageChannelCarriesMessagesAndChecksTheSize() throws Exception {
        Request register = new Request("registerMessageChannel");
        register.addParam("channelId", "debugger");
        register.addParam("targetChannelId", "debugger");
        Hybrid.execute(app, register, record());
        idle();
        // Registering answers 201, and that callback stays attached. The later message to the
        // debugger channel arrives through it with 200 and the message as JSON.
        assertEquals(201, answers.get(0)[0]);

        answers.clear();
        Request send = new Request("sendMessage");
        send.addParam("targetChannelId", "debugger");
        send.addParam("message", new HybridMessage("ping"));
        List<Integer> sent = new ArrayList<>();
        Hybrid.execute(app, send, (code, msg) -> sent.add(code));
        idle();
        // The sender's own callback gets 0, separately from the delivered message.
        assertEquals(List.of(0), sent);
        assertEquals(200, answers.get(0)[0]);
        assertEquals("ping", HybridMessage.fromJsonString((String) answers.get(0)[1]).getContent());

        Request tooLarge = new Request("sendMessage");
        // Content one character over MAX_MESSAGE_CONTENT_SIZE is refused with the too-large error
        // on the sender's callback.
        tooLarge.addParam("message", new HybridMessage(new String(new char[Hybrid.MAX_MESSAGE_CONTENT_SIZE + 1])));
        Hybrid.execute(app, tooLarge, (code, msg) -> sent.add(code));
        idle();
        assertEquals(List.of(0, Hybrid.ERR_CHANNEL_MESSAGE_TOO_LARGE), sent);

        Request unregister = new Request("unregisterMessageChannel");
        unregister.addParam("targetChannelId", "debugger");
        Hybrid.execute(app, unregister, (code, msg) -> sent.add(code));
        idle();
        // sent now holds 0, then the size error, then the unregister's 0 at index 2.
        assertEquals(0, (int) sent.get(2));
    }

    @Test
    public void aMessageOverTheOutstandingLimitIsAnsweredWithItsError() {
        List<Integer> codes = new ArrayList<>();
        // Indexes 0 to 50 send 51 messages without idling, so none has been answered while they
        // pile up. The one at index 50 goes over the outstanding limit and gets the too-many
        // error.
        for (int i = 0; i <= 50; i++) {
            Request send = new Request("sendMessage");
            send.addParam("message", new HybridMessage("ping"));
            Hybrid.execute(app, send, (code, msg) -> codes.add(code));
        }
        idle();
        assertEquals(51, codes.size());
        assertEquals(Hybrid.ERR_CHANNEL_TOO_MANY_MESSAGE, (int) codes.get(50));
    }

    @Test
    public void platformDiscoveryReadsThePackage() {
        HybridPlatformInfo info = Hybrid.getHybridPlatformInfo(app);
        // Version code 1100 and name 1.1.0 come from the installed platform package.
        assertEquals(1100, info.getPkgVersionCode());
        assertEquals(1100, info.getPlatformVersionCode());
        assertEquals("1.1.0", info.getPlatformVersionName());
        assertTrue(Hybrid.isHybridPlatformInstalled(app));
        assertEquals("com.vivo.hybrid", Hybrid.getHybridPlatformPkgName(app));
        Hosts.removePlatform(app);
        assertFalse(Hybrid.isHybridPlatformInstalled(app));
    }

    @Test
    public void deepLinksAreRecognisedByPrefix() {
        assertTrue(Hybrid.isHybridDeepLink(app, "hap://app/com.example.game"));
        // Only the hap scheme counts; an https link with an app path does not.
        assertFalse(Hybrid.isHybridDeepLink(app, "https://example.com/app/"));
    }

    @Test
    public void disconnectUnbindsAndTheNextRequestBindsAgain() throws Exception {
        send(new Request("checkOfsLauncherType"));
        Hybrid.disconnect(app);
        // Disconnect unbinds the one connection made by the first send, and the next send binds
        // again and still gets an answer.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(1, send(new Request("checkOfsLauncherType")).getInt("launcherType"));
    }

    @Test
    public void localErrorsReachTheCallback() {
        List<Integer> codes = new ArrayList<>();
        // An empty action fails the local request check. checkUpgrade with a 100 ms timeout gets
        // no answer, and advancing the looper 150 ms passes the timeout. With the platform
        // removed, gamePreLoad fails as not installed. The codes arrive in that order.
        Hybrid.execute(app, new Request(""), (code, msg) -> codes.add(code));
        Request upgrade = new Request("checkUpgrade");
        Hybrid.execute(app, upgrade, (code, msg) -> codes.add(code), 100);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Hosts.removePlatform(app);
        Hybrid.execute(app, new Request("gamePreLoad"), (code, msg) -> codes.add(code));
        idle();
        assertEquals(List.of(Hybrid.ERR_CHECK_REQUEST, Hybrid.ERR_CALLBACK_TIMEOUT, Hybrid.ERR_PLATFORM_NOT_INSTALLED), codes);
    }

    @Test
    public void signatureDigestsAreLowercaseMd5() {
        // Digests are lowercase hex. One array element is returned unchanged, the pair "a" and
        // "bc" gives the same digest as the single-string call, and an empty array gives null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.getMD5FromString("YWJj"));
        assertEquals("only", Utils.getMD5FromStringArray(new String[]{"only"}));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.getMD5FromStringArray(new String[]{"a", "bc"}));
        assertNull(Utils.getMD5FromStringArray(new String[0]));
    }
}
