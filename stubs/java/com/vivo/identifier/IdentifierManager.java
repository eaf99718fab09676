package com.vivo.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the device's identifier service: the OAID is a random id made once for the device
 * (kept in the service's own store), the VAID and AAID are derived from it and the asking app, the
 * GUID is another random id made once.
 */
public class IdentifierManager {
    private static final String STORE = "vivo_identifier_service";

    private static String deviceId(Context context, String key) {
        SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String id = store.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString(key, id).apply();
        }
        return id;
    }

    private static String appId(Context context, String kind) {
        String seed = kind + deviceId(context, "oaid") + context.getPackageName();
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static String getOAID(Context context) {
        return deviceId(context, "oaid");
    }

    public static String getVAID(Context context) {
        return appId(context, "vaid");
    }

    public static String getAAID(Context context) {
        return appId(context, "aaid");
    }

    public static String getGUID(Context context) {
        return deviceId(context, "guid");
    }
}
