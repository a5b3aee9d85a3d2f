package com.drarorio.android.cosmo.tools;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key held in this class, for the remembered password; md5 for the login pass code.
 * Texts are padded with spaces to the block size, so callers trim what decrypt gives back.
 */
public class CryptClass {

	private static final String KEY = "c0sm0K4rt3Sch1u3";
	private static final String IV = "K4rt3nV3kt0r1n1t";
	private static final int BLOCK = 16;

	private final SecretKeySpec keySpec;
	private final IvParameterSpec ivSpec;

	public CryptClass() {
		keySpec = new SecretKeySpec(KEY.getBytes(), "AES");
		ivSpec = new IvParameterSpec(IV.getBytes());
	}

	public byte[] encrypt(String text) throws Exception {
		byte[] plain = text.getBytes("UTF-8");
		byte[] padded = new byte[(plain.length / BLOCK + 1) * BLOCK];
		System.arraycopy(plain, 0, padded, 0, plain.length);
		for (int i = plain.length; i < padded.length; i++)
			padded[i] = ' ';
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		return cipher.doFinal(padded);
	}

	public byte[] decrypt(String hex) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		return cipher.doFinal(hexToBytes(hex));
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	private static byte[] hexToBytes(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	/** md5 of the UTF-8 bytes of text, as 32 lower-case hex digits. */
	public static String md5(String text) {
		try {
			return bytesToHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
