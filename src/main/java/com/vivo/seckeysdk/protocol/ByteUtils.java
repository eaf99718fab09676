/*
 * Converts between numbers and the big-endian bytes of the package headers.
 */
package com.vivo.seckeysdk.protocol;

/**
 * Big-endian numbers of the package headers.
 */
public final class ByteUtils {
    private ByteUtils() {
    }

    /**
     * The unsigned value of up to four bytes: {0x01, 0x00} is 256, {(byte) 0xFF} is 255.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Each byte shifts the value left by 8. With more than four bytes the high ones fall
            // off, and four bytes starting at 0x80 give a negative int.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static byte[] shortToBytes(short value) {
        // High byte first: 0x1234 gives {0x12, 0x34}. A size of 65535 casts to short -1 and is
        // written as {0xFF, 0xFF}, which bytesToInt reads back as 65535.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        // Filled from the last index down, so 0x0102 gives six zero bytes followed by 0x01, 0x02.
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }
}
