package com.bbk.account.base;

import android.content.Context;

/**
 * Stand-in for the account SDK's sign-in service: one account per device, signed out unless a
 * test's own call signs in. Signed out, the openid and the token are "".
 */
public class BBKAccountManager {
    private static BBKAccountManager sInstance;
    private String mOpenid = "";
    private String mToken = "";

    public static synchronized BBKAccountManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BBKAccountManager();
        }
        return sInstance;
    }

    public String getOpenid() {
        return mOpenid;
    }

    public String getvivoToken() {
        return mToken;
    }

    /** A test's own sign-in; null signs out. */
    public void signIn(String openid, String token) {
        mOpenid = openid == null ? "" : openid;
        mToken = token == null ? "" : token;
    }
}
