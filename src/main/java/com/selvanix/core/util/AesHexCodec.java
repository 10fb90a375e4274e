/*
 * Encrypts and decrypts strings with AES and carries the ciphertext as uppercase hex text. encrypt
 * uses the password bytes as the seed of a SecureRandom, lets a KeyGenerator draw a 128-bit key
 * from it, encrypts the cleartext bytes and hex-encodes the result. decrypt repeats the key
 * derivation, turns the hex back into bytes with toByte and decrypts them. Text can only be
 * recovered if the seeded generator yields the same key in both directions. Strings become bytes,
 * and bytes become strings, through the platform default charset.
 */
package com.selvanix.core.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesHexCodec {

	private final static String HEX = "0123456789ABCDEF";

	private static void appendHexByte(StringBuffer r, byte b) {
		// The high nibble is written first, and the mask removes sign extension: for (byte)0xA7
		// (-89), b >> 4 is -6 and & 0x0F gives 10, so 'A', then b & 0x0F gives 7, so the pair is
		// "A7".
		r.append(HEX.charAt((b >> 4) & 0x0F)).append(HEX.charAt(b & 0x0F));
	}

	// Derives a 128-bit AES key from the seed bytes
	private static byte[] generateAesKey(byte[] seed) throws Exception {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		// The seed is set before the generator produces any bytes, and the generator is then
		// handed to the KeyGenerator. getInstance throws if the named provider is not installed.
		sr.setSeed(seed);
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		return skey.getEncoded();
	}

	// 加密
	private static byte[] encryptBlock(byte[] key, byte[] clear)
			throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		// The transformation names no mode or padding, so the provider's default applies;
		// decryptBlock asks for the same name so both sides match.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}

	// 解密
	private static byte[] decryptBlock(byte[] key, byte[] encrypted)
			throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}

	public static String decrypt(String password, String encrypted)
			throws Exception {
		byte[] rawKey = generateAesKey(password.getBytes());
		byte[] enc = toByte(encrypted);
		byte[] result = decryptBlock(rawKey, enc);
		return new String(result);
	}

	public static String encrypt(String password, String cleartext)
			throws Exception {
		byte[] rawKey = generateAesKey(password.getBytes());
		byte[] result = encryptBlock(rawKey, cleartext.getBytes());
		return toHex(result);
	}

	public static String fromHex(String hex) {
		return new String(toByte(hex));
	}

	/**
	 * Produces a random key that does not depend on any password; encrypt and decrypt do not use
	 * it.
	 */
	public static SecretKey generateKey() throws NoSuchAlgorithmException {
		SecureRandom sr = new SecureRandom();
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(128, sr);
		SecretKey sk = kg.generateKey();
		return sk;
	}

	public static byte[] toByte(String hexString) {
		// Hex digits are read as pairs, in either case, and a trailing odd character is dropped:
		// "A7F" gives one byte, since Integer 167 becomes byte -89. A character that is not hex
		// throws NumberFormatException.
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
					16).byteValue();
		return result;
	}

	public static String toHex(String txt) {
		return toHex(txt.getBytes());
	}

	public static String toHex(byte[] buf) {
		// Both a null and an empty array produce an empty string.
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHexByte(result, buf[i]);
		}
		return result.toString();
	}
}
