package app.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.keystore.KeyStore2;
import app.keystore.KeyStoreImpl;
import app.match.MacroRepository.MacroException;
import app.util.TextUtils2;
import me.weltevo.jobs.Job;
import me.weltevo.macros.MacroAction;

@RunWith(RobolectricTestRunner.class)
public class MacroStoreTest {
	private static final byte[] PASSWORD = "master".getBytes(StandardCharsets.UTF_8);
	private static final String LOGIN = "user=anna&password=s3cret";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static List<MacroAction> recording() {
		MacroAction login = new MacroAction(MacroAction.Type.Login, "https://example.com/login");
		login.setData(LOGIN);
		MacroAction address = new MacroAction(MacroAction.Type.Address, "https://example.com/account");
		return Arrays.asList(login, address);
	}

	private static byte[] storedContent(SQLiteDatabase db, int jobId, int step) {
		try (Cursor cur = db.rawQuery("SELECT content FROM Macros WHERE job=? AND step=?",
				new String[] { String.valueOf(jobId), String.valueOf(step) })) {
			cur.moveToFirst();
			return cur.getBlob(0);
		}
	}

	@Test
	public void loginStepsAreStoredEncryptedAndReadBackOnceUnlocked() throws Exception {
		SQLiteDatabase db = TestDatabase.open();
		Job job = TestDatabase.insertJob(new JobDatabase(db), "https://example.com/account");
		File safe = folder.newFolder("safe");
		KeyStoreImpl keys = new KeyStoreImpl(safe);
		keys.load();
		keys.save(null, PASSWORD);

		assertTrue(new MacroStore(db, keys).saveMacros(job.getId(), recording()));
		byte[] plain = TextUtils2.deflate(LOGIN.getBytes(StandardCharsets.UTF_8));
		assertFalse(Arrays.equals(plain, storedContent(db, job.getId(), 1)));

		// the next start of the app: the store is locked until the master password is given
		KeyStoreImpl restarted = new KeyStoreImpl(safe);
		restarted.load();
		MacroStore macros = new MacroStore(db, restarted);
		final int[] asked = new int[1];
		restarted.addListener(new KeyStore2.KeyStoreListener() {
			@Override
			public void onUnlocked() {
			}

			@Override
			public void onLocked() {
				asked[0]++;
			}
		});
		assertTrue(restarted.isPasswordProtected());
		assertEquals(2, macros.getMacroCount(job.getId()));
		try {
			macros.loadMacros(job.getId());
			fail("read while locked");
		} catch (MacroException expected) {
			assertEquals(1, asked[0]);
		}
		try {
			restarted.unlock("wrong".getBytes(StandardCharsets.UTF_8));
			fail("wrong password accepted");
		} catch (KeyStore2.KeyStoreException2 expected) {
			assertFalse(restarted.isUnlocked());
		}

		restarted.unlock(PASSWORD);
		List<MacroAction> read = macros.loadMacros(job.getId());
		assertEquals(MacroAction.Type.Login, read.get(0).getType());
		assertEquals(LOGIN, read.get(0).getData());
		assertEquals("https://example.com/account", read.get(1).getTarget());
	}

	@Test
	public void aStoreUnlockedWhenAskedDecryptsAtOnce() throws Exception {
		SQLiteDatabase db = TestDatabase.open();
		Job job = TestDatabase.insertJob(new JobDatabase(db), "https://example.com/account");
		File safe = folder.newFolder("safe");
		KeyStoreImpl keys = new KeyStoreImpl(safe);
		keys.load();
		keys.save(null, PASSWORD);
		final byte[] key = keys.getKeyBytes();
		new MacroStore(db, keys).saveMacros(job.getId(), recording());

		final KeyStoreImpl restarted = new KeyStoreImpl(safe);
		restarted.load();
		restarted.addListener(new KeyStore2.KeyStoreListener() {
			@Override
			public void onUnlocked() {
			}

			@Override
			public void onLocked() {
				restarted.setKeyBytes(key);
			}
		});

		assertEquals(LOGIN, new MacroStore(db, restarted).loadMacros(job.getId()).get(0).getData());
		assertArrayEquals(key, restarted.getKeyBytes());
	}
}
