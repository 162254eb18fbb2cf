/*
 * Login screen. If the settings already record a successful login, it shows the user's full name
 * and goes straight to Home. Otherwise login checks connectivity and verifies the credentials
 * through F.setLoginok. On success it downloads the language table into the base-data database and
 * moves to Home. A failed check clears the login flag and shows a dialog.
 */
package org.cydeto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.cydeto.database.BasisdataDB;
import org.cydeto.instellingen.Instellingen;

public class Start extends baseActivity {

	public Context ctx;
	private EditText username, password;

	public static final String loginok = "loginsuccessKey";
	/**
	 * Hides the settings field of baseActivity; downloadTalen reads the credentials from this one.
	 */
	Instellingen settings;
	SharedPreferences sharedpreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ctx = this;
		settings = new Instellingen(ctx);
		// Checked before super.onCreate. finish does not stop this method, so the layout below is
		// still inflated.
		if ( settings.contains(loginok) 
				&& settings.getString(loginok).equals ( "OK" )){
			 Toast.makeText(this, settings.getFullName(), Toast.LENGTH_LONG).show(); 
			 Intent nextScreen = new Intent(this, Home.class);
       		 startActivity(nextScreen);
       		 this.finish();
		}		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		username = (EditText)findViewById(R.id.editText1);
      	password = (EditText)findViewById(R.id.editText2);		

	}

	@Override
	protected void onResume() {

		// Repeats the check on every resume, so it also runs when the user comes back to this
		// screen.
		settings = new Instellingen(ctx);
		if ( settings.contains(loginok) 
			&& settings.getString(loginok).equals ( "OK" )){
			 Toast.makeText(this, settings.getFullName(), Toast.LENGTH_LONG).show(); 
			 Intent nextScreen = new Intent(this, Home.class);
      		 startActivity(nextScreen);
      		 this.finish();
		}
		
		
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
    public void login( View view ) {
    	String user = username.getText().toString();
    	// Only the password is URL-encoded before it is passed on; the username goes as typed.
    	String pass =  URLEncoder.encode(password.getText().toString());

    	if ( ! F.isOnline(this)) {
    		Toast.makeText(this, R.string.No_connection, Toast.LENGTH_SHORT).show();
    		return ;
    	}
		if ( F.setLoginok(ctx, user, pass, Constants.CYDETO_PW_URL) ) {		 							
			downloadTalen();
		} else {
			Instellingen psettings = new Instellingen(ctx);
			psettings.setLoginok("");
			F.notifyDialog(ctx, this.getString(R.string.LOGIN_FAILED), this.getString(R.string.LOGIN_FAILED));
		}
    }
    
    /**
     * Downloads the language list and stores it in tbltaal. The fetch runs on a second thread, but
     * this method spins on parsingComplete until it is cleared, so it waits here for the reply.
     * Returns "" or the exception message, and login ignores that value.
     */
    private String downloadTalen() {
    	String result = "";
    	BasisdataDB bdb = null;
    	StringBuilder sql = new StringBuilder( 100000 );
 
		JSONClient myClient = null;
		Integer max = 0;

    	try {
	    	bdb = new BasisdataDB(ctx).open();
			
			String thisUrl = Constants.URL_download_talen;
			F.LogE(ctx, "thisUrl", thisUrl);
			
			myClient = new JSONClient(thisUrl, settings.getUsername(), settings.getPassword());
	        myClient.fetchJSONthread();
	        while (myClient.parsingComplete) ;
			JSONArray alldata = myClient.getAll();
		
		max = alldata.length();
        // With no rows the method returns here, before the navigation to Home at the end, so this
        // screen stays open.
        if ( max == 0 ) {
        	bdb.close();
        	return "";
        }
        
        JSONObject jo;
        // All inserts run in one transaction, which is rolled back on the error path.
        bdb.executesql("BEGIN TRANSACTION");
        int i;
        int j = 0 ;

        for (i=0; i < alldata.length(); ++i ){
        	
        	jo = alldata.getJSONObject(i);

        	// Rows are batched into one insert or replace statement of the form select ... union
        	// select .... Example: 250 rows run as statements of 100 and 100, then the last 50
        	// after the loop. UNION also drops rows that are exactly equal.
        	if ( sql.length() == 0 ){
        		// insert into
        		sql.append("insert or replace into tbltaal(taalid, omschrijving, vlagkey, folder) ");

        	}else {
        		sql.append(" union ");
        	}

    		sql.append(" select ");
    		sql.append( F.json_veld(jo, "taalid") + "," );
    		sql.append( F.json_escape(jo,"omschrijving") + "," );
    		sql.append( F.json_escape(jo,"vlagkey") + "," );
    		sql.append( F.json_escape(jo,"folder") + " " );

    		// Per 100 rijen de verzamelde insert uitvoeren
    		j++;
    		if ( j % 100 == 0 ){
	   		 	bdb.executesql(sql.toString());
	   		 	sql = new StringBuilder( 100000 );
			}
        } // ROF
        
        if (sql.length() > 0){
        	F.LogE( ctx, "SQL talen", sql.toString());	        		
		 	bdb.executesql(sql.toString());	        		
        }

        bdb.executesql("END TRANSACTION");
        bdb.close();

    	} catch (Exception ex) {
    		result = ex.getMessage();
    		F.debugLog(ctx, sql.toString() ) ;
    		F.LogE(ctx, "downloadTalen", ex.getMessage()) ;
    		try {
    			bdb.executesql("ROLLBACK");
    		} catch (Exception e){ }
    		try { bdb.close(); } catch (Exception e) {}
    	}

    	
        Intent nextScreen = new Intent(this, Home.class);
        startActivity(nextScreen);	
        this.finish();
        
    	return result;
    }

}
