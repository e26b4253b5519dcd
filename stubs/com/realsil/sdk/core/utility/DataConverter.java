// Stand-in for Realtek's core SDK: DataConverter.
package com.realsil.sdk.core.utility;

public class DataConverter {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex without separators, e.g. {0x01, 0xAB} gives "01AB"; null gives "". */
    public static String bytes2Hex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /** The bytes of a hex string ("01ab" gives {0x01, 0xAB}); null for null, empty, odd length or a non-hex digit. */
    public static byte[] hex2Bytes(String hex) {
        if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) {
            return null;
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
