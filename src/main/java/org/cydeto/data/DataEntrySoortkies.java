/*
 * Lets the user pick a species for a count and returns the choice to the caller as par.soortid.
 * onCreate reads the count id, looks up its station, and fills a grid with one button per station
 * species plus a closing "..." button. A species tag returns the id at once. The other-species tag
 * opens DataEntrySoortkiezer, and onActivityResult passes that screen's result straight back and
 * finishes. showSpeciesButtonsOld lays the same choice out in MainTable as rows of buttons, with
 * this activity as their click listener.
 */
package org.cydeto.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import org.cydeto.F;
import org.cydeto.R;
import org.cydeto.adapter.ArrayAdapter_soortknoppen;
import org.cydeto.adapter_model.llSoortknoppen;
import org.cydeto.baseActivity;
import org.cydeto.database.BasisdataDB;
import org.cydeto.database.TellingenDB;
import org.cydeto.instellingen.Instellingen;

public class DataEntrySoortkies extends baseActivity implements View.OnClickListener {
	BasisdataDB sdb;
	TellingenDB tdb;
	private Cursor cSoort;
	private Cursor cTelling;
	TableRow tr;
	private BroadcastReceiver broadcast_reciever;
	private Context ctx;
	private int tellingId;
	private int telpostId;
	private TableLayout MainTable;
	protected Instellingen settings;

	/**
	 * Initialize Screen. Is executed when activity is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dataentry_soortkies);
		// prefs laden;
		settings = new Instellingen(this);
		this.ctx = this;

	    Bundle extras = getIntent().getExtras();
	    // No default is given, so a missing par.tellingid reads as 0.
	    tellingId = extras.getInt("par.tellingid");
	    
		// Get basic records.
		sdb = new BasisdataDB(ctx).open();
		tdb = new TellingenDB(ctx).open();
		cTelling = tdb.telling_get(tellingId);
		// The station id comes from the count's first record, so the count must exist for the
		// column read to succeed.
		cTelling.moveToFirst();
		telpostId = cTelling.getInt(cTelling.getColumnIndex("telpostid"));
		cTelling.close();
		MainTable = (TableLayout) findViewById(R.id.maintable);
		showSpeciesButtons();
	}
	
	@Override
	public void onStart() { 
	    super.onStart(); 
	}

	/**
	 * Close activity and return.
	 * @param view View
	 */
	public void cancel(View view) {
		finish();
	}
	
	@Override
	public void onResume() { 
	    super.onResume(); 
	}
	private void showSpeciesButtons() {
		// Opens its own database handle for this query and closes it once the adapter's list has
		// been built from the rows.
		BasisdataDB sdb = new BasisdataDB(ctx).open();
		Cursor c = sdb.getTelpostSoorten(telpostId, false,settings.Speciesbuttonsorder(), settings.useLatin());
		GridView gridview = (GridView) findViewById(R.id.grid_soortknoppen);
		gridview.setNumColumns(settings.shortcutsKolommen());
		gridview.setAdapter(new ArrayAdapter_soortknoppen(this, getListData(c),settings.getFontsizeBtn()));
		c.close();
		sdb.close();
	}
	
	/**
	 * Maps each cursor row to an llSoortknoppen, using soortkey as the label. The "..." entry with
	 * id 0 is always added last, so even an empty cursor yields one button.
	 */
	private ArrayList getListData(Cursor c) {
		ArrayList<llSoortknoppen> results = new ArrayList<llSoortknoppen>();
		if (c.moveToFirst())
		{
			do
			{
				results.add(new llSoortknoppen(c.getInt(c.getColumnIndex("soortid")),c.getString(c.getColumnIndex("soortkey")) ));
			}while(c.moveToNext());
		}
		// laatste item is anderesoortknop
		results.add(new llSoortknoppen(0,"..."));
		
		return results;
	}

