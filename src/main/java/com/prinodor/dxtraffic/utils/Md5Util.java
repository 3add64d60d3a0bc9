/*
 * Produces the MD5 hex digest of a string, either all 32 characters or the middle 16.
 */
package com.prinodor.dxtraffic.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 加密相关工具类
 * 
 */
public class Md5Util {

	/**
	 * 对字符串进行MD5加密，backValue32为false时返回中间16位
	 * */
	public static final String md5(String strInfo, boolean backValue32) {

		StringBuffer md5 = new StringBuffer("");
		try {
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes by that
			// encoding.
			messagedigest.update(strInfo.getBytes());
			byte[] bbyte = messagedigest.digest();

			// Each byte is made unsigned and padded to two hex digits. For example, -1 becomes
			// 255, then "ff", and 10 becomes "0a". This gives exactly 32 characters, so
			// substring(8, 24) takes the 16 characters from index 8 up to 23.
			for (int i = 0; i < bbyte.length; i++) {
				int b = bbyte[i];
				if (b < 0) {
					b += 256;
				}
				if (b < 16) {
					md5.append("0");
				}
				md5.append(Integer.toHexString(b));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if (backValue32) {
			return md5.toString();
		} else {
			return md5.toString().substring(8, 24);
		}
	}

}
