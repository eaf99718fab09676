/*
 * Builds and parses version-3 entries: a header of size, CRC32, version, key token, key version,
 * encrypt type and three length-prefixed extension blocks, followed by the ciphertext body. render
 * serializes the fields into that layout, stamps the checksum, stores the header and whole entry
 * through the base class, and returns the stored bytes on later calls. parseHeader goes the other
 * way, walking the header bytes held by the base class field by field and filling the key token,
 * key version, encrypt type and extensions. Fields changed after the entry bytes are stored are
 * not written out again.
 */
package com.vivo.seckeysdk.protocol;

import com.vivo.seckeysdk.utils.SecurityKeyException;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

/**
 * <p>用于对加密数据进行组织管理，支持版本号：0x0003</p>
 * <p>定义:</p>
 * <pre>
 * | Header size | CRC | Version | Key Token size | Key Token | Key version | Encrypt Type |
 * | Extension1 size | Extension1 | Extension2 size | Extension2 | Extension3 size |
 * | Extension3 | Body |
 * </pre>
 * <p>格式说明</p>
 * <pre>
 * Header size：2个字节
 * CRC：8个字节
 * Version（版本）：2个字节
 * Key Token size：1个字节 占1个字节
 * Key Token:数据是KeyToken的值，使用UTF-8编码
 * Key version：2个字节
 * Encrypt Type(加密的类型):1个字节
 * Extension1 size:长度信息（比如长度是3，表示一共3个字节）
 * Extension1:用于扩展的数据
 * Extension2 size:长度信息（比如长度是3，表示一共3个字节）
 * Extension2:用于扩展的数据
 * Extension3 size:长度信息（比如长度是3，表示一共3个字节）
 * Extension3:用于扩展的数据
 * Body:密文
 * </pre>
 */
public final class ProtocolV3Entry extends BaseCryptoEntry {

    /**
     * Each extension is written after a one-byte length, so render accepts at most 255 bytes per
     * extension; parseHeader always sets all three, possibly to empty arrays.
     */
    private byte[] extension1;
    private byte[] extension2;
    private byte[] extension3;

    public ProtocolV3Entry() {
    }

    // The argument is unused; it only selects this constructor.
    public ProtocolV3Entry(byte unused) {
        // CryptoEntryFactory.createEntryByVersion uses this constructor for a fresh version-3
        // entry that holds no bytes yet.
        super((byte) 0);
    }

    public ProtocolV3Entry(final byte[] suppliedEntryBytes) throws SecurityKeyException {
        // CryptoEntryFactory.parseEntry uses this path after finding version 3 in bytes 10-11 of
        // the data.
        super(suppliedEntryBytes);
    }

    public byte[] getExtension1() {
        return extension1;
    }

    public void setExtension1(byte[] extension1) {
        this.extension1 = extension1;
    }

    public byte[] getExtension2() {
        return extension2;
    }

    public void setExtension2(byte[] extension2) {
        this.extension2 = extension2;
    }

    public byte[] getExtension3() {
        return extension3;
    }

    public void setExtension3(byte[] extension3) {
        this.extension3 = extension3;
    }

