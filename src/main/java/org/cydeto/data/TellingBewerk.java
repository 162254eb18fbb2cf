/*
 * Drives the form for starting, editing, finishing or copying a telling record at a telpost.
 * onCreate fills the fixed spinners. onStart reads the intent extras to pick new, existing or copy
 * mode, loads the record and the telpost, and calls setScreen to set visibility and build the
 * extra-question widgets. The shared fields tellingId, tellingIdkopie, modus, eindtijd and the
 * bRingen/bSound flags decide every later branch, so they must be set before setScreen runs. The
 * start button gathers every field into MakeArray key/value pairs, inserts or updates the record,
 * stores the extra answers, may upload, and then opens the next screen.
 */
package org.cydeto.data;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.cydeto.Constants;
import org.cydeto.F;
import org.cydeto.InputFilterMinMax;
import org.cydeto.JSONClient;
import org.cydeto.R;
import org.cydeto.baseActivity;
import org.cydeto.database.BasisdataDB;
import org.cydeto.database.MakeArray;
import org.cydeto.database.TellingenDB;
import org.cydeto.instellingen.Instellingen;

public class TellingBewerk extends baseActivity {
	/**
	 * Holds the activity itself, so the anonymous listeners and adapters below have a Context to
	 * use.
	 */
	private Context ctx;
	private EditText etWeer;
	private EditText etTellers;
	private EditText etTellersActief;
	private EditText etTellersAanwezig;
	private EditText etMetersnet;
	private EditText etGeluid;
	private EditText etOpmerkingen;
	private EditText etBewolkinghoogte;
	private EditText etDuurneerslag;
	private EditText etZicht;
	private EditText etTemperatuur;
	private Spinner spBewolking;
	private Spinner spCounttype;
	private Spinner spNeerslag;
	private Spinner spWindrichting;
	private Spinner spWindkracht;
	/**
	 * Telpost row used only inside getTelpost, which closes it right after reading the type.
	 */
	private Cursor cTelpost;
	/**
	 * Taken from the stored record for existing and copy modes, and from the "par.telpostid" extra
	 * for a new telling; extra questions and the title both depend on it.
	 */
	private int telpostId;
	/**
	 * End time in seconds since the epoch, multiplied by 1000 before it becomes a Date; 0 means
	 * the telling is still open. onStart sets it and setScreen reads it again from the database.
	 */
	private long eindtijd;
	private Button btStart, btDate, btStartTime, btEndTime, btCancel;
	private TextView tvUntil;
	/**
	 * tellingId 0 means no stored record yet, so saving inserts one; tellingIdkopie names the
	 * record whose values prefill a follow-up telling.
	 */
	private int tellingId, tellingIdkopie;
	/**
	 * Holds one of the MODUS_ values; starts as MODUS_NEW in onCreate and is replaced from the
	 * "par.modus" extra for existing or copied records.
	 */
	private int modus;
	/**
	 * Both flags are only ever set to true, in getTelpost, and they choose the count-type list and
	 * the detail layout.
	 */
	private Boolean bRingen = false;
	private Boolean bSound = false;
	
	private static final int MODUS_NEW = 1;
	private static final int MODUS_FINISH = 2;
	private static final int MODUS_EDIT = 3;
	/**
	 * Compared with the "typetelpost" column in getTelpost.
	 */
	private static final int RINGSTATION = 4;
	private static final int SOUNDSTATION = 5;
	
	/**
	 * Request code checked in onActivityResult; the three ids below are passed to showDialog and
	 * handled in onCreateDialog.
	 */
	private static final int INTENT_DATASCHERM = 96;
	private static final int DIALOG_DATE = 97;
	private static final int DIALOG_TIME_END = 98;
	private static final int DIALOG_TIME_START = 99;

