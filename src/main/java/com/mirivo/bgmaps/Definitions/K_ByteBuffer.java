/*
 * Converts between strings and UTF-8 bytes, returning an empty result if the encoding is reported
 * as unsupported.
 */
package com.mirivo.bgmaps.Definitions;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class K_ByteBuffer 
{
	public static String BytesToString(byte[] b)
	{
		try {
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	public static String BytesToString(ByteBuffer buff)
	{
		// Reads a two-byte length first and then that many bytes, which leaves the buffer's
		// position just after the string.
		byte[] b = new byte[buff.getShort()];
		buff.get(b);
		
		try {
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	
	public static byte[] StringToBytes(String s)
	{
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new byte[]{};
		}
	}
}
