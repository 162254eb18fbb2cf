/*
 * Tests the data entry screen DataEntrySoortDetails and the screens it calls: the species picker,
 * the species grid, the compass rose and the records list. Each test starts a count through
 * Screens and fills the form by tapping views found by id or tag. It then saves and reads the
 * newest tbltellingsoort row back by SQL. Pickers run inside Screens.forResult, which hands the
 * started activity to a lambda, and the entry screen then shows the picked value.
 * twoGroupedRecords and openFromRecords build the state that the grouping, listing and editing
 * tests share.
 */
package org.cydeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.cydeto.data.DataEntrySoortDetails;
import org.cydeto.data.DataEntrySoortkies;
import org.cydeto.data.DataEntrySoortkiezer;
import org.cydeto.data.DataRecords;
import org.cydeto.data.Richting_kies;
import org.cydeto.database.BasisdataDB;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** Recording, editing, grouping and listing sightings (jobs 10, 11, 12, 14). */
@RunWith(RobolectricTestRunner.class)
public class DataEntryTest extends WithServer {

	/**
	 * Runs before each test, so the species, codes and posts named below are available.
	 */
	@Before
	public void download() {
		Screens.loginAndDownload();
	}

	/**
	 * Orders by _id descending, so the latest saved record comes first in the result.
	 */
	private static String record(String column) {
		return Screens.value("tellingen", "select " + column + " from tbltellingsoort order by _id desc");
	}

	private static void tap(DataEntrySoortDetails entry, String tag) {
		// Searches the whole window by tag, as with btLeeftijdA or btHeightH1, since those buttons
		// are found by tag and not by id.
		entry.getWindow().getDecorView().findViewWithTag(tag).performClick();
	}

	private static void longPress(DataEntrySoortDetails entry, int id) {
		entry.findViewById(id).performLongClick();
	}

	/**
	 * Message text of the latest alert dialog, used for the save refusals.
	 */
	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void shortcutButtonAndCountButtonsMakeARecordAndClearTheForm() {
		DataEntrySoortDetails entry = Screens.startCount(1);
		// Tapping shortcut 3 selects Chaffinch and sets the species button text.
		Screens.tapSpecies(entry, 3);
		assertEquals("Chaffinch", Screens.text(entry, R.id.btnsoortnaam));
		entry.findViewById(R.id.btPlus).performClick();
		entry.findViewById(R.id.btPlus).performClick();
		// Two plus taps and a long plus press make the field read 20.
		longPress(entry, R.id.btPlus);
		assertEquals("20", Screens.text(entry, R.id.etAantal));
		longPress(entry, R.id.btMinus);
		entry.findViewById(R.id.btMinus).performClick();
		// After a long minus, a minus and a second tap on the same shortcut, the field reads 2,
		// and that value is what gets saved.
		Screens.tapSpecies(entry, 3);
		assertEquals("2", Screens.text(entry, R.id.etAantal));
		// Taken in seconds before saving, since tijdstip is stored in seconds and must not be
		// earlier.
		long before = System.currentTimeMillis() / 1000;
		entry.findViewById(R.id.btSave).performClick();
		assertEquals("2", record("aantal"));
		assertTrue(Long.parseLong(record("tijdstip")) >= before);
		// A record saved without grouping forms its own group: its groupid equals its _id.
		assertEquals(record("_id"), record("groupid"));
		// Saving clears the amount and resets the species button for the next sighting.
		assertEquals("", Screens.text(entry, R.id.etAantal));
		assertEquals("Choose species", Screens.text(entry, R.id.btnsoortnaam));
	}

	@Test
	public void pickerFindsBySearchTextAndDoneTakesTheFirstRowWithItsCounts() {
		DataEntrySoortDetails entry = Screens.startCount(2);
		entry.findViewById(R.id.btnsoortnaam).performClick();
		Screens.forResult(entry, DataEntrySoortkiezer.class, picker -> {
			AutoCompleteTextView filter = picker.findViewById(R.id.filter);
			// At post 2, sky narrows the list to one row, and done takes that row.
			filter.setText("sky");
			Screens.idleUntil(() -> picker.getListView().getCount() == 1);
			filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
		});
		assertEquals("Skylark", Screens.text(entry, R.id.btnsoortnaam));

		entry.findViewById(R.id.btnsoortnaam).performClick();
		Screens.forResult(entry, DataEntrySoortkiezer.class, picker -> {
			AutoCompleteTextView filter = picker.findViewById(R.id.filter);
			// With 5 3 the list shows 8 rows. Done takes the first row and fills the count with 5
			// and the back count with 3.
			filter.setText("5 3");
			Screens.idleUntil(() -> picker.getListView().getCount() == 8);
			filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
		});
		assertEquals("5", Screens.text(entry, R.id.etAantal));
		assertEquals("3", Screens.text(entry, R.id.etAantalTerug));
	}

