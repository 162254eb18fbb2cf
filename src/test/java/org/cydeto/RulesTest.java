package org.cydeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.text.SpannedString;

import org.cydeto.database.BasisdataDB;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The rules the jobs rest on: number limits, the species filter and the raptor protocol check. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void minMaxFilterTakesBoundsInEitherOrderAndRefusesNonNumbers() {
		InputFilterMinMax filter = new InputFilterMinMax(10, 1);
		// By the InputFilter contract the candidate is dest with source put between dstart and
		// dend: "0" after "1" gives 10, inside 1..10, so null accepts it, while "1" after "1"
		// gives 11 and "" rejects it.
		assertNull(filter.filter("0", 0, 1, new SpannedString("1"), 1, 1));
		assertNull(filter.filter("1", 0, 1, new SpannedString(""), 0, 0));
		assertEquals("", filter.filter("1", 0, 1, new SpannedString("1"), 1, 1));
		assertEquals("", filter.filter("x", 0, 1, new SpannedString(""), 0, 0));
		// dstart 0 and dend 1 replace the whole "9", so the candidate is 3, which is accepted.
		assertNull(filter.filter("3", 0, 1, new SpannedString("9"), 0, 1));
	}

	@Test
	public void speciesAndProtocolRulesOnDownloadedData() throws Exception {
		StandInServer server = StandInServer.start();
		try {
			Screens.loginAndDownload();
		} finally {
			server.stop();
		}
		BasisdataDB db = new BasisdataDB(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.getSoorten("meadow pip");
		assertTrue(c.moveToFirst());
		assertEquals("Meadow Pipit", c.getString(c.getColumnIndex("soortnaam")));
		assertEquals(1, c.getCount());
		c.close();
		c = db.getSoorten("buzzard");
		assertEquals(2, c.getCount());
		c.close();
		// A name with a quote must give an empty cursor, not break the query.
		c = db.getSoorten("o'b");
		assertEquals(0, c.getCount());
		c.close();
		db.executesql("insert into tblsoort (soortid, soortnaam, soortkey) values (9, 'Black-and-white Warbler', 'MNIVAR')");
		// The spaces typed here must also match the hyphens of the row inserted above.
		c = db.getSoorten("black and white");
		assertEquals(1, c.getCount());
		c.close();

		assertTrue(db.ProtocolCheck(2, 1, "", "", ""));
		// For protocol 2 and soortid 8 the test expects a pass with "F","A" or "","J", and a
		// failure with "M","J" or with all blank; soortid 1 passes with all blank.
		assertTrue(db.ProtocolCheck(2, 8, "F", "A", ""));
		assertTrue(db.ProtocolCheck(2, 8, "", "J", ""));
		assertFalse(db.ProtocolCheck(2, 8, "M", "J", ""));
		assertFalse(db.ProtocolCheck(2, 8, "", "", ""));
		db.close();
	}
}
