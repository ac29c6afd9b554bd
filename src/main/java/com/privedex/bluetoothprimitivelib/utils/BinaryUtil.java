/*
 * Static helpers that turn bytes into hex, binary or character text, join bytes into ints in
 * either byte order, split ints back into four bytes, and slice or concatenate byte arrays; none
 * of them keeps state.
 */
package com.privedex.bluetoothprimitivelib.utils;

public class BinaryUtil {
    public BinaryUtil() {
    }

    /**
     * Masks each byte to 0..255 and pads single-digit hex with a 0, giving two lowercase digits
     * per byte: {0x0A, (byte) 0xFF} gives "0aff". Null or empty input returns null, not an empty
     * string.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src != null && src.length > 0) {
            for (int i = 0; i < src.length; ++i) {
                String hv = Integer.toHexString(src[i] & 255);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }

                stringBuilder.append(hv);
            }

            return stringBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * Adding 256 forces a nine-digit binary string whose leading 1 is then dropped, so every byte
     * shows eight bits: 5 becomes 261, "100000101", then "00000101". Bytes are comma-joined and
     * the last comma is cut off, so the array must not be empty.
     */
    public static String byte2BinaryStr(byte[] data) {
        StringBuffer stringBuffer = new StringBuffer();

        for (int i = 0; i < data.length; ++i) {
            stringBuffer.append(Integer.toBinaryString((data[i] & 255) + 256).substring(1) + ",");
        }

        return stringBuffer.toString().substring(0, stringBuffer.length() - 1);
    }

    /**
     * Little-endian join: byte 0 is the lowest, and bytes past the fourth are ignored. {0x34,
     * 0x12} gives 0x1234.
     */
    public static int byteJoint(byte... bytes) {
        int result = 0;

        for (int i = 0; i < bytes.length; ++i) {
            if (i == 0) {
                result |= bytes[i] & 255;
            }

            if (i == 1) {
                result |= (bytes[i] & 255) << 8;
            }

            if (i == 2) {
                result |= (bytes[i] & 255) << 16;
            }

            if (i == 3) {
                // Shifting by 24 drops the sign-extended bits, so the top byte lands as is.
                result |= bytes[i] << 24;
            }
        }

        return result;
    }

    /**
     * Big-endian join: each byte shifts the result left 8 bits, so {0x12, 0x34} gives 0x1234, and
     * only the last four bytes of longer input survive.
     */
    public static int byteJoint2(byte... bytes) {
        int result = 0;
        int length = bytes.length;

        for(int i = 0; i < length; ++i) {
            byte aByte = bytes[i];
            result = result << 8 | aByte & 255;
        }

        return result;
    }

    public static byte[] subBytes(byte[] b, int start, int size) {
        byte[] result = new byte[size];
        System.arraycopy(b, start, result, 0, size);
        return result;
    }

    /**
     * Big-endian split: 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] int2Bytes(int num) {
        byte[] byteNum = new byte[4];

        for (int ix = 0; ix < 4; ++ix) {
            int offset = (byteNum.length - 1 - ix) * 8;
            byteNum[ix] = (byte) (num >> offset);
        }

        return byteNum;
    }

    /**
     * Little-endian split, the inverse of byteJoint: 0x01020304 gives {4, 3, 2, 1}.
     */
    public static byte[] int2Byteslh(int num) {
        byte[] byteNum = new byte[4];

        for (int ix = 0; ix < 4; ++ix) {
            int offset = ix * 8;
            byteNum[ix] = (byte) (num >> offset);
        }

        return byteNum;
    }

    /**
     * Copies the last size bytes; cutBytesf copies the first size bytes.
     */
    public static byte[] cutBytes(byte[] src, int size) {
        byte[] temp = new byte[size];

        for (int i = 0; i < temp.length; ++i) {
            temp[i] = src[src.length - size + i];
        }

        return temp;
    }

    public static byte[] cutBytesf(byte[] src, int size) {
        byte[] temp = new byte[size];

        for (int i = 0; i < temp.length; ++i) {
            temp[i] = src[i];
        }

        return temp;
    }

    /**
     * Writes head, then every array in order: head 0xAA with {1, 2} and {3} gives {0xAA, 1, 2, 3}.
     * The inner loop advances index in its header and j in its body.
     */
    public static byte[] addHead(byte head, byte[]... bytes) {
        int len = 0;
        int count = bytes.length;

        for (int i = 0; i < count; ++i) {
            byte[] b = bytes[i];
            len += b.length;
        }

        byte[] temp = new byte[len + 1];
        int index = 0;
        temp[index++] = head;

        for (int i = 0; i < count; ++i) {
            byte[] arrays = bytes[i];

            for (int j = 0; j < arrays.length; ++index) {
                temp[index] = arrays[j];
                ++j;
            }
        }

        return temp;
    }

    /**
     * Casts each byte to a char on its own, with no charset decoding; a null array makes the loop
     * throw, which is caught and returns an empty string.
     */
    public static String encodeArray(byte[] bArray) {
        String s = "";

        try {
            for (int i = 0; i < bArray.length; ++i) {
                s = s + (char) bArray[i];
            }

            return s;
        } catch (Exception e) {
            return "";
        }
    }

    public static int byte2Int(byte b) {
        return b & 255;
    }

    public static int byteToInt(byte b) {
        return b & 255;
    }

    /**
     * High nibble: 0xA5 gives 10, while getLow4 gives 5.
     */
    public static int getHeight4(byte b) {
        return (b & 240) >> 4;
    }

    public static int getLow4(byte b) {
        return b & 15;
    }

    /**
     * Keeps only the low 8 bits: 300 becomes 44.
     */
    public static byte intToByte(int x) {
        return (byte) (x & 255);
    }
}