	/**
	 * Opened in onCreate and closed in onDestroy; every query in this activity goes through these
	 * two helpers.
	 */
	BasisdataDB sdb;
	TellingenDB tdb;
	protected Instellingen settings;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tellingbewerk);
		
		ctx = this;
		settings = new Instellingen(this);
		// Both databases must be open before any spinner or record query below.
		sdb = new BasisdataDB(ctx).open();
		tdb = new TellingenDB(ctx).open();
		
		// Default for a new telling; onStart overrides it when an existing or copied record is
		// opened.
		modus = MODUS_NEW;

		// Binds the "tekst" column to the single text view of the standard spinner row layouts.
		String[] from = new String[] { "tekst" };
		int[] to = new int[] { android.R.id.text1 };
		
		// Setting Windrichting spinner
		spWindrichting = (Spinner) findViewById(R.id.spWindrichting);
		Cursor cursor = sdb.getWindrichtingen();
		// The placeholder row has an empty "waarde", so position 0 stands for "no value" and
		// saving it stores an empty string; it declares "_id" because CursorAdapter requires that
		// column.
		MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "waarde", "tekst" });
		matrixCursor.addRow(new String[] { "-1", "", "-" });	// Add empty row, for new record.
		Cursor[] cursors = { matrixCursor, cursor };
		// MergeCursor puts the placeholder first, which shifts every database row down by one
		// position.
		Cursor extras = new MergeCursor(cursors);
		SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(ctx, android.R.layout.simple_spinner_item, extras,	from, to, 0);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spWindrichting.setAdapter(dataAdapter);

		// Setting Windkracht spinner
		spWindkracht = (Spinner) findViewById(R.id.spWindkracht);
		// Fourteen slots: index 0 is the empty placeholder, index 1 is value "0", the loop fills
		// indexes 2 to 12 (for example i = 5 goes to wind[6] with value "5"), and index 13 holds
		// value "12".
		MakeArray[] wind = new MakeArray[14];
		wind[0] = new MakeArray("-", "");
		wind[1] = new MakeArray("<1 bft", "0");

		for (int i = 1; i <= 11; i++) {
			wind[i + 1] = new MakeArray(i + " bft", "" + i);
		}
		wind[13] = new MakeArray(">11 bft (you better get inside)", "12");
		ArrayAdapter<MakeArray> windkracht_adapter = new ArrayAdapter<MakeArray>(
				this, android.R.layout.simple_spinner_dropdown_item, wind);
		spWindkracht.setAdapter(windkracht_adapter);

		//Setting Bewolking spinner
		spBewolking = (Spinner) findViewById(R.id.spBewolking);
		// Ten slots: the placeholder at index 0, then the loop puts i/8 at index i + 1, so i = 3
		// lands in bew[4] with value "3".
		MakeArray[] bew = new MakeArray[10];
		bew[0] = new MakeArray("-", "");
		
		for (int i = 0; i <= 8; i++) {
			bew[i + 1] = new MakeArray(i + "/8", "" + i);
		}
		
		ArrayAdapter<MakeArray> bewolking_adapter = new ArrayAdapter<MakeArray>(
				this, android.R.layout.simple_spinner_dropdown_item, bew);
		spBewolking.setAdapter(bewolking_adapter);
		
		
		//Setting Neerslag spinner
		spNeerslag = (Spinner) findViewById(R.id.spNeerslag);
		// Same placeholder-then-database pattern as the wind direction spinner.
		cursor = sdb.getNeerslagen();
		matrixCursor = new MatrixCursor(new String[] { "_id", "waarde", "tekst" });
		matrixCursor.addRow(new String[] { "-1", "", "-" });	// Add empty row, for new record.
		Cursor[] cursors2 = { matrixCursor, cursor };
		extras = new MergeCursor(cursors2);
		dataAdapter = new SimpleCursorAdapter(ctx, android.R.layout.simple_spinner_item, extras,
				from, to, 0);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spNeerslag.setAdapter(dataAdapter);	

	}
	
	@Override
	public void onStart(){
		super.onStart();
		Bundle b = this.getIntent().getExtras(); // ...and store in a bundle
		// Bundle.getInt returns 0 for an absent key, so an intent carrying neither id falls
		// through to the new-telling branch.
		tellingId = b.getInt("par.tellingid");	// Examine if the activity was called for a new or existing telling
		tellingIdkopie = b.getInt("par.tellingid_kopie");	// Examine if we have to make a copy of an existing telling
		
		btStart = (Button) findViewById(R.id.btStart);
		btDate = (Button) findViewById(R.id.btDate);
		btStartTime = (Button) findViewById(R.id.btStartTime);
		btEndTime = (Button) findViewById(R.id.btEndTime);
		btCancel = (Button) findViewById(R.id.btCancel);
		etTellers = (EditText) findViewById(R.id.etTellers);
		etTellersActief = (EditText) findViewById(R.id.etTellersActief);
		etTellersAanwezig = (EditText) findViewById(R.id.etTellersAanwezig);
		etMetersnet = (EditText) findViewById(R.id.etMetersnet);
		etGeluid = (EditText) findViewById(R.id.etGeluid);
		etWeer = (EditText) findViewById(R.id.etWeer);
		etOpmerkingen = (EditText) findViewById(R.id.etOpmerkingen);		
		etBewolkinghoogte = (EditText) findViewById(R.id.etBewolkinghoogte);		
		etDuurneerslag = (EditText) findViewById(R.id.etDuurneerslag);		
		etZicht = (EditText) findViewById(R.id.etZicht);		
		etTemperatuur = (EditText) findViewById(R.id.etTemperatuur);
		
		tvUntil = (TextView) findViewById(R.id.tvUntil);

		if (tellingId > 0 || tellingIdkopie > 0) { // Existing telling or copy of one
			Log.e("modus",b.getInt("par.modus") + ".");
			// The follow-up intent built after finishing carries no "par.modus", so a copy opens
			// with MODUS_FINISH.
			modus = b.getInt("par.modus", MODUS_FINISH);	// If not filled, default to finish
			
			// When copying, the cursor on tellingId is closed and the source record is read
			// instead.
			Cursor c = tdb.telling_get(tellingId);
			if (tellingIdkopie>0) {
				c.close();
				c= tdb.telling_get(tellingIdkopie);
			}
			
			c.moveToFirst();
			// telpostId must be set before getTelpost, because getTelpost fills spCounttype, which
			// setSpinnerSA selects in below.
			telpostId = c.getInt(c.getColumnIndex("telpostid"));
			getTelpost();	
			etWeer.setText(c.getString(c.getColumnIndex("weer")));
			etTellers.setText(c.getString(c.getColumnIndex("tellers")));
			etTellersActief.setText(c.getString(c.getColumnIndex("tellersactief")));
			etTellersAanwezig.setText(c.getString(c.getColumnIndex("tellersaanwezig")));
			etMetersnet.setText(c.getString(c.getColumnIndex("metersnet")));
			etGeluid.setText(c.getString(c.getColumnIndex("geluid")));
			etBewolkinghoogte.setText(c.getString(c.getColumnIndex("bewolkinghoogte")));
			etZicht.setText(c.getString(c.getColumnIndex("zicht")));
			etTemperatuur.setText(c.getString(c.getColumnIndex("temperatuur")));
			
			etDuurneerslag.setText(c.getString(c.getColumnIndex("duurneerslag")));
			
			etOpmerkingen.setText(c.getString(c.getColumnIndex("opmerkingen")));
		
			
			// Cursor-backed spinners are matched on their "waarde" column; bewolking and
			// windkracht use MakeArray lists and need setSpinnerMA.
			setSpinnerSA(c.getString(c.getColumnIndex("typetelling")), spCounttype, "waarde");
			setSpinnerSA(c.getString(c.getColumnIndex("neerslag")), spNeerslag, "waarde");
			setSpinnerSA(c.getString(c.getColumnIndex("windrichting")), spWindrichting, "waarde");
			setSpinnerMA(c.getString(c.getColumnIndex("bewolking")), spBewolking);
			setSpinnerMA(c.getString(c.getColumnIndex("windkracht")), spWindkracht);
			long begintijd = c.getInt(c.getColumnIndex("begintijd"));
			eindtijd = c.getInt(c.getColumnIndex("eindtijd"));
			c.close();
		
			if(tellingIdkopie>0){
				// A follow-up count starts where the copied count ended
				Date dt = new Date(eindtijd * 1000);
				btStartTime.setText(F.paddedZeros(dt.getHours(), 2) + ":" + F.paddedZeros(dt.getMinutes(), 2));
				btDate.setText(Constants.df.format(dt));
				// Clearing tellingId makes the save path insert a new record instead of
				// overwriting the source, and makes setScreen hide the end time. The remarks are
				// not carried over.
				tellingId = 0;
				etOpmerkingen.setText("");
			}else{
				Date dt = new Date(begintijd * 1000);
				btStartTime.setText(F.paddedZeros(dt.getHours(), 2) + ":" + F.paddedZeros(dt.getMinutes(), 2));
				btDate.setText(Constants.df.format(dt));
				// An open record gets the current time as its proposed end time.
				if (eindtijd==0){
					dt = new Date(System.currentTimeMillis());
					btEndTime.setText(F.paddedZeros(dt.getHours(), 2) + ":" + F.paddedZeros(dt.getMinutes(), 2));
				}else{
					dt = new Date(eindtijd * 1000);
					btEndTime.setText(F.paddedZeros(dt.getHours(), 2) + ":" + F.paddedZeros(dt.getMinutes(), 2));
				}
			}
		}else{ // no telling and no copy given, so open in 'new telling' mode
			// New telling: the telpost comes from the extra, the observers and count type from the
			// settings, and the date and start time are now.
			telpostId = b.getInt("par.telpostid");
			getTelpost();
			etTellers.setText(settings.getDefaultObservers());
			Date dt = new Date(System.currentTimeMillis());
			btStartTime.setText(F.paddedZeros(dt.getHours(), 2) + ":" + F.paddedZeros(dt.getMinutes(), 2));
			btDate.setText(Constants.df.format(dt));
			setSpinnerSA(settings.getDefaultCounttype(), spCounttype, "waarde");
		}
		
		// After a copy, tellingId is 0 here, so a follow-up telling gets the start title.
		if (tellingId > 0) {
			setTitle(getString(R.string.BEWERK_TELLING) + " "+ sdb.getTelpostnaam(telpostId));
		} else {
			setTitle(getString(R.string.START_TELLING) + " "+ sdb.getTelpostnaam(telpostId));
		}
		
		// Runs last, because its visibility rules and extra questions depend on every field set
		// above.
		setScreen();
	}
	
		/**
		 * Builds one JSON object per row returned for tellingId and posts the array with the
		 * stored credentials. Each object carries all columns, some metadata and a nested "data"
		 * array. Returns true when offline (after a toast), true when the first response object's
		 * message starts with "OK", false for any other message, and true when the response array
		 * is empty.
		 */
		public boolean upload() throws JSONException{
			Boolean result = true;
			if(!F.isOnline(this)){result = true;Toast.makeText(this, R.string.No_connection, Toast.LENGTH_SHORT).show();}
			else{
				JSONArray jsonArray = new JSONArray();
				Cursor tellingen = tdb.tellingen_te_uploaden_get_by_countid(tellingId);
				tellingen.moveToFirst();
				while (!tellingen.isAfterLast()){
					int total_columns = tellingen.getColumnCount();
					JSONObject jsonObj = new JSONObject();
					try {
						// externid is "Android App " followed by the installed version name; if
						// the package lookup fails the key is left out.
						jsonObj.put("externid", "Android App " + getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					jsonObj.put("bron", "2");
					jsonObj.put("timezoneid", TimeZone.getDefault().getID());
					for (int j = 0; j < total_columns; j++) {
						// Each named column is copied as a string; an exception on one column is
						// logged and only that column is skipped.
						if (tellingen.getColumnName(j) != null) {
							try {
								if(tellingen.getString(j)!=null){
									jsonObj.put(tellingen.getColumnName(j),tellingen.getString(j));
								}else{
									// A missing eindtijd is sent as the current time in seconds; other empty fields as ""
									if(tellingen.getColumnName(j).equals("eindtijd")){
										jsonObj.put(tellingen.getColumnName(j),(System.currentTimeMillis()/1000));
									}else{
										jsonObj.put(tellingen.getColumnName(j),"");
									}
								}                                        
	
							} catch (Exception e) {
								Log.d("TAG_NAME", e.getMessage());
							}
						}
					}
	
					// The nested data comes from the rows of this record's own "tellingid" column,
					// and the cursor is closed once converted.
					Cursor datas = tdb.datas_get(tellingen.getInt(tellingen.getColumnIndex("tellingid")), false);
					jsonObj.put("data",F.jsonfromCursor(datas, false));
					jsonArray.put(jsonObj);
					datas.close();
					tellingen.moveToNext();
				}
				tellingen.close();
						
				String json = jsonArray.toString();
				Log.d("Eindresultaat: ", jsonArray.toString());
				String post_url =  Constants.URL_upload_tellingen;
				
				JSONClient json_client = new JSONClient(post_url, settings.getUsername(), settings.getPassword());
				json_client.setPost("json", json);
				// The request runs on its own thread; the loop sleeps in 1 ms steps as long as
				// parsingComplete stays true, and only then is the response read with getAll.
				json_client.fetchJSONthread();
				while(json_client.parsingComplete) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				JSONArray resultArray = json_client.getAll();
				if(resultArray.length() > 0){
					JSONObject jsonObject = resultArray.getJSONObject(0);
					if(JSONutils.getJSONString(jsonObject, "message").startsWith("OK")){
						Integer failed = 0;
						Integer saved = 0;
						JSONArray gelukt_array = jsonObject.getJSONArray("gelukt_array");
						Integer geluktCount = gelukt_array.length();
	
						// check success
						for(int j=0; j < gelukt_array.length(); j++){
							JSONObject obj = gelukt_array.getJSONObject(j);
							Integer tellingid = JSONutils.getJSONInt(obj, "id");
							Integer onlineid = JSONutils.getJSONInt(obj, "onlineid");
							tdb.telling_set_onlineid(tellingid, onlineid);
							tdb.datas_set_uploaded(tellingid);
						}

						// check failed
						String[] atfailed = null;
						// "failed" is a comma-separated id list, and an empty string means no
						// failures; for example "3,7" gives failed = 2.
						if(!JSONutils.getJSONString(jsonObject, "failed").equals("")){
							atfailed = JSONutils.getJSONString(jsonObject, "failed").split(",");
							failed = atfailed.length;
						}
						
						// mark failed
						if(failed > 0){
							for(int g=0; g < failed; g++){
								Integer id = Integer.parseInt(atfailed[g]);						
							}
						}
						return true;
					}
					else{
						return false;
					}
				}
			}
			return result;
		}
	
	private void getTelpost(){
		// Reads the telpost row to set the type flags; a type that matches neither constant leaves
		// both flags false.
		cTelpost = sdb.getTelpost(telpostId);
		// check if station is a ringing or sound station
		if(cTelpost.getInt(cTelpost.getColumnIndex("typetelpost"))== RINGSTATION) bRingen = true;
		if(cTelpost.getInt(cTelpost.getColumnIndex("typetelpost"))== SOUNDSTATION) bSound = true;
		cTelpost.close();
		
		// load count types before setting screen
		setCounttypeSpinner();
		
	}
	
	private void setScreen(){	
		// Visibility rules: with tellingId 0 the end time is hidden. Otherwise the end time shows
		// in MODUS_FINISH or when the record is already finished, and cancel is hidden in
		// MODUS_FINISH unless the record is finished. An open record in MODUS_EDIT hides the end
		// time again. Example: MODUS_FINISH with eindtijd 0 shows the end time and hides cancel.
		setFields();
		if (tellingId == 0){
			tvUntil.setVisibility(View.GONE);
			btEndTime.setVisibility(View.GONE);
		}else{
			Cursor cTelling = tdb.telling_get(tellingId);
			cTelling.moveToFirst();
			
			// set eindtijd variable by getting it from the database for an existing telling
			eindtijd = cTelling.getInt(cTelling.getColumnIndex("eindtijd"));
			cTelling.close();

			Log.e("modus", modus+".");
			
			if (modus == MODUS_FINISH || eindtijd > 0){
				tvUntil.setVisibility(View.VISIBLE);
				btEndTime.setVisibility(View.VISIBLE);
			}
			
			if (modus == MODUS_FINISH){
				btCancel.setVisibility(View.GONE);
			}
			
			if (eindtijd > 0){
				btCancel.setVisibility(View.VISIBLE);
			}
			
			if (eindtijd ==0 && modus == MODUS_EDIT){
				tvUntil.setVisibility(View.GONE);
				btEndTime.setVisibility(View.GONE);
			}	
			btStart.setText(R.string.SAVE);

		}
		// Rebuilt on every setScreen call; setExtraVragen clears the container first, so returning
		// from onActivityResult does not duplicate widgets.
		setExtraVragen();
	}

	private void setCounttypeSpinner(){
		Cursor cursor;

		String[] from = new String[] { "tekst" };
		int[] to = new int[] { android.R.id.text1 };
		spCounttype = (Spinner) findViewById(R.id.spCounttype);
		
		// bRingen is checked first, so a ringing list wins if both flags were set; otherwise the
		// trek list is the fallback.
		if (bRingen) {
			cursor = sdb.getTypetellingen_ringen();
		} else if (bSound) {
			cursor = sdb.getTypetellingen_sound();
		}else{
			cursor = sdb.getTypetellingen_trek();
		}
		MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "waarde", "tekst" });
		matrixCursor.addRow(new String[] { "-1", "", "-" });	// Add empty row, for new record.
		Cursor[] cursors = { matrixCursor, cursor };
		Cursor extras = new MergeCursor(cursors);
		SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(ctx, android.R.layout.simple_spinner_item, extras,	from, to, 0);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCounttype.setAdapter(dataAdapter);
	}
	
	private void setExtraVragen(){
		// For each question of this telpost, adds a label, then an EditText for "numeric" or
		// "text" or a Spinner for "pulldown"; any other input type gets only the label. The tags
		// "edittext_<id>" and "antwoorden_<id>" are how saveVragen finds these widgets again, and
		// adderCounter keeps them in query order.
		LinearLayout llMain = (LinearLayout)findViewById(R.id.llExtravragen);
		String[] from = new String[] { "vraag" };
		int[] to = new int[] { android.R.id.text1 };
		llMain.removeAllViews();
		Cursor c = sdb.vragen_get(telpostId, 1);
		int adderCounter=0;
		while(c.moveToNext()){
			int vraagid = c.getInt(c.getColumnIndex("vraagid"));
			TextView tv = new TextView(ctx);
			tv.setTag("vraag_"+vraagid);
			tv.setMaxLines(3);
			tv.setText(c.getString(c.getColumnIndex("vraag")));
			llMain.addView(tv , adderCounter++);
			
			String inputType = c.getString(c.getColumnIndex("inputtype"));
			if(inputType.equals("numeric") || inputType.equals("text")){
				EditText et = new EditText(ctx);
				et.setTag("edittext_" + vraagid);
				// Check if a minimum and maximum value is given, this only applies to numeric and not when inputType is 'text' 
				if(inputType.equals("numeric")){
					// Numeric input allows digits with a decimal flag, bounded by
					// InputFilterMinMax using the min and max columns as converted by toIntSafe.
					et.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					 // Apply an InputFilter
					et.setFilters(new InputFilter[]{ new InputFilterMinMax(F.toIntSafe(c.getString(c.getColumnIndex("min"))), F.toIntSafe(c.getString(c.getColumnIndex("max")))) });
				}
				if (tellingId > 0) et.setText(tdb.antwoord_get(1, tellingId, vraagid));	// the question type is hardcoded to 1
				// In copy mode tellingId is already 0, so only the source record's answers prefill
				// the field.
				if (tellingIdkopie > 0) et.setText(tdb.antwoord_get(1, tellingIdkopie, vraagid));

				llMain.addView(et , adderCounter++);
			}
			if(inputType.equals("pulldown")){
				Cursor b = sdb.antwoorden_get(vraagid);
				// The placeholder names its label column "vraag" to match the from mapping, and
				// its empty "waarde" is what gets saved when nothing is chosen.
				MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "waarde", "vraag" });
				matrixCursor.addRow(new String[] { "-1", "", "not set" });	// Add empty row, for new record.
				Cursor[] cursors = { matrixCursor, b };
				Cursor extras = new MergeCursor(cursors);
				SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(ctx, android.R.layout.simple_spinner_item, extras,	from, to, 0);		
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				Spinner sp = new Spinner(ctx, Spinner.MODE_DIALOG);
				sp.setAdapter(dataAdapter);
				sp.setTag("antwoorden_" + vraagid);
				if (tellingId > 0) setSpinnerSA(tdb.antwoord_get(1, tellingId, vraagid), sp, "waarde");	// the question type is hardcoded to 1
				Log.e("te",tellingIdkopie+"");
				if (tellingIdkopie > 0) setSpinnerSA(tdb.antwoord_get(1, tellingIdkopie, vraagid), sp, "waarde");

				llMain.addView(sp , adderCounter++);
			}
		}
		c.close();
	}

	private void saveVragen(){
		// Runs the same question query as setExtraVragen and looks the widgets up by tag under
		// llMain; the answers are stored under tellingId, so this must run after a new record has
		// been given its id.
		LinearLayout llMain = (LinearLayout)findViewById(R.id.llMain);
		Cursor c = sdb.vragen_get(telpostId, 1);
		while (c.moveToNext()){
			int vraagid = c.getInt(c.getColumnIndex("vraagid"));
			String inputType = c.getString(c.getColumnIndex("inputtype"));
			String verplicht = c.getString(c.getColumnIndex("verplicht"));
			if(inputType.equals("pulldown")){
				Spinner i = (Spinner)llMain.findViewWithTag("antwoorden_" + vraagid);
				// The selected item of a cursor-backed spinner is the cursor moved to that row, so
				// its "waarde" column is the answer.
				Cursor c2 = (Cursor) i.getItemAtPosition(i.getSelectedItemPosition());
				String antwoordId = c2.getString(c2.getColumnIndex("waarde"));
				tdb.antwoord_set(1, tellingId, vraagid, antwoordId);
			}	
			if(inputType.equals("text") || inputType.equals("numeric")){
				String tekst = "";
				EditText et = (EditText)llMain.findViewWithTag("edittext_"+vraagid);
				tekst = et.getText().toString();				
				tdb.antwoord_set(1, tellingId, vraagid, tekst);
			}
			
			
		}
		c.close();
	}
	
	public void setFields(){
		// Ringing telposts show the ring details and the RINGERS label; all others show the
		// telpost details and the TELLERS label.
		View llTellerPost = findViewById(R.id.llRingDetails);
		View llTelpostDetails = findViewById(R.id.llTelpostDetails);
		TextView tvTellers = (TextView)findViewById(R.id.tvTellers);
		if (bRingen) {
			llTellerPost.setVisibility(View.VISIBLE);
			llTelpostDetails.setVisibility(View.GONE);
			
			tvTellers.setText(getText(R.string.RINGERS));
		} else {
			llTelpostDetails.setVisibility(View.VISIBLE);
			llTellerPost.setVisibility(View.GONE);
			
			tvTellers.setText(getText(R.string.TELLERS));
		}
	}

	public void cancel(View v){
		Intent i = null;
		// In MODUS_EDIT the screen goes back to DataEntrySoortDetails, otherwise to Tellingen;
		// REORDER_TO_FRONT brings an existing instance of that screen forward.
		if (modus == MODUS_EDIT){
			i = new Intent(this, DataEntrySoortDetails.class);
		}else{
			i = new Intent(this, Tellingen.class);
		}
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
		finish();		
	}
	
	public void onClick(View v) {
		if (v instanceof Button) {
			switch (((Button) v).getId()) {

			case R.id.btStart:
				Cursor c;
				// Cursor-backed spinners return the row cursor at the selected position, and
				// MakeArray spinners return the array item; a placeholder yields an empty value.
				c = (Cursor) spCounttype.getItemAtPosition(spCounttype.getSelectedItemPosition());
				String stCounttype = c.getString(c.getColumnIndex("waarde"));

				c = (Cursor) spWindrichting.getItemAtPosition(spWindrichting.getSelectedItemPosition());
				String stWindrichting = c.getString(c.getColumnIndex("waarde"));

				String stWindkracht =((MakeArray) spWindkracht.getItemAtPosition(spWindkracht.getSelectedItemPosition())).getValue();
				
				String stBewolking =((MakeArray) spBewolking.getItemAtPosition(spBewolking.getSelectedItemPosition())).getValue();
				
				String stBewolkinghoogte = etBewolkinghoogte.getText().toString();

				c = (Cursor) spNeerslag.getItemAtPosition(spNeerslag.getSelectedItemPosition());
				String stNeerslag = c.getString(c.getColumnIndex("waarde"));
				String stDuurneerslag = etDuurneerslag.getText().toString();
				
				String stZicht = etZicht.getText().toString();
				String stTemperatuur = etTemperatuur.getText().toString();
				 				
				// Date and times are read from the button labels, which the picker listeners keep
				// in date-format and HH:mm form for F.DateTimetoInt.
				String stStartTime = btStartTime.getText().toString();
				String stEndTime = btEndTime.getText().toString();
				String stDate  = btDate.getText().toString();
				String stOpmerkingen = etOpmerkingen.getText().toString();
				String stTellers = etTellers.getText().toString();
				String stTellersActief = etTellersActief.getText().toString();
				String stTellersAanwezig = etTellersAanwezig.getText().toString();
				
				String stMetersnet = etMetersnet.getText().toString();
				
				String stGeluid = etGeluid.getText().toString();
				
				

				MakeArray[] arr;
				// New record: tellingAdd creates the row and tellingUpdate fills it without an
				// eindtijd key, then the answers are saved and data entry opens for the new id.
				if (tellingId == 0) {
					arr = new MakeArray[] {
							new MakeArray("telpostid", String.valueOf(telpostId)),
							new MakeArray("begintijd", String .valueOf(F.DateTimetoInt(stDate, stStartTime))),
							new MakeArray("weer",etWeer.getText().toString()),
							new MakeArray("tellers",stTellers),
							new MakeArray("opmerkingen", stOpmerkingen),
							new MakeArray("bewolking", stBewolking),
							new MakeArray("bewolkinghoogte", stBewolkinghoogte),
							new MakeArray("duurneerslag", stDuurneerslag),
							new MakeArray("neerslag", stNeerslag),
							new MakeArray("temperatuur", stTemperatuur),
							new MakeArray("windkracht", stWindkracht),
							new MakeArray("windrichting", stWindrichting),
							new MakeArray("zicht", stZicht),
							new MakeArray("typetelling", stCounttype),
							new MakeArray("tellersactief", stTellersActief),
							new MakeArray("tellersaanwezig", stTellersAanwezig),
							new MakeArray("metersnet", stMetersnet),
							new MakeArray("geluid", stGeluid) 
					};
					
					tellingId = tdb.tellingAdd(telpostId);
					tdb.tellingUpdate(tellingId, arr);
					
					saveVragen();
					//start dataentry here
					Intent intent = new Intent(this, DataEntrySoortDetails.class);
					intent.putExtra("par.tellingid", tellingId);
					startActivity(intent);
					finish();
					
				} else {
					// The trailing null slot must stay last, because arr.length-1 below replaces
					// it with the eindtijd pair.
					arr = new MakeArray[] {
							new MakeArray("telpostid", String.valueOf(telpostId)),
							new MakeArray("begintijd", String .valueOf(F.DateTimetoInt(stDate, stStartTime))),
							new MakeArray("weer",etWeer.getText().toString()),
							new MakeArray("tellers",stTellers),
							new MakeArray("opmerkingen", stOpmerkingen),
							new MakeArray("bewolking", stBewolking),
							new MakeArray("bewolkinghoogte", stBewolkinghoogte),
							new MakeArray("duurneerslag", stDuurneerslag),
							new MakeArray("neerslag", stNeerslag),
							new MakeArray("temperatuur", stTemperatuur),
							new MakeArray("windkracht", stWindkracht),
							new MakeArray("windrichting", stWindrichting),
							new MakeArray("zicht", stZicht),
							new MakeArray("typetelling", stCounttype),
							new MakeArray("tellersactief", stTellersActief),
							new MakeArray("tellersaanwezig", stTellersAanwezig),
							new MakeArray("metersnet", stMetersnet),
							new MakeArray("geluid", stGeluid), 
							null, // eindtijd, set below
					};
					
					// Set eindtijd for finished count to preset value or finish counting
					if (modus == MODUS_EDIT && eindtijd == 0) {
						// Editing an open record keeps eindtijd at "0"; any other case stores the
						// end button time on the chosen date, for example DateTimetoInt(date,
						// "17:30").
						arr[arr.length-1] = new MakeArray("eindtijd", "0");
					}else{
						arr[arr.length-1] = new MakeArray("eindtijd", String .valueOf(F.DateTimetoInt(stDate, stEndTime)));
					}
					
					tdb.tellingUpdate(tellingId, arr);
					saveVragen();

					if (settings.autoupload()){
						// upload() runs its wait loop on the calling thread, so the navigation
						// below happens only after it returns; its boolean result is not used
						// here.
						try {
							upload();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// make new count after save
					if (modus==MODUS_FINISH
							&& eindtijd == 0
					){
						// eindtijd still holds the value setScreen read before this save, so the
						// follow-up prompt appears only when an open telling has just been
						// finished.
						final Context context = this;
						
						AlertDialog alertDialog = new AlertDialog.Builder(ctx)
					    .setIcon(android.R.drawable.ic_dialog_info)
					    .setTitle(getString(R.string.VOLGENDE_TELLING))
					    .setMessage(getString(R.string.MAAK_VERVOLG_TELLING))
					    .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
				        		// "Yes" reopens this activity with only "par.tellingid_kopie", so
				        		// onStart takes the copy branch with the MODUS_FINISH default.
				        		Intent intent = new Intent(context, TellingBewerk.class);
				        		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				        		intent.putExtra("par.tellingid_kopie", tellingId);
				        		finish();
				        		startActivity(intent);

					        }
					     })
					    .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
				        		Intent intent = new Intent(context, Tellingen.class);
				        		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				        		startActivity(intent); 
				        		finish();

					        }
					     })
					    .show();

					}else{
					

						// Same destination rule as cancel.
						Intent i = null;
						if (modus == MODUS_EDIT){
							i = new Intent(this, DataEntrySoortDetails.class);
						}else{
							i = new Intent(this, Tellingen.class);
						}
						i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(i);
						finish();
						
					}
				}

				
				
				break;
			case R.id.btStartTime:
				// The three picker dialogs are managed dialogs created in onCreateDialog.
				showDialog(DIALOG_TIME_START);
				break;
			case R.id.btEndTime:
				showDialog(DIALOG_TIME_END);
				break;
			case R.id.btDate:
				showDialog(DIALOG_DATE);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from INTENT_DATASCHERM, the end time is set to now and the visibility and
		// questions are rebuilt.
		if (requestCode == INTENT_DATASCHERM){
			Date dt = new Date(System.currentTimeMillis());
			btEndTime.setText(F.paddedZeros(dt.getHours(), 2) + ":" + F.paddedZeros(dt.getMinutes(), 2));
			setScreen();
		}
	}	

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DATE:
			// The date label is split on "-" as year, month, day; the month is 1-based, so 3 is
			// passed to the picker as 2. Managed dialogs are created once per id, so this seeding
			// applies only the first time.
			String[] st = btDate.getText().toString().split("-");
			Integer m = F.toIntSafe(st[1]);
			return new DatePickerDialog(this,			dateSetDateListener, F.toIntSafe(st[0]), m - 1, F.toIntSafe(st[2]));
		case DIALOG_TIME_END:
			st = btEndTime.getText().toString().split(":");
			// Time labels are split on ":" into hour and minute, and the pickers use 24-hour mode.
			return new TimePickerDialog(this,timeSetEndTimeListener, F.toIntSafe(st[0]), F.toIntSafe(st[1]), true);
		case DIALOG_TIME_START:
			st = btStartTime.getText().toString().split(":");
			return new TimePickerDialog(this, timeSetStartTimeListener, F.toIntSafe(st[0]), F.toIntSafe(st[1]),	true);
		default:
			// Unknown ids are logged, and null is returned.
			F.debugLog(ctx, "Onbekend dialog id: " + id);
		}
		return null;
	}

	private TimePickerDialog.OnTimeSetListener timeSetStartTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			// Writes a zero-padded HH:mm label, for example hour 9 and minute 5 become "09:05".
			String st = F.paddedZeros(hour, 2) + ":" + F.paddedZeros(minute, 2);
			btStartTime.setText(st);
		}
	};

	private TimePickerDialog.OnTimeSetListener timeSetEndTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			String st = F.paddedZeros(hour, 2) + ":" + F.paddedZeros(minute, 2);
			btEndTime.setText(st);
		}
	};
	
	private DatePickerDialog.OnDateSetListener dateSetDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth) {
			@SuppressWarnings("deprecation")
			Date dt = new Date(year - 1900, month, dayOfMonth);
			
			// The chosen day at midnight is compared with now, so today is accepted and any later
			// day shows a toast and leaves the label unchanged.
			if (dt.compareTo(new Date()) > 0){
				Toast.makeText(ctx, getString(R.string.DATE_TOEKOMST), Toast.LENGTH_SHORT).show();
			}else{
				btDate.setText(Constants.df.format(dt));
			}
		}
	};

	private void setSpinnerSA(String key, Spinner spinner, String keyName) {
		// Set the spinner to the row with id in key
		if (key == null) {
			spinner.setSelection(0);
			return;
		} else {
			// loop through spinner to find the correct index
			int index = 0;
			// Linear scan of the adapter rows comparing column keyName with key; a null key or no
			// match selects position 0, which is the placeholder in every spinner built here.
			for (int i = 0; i < spinner.getCount(); i++) {
				Cursor c = (Cursor) spinner.getItemAtPosition(i);  
			    if (c.getString(c.getColumnIndex(keyName)).toString().equals(key)) {
			    	index = i;
			    	break;
			    }
			}
			spinner.setSelection(index);
		}
	}
	
	private void setSpinnerMA(String key, Spinner spinner) {
		// Set the spinner to the row with id in key
		if (key == null) {
			spinner.setSelection(0);
			return;
		} else {
			// loop through spinner to find the correct index
			int index = 0;
			ArrayAdapter<MakeArray> adapter = (ArrayAdapter<MakeArray>) spinner.getAdapter();
			// Same search over a MakeArray adapter using getValue; for example windkracht "5"
			// selects index 6, and a null key or no match selects position 0.
			for (int i = 0; i < adapter.getCount(); i++) {
			    if (adapter.getItem(i).getValue().equals(key)) {
			    	index = i;
			    	break;
			    }
			}
			spinner.setSelection(index);
		}
	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Closes the two helpers opened in onCreate.
		sdb.close();
		tdb.close();
	}
	
}
