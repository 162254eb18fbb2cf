/*
 * Shows a grid of direction buttons laid out in a ring, fills their labels and values from a
 * database cursor, and returns the chosen value to the caller. onCreate reads the "par.richting"
 * extra, which picks the cursor, and onResume rebuilds the grid each time the screen is shown.
 * Clicking a button puts the value held in its tag back into the launching intent, sets it as the
 * result and closes the screen. The cancel button and onActivityResult do not return a result;
 * they instead bring DataEntrySoortDetails to the front.
 */
package org.cydeto.data;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TableRow;

import org.cydeto.R;
import org.cydeto.baseDialogActivity;
import org.cydeto.database.BasisdataDB;
import org.cydeto.instellingen.Instellingen;

public class Richting_kies extends baseDialogActivity implements View.OnClickListener {
	TableRow tr;
	private Context ctx;
	protected Instellingen settings;
	BasisdataDB sdb;
	private GridLayout MainTable;
	/**
	 * Source selector from the "par.richting" extra: 2 loads the sighting directions, and any
	 * other value, including the default 0, loads the general direction list.
	 */
	private Integer bron=0;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dataentry_richtingen);
		
		settings = new Instellingen(this);
		// Read as an int, although onClick writes a String back under the same key.
		bron=getIntent().getIntExtra("par.richting", 0);
		ctx=this;
		
		MainTable = (GridLayout) findViewById(R.id.maintable);
	
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
	}
	
	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing DataEntrySoortDetails forward instead of
	 * stacking a new one; this screen is neither finished nor given a result here.
	 */
	public void cancel(View v){
		Intent returnIntent = new Intent(ctx, DataEntrySoortDetails.class);
		returnIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
		startActivity(returnIntent);
	}
	
	@Override
	public void onResume(){		//Event that fires when entering screen
		super.onResume();
		// Runs on every resume, so the database is queried again and the grid is rebuilt each time
		// the screen comes back.
		showButtons();
	}
	
	/**
	 * Places sixteen cursor rows, positions 0 to 15, clockwise from the top button, plus a centre
	 * "-" button, in a 7-column, 9-row GridLayout whose sizes scale with the screen width.
	 */
	private void showButtons(){
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;

		double doubleW=width;
		BasisdataDB db=new BasisdataDB(ctx);
		db.open();
		
		Cursor c;
		if (bron==2){
			c=db.getSightingDirections();
		}
		else{
			c=db.getRichtingen();
		}

		
		// Clearing first keeps repeated onResume calls from adding a second set of buttons.
		MainTable.removeAllViews();		
		MainTable.setColumnCount(7);
		MainTable.setRowCount(9);
		
		Integer indexPos;
		Button tvrichting;
		Integer fontsizeBtn=settings.getFontsizeBtn();

		
		// With a 1080 px wide screen: btnwidth 172, btnwidthlong 258, btnmargine 86 and
		// btnmargine2 43; every cell is 108 high, set below as 0.10 of the width.
		Integer btnwidth=(int)(doubleW*0.16);
		Integer btnwidthlong=(int)(btnwidth*1.5);
		Integer btnmargine=(int)(btnwidth*0.5);
		Integer btnmargine2=(int)(btnmargine*0.5);
		// Directions are laid out in a compass rose; indexPos is the cursor row of the direction
		for (int rij = 0; rij < 9; rij++) {
			// kol is a layout coordinate from 0 to 9, not a grid column; each placed cell
			// subtracts an offset in its column spec, so row 4, kol 9 becomes spec(5,2), which
			// covers columns 5 and 6, the last of the 7.
			for (int kol = 0; kol <= 9 ; kol++) {
				// Cells that get no direction keep -1 and add nothing, except the centre cell.
				indexPos=-1;
				GridLayout.LayoutParams cellLayoutParams=new GridLayout.LayoutParams();
				cellLayoutParams.height=(int)(0.10*doubleW);
				cellLayoutParams.width=btnwidthlong;
				cellLayoutParams.setGravity(Gravity.FILL);
				
				// Cursor positions go clockwise: 0 at the top, 4 on the right of row 4, 8 at the
				// bottom and 12 on the left, so the cursor's row order decides which label lands
				// where.
				if (rij==0){
					if (kol==5){
						indexPos=0;
						cellLayoutParams.width=btnwidthlong;
						cellLayoutParams.columnSpec = GridLayout.spec(kol-2, 2);
						cellLayoutParams.setMargins(btnmargine2, 0, btnmargine2, 0);
					}
				}
				if (rij==1){
					if (kol==4){
						indexPos=15;
						cellLayoutParams.width=btnwidth;
						cellLayoutParams.columnSpec = GridLayout.spec(kol-1);
					}
					if (kol==6){
						indexPos=1;
						cellLayoutParams.width=btnwidth;
						cellLayoutParams.columnSpec = GridLayout.spec(kol-2);
					}
				}
				if (rij==2){
					if (kol==3){
						indexPos=14;
						cellLayoutParams.columnSpec = GridLayout.spec(kol-1, 2);
						cellLayoutParams.setMargins(btnmargine2, 0, btnmargine2, 0);
					}
					if (kol==7){
						indexPos=2;
						cellLayoutParams.columnSpec = GridLayout.spec(kol-3, 2);
						cellLayoutParams.setMargins(btnmargine2, 0, btnmargine2, 0);
					}
				}
				if (rij==3){
					if (kol==2){
						indexPos=13;
						cellLayoutParams.width=btnwidth;
						cellLayoutParams.columnSpec = GridLayout.spec(kol);
					}
					if (kol==8){
						indexPos=3;
						cellLayoutParams.width=btnwidth;
						cellLayoutParams.columnSpec = GridLayout.spec(kol-3);
					}
				}
				if (rij==4){
					if (kol==1){
						indexPos=12;
						cellLayoutParams.columnSpec = GridLayout.spec(kol, 2);
						cellLayoutParams.setMargins(btnmargine2, 0, btnmargine2, 0);
					}
					if (kol==9){
						indexPos=4;
						cellLayoutParams.columnSpec = GridLayout.spec(kol-4, 2);
						cellLayoutParams.setMargins(btnmargine2, 0, btnmargine2, 0);
					}
				}
				if (rij==5){
					if (kol==2){
						indexPos=11;
						cellLayoutParams.width=btnwidth;
						cellLayoutParams.columnSpec = GridLayout.spec(kol);
					}
					if (kol==8){
						indexPos=5;
						cellLayoutParams.width=btnwidth;
						cellLayoutParams.columnSpec = GridLayout.spec(kol-3);
					}
				}
				if (rij==6){
					if (kol==3){
						indexPos=10;
						cellLayoutParams.columnSpec = GridLayout.spec(kol-1, 2);
						cellLayoutParams.setMargins(btnmargine2, 0, btnmargine2, 0);
					}
					if (kol==7){
						indexPos=6;
						cellLayoutParams.columnSpec = GridLayout.spec(kol-3, 2);
						cellLayoutParams.setMargins(btnmargine2, 0, btnmargine2, 0);
					}
				}
				if (rij==7){
					if (kol==4){
						indexPos=9;
						cellLayoutParams.width=btnwidth;
						cellLayoutParams.columnSpec = GridLayout.spec(kol-1);
					}
					if (kol==6){
						indexPos=7;
						cellLayoutParams.width=btnwidth;
						cellLayoutParams.columnSpec = GridLayout.spec(kol-2);
					}
				}
				if (rij==8){
					if (kol==5){
						indexPos=8;
						cellLayoutParams.columnSpec = GridLayout.spec(kol-2, 2);
						cellLayoutParams.setMargins(btnmargine2, 0, btnmargine2, 0);
					}
				}
				
				if (indexPos>-1){
					c.moveToPosition(indexPos);
					tvrichting= new Button(this);
					
					// These TableRow params are replaced by the grid cell params at the later
					// setLayoutParams call.
					TableRow.LayoutParams btnLayoutparams=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT, 1.0f);
					tvrichting.setLayoutParams(btnLayoutparams);
					// Ids 10000 to 10015 keep each direction button distinct.
					tvrichting.setId(10000 +indexPos);
					
					// Even rows hold the two-column buttons and get larger text. With a font size
					// of 20, they get 24 dip, against 14 dip for the narrow buttons in odd rows.
					if (rij==0 || rij==2 || rij==4 || rij==6 || rij==8){
						tvrichting.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontsizeBtn *1.2F);
					}
					else{
						tvrichting.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontsizeBtn *0.7F);
					}
								
					// onClick strips the six-character "btWind" prefix to recover the "waarde"
					// column.
					tvrichting.setTag("btWind" + c.getString(c.getColumnIndex("waarde")));
					tvrichting.setText(c.getString(c.getColumnIndex("tekst")));
					
				
					tvrichting.setOnClickListener(this);
					
					cellLayoutParams.rowSpec = GridLayout.spec(rij);
					tvrichting.setLayoutParams(cellLayoutParams);
					MainTable.addView(tvrichting);
				}
				else if (kol==4 && rij ==4){
					tvrichting= new Button(this);
					cellLayoutParams.width=btnwidth;
					cellLayoutParams.columnSpec = GridLayout.spec(kol-1, 2);
					TableRow.LayoutParams btnLayoutparams=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT, 1.0f);
					tvrichting.setLayoutParams(btnLayoutparams);
					tvrichting.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontsizeBtn *1.2F);
					tvrichting.setTag("btWind");
					tvrichting.setText("-");
				
					tvrichting.setOnClickListener(this);
					
					cellLayoutParams.rowSpec = GridLayout.spec(rij);
					cellLayoutParams.setMargins(btnmargine, 0, btnmargine, 0);
					tvrichting.setLayoutParams(cellLayoutParams);
					MainTable.addView(tvrichting);
					
					
					
				}
			}
		}
						
		
		// The buttons keep only strings read from the cursor, so the cursor and database can be
		// closed once the grid is built.
		c.close();
		db.close();
		
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			return;
		}
		Integer soortid = data.getIntExtra("par.soortid", 0);
		Intent returnIntent = new Intent(ctx, DataEntrySoortDetails.class);
		returnIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
		returnIntent.putExtra("par.soortid", soortid);
		startActivity(returnIntent);
		
	}
	

	@Override
	public void onClick(View v) {
		Object t=v.getTag();
		
		String tag="";
		if (t !=null) {tag= t.toString();}
		
		if (tag.startsWith("btWind")){
			// For example, the tag "btWind90" gives "90".
			String r=v.getTag().toString().substring(6);
			Log.e("r",r); 
			// The launching intent is reused as the result, so its other extras go back to the
			// caller too.
			Intent returnIntent = getIntent();
			returnIntent.putExtra("par.richting", r);
			// The launching intent is returned with "par.richting" now holding a String, although
			// it arrived as an int.
			setResult(RESULT_OK,returnIntent);
			finish();
		}


	}


	
	@Override
	public void onStop() {
		super.onStop();

	}
	

}
