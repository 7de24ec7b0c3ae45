/*
 * Persists the ordered steps of each job's macro in the Macros table and rebuilds them as
 * MacroAction objects. saveMacros numbers the steps from 1 and writes each through fillValues,
 * which UTF-8 encodes the step data, deflates it and, when shouldEncrypt allows, encrypts it,
 * recording each choice as a bit in the flags column. readMacro undoes these steps in reverse
 * order, decrypting before inflating. When it meets an encrypted row while the key store is
 * locked, it asks the key store to unlock.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.keystore.KeyStore2;
import app.match.MacroRepository;
import app.match.MacroRepository.MacroException;
import app.util.Logger2;
import app.util.TextUtils2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.weltevo.macros.MacroAction;

public class MacroStore implements MacroRepository {
	public final SQLiteDatabase db;
	public final KeyStore2 crypto;
	/**
	 * When true, shouldEncrypt encrypts every step that has data, not only login steps, as long as
	 * the key store is unlocked.
	 */
	public boolean loggedIn;

	public MacroStore(SQLiteDatabase db, KeyStore2 crypto) {
		this.db = db;
		this.crypto = crypto;
	}

	@Override
	public List<MacroAction> loadMacros(int jobId) throws MacroException {
		String[] cols = new String[] { "step", "name", "origin", "css", "target", "content", "flags" };
		String sel = "job=" + jobId;
		Cursor cur = this.db.query("Macros", cols, sel, null, null, null, "step");
		List res = new ArrayList();
		try {
			cur.moveToFirst();
			if (cur.isAfterLast()) {
				return Collections.emptyList();
			}
			while (!cur.isAfterLast()) {
				MacroAction a = readMacro(cur);
				if (a != null) {
					res.add(a);
				}
				cur.moveToNext();
			}
			return res;
		} finally {
			cur.close();
		}
	}

	public final MacroAction readMacro(Cursor cur) throws MacroException {
		// Starts at index 1 because column 0 is step, which is used only for ordering in
		// loadMacros; the other columns follow the projection order.
		int i = 1;
		int name = cur.getInt(i++);
		// A row whose stored ordinal is beyond the known action types gives null, and loadMacros
		// skips it.
		if (name >= MacroAction.Type.values().length) {
			return null;
		}
		String origin = cur.getString(i++);
		String css = cur.getString(i++);
		String target = cur.getString(i++);
		byte[] content = cur.getBlob(i++);
		int flags = cur.getInt(i++);
		MacroAction a = new MacroAction(MacroAction.Type.values()[name], target);
		a.setCss(css);
		a.setOriginUrl(origin);
		// flag bits: 1 = encrypted, 2 = same page, 4 = compressed
		boolean encrypted = (flags & 0x1) != 0;
		boolean samePage = (flags & 0x2) != 0;
		boolean compressed = (flags & 0x4) != 0;
		a.setSamePage(samePage);
		if (content != null) {
			if (encrypted) {
				// notifyLocked gives the key store one chance to unlock; if it is still locked,
				// the whole load fails with MacroException.
				if (!this.crypto.isUnlocked()) {
					this.crypto.notifyLocked();
					if (!this.crypto.isUnlocked()) {
						throw new MacroException();
					}
				}
				content = this.crypto.decrypt(content);
			}
			// Decryption must come before inflation because fillValues compresses first and then
			// encrypts the compressed bytes.
			if (compressed) {
				content = TextUtils2.inflate(content);
			}
			try {
				a.setData(new String(content, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new Error(e);
			}
		}
		return a;
	}

	@Override
	public int getMacroCount(int jobId) {
		Cursor cur = this.db.query("Macros", new String[] { "COUNT(*)" }, "job=" + jobId, null, null, null, null);
		try {
			cur.moveToFirst();
			return cur.getInt(0);
		} finally {
			cur.close();
		}
	}

	@Override
	public void deleteMacros(int jobId) {
		this.db.delete("Macros", "job=" + jobId, null);
	}

	public final boolean shouldEncrypt(MacroAction a) {
		// Nothing is encrypted while the key store is locked, so such steps are stored compressed
		// only.
		if (!this.crypto.isUnlocked()) {
			return false;
		}
		if (this.loggedIn) {
			return true;
		}
		if ((a.getType() == MacroAction.Type.Login) || (a.getType() == MacroAction.Type.HttpAuth)) {
			return true;
		}
		return false;
	}

	public final boolean fillValues(MacroAction action, ContentValues cv) {
		cv.put("name", Integer.valueOf(action.getType().ordinal()));
		if (action.getOriginUrl() != null) {
			cv.put("origin", action.getOriginUrl());
		}
		cv.put("css", action.getCss());
		cv.put("target", action.getTarget());
		int flags = 0;
		boolean crypted = false;
		String data = action.getData();
		if (data != null) {
			byte[] content;
			try {
				content = data.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {
				throw new Error(e1);
			}
			// Data is compressed on every path here, so every row with content has bit 4 set;
			// steps without data leave content NULL, and readMacro skips decoding for them.
			content = TextUtils2.deflate(content);
			flags |= 4;
			if (shouldEncrypt(action)) {
				crypted = true;
				content = this.crypto.encrypt(content);
				flags |= 1;
			}
			cv.put("content", content);
		}
		if (action.isSamePage()) {
			flags |= 2;
		}
		cv.put("flags", Integer.valueOf(flags));
		return crypted;
	}

	@Override
	public boolean saveMacros(int jobId, List<MacroAction> macros) {
		boolean res = false;
		int step = 0;
		for (MacroAction a : macros) {
			step++;
			ContentValues cv = new ContentValues();
			// The result is true when at least one step was stored encrypted.
			res |= fillValues(a, cv);
			cv.put("job", Integer.valueOf(jobId));
			// Steps are numbered 1, 2, 3 in list order, matching the step ordering used by
			// loadMacros; because job and step form the primary key, a row already present for
			// that job and step makes the insert throw, and that step is logged and skipped.
			cv.put("step", Integer.valueOf(step));
			try {
				this.db.insertOrThrow("Macros", null, cv);
			} catch (SQLException ex) {
				Logger2.logError(89226825978921L, "insert-ma", ex);
			}
		}
		return res;
	}

	public void createTable() {
		StringBuilder sb = new StringBuilder();

		sb.append("CREATE TABLE ").append("Macros").append("(").append("job").append(" INTEGER NOT NULL");

		sb.append(",").append("step").append(" INTEGER NOT NULL");

		sb.append(",").append("name").append(" INTEGER NOT NULL");

		sb.append(",").append("origin").append(" TEXT NULL DEFAULT NULL");

		sb.append(",").append("css").append(" TEXT NULL DEFAULT NULL");

		sb.append(",").append("target").append(" TEXT NOT NULL");

		sb.append(",").append("content").append(" BLOB NULL DEFAULT NULL");

		sb.append(",").append("flags").append(" INTEGER").append(" DEFAULT ").append(0).append(" NOT NULL");

		sb.append(",PRIMARY KEY (");
		sb.append("job").append(", ");
		sb.append("step").append(")");

		sb.append(",FOREIGN KEY (job) REFERENCES Jobs (_id) ON DELETE CASCADE");

		sb.append(");");
		this.db.execSQL(sb.toString());
	}
}
