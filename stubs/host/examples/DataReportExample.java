package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.vivo.analytics.VivoDataReport;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;
import com.vivo.analytics.upload.UploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

import stubs.DataReportServer;
import stubs.Hosts;

/**
 * Example of the data report: mvn -B test -Dtest=DataReportExample
 * It prints what the stand-in collector received.
 */
@RunWith(RobolectricTestRunner.class)
public class DataReportExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Hosts.install(app);

        VivoDataReport report = VivoDataReport.getInstance();
        report.init(app);
        String now = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = Map.of("package", "com.example.game", "is_debug", "0");
        report.onSingleImmediateEvent(new SingleEvent("00185|068", now, "", null));
        report.onSingleDelayEvent(new SingleEvent("00186|068", now, "", params));
        report.onTraceImediateEvent(new TraceEvent("00187|068", 1, params));
        report.onTraceDelayEvent(new TraceEvent("00188|068", 1, params));

        // the SDK starts its work 3 s after init, and uploads stored events every 3 minutes
        shadowOf(UploadManager.getInstance().getLooper()).idleFor(Duration.ofMinutes(4));
        for (DataReportServer.Received received : DataReportServer.get().received) {
            System.out.println(received);
        }
    }
}