	@Test
	public void moreButtonPicksFromTheSpeciesGrid() {
		DataEntrySoortDetails entry = Screens.startCount(1);
		entry.findViewById(R.id.btMeerSoorten).performClick();
		Screens.forResult(entry, DataEntrySoortkies.class, grid -> {
			// The grid buttons appear only after idling, so the test waits for btSpecies8 before
			// tapping it.
			Screens.idleUntil(() -> grid.getWindow().getDecorView().findViewWithTag("btSpecies8") != null);
			grid.getWindow().getDecorView().findViewWithTag("btSpecies8").performClick();
		});
		assertEquals("Honey Buzzard", Screens.text(entry, R.id.btnsoortnaam));
	}

	@Test
	public void directionsComeFromTheCompassRose() {
		// This setting makes the second direction button, btDirection, appear.
		Screens.setting("use_sighting_direction_key", true);
		DataEntrySoortDetails entry = Screens.startCount(1);
		Screens.tapSpecies(entry, 3);
		entry.findViewById(R.id.btRichting).performClick();
		Screens.forResult(entry, Richting_kies.class, rose -> rose.getWindow().getDecorView().findViewWithTag("btWindNE").performClick());
		assertEquals("NE", Screens.text(entry, R.id.btRichting));
		assertEquals(View.VISIBLE, entry.findViewById(R.id.btDirection).getVisibility());
		entry.findViewById(R.id.btDirection).performClick();
		// Each direction button opens the rose and shows the chosen code. Both codes are saved, in
		// richting and sightingdirection.
		Screens.forResult(entry, Richting_kies.class, rose -> rose.getWindow().getDecorView().findViewWithTag("btWindSW").performClick());
		((EditText) entry.findViewById(R.id.etAantal)).setText("4");
		entry.findViewById(R.id.btSave).performClick();
		assertEquals("NE", record("richting"));
		assertEquals("SW", record("sightingdirection"));
	}

	@Test
	public void compassRosePlacesTheSixteenCodesClockwise() {
		Richting_kies rose = Screens.open(Richting_kies.class, new Intent());
		GridLayout grid = rose.findViewById(R.id.maintable);
		// 17 children, one more than the sixteen codes.
		assertEquals(17, grid.getChildCount());
		String[] codes = { "N", "E", "S", "W" };
		// Expected places for N, E, S and W, each spanning two columns: N at row 0 column 3, E at
		// row 4 column 5, S at row 8 column 3, W at row 4 column 1.
		GridLayout.Spec[] rows = { GridLayout.spec(0), GridLayout.spec(4), GridLayout.spec(8), GridLayout.spec(4) };
		GridLayout.Spec[] cols = { GridLayout.spec(3, 2), GridLayout.spec(5, 2), GridLayout.spec(3, 2), GridLayout.spec(1, 2) };
		for (int i = 0; i < codes.length; i++) {
			GridLayout.LayoutParams lp = (GridLayout.LayoutParams) grid.findViewWithTag("btWind" + codes[i]).getLayoutParams();
			assertEquals(codes[i], rows[i], lp.rowSpec);
			assertEquals(codes[i], cols[i], lp.columnSpec);
		}
	}

	@Test
	public void ageSexPlumageToggleAndMarksRemarksAndTypesAreStored() {
		DataEntrySoortDetails entry = Screens.startCount(1);
		Screens.tapSpecies(entry, 4);
		// The age, sex and plumage buttons sit in maintable, which this button makes visible.
		entry.findViewById(R.id.btnshowAlleAantalvelden).performClick();
		assertEquals(View.VISIBLE, entry.findViewById(R.id.maintable).getVisibility());
		// J then A saves A, because another age replaces the first.
		tap(entry, "btLeeftijdJ");
		tap(entry, "btLeeftijdA");
		// F tapped twice saves null, because a second tap on the same button clears the choice.
		tap(entry, "btGeslachtF");
		tap(entry, "btGeslachtF");
		tap(entry, "btKleedD");
		entry.findViewById(R.id.btMarkeren).performClick();
		((EditText) entry.findViewById(R.id.etOpmerkingen)).setText("pale");
		((Spinner) entry.findViewById(R.id.spTrektype)).setSelection(1);
		((EditText) entry.findViewById(R.id.etLokaal)).setText("6");
		entry.findViewById(R.id.btSave).performClick();
		assertEquals("A", record("leeftijd"));
		assertNull(record("geslacht"));
		assertEquals("D", record("kleed"));
		assertEquals("1", record("markeren"));
		assertEquals("pale", record("opmerkingen"));
		assertEquals("A", record("trektype"));
		assertEquals("6", record("lokaal"));
	}

