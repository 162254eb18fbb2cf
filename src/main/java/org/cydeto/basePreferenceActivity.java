/*
 * Light-theme switch for preference screens built on PreferenceActivity, whose deprecation
 * warnings are suppressed. It loads settings for subclasses, and when the light theme is chosen it
 * applies that theme before super.onCreate with dark status-bar icons.
 */
package org.cydeto;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

import org.cydeto.instellingen.Instellingen;

@SuppressWarnings("deprecation")
public abstract class basePreferenceActivity extends PreferenceActivity  {
	  protected Instellingen settings ;
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {     
		  settings = new Instellingen( this ) ;    
		  if ( settings.uselighttheme() ) {
			setTheme(R.style.AppThemeLight);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		  }
		  super.onCreate(savedInstanceState); 
	  }
}
