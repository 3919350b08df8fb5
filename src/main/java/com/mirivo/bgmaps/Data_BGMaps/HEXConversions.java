/*
 * Turns a byte array into a string of upper-case hex digits, two per byte, high nibble first.
 */
package com.mirivo.bgmaps.Data_BGMaps;

public class HEXConversions
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte; the inverse of Xoror.HexString2ByteArray.
     */
    public static String bytesToHex(byte[] bytes)
    {
        // An empty array gives an empty string.
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // The mask drops the sign bits that >> copies in for negative bytes: 0xA7 is -89, >> 4
            // gives -6, and & 0x0F leaves 10, so 'A'.
            result[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            result[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(result);
    }
}
