/*
 * Shows species totals either for one count or for one station day. With a positive par.tellingid
 * it hides the date spinner, shows the count's start and end time, and lists that count's totals.
 * Otherwise it fills the spinner with the station's dates and rebuilds the list each time a date
 * is selected. Both paths turn a totals cursor into llDagtotalen rows through getListData, which
 * also appends grand-total rows.
 */
package org.cydeto.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import org.cydeto.Constants;
import org.cydeto.F;
import org.cydeto.R;
import org.cydeto.adapter.ArrayAdapter_dagtotalen;
import org.cydeto.adapter_model.llDagtotalen;
import org.cydeto.baseActivity;
import org.cydeto.database.BasisdataDB;
import org.cydeto.database.TellingenDB;

public class Dagtotalen extends baseActivity {
	private Context ctx;
	BasisdataDB sdb;
	TellingenDB tdb;
	ListView listView;
	Spinner spDate;
	Integer telpostId;
	Integer tellingId;
	String datum = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dagtotalen);
		ctx = this;
		// The activity must be started with extras; missing keys read as 0, which selects the
		// per-date mode.
		Bundle extras = getIntent().getExtras();
		telpostId = extras.getInt("par.telpostid", 0);
		tellingId = extras.getInt("par.tellingid", 0);
		sdb = new BasisdataDB(ctx).open();
		tdb = new TellingenDB(ctx).open();
		spDate = (Spinner) findViewById(R.id.spDate);
		listView = (ListView) findViewById(R.id.list);
		// totalen van een telling als tellingId>0
		if (tellingId>0) {
			spDate.setVisibility(View.GONE);
			TextView txtDate = (TextView) findViewById(R.id.txtDate);
			txtDate.setVisibility(View.VISIBLE);
			Cursor ct = tdb.telling_get(tellingId);
			if (ct.moveToFirst()) {		
				Integer begintijd = ct.getInt(ct.getColumnIndex("begintijd"));
				Integer eindtijd = ct.getInt(ct.getColumnIndex("eindtijd"));
				// Stored times are in seconds; multiplying by 1000L gives milliseconds as a long,
				// so large timestamps do not overflow int arithmetic.
				String inforegeldate = Constants.tdf.format(new Date(begintijd*1000L));
				inforegeldate += " - " + Constants.tf.format(new Date(eindtijd*1000L));
				txtDate.setText(inforegeldate);
			}
			ct.close();
			Cursor c = tdb.tellingtotalen_get(tellingId);
			ArrayAdapter_dagtotalen ad = new ArrayAdapter_dagtotalen(ctx,getListData(c));
			// getListData has already copied every row into the list, so the cursor can be closed
			// before the adapter is used.
			c.close();
			listView.setAdapter(ad);
			
		}
		// vul spDate
		else {
			// This cursor stays open because the SimpleCursorAdapter reads the spinner rows from
			// it for as long as the spinner shows them.
			Cursor c = tdb.datums_get(telpostId);
			// vul datum spinner
			String[] from = new String[] {"datum"};
		    int[] to = new int[] { android.R.id.text1 };
			SimpleCursorAdapter sca = new SimpleCursorAdapter(ctx, android.R.layout.simple_spinner_item,c, from,to, 0);
			sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spDate.setAdapter(sca);
			spDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
					// Spinner items are cursor rows positioned at the chosen entry, so the datum
					// column gives the selected date.
					Cursor cspin = (Cursor) parent.getItemAtPosition(position);
					datum = cspin.getString(cspin.getColumnIndex("datum"));
					Cursor c = tdb.dagtotalen_get(telpostId, datum);
					ArrayAdapter_dagtotalen ad = new ArrayAdapter_dagtotalen(ctx,getListData(c));
					c.close();
					listView.setAdapter(ad);
					F.LogE(ctx, "datum", datum);
				}
			
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
	}

	/**
	 * The cursor must supply soortid, soortnaam, aantal, plus, lokaal and lokaalplus. Each row
	 * becomes one llDagtotalen, with the species name as the second argument and the built text as
	 * the third, and up to two total rows with id 0 follow.
	 */
	private ArrayList getListData(Cursor c) {
		ArrayList<llDagtotalen> results = new ArrayList<llDagtotalen>();
		Integer soortid;
		String inforegel;
		String aantaltext;
		String lokaaltext;
		Integer totaal=0;
		Integer totaallokaal=0;
		if (c.moveToFirst())
		{
			do{
				soortid = c.getInt(c.getColumnIndex("soortid"));
				int aantal = c.getInt(c.getColumnIndex("aantal"));
				int plus = c.getInt(c.getColumnIndex("plus"));
				aantaltext = F.AantalOfPlus(aantal,plus);
				int lokaal = c.getInt(c.getColumnIndex("lokaal"));
				int lokaalplus = c.getInt(c.getColumnIndex("lokaalplus"));
				lokaaltext = F.AantalOfPlus(lokaal,lokaalplus);
				inforegel = "";
				// aantal toevoegen aan inforegel
				if (!aantaltext.equals("0")) {
					inforegel = ""+getString(R.string.AANTAL)+" "+aantaltext;
					// bijhouden totaal
					if (!aantaltext.equals("+") && soortid>0) {
						totaal+=F.toIntSafe(aantaltext);
					}
				}
				if (!lokaaltext.equals("0")) {
					inforegel= inforegel+ " "+ getString(R.string.LOKAAL) +": " + lokaaltext;
					// bijhouden totaal
					if (!lokaaltext.equals("+") && soortid>0) {
						totaallokaal+=F.toIntSafe(lokaaltext);
					}
				}				
				results.add(new llDagtotalen(c.getInt(c.getColumnIndex("soortid")),c.getString(c.getColumnIndex("soortnaam")), inforegel));
			} while(c.moveToNext());
		}
		// totaal 
		if (totaal>0) {
			results.add(new llDagtotalen(0,  getString(R.string.TOTALEN) + " ", String.valueOf(totaal)));
		}
		// totaal lokaal
		if (totaallokaal>0) {
			results.add(new llDagtotalen(0,  getString(R.string.TOTALEN) + " " + getString(R.string.LOKAAL) + " ", String.valueOf(totaallokaal)));
		}
		return results;
	}
	
	/**
	 * Selects the first spinner row whose column id equals value, falling back to position 0 when
	 * value is null or no row matches.
	 */
	private void setSpinnerSA(String value, Spinner spinner, String id) {
		if (value ==null){
			spinner.setSelection(0);
		}
		else {
			int pos = 0;
			for (int i=0;i<spinner.getCount();i++) { 		    
				Cursor cspin = (Cursor)spinner.getItemAtPosition(i);
				if (cspin.getString(cspin.getColumnIndex(id)).toString().equals(value)) {
					pos = i;
					break;
				}
			}
			spinner.setSelection(pos);
		}
	}

	public void cancel(View view) {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sdb.close();
		tdb.close();
	}
}
