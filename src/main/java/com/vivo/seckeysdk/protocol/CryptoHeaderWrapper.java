/*
 * Gives read-only access to an encrypted entry's header by forwarding every getter to the wrapped
 * CryptoEntry, so callers can inspect the header without reaching its setters or render method.
 * Values are read from the entry on each call, not copied at construction.
 */
package com.vivo.seckeysdk.protocol;

/**
 * 加密数据头包装类，只暴露读取方法
 * Encrypted data header wrapper class that exposes only the getters
 *
 */
public final class CryptoHeaderWrapper implements CryptoHeader {
    private CryptoEntry entry;

    public CryptoHeaderWrapper(final CryptoEntry suppliedEntry) {
        this.entry = suppliedEntry;
    }

    @Override
    public byte[] getHeaderBytes() {
        return entry.getHeaderBytes();
    }


    @Override
    public int getSupportedProtocolVersion() {
        return entry.getSupportedProtocolVersion();
    }

    @Override
    public String getKeyToken() {
        return entry.getKeyToken();
    }

    @Override
    public int getKeyVersion() {
        return entry.getKeyVersion();
    }


    @Override
    public int getEncryptType() {
        return entry.getEncryptType();
    }

}
