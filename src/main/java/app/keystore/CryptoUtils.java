package app.keystore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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

	/** Lower-case hex, two digits a byte. */
	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	public static String md5Hex(byte[] data) throws NoSuchAlgorithmException {
		return toHex(md5(data));
	}

	public static byte[] sha1(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	/** Hex digits with separator between bytes, upper or lower case. */
	public static String toHexWith(byte[] bytes, String separator, boolean upperCase) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) sb.append(separator);
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16)).append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return upperCase ? sb.toString().toUpperCase() : sb.toString();
	}

	/** Two hex digits a byte; a character that is no hex digit counts as 0. */
	public static byte[] fromHex(String hex) {
		byte[] res = new byte[hex.length() / 2];
		for (int i = 0; i < res.length; i++) {
			int hi = Math.max(Character.digit(hex.charAt(2 * i), 16), 0);
			int lo = Math.max(Character.digit(hex.charAt(2 * i + 1), 16), 0);
			res[i] = (byte) ((hi << 4) | lo);
		}
		return res;
	}
}
