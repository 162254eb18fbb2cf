/*
 * Lets the user pick a species from a list filtered by the text typed into an auto-complete field,
 * then hands the chosen species id plus counts parsed from that same text back to the calling
 * activity. Each resume reopens the database and rebuilds the cursor adapter in redrawList, and
 * the adapter's filter provider replaces the shared soortenCursor field as the user types. List
 * clicks, dropdown clicks and the keyboard Done action therefore all index into whichever cursor
 * was queried last. selecteerSoort reads the species id at that position, and setSoort packs the
 * result and finishes.
 */
package org.cydeto.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.cydeto.F;
import org.cydeto.R;
import org.cydeto.baseListActivity;
import org.cydeto.database.BasisdataDB;
import org.cydeto.instellingen.Instellingen;

public class DataEntrySoortkiezer extends baseListActivity
{
      private Context ctx;		
      private AutoCompleteTextView filterText;
      private SimpleCursorAdapter listAdapter;
      private Cursor soortenCursor;
      BasisdataDB sdb;
      protected Instellingen settings;
      /**
       * Set by selecteerSoort just before setSoort reads it into the result.
       */
      private int soortId;      
      private int tellingId;
      
      @Override
      public void onCreate(Bundle savedInstanceState)
      {    
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.dataentry_soortkiezer);
        settings = new Instellingen(this);
        Intent in = getIntent();
        tellingId = in.getIntExtra("par.tellingid", 0);
   	    sdb = new BasisdataDB(this).open();
   	    filterText = (AutoCompleteTextView) findViewById(R.id.filter);       
	      	    
	    filterText.setHint("Search");
	    // Forces the soft keyboard to stay visible once the filter field gains focus, so typing
	    // can start at once.
	    filterText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	((Activity)ctx).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		    }
		});
	    
	    filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
	         @Override
	         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            // Done picks the first row of the current filtered list; if the list is empty,
	            // selecteerSoort does nothing and the screen stays open.
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	                selecteerSoort(0);
	                handled = true;
	            }
	            return handled;
	        }
	    });
      }

      
      @Override
      protected void onResume() {
      	super.onResume();
      	redrawList();
      	// Requesting focus after the redraw triggers the focus listener above, which brings up the
      	// keyboard.
      	filterText.requestFocus();
      }
    
  protected void onPause() {
  	super.onPause();
  }

      
  private void redrawList()
  {    
      // The database opened in onCreate is closed and reopened on every resume; any failure here
      // is swallowed.
      try {
      	sdb.close();
      	sdb = new BasisdataDB(this).open();
      } catch (Exception ex) {
      }
      // On the first call soortenCursor is still null, so the exception from close is swallowed
      // deliberately.
      try {
      	soortenCursor.close();
      } catch (Exception ex) {
          
      }
      // Queries with the current field text, so after a resume the list matches what is already
      // typed.
      soortenCursor = sdb.getSoorten(filterText.getText().toString());
        
      String[] from = { "soortnaam" };

      int[] to = {android.R.id.text1};
      listAdapter = new SimpleCursorAdapter(ctx, android.R.layout.two_line_list_item, soortenCursor, from, to, 0);

      // Choosing a dropdown entry replaces the field text with that row's soortnaam.
      listAdapter.setStringConversionColumn(soortenCursor.getColumnIndex("soortnaam"));
      listAdapter.setFilterQueryProvider(fqp);
      setListAdapter(listAdapter);
      filterText.setAdapter(listAdapter);
      filterText.addTextChangedListener(textWatcher);
      
      // The dropdown shares this adapter, so its position indexes into the same soortenCursor that
      // fqp last assigned.
      filterText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selecteerSoort(position);
          }    
      });
      
  }
  
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
  	 		selecteerSoort( position);
	}    

    private void selecteerSoort(int position) {
    	// Guards against positions outside the current cursor, such as Done on an empty result.
    	if (position >= 0 && position < soortenCursor.getCount()) {
    		if (soortenCursor.moveToPosition(position)) {
		        soortId = soortenCursor.getInt(soortenCursor.getColumnIndex("soortid"));
		        setSoort();
    		}
    	}
      }    

  
    
  /**
   * Its local filterText shadows the activity field. It keeps only ASCII letters, dots and spaces,
   * then trims, so "Buteo 3 2" queries "Buteo". It also reassigns soortenCursor so that later
   * selections read the filtered rows.
   */
  private FilterQueryProvider fqp = new FilterQueryProvider() {
      String filterText = null;
      @Override
      public Cursor runQuery(CharSequence constraint) {
 
          if (constraint == null) {
              filterText = "";
          } else {
              filterText = constraint.toString();
              filterText = filterText.replaceAll("[^A-Za-z. ]", "");

              filterText = filterText.trim();
          }
          soortenCursor = sdb.getSoorten(filterText);
          return soortenCursor;
      }
  };
  
  private TextWatcher textWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
      }
 
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
 
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
    	      	  
      }
  };   
  
  
  /**
   * Splits the field text on runs of non-digits. One part gives aantal, for example "7" gives 7.
   * Two parts give aantal and aantalterug, so "12 3" gives 12 and 3. More parts keep only digits
   * and minus signs joined together, so "1 2 3" passes "123" to F.toIntSafe.
   */
  public void setSoort() {
    	String text = String.valueOf(filterText.getText());
    	int aantal = 0;
    	int aantalterug=0;
    	if (text.length() > 0) {
    		String[] parts = text.split("\\P{N}+");
    		if (parts.length == 1) {
    			aantal = F.toIntSafe(parts[0]);
    		} else if (parts.length == 2) {
    			aantal = F.toIntSafe(parts[0]);
    			aantalterug = F.toIntSafe(parts[1]);
    		} else {
        			aantal = F.toIntSafe(text.replaceAll("[^0-9-]", ""));
    		}
    	}
    	
        // Reuses the launching intent as the result, so its original extras travel back together
        // with the new ones.
        Intent i = getIntent();
        setResult(RESULT_OK, i);
        
        i.putExtra("par.soortid", soortId);
		i.putExtra("par.aantal", aantal);
		i.putExtra("par.aantalterug", aantalterug);
        
        finish();
  }
  
  public void cancel(View v) {
 	   finish();
  }    
  
  @Override
  public void onStop() {
    super.onStop();   
  }
  
  @Override
  public void onDestroy() {
  	super.onDestroy();
  	
  	sdb.close();
  }
}
