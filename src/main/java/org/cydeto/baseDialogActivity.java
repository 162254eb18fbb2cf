/*
 * Same light-theme switch as the other base screens, for plain Activity subclasses:
 * AppThemeDialogLight is set before super.onCreate, and settings is kept for subclasses.
 */
package org.cydeto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.cydeto.instellingen.Instellingen;

public abstract class baseDialogActivity extends Activity  {
  protected Instellingen settings ;
  @Override
  protected void onCreate(Bundle savedInstanceState) {     
	  settings = new Instellingen( this ) ;    
	  if ( settings.uselighttheme() ) {
		setTheme(R.style.AppThemeDialogLight);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	  }
	  super.onCreate(savedInstanceState); 
  }
}
