/*
 * Checks that each of the report helper's four entry points (single or trace, immediate or
 * delayed) ends up at the matching collector path, tagged with app id 68.
 */
package com.vivo.hybrid.game.debugger.utils;

import static org.robolectric.Shadows.shadowOf;

import com.vivo.analytics.upload.UploadManager;
import com.vivo.hybrid.game.debugger.DebuggerTestBase;

import org.junit.Test;

import java.time.Duration;
import java.util.Map;

import stubs.DataReportServer;

/** The report helper's four calls reach the data report's collector (app id 68 of "|068"). */
public class GameDebugReportHelperTest extends DebuggerTestBase {

    /** Whether the collector got an upload of the debugger's events at the path. */
    public static boolean reported(String path) {
        // Advances the upload manager's looper by four minutes so delayed uploads go out with no
        // real waiting. Any upload received at the path with app id 68 counts.
        shadowOf(UploadManager.getInstance().getLooper()).idleFor(Duration.ofMinutes(4));
        return DataReportServer.get().receivedAt(path).stream().anyMatch(r -> "68".equals(r.appId()));
    }

    @Test
    public void reportsReachTheDataReport() {
        Map<String, String> params = Map.of("package", "com.example.game");
        GameDebugReportHelper.reportSingleImmediateEvent("00186|068", params);
        GameDebugReportHelper.reportSingleDelayEvent("00186|068", params);
        GameDebugReportHelper.reportTraceImediateEvent("00186|068", 1, params);
        GameDebugReportHelper.reportTraceDelayEvent("00186|068", 1, params);
        await(() -> reported(DataReportServer.SINGLE_IMD) && reported(DataReportServer.SINGLE_DELAY)
                && reported(DataReportServer.TRACE_IMD) && reported(DataReportServer.TRACE_DELAY));
    }
}
