/*
 * Main menu screen. Each time it comes to the foreground it opens the base-data and counts
 * databases, shows the app version, and decides where to go next. With no telposten stored it
 * jumps to Download. Otherwise, if a telling has no end time, it asks whether to continue that
 * telling or close it. The button handlers start the next screen and finish this one, and onStop
 * closes both databases that onResume opened.
 */
package org.cydeto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.cydeto.data.DataEntrySoortDetails;
import org.cydeto.data.Download;
import org.cydeto.data.KiesTelpost;
import org.cydeto.data.TellingBewerk;
import org.cydeto.data.Tellingen;
import org.cydeto.database.BasisdataDB;
import org.cydeto.database.TellingenDB;
import org.cydeto.instellingen.Instelscherm;

public class Home extends baseActivity {
	
	BasisdataDB sdb ;
	TellingenDB tdb ;
	private Context ctx;
    private TextView tvVersion ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		ctx = this;
	}
	
	/**
	 * Runs on every return to the foreground, so the download check and the open-count check
	 * repeat each time. The databases are opened here because onStop closes them.
	 */
	public void onResume(){
		super.onResume();
		int sdk = Build.VERSION.SDK_INT;
		Log.e("versie", ""+sdk);
		sdb = new BasisdataDB(ctx).open();
		tdb = new TellingenDB(ctx).open() ;
		tvVersion = ( TextView ) this.findViewById(R.id.tvVersion); 
		printVersion();
		// Als er nog geen telposten zijn, download de telposten:
		Cursor cTelposten = sdb.getTelposten();
		// Only the row count is needed, so the cursor is closed before branching.
		int nTelposten = cTelposten.getCount();
		cTelposten.close();
		if (nTelposten == 0 ){
			Log.e("geen", "telposten");
			Intent nextScreen = new Intent(ctx, Download.class);
			startActivity(nextScreen);	
		} else {
			// Als er een telling bezig is zonder einddatum/tijd, dan 1ste element ophalen en openen.
			Cursor myc = tdb.tellingen_not_closed();
			// Only the first unclosed telling is offered. Its id is read from column 0 before the
			// cursor is closed, and the final copy lets both button listeners use it.
			if ( myc.getCount() > 0 ){
				myc.moveToFirst();
				final Integer tellingId =  myc.getInt(0);
				myc.close();
				// OK resumes data entry for that telling in DataEntrySoortDetails, and END_COUNT
				// opens TellingBewerk for it. Both pass the id as par.tellingid and finish Home.
				// Cancelling the dialog leaves Home open.
				new AlertDialog.Builder(ctx).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.ALERT))
				 .setMessage(getString(R.string.TELLING_ZONDER_EINDTIJD))
				 .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
				        	Intent nextScreen = new Intent(ctx, DataEntrySoortDetails.class);
				    		nextScreen.putExtra("par.tellingid", tellingId);
				    		startActivity(nextScreen);
				    		Home.this.finish();
					    }
					})
					 .setNegativeButton(R.string.END_COUNT, new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						        Intent nextScreen = new Intent(ctx, TellingBewerk.class);
							    nextScreen.putExtra("par.tellingid", tellingId);
							    startActivity(nextScreen);
							    Home.this.finish();
						    }
						})				 
					 .setCancelable(true)
					 .show();	
			} else {
				myc.close();
			}
		}
	}

	private void printVersion() {
		  
	    	try {
		        // versionName comes from this package's own PackageInfo. A NameNotFoundException
		        // is only logged, leaving the label unchanged.
		        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		        String version = pInfo.versionName;
		        tvVersion.setText( getString(R.string.VERSION) + " " + version);
		    } catch (PackageManager.NameNotFoundException e) {
		        e.printStackTrace();
		    }
	    
	    }
	
	
	public void exit(View view) {
    	finish();
    }
	
	/**
	 * Each of these handlers starts its screen and then finishes Home, so Home is removed from the
	 * back stack.
	 */
	public void starttelling(View view){
		Intent nextScreen = new Intent(ctx, KiesTelpost.class);
		startActivity(nextScreen);
		finish();
	}

	 public void starttellingen(View view){
		Intent nextScreen = new Intent(ctx, Tellingen.class);
		startActivity(nextScreen);	
		finish();
	}
	
	 public void settings(View view){
		Intent nextScreen = new Intent(ctx, Instelscherm.class);
		startActivity(nextScreen);
		finish();
	}

    /**
     * Returning true without adding items gives an empty options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return true;
    }

    
	/**
	 * Closes the handles opened in onResume; they are reopened on the next resume.
	 */
	public void onStop(){
		super.onStop();
		sdb.close();
		tdb.close();
	}	
	
}
