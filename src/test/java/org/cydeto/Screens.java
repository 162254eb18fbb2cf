package org.cydeto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.function.BooleanSupplier;

import org.cydeto.data.DataEntrySoortDetails;
import org.cydeto.data.Download;
import org.cydeto.data.KiesTelpost;
import org.cydeto.data.TellingBewerk;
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
		return loginAndDownload("anna", "kievit");
	}

	static Download loginAndDownload(String user, String password) {
		Home home = next(login(user, password), Home.class);
		return download(next(home, Download.class));
	}

	/** Waits for the password check on the Download screen, presses Download and waits till it closes. */
	static Download download(Download download) {
		idleUntil(() -> "Valid login".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		download.findViewById(R.id.btDownload).performClick();
		idleUntil(download::isFinishing);
		return download;
	}

	/** Chooses the post at a position of KiesTelpost's list, starts its count form and saves it. */
	static DataEntrySoortDetails startCount(int position) {
		KiesTelpost kies = open(KiesTelpost.class, new Intent());
		((Spinner) kies.findViewById(R.id.spTelposten)).setSelection(position);
		idleUntil(() -> kies.findViewById(R.id.btStart).isEnabled());
		kies.findViewById(R.id.btStart).performClick();
		TellingBewerk form = next(kies, TellingBewerk.class);
		form.findViewById(R.id.btStart).performClick();
		return next(form, DataEntrySoortDetails.class);
	}

	/** Presses the shortcut button of a species in data entry. */
	static void tapSpecies(Activity entry, int soortid) {
		View button = entry.getWindow().getDecorView().findViewWithTag("btSoort" + soortid);
		assertTrue("no button for species " + soortid, button != null);
		button.performClick();
	}

	/** Taps an item of a screen's options menu, as the action bar does. */
	static void tapMenu(Activity activity, int itemId) {
		androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		menu.performIdentifierAction(itemId, 0);
	}

	/** Presses a button of the dialog shown last. */
	static void answer(int whichButton) {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(whichButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores a setting as the settings screen does. */
	static void setting(String key, Object value) {
		android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
				.getSharedPreferences("org.cydeto_preferences", android.content.Context.MODE_PRIVATE).edit();
		if (value instanceof Boolean)
			e.putBoolean(key, (Boolean) value);
		else
			e.putString(key, (String) value);
		e.commit();
	}

	/** A column of the row a cursor-backed spinner has selected. */
	static String selected(Activity a, int spinnerId, String column) {
		Cursor c = (Cursor) ((Spinner) a.findViewById(spinnerId)).getSelectedItem();
		return c.getString(c.getColumnIndex(column));
	}

	/** Opens the screen a parent started for a result, lets act work on it, and hands its result back. */
	static <T extends Activity> T forResult(Activity parent, Class<T> cls, java.util.function.Consumer<T> act) {
		Intent request = shadowOf(parent).peekNextStartedActivityForResult().intent;
		T child = next(parent, cls);
		act.accept(child);
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return child;
	}

	static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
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
