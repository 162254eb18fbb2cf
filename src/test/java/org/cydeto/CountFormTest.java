/*
 * Tests the home screen, the post chooser KiesTelpost and the count form TellingBewerk by driving
 * their views and dialogs. Each test then checks the intents that were started and the rows
 * written to the tellingen database. Every test begins with Screens.loginAndDownload(), and the
 * post names, count types and extra questions it asserts depend on that. Screens helpers open
 * activities, answer the latest dialog and read single values by SQL. endCount holds the shared
 * steps for closing a count from data entry, used by the end and follow-up tests.
 */
package org.cydeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.cydeto.data.DataEntrySoortDetails;
import org.cydeto.data.KiesTelpost;
import org.cydeto.data.TellingBewerk;
import org.cydeto.data.Tellingen;
import org.cydeto.instellingen.Instelscherm;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/** Home, choosing a post, and the count form: new, edit, end and follow-up (jobs 3, 5 to 9). */
@RunWith(RobolectricTestRunner.class)
public class CountFormTest extends WithServer {

	/**
	 * Runs before each test, so every form below has the posts, codes and questions that the
	 * assertions name.
	 */
	@Before
	public void download() {
		Screens.loginAndDownload();
	}

	/**
	 * Reads the title of the latest alert dialog, as the follow-up question is checked by its
	 * title.
	 */
	private static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void homeShowsTheVersionOffersTheUnclosedCountAndOpensEachScreen() {
		// Starts a count at post 1. As the first count it gets id 1, and with no end time Home
		// asks about it on opening.
		Screens.startCount(1);
		Home home = Screens.open(Home.class, new Intent());
		assertEquals("VERSION 1.8.16", Screens.text(home, R.id.tvVersion));
		assertEquals("A count has no end time yet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The positive answer continues the open count, passing its id as par.tellingid.
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, shadowOf(home).getNextStartedActivity().getIntExtra("par.tellingid", 0));

		// A second Home asks the same question. The negative answer opens TellingBewerk for that
		// count instead.
		Home again = Screens.open(Home.class, new Intent());
		Screens.answer(DialogInterface.BUTTON_NEGATIVE);
		Intent end = shadowOf(again).getNextStartedActivity();
		assertEquals(TellingBewerk.class.getName(), end.getComponent().getClassName());
		assertEquals(1, end.getIntExtra("par.tellingid", 0));

		// Buttons and screens pair up by index: each button must start the class at the same
		// position.
		int[] buttons = { R.id.btStartTelling, R.id.btTellingen, R.id.btSettings };
		Class<?>[] screens = { KiesTelpost.class, Tellingen.class, Instelscherm.class };
		for (int i = 0; i < buttons.length; i++) {
			again.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		}
		Home third = Screens.open(Home.class, new Intent());
		// Exit only finishes the activity, so isFinishing is true right after the click.
		third.findViewById(R.id.btExit).performClick();
		assertTrue(third.isFinishing());
	}

	@Test
	public void choosingAPostNeedsAChoiceAndTheDefaultPreselects() {
		KiesTelpost kies = Screens.open(KiesTelpost.class, new Intent());
		// With no default post the spinner sits on telpostid -1 and start stays disabled, so no
		// count starts without a real choice.
		assertEquals("-1", Screens.selected(kies, R.id.spTelposten, "telpostid"));
		assertFalse(kies.findViewById(R.id.btStart).isEnabled());

		// Default post 2 is preselected. The button becomes enabled only after idling, hence
		// idleUntil before the name is read.
		Screens.setting("def_telpost_key", "2");
		KiesTelpost preset = Screens.open(KiesTelpost.class, new Intent());
		Screens.idleUntil(() -> preset.findViewById(R.id.btStart).isEnabled());
		assertEquals("Pier Head", Screens.selected(preset, R.id.spTelposten, "telpostnaam"));
		preset.findViewById(R.id.btStart).performClick();
		// The chosen post's id goes to the next screen as par.telpostid.
		assertEquals(2, shadowOf(preset).getNextStartedActivity().getIntExtra("par.telpostid", 0));
	}