    /**
     * 把实体对象转换为字节
     * Convert the entity object to bytes
     *
     * @return 协议文件数据 Protocol file data
     */
    @Override
    public byte[] render() {
        // Stored bytes win, so setters called after a first render do not change what is returned.
        if (getEntryBytes() != null) {
            return getEntryBytes();
        }
        if (!StringUtils.hasText(getKeyToken())) {
            throw new IllegalArgumentException("keyToken must have value");
        }
        byte[] versionBytes = ByteUtils.shortToBytes((short) getSupportedProtocolVersion());
        // Starting from an empty array means a failed encoding would write a zero-length token
        // with length byte 0.
        byte[] keyTokenBytes = new byte[0];
        try {
            keyTokenBytes = getKeyToken().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The byte cast keeps only the low 8 bits of the token's byte count.
        byte[] keyTokenLength = {(byte) keyTokenBytes.length};
        // The casts keep the low 16 bits of the key version and the low 8 bits of the encrypt
        // type.
        byte[] keyVersionByte = ByteUtils.shortToBytes((short) getKeyVersion());
        byte[] encryptTypeBytes = {(byte) getEncryptType()};

        // Nulls are replaced in the fields themselves, so after render the getters return empty
        // arrays rather than null.
        if (extension1 == null) {
            extension1 = new byte[0];
        }
        if (extension2 == null) {
            extension2 = new byte[0];
        }
        if (extension3 == null) {
            extension3 = new byte[0];
        }

        // The limit keeps each extension length within the single length byte written before it.
        if (extension1.length >= 256) {
            throw new IllegalArgumentException("extend1.length cannot >=256");
        }
        if (extension2.length >= 256) {
            throw new IllegalArgumentException("extend2.length cannot >=256");
        }
        if (extension3.length >= 256) {
            throw new IllegalArgumentException("extend3.length cannot >=256");
        }
        byte[] extension1Length = {(byte) extension1.length};
        byte[] extension2Length = {(byte) extension2.length};
        byte[] extension3Length = {(byte) extension3.length};

        // 13 covers size(2), CRC(8), version(2) and token length(1); then key version(2), encrypt
        // type(1) and one length byte per extension. Example: token "ab" with no extensions gives
        // 13+2+2+1+1+1+1 = 21.
        int entryDataSize = 13 + 2 + keyTokenBytes.length + 1 + 1 + extension1.length + 1
                + extension2.length + 1 + extension3.length;
        byte[] entryBytes = new byte[entryDataSize];
        // The size field counts the header only; the body appended later is not included.
        byte[] entryDataSizeBytes = ByteUtils.shortToBytes((short) entryDataSize);
        System.arraycopy(entryDataSizeBytes, 0, entryBytes, 0, 2);
        // Bytes 2-9 stay zero here and are filled with the CRC once the rest of the header is in
        // place.
        System.arraycopy(versionBytes, 0, entryBytes, 10, 2);
        System.arraycopy(keyTokenLength, 0, entryBytes, 12, 1);
        System.arraycopy(keyTokenBytes, 0, entryBytes, 13, keyTokenBytes.length);
        // In the 21-byte example the key version sits at 15-16, the encrypt type at 17 and
        // extension1's length at 18.
        System.arraycopy(keyVersionByte, 0, entryBytes, 13 + keyTokenBytes.length, 2);
        System.arraycopy(encryptTypeBytes, 0, entryBytes, 13 + keyTokenBytes.length + 2, 1);
        System.arraycopy(extension1Length, 0, entryBytes, 13 + keyTokenBytes.length + 3, 1);
        System.arraycopy(extension1, 0, entryBytes, 13 + keyTokenBytes.length + 4, extension1.length);
        // Each later offset shifts by the data length of the extensions before it; with empty
        // extensions the three length bytes land at 18, 19 and 20.
        System.arraycopy(extension2Length, 0,
                entryBytes, 13 + keyTokenBytes.length + 4 + extension1.length, 1);
        System.arraycopy(extension2, 0,
                entryBytes, 13 + keyTokenBytes.length + 5 + extension1.length, extension2.length);
        System.arraycopy(extension3Length, 0,
                entryBytes,
                13 + keyTokenBytes.length + 5 + extension1.length + extension2.length,
                1);
        System.arraycopy(extension3, 0,
                entryBytes,
                13 + keyTokenBytes.length + 6 + extension1.length + extension2.length,
                extension3.length);

        // The checksum covers bytes 10 to the header's end, version through extension3, but
        // neither the size field, its own slot nor the body; in the example that is 11 bytes.
        byte[] crcBytesOri = new byte[entryDataSize - 10];
        System.arraycopy(entryBytes, 10, crcBytesOri, 0, crcBytesOri.length);
        CRC32 crc = new CRC32();
        crc.update(crcBytesOri);
        // The 8-byte form of the CRC32 value fills bytes 2-9.
        byte[] crcBytes = ByteUtils.longToBytes(crc.getValue());
        System.arraycopy(crcBytes, 0, entryBytes, 2, 8);
        // The header is stored before the body is appended, so getHeaderBytes never includes
        // ciphertext.
        setHeaderBytes(entryBytes);
        // With no body the entry is the header alone.
        byte[] bodyBytes = getBody();
        if (bodyBytes != null) {
            byte[] tempBytes = new byte[entryBytes.length + bodyBytes.length];
            System.arraycopy(entryBytes, 0, tempBytes, 0, entryBytes.length);
            System.arraycopy(bodyBytes, 0, tempBytes, entryBytes.length, bodyBytes.length);
            entryBytes = tempBytes;
        }
        // Storing the result makes the next render return it through the early exit at the top.
        setEntryBytes(entryBytes);
        return entryBytes;
    }

    /**
     * 解析Header(头消息的一些关键数据，供上层查询使用)
     * Parse the Header(Some key data of the header information for query by the upper layer)
     *
     * @throws SecurityKeyException the exception
     */
    @Override
    protected void parseHeader() throws SecurityKeyException {
        // A version mismatch raises code 181, kept apart from code 150 used for every length
        // problem below.
        int version = readVersion();
        if (version != this.getSupportedProtocolVersion()) {
            throw new SecurityKeyException("Unsupported version of:"
                    + version
                    + " for this Header + "
                    + getClass(),
                    181);
        }
        byte[] headerBytes = getHeaderBytes();

        // 13 bytes reach the token length byte at index 12, the last fixed-position field.
        if (headerBytes.length < 13) {
            throw new SecurityKeyException(
                    "crypto header problem", 150);
        } else {
            byte[] keyTokenLengthBytes = new byte[1];
            keyTokenLengthBytes[0] =  headerBytes[12];
            // The token length comes from byte 12 and the token itself starts at byte 13.
            Integer keyTokenSize = ByteUtils.bytesToInt(keyTokenLengthBytes);
            byte[] keyTokenBytes = new byte[keyTokenSize];
            if (headerBytes.length < 13 + keyTokenSize) {
                throw new SecurityKeyException("crypto header problem",
                        150);

            } else {
                System.arraycopy(headerBytes, 13, keyTokenBytes, 0, keyTokenSize);
                try {
                    // UTF-8 decoding mirrors the encoding used by render.
                    setKeyToken(new String(keyTokenBytes, "UTF-8"));

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                byte[] keyVersionBytes = new byte[2];
                if (headerBytes.length < 13 + keyTokenSize + 2) {
                    throw new SecurityKeyException("crypto header problem",
                            150);

                } else {
                    // The key version occupies the two bytes right after the token, at 13 +
                    // keyTokenSize.
                    System.arraycopy(headerBytes, 13 + keyTokenSize, keyVersionBytes, 0, 2);
                    setKeyVersion(ByteUtils.bytesToInt(keyVersionBytes));

                }

                byte[] encryptTypeBytes = new byte[1];
                if (headerBytes.length < 13 + keyTokenSize + 2 + 1) {
                    throw new SecurityKeyException("crypto header problem",
                            150);

                } else {
                    // The encrypt type is the single byte following the key version.
                    System.arraycopy(headerBytes, 13 + keyTokenSize + 2, encryptTypeBytes, 0, 1);
                    setEncryptType(ByteUtils.bytesToInt(encryptTypeBytes));

                }

                if (headerBytes.length < 13 + keyTokenSize + 2 + 1 + 1) {
                    throw new SecurityKeyException("crypto header problem",
                            150);
                }
                byte[] extension1LengthBytes = new byte[1];

                // Extension1's length byte sits at 13 + keyTokenSize + 3; its data starts one byte
                // later, written below as + 2 + 2.
                extension1LengthBytes[0] =  headerBytes[13 + keyTokenSize + 2 + 1];

                Integer extension1Size = ByteUtils.bytesToInt(extension1LengthBytes);
                byte[] extension1TempBytes = new byte[extension1Size];
                if (headerBytes.length < 13 + keyTokenSize + 2 + 1 + 1 + extension1Size) {
                    throw new SecurityKeyException("crypto header problem",
                            150);

                } else {
                    System.arraycopy(headerBytes, 13 + keyTokenSize + 2 + 2,
                            extension1TempBytes, 0, extension1Size);
                    setExtension1(extension1TempBytes);

                }

                if (headerBytes.length < 13 + keyTokenSize + 2 + 1 + 1 + 1 + extension1Size) {
                    throw new SecurityKeyException("crypto header problem",
                            150);
                }
                byte[] extension2LengthBytes = new byte[1];

                // Extension2's length byte follows extension1's data; with token "ab" and an empty
                // extension1 it is at index 19.
                extension2LengthBytes[0] = headerBytes[13 + keyTokenSize + 2 + 1 + 1 + extension1Size];
                Integer extension2Size = ByteUtils.bytesToInt(extension2LengthBytes);

                byte[] extension2TempBytes = new byte[extension2Size];
                if (headerBytes.length < 13 + keyTokenSize + 2 + 1 + 1 + 1 + extension1Size
                        + extension2Size) {
                    throw new SecurityKeyException("crypto header problem",
                            150);

                } else {
                    System.arraycopy(headerBytes,
                            13 + keyTokenSize + 2 + 1 + 1 + 1 + extension1Size,
                            extension2TempBytes, 0, extension2Size);
                    setExtension2(extension2TempBytes);

                }

                if (headerBytes.length < 13 + keyTokenSize + 2 + 1 + 1 + 1 + 1 + extension1Size
                        + extension2Size) {
                    throw new SecurityKeyException("crypto header problem",
                            150);
                }
                byte[] extension3LengthBytes = new byte[1];

                // Extension3's length byte follows extension2's data, index 20 in the 21-byte
                // example, which leaves all three extensions empty.
                extension3LengthBytes[0]
                        =  headerBytes[13 + keyTokenSize + 2 + 1 + 1 + 1 + extension1Size + extension2Size];
                Integer extension3Size = ByteUtils.bytesToInt(extension3LengthBytes);

                byte[] extension3TempBytes = new byte[extension3Size];
                if (headerBytes.length < 13 + keyTokenSize + 2 + 1 + 1 + 1 + 1 + extension1Size
                        + extension2Size + extension3Size) {
                    throw new SecurityKeyException("crypto header problem",
                            150);

                } else {
                    System.arraycopy(headerBytes,
                            13 + keyTokenSize + 2 + 1 + 1 + 1 + 1 + extension1Size + extension2Size,
                            extension3TempBytes, 0, extension3Size);
                    // Bytes after extension3 in the header array are not read.
                    setExtension3(extension3TempBytes);
                }
            }
        }
    }

    /**
     * 获取协议版本号
     *
     * @return 3
     */
    @Override
    public int getSupportedProtocolVersion() {
        // render writes this value into bytes 10-11, and parseHeader requires the stored version
        // to equal it.
        return 0x0003;
    }
}
