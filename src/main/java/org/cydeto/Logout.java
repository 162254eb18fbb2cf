/*
 * Logs out by overwriting the stored username, password and login-success entries in the
 * preference file with empty strings, then closes at once. commit writes them synchronously before
 * finish runs.
 */
package org.cydeto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class Logout extends baseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        
        SharedPreferences sharedpreferences = getSharedPreferences("org.cydeto_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("username_key", "");
        editor.putString("password_key", "");
        editor.putString("loginsuccessKey", "");
        editor.commit();
        finish();     
	}
	
	
}