	@Test
	public void newCountStoresTheFormAndTheAnswersOfAllThreeKinds() {
		// The observer and count-type defaults must appear in a new form.
		Screens.setting("def_observers_key", "Anna, Ben");
		Screens.setting("def_counttype_key", "1046");
		TellingBewerk form = Screens.open(TellingBewerk.class, new Intent().putExtra("par.telpostid", 1));
		assertEquals("Anna, Ben", Screens.text(form, R.id.etTellers));
		assertEquals("1046", Screens.selected(form, R.id.spCounttype, "waarde"));
		// The date button starts at today in Constants.df format, and post 1 keeps the ring
		// details hidden.
		assertEquals(Constants.df.format(new java.util.Date()), Screens.text(form, R.id.btDate));
		assertEquals(View.GONE, form.findViewById(R.id.llRingDetails).getVisibility());

		// Extra questions are found by tag: edittext_N for typed answers and antwoorden_N for
		// spinner answers, where N matches vraagid in extra_data.
		LinearLayout questions = form.findViewById(R.id.llExtravragen);
		((EditText) questions.findViewWithTag("edittext_1")).setText("dune ridge");
		// Question 2 refuses 150, leaving the field empty, and then keeps 40.
		EditText numeric = questions.findViewWithTag("edittext_2");
		numeric.setText("150");
		assertEquals("", numeric.getText().toString());
		numeric.setText("40");
		((Spinner) questions.findViewWithTag("antwoorden_3")).setSelection(2);
		((Spinner) form.findViewById(R.id.spWindrichting)).setSelection(2);
		((Spinner) form.findViewById(R.id.spWindkracht)).setSelection(4);

		// Saving writes the header to tbltelling and the answers to extra_data.
		form.findViewById(R.id.btStart).performClick();
		assertEquals("Anna, Ben", Screens.value("tellingen", "select tellers from tbltelling"));
		assertEquals("1046", Screens.value("tellingen", "select typetelling from tbltelling"));
		// Spinner positions are stored as codes: wind direction position 2 saves NNE and wind
		// force position 4 saves 3.
		assertEquals("NNE", Screens.value("tellingen", "select windrichting from tbltelling"));
		assertEquals("3", Screens.value("tellingen", "select windkracht from tbltelling"));
		assertEquals("dune ridge", Screens.value("tellingen", "select waarde from extra_data where vraagid = 1"));
		assertEquals("40", Screens.value("tellingen", "select waarde from extra_data where vraagid = 2"));
		// The answer spinner at position 2 stores its text, rough.
		assertEquals("rough", Screens.value("tellingen", "select waarde from extra_data where vraagid = 3"));
		// The new count gets id 1, and the form moves on to data entry with it.
		assertEquals(1, Screens.next(form, DataEntrySoortDetails.class).getIntent().getIntExtra("par.tellingid", 0));
	}

