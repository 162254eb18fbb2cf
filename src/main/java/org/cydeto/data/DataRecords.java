/*
 * Shows the records of one count as a list. onCreate loads that count's rows from TellingenDB and
 * turns each row into an llData in getListData, which looks up species names and code labels in
 * BasisdataDB. Tapping a row opens the detail screen for that record's data id and closes this
 * list. Both databases are closed in onStop.
 */
package org.cydeto.data;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;

import org.cydeto.Constants;
import org.cydeto.F;
import org.cydeto.R;
import org.cydeto.adapter.ArrayAdapter_data;
import org.cydeto.adapter_model.llData;
import org.cydeto.baseActivity;
import org.cydeto.database.BasisdataDB;
import org.cydeto.database.TellingenDB;

public class DataRecords extends baseActivity
{
	private Context ctx;		
	TellingenDB tdb;
	BasisdataDB sdb;
	Cursor c;
	ListView listView;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.datarecords);
        ctx = this;

        sdb = new BasisdataDB(ctx).open();
		tdb = new TellingenDB(ctx).open();

        listView = (ListView)findViewById(R.id.list);

		Bundle extras = getIntent().getExtras();
		// Falls back to 0 when the par.tellingid extra is absent.
		Integer tellingId = extras.getInt("par.tellingid");
		
		c = tdb.datas_get(tellingId, true);

        ArrayAdapter_data adapter = new ArrayAdapter_data(this, getListData(c));
        // getListData has already copied every row into llData objects, so the adapter no longer
        // needs the cursor.
        c.close();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Integer dataid = ((llData) listView.getItemAtPosition(position)).getDataid();
	        	Intent i = new Intent(ctx, DataEntrySoortDetails.class);
		    	i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        i.putExtra("par.dataid", dataid);
		        startActivity(i);
		        // Finishing removes this list from the back stack once the detail screen is
		        // opened.
		        finish();
			}
		});        
		
        
	}
	
	private ArrayList getListData(Cursor c) {
		ArrayList records = new ArrayList();
		
	    if (c.moveToFirst()) {
	        do {
				// Each count is formatted by F.AantalOfPlus from a number and its matching plus
				// column; a result of "0" means nothing is shown for it.
				String aantal = F.AantalOfPlus(c.getInt(c.getColumnIndex("aantal")),
						c.getInt(c.getColumnIndex("aantal_plus"))
				);
				String aantalterug = F.AantalOfPlus(c.getInt(c.getColumnIndex("aantalterug")),
						c.getInt(c.getColumnIndex("aantalterug_plus"))
				);
				String lokaal =  F.AantalOfPlus(c.getInt(c.getColumnIndex("lokaal")),
						c.getInt(c.getColumnIndex("lokaal_plus"))
				);
				String leeftijd = c.getString(c.getColumnIndex("leeftijd"));
				String geslacht = c.getString(c.getColumnIndex("geslacht"));
				String kleed = c.getString(c.getColumnIndex("kleed"));
				String location = c.getString(c.getColumnIndex("location"));
				String height = c.getString(c.getColumnIndex("height"));
				Integer nGroupRecords = c.getInt(c.getColumnIndex("ngrouprecords"));
				Integer rowid = c.getInt(c.getColumnIndex("_id"));
				Integer groupId = c.getInt(c.getColumnIndex("groupid"));
				String altInfo = "";
				String groep = "";
				
				// With aantal "4", aantalterug "0", lokaal "1" and location "N", altInfo becomes
				// "Count: 4 local: 1 loc: N". When aantal is "0", the text starts with a space, as
				// in " back: 2".
				if (!aantal.equals("0")) {
					altInfo += "Count: " + aantal;
				}
				if (!aantalterug.equals("0")) {
					altInfo += " back: " + aantalterug;
				}
				if (!lokaal.equals("0")) {
					altInfo += " local: " + lokaal;
				}
				
				// Codes are looked up only for non-empty values; otherwise an empty string is
				// passed on.
				String geslachtc = (geslacht != null && ! geslacht.isEmpty() ? sdb.getCode("geslacht", geslacht) : "");
				String leeftijdc = (leeftijd != null && ! leeftijd.isEmpty() ? sdb.getCode("leeftijd", leeftijd) : "");
				String kleedc = (kleed != null && ! kleed.isEmpty() ? sdb.getCode("kleed", kleed) : "");
				
				if (location != null && ! location.isEmpty()) {
					altInfo += " loc: " + location; 					
				}
				if (height != null && ! height.isEmpty()) {
					altInfo += " h: " + height;
				}
				// Only groups of more than one record are labelled. The row whose _id equals
				// groupid is the "group" row, for example _id 7 with groupid 7 and n=3 gives
				// "group - n=3  ", and the others are "linked".
				if (nGroupRecords > 1) {
					if (rowid.equals(groupId)) {
						groep = "group - n=" + nGroupRecords + "  ";
					} else {
						groep = "linked - n=" + nGroupRecords + "  ";
					}
				}
				
				String remarks = "";
				String remarksCode = c.getString(c.getColumnIndex("opmerkingen"));
				// Any non-null opmerkingen value, even an empty one, becomes a one-character
				// marker; the remark text itself is not shown.
				if (remarksCode != null) {
					remarks = String.valueOf((char)0xE96E);
				}
                
				// tijdstip is stored in seconds and multiplied by 1000 to give the milliseconds
				// that Date expects.
				llData aData = new llData(
						c.getInt(c.getColumnIndex("_id")),
						sdb.getSoortnaam(c.getInt(c.getColumnIndex("soortid"))),
						altInfo,
						Constants.tf.format(new Date(c.getInt(c.getColumnIndex("tijdstip"))* 1000L)),
						remarks,
						groep,
						geslachtc,
						leeftijdc,
						kleedc
						);
                records.add(aData);
	        } while (c.moveToNext());
	    }
	    
	    return records; 
	}    

	public void cancel(View v) {
	   finish();
	}
	
	@Override
	public void onStop() {
	  super.onStop();
	  sdb.close();
	  tdb.close();
	}
}
