/*
 * Encodes text and numbers by XOR-ing their UTF-8 bytes with a repeating key and writing the
 * result as hex, and also reverses that. The constructors set the key once: a hex string gives one
 * byte per digit, and an optional second string picks a rotation or a reversal of a 32-byte key.
 * CodeString and DecodeString undo each other only for instances built with the same key and
 * second string. The double methods wrap them using a fixed six-decimal format.
 */
package com.mirivo.bgmaps.Data_BGMaps;

import com.mirivo.bgmaps.develop.K_log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Locale;

public class Xoror
{
    private byte[] m_key32;

    public Xoror(String HEXKey)
    {
        Init(HEXKey, null);
    }

    public Xoror(byte[] Key)
    {
        Init(Key,null);
    }

    public Xoror(byte[] Key,String StrangeKey)
    {
        Init(Key,StrangeKey);
    }

    /**
     * The English locale keeps '.' as the decimal separator, so 42.5 becomes "42.500000".
     */
    private static String Double2String(double D)
    {
        return String.format(Locale.ENGLISH,"%.06f",D);
    }

    public static String GetStrangeKey(String S)
    {
        // Takes the 33 characters at indexes 11 to 43, so S must be at least 44 characters long or
        // substring throws.
        return S.substring(11, 11 + 33);
    }

    public static String GenerateStrange() {
        // Joins the hex MD5 digests of two readings of the current time in binary. If that throws,
        // the fixed string below is returned instead.
        String result = "";
        try {
            String time_bits = Long.toBinaryString(System.currentTimeMillis());
            String time_bits2 = Long.toBinaryString(System.currentTimeMillis());

            MessageDigest md = MessageDigest.getInstance("MD5");
            MessageDigest md2 = MessageDigest.getInstance("MD5");
            md.update(time_bits.getBytes());
            md2.update(time_bits2.getBytes());

            result = HEXConversions.bytesToHex(md.digest()) +
                    HEXConversions.bytesToHex(md2.digest());
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
            result="001122334455667788990011223344556677889900112233445566778899AABB";
        }
        return result;
    }

    /**
     * Each of the first 32 characters is parsed as one hex digit, not as a pair, so every key byte
     * is 0 to 15; "A1" gives bytes 10 and 1. Fewer than 32 characters makes substring throw.
     */
    private void Init(String asciiKey,String StrangeKey)
    {
        byte[] b = new byte[32];
        for(int i=0;i<b.length;i++){
            b[i] = (Integer.valueOf(asciiKey.substring(i, i + 1), 16).byteValue());
        }
        Init(b,StrangeKey);
    }

    /**
     * With no second string, the caller's array becomes the key directly. Otherwise the hex digit
     * at index 7 sets a shift of 0 to 15 and the digit at index 9 picks the layout, and Key must
     * hold 32 bytes because the loops cover indexes 0 to 31.
     */
    private void Init(byte[] Key,String StrangeKey)
    {
        if (StrangeKey==null || StrangeKey.length() == 0)
        {
            m_key32 = Key;
            return;
        }

        int iShift = Integer.valueOf(StrangeKey.substring(7, 8), 16) % 16;
        int iMode = Integer.valueOf(StrangeKey.substring(9, 10), 16).byteValue();
        // A mode digit of 0 to 9 rotates left, while A to F reverses. With shift 3 the straight
        // key is Key[3..31] followed by Key[0..2], and the other key is Key[3], Key[2], Key[1],
        // Key[0], then Key[31] down to Key[4].
        boolean bStraight = iMode < 10;

        m_key32 = new byte[Key.length];
        if (bStraight)
        {
            int k = 0;
            for (int i = iShift; i < 32; i++)
            {
                m_key32[k] = Key[i];
                k++;
            }
            for (int i = 0; i < iShift; i++)
            {
                m_key32[k] = Key[i];
                k++;
            }
        }
        else
        {
            int k = 0;
            for (int i = iShift; i >= 0; i--)
            {
                m_key32[k] = Key[i];
                k++;
            }
            for (int i = 31; i > iShift; i--)
            {
                m_key32[k] = Key[i];
                k++;
            }
        }
    }

    public String CodeDouble(double d)
    {
        return CodeString(Double2String(d));
    }

    /**
     * Empty input, or text that is not hex, ends up here as a NumberFormatException and gives 0.0.
     */
    public double DecodeDouble(String s)
    {
        try
        {
            return Double.parseDouble(DecodeString(s));
        }
        catch (NumberFormatException e)
        {
            K_log.e(e.toString());
        }
        return 0.0d;
    }

    public String CodeString(String unicode)
    {
        try{
            if (unicode.length() == 0) return "";
            return ByteArray2HexString(Encode(String2ByteArray(unicode)));
        }
        catch(Exception e) {
            K_log.e(e.toString());
        }
        return "";
    }

    public String DecodeString(String s)
    {
        try
        {
            if (s.length() == 0) return "";
            return ByteArray2String(Decode(HexString2ByteArray(s)));

        }
        catch (UnsupportedEncodingException e)
        {
            K_log.e(e.toString());
        }
        return "";
    }

    /**
     * XOR with key[i mod key length] undoes itself: 0x41 with key byte 0x0F gives 0x4E, and 0x4E
     * with 0x0F gives 0x41 again. That is why Decode repeats the same loop.
     */
    private byte[] Encode(byte[] unicode)
    {
        byte[] z;
        try{
            z = new byte[unicode.length];
            for (int i = 0; i < unicode.length; i++) {
                z[i] = (byte) (unicode[i] ^ m_key32[i % m_key32.length]);
            }
            return z;
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
        }
        return new byte[0];
    }

    private byte[] Decode(byte[] hexc)
    {
        byte[] z;

        try
        {
            z = new byte[hexc.length];
            for (int i = 0; i < hexc.length; i++)
            {
                z[i] = (byte) (hexc[i] ^ m_key32[i % m_key32.length]);
            }
            return z;
        }
        catch (Exception e)
        {
            K_log.e(e.toString());
        }
        return new byte[0];
    }

    private byte[] String2ByteArray(String unicode) throws UnsupportedEncodingException
    {
        return unicode.getBytes("UTF-8");
    }

    private String ByteArray2String(byte[] b) throws UnsupportedEncodingException
    {
        // Decode the bytes as UTF-8
        return new String(b,"UTF-8");
    }

    private String ByteArray2HexString(byte[] b)
    {
        return HEXConversions.bytesToHex(b);
    }

    private byte[] HexString2ByteArray(String hexs)
    {
        // Reads two hex digits per byte, so "4EFF" gives 0x4E and -1, because 255 wraps to -1 in a
        // byte. A trailing odd digit is ignored.
        int l=hexs.length()/2;
        byte[] b = new byte[l];

        for (int i=0;i<l;i++)
        {
            b[i] = Integer.valueOf(hexs.substring(i*2, i*2 + 2), 16).byteValue();
        }
        return b;
    }
}
