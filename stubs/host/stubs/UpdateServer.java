package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the debugger's update server (loopback): /debugger/update answers the newest
 * debugger published here and the notice, /debugger/<name>.apk serves that debugger, and
 * /debugger/debugcore the debug cores' config. A published debugger is a real apk that aapt builds
 * with the given package and version code.
 */
public class UpdateServer extends Loopback {
    private String version;
    private String description;
    private byte[] apk;
    /** The notice shown to every debugger; null: none. */
    public String notice;
    /** The debug cores of the config. */
    public JSONArray cores = new JSONArray();
    /** The debug server that the config names; null: none. */
    public String coreServer;

    /** The base URL that the debugger's settings take. */
    public String url() {
        return "http://" + address();
    }

    /** Publishes a debugger apk of the package with the version code; null withdraws it. */
    public void publish(String pkg, Integer versionCode, String description) throws IOException, InterruptedException {
        apk = pkg == null ? null : Files.readAllBytes(apk(pkg, versionCode).toPath());
        version = pkg == null ? null : String.valueOf(versionCode);
        this.description = description;
    }

    /** An apk of the package with the version code, built by aapt. */
    public static File apk(String pkg, int versionCode) throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("debugger-apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        try (PrintWriter out = new PrintWriter(manifest, "UTF-8")) {
            out.println("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                    + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>");
        }
        File out = new File(dir, "debugger.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed");
        }
        return out;
    }

    @Override
    void answer(HttpExchange exchange, String path) throws IOException {
        try {
            if (path.equals("/debugger/update")) {
                if (version == null && notice == null) {
                    json(exchange, new JSONObject().put("code", 1).put("msg", "nothing published"));
                    return;
                }
                JSONObject data = new JSONObject().put("messageContent", notice == null ? "" : notice);
                if (version != null) {
                    data.put("debuggerVersion", version).put("description", description)
                            .put("debuggerAddress", url() + "/debugger/debugger" + version + ".apk");
                }
                json(exchange, new JSONObject().put("code", 0).put("data", data));
            } else if (path.equals("/debugger/debugcore")) {
                json(exchange, new JSONObject().put("server", coreServer == null ? "" : coreServer)
                        .put("cores", cores));
            } else if (version != null && path.equals("/debugger/debugger" + version + ".apk")) {
                sendFile(exchange, "application/vnd.android.package-archive", apk);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void json(HttpExchange exchange, JSONObject body) throws IOException {
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
