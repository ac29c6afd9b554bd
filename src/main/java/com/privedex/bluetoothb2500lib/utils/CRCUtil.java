package com.privedex.bluetoothb2500lib.utils;

public class CRCUtil {

    /**
     * XOR of every byte, e.g. 73 06 23 04 01 gives 53.
     */
    public static byte getXOR(byte[] bytes) {
        // An empty array gives 0. XOR of bytes stays within a byte, so no mask is needed.
        byte xor = 0;
        for (byte b : bytes) {
            xor ^= b;
        }
        return xor;
    }
}
