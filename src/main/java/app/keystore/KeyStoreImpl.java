package app.keystore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.TextUtils2;

/**
 * Keeps the data key in the file "key" of its folder. The first byte tells the form: 0 = the key
 * as is (no master password), 1 = salt, IV and the key sealed with AES-GCM under a key derived
 * from the master password (PBKDF2). Data is sealed with AES-GCM under the data key, the random
 * IV in front.
 */
public class KeyStoreImpl implements KeyStore2 {
	public static final int KEY_LENGTH = 16;
	public static final int IV_LENGTH = 12;
	public static final int ITERATIONS = 10000;

	public final File file;
	public final SecureRandom random = new SecureRandom();
	public final List<KeyStoreListener> listeners = new CopyOnWriteArrayList<>();
	public volatile byte[] key;
	public boolean passwordProtected;

	public KeyStoreImpl(File dir) {
		this.file = new File(dir, "key");
	}

	@Override
	public synchronized void load() throws IOException {
		if (!file.exists()) {
			byte[] k = new byte[KEY_LENGTH];
			random.nextBytes(k);
			write(k, null);
			this.key = k;
			this.passwordProtected = false;
			return;
		}
		byte[] content = TextUtils2.readFileBytes(file);
		if (content.length > 0 && content[0] == 0) {
			this.key = Arrays.copyOfRange(content, 1, content.length);
			this.passwordProtected = false;
		} else {
			this.passwordProtected = true;
		}
	}

	@Override
	public boolean isUnlocked() {
		return key != null;
	}

	@Override
	public synchronized boolean isPasswordProtected() {
		return passwordProtected;
	}

	@Override
	public void unlock(byte[] password) throws KeyStoreException2 {
		byte[] k;
		synchronized (this) {
			k = unseal(password);
		}
		setKeyBytes(k);
	}

	@Override
	public void save(byte[] oldPassword, byte[] newPassword) throws IOException, KeyStoreException2 {
		boolean wasLocked;
		synchronized (this) {
			wasLocked = !isUnlocked();
			byte[] k = passwordProtected ? unseal(oldPassword) : key;
			if (k == null) {
				throw new KeyStoreException2("no key");
			}
			write(k, newPassword);
			this.key = k;
			this.passwordProtected = newPassword != null;
		}
		if (wasLocked) {
			for (KeyStoreListener l : listeners) {
				l.onUnlocked();
			}
		}
	}

	@Override
	public byte[] getKeyBytes() {
		byte[] k = key;
		return k == null ? null : k.clone();
	}

	@Override
	public void setKeyBytes(byte[] keyBytes) {
		this.key = keyBytes.clone();
		for (KeyStoreListener l : listeners) {
			l.onUnlocked();
		}
	}

	@Override
	public void notifyLocked() {
		for (KeyStoreListener l : listeners) {
			l.onLocked();
		}
	}

	@Override
	public byte[] encrypt(byte[] data) {
		byte[] k = requireKey();
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		return CryptoUtils.concat(iv, crypt(Cipher.ENCRYPT_MODE, k, iv, data));
	}

	@Override
	public byte[] decrypt(byte[] data) {
		byte[] k = requireKey();
		byte[] iv = Arrays.copyOfRange(data, 0, IV_LENGTH);
		return crypt(Cipher.DECRYPT_MODE, k, iv, Arrays.copyOfRange(data, IV_LENGTH, data.length));
	}

	@Override
	public void addListener(KeyStoreListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(KeyStoreListener listener) {
		listeners.remove(listener);
	}

	public final byte[] requireKey() {
		byte[] k = key;
		if (k == null) {
			throw new LockedException();
		}
		return k;
	}

	public static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] deriveKey(byte[] password, byte[] salt) throws GeneralSecurityException {
		char[] chars = new String(password, StandardCharsets.UTF_8).toCharArray();
		PBEKeySpec spec = new PBEKeySpec(chars, salt, ITERATIONS, KEY_LENGTH * 8);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
	}

	/** Opens the sealed key with the password; a wrong one gives KeyStoreException2. */
	public final byte[] unseal(byte[] password) throws KeyStoreException2 {
		if (password == null) {
			throw new KeyStoreException2("password needed");
		}
		try {
			byte[] content = TextUtils2.readFileBytes(file);
			byte[] salt = Arrays.copyOfRange(content, 1, 1 + KEY_LENGTH);
			byte[] iv = Arrays.copyOfRange(content, 1 + KEY_LENGTH, 1 + KEY_LENGTH + IV_LENGTH);
			byte[] sealed = Arrays.copyOfRange(content, 1 + KEY_LENGTH + IV_LENGTH, content.length);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(password, salt), "AES"), new GCMParameterSpec(128, iv));
			return cipher.doFinal(sealed);
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			throw new KeyStoreException2("wrong password");
		}
	}

	public final void write(byte[] k, byte[] password) throws IOException {
		byte[] content;
		if (password == null) {
			content = CryptoUtils.concat(new byte[] { 0 }, k);
		} else {
			byte[] salt = new byte[KEY_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(salt);
			random.nextBytes(iv);
			try {
				byte[] sealed = crypt(Cipher.ENCRYPT_MODE, deriveKey(password, salt), iv, k);
				content = CryptoUtils.concat(CryptoUtils.concat(new byte[] { 1 }, salt), CryptoUtils.concat(iv, sealed));
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		file.getParentFile().mkdirs();
		File tmp = new File(file.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(content);
		}
		if (!tmp.renameTo(file)) {
			throw new IOException("cannot write " + file);
		}
	}
}
