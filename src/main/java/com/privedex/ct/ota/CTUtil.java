/*
 * Static byte helpers for the OTA code, with no shared state. checkOutSum computes a
 * one's-complement checksum over a length-prefixed packet, and hex2byte decodes hex text.
 * hex2FloatIeee and bytesToFloat decode 4-byte IEEE 754 single-precision values, big-endian and
 * little-endian respectively. floatToBytes encodes a float into the little-endian layout that
 * bytesToFloat reads, and getBit reads one bit.
 */
package com.privedex.ct.ota;

import com.privedex.bluetoothprimitivelib.utils.BinaryUtil;

public class CTUtil {

    public static byte checkOutSum(byte[] data) {
        int cs = 0;
        try {
            // Index 2 holds the count of bytes after the three-byte header, so the sum covers
            // header plus payload. For example, {0x01,0x02,0x01,0x05} gives packSize 4, sum 9 and
            // result ~9 = 0xF6.
            int packSize = (data[2] & 0xff) + 3;
            if (packSize > data.length) {
                // When the declared length runs past the array, the method returns 0 instead of
                // summing a partial packet.
                return (byte) 0x00;
            }
            for (int i = 0; i < packSize; i++) {
                // Bytes are added as signed values. The 0xFF mask below still makes cs equal to
                // the unsigned byte sum modulo 256.
                cs += data[i];
            }
            cs = cs & 0xFF;
        } catch (ArrayIndexOutOfBoundsException e) {
            // An array shorter than three bytes ends up here with cs still 0, so the method
            // returns ~0, i.e. 0xFF.
            e.printStackTrace();
        }
        return (byte) (~(byte) (cs & 0x0ff));
    }

    /**
     * 16进制 转byte
     *
     * @param hex 16进制字符串
     */
    public static final byte[] hex2byte(String hex)
            throws IllegalArgumentException {
        String hex1 = hex;
        byte temp;
        int j = 0;
        // An odd-length input gets a leading zero, so "abc" becomes "0abc" and decodes to {0x0A,
        // 0xBC}.
        if (hex1.length() % 2 != 0) {
            hex1 = "0" + hex1;
        }
        char[] hex2Char = hex1.toCharArray();
        byte[] bytes = new byte[hex1.length() / 2];

        for (int i = 0; i < hex1.length(); i += 2) {

            // Each pair of characters is parsed as one base-16 byte. A non-hex character throws
            // NumberFormatException, which is an IllegalArgumentException.
            temp = (byte) ((Integer.parseInt("" + hex2Char[i] + hex2Char[i + 1], 16)) & 0xFF);

            bytes[j] = temp;
            j++;

        }


        return bytes;
    }

    /**
     * ieee754 标准 转float
     *
     * @param bytes 四位bytes
     * @return
     */
    public static float hex2FloatIeee(byte[] bytes) {
        // Rebuilds the value from a 32-character bit string: bit 0 is the sign, bits 1 to 8 the
        // biased exponent, and the rest the fraction. For example, {0x3F,0x80,0x00,0x00} gives
        // exponent 127 and fraction 0, so the result is 1.0.
        String text = BinaryUtil.bytesToHexString(bytes);

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < text.length(); i += 2) {
            String str = Integer.toBinaryString(Integer.parseInt(text.substring(i, i + 2), 16));
            // Pads each byte to eight binary digits by formatting its digit string as a
            // zero-filled decimal number, so 0x05 goes from "101" to "00000101".
            sb.append(String.format("%08d", Integer.parseInt(str)));
        }

