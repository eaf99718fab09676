package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.vivo.hybrid.sdk.Hybrid;
import com.vivo.hybrid.sdk.HybridMessage;
import com.vivo.hybrid.sdk.HybridPlatformInfo;
import com.vivo.hybrid.sdk.Request;
import com.vivo.md5.Wave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import stubs.Hosts;

/**
 * Example of the platform request SDK and the query signing: mvn -B test -Dtest=SdkExample
 * It prints what the stand-in platform answered.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Hosts.install(app);

        HybridPlatformInfo info = Hybrid.getHybridPlatformInfo(app);
        System.out.println("platform " + Hybrid.getHybridPlatformPkgName(app) + " installed="
                + Hybrid.isHybridPlatformInstalled(app) + " version " + info.getPkgVersionName()
                + " (" + info.getPlatformVersionCode() + ")");

        Request start = new Request("startOffscreenGame");
        start.addParam("appId", "com.example.game");
        start.addParam("isKeepLive", true);
        Hybrid.execute(app, start, (code, msg) -> System.out.println("startOffscreenGame -> " + code + " " + msg));

        Request file = new Request("getFile");
        file.addParam("content", "saved game state");
        Hybrid.executeSingleFile(app, file, (code, params, pfd) ->
                System.out.println("getFile -> " + code + " " + params + " \"" + read(pfd) + "\""));

        Request register = new Request("registerMessageChannel");
        register.addParam("channelId", "example");
        register.addParam("targetChannelId", "example");
        Hybrid.execute(app, register, (code, msg) -> System.out.println("channel message -> " + code + " "
                + (msg == null ? "" : HybridMessage.fromJsonString(msg).getContent())));
        Request send = new Request("sendMessage");
        send.addParam("targetChannelId", "example");
        send.addParam("message", new HybridMessage("hello over the channel"));
        Hybrid.execute(app, send, (code, msg) -> System.out.println("sendMessage -> " + code));
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Wave.getM2 -> " + Wave.getM2(app, "https://example.com/login?user=alice&ts=1700000000"));
    }

    private static String read(ParcelFileDescriptor pfd) {
        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return e.toString();
        }
    }
}
