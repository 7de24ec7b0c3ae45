/*
 * Encrypts preference keys and values into Base64 strings and reverses them, as the
 * KeyValueTransform that SecurePreferences calls. Keys go through two ECB ciphers built once in
 * the constructor and shared, so each use locks the cipher it touches, and the same key always
 * gives the same string. Values get a new CTR cipher per call and a random IV, so the same value
 * encrypts differently each time. The plain key is XORed over the stored value bytes, so
 * decryptValue must get the same plain key that encryptValue got.
 */
package app.encryptedprefs;

import android.annotation.SuppressLint;

import android.util.Base64;
import app.keystore.CryptoUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys use AES/ECB. Values use AES/CTR with a fresh 16-byte IV and are laid out as [IV
 * length][IV][ciphertext]. Everything after byte 0 is XORed with the plain key's bytes before
 * Base64 encodes it.
 */
public class AesTransform implements SecurePreferences.KeyValueTransform {

	public final Cipher encryptor, decryptor;
	public SecretKeySpec key;
	public SecureRandom random;
	/**
	 * Android Base64 flags 3 is NO_PADDING (1) plus NO_WRAP (2): no trailing '=' and no line
	 * breaks, and encoding and decoding must use the same flags.
	 */
	public final int encodingFlags = 3;

	@SuppressLint("GetInstance")
	public AesTransform(byte[] encryptionKey)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		key = new SecretKeySpec(encryptionKey, "AES");
		encryptor = Cipher.getInstance("AES/ECB/PKCS5Padding");
		encryptor.init(Cipher.ENCRYPT_MODE, key);
		decryptor = Cipher.getInstance("AES/ECB/PKCS5Padding");
		decryptor.init(Cipher.DECRYPT_MODE, key);
		random = new SecureRandom();
	}
	
	/**
	 * XORs each byte from offset to the end with the mask byte at the same absolute index modulo
	 * the mask length: with offset 1 and a 2-byte mask, byte 1 takes mask[1] and byte 2 takes
	 * mask[0]. Running it twice with the same mask restores the input. An empty mask makes i % 0
	 * throw ArithmeticException once any byte lies past offset.
	 */
	public static void xorInPlace(byte[] array, byte[] maskWithAtLeastMaskLength, int offset) {
		for (int i = offset, len = array.length, maskLen = maskWithAtLeastMaskLength.length;
				i < len; i++) {
			array[i] ^= maskWithAtLeastMaskLength[i % maskLen];
		}
	}
	
	@Override  //KeyValueTransform
	public String encryptValue(String key, String value) {
		// The preference key becomes the XOR mask over the IV and ciphertext.
		return encryptValueWithIv(value, key);
	}

	@Override
	public String decryptKey(String key) {
		try {
			byte[] encrypted = Base64.decode(key, encodingFlags);
			byte[] bytes;
			// The key ciphers are shared by all callers, and doFinal resets a cipher for its next
			// use, so calls must not overlap.
			synchronized (decryptor) {
				bytes = decryptor.doFinal(encrypted);
			}
			// Uses the platform default charset, matching key.getBytes() in encryptKey.
			return new String(bytes);
		} catch (Exception ex) {
			throw new RuntimeException("Could not untransform key: " + key, ex);
		}
	}

	/** @param key is XORed over the stored bytes, after the IV length byte */
	@Override  //KeyValueTransform
	public String decryptValue(String key, String encryptedBase64) {
		try {
			byte[] bytes = Base64.decode(encryptedBase64, encodingFlags);
			// XOR undoes itself, so the same key mask restores the IV and ciphertext; byte 0 was
			// never masked and still holds the IV length.
			xorInPlace(bytes, key.getBytes(), 1);  // Skip the IV length byte.
			// With a 16-byte IV the ciphertext starts at index 17, so a 17-byte input means an
			// empty value; that IV was stored unmasked, but masking it here is harmless because
			// only the length is used.
			int ivLen = bytes[0], valueStart = 1 + ivLen,
					encryptedLen = bytes.length - valueStart;
			if (encryptedLen == 0)
				return "";
			else {
				if (encryptedLen < 0)
					throw new RuntimeException("inputLen = " + encryptedLen);
				// A new cipher per call, so unlike the key ciphers no lock is needed.
				Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
				IvParameterSpec ivSpec = new IvParameterSpec(bytes, 1, ivLen);
				cipher.init(Cipher.DECRYPT_MODE, this.key, ivSpec);
				byte[] rawValue = cipher.doFinal(bytes, valueStart, encryptedLen);
				return new String(rawValue);
			}
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override  //KeyValueTransform
	public String encryptKey(String key) {
		try {
			byte[] bytes;
			synchronized (encryptor) {  // Cipher is not thread-safe.
				bytes = encryptor.doFinal(key.getBytes());
			}
			return Base64.encodeToString(bytes, encodingFlags);
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public final String encryptValueWithIv(String value, String keyForIv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			int ivBlockSize = 16;
			byte[] iv = new byte[1 + ivBlockSize];
			// Fills all 17 bytes, then overwrites byte 0 with the IV length, giving [16][16 random
			// IV bytes].
			random.nextBytes(iv);
			iv[0] = (byte) ivBlockSize;
			// An empty value is stored as just the length byte and IV, without XOR masking.
			if (value.length() == 0)
				return Base64.encodeToString(iv, encodingFlags);
			else {
				IvParameterSpec ivSpec = new IvParameterSpec(iv, 1, ivBlockSize);
				cipher.init(Cipher.ENCRYPT_MODE, this.key, ivSpec);
				// CTR with no padding keeps the ciphertext as long as the value's bytes, so a
				// 5-byte value gives 22 bytes before Base64.
				byte[] encrypted = CryptoUtils.concat(iv, cipher.doFinal(value.getBytes()));
				if (keyForIv != null)
					xorInPlace(encrypted, keyForIv.getBytes(), 1);
				return Base64.encodeToString(encrypted, encodingFlags);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
