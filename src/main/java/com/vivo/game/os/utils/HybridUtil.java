/*
 * Helpers for a game app that works with the com.vivo.hybrid platform. The version checks read
 * that package's gameCardVersion meta-data. Each request method builds a named Request with string
 * keys and hands it to Hybrid.execute with the caller's callback. The rest are a reader for this
 * app's own app id from its manifest meta-data and small helpers for converting density units and
 * scaling a drawable resource.
 */
package com.vivo.game.os.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.hybrid.sdk.Hybrid;
import com.vivo.hybrid.sdk.Request;

public class HybridUtil {

    /**
     * Parameter keys shared by shortcutInstall and showExitDialog, so both requests name these
     * fields the same way.
     */
    private static String channelInfoKey = "channelInfo";
    private static String keepLiveKey = "keepLive";
    private static String applicationIdKey = "applicationId";

    public static boolean isSupportOffscreen(Context context) {
        return isGameCardVersionAtLeast(context, 6);
    }

    public static boolean isSupportCheckLauncherType(Context context) {
        return isGameCardVersionAtLeast(context, 7);
    }

    public static boolean isSupport1400Type(Context context) {
        return isGameCardVersionAtLeast(context, 8);
    }


    /**
     * Reads the installed platform's gameCardVersion meta-data and compares it to the minimum. A
     * missing package, application info, meta-data or key leaves the version at 0, so the check
     * fails; a value that is not a number makes parseInt throw NumberFormatException. With version
     * 7, the offscreen and launcher-type checks pass and the 1400-type check, which needs 8,
     * fails.
     */
    private static boolean isGameCardVersionAtLeast(Context context, int miniSupportVersion) {
        boolean isSupported = false;
        int gameCardVersion = 0;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo hybridPlatformInfo = null;
        if (packageManager != null) {
            try {
                hybridPlatformInfo = packageManager.getPackageInfo("com.vivo.hybrid", PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.d("HybridUtil", "getHybridPlatformInfo exception: ", e);
            }
        }
        if (hybridPlatformInfo != null) {
            if (hybridPlatformInfo.applicationInfo != null) {
                Bundle gameCardBundle = hybridPlatformInfo.applicationInfo.metaData;
                if (gameCardBundle != null) {
                    Object valueObj = gameCardBundle.get("gameCardVersion");
                    if (valueObj != null) {
                        gameCardVersion = Integer.parseInt(valueObj.toString());
                    }
                }
            }
        }
        LogUtils.d("HybridUtil", "getHybridPlatformInfo gameCardVersion:" + gameCardVersion + ", miniSupportVersion: " + miniSupportVersion);
        if (gameCardVersion >= miniSupportVersion) {
            isSupported = true;
        }
        return isSupported;
    }

    /**
     * Reads the com.vivo.minigame.APP_ID entry from this app's manifest meta-data and converts any
     * value type to a string; returns null if the application info, meta-data or entry is missing.
     */
    public static String getVivoAppId(Context appContext) {
        ApplicationInfo ai = null;
        try {
            PackageManager packageManager = appContext.getPackageManager();
            ai = packageManager.getApplicationInfo(appContext.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appId = null;
        if (ai != null) {
            Bundle metaData = ai.metaData;
            if (metaData != null) {
                Object valueObj = metaData.get("com.vivo.minigame.APP_ID");
                if (valueObj != null) {
                    appId = valueObj.toString();
                }
            }
        }
        return appId;
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dip at
     * density 2.75 is 27.5, which becomes 28.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public static Drawable zoomImage(Context context, int resId, int newWidth, int newHeight) {
        Resources res = context.getResources();
        // Decodes the resource at full size first, then scales it with filtering to exactly the
        // size given, without keeping the aspect ratio.
        Bitmap oldBitMap = BitmapFactory.decodeResource(res, resId);
        Bitmap newBitMap = Bitmap.createScaledBitmap(oldBitMap, newWidth, newHeight, true);
        return new BitmapDrawable(res, newBitMap);
    }

    public static void shortcutInstall(Context context, String pkg, String gameTitle, String gameIconUrl, String channelInfo, boolean backstage, Hybrid.Callback callback) {
        // A blank package name returns at once without sending a request, so the callback is never
        // invoked; showExitDialog, startOffscreenGame and gamePreLoad do the same.
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        Request request = new Request("shortcutInstallCardGame");
        request.addParam("packageName", pkg);
        request.addParam("appName", gameTitle);
        request.addParam("iconUrl", gameIconUrl);
        request.addParam(channelInfoKey, channelInfo);
        request.addParam(keepLiveKey, backstage);
        // applicationId carries the calling app's own package name, not the game's.
        request.addParam(applicationIdKey, context.getPackageName());
        Hybrid.execute(context, request, callback);
    }

    public static void showExitDialog(Context context, String packageName, String gameTitle, String source_iconUrl, int quitTypeShortcutCardGame, boolean isChangeNotShowAlertFlag, String channelInfo, boolean backstage, Hybrid.Callback callback) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        Request request = new Request("showQuitShortcutCardGame");
        request.addParam("packageName", packageName);
        request.addParam("appName", gameTitle);
        request.addParam("iconUrl", source_iconUrl);
        request.addParam("type", quitTypeShortcutCardGame);
        request.addParam("forbidden", isChangeNotShowAlertFlag);
        request.addParam(channelInfoKey, channelInfo);
        request.addParam(keepLiveKey, backstage);
        request.addParam(applicationIdKey, context.getPackageName());
        Hybrid.execute(context, request, callback);
    }

    public static void startOffscreenGame(Context context, String pkg, boolean isKeepedLiving, String sourcePkg, String sourceType, int startUp, Hybrid.Callback callback) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        Request request = new Request("startOffscreenGame");
        // The game package name is sent under the key appId.
        request.addParam("appId", pkg);
        request.addParam("isKeepLive", isKeepedLiving);
        request.addParam("sourcePkg", sourcePkg);
        request.addParam("sourceType", sourceType);
        request.addParam("startUp", startUp);
        Hybrid.execute(context, request, callback);
    }

    /**
     * Unlike the other request methods, this one checks no argument and always sends.
     */
    public static void checkOfsLauncherType(Context context, String sourcePkg, String sourceType, int startUp, Hybrid.Callback callback) {
        Request request = new Request("checkOfsLauncherType");
        request.addParam("sourcePkg", sourcePkg);
        request.addParam("sourceType", sourceType);
        request.addParam("startUp", startUp);
        Hybrid.execute(context, request, callback);
    }

    public static void gamePreLoad(Context context, String pkg, String sourceType, Hybrid.Callback callback) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        Request request = new Request("gamePreLoad");
        request.addParam("appId", pkg);
        // sourcePkg is always this app's own package here, while startOffscreenGame lets the
        // caller choose it.
        request.addParam("sourcePkg", context.getPackageName());
        request.addParam("sourceType", sourceType);
        Hybrid.execute(context, request, callback);
    }
}
