/*
 * Lets the user choose a count station from a spinner and start a new count there. onStart reopens
 * the database, fills the spinner from the station cursor and preselects the stored default
 * station. The selection listener stores telpostId and enables the start button only for a
 * positive id. Start opens TellingBewerk with that id, while cancel and back both return to Home.
 * onStop closes the database, so the setup in onStart runs again on every return.
 */
package org.cydeto.data;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import org.cydeto.Home;
import org.cydeto.R;
import org.cydeto.baseActivity;
import org.cydeto.database.BasisdataDB;
import org.cydeto.instellingen.Instellingen;

public class KiesTelpost extends baseActivity {
	private Context ctx;
	private SimpleCursorAdapter adapterTelposten;
	private Spinner spTelposten;
	private Cursor telpostenCursor;
	protected Instellingen settings;
	int telpostId;
	BasisdataDB sdb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kiestelpost);
		ctx = this;
		settings = new Instellingen(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		sdb = new BasisdataDB(ctx).open();

		spTelposten = (Spinner) findViewById(R.id.spTelposten);
		telpostenCursor = sdb.getTelposten();

		Cursor c = telpostenCursor;
		// A placeholder row with id -1 is added only when there are several stations. With 3
		// stations the spinner has 4 rows, and start stays disabled until a real station is
		// chosen; a single station is simply shown on its own.
		if (telpostenCursor.getCount() > 1) {
			// Column names must match those read by the adapter and the listener; the _id column
			// is needed by the cursor adapter.
			MatrixCursor extras = new MatrixCursor(new String[]{"_id", "telpostid", "telpostnaam"});
			extras.addRow(new String[]{"-1", "-1", getString(R.string.KIES_TELPOST)});
			Cursor[] cursors = {extras, telpostenCursor};
			c = new MergeCursor(cursors);
		}

		String[] from = {"telpostnaam"};
		int[] to = {android.R.id.text1};
		adapterTelposten = new SimpleCursorAdapter(ctx, android.R.layout.simple_spinner_item, c, from, to, 0);
		adapterTelposten.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spTelposten.setAdapter(adapterTelposten);

		spTelposten.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> spinner, View arg1, int pos, long arg3) {
				Cursor cur = (Cursor) spinner.getItemAtPosition(pos);
				telpostId = cur.getInt(cur.getColumnIndex("telpostid"));

				// Disabling first means that selecting the placeholder always leaves start off.
				findViewById(R.id.btStart).setEnabled(false);
				if (telpostId > 0) {
					findViewById(R.id.btStart).setEnabled(true);
				}
				Log.e("telpostid", "" + telpostId);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});


		setSpinnerSA(settings.getDefaultTelpost(), spTelposten, "telpostid");
	}

	public void onClick(View v) {
		if (v instanceof Button) {
			if (((Button) v).getId() == R.id.btStart) {
				Intent i = new Intent(this, TellingBewerk.class);
				i.putExtra("par.telpostid", telpostId);
				startActivity(i);
				finish();
			}
		}
	}

	/**
	 * Matches by comparing the column's string value, so a default of "12" selects the row whose
	 * telpostid reads "12". A null or unmatched value selects position 0, which is the placeholder
	 * when one exists.
	 */
	private void setSpinnerSA(String value, Spinner spn, String name) {
		if (value == null) {
			spn.setSelection(0);
		} else {
			int index = 0;
			for (int i = 0; i < spn.getCount(); i++) {
				Cursor spinnerItem = (Cursor) spn.getItemAtPosition(i);
				String item = spinnerItem.getString(spinnerItem.getColumnIndex(name)).toString();
				if (item.equals(value)) {
					index = i;
					break;
				}
			}
			spn.setSelection(index);
		}
	}

	public void cancel(View v) {
		stop();
	}

	public void stop() {
		Intent i = new Intent(ctx, Home.class);
		// Clear-top drops the activities above Home, so back from Home does not return here.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed() {
		stop();
	}

	@Override
	public void onStop() {
		super.onStop();
		sdb.close();
	}
}
