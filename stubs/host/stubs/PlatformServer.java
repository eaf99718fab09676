/*
 * registerClient stores each client under its key. A key that starts with "@@@" also maps the
 * caller's package name to the channel id after those three characters, and that client gets a 201
 * callback. execute ignores keys that were never registered; otherwise it parses the request JSON,
 * appends its request key to received, and routes the request. getFile and getFiles write each
 * content into a temp file in the cache dir and hand back read-only descriptors through callbacks.
 * sendMessage forwards the message to the target channel's client with code 200. checkUpgrade gets
 * no answer at all. Every other key goes to answer, which returns null for an unknown key; execute
 * then sends -500, and a JSON or IO failure gives -501. In answer, showQuitShortcutCardGame with
 * type 1 gives responseCode 2 once a shortcut was added or the prompt forbidden, and otherwise 3
 * with a per-game prompt count. Any other type records the forbidden flag, and type 3 also adds a
 * shortcut.
 */
package stubs;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import com.vivo.hybrid.main.aidl.IHybridClient;
import com.vivo.hybrid.main.aidl.IHybridServer;
import com.vivo.hybrid.sdk.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game platform app's BindHybrid service: the IHybridServer that the platform
 * request SDK binds to. Each request is answered on the client that registered its key, echoing
 * the request JSON, with an answer computed from the request's own params and the platform's
 * state (shortcuts added, exit prompts shown, channels registered).
 */
public class PlatformServer extends IHybridServer.Stub {
    /** The game engine service that startOffscreenGame names. */
    public static final String ENGINE_ACTION = "com.vivo.hybrid.game.OFFSCREEN_ENGINE";
    public static final String ENGINE_CLASS = "stubs.GameEngineService";

    private final Context context;
    private final Map<String, IHybridClient> clients = new HashMap<>();
    private final Map<String, String> channelOfPkg = new HashMap<>();
    private final Set<String> shortcuts = new HashSet<>();
    private final Set<String> exitPromptForbidden = new HashSet<>();
    private final Map<String, Integer> exitPrompts = new HashMap<>();
    /** Keys of the requests received, in order. */
    public final List<String> received = new ArrayList<>();
    /** launcherType of startOffscreenGame and checkOfsLauncherType; below 0 leaves it out. */
    public int launcherType = 1;
    /** Games whose pre-load the platform refuses. */
    public final Set<String> unknownGames = new HashSet<>();

    PlatformServer(Context context) {
        this.context = context;
    }

    @Override
    public void registerClient(String clientKey, IHybridClient client, int sdkVersion) throws RemoteException {
        clients.put(clientKey, client);
        if (clientKey.startsWith("@@@")) {
            // a message channel: the caller's channel, answered on the channel's own client
            String pkg = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            channelOfPkg.put(pkg, clientKey.substring(3));
            client.callback(Request.getRegisterMessageChannelRequest(pkg), 201, null);
        }
    }

    @Override
    public void execute(String clientKey, String requestJson) throws RemoteException {
        IHybridClient client = clients.get(clientKey);
        if (client == null) {
            return;
        }
        try {
            JSONObject request = new JSONObject(requestJson);
            String key = request.getString("Request_mRequestKey");
            String pkg = request.getString("Request_mClientPkg");
            JSONObject params = request.optJSONObject("Request_mParams");
            if (params == null) {
                params = new JSONObject();
            }
            received.add(key);
            switch (key) {
                case "getFile":
                    Bundle single = new Bundle();
                    String content = params.getString("content");
                    single.putParcelable("parcel_file_desc", writeFile(content));
                    single.putString("response_params", new JSONObject().put("size", content.length()).toString());
                    client.callbacks(requestJson, 0, single);
                    return;
                case "getFiles":
                    String[] contents = params.getString("contents").split("__@@__");
                    Parcelable[] files = new Parcelable[contents.length];
                    for (int i = 0; i < contents.length; i++) {
                        files[i] = writeFile(contents[i]);
                    }
                    Bundle multi = new Bundle();
                    multi.putParcelableArray("parcel_file_descs", files);
                    client.callbacks(requestJson, 0, multi);
                    return;
                case "sendMessage":
                    IHybridClient target = clients.get("@@@" + params.optString("targetChannelId"));
                    if (target == null) {
                        client.callback(requestJson, -604, "no such channel");
                        return;
                    }
                    client.callback(requestJson, 0, null);
                    target.callback(Request.getMessageRequest(channelOfPkg.get(pkg), pkg), 200,
                            params.getString("message"));
                    return;
                case "checkUpgrade":
                    // the platform shows its own upgrade screen and sends no answer
                    return;
                default:
                    JSONObject answer = answer(key, pkg, params);
                    if (answer == null) {
                        client.callback(requestJson, -500, "unknown request " + key);
                    } else {
                        client.callback(requestJson, 0, answer.toString());
                    }
            }
        } catch (JSONException | IOException e) {
            client.callback(requestJson, -501, e.toString());
        }
    }

    private JSONObject answer(String key, String pkg, JSONObject params) throws JSONException {
        String game = params.optString("packageName");
        switch (key) {
            case "unregisterMessageChannel":
                clients.remove("@@@" + channelOfPkg.remove(pkg));
                return new JSONObject();
            case "gamePreLoad":
                String appId = params.getString("appId");
                return new JSONObject().put("result", unknownGames.contains(appId) ? -1 : 0).put("appId", appId);
            case "startOffscreenGame":
                JSONObject bind = new JSONObject().put("bindPkg", context.getPackageName())
                        .put("bindServiceAction", ENGINE_ACTION).put("bindServiceClass", ENGINE_CLASS)
                        .put("isRealKeepLiveMode", params.optBoolean("isKeepLive"));
                return launcherType < 0 ? bind : bind.put("launcherType", launcherType);
            case "checkOfsLauncherType":
                return new JSONObject().put("launcherType", launcherType);
            case "shortcutInstallCardGame":
                if (!shortcuts.add(game)) {
                    return new JSONObject().put("responseCode", 1).put("responseMsg", "shortcut already added");
                }
                return new JSONObject().put("responseCode", 0).put("responseMsg", "shortcut added");
            case "showQuitShortcutCardGame":
                int type = params.getInt("type");
                if (type == 1) {
                    if (shortcuts.contains(game) || exitPromptForbidden.contains(game)) {
                        return new JSONObject().put("responseCode", 2);
                    }
                    int times = exitPrompts.containsKey(game) ? exitPrompts.get(game) + 1 : 1;
                    exitPrompts.put(game, times);
                    return new JSONObject().put("responseCode", 3).put("responseData", times);
                }
                if (params.getBoolean("forbidden")) {
                    exitPromptForbidden.add(game);
                }
                if (type == 3) {
                    shortcuts.add(game);
                }
                return new JSONObject().put("responseCode", 0);
            default:
                return null;
        }
    }

    /** Whether a shortcut of the game was added on the platform's home screen. */
    public boolean hasShortcut(String game) {
        return shortcuts.contains(game);
    }

    private ParcelFileDescriptor writeFile(String content) throws IOException {
        File file = File.createTempFile("platform", ".txt", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
