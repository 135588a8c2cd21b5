/*
 * Hashes the UTF-8 bytes of a string with MD5 and spells the 16-byte digest as 32 uppercase hex
 * digits.
 */
package com.brimenex.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	// 返回字符串UTF-8编码的MD5值（十六进制）
	public static String MD5(String s) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			char str[] = new char[md.length * 2];
			for (int i = 0; i < md.length; i++) {
				// The high nibble comes first; the mask drops the sign bits the shift drags in, so
				// byte -1 gives FF.
				str[2 * i] = HEX_DIGITS[md[i] >>> 4 & 0xf];
				str[2 * i + 1] = HEX_DIGITS[md[i] & 0xf];
			}
			return new String(str);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
