/*
 * Checks the JavaScript bridges that attach themselves to a WebView under the name reportCommand,
 * and the encoding done by processEvent. setWebview registers the manager and turns JavaScript on.
 * invokeLocal on a function the manager does not handle calls back the page's named callback, and
 * that call only lands once the main looper runs. processEvent returns Base64 text, and its two
 * flags choose whether the payload is the plain JSON, its gzip stream, an encrypted form, or both.
 */
package com.vivo.analytics.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class WebJSManagerTest {
    /**
     * Minimal payload of one common block and one event, reused for every processEvent mode so
     * that each result can be compared with it.
     */
    private static final String DATA = "{\"common\":{\"appId\":\"68\"},\"events\":[{\"eventId\":\"00185|068\"}]}";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Hosts.install(app);
    }

    /**
     * Inflates a gzip byte array back to UTF-8 text, so that the compressed mode can be checked
     * against DATA.
     */
    private static String gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void bothManagersAnswerAnUnknownFunctionThroughThePage() {
        WebView web = new WebView(app);
        WebJSManager manager = new WebJSManager();
        manager.setWebview(web);
        assertSame(manager, shadowOf(web).getJavascriptInterface("reportCommand"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // share is not a function the manager handles; the callback named in the JSON argument is
        // expected to be called with no arguments.
        manager.invokeLocal("share", "{\"callback\":\"onShareFailed\"}");

        // The v5 WebView type goes through the same steps with its own manager and is expected to
        // register under the same interface name.
        com.vivo.v5.webkit.WebView v5 = new com.vivo.v5.webkit.WebView(app);
        V5WebJSManager v5Manager = new V5WebJSManager();
        v5Manager.setWebview(v5);
        assertSame(v5Manager, shadowOf(v5).getJavascriptInterface("reportCommand"));
        v5Manager.invokeLocal("open", "{\"callback\":\"onOpenFailed\"}");

        // Both page calls are posted to the main looper, so the last loaded URLs are only set
        // after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onShareFailed()", shadowOf(web).getLastLoadedUrl());
        assertEquals("javascript:onOpenFailed()", shadowOf(v5).getLastLoadedUrl());
    }

    @Test
    public void processEventCompressesAndEncryptsAsAsked() throws IOException {
        WebJSManager manager = new WebJSManager();
        manager.setWebview(new WebView(app));
        // The third and fourth arguments choose compression and encryption; with both off,
        // decoding the Base64 returns DATA unchanged.
        String plain = manager.processEvent(DATA, 0, false, false, "");
        assertEquals(DATA, new String(Base64.decode(plain, Base64.DEFAULT), StandardCharsets.UTF_8));
        byte[] compressed = Base64.decode(manager.processEvent(DATA, 0, true, false, ""), Base64.DEFAULT);
        assertEquals(DATA, gunzip(compressed));
        // The encrypted output is not decrypted here; it is only checked to be at least as long as
        // the input and to differ from it.
        byte[] encrypted = Base64.decode(manager.processEvent(DATA, 0, false, true, ""), Base64.DEFAULT);
        assertTrue(encrypted.length >= DATA.length());
        assertNotEquals(DATA, new String(encrypted, StandardCharsets.UTF_8));
        // With both flags on, only a non-empty result is checked.
        assertTrue(manager.processEvent(DATA, 0, true, true, "").length() > 0);
    }
}