	@Test
	public void saveRefusesWhatThePostRequiresAndAsksForAnUnlistedRaptorCombination() {
		// With the raptor protocol on at post 3, save checks in turn the species, the combination,
		// the counts, the location and the height.
		Screens.setting("def_raptorprotocol_key", true);
		DataEntrySoortDetails entry = Screens.startCount(3);
		entry.findViewById(R.id.btSave).performClick();
		assertEquals("No species chosen", dialogMessage());
		Screens.tapSpecies(entry, 8);
		entry.findViewById(R.id.btSave).performClick();
		// Species 8 with no age or sex is an unlisted combination, so save asks first. No returns
		// to the form without saving.
		assertTrue(dialogMessage().endsWith("this combination maybe is invalid. Are you sure you want to save?"));
		Screens.answer(DialogInterface.BUTTON_NEGATIVE);
		tap(entry, "btGeslachtM");
		tap(entry, "btLeeftijdA");
		entry.findViewById(R.id.btSave).performClick();
		assertEquals("All counts are 0", dialogMessage());
		((EditText) entry.findViewById(R.id.etAantal)).setText("2");
		entry.findViewById(R.id.btSave).performClick();
		assertEquals("No location chosen", dialogMessage());
		tap(entry, "btLocationL2");
		entry.findViewById(R.id.btSave).performClick();
		assertEquals("No height chosen", dialogMessage());
		// None of the refused saves wrote a row.
		assertEquals(0, Screens.count("tellingen", "select * from tbltellingsoort"));
		tap(entry, "btHeightH1");
		((Spinner) entry.findViewById(R.id.spTeltype)).setSelection(1);
		entry.findViewById(R.id.btSave).performClick();
		assertEquals("L2", record("location"));
		assertEquals("H1", record("height"));
		assertEquals("M", record("geslacht"));
		assertEquals("1", record("teltype"));
	}

	@Test
	public void raptorCompactViewKeepsAnAgeTheProtocolDoesNotList() {
		Screens.setting("def_raptorprotocol_key", true);
		DataEntrySoortDetails entry = Screens.startCount(3);
		BasisdataDB db = new BasisdataDB(entry).open();
		db.executesql("insert into tblcodes (tekstkey, veld, waarde, taalid, tekst, sortering) values (150, 'leeftijd', 'I', 1, 'immature', 3)");
		db.close();
		Screens.tapSpecies(entry, 8);
		entry.findViewById(R.id.btnshowAlleAantalvelden).performClick();
		tap(entry, "btLeeftijdI");
		entry.findViewById(R.id.btnhideTPenRechts).performClick();
		assertEquals("immature", ((Button) entry.getWindow().getDecorView().findViewWithTag("btLeeftijdI")).getText().toString());
	}

