package app.keystore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import app.net.FilterTemplate;

/**
 * Digest and byte helpers.
 */
public class CryptoUtils {

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] res = new byte[a.length + b.length];
		System.arraycopy(a, 0, res, 0, a.length);
		System.arraycopy(b, 0, res, a.length, b.length);
		return res;
	}

	public static byte[] md5(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	/** MD5 of the text's UTF-8 bytes; every Java platform has MD5. */
	public static byte[] md5OfChars(String text) {
		try {
			return md5(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lower-case hex, two digits a byte. */
	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	public static byte[] sha1(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	/** The bytes of a hex text, two digits a byte; a character that is no hex digit reads as 0. */
	public static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Math.max(0, Character.digit(hex.charAt(2 * i), 16));
			int lo = Math.max(0, Character.digit(hex.charAt(2 * i + 1), 16));
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}

	public static String md5Hex(byte[] data) throws NoSuchAlgorithmException {
		return toHex(md5(data));
	}

	/** Hex digits a byte, the bytes joined by separator; e.g. "0A:FF". */
	public static String toHexWith(byte[] bytes, String separator, boolean upperCase) {
		StringBuilder sb = new StringBuilder(bytes.length * (2 + separator.length()));
		for (byte b : bytes) {
			if (sb.length() > 0) sb.append(separator);
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return upperCase ? sb.toString().toUpperCase(java.util.Locale.US) : sb.toString();
	}

	/** The SHA-256 fingerprint of the certificate as upper-case hex pairs, or fallback when it cannot be had. */
	public static String fingerprintOr(X509Certificate cert, String fallback) {
		try {
			return toHexWith(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()), ":", true);
		} catch (Exception e) {
			return fallback;
		}
	}

	public static SecureRandom newSecureRandom() {
		return new SecureRandom();
	}

	/** Texts longer than this are cut for storing and comparing. */
	public static final int MAX_STORED_TEXT = 200000;

	/** The template itself, or a copy with its text cut to MAX_STORED_TEXT characters. */
	public static FilterTemplate summarizeIfLarge(FilterTemplate template) {
		if (template.text == null || template.text.length() <= MAX_STORED_TEXT) {
			return template;
		}
		FilterTemplate cut = new FilterTemplate(template.text.substring(0, MAX_STORED_TEXT), template.editor);
		cut.title = template.title;
		return cut;
	}
}
