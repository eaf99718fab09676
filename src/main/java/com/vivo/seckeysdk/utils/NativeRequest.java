/*
 * Plain carrier with one setter and one getter per field and no checks; every field stays 0 or
 * null until it is set.
 */
package com.vivo.seckeysdk.utils;

/**
 * One call to the native library: operation and cipher codes (the ordinals of
 * SDKCipherNative.OperateType and EncryptType), the key version of the data and the input.
 */
public class NativeRequest {
    private int operateType;
    private int encryptType;
    private int keyVersion;
    private byte[] data;

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The array is stored as given, not copied, so later changes the caller makes to it show
     * through getData.
     */
    public void setData(byte[] data) {
        this.data = data;
    }
}
