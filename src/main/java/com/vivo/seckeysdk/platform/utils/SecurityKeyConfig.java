package com.vivo.seckeysdk.platform.utils;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.seckeysdk.platform.ISecurityKey;

/**
 * 初始化配置封装类
 */
public final class SecurityKeyConfig {

    private int version = 2;
    private String appName;
    private int flags;
    private String extraData;
    private int retryCount;
    private int retryInterval;
    private long expireTime = Long.MAX_VALUE;
    private  long lastUpdateTime;
    private String channelTag;
    private Context context;
    private ISecurityKey securityKey;

    private String fullName;
    private String shortName;

    /**
     * Each config gets its own proxy. Until vivoSecurityKeyInit is called on it, operations send a
     * null package name and public key.
     */
    public SecurityKeyConfig(){
        securityKey = new SecurityKeyProxy();
    }

    /**
     * 获取默认的key实现
     */
    public final ISecurityKey getSecurityKey(){
        return securityKey;
    }

    private String securityKey_;

    public final String getAppKey(){
        return securityKey_;
    }

    public final void setAppKey(String channelTag){
        securityKey_ = channelTag;
    }

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final int getVersion() {
        return version;
    }

    public final void setVersion(int version) {
        this.version = version;
    }


    public final String getAppName(){
        return appName;
    }

    public final void setAppName(String appName){
        this.appName = appName;
    }

    public final String getFullName() {
        return fullName;
    }

    public final String getShortName() {
        return shortName;
    }

    /**
     * The short name is the text after the last '.', or "unknown" for null or empty input.
     * Example: "com.example.app" gives "app".
     */
    public final void setFullName(String name) {
        fullName = name;
        shortName = fullName;
        if ((fullName == null) || (TextUtils.isEmpty(fullName))) {
            shortName = "unknown";
        } else {
            int startIndex = fullName.lastIndexOf('.');
            if (startIndex != -1) {
                shortName = fullName.substring(startIndex + 1);
            }
        }
        if (shortName.length() > 16) {
            shortName = shortName.substring(0, 16);
        }
    }

    /**
     * 取标示量的对应字节
     */
    public final int getFlagByte(int n) {
        switch (n) {
            case 1:
                return flags & 0xFF;
            case 2:
                return (flags >> 8 & 0xFF);
            case 4:
                return (flags >> 16 & 0xFF);
        }
        return 0;
    }

    public final void setFlags(int flags){
        this.flags = flags;
    }

    public final String getExtraData(){
        return extraData;
    }

    public final void setExtraData(String extraData){
        this.extraData = extraData;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    public final int getRetryInterval() {
        return retryInterval;
    }

    public final void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public final long getExpireTime() {
        return expireTime;
    }

    public final void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public final long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public final String getChannelTag() {
        return channelTag;
    }

    public final void setChannelTag(String channelTag) {
        this.channelTag = channelTag;
    }
}
