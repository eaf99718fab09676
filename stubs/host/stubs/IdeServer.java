package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the IDE's debug server (loopback). It builds the game project that it holds into a
 * game package (a zip with manifest.json and main.js) and serves it at /bundle, and tells the adb
 * serial number of the device it is attached to at /serialnumber.
 */
public class IdeServer extends Loopback {
    private String game;
    private int minPlatformVersion;
    /** The size of the project's resource file (res/data.bin). */
    public int resourceBytes;
    /** The serial number of the attached device, as adb lists it; null: no device attached. */
    public String serial;

    /** Holds a project of the given game; null holds none. */
    public void project(String game, int minPlatformVersion) {
        this.game = game;
        this.minPlatformVersion = minPlatformVersion;
    }

    /** The game package of a project, as the IDE builds it. */
    public static byte[] build(String game, int minPlatformVersion) throws IOException {
        return build(game, minPlatformVersion, 0);
    }

    static byte[] build(String game, int minPlatformVersion, int resourceBytes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(entry("manifest.json"));
            zip.write(new JSONObject().put("package", game).put("versionName", "1.0.0").put("versionCode", 1)
                    .put("minPlatformVersion", minPlatformVersion).toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(entry("main.js"));
            zip.write(("console.log('" + game + " started');").getBytes(StandardCharsets.UTF_8));
            if (resourceBytes > 0) {
                byte[] data = new byte[resourceBytes];
                new Random(resourceBytes).nextBytes(data);
                zip.putNextEntry(entry("res/data.bin"));
                zip.write(data);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return bytes.toByteArray();
    }

    /** An entry of a fixed time: a project builds to the same bytes each time. */
    private static ZipEntry entry(String name) {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0);
        return entry;
    }

    @Override
    void answer(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/bundle") && game != null) {
            sendFile(exchange, "application/octet-stream", build(game, minPlatformVersion, resourceBytes));
        } else if (path.equals("/serialnumber") && serial != null) {
            send(exchange, 200, "text/plain", serial.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
