/*
 * Lists stored counts, either all of them or only those not yet uploaded depending on a setting,
 * with station names looked up in the base data database. A tap or long press on a row opens a
 * context menu whose entries edit, copy, total, mark or delete that count. upload turns every
 * pending count and its child rows into one JSON array, saves it privately, posts it through
 * JSONClient, waits on the calling thread for the reply and marks the accepted counts as uploaded.
 * backup and restore copy the count database file to or from external storage. Both database
 * handles are opened in onCreate and closed in onDestroy.
 */
package org.cydeto.data;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.cydeto.Constants;
import org.cydeto.F;
import org.cydeto.Home;
import org.cydeto.JSONClient;
import org.cydeto.R;
import org.cydeto.adapter.ArrayAdapter_tellingen;
import org.cydeto.adapter_model.llTellingen;
import org.cydeto.baseActivity;
import org.cydeto.database.BasisdataDB;
import org.cydeto.database.TellingenDB;
import org.cydeto.instellingen.Instellingen;

public class Tellingen extends baseActivity {

	TellingenDB tdb;
	BasisdataDB sdb;
	ListView listView;
	Button bUpload;
	Button bCancel;
	Button bBackup, bRestore;
	
	private Spinner spTelposten;
	/**
	 * Cursor of the latest list refresh; updatelistview closes it once the list data has been
	 * read.
	 */
	private Cursor c;
	private Context ctx;
	/**
	 * The context menu handlers find the chosen count by position in this adapter, so it must be
	 * the one currently shown in the list.
	 */
	private ArrayAdapter_tellingen adapter;


