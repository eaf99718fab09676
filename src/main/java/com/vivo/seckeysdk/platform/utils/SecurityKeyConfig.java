/*
 * Holds the mutable settings and key state for one security-key setup, creating a SecurityKeyProxy
 * in the constructor as the default ISecurityKey implementation. Most members are plain accessors;
 * setFullName derives a short name, and getKeyVersion unpacks one byte of a packed version word.
 */
package com.vivo.seckeysdk.platform.utils;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.seckeysdk.platform.ISecurityKey;

/**
 * 初始化配置封装类
 */
public final class SecurityKeyConfig {

    /**
     * cipherMode starts at 2 and expireTime at Long.MAX_VALUE until their setters are called.
     */
    private int cipherMode = 2;
    private String appSignHash;
    private int keyVersions;
    private String token;
    private int requestedMode;
    private int updateRetryState;
    private long expireTime = Long.MAX_VALUE;
    private  long lastAesTime;
    private String teeUniqueId;
    private Context context;
    private ISecurityKey securityKey;

    private String fullName;
    private String shortName;

    /**
     * Constructing the proxy runs its reflective platform lookups at once, but the proxy has no
     * Context until vivoSecurityKeyInit is called on it.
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

    private String uniqueId;

    public final String getUniqueId(){
        return uniqueId;
    }

    public final void setUniqueId(String uniqueId){
        this.uniqueId = uniqueId;
    }

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final int getCipherMode() {
        return cipherMode;
    }

    public final void setCipherMode(int cipherMode) {
        this.cipherMode = cipherMode;
    }


    public final String getAppSignHash(){
        return appSignHash;
    }

    public final void setAppSignHash(String appSignHash){
        this.appSignHash = appSignHash;
    }

    public final String getFullName() {
        return fullName;
    }

    public final String getShortName() {
        return shortName;
    }

    /**
     * Keeps the text after the last '.', using "unknown" for null or empty input and the whole
     * name when there is no dot, then cuts it to 16 characters:
     * "com.example.VeryLongApplicationName" gives "VeryLongApplicat".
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
    public final int getKeyVersion(int keyType) {
        // keyVersions packs one byte per key type: type 1 reads bits 0-7, type 2 bits 8-15 and
        // type 4 bits 16-23, matching the EK, SK and VK ids in SecurityKeyProxy.KeyType. With
        // 0x030201, types 1, 2 and 4 give 1, 2 and 3; any other type gives 0, and the top byte is
        // never read.
        switch (keyType) {
            case 1:
                return keyVersions & 0xFF;
            case 2:
                return (keyVersions >> 8 & 0xFF);
            case 4:
                return (keyVersions >> 16 & 0xFF);
        }
        return 0;
    }

    public final void setKeyVersions(int keyVersions){
        this.keyVersions = keyVersions;
    }

    public final String getToken(){
        return token;
    }

    public final void setToken(String token){
        this.token = token;
    }

    public final void setRequestedMode(int requestedMode) {
        this.requestedMode = requestedMode;
    }

    public final int getRequestedMode() {
        return requestedMode;
    }

    public final void setUpdateRetryState(int updateRetryState) {
        this.updateRetryState = updateRetryState;
    }

    public final int getUpdateRetryState() {
        return updateRetryState;
    }

    public final void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public final long getExpireTime() {
        return expireTime;
    }

    public final void setLastAesTime(long lastAesTime) {
        this.lastAesTime = lastAesTime;
    }

    public final long getLastAesTime() {
        return lastAesTime;
    }

    public final String getTeeUniqueId() {
        return teeUniqueId;
    }

    public final void setTeeUniqueId(String teeUniqueId) {
        this.teeUniqueId = teeUniqueId;
    }
}
