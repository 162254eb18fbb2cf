/*
 * Tests the totals screen Dagtotalen per date and per count, the counts list Tellingen with its
 * context actions and backup button, and the settings screen with the light theme. It also checks
 * that a counts database marked version 7 still opens. countWithRecords builds the shared data:
 * two Chaffinch records of 2 and 3 and one Skylark with local 4, all at post 1. The totals rows
 * are checked against those records. With no @Before, each test calls Screens.loginAndDownload
 * itself, and one of them passes a named user.
 */
package org.cydeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.cydeto.data.Dagtotalen;
import org.cydeto.data.DataEntrySoortDetails;
import org.cydeto.data.DataEntrySoortkiezer;
import org.cydeto.data.DataRecords;
import org.cydeto.data.Richting_kies;
import org.cydeto.data.TellingBewerk;
import org.cydeto.data.Tellingen;
import org.cydeto.database.MakeArray;
import org.cydeto.database.TellingenDB;
import org.cydeto.instellingen.Instelscherm;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


/** Totals, the counts list and the settings (jobs 15, 16, 17). */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends WithServer {

	/**
	 * The amount goes into the given field, so the same helper can fill etAantal or etLokaal.
	 */
	private static void save(DataEntrySoortDetails entry, int soortid, int field, String aantal) {
		Screens.tapSpecies(entry, soortid);
		((TextView) entry.findViewById(field)).setText(aantal);
		entry.findViewById(R.id.btSave).performClick();
	}

	/** A count at post 1 with Chaffinch 2 and 3 and Skylark 4 local. */
	private static DataEntrySoortDetails countWithRecords() {
		Screens.loginAndDownload();
		DataEntrySoortDetails entry = Screens.startCount(1);
		save(entry, 3, R.id.etAantal, "2");
		save(entry, 3, R.id.etAantal, "3");
		// Shows all amount fields before the local count is typed into etLokaal.
		entry.findViewById(R.id.btnshowAlleAantalvelden).performClick();
		save(entry, 4, R.id.etLokaal, "4");
		return entry;
	}

	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Four rows: Chaffinch Count 5 (2 + 3), Skylark with only Local 4, a row whose amount is 5,
	 * and a Totals Local row.
	 */
	private static void assertTotals(ListView list) {
		assertEquals(4, list.getCount());
		assertEquals("Chaffinch", row(list, 0, R.id.soortnaam));
		assertEquals("Count 5", row(list, 0, R.id.aantal));
		assertEquals("Skylark", row(list, 1, R.id.soortnaam));
		assertEquals(" Local: 4", row(list, 1, R.id.aantal));
		assertEquals("5", row(list, 2, R.id.aantal));
		assertEquals("Totals Local ", row(list, 3, R.id.soortnaam));
	}

	@Test
	public void totalsPerDateAndPerCount() {
		DataEntrySoortDetails entry = countWithRecords();
		Screens.tapMenu(entry, R.id.menu_totalen);
		Dagtotalen perDate = Screens.next(entry, Dagtotalen.class);
		// The list's adapter is set only after idling, so the test waits for it.
		Screens.idleUntil(() -> perDate.<ListView>findViewById(R.id.list).getAdapter() != null);
		// The date spinner preselects today in Constants.df format.
		assertEquals(Constants.df.format(new java.util.Date()), Screens.selected(perDate, R.id.spDate, "datum"));
		assertTotals(perDate.findViewById(R.id.list));

		TellingenDB tdb = new TellingenDB(entry).open();
		// Adds a second count at post 1 and sets its begintijd. MakeArray's text serves as the
		// column name.
		tdb.tellingUpdate(tdb.tellingAdd(1), new MakeArray[] { new MakeArray("begintijd", "1700000000") });
		tdb.close();
		Screens.tapMenu(entry, R.id.menu_totalen);
		ActivityController<Dagtotalen> again = Robolectric.buildActivity(Dagtotalen.class, shadowOf(entry).getNextStartedActivity()).setup();
		// The activity goes through stop and restart before the second date is chosen.
		again.pause().stop().restart().start().resume();
		((Spinner) again.get().findViewById(R.id.spDate)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The second date's count has no records, so its list is empty.
		assertEquals(0, again.get().<ListView>findViewById(R.id.list).getCount());

		Screens.tapMenu(entry, R.id.menu_telling_totalen);
		Dagtotalen perCount = Screens.next(entry, Dagtotalen.class);
		// Totals per count hide the date spinner. Their header starts with the begin time in
		// Constants.tdf format, then a dash.
		assertEquals(View.GONE, perCount.findViewById(R.id.spDate).getVisibility());
		String begin = Screens.value("tellingen", "select begintijd from tbltelling");
		assertTrue(Screens.text(perCount, R.id.txtDate).startsWith(Constants.tdf.format(new java.util.Date(Long.parseLong(begin) * 1000)) + " - "));
		assertTotals(perCount.findViewById(R.id.list));
	}

	@Test
	public void countsListOpensOnACountDatabaseUpgradedFromVersion7() {
		Screens.loginAndDownload();
		// Replaces the counts database with one in the older layout. It has no uploadtijdstip or
		// groupid columns and holds one count at post 1.
		RuntimeEnvironment.getApplication().deleteDatabase("tellingen");
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("tellingen"), null);
		old.execSQL("create table tbltelling (tellingid integer primary key autoincrement, telpostid integer, begintijd integer, eindtijd integer,"
				+ " tellers text, weer text, windrichting text, windkracht integer, temperatuur integer, bewolking integer, bewolkinghoogte integer,"
				+ " neerslag text, duurneerslag integer, zicht integer, tellersactief integer, tellersaanwezig integer, typetelling text, metersnet text,"
				+ " geluid text, opmerkingen text, onlineid integer)");
		old.execSQL("create table tbltellingsoort (_id integer primary key autoincrement, tellingid integer, soortid integer, aantal integer,"
				+ " richting text, aantalterug integer, richtingterug text, lokaal integer, aantal_plus boolean, aantalterug_plus boolean,"
				+ " lokaal_plus boolean, markeren boolean, markerenlokaal boolean, geslacht text, leeftijd text, kleed text, opmerkingen text,"
				+ " trektype text, teltype text, location text, height text, tijdstip integer)");
		old.execSQL("insert into tbltelling (telpostid, begintijd, eindtijd) values (1, 1797500000, 1797503600)");
		// Marks the file as user version 7 before the list opens it.
		old.setVersion(7);
		old.close();
		Tellingen list = Screens.open(Tellingen.class, new Intent());
		// Opening the list on that database still shows the count with its post name.
		assertEquals("Dune Top", row(list.findViewById(R.id.list), 0, R.id.telpostnaam));
	}

	/** Opens the context menu of a row of the counts list, as a tap does, and picks an item. */
	private static void contextItem(Tellingen list, int row, String title) {
		ListView view = list.findViewById(R.id.list);
		// Waits until the row is laid out, then taps it. A tap opens the action dialog.
		Screens.idleUntil(() -> view.getChildCount() > row);
		view.performItemClick(view.getChildAt(row), row, row);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				shadowOf(items).performItemClick(i);
				return;
			}
		// A title not found in the dialog fails the test.
		throw new AssertionError("no item " + title);
	}

	@Test
	public void countsListRowsAndEachContextAction() {
		countWithRecords();
		Tellingen list = Screens.open(Tellingen.class, new Intent());
		ListView view = list.findViewById(R.id.list);
		assertEquals("Dune Top", row(view, 0, R.id.telpostnaam));
		assertEquals("nRecords: 3 nSpecies: 2", row(view, 0, R.id.inforegeltext));
		assertEquals(View.GONE, list.findViewById(R.id.bBackup).getVisibility());

		// The arrays pair up by index. Each action starts its screen with count 1 under the given
		// extra, and only the follow-up uses par.tellingid_kopie.
		String[] titles = { "Edit count", "Totals", "Follow-up count", "Add sightings", "Edit sightings" };
		Class<?>[] screens = { TellingBewerk.class, Dagtotalen.class, TellingBewerk.class, DataEntrySoortDetails.class, DataRecords.class };
		String[] extras = { "par.tellingid", "par.tellingid", "par.tellingid_kopie", "par.tellingid", "par.tellingid" };
		for (int i = 0; i < titles.length; i++) {
			// A fresh list for each action, so getNextStartedActivity returns that action's
			// intent.
			Tellingen again = Screens.open(Tellingen.class, new Intent());
			contextItem(again, 0, titles[i]);
			Intent opened = shadowOf(again).getNextStartedActivity();
			assertEquals(titles[i], screens[i].getName(), opened.getComponent().getClassName());
			assertEquals(titles[i], 1, opened.getIntExtra(extras[i], 0));
		}

		contextItem(list, 0, "Mark as uploaded");
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		// Marking as uploaded sets uploadtijdstip, and the default list then hides the count.
		assertNotNull(Screens.value("tellingen", "select uploadtijdstip from tbltelling"));
		assertEquals(0, view.getAdapter().getCount());

		Screens.setting("def_showallcounts_key", true);
		Tellingen all = Screens.open(Tellingen.class, new Intent());
		// With all counts shown, the uploaded count returns with uploaded added to its info line.
		assertEquals("nRecords: 3 nSpecies: 2 uploaded", row(all.findViewById(R.id.list), 0, R.id.inforegeltext));
		contextItem(all, 0, "Mark as not uploaded");
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(Screens.value("tellingen", "select uploadtijdstip from tbltelling"));

		contextItem(all, 0, "Delete count");
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		// Deleting a count also removes its records.
		assertEquals(0, Screens.count("tellingen", "select * from tbltelling"));
		assertEquals(0, Screens.count("tellingen", "select * from tbltellingsoort"));
	}

	@Test
	public void backupIsOfferedToTheNamedUsersAndCopiesTheCounts() {
		// For user testuser1 the backup button is visible.
		Screens.loginAndDownload("testuser1", "test");
		Screens.startCount(1);
		Tellingen list = Screens.open(Tellingen.class, new Intent());
		assertEquals(View.VISIBLE, list.findViewById(R.id.bBackup).getVisibility());
		// The cydeto folder is emptied and removed first, so the backup has to create it. The copy
		// then matches the database file's length.
		File folder = new File(Environment.getExternalStorageDirectory(), "cydeto");
		for (File f : folder.listFiles())
			f.delete();
		assertTrue(folder.delete());
		list.findViewById(R.id.bBackup).performClick();
		File copy = new File(Environment.getExternalStorageDirectory(), "cydeto/cydeto_counts_backup.db");
		assertEquals(list.getDatabasePath("tellingen").length(), copy.length());
	}

	private static boolean light(Activity a) {
		TypedValue v = new TypedValue();
		// True only when the theme defines isLightTheme and its value is nonzero.
		return a.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, v, true) && v.data != 0;
	}

	@Test
	public void settingsShowValuesListPostsAndTypesAndSwitchTheTheme() {
		Screens.loginAndDownload();
		Screens.setting("def_observers_key", "Anna");
		Screens.setting("def_telpost_key", "2");
		Instelscherm settings = Screens.open(Instelscherm.class, new Intent());
		assertEquals("Anna", settings.findPreference("def_observers_key").getSummary().toString());
		ListPreference posts = (ListPreference) settings.findPreference("def_telpost_key");
		// Five post entries, with post 2's name as the summary.
		assertEquals(5, posts.getEntries().length);
		assertEquals("Pier Head", posts.getSummary().toString());
		assertEquals("migration count", ((ListPreference) settings.findPreference("def_counttype_key")).getEntries()[0].toString());
		settings.onBackPressed();
		assertEquals(Home.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// The dark theme is the default. With the setting on, home, data entry, the picker, the
		// rose and settings all use the light theme.
		assertTrue(!light(Screens.open(Home.class, new Intent())));
		Screens.setting("def_uselighttheme_key", true);
		assertTrue(light(Screens.open(Home.class, new Intent())));
		assertTrue(light(Screens.startCount(1)));
		assertTrue(light(Screens.open(DataEntrySoortkiezer.class, new Intent())));
		assertTrue(light(Screens.open(Richting_kies.class, new Intent())));
		// With par.sourcepage set, back returns to data entry with REORDER_TO_FRONT instead of
		// going to Home.
		Instelscherm fromEntry = Screens.open(Instelscherm.class, new Intent().putExtra("par.sourcepage", true));
		assertTrue(light(fromEntry));
		fromEntry.onBackPressed();
		Intent back = shadowOf(fromEntry).getNextStartedActivity();
		assertEquals(DataEntrySoortDetails.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
	}
}
