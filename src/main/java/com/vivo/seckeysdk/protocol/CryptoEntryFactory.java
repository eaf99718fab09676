package com.vivo.seckeysdk.protocol;

import com.vivo.seckeysdk.utils.SecurityKeyException;

public final class CryptoEntryFactory {

    /**
     * 根据不同的版本号，生成不同的协议文件对象
     * Generate different protocol file objects according to different version numbers
     *
     * @param suppliedVersion 版本号 version
     * @return 协议文件Entry  Protocol file Entry
     * @throws SecurityKeyException the exception
     */
    public static CryptoEntry createEntryByVersion(int suppliedVersion) throws SecurityKeyException {

        // Only versions 1 and 3 are built. Any other value, including 2, fails with code 180. The
        // byte argument only selects the constructor that gives an empty entry to fill in and
        // render.
        switch (suppliedVersion) {
            case 1:
                return new ProtocolV1Entry((byte) 0);
            case 3:
                return new ProtocolV3Entry((byte) 0);
            default:
                throw new SecurityKeyException(
                        "Unsupported protocol version for CryptoEntry:" + suppliedVersion
                                + ": (This data is illegal ciphertext, please check!)",
                        180);

        }

    }

    /**
     * 根据协议文件的数据，解析出对应版本的协议对象
     * According to the data of the protocol file,
     * the protocol object of the corresponding version is parsed out
     *
     * @param suppliedEntryBytes 加密后的协议数据 Protocol data after encryption
     * @return 协议文件Entry   Protocol file Entry
     * @throws SecurityKeyException the exception
     */
    public static CryptoEntry parseEntry(
            final byte[] suppliedEntryBytes) throws SecurityKeyException {
        // The version sits in bytes 10-11, after the 2-byte header size and the 8-byte CRC. Input
        // shorter than 12 bytes fails with code 150 before anything is read.
        byte[] versionBytes = new byte[2];

        if (suppliedEntryBytes.length < 12) {
            throw new SecurityKeyException(
                    "crypto header problem", 150);
        } else {
            System.arraycopy(suppliedEntryBytes, 10, versionBytes, 0, 2);
            int version = ByteUtils.bytesToInt(versionBytes);
            switch (version) {
                case 1:
                    return new ProtocolV1Entry(suppliedEntryBytes);
                case 3:
                    return new ProtocolV3Entry(suppliedEntryBytes);
                default:
                    throw new SecurityKeyException(
                            "Unsupported protocol version for CryptoEntry:" + version
                                    + ": (This data is illegal ciphertext, please check!)",
                            180);
            }
        }

    }

}
