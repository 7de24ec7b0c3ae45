package app.keystore;

import java.io.IOException;

/**
 * The master-password key store: a random data key that encrypts secrets (recorded logins, HTTP
 * credentials). Without a master password the key is always at hand; with one, the store is locked
 * until unlock is given the password or setKeyBytes the key itself.
 */
public interface KeyStore2 {

	/**
	 * Told when the store gets its key, and when a locked store is asked for it.
	 */
	interface KeyStoreListener {
		void onUnlocked();

		void onLocked();
	}

	/** A secret was asked for while the store is locked. */
	class LockedException extends RuntimeException {
		public LockedException() {
			super("key store is locked");
		}
	}

	/** A wrong password, or a key file that cannot be read with it. */
	class KeyStoreException2 extends Exception {
		public KeyStoreException2(String message) {
			super(message);
		}
	}

	/** Reads the key file, creating a new key on first use. */
	void load() throws IOException;

	boolean isUnlocked();

	boolean isPasswordProtected();

	void unlock(byte[] password) throws KeyStoreException2;

	/**
	 * Sets, changes (both given) or removes (newPassword null) the master password. When a
	 * password is set, oldPassword must match it.
	 */
	void save(byte[] oldPassword, byte[] newPassword) throws IOException, KeyStoreException2;

	/** The raw data key, or null while locked. */
	byte[] getKeyBytes();

	/** Unlocks with the raw data key, as handed on by getKeyBytes. */
	void setKeyBytes(byte[] key);

	/** Tells the listeners that a locked store was asked for its key. */
	void notifyLocked();

	byte[] encrypt(byte[] data);

	byte[] decrypt(byte[] data);

	void addListener(KeyStoreListener listener);

	void removeListener(KeyStoreListener listener);
}
