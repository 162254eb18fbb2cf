package org.cydeto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.cydeto.data.Download;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app's screens as a user would, for the tests. */
final class Screens {

	private Screens() {
	}

	/** Runs the main looper until cond holds; the app's network work runs on its own threads. */
	static void idleUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the activity that a screen started last, from the intent it sent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
		return open(expected, intent);
	}

	/** Types the user and password on the login screen and presses Login. */
	static Start login(String user, String password) {
		Start start = open(Start.class, new Intent());
		((EditText) start.findViewById(R.id.editText1)).setText(user);
		((EditText) start.findViewById(R.id.editText2)).setText(password);
		start.findViewById(R.id.btLogin).performClick();
		return start;
	}

	/** Logs in, lets Home open Download and downloads everything; returns the closed Download. */
	static Download loginAndDownload() {
		Home home = next(login("anna", "kievit"), Home.class);
		Download download = next(home, Download.class);
		idleUntil(() -> "Valid login".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		download.findViewById(R.id.btDownload).performClick();
		idleUntil(download::isFinishing);
		return download;
	}

	/** The number of rows a query on one of the app's databases gives. */
	static int count(String database, String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(database).getPath(), null, 0);
		try (Cursor c = db.rawQuery(sql, args)) {
			return c.getCount();
		} finally {
			db.close();
		}
	}

	/** The first column of the first row of a query. */
	static String value(String database, String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(database).getPath(), null, 0);
		try (Cursor c = db.rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}
}
