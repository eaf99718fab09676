/*
 * Exercises the download manager against the IDE host, which serves a bundle and records each
 * request's headers. Every request is built by key with the same URL, its own file under the
 * cache's dm directory, a mode, and a listener that appends named outcomes to a shared event list
 * the tests wait on. The file first fetched under the key "whole" is the reference content for
 * later byte comparisons. The tests cover the four modes, resuming a partial file, the limit on
 * running downloads, duplicate targets, cancelling, and a split download cancelled between its
 * parts.
 */
package com.vivo.hybrid.game.debugger.utils.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.hybrid.game.debugger.DebuggerTestBase;
import com.vivo.hybrid.game.debugger.utils.dm.utils.DownloadInfo;
import com.vivo.hybrid.game.debugger.utils.dm.utils.DownloadListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import okhttp3.OkHttpClient;

import stubs.DebuggerHosts;

/** The download manager's modes, headers, resume, queue limit, duplicates, cancel and query. */
public class DownloadManagerTest extends DebuggerTestBase {
    /**
     * Download threads write to this list while the test thread reads it. Entries read as "key
     * success", "key failed code" or "key cancelled".
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private String url;

    @Before
    public void setUp() {
        // Every download in a test shares this URL; only the key, the file and the mode differ.
        url = "http://" + DebuggerHosts.ide.address() + "/bundle";
    }

    private DownloadListener record(final String name) {
        return new DownloadListener() {
            @Override
            public void onDownloadSuccess(DownloadInfo info) {
                events.add(name + " success");
            }

            @Override
            public void onDownloadFailed(DownloadInfo info, int code, String msg) {
                events.add(name + " failed " + code);
            }

            @Override
            public void onDownloadCancelled(DownloadInfo info) {
                events.add(name + " cancelled");
            }

            // Progress is ignored; only final outcomes are checked.
            @Override
            public void onDownloadProgress(DownloadInfo info, long progress, long max) {
            }
        };
    }

    private File file(String name) {
        // Each key gets its own file, so downloads of the same URL never collide unless two keys
        // are deliberately given one path.
        return new File(app.getCacheDir(), "dm/" + name);
    }

    private RequestBuilder request(String key, int mode) {
        return DownloadManager.get(key).url(url).path(file(key).getPath()).mode(mode).setListener(record(key));
    }

    private byte[] bundle() throws Exception {
        // Only valid once the download under "whole" has succeeded in the same test.
        return Files.readAllBytes(file("whole").toPath());
    }

    @Test
    public void everyModeFetchesTheWholeFile() throws Exception {
        // 3 MiB is large enough for mode 3 to split the file into parts, which the final request
        // count relies on.
        DebuggerHosts.ide.resourceBytes = 3 * 1024 * 1024;
        request("whole", 1).addHeader("X-Debugger", "12010103").build().download();
        await(() -> events.contains("whole success"));
        assertEquals("12010103", DebuggerHosts.ide.lastHeaders.getFirst("X-Debugger"));
        assertEquals(Download.State.SUCCESS, DownloadManager.query("whole").getDownloadState());
        // Modes 2 to 4 each fetch the same bundle into their own file, and each result must match
        // the whole copy byte for byte.
        for (int mode = 2; mode <= 4; mode++) {
            request("mode" + mode, mode).build().download();
            String done = "mode" + mode + " success";
            await(() -> events.contains(done));
            assertArrayEquals(bundle(), Files.readAllBytes(file("mode" + mode).toPath()));
        }
        // mode 3 split the 3 MiB package into two ranged parts after its first request
        assertTrue(DebuggerHosts.ide.requests.size() >= 7);
    }

    @Test
    public void resumeContinuesAPartialFile() throws Exception {
        request("whole", 1).build().download();
        await(() -> events.contains("whole success"));
        byte[] whole = bundle();
        File part = file("part");
        // Half the file is left on disk, so mode 2 resumes from the existing length. For a file of
        // length L it sends bytes=L/2- and appends the rest.
        Files.write(part.toPath(), Arrays.copyOf(whole, whole.length / 2));
        request("part", 2).build().download();
        await(() -> events.contains("part success"));
        assertArrayEquals(whole, Files.readAllBytes(part.toPath()));
        assertEquals("bytes=" + whole.length / 2 + "-", DebuggerHosts.ide.lastHeaders.getFirst("Range"));
    }

    @Test
    public void queueLimitDuplicateAndCancel() {
        // The latch holds back the host's responses, so downloads that have started keep running.
        DebuggerHosts.ide.hold = new CountDownLatch(1);
        for (String key : new String[]{"a", "b", "c", "d"}) {
            request(key, 1).build().download();
        }
        // With all four held, c is running and d is pending, so at most three run at once and the
        // fourth waits in the queue.
        assertEquals(Download.State.ING, DownloadManager.query("c").getDownloadState());
        assertEquals(Download.State.PENDING, DownloadManager.query("d").getDownloadState());
        // a2 has a new key but a's target path, so it fails with the duplicate error rather than
        // writing into the same file.
        DownloadManager.get("a2").url(url).path(file("a").getPath()).mode(1).setListener(record("a2")).build().download();
        await(() -> events.contains("a2 failed " + Download.Error.DUPLICATE));

        // Cancelling a running and a pending download both end as cancelled. Releasing the latch
        // lets b and c succeed, which with the duplicate failure makes five events.
        DownloadManager.cancel("a");
        DownloadManager.cancel("d");
        DebuggerHosts.ide.hold.countDown();
        await(() -> events.size() == 5);
        assertTrue(events.containsAll(Arrays.asList("a cancelled", "b success", "c success", "d cancelled")));
        assertEquals(Download.State.CANCEL, DownloadManager.query("a").getDownloadState());
        assertEquals(Download.State.CANCEL, DownloadManager.query("d").getDownloadState());
    }

    @Test
    public void resumeAnsweredWithTheWholeFileStartsAgain() throws Exception {
        // the update server sends its debug cores' config whole (200), whatever the range asks
        String config = "http://" + DebuggerHosts.update.address() + "/debugger/debugcore";
        DownloadManager.get("config").url(config).path(file("config").getPath()).mode(1)
                .setListener(record("config")).build().download();
        await(() -> events.contains("config success"));
        byte[] whole = Files.readAllBytes(file("config").toPath());
        Files.write(file("resumed").toPath(), Arrays.copyOf(whole, 10));
        // The partial file holds 10 bytes, and localhost is added as a resume host, so a range is
        // requested. The server still sends the whole body with status 200. The manager must
        // restart from zero rather than append, or the first 10 bytes would appear twice.
        DownloadManager.get("resumed").url(config).path(file("resumed").getPath()).mode(1).addResumeHost("127.0.0.1")
                .setListener(record("resumed")).build().download();
        await(() -> events.contains("resumed success"));
        assertArrayEquals(whole, Files.readAllBytes(file("resumed").toPath()));
    }

    @Test
    public void cancelAfterOnePartOfASplitDownloadEnded() throws Exception {
        DebuggerHosts.ide.resourceBytes = 3 * 1024 * 1024;
        request("whole", 1).build().download();
        await(() -> events.contains("whole success"));
        // Half the bundle is the size of the first part of a mode 3 split.
        long firstPart = bundle().length / 2;
        // the second part's request waits for the gate
        Semaphore gate = new Semaphore(0);
        OkHttpClient client = DownloadImpl.generateOkHttpClient();
        // Swaps the static client for one whose interceptor blocks every request whose range does
        // not start at byte 0 until the gate opens. Only the first part can finish.
        ReflectionHelpers.setStaticField(DownloadImpl.class, "sDownloadClient", client.newBuilder().addInterceptor(chain -> {
            if (!chain.request().header("Range").startsWith("bytes=0-")) {
                gate.acquireUninterruptibly();
            }
            return chain.proceed(chain.request());
        }).build());
        try {
            request("split", 3).build().download();
            // Once the file holds at least the first part's length, that part has ended while the
            // second is blocked.
            await(() -> file("split").length() >= firstPart);
            DownloadManager.cancel("split");
            // Opening the gate after the cancel lets the blocked part run into an already
            // cancelled download, which must still end as cancelled.
            gate.release();
            await(() -> events.contains("split cancelled"));
            assertEquals(Download.State.CANCEL, DownloadManager.query("split").getDownloadState());
        } finally {
            // Releases again in case an assertion failed first, and restores the original client
            // so later tests are not intercepted.
            gate.release();
            ReflectionHelpers.setStaticField(DownloadImpl.class, "sDownloadClient", client);
        }
    }
}
