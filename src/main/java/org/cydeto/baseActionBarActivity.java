/*
 * Base for app-compat activities. When the settings ask for the light theme, it applies that theme
 * before super.onCreate, so the theme is in place when the window is built, and switches to dark
 * status-bar icons. ThemaLight records the choice for subclasses.
 */
package org.cydeto;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.cydeto.instellingen.Instellingen;

public abstract class baseActionBarActivity extends AppCompatActivity {
	  protected Instellingen settings ;
	  protected Boolean ThemaLight ;
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {     
		  settings = new Instellingen( this ) ;    
		  ThemaLight = false;
		  if ( settings.uselighttheme() ) {
			setTheme(R.style.AppThemeLight);			  
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			ThemaLight = true;
		  }		  
		  super.onCreate(savedInstanceState); 
	  }
}
