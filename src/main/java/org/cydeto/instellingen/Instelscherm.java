/*
 * Shows the settings screen from R.xml.instellingen and fills the count-type and counting-post
 * lists from database rows. Summaries of list and text preferences are refreshed on resume and on
 * every change. The "par.sourcepage" extra decides whether leaving the screen returns to Home or
 * to DataEntrySoortDetails.
 */
package org.cydeto.instellingen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import org.cydeto.Home;
import org.cydeto.R;
import org.cydeto.basePreferenceActivity;
import org.cydeto.data.DataEntrySoortDetails;
import org.cydeto.database.BasisdataDB;

public class Instelscherm extends basePreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private Instellingen settings;
	private Context ctx;
	/**
	 * Set in onCreate before stop can run, which keeps the unboxing in stop from meeting null.
	 */
	private Boolean bronpagina;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ctx = this;
		
		settings = new Instellingen(this);

		addPreferencesFromResource(R.xml.instellingen);

		ListPreference lstDefaultCounttype = (ListPreference) findPreference
				(getString(R.string.def_counttype_key)); 
		ListPreference lstDefaultTelpost = (ListPreference) findPreference
				(getString(R.string.def_telpost_key));

		// The database is opened before the cursors below, which need it.
		BasisdataDB dbacces = new BasisdataDB(ctx).open();

		// Telingtypes (default)
		Cursor cur = dbacces.getTypetellingen_trek();
		// Hands the cursor's lifecycle to the activity.
		startManagingCursor(cur);
		int anzahl = cur.getCount();

		// Sized from the row count; with zero rows the list gets empty arrays.
		CharSequence[] entries = new CharSequence[anzahl];
		CharSequence[] entryvalues = new CharSequence[anzahl];

		cur.moveToFirst();
		for (int i = 0; i < anzahl; i++) {
			entries[i] = cur.getString(cur.getColumnIndexOrThrow("tekst"));
			entryvalues[i] = cur.getString(cur.getColumnIndexOrThrow("waarde"));
			cur.moveToNext();
		}
		
		lstDefaultCounttype.setEntries(entries);
		lstDefaultCounttype.setEntryValues(entryvalues);

		// Telposten, met "?" als eerste keuze
		cur = dbacces.getTelposten();
		startManagingCursor(cur);
		// One extra slot for the "?" choice: with 3 posts the arrays hold 4 items and the loop
		// fills slots 1 to 3 from rows 0 to 2.
		anzahl = cur.getCount() + 1;

		entries = new CharSequence[anzahl];
		entryvalues = new CharSequence[anzahl];

		cur.moveToFirst();
		entries[0] = "?";
		// "-1" is the stored value when no specific post is chosen.
		entryvalues[0] = "-1";
		for (int i = 1; i < anzahl; i++) {
			entries[i] = cur.getString(cur.getColumnIndexOrThrow("telpostnaam"));
			entryvalues[i] = cur.getString(cur.getColumnIndexOrThrow("telpostid"));
			cur.moveToNext();
		}
		lstDefaultTelpost.setEntries(entries);
		lstDefaultTelpost.setEntryValues(entryvalues);

		// controle bronpagina

		Bundle extras = getIntent().getExtras();
		// Without extras the screen behaves as if opened from Home.
		if (extras != null)
			bronpagina = extras.getBoolean("par.sourcepage", false);
		else
			bronpagina = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		PreferenceScreen prefScreen = getPreferenceScreen();
		// Only direct children of the root screen are visited; preferences nested inside them are
		// not refreshed here.
		int count = prefScreen.getPreferenceCount();
		for (int i = 0; i < count; i++) {
			Preference p = prefScreen.getPreference(i);
			if (p instanceof ListPreference) {
				ListPreference listPref = (ListPreference) p;
				CharSequence entry = listPref.getEntry();
				// getEntry is null when the stored value matches no entry, so the summary is then
				// left as it was.
				if (entry != null)
					p.setSummary(entry);
			}
			// Toggle prefs dont need anything
			else if (p instanceof EditTextPreference) {
				EditTextPreference editPref = (EditTextPreference) p;
				p.setSummary(getSummary(editPref));
			} else if (p instanceof PreferenceScreen) {
				PreferenceScreen prefPref = (PreferenceScreen) p;
				// Reassigns the nested screen's own summary.
				p.setSummary(getSummary(prefPref));
			}

		}
		SharedPreferences sharedPrefs = getPreferenceScreen()
				.getSharedPreferences();
		// From here on, every change reaches onSharedPreferenceChanged, which keeps summaries
		// current.
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);

		Preference loguit = findPreference(getString(R.string.logout));
		loguit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Starts whatever intent is attached to the logout preference, then closes this
				// screen; returning true marks the click as handled.
				Instelscherm.this.startActivity(preference.getIntent());
				Instelscherm.this.finish();
				return true;
			}
		});
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// findPreference returns null for keys not on this screen, and null fails both instanceof
		// tests, so those changes are ignored.
		Preference p = findPreference(key);
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			// Unlike onResume, this can set a null summary when the new value has no matching
			// entry.
			p.setSummary(listPref.getEntry());
		} else if (p instanceof EditTextPreference) {
			EditTextPreference editPref = (EditTextPreference) p;
			p.setSummary(getSummary(editPref));
		}
	}

	private CharSequence getSummary(PreferenceScreen p) {
		return p.getSummary();
	}

	private CharSequence getSummary(EditTextPreference p) {
		return p.getText();
	}

	/**
	 * Its signature fits a View click handler.
	 */
	public void cancel(View view) {
		stop();
	}

	public void stop() {
		if (bronpagina == false) {
			Intent myIntent = new Intent(ctx, Home.class);
			// CLEAR_TOP removes the activities above an existing Home instance instead of stacking
			// a new copy on them.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
		} else {
			Intent myIntent = new Intent(ctx, DataEntrySoortDetails.class);
			// REORDER_TO_FRONT brings an existing DataEntrySoortDetails forward, and the extra
			// tells it that it was reopened from here.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			myIntent.putExtra("par.sourcepage", true);
			startActivity(myIntent);
		}
		// Closes this screen on both paths.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same routing as cancel instead of plain back-stack navigation.
		stop();
	}
}
