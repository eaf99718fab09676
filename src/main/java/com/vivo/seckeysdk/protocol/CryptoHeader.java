/*
 * A read-only view of a header: raw bytes, protocol version, key token, key version and encrypt
 * type.
 */
package com.vivo.seckeysdk.protocol;

/**
 * The readable fields of a package header.
 */
public interface CryptoHeader {
    byte[] getHeaderBytes();

    int getSupportedProtocolVersion();

    String getKeyToken();

    int getKeyVersion();

    int getEncryptType();
}