	protected Instellingen settings;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tellingen);

		ctx = this;
		bUpload = (Button) findViewById(R.id.bUpload);
		bCancel = (Button) findViewById(R.id.bCancel);
		bBackup = (Button) findViewById(R.id.bBackup);
		bRestore = (Button) findViewById(R.id.bRestore);

		// Both handles stay open for the lifetime of the activity and are closed in onDestroy.
		sdb = new BasisdataDB(ctx);
		sdb.open();

		tdb = new TellingenDB(ctx);
		tdb.open();

		settings = new Instellingen(this);


		// The backup button is shown for three fixed user names only.
		if (settings.getUsername().equals("testuser1")|| settings.getUsername().equals("testuser2") || settings.getUsername().equals("backup")) {
			bBackup.setVisibility(View.VISIBLE);
		} else {
			bBackup.setVisibility(View.GONE);
		}

		// The restore button is hidden whichever branch runs.
		if (settings.getUsername().equals("testuser1")) {
			bRestore.setVisibility(View.GONE);
		} else {
			bRestore.setVisibility(View.GONE);
		}
		
		listView = (ListView) findViewById(R.id.list);
		updatelistview();

		registerForContextMenu(listView);

		// A plain tap opens the same context menu as a long press, which was registered just
		// above.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				view.showContextMenu();
			}
		});

	}

	/**
	 * Copies the "tellingen" database file byte for byte to cydeto/cydeto_counts_backup.db
	 * on external storage, making the folder when it is missing. The permission request does not
	 * wait for an answer; the copy runs straight away, and a target that cannot be opened shows
	 * "Backup failed!".
	 */
	public void backup(View v) throws IOException {
		// The runtime permission request is made only above API 22.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}

		String SOURCE_File_Path = ctx.getDatabasePath("tellingen").toString();
		File fin = new File(SOURCE_File_Path);

		FileInputStream instream = null;
		try {
			instream = new FileInputStream(fin);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		String DEST_File_Path = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/cydeto/cydeto_counts_backup.db";
		
		OutputStream outstream = null;
		// Creates the cydeto folder before the output stream is opened.
		new File(DEST_File_Path).getParentFile().mkdirs();
		
		try {
			outstream = new FileOutputStream(DEST_File_Path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			instream.close();
			F.notifyDialog(ctx, "Backup failed!", String.valueOf(e.getMessage()));
			return;
		}

		byte[] buffer = new byte[1024];
		int length;
		File CheckDir = new File(DEST_File_Path);
		// Bytes are copied only when the target reports that it can be written; either way, the
		// streams are closed and the success dialog is shown.
		if (CheckDir.canWrite()){
			// read returns -1 at the end of the file; a 2500-byte file is copied as 1024, 1024 and
			// 452 bytes.
			while ((length = instream.read(buffer)) > 0) {
				outstream.write(buffer, 0, length);
			}
				
		} else{
			F.LogE(ctx, "File Copy","cannot write");			
			Log.e("File Copy","cannot write");				
		}

		outstream.flush();
		outstream.close();
		instream.close();

		F.notifyDialog(ctx, "Backup succesfull!", "");

	}
	
	/**
	 * Overwrites the count database file with cydeto_counts_restore.db from the root of
	 * external storage.
	 */
	public void restore(View v) throws IOException{
		String SOURCE_File_Path=Environment.getExternalStorageDirectory() + "/cydeto_counts_restore.db";
		
		File fin = new File(SOURCE_File_Path);
		FileInputStream instream = null;
		try {
			instream = new FileInputStream(fin);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// Fixed path of the app's "tellingen" database file, which the backup reads through
		// getDatabasePath.
		String DEST_File_Path="/data/data/org.cydeto/databases/tellingen";
		
		
		OutputStream outstream = null;
		try {
			outstream = new FileOutputStream(DEST_File_Path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		byte[] buffer = new byte[1024];
		int length;
		// Same chunked copy as in backup, without the writability check.
		while ((length = instream.read(buffer)) > 0) {
			outstream.write(buffer, 0, length);
		}

		outstream.flush();
		outstream.close();
		instream.close();

		F.notifyDialog(ctx, "Restore succesfull!", "");
		
	}

	/**
	 * Runs on the calling thread from start to end, including the network wait, and shows the
	 * result dialogs before it returns.
	 */
	public void upload(View v) throws JSONException {
		if (!F.isOnline(this)) {
			Toast.makeText(this, R.string.No_connection, Toast.LENGTH_SHORT)
					.show();
		} else {
			// Both buttons stay disabled until the reply has been processed, and they are
			// re-enabled at the end.
			bUpload.setEnabled(false);
			bCancel.setEnabled(false);

			JSONArray jsonArray = new JSONArray();
 
 
			// One JSON object is built for each count that is waiting for upload.
			Cursor cu = tdb.tellingen_te_uploaden_get();
			cu.moveToFirst();
			while (!cu.isAfterLast()) {
				int num_columns = cu.getColumnCount();
				JSONObject jsonAdd = new JSONObject();


				try {
 					jsonAdd.put("externid","Android App " + getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				jsonAdd.put("timezoneid", TimeZone.getDefault().getID());

 
				// Every named column is copied as a string, with null turned into "", so every
				// column key is present in the object.
				for (int i = 0; i < num_columns; i++) {
 
					if (cu.getColumnName(i) != null) {
						try {
							if (cu.getString(i) != null) {
								jsonAdd.put(cu.getColumnName(i), cu.getString(i));
							} else {
								jsonAdd.put(cu.getColumnName(i), "");
							}
						} catch (Exception e) {
							Log.d("TAG_NAME", e.getMessage());
						}
					}
				}

 
				// The "data" array is always added; "extra_vragen" is added only when the
				// extra-data cursor, read with 1 as its second argument, has rows.
				Cursor curdata = tdb.datas_get(cu.getInt(cu.getColumnIndex("tellingid")), false);
				JSONArray datatelling = F.jsonfromCursor(curdata, false);
				jsonAdd.put("data", datatelling);

 
				Cursor curextra = tdb.extra_data_get(cu.getInt(cu.getColumnIndex("tellingid")), 1);
				if(curextra.getCount()>0) {
					JSONArray extradatatelling = F.jsonfromCursor(curextra, false);
					jsonAdd.put("extra_vragen", extradatatelling);
				}

 
				jsonArray.put(jsonAdd);
				curdata.close();
				curextra.close();
				cu.moveToNext();
			}
			cu.close();

 
			String json = jsonArray.toString();
 			Log.d("Eindresultaat: ", jsonArray.toString());
			final String url = Constants.URL_upload_tellingen;

			JSONClient jsonClient = new JSONClient(url, settings.getUsername(),
					settings.getPassword());

 
			try {
				// A private file that replaces any earlier copy. A failed write is swallowed, so
				// the upload still goes ahead.
				FileOutputStream object = openFileOutput(Constants.saveFile, Context.MODE_PRIVATE);
				object.write(json.getBytes());
				object.close();
			} catch (Exception e) {
			}

			// The whole array is sent as a single form field named "json".
			jsonClient.setPost("json", json);

			jsonClient.fetchJSONthread();
			Log.d("before while: ", "nu");

			// Waits on the calling thread, checking every millisecond, for as long as
			// jsonClient.parsingComplete stays true.
			while (jsonClient.parsingComplete) {
				try {
					Thread.sleep(1);// mlsec
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d("parsing complete: ", "nu");

			JSONArray jrMessage = jsonClient.getAll();

			// Each answer whose message starts with "OK" carries a gelukt_array of {id, onlineid};
			// each of those counts is marked as uploaded with its online id.
			for (int i = 0; i < jrMessage.length(); i++) {
				JSONObject antwoord = jrMessage.getJSONObject(i);
				String message = JSONutils.getJSONString(antwoord, "message");

				if (message.startsWith("OK")) {
					Integer onlineid = 0;
					Integer nOk, nFailed;
 
					JSONArray jrok = antwoord.getJSONArray("gelukt_array");
					nOk = jrok.length();
					for (int j = 0; j < jrok.length(); j++) {
						JSONObject gelukt = jrok.getJSONObject(j);
						Integer tellingid = JSONutils.getJSONInt(gelukt, "id");
						onlineid = JSONutils.getJSONInt(gelukt, "onlineid");
						tdb.telling_set_uploaded(tellingid, onlineid);

					}

					nFailed = 0;
					// "failed" is a comma-separated list, so "12,15" counts as 2, and an empty
					// string counts as 0.
					if (!JSONutils.getJSONString(antwoord, "failed").equals("")) {
						nFailed = JSONutils.getJSONString(antwoord, "failed").split(",").length;
					}

					// Any failure takes the failure dialog, even when some counts succeeded; both
					// paths refresh the list so that uploaded counts disappear when only pending
					// counts are shown.
					if (nFailed > 0) {
						message = "There are " + nFailed + " counts not uploaded";
						F.notifyDialog(ctx, getString(R.string.UPLOAD_FAILED), message);
						updatelistview();
					} else {
						message = "There are " + nOk + " counts uploaded";
						F.notifyDialog(ctx, getString(R.string.UPLOAD_OK), message);
						Log.d("before listview:", "nu");
						updatelistview();
					}
				} else {
					F.notifyDialog(ctx, getString(R.string.UPLOAD_FAILED), message);
				}
			}
			Log.d("klaar met verwerken: ", "nu");
			bUpload.setEnabled(true);
			bCancel.setEnabled(true);

		}
	}


	/**
	 * Rebuilds the adapter from a new cursor each time, so positions in the context menu match the
	 * current database state.
	 */
	private void updatelistview() {
		if (settings.showallcounts()) {
			c = tdb.tellingen_get();
		}else{
			c = tdb.tellingen_te_uploaden_get();
		}
		adapter = new ArrayAdapter_tellingen(this, getListData(c));
		listView.setAdapter(adapter);
		c.close();
	}

	/**
	 * Rows whose station name lookup returns "" are left out, so the list can be shorter than the
	 * cursor.
	 */
	private ArrayList getListData(Cursor c) {
		ArrayList<llTellingen> listTelling = new ArrayList<llTellingen>();
		if (c.moveToFirst()) {
			String telpostnaam;
			do {
				telpostnaam = sdb.getTelpostnaam(c.getInt(c.getColumnIndex("telpostid")));
				if (!telpostnaam.equals("")) {
					listTelling.add(new llTellingen(c.getInt(c.getColumnIndex("tellingid")), 
							telpostnaam, "nRecords: " + c.getInt(c.getColumnIndex("nrec")) + " nSpecies: "
							+c.getInt(c.getColumnIndex("nsoort")), 
							Constants.tdf.format(new Date((long) c.getInt(c.getColumnIndex("begintijd")) * 1000)) + " - "
							+ Constants.tf.format(new Date((long) c.getInt(c.getColumnIndex("eindtijd")) * 1000)),
							c.getInt(c.getColumnIndex("uploadtijdstip"))));
					}			
				} while(c.moveToNext());
			}
		return listTelling;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		String[] menuItems;

		if (v.getId() == R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			llTellingen llTellingen = (llTellingen) adapter.getItem(info.position);

			menu.setHeaderTitle(llTellingen.getTelpostnaam() + " " + llTellingen.getDate());
			// An upload time of 0 means not uploaded, which selects the full menu; otherwise the
			// menu for uploaded counts is used. The item ids are just their array indexes.
			if (llTellingen.getUploaddate() == 0) {
				menuItems = getResources().getStringArray(R.array.tellingen_menu);
			} else {
				menuItems = getResources().getStringArray(R.array.tellingen_uploaded_menu);
			}

			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		llTellingen llTellingen = (llTellingen) adapter.getItem(info.position);

		final Integer tellingID;

		tellingID = llTellingen.getTellingid();

		if (item.getTitle().equals(getString(R.string.EDIT_COUNT))) {
			Intent myIntent = new Intent(ctx, TellingBewerk.class);
			myIntent.putExtra("par.tellingid", tellingID );
			startActivity(myIntent);
			finish();
		}

		if (item.getTitle().equals(getString(R.string.TOTALEN))) {
			Intent myIntent = new Intent(ctx, Dagtotalen.class);
			myIntent.putExtra("par.tellingid", tellingID );
			startActivity(myIntent);
		}

		if (item.getTitle().equals(getString(R.string.MAAK_VERVOLG_TELLING))) {
			Intent myIntent = new Intent(ctx, TellingBewerk.class);
			myIntent.putExtra("par.tellingid_kopie", tellingID );
			startActivity(myIntent);
			finish();
		}
		
		
		if (item.getTitle()
				.equals(getString(R.string.EDIT_COUNT_ADD_SIGHTINGS))) {
			Intent myIntent = new Intent(ctx, DataEntrySoortDetails.class);
			myIntent.putExtra("par.tellingid", tellingID);
			startActivity(myIntent);
			finish();
		}

		if (item.getTitle()
				.equals(getString(R.string.EDIT_COUNT_EDIT_SIGHTINGS))) {
			Intent myIntent = new Intent(ctx, DataRecords.class);
			myIntent.putExtra("par.tellingid", tellingID);
			startActivity(myIntent);
			finish();
		}

		if (item.getTitle().equals(getString(R.string.MARK_AS_NOT_UPLOADED))) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.MARK_AS_NOT_UPLOADED))
					.setMessage(getString(R.string.MARK_AS_NOT_UPLOADED_UITLEG))
					.setPositiveButton(
							R.string.YES,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The list is refreshed after each change, so that the adapter
									// matches the database.
									tdb.telling_resetuploaded(tellingID);
									updatelistview();
									Toast.makeText(ctx,
											getString(R.string.SAVED),
											Toast.LENGTH_SHORT).show();
								}

							}).setNegativeButton(R.string.NO, null).show();
		}

		if (item.getTitle().equals(getString(R.string.MARK_AS_UPLOADED))) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.MARK_AS_UPLOADED))
					.setMessage(getString(R.string.MARK_AS_UPLOADED_UITLEG))
					.setPositiveButton(R.string.YES,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Marking a count as uploaded by hand stores 0 as its online
									// id.
									tdb.telling_set_uploaded(tellingID, 0);
									updatelistview();
									Toast.makeText(ctx,
											getString(R.string.SAVED),
											Toast.LENGTH_SHORT).show();
								}

							}).setNegativeButton(R.string.NO, null).show();
		}

		if (item.getTitle().equals(getString(R.string.DELETE_COUNT))) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.DELETE_COUNT))
					.setMessage(getString(R.string.DELETE_COUNT_CONFIRMATION))
					.setPositiveButton(R.string.YES,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									tdb.telling_delete(tellingID);
									updatelistview();
									Toast.makeText(ctx,
											getString(R.string.DELETED),
											Toast.LENGTH_SHORT).show();
								}

							}).setNegativeButton(R.string.NO, null).show();
		}

		return true;

	}

	public void cancel(View v) {
		stop();
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP returns to an existing Home, clearing the activities above it, and
	 * this screen finishes as well.
	 */
	public void stop() {
		Intent myIntent = new Intent(ctx, Home.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		stop();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The field is null only if updatelistview never ran.
		if (c != null) {
			c.close();
		}
		sdb.close();
		tdb.close();
	}

}
