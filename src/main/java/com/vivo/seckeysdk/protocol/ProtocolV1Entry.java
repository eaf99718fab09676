/*
 * The version 1 format. Parsing goes through the base constructor, which checks size and CRC
 * before calling parseHeader here. Rendering builds the header from the fields set on an empty
 * entry and appends the body.
 */
package com.vivo.seckeysdk.protocol;

import com.vivo.seckeysdk.utils.SecurityKeyException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * <p>Packages of protocol version 0x0001:</p>
 * <pre>
 * | Header size (2) | CRC (8) | Version (2) | Key Token size (1) | Key Token (UTF-8) |
 * | Key version (2) | Encrypt Type (1) | Body |
 * </pre>
 * <p>As version 3 without the extensions: the header size leaves out the body, and the CRC32
 * covers the header from the version on.</p>
 */
public final class ProtocolV1Entry extends BaseCryptoEntry {

    public ProtocolV1Entry(byte unused) {
        super((byte) 0);
    }

    public ProtocolV1Entry(final byte[] suppliedEntryBytes) throws SecurityKeyException {
        super(suppliedEntryBytes);
    }

    @Override
    public byte[] render() {
        // Once entry bytes exist, from parsing or an earlier render, they are returned unchanged,
        // so setter calls made afterwards do not change the output.
        if (getEntryBytes() != null) {
            return getEntryBytes();
        }
        if (!StringUtils.hasText(getKeyToken())) {
            throw new IllegalArgumentException("keyToken must have value");
        }
        byte[] token = getKeyToken().getBytes(StandardCharsets.UTF_8);
        // 13 bytes of size, CRC, version and token size come first, then the token, then 3 bytes
        // of key version and encrypt type. For token "ab" the size is 18, with the key version at
        // bytes 15–16 and the encrypt type at byte 17.
        int size = 13 + token.length + 3;
        byte[] header = new byte[size];
        System.arraycopy(ByteUtils.shortToBytes((short) size), 0, header, 0, 2);
        System.arraycopy(ByteUtils.shortToBytes((short) getSupportedProtocolVersion()), 0, header, 10, 2);
        header[12] = (byte) token.length;
        System.arraycopy(token, 0, header, 13, token.length);
        System.arraycopy(ByteUtils.shortToBytes((short) getKeyVersion()), 0, header, 13 + token.length, 2);
        header[size - 1] = (byte) getEncryptType();
        // Computed after every field is written, since it covers all bytes from the version to the
        // header's end.
        CRC32 crc = new CRC32();
        crc.update(header, 10, size - 10);
        System.arraycopy(ByteUtils.longToBytes(crc.getValue()), 0, header, 2, 8);
        setHeaderBytes(header);

        byte[] entry = header;
        // A null body renders the header alone.
        if (getBody() != null) {
            entry = Arrays.copyOf(header, size + getBody().length);
            System.arraycopy(getBody(), 0, entry, size, getBody().length);
        }
        setEntryBytes(entry);
        return entry;
    }

    /**
     * Another version gives 181, a header too short for its fields 150.
     */
    @Override
    protected void parseHeader() throws SecurityKeyException {
        int version = readVersion();
        if (version != getSupportedProtocolVersion()) {
            throw new SecurityKeyException("Unsupported version of:" + version + " for this Header + " + getClass(), 181);
        }
        byte[] header = getHeaderBytes();
        // Byte 12 is read only if it exists. A 12-byte header gives a token size of 0 and then
        // fails the length check, because 12 < 16.
        int tokenSize = header.length < 13 ? 0 : header[12] & 0xFF;
        // A token size of 2 needs at least 18 header bytes. Any bytes past 16 + tokenSize are
        // ignored.
        if (header.length < 13 + tokenSize + 3) {
            throw new SecurityKeyException("crypto header problem", 150);
        }
        setKeyToken(new String(header, 13, tokenSize, StandardCharsets.UTF_8));
        setKeyVersion(ByteUtils.bytesToInt(Arrays.copyOfRange(header, 13 + tokenSize, 15 + tokenSize)));
        setEncryptType(header[15 + tokenSize] & 0xFF);
    }

    @Override
    public int getSupportedProtocolVersion() {
        return 0x0001;
    }
}
