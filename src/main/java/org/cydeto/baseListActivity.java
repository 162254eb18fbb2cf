/*
 * Light-theme switch for list screens built on ListActivity. It loads settings for subclasses, and
 * when the light theme is chosen it applies that theme before super.onCreate with dark status-bar
 * icons.
 */
package org.cydeto;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;

import org.cydeto.instellingen.Instellingen;

public abstract class baseListActivity extends ListActivity  {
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