	/** Opens the records list of count 1 and taps a row. */
	private static DataEntrySoortDetails openFromRecords(DataEntrySoortDetails entry, int row) {
		// Opens the records list from the menu and taps one row.
		Screens.tapMenu(entry, R.id.menu_records);
		DataRecords records = Screens.next(entry, DataRecords.class);
		ListView list = records.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(row), row, row);
		// The row tap brings the existing entry screen to front instead of starting a new one.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, shadowOf(records).peekNextStartedActivity().getFlags());
		return Screens.next(records, DataEntrySoortDetails.class);
	}

	@Test
	public void aRecordOpensFromTheListIsUpdatedWithANewTimeAndDeleted() {
		DataEntrySoortDetails entry = Screens.startCount(1);
		Screens.tapSpecies(entry, 3);
		((EditText) entry.findViewById(R.id.etAantal)).setText("7");
		entry.findViewById(R.id.btSave).performClick();
		DataEntrySoortDetails edit = openFromRecords(entry, 0);
		assertEquals("7", Screens.text(edit, R.id.etAantal));
		assertEquals("Chaffinch", Screens.text(edit, R.id.btnsoortnaam));
		// An opened record shows its values and a delete button.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.btDelete).getVisibility());
		edit.findViewById(R.id.btTijdstip).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time picker sets 06:05 on the record.
		picker.updateTime(6, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("06:05", Screens.text(edit, R.id.btTijdstip));
		((EditText) edit.findViewById(R.id.etAantal)).setText("9");
		edit.findViewById(R.id.btSave).performClick();
		// Still one row, because saving an opened record updates it rather than adding one.
		assertEquals(1, Screens.count("tellingen", "select * from tbltellingsoort"));
		assertEquals("9", record("aantal"));
		// tijdstip is in seconds, so it is multiplied by 1000 before formatting with Constants.tf.
		assertEquals("06:05", Constants.tf.format(new java.util.Date(Long.parseLong(record("tijdstip")) * 1000)));

		DataEntrySoortDetails again = openFromRecords(edit, 0);
		again.findViewById(R.id.btDelete).performClick();
		// Confirming delete removes the record.
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, Screens.count("tellingen", "select * from tbltellingsoort"));
	}

	/** Saves records of species 3 and 4, the second linked to the first by the group button. */
	private static DataEntrySoortDetails twoGroupedRecords() {
		// The group setting makes btnGroupRecord visible for the second record.
		Screens.setting("use_group_key", true);
		DataEntrySoortDetails entry = Screens.startCount(1);
		Screens.tapSpecies(entry, 3);
		((EditText) entry.findViewById(R.id.etAantal)).setText("2");
		((EditText) entry.findViewById(R.id.etOpmerkingen)).setText("flock");
		entry.findViewById(R.id.btSave).performClick();
		Screens.tapSpecies(entry, 4);
		assertEquals(View.VISIBLE, entry.findViewById(R.id.btnGroupRecord).getVisibility());
		// One press before saving links this Skylark record to the previous one, so its groupid
		// becomes 1, the first record's _id.
		entry.findViewById(R.id.btnGroupRecord).performClick();
		entry.findViewById(R.id.btnshowAlleAantalvelden).performClick();
		tap(entry, "btGeslachtM");
		((EditText) entry.findViewById(R.id.etAantal)).setText("1");
		((EditText) entry.findViewById(R.id.etAantalTerug)).setText("3");
		entry.findViewById(R.id.btSave).performClick();
		return entry;
	}

	@Test
	public void theGroupButtonLinksToThePreviousRecordAndUnlinksWhenPressedAgain() {
		DataEntrySoortDetails entry = twoGroupedRecords();
		assertEquals("1", record("groupid"));
		Screens.tapSpecies(entry, 5);
		// A second press undoes the link, so record 3 saves with its own _id, 3, as groupid.
		entry.findViewById(R.id.btnGroupRecord).performClick();
		entry.findViewById(R.id.btnGroupRecord).performClick();
		((EditText) entry.findViewById(R.id.etAantal)).setText("1");
		entry.findViewById(R.id.btSave).performClick();
		assertEquals("3", record("groupid"));
	}

	@Test
	public void recordsListShowsEachRecordNewestFirst() {
		DataEntrySoortDetails entry = twoGroupedRecords();
		Screens.tapMenu(entry, R.id.menu_records);
		DataRecords records = Screens.next(entry, DataRecords.class);
		ListView list = records.findViewById(R.id.list);
		// Newest first: the Skylark row comes first, with its counts, its sex and linked - n=2
		// from the two-record group.
		assertEquals(2, list.getCount());
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("Skylark", ((android.widget.TextView) newest.findViewById(R.id.soortnaam)).getText().toString());
		assertEquals("Count: 1 back: 3", ((android.widget.TextView) newest.findViewById(R.id.inforegeltext)).getText().toString());
		assertEquals("male", ((android.widget.TextView) newest.findViewById(R.id.sex)).getText().toString());
		assertEquals("linked - n=2  ", ((android.widget.TextView) newest.findViewById(R.id.indicator_group)).getText().toString());
		View oldest = list.getAdapter().getView(1, null, list);
		assertEquals("Chaffinch", ((android.widget.TextView) oldest.findViewById(R.id.soortnaam)).getText().toString());
		// The first record heads the group and shows group - n=2. Its remark, flock, fills the
		// remarks indicator.
		assertEquals("group - n=2  ", ((android.widget.TextView) oldest.findViewById(R.id.indicator_group)).getText().toString());
		assertTrue(((android.widget.TextView) oldest.findViewById(R.id.indicator_remarks)).getText().length() > 0);
	}
}
