/*
 * Carries the result of one native call: an error code, output bytes, a key version and a
 * public-key hash, each stored by its setter and returned unchanged. setOutput logs a warning on
 * null or empty output but still stores it, and toString prints only the non-empty byte fields.
 */
package com.vivo.seckeysdk.utils;

public class NativeResponse {
    private int err;
    private byte[] output;
    private int keyVersion;
    private byte[] pubicKeyHash;

    public int getErr() {
        return err;
    }

    public void setErr(int err) {
        this.err = err;
    }

    public byte[] getOutput() {
        return output;
    }

    public void setOutput(byte[] output) {
        if ((null == output) || (output.length == 0)) {
            Logger.warn(Constants.TAG, "output is null");
        }
        this.output = output;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    public byte[] getPubicKeyHash() {
        return pubicKeyHash;
    }

    public void setPubicKeyHash(byte[] pubicKeyHash) {
        this.pubicKeyHash = pubicKeyHash;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("err:").append(err).append(";");
        buffer.append("key version:").append(keyVersion).append(";");
        if ((null != output) && (output.length != 0)) {
            // new String uses the platform default charset, so binary output or hash bytes print
            // as unreadable characters; the text cannot be turned back into the bytes.
            buffer.append("output:").append(new String(output)).append(";");
        }
        if ((null != pubicKeyHash) && (pubicKeyHash.length != 0)) {
            buffer.append("pubicKeyHash:").append(new String(pubicKeyHash)).append(";");
        }
        return buffer.toString();
    }
}
