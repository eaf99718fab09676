/*
 * The shared part of every protocol version. The byte-array constructor checks the common prefix
 * and splits header from body. It then hands the header to the subclass's parseHeader for the
 * version-specific fields. To build a new package, a subclass starts from the byte constructor, is
 * filled through the setters and is turned into bytes by its render. The getters serve both paths.
 */
package com.vivo.seckeysdk.protocol;

import com.vivo.seckeysdk.utils.Constants;
import com.vivo.seckeysdk.utils.SecurityKeyException;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * What every protocol version shares: | Header size (2) | CRC (8) | Version (2) | ... | Body |.
 * The CRC32 covers the header from the version on. A version renders its header and parses the
 * fields after the version.
 */
public abstract class BaseCryptoEntry implements CryptoEntry {
    /**
     * entryBytes is the supplied array itself, while headerBytes and body are copies made by
     * copyOfRange.
     */
    private byte[] entryBytes;
    private byte[] headerBytes;
    private byte[] body;
    private String keyToken;
    private int keyVersion;
    private int encryptType;

    public BaseCryptoEntry() {
    }

    /**
     * An empty entry to fill in and render.
     */
    public BaseCryptoEntry(byte unused) {
    }

    /**
     * Splits the bytes into header and body (empty when there is none), checks the header size and
     * CRC (150) and parses the header.
     */
    public BaseCryptoEntry(byte[] suppliedEntryBytes) throws SecurityKeyException {
        // 12 bytes is the smallest possible header: size (2), CRC (8) and version (2).
        if (suppliedEntryBytes == null || suppliedEntryBytes.length < 12) {
            throw new SecurityKeyException(Constants.ERROR_CRYPTO_HEADER, 150);
        }
        // Read as an unsigned big-endian number, so bytes 0x00 0x12 give a header size of 18.
        int headerSize = ByteUtils.bytesToInt(Arrays.copyOfRange(suppliedEntryBytes, 0, 2));
        if (headerSize < 12 || headerSize > suppliedEntryBytes.length) {
            throw new SecurityKeyException(Constants.ERROR_CRYPTO_HEADER, 150);
        }
        CRC32 crc = new CRC32();
        // The CRC runs from byte 10 to the header's end and is compared with bytes 2 to 9 as a
        // big-endian long. CRC32 fits in 32 bits, so the first four stored bytes are zero:
        // 0x12345678 is stored as 00 00 00 00 12 34 56 78.
        crc.update(suppliedEntryBytes, 10, headerSize - 10);
        if (!Arrays.equals(ByteUtils.longToBytes(crc.getValue()), Arrays.copyOfRange(suppliedEntryBytes, 2, 10))) {
            throw new SecurityKeyException(Constants.ERROR_CRYPTO_HEADER, 150);
        }
        entryBytes = suppliedEntryBytes;
        headerBytes = Arrays.copyOfRange(suppliedEntryBytes, 0, headerSize);
        body = Arrays.copyOfRange(suppliedEntryBytes, headerSize, suppliedEntryBytes.length);
        // parseHeader runs last because it reads headerBytes. It is called from inside this
        // constructor, before a subclass's own field initializers run, so it may use only the
        // state set here.
        parseHeader();
    }

    public abstract byte[] render();

    protected abstract void parseHeader() throws SecurityKeyException;

    @Override
    public abstract int getSupportedProtocolVersion();

    protected int readVersion() {
        // Reads bytes 10 and 11 of the header. It is valid only once headerBytes is set.
        return ByteUtils.bytesToInt(Arrays.copyOfRange(headerBytes, 10, 12));
    }

    @Override
    public CryptoHeader getHeader() {
        return new CryptoHeaderWrapper(this);
    }

    @Override
    public byte[] getHeaderBytes() {
        return headerBytes;
    }

    public void setHeaderBytes(byte[] headerBytes) {
        this.headerBytes = headerBytes;
    }

    public byte[] getEntryBytes() {
        return entryBytes;
    }

    public void setEntryBytes(byte[] entryBytes) {
        this.entryBytes = entryBytes;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public String getKeyToken() {
        return keyToken;
    }

    public void setKeyToken(String keyToken) {
        this.keyToken = keyToken;
    }

    @Override
    public int getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    @Override
    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }
}
