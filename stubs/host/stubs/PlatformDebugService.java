package stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the platform's game debug service (a Messenger, protocol in the debugger's
 * AppDebugManager). It installs a game package into the platform's data folder (games/<package>.rpk
 * under Device.dataDir), answering code 0 with the package and its minPlatformVersion; 1 when the
 * file is not a game package (no manifest.json with a package), 2 when the game needs a newer
 * platform, 3 when the package is not the one expected. An empty uri only notes the debug-all
 * switch.
 */
public class PlatformDebugService extends Handler {
    public static final String PLATFORM_PKG = "com.vivo.hybrid";

    private final Context context;
    /** The debug-all switch that the debugger last sent. */
    public boolean debugAll;

    PlatformDebugService(Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    /** The platform's own version, from its package's meta-data. */
    private int platformVersion() {
        try {
            return context.getPackageManager().getApplicationInfo(PLATFORM_PKG, PackageManager.GET_META_DATA)
                    .metaData.getInt("platformVersion");
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The installed package of a game, or null. */
    public static File game(String pkg) {
        File file = new File(new File(Device.dataDir(PLATFORM_PKG), "games"), pkg + ".rpk");
        return file.exists() ? file : null;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 1) {
            return;
        }
        Bundle data = msg.getData();
        Bundle answer = new Bundle();
        String expected = data.getString("package");
        String uri = data.getString("uri");
        if (TextUtils.isEmpty(uri)) {
            debugAll = data.getBoolean("debugAll");
            answer.putInt("code", 0);
            answer.putString("package", expected);
        } else {
            install(Uri.parse(uri), expected, answer);
        }
        Message reply = Message.obtain(null, 2);
        reply.setData(answer);
        try {
            msg.replyTo.send(reply);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private void install(Uri uri, String expected, Bundle answer) {
        byte[] rpk;
        JSONObject manifest = null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            rpk = readAll(in);
            try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(rpk))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (entry.getName().equals("manifest.json")) {
                        manifest = new JSONObject(new String(readAll(zip), StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException | JSONException | SecurityException e) {
            manifest = null;
            rpk = null;
        }
        String pkg = manifest == null ? "" : manifest.optString("package");
        int minPlatform = manifest == null ? 0 : manifest.optInt("minPlatformVersion");
        answer.putString("package", pkg);
        answer.putInt("minPlatformVersion", minPlatform);
        if (rpk == null || TextUtils.isEmpty(pkg)) {
            answer.putInt("code", 1);
        } else if (minPlatform > platformVersion()) {
            answer.putInt("code", 2);
        } else if (!TextUtils.isEmpty(expected) && !expected.equals(pkg)) {
            answer.putInt("code", 3);
        } else {
            File games = new File(Device.dataDir(PLATFORM_PKG), "games");
            games.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(games, pkg + ".rpk"))) {
                out.write(rpk);
                answer.putInt("code", 0);
            } catch (IOException e) {
                answer.putInt("code", 1);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int len; (len = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
