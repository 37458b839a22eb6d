package com.norrario.framework;

import java.security.MessageDigest;

/**
 * MD5 of a text, as lower-case hex (used to send the user name hashed).
 */
public class MD5Helper {

	public static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		return CryptoUtils.toHex(digest);
	}
}