        //1.获取指数位
        int s = Integer.parseInt(sb.substring(1, 9), 2);
        //2.获取尾数位
        String e = sb.substring(9);
        //3.计算尾数的小数部分
        double result = 0.0;
        // Fraction bit i is worth 0.5 to the power i, so "1" followed by zeros adds 0.5.
        for (int i = 1; i <= e.length(); i++) {
            if (e.charAt(i - 1) == '1') {
                result += Math.pow(0.5, i);
            }
        }
        //4.套入公式
        result = (1.0 + result) * Math.pow(2.0, s - 127);
        // The first bit is the sign.
        return (float) (sb.charAt(0) == '1' ? -result : result);
    }

    public static float bytesToFloat(byte arr[]) {
        int sign, exponent;
        float mantissa;
        // Reads the bytes little-endian. arr[3] holds the sign and the top seven exponent bits,
        // and the high bit of arr[2] is the lowest exponent bit. For example,
        // {0x00,0x00,0x80,0x3F} gives exponent 1 + 63*2 = 127.
        sign = (arr[3] & 0xff) >= 128 ? -1 : 1;
        exponent = ((arr[2] & 0xff) >= 128 ? 1 : 0) + (arr[3] & 0xff) % 128 * 2;
        // The +128.0f puts the implicit leading 1 into the mantissa. The remaining 23 fraction
        // bits are scaled by 2^-7, 2^-15 and 2^-23 from arr[2], arr[1] and arr[0].
        mantissa = ((arr[2] & 0xff) - ((arr[2] & 0xff) >= 128 ? 1 : 0) * 128 + 128.0f) / 128.0f + (arr[1] & 0xff) / 32768.0f + (arr[0] & 0xff) / 8388608.0f;
        if (exponent == 0 && mantissa != 0) {
            // A zero exponent drops the implicit 1 and scales by 2^-126. All-zero input has
            // mantissa exactly 1 here and so returns 0.
            return (float) (sign * (mantissa - 1) * Math.pow(2, -126));
        } else if (exponent == 0 && mantissa == 0) {
            return 0;
        } else if (sign == 0 && exponent == 0XFF && mantissa == 0) {
            return 1111.11f;
        } else if (sign == 1 && exponent == 0XFF && mantissa == 0) {
            return -1111.11f;
        }
        // In the normal case the value is mantissa times 2^(exponent-127); for the 1.0 example
        // that is 1 * 2^0.
        return (float) (sign * mantissa * Math.pow(2, exponent - 127));
    }


    /**
     * 十进制 转bytes
     *
     * @param a
     * @return
     */
    public static byte[] floatToBytes(float a) {
        // Builds the IEEE 754 bits by hand. The integer and fractional parts become binary digit
        // strings, the exponent comes from the leading 1, and the bits are packed big-endian into
        // b, then reversed. For example, 1.0f yields {0x00,0x00,0x80,0x3F}.
        byte[] b = new byte[4];
        Integer q1 = 0, q2 = 0, q3 = 0, q4 = 0;
        // Zero returns early as four zero bytes, because the exponent search below needs a 1 bit
        // to locate.
        if (a == 0) {
            for (int i = 0; i < 4; i++) {
                b[i] = 0;
            }
            return b;
        }
        float ztf;
        int zts;
        // Splits the magnitude into integer part zts and fraction ztf; the sign is applied only to
        // the top byte near the end.
        if (a >= 0) {
            ztf = a % 1.0f;
            zts = (int) (a / 1.0f);
        } else {
            ztf = -(a % 1.0f);
            zts = (int) (-(a / 1.0f));
        }
        System.out.println(zts + " " + ztf);
        String result = "";
        String subResult = "";
        int zhishu = 0;
        int intPart = zts;
        if (zts == 0) {
            result = result + "0";
        }
        // Collects the integer digits most significant first and counts them in zhishu. After the
        // decrement, zhishu is the power of two of the leading 1, so 5 gives "101" and 2.
        while (zts != 0) {

            result = zts % 2 + result;
            zts = zts / 2;
            zhishu++;
        }
        zhishu--;
        // Doubles the fraction to emit one binary digit per pass and stops once ztf reaches
        // exactly 0; 0.5 gives "1".
        while (ztf != 0) {
            ztf = ztf * 2.0f;
            if (ztf >= 1.0f) {
                subResult = subResult + "1";
                ztf = ztf - 1.0f;
            } else {
                subResult = subResult + "0";
            }
        }
        String intResult = result;
        result = result + subResult;
        System.out.println(intResult + "." + subResult);
        // For values below 1 the exponent comes from the first 1 in the fraction instead, so 0.5
        // gives zhishu -1.
        if (intPart <= 0) {
            zhishu = 0;
            for (int i = 0; i < subResult.length(); i++) {
                zhishu--;
                if (subResult.charAt(i) == '1') {
                    break;
                }
            }
        }
        System.out.println("result==" + result + " zhishu==" + zhishu);
        // Drops every digit up to and including the leading 1, because the implicit 1 is not
        // stored; for 1.0 this leaves an empty string.
        if (zhishu >= 0) {
            result = result.substring(intResult.length() - zhishu);
        } else {
            result = subResult.substring(-zhishu);
        }

        System.out.println("subResult==" + result);
        zhishu += 127;
        // Packs mantissa bits seven into b[1] and eight each into b[2] and b[3]. Missing positions
        // become zeros, digits past the 23rd are dropped rather than rounded, and bytes the string
        // never reaches stay 0.
        if (result.length() <= 7) {
            for (int i = 0; i < 7; i++) {
                if (i < result.length()) {
                    q2 = q2 * 2 + result.charAt(i) - 48;
                } else {
                    q2 = q2 * 2;
                }
            }
            // The exponent's lowest bit becomes the top bit of b[1]; for 1.0, zhishu is 127, so
            // b[1] is 0x80.
            if (zhishu % 2 == 1) {
                q2 = q2 + 128;
            }
            b[1] = q2.byteValue();

        } else if (result.length() <= 15) {
            for (int i = 0; i < 7; i++) {
                q2 = q2 * 2 + result.charAt(i) - 48;
            }
            if (zhishu % 2 == 1) {
                q2 = q2 + 128;
            }
            b[1] = q2.byteValue();
            for (int i = 7; i < 15; i++) {
                if (i < result.length()) {
                    q3 = q3 * 2 + result.charAt(i) - 48;
                } else {
                    q3 = q3 * 2;
                }
            }
            b[2] = q3.byteValue();
        } else {
            for (int i = 0; i < 7; i++) {
                q2 = q2 * 2 + result.charAt(i) - 48;
            }
            if (zhishu % 2 == 1) {
                q2 = q2 + 128;
            }
            b[1] = q2.byteValue();
            for (int i = 7; i < 15; i++) {
                q3 = q3 * 2 + result.charAt(i) - 48;
            }
            b[2] = q3.byteValue();
            for (int i = 15; i < 23; i++) {
                if (i < result.length()) {
                    q4 = q4 * 2 + result.charAt(i) - 48;
                } else {
                    q4 = q4 * 2;
                }
            }
            b[3] = q4.byteValue();
        }
        // The top byte holds the sign bit and the exponent's upper seven bits; 127 / 2 is 63, i.e.
        // 0x3F.
        q1 = zhishu / 2;
        if (a < 0) {
            q1 = q1 + 128;
        }
        b[0] = q1.byteValue();
        byte[] b_1 = new byte[4];
        // Reverses b into little-endian order, the order bytesToFloat reads.
        for (int i = 0; i < 4; i++) {
            b_1[i] = b[3 - i];
        }
        return b_1;
    }

    /*
     * 获取a二进制数第n位
     */
    public static int getBit(byte a, int n) {
        // The byte is sign-extended to int before the shift. For n from 0 to 7 this returns that
        // bit, so getBit((byte) 0x05, 2) is 1. For n from 8 to 31, a negative byte returns 1.
        int b = a;
        b = b >> n;
        b = b & 1;
        return b;
    }

}
