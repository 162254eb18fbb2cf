/*
 * Base for app-compat screens: it loads the settings into a field that subclasses share. When the
 * light theme is chosen, it sets that theme before super.onCreate and switches the status bar to
 * dark icons.
 */
package org.cydeto;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.cydeto.instellingen.Instellingen;

public abstract class baseActivity extends AppCompatActivity {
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
