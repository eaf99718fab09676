/*
 * Adds to the header fields the header as an object and the body bytes.
 */
package com.vivo.seckeysdk.protocol;

/**
 * A package of one protocol version: its header fields and its body.
 */
public interface CryptoEntry extends CryptoHeader {
    CryptoHeader getHeader();

    byte[] getBody();
}
