/*
 * Small null-tolerant string helpers.
 */
package com.privedex.bluetoothprimitivelib.utils;

public class StringUtil {

    public static boolean isEmpty(CharSequence str) {
        // A single space counts as empty, but two spaces or a tab do not.
        return str == null || str.length() == 0 || " ".equals(str);
    }


    /**
     * Concatenates in order and skips null entries; no arguments gives an empty string.
     */
    public static String append(String... strs) {
        StringBuffer stringBuffer = new StringBuffer();
        int length = strs.length;

        for(int i = 0; i < length; ++i) {
            String str = strs[i];
            if (str != null) {
                stringBuffer.append(str);
            }
        }

        return stringBuffer.toString();
    }

    public static boolean isNull(CharSequence str) {
        return str == null;
    }

}
