package org.cydeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.cydeto.data.DataEntrySoortDetails;
import org.cydeto.data.TellingBewerk;
import org.cydeto.data.Tellingen;
import org.cydeto.database.MakeArray;
import org.cydeto.database.TellingenDB;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;


/** Uploads to the stand-in server: from data entry, automatically, on ending a count, and from the counts list. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends WithServer {

	@Before
	public void download() {
		Screens.loginAndDownload();
	}

	private static void setAutoUpload() {
		RuntimeEnvironment.getApplication().getSharedPreferences("org.cydeto_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("def_autoupload_key", true).commit();
	}

	/**
	 * Presses the species' shortcut button, types the number and saves one record in the open
	 * count.
	 */
	private static void record(DataEntrySoortDetails entry, int soortid, String aantal) {
		Screens.tapSpecies(entry, soortid);
		((EditText) entry.findViewById(R.id.etAantal)).setText(aantal);
		entry.findViewById(R.id.btSave).performClick();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void uploadFromDataEntryStoresTheOnlineId() throws Exception {
		// This is position 1 of the post list, and the checks below expect it to be post 1.
		DataEntrySoortDetails entry = Screens.startCount(1);
		record(entry, 3, "12");
		Screens.tapMenu(entry, R.id.menu_upload);
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("There are 1 counts uploaded", dialogMessage());
		int onlineid = Integer.parseInt(Screens.value("tellingen", "select onlineid from tbltelling"));
		JSONObject kept = server.counts.get(onlineid);
		assertEquals("1", kept.getString("telpostid"));
		assertEquals("12", kept.getJSONArray("data").getJSONObject(0).getString("aantal"));
	}

	@Test
	public void aFailedUploadSaysSoAndKeepsTheRecordsToSend() throws Exception {
		DataEntrySoortDetails entry = Screens.startCount(1);
		record(entry, 3, "12");
		// With the server down the upload fails, and uploadtijdstip stays null, which keeps the
		// record waiting for the next try.
		server.stop();
		Screens.tapMenu(entry, R.id.menu_upload);
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Upload failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(Screens.value("tellingen", "select uploadtijdstip from tbltellingsoort"));
		// A new server starts with no counts and numbers from 1 again; it goes into the field so
		// that @After stops it.
		server = StandInServer.start();
		Screens.tapMenu(entry, R.id.menu_upload);
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("There are 1 counts uploaded", dialogMessage());
		assertNotNull(Screens.value("tellingen", "select uploadtijdstip from tbltellingsoort"));
	}

	@Test
	public void autoUploadSendsTheCountThenEachNewRecordToDataSave() throws Exception {
		setAutoUpload();
		DataEntrySoortDetails entry = Screens.startCount(1);
		record(entry, 3, "12");
		// Automatic upload runs on other threads, so the test waits both for the server's copy and
		// for the online id stored locally.
		Screens.idleUntil(() -> server.counts.size() == 1);
		Screens.idleUntil(() -> Screens.value("tellingen", "select onlineid from tbltelling") != null);
		int onlineid = Integer.parseInt(Screens.value("tellingen", "select onlineid from tbltelling"));
		// The second record must reach the count kept under that online id, landing at index 1 of
		// its data.
		record(entry, 4, "3");
		Screens.idleUntil(() -> server.counts.get(onlineid).optJSONArray("data").length() == 2);
		assertEquals("4", server.counts.get(onlineid).getJSONArray("data").getJSONObject(1).getString("soortid"));
		assertNotNull(Screens.value("tellingen", "select uploadtijdstip from tbltellingsoort where soortid = 4"));
	}

	@Test
	public void endingACountUploadsItWithItsEndTime() throws Exception {
		setAutoUpload();
		DataEntrySoortDetails entry = Screens.startCount(1);
		// Stop ends the count after confirmation and opens its form; pressing that form's start
		// button with automatic upload on sends the count.
		Screens.tapMenu(entry, R.id.menu_stop);
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		TellingBewerk form = Screens.next(entry, TellingBewerk.class);
		form.findViewById(R.id.btStart).performClick();
		// The eindtijd the server kept must equal the end time stored locally.
		JSONObject kept = server.counts.values().iterator().next();
		assertEquals(Screens.value("tellingen", "select eindtijd from tbltelling"), kept.getString("eindtijd"));
		assertEquals("Start a follow-up count?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void uploadButtonMarksAcceptedCountsAndKeepsRefusedOnes() throws Exception {
		Screens.startCount(1);
		TellingenDB tdb = new TellingenDB(RuntimeEnvironment.getApplication()).open();
		int unknownPost = tdb.tellingAdd(99);
		tdb.tellingUpdate(unknownPost, new MakeArray[] { new MakeArray("begintijd", "1797500000") });
		tdb.close();
		Tellingen list = Screens.open(Tellingen.class, new Intent());
		list.findViewById(R.id.bUpload).performClick();
		// The count of post 1 is accepted and gets an upload time and the online id, while the
		// refused count stays without an upload time.
		assertEquals("There are 1 counts not uploaded", dialogMessage());
		assertNotNull(Screens.value("tellingen", "select uploadtijdstip from tbltelling where telpostid = 1"));
		assertEquals(String.valueOf(server.counts.keySet().iterator().next()),
				Screens.value("tellingen", "select onlineid from tbltelling where telpostid = 1"));
		assertNull(Screens.value("tellingen", "select uploadtijdstip from tbltelling where telpostid = 99"));
	}
}
