package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Surface;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the game engine: the Messenger service that the platform's startOffscreenGame
 * answer names (PlatformServer.ENGINE_CLASS), speaking the codes of OffscreenContract.
 * <ul>
 * <li>game config (11): a game that the platform knows is installed (2) with its app id, a name,
 * an icon URL and its orientation; one that it does not know fails (3, code -101);</li>
 * <li>surface (13): the game is drawn into it in the game's colour, then created (1);</li>
 * <li>surface size (8, 9) redraws; stop (4) answers a snapshot (6) of the last frame;</li>
 * <li>kill (6) ends the game and the engine: the game runtime's connections are told that the
 * service disconnected, as on a device when the engine's process ends.</li>
 * </ul>
 * A test's own call may set the failure code of the next game config (failNext).
 */
public class GameEngineService extends Service {
    /** The engine of the last install. */
    public static GameEngineService engine;

    /** Codes of the messages received, in order. */
    public final List<Integer> received = new ArrayList<>();
    /** The extensible infos received (14), each {type, data}. */
    public final List<String> extensibleInfo = new ArrayList<>();
    /** Games played in landscape; the others are portrait. */
    public final Set<String> landscapeGames = new HashSet<>();
    /** The failure code answered to the next game config (301, 111, -1001, -1002 ...); 0 for none. */
    public int failNext;
    /** The game that runs, null when none. */
    public String game;
    /** Frames drawn into the surfaces handed over. */
    public int frames;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            receive(msg);
        }
    });
    private Surface surface;
    private int width;
    private int height;
    private Bitmap frame;

    /** Creates the engine and lets the runtime bind it as the platform names it. */
    static void install(Application app) {
        engine = Robolectric.setupService(GameEngineService.class);
        Intent bind = new Intent(PlatformServer.ENGINE_ACTION).setPackage(app.getPackageName())
                .setComponent(new ComponentName(app.getPackageName(), PlatformServer.ENGINE_CLASS));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), engine.onBind(bind));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void receive(Message msg) {
        received.add(msg.what);
        Bundle data = msg.obj instanceof Bundle ? (Bundle) msg.obj : new Bundle();
        Messenger client = msg.replyTo;
        switch (msg.what) {
            case 11:
                try {
                    install(client, new JSONObject(data.getString("gamekey")).getString("extra_app_id"));
                } catch (JSONException e) {
                    reply(client, 3, failure(-101));
                }
                break;
            case 13:
                surface = data.getParcelable("extra_surface");
                if (game != null) {
                    resize(data.getInt("extra_width"), data.getInt("extra_height"));
                    reply(client, 1, null);
                }
                break;
            case 8:
            case 9:
                resize(data.getInt("extra_width"), data.getInt("extra_height"));
                break;
            case 4:
                if (frame != null) {
                    Bundle snapshot = new Bundle();
                    snapshot.putParcelable("snapshot", frame.copy(Bitmap.Config.ARGB_8888, false));
                    reply(client, 6, snapshot);
                }
                break;
            case 5:
            case 10:
                surface = null;
                break;
            case 6:
                end();
                break;
            case 14:
                extensibleInfo.add(data.getString("extensibleInfo"));
                break;
            default:
                break;
        }
    }

    private void install(Messenger client, String appId) {
        int code = failNext != 0 ? failNext : Hosts.platform.unknownGames.contains(appId) ? -101 : 0;
        failNext = 0;
        if (code != 0) {
            reply(client, 3, failure(code));
            return;
        }
        game = appId;
        Bundle info = new Bundle();
        info.putString("appId", appId);
        info.putString("appName", appId.substring(appId.lastIndexOf('.') + 1));
        info.putString("iconUrl", "https://games.example/" + appId + "/icon.png");
        info.putString("orientation", landscapeGames.contains(appId) ? "landscape" : "portrait");
        reply(client, 2, info);
    }

    private static Bundle failure(int code) {
        Bundle bundle = new Bundle();
        bundle.putString("gamekey", "{\"errorCode\":" + code + ",\"installStatus\":" + code + "}");
        return bundle;
    }

    private void resize(int w, int h) {
        width = w;
        height = h;
        if (game == null || surface == null || width <= 0 || height <= 0) {
            return;
        }
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF000000 | game.hashCode());
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawBitmap(frame, 0, 0, null);
        surface.unlockCanvasAndPost(canvas);
        frames++;
    }

    private void end() {
        game = null;
        surface = null;
        frame = null;
        ComponentName name = new ComponentName(getPackageName(), PlatformServer.ENGINE_CLASS);
        // On Android, when a bound service's process ends, every connection bound to it gets
        // onServiceDisconnected; here only connections whose class lies under com.vivo.game.os.
        // are told, each in a later turn of the main looper, and the service object itself stays
        // in place.
        for (ServiceConnection connection : new ArrayList<>(shadowOf(getApplication()).getBoundServiceConnections())) {
            if (connection.getClass().getName().startsWith("com.vivo.game.os.")) {
                new Handler(Looper.getMainLooper()).post(() -> connection.onServiceDisconnected(name));
            }
        }
    }

    private static void reply(Messenger client, int what, Bundle data) {
        try {
            client.send(Message.obtain(null, what, data));
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
