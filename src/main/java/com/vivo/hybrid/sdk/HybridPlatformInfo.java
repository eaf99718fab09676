/*
 * A plain holder of two version name and code pairs, filled through setters. Unset codes stay 0
 * and unset names stay null, so a fresh object reads as the platform not being installed.
 */
package com.vivo.hybrid.sdk;

/**
 * The platform app's package version and the platform version from its meta-data. A version code
 * of 0 means the platform is not installed.
 */
public class HybridPlatformInfo {
    /**
     * No setter checks its value. Each pair is set independently, so a reader can't assume one
     * pair was filled because the other was.
     */
    private String mPkgVersionName;
    private int mPkgVersionCode;
    private String mPlatformVersionName;
    private int mPlatformVersionCode;

    public String getPkgVersionName() {
        return mPkgVersionName;
    }

    public void setPkgVersionName(String pkgVersionName) {
        mPkgVersionName = pkgVersionName;
    }

    public int getPkgVersionCode() {
        return mPkgVersionCode;
    }

    public void setPkgVersionCode(int pkgVersionCode) {
        mPkgVersionCode = pkgVersionCode;
    }

    public String getPlatformVersionName() {
        return mPlatformVersionName;
    }

    public void setPlatformVersionName(String platformVersionName) {
        mPlatformVersionName = platformVersionName;
    }

    public int getPlatformVersionCode() {
        return mPlatformVersionCode;
    }

    public void setPlatformVersionCode(int platformVersionCode) {
        mPlatformVersionCode = platformVersionCode;
    }
}