	@Test
	public void ringingPostsShowTheRingersFields() {
		// Post 3 is a ringing post: ring details replace post details, and the observers label
		// reads Ringers.
		TellingBewerk form = Screens.open(TellingBewerk.class, new Intent().putExtra("par.telpostid", 3));
		assertEquals(View.VISIBLE, form.findViewById(R.id.llRingDetails).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.llTelpostDetails).getVisibility());
		assertEquals("Ringers", Screens.text(form, R.id.tvTellers));
		// Column 1 of the count-type cursor at position 1 holds 2001 for this post.
		assertEquals("2001", ((android.database.Cursor) ((Spinner) form.findViewById(R.id.spCounttype)).getItemAtPosition(1)).getString(1));
	}

	@Test
	public void editingTheHeaderKeepsTheCountOpen() {
		DataEntrySoortDetails entry = Screens.startCount(1);
		// The edit-header menu opens the form for a running count with no end-time button.
		Screens.tapMenu(entry, R.id.menu_edit_header);
		TellingBewerk form = Screens.next(entry, TellingBewerk.class);
		assertEquals(View.GONE, form.findViewById(R.id.btEndTime).getVisibility());
		((EditText) form.findViewById(R.id.etWeer)).setText("sunny");
		form.findViewById(R.id.btStart).performClick();
		assertEquals("sunny", Screens.value("tellingen", "select weer from tbltelling"));
		// eindtijd stays 0 after saving, so the count remains open.
		assertEquals("0", Screens.value("tellingen", "select eindtijd from tbltelling"));
		Intent back = shadowOf(form).getNextStartedActivity();
		assertEquals(DataEntrySoortDetails.class.getName(), back.getComponent().getClassName());
		// Returning to data entry uses REORDER_TO_FRONT, bringing the existing activity forward
		// rather than starting another.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
	}

	/** Ends a count from data entry and returns the form after saving. */
	private static TellingBewerk endCount(DataEntrySoortDetails entry) {
		// Confirming stop opens the form in end mode, with the end-time button shown and the
		// cancel button hidden.
		Screens.tapMenu(entry, R.id.menu_stop);
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		TellingBewerk form = Screens.next(entry, TellingBewerk.class);
		assertEquals(View.VISIBLE, form.findViewById(R.id.btEndTime).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.btCancel).getVisibility());
		form.findViewById(R.id.btStart).performClick();
		return form;
	}

	@Test
	public void endingACountSavesTheEndTimeAndNoGoesToTheCounts() {
		TellingBewerk form = endCount(Screens.startCount(1));
		// Saving in end mode writes a nonzero eindtijd and then offers a follow-up count. No leads
		// to the counts list.
		assertNotEquals("0", Screens.value("tellingen", "select eindtijd from tbltelling"));
		assertEquals("Start a follow-up count?", title());
		Screens.answer(DialogInterface.BUTTON_NEGATIVE);
		Screens.next(form, Tellingen.class);
	}

	@Test
	public void followUpCountStartsAtTheEndAndCopiesTheAnswers() {
		// The first count gets observers, a remark and an answer to question 1, to see which of
		// them a follow-up copies.
		TellingBewerk first = Screens.open(TellingBewerk.class, new Intent().putExtra("par.telpostid", 1));
		((EditText) first.findViewById(R.id.etTellers)).setText("Cor");
		((EditText) first.findViewById(R.id.etOpmerkingen)).setText("windy");
		((EditText) first.<LinearLayout>findViewById(R.id.llExtravragen).findViewWithTag("edittext_1")).setText("dune ridge");
		first.findViewById(R.id.btStart).performClick();
		TellingBewerk form = endCount(Screens.next(first, DataEntrySoortDetails.class));
		// Yes opens a new form with the ended count's id as par.tellingid_kopie.
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		TellingBewerk follow = Screens.next(form, TellingBewerk.class);
		assertEquals(1, follow.getIntent().getIntExtra("par.tellingid_kopie", 0));
		// Observers carry over to the follow-up, while remarks start empty.
		assertEquals("Cor", Screens.text(follow, R.id.etTellers));
		assertEquals("", Screens.text(follow, R.id.etOpmerkingen));
		String end = Screens.value("tellingen", "select eindtijd from tbltelling");
		// The follow-up starts at the stored end time. eindtijd is in seconds, hence the factor
		// 1000 before formatting with Constants.tf.
		assertEquals(Constants.tf.format(new java.util.Date(Long.parseLong(end) * 1000)), Screens.text(follow, R.id.btStartTime));
		follow.findViewById(R.id.btStart).performClick();
		assertEquals(2, Screens.count("tellingen", "select * from tbltelling"));
		// Saving the follow-up adds count 2 and copies question 1's answer to it.
		assertEquals("dune ridge", Screens.value("tellingen", "select waarde from extra_data where vraagid = 1 and tellingid = 2"));
		Screens.next(follow, DataEntrySoortDetails.class);
	}
}