	// create buttons according settings and db.
	private void showSpeciesButtonsOld() {
		Cursor c;
		BasisdataDB sdb = new BasisdataDB(ctx).open();
		c = sdb.getTelpostSoorten(telpostId, false,settings.Speciesbuttonsorder(), settings.useLatin());
		MainTable.removeAllViews();
		int count = c.getCount();
		int rows; 
		int kolommen;
		// Fewer than 37 species use 3 columns, otherwise 4; rows is the count divided by the
		// column count, rounded up, so 10 species give 4 rows.
		if (count < 37) {
			rows = count / 3;
			if ((count % 3) > 0) {
				rows += 1;
			}
			kolommen = 3;
		}
		else {
			rows = count / 4;
			if ((count % 4) > 0) {
				rows += 1;
			}
			kolommen = 4;
		}
		Integer fontsizeBtn = settings.getFontsizeBtn();
		Integer ix;
		for (Integer irow=0;irow<rows;irow++) { 
			tr = new TableRow(ctx);
			tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,0, 1.0f));
			for (Integer icol=0;icol<kolommen;icol++) { 
				// Buttons fill column by column: with 10 species and 4 rows, row 0 holds indexes
				// 0, 4 and 8, and row 3 holds 3, 7 and 11.
				ix = irow+icol*rows;
				// lege cel opvullen zodat de kolombreedte klopt
				if (ix>(count-1)) {
					TextView filler = new TextView(ctx); 
					filler.setId(ix+10000); 
					filler.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.FILL_PARENT,1.0f));
					tr.addView(filler); 
				} 
				else {
					c.moveToPosition(ix);
					Integer sid = c.getInt(c.getColumnIndex("soortid"));
					cSoort = sdb.getSoort(sid);
					Button button = new Button(this); 
					button.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.FILL_PARENT,1.0f));
					// Ids are the index plus 10000, so the other-species button below, at 9999,
					// gets 19999.
					button.setId(ix+10000); 
					button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontsizeBtn);
					button.setTag("btSpecies"+sid);
					button.setText(c.getString(c.getColumnIndex("soortkey")));
					button.setOnClickListener(this); 
					tr.addView(button); 
					setMarginKnop(button);
				}
			} 
			MainTable.addView(tr);
		} 
		// laatste rij andere soort knop.
		int ix2 = 9999;
		tr = new TableRow(ctx);
		tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, 0, 1.0f));
		Button button = new Button(ctx); 
		button.setId(ix2+10000); 
		button.setOnClickListener(this); 
		button.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.FILL_PARENT,1.0f));
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontsizeBtn);
		button.setTag("btOtherSpecies");
		button.setText(getString(R.string.OTHER_SPECIES));
		tr.addView(button); 
		setMarginKnop(button);
		MainTable.addView(tr);
		c.close();
		sdb.close();
	}

	/**
	 * Passes the chosen species and count back to the caller.
	 * @param requestCode int Request code.
	 * @param resultCode int Result code.
	 * @param soortWaarneming Intent Intent with species details.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent soortWaarneming)
	{
		// teruggekeerd zonder resultaat
		if (soortWaarneming==null)
			return;
		// Reached only when the picker returned data; every request and result code is handled
		// alike, and missing extras read as 0.
		int soortid = soortWaarneming.getIntExtra("par.soortid", 0);
		int aantal = soortWaarneming.getIntExtra("par.aantal", 0);
		
		Intent intent = getIntent();
		// The picker's own intent becomes this screen's result; the two extras are also copied
		// onto this activity's launch intent.
		setResult(RESULT_OK, soortWaarneming);
		intent.putExtra("par.soortid", soortid);
		intent.putExtra("par.aantal", aantal);
		finish();
		return;
	}

	// margin toevoegen aan views
	private void setMarginKnop(Button knop ) {
		// The cast holds because TableRow.LayoutParams extends LinearLayout.LayoutParams; the
		// margins are 5 raw pixels on each side.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) knop.getLayoutParams();
		lp.setMargins(5, 5, 5, 5);
		knop.setLayoutParams(lp);	
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		int id = view.getId();
		Log.e("onclick", ""+id);
		Object Otag = view.getTag();
		// An untagged view leaves tag empty, which matches neither branch, so the click does
		// nothing.
		String tag="";
		Log.e("s", "");
		if (Otag != null) {
			tag = Otag.toString();
		}
		if (tag.equals("btOtherSpecies")) {
			intent = new Intent(ctx, DataEntrySoortkiezer.class);
			intent.putExtra("par.tellingid", tellingId);
			// Uses request code 1; the chosen species arrives in onActivityResult.
			startActivityForResult(intent, 1);
		}
		else if (tag.startsWith("btSpecies")) {
				// soortid staat achter "btSpecies"
				int SoortId = F.toIntSafe(view.getTag().toString().substring(9));
				// The launching intent, with par.soortid added, becomes the result.
				intent = getIntent();
				setResult(RESULT_OK,intent);
				intent.putExtra("par.soortid", SoortId);
				finish();

		}
		
		
	}
	   @Override
		public void onStop() {
			super.onStop();
			// The databases opened in onCreate are closed on every stop, not only when the
			// activity is destroyed.
			sdb.close();
			tdb.close();
		}
}
