/*
 * Activity that checks the stored login, lets the user pick a language, and then refills the local
 * base-data tables from JSON web services on a background thread. onCreate starts a login check
 * and an online check on worker threads and fills the language spinner from the local database,
 * and the download button starts a single download thread. That thread calls BasisdataDB.delete,
 * then runs ten per-entity download methods in a fixed order. Each method imports its JSON array
 * with batched insert statements inside one transaction and returns an error text or "". Status
 * and progress reach the UI thread as handler messages whose what field is either a negative
 * status code or a row count. When the thread finishes, the collected error texts go back to the
 * caller under the extra "fouten" with RESULT_OK.
 */
package org.cydeto.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.cydeto.Constants;
import org.cydeto.F;
import org.cydeto.JSONClient;
import org.cydeto.Logout;
import org.cydeto.R;
import org.cydeto.baseActivity;
import org.cydeto.database.BasisdataDB;
import org.cydeto.instellingen.Instellingen;

public class Download extends baseActivity {
	/**
	 * Last text shown in the progress dialog, rebuilt on the UI thread for each row-count message.
	 */
	private String progressDialogText = "";
	private ProgressDialog pd;
	/**
	 * App versionCode as text, substituted for %2 in each download URL; it stays "" if the package
	 * lookup fails.
	 */
	private String versie = "";
	/**
	 * Set on the first press of the download button, so later presses neither open a second dialog
	 * nor try to start another thread.
	 */
	boolean clicked = false;
	/**
	 * Label of the entity being imported. The download thread writes it and the handler reads it
	 * when it formats the progress text.
	 */
	String currentDownloadEntity = "";
	/**
	 * Row count of the current JSON array, used as the "of N" figure in the progress text;
	 * downloadTalen uses its own local variable and leaves this unchanged.
	 */
	int aantalRegels = 0;

	/**
	 * One entry per failed entity, as "label: message", plus the message of any exception that
	 * escapes the sequence; it is returned as the "fouten" extra, and only the download thread
	 * appends to it.
	 */
	private ArrayList<String> failedDownloads = new ArrayList<String>();

	/**
	 * Handler message codes. They are all negative so they cannot collide with the non-negative
	 * row counts that the download methods send through the same handler; any what value not
	 * listed in the switch is treated as a count.
	 */
	private static final int SHOW_NO_NETWORK = -90;
	private static final int SHOW_NO_INTERNET = -91;
	private static final int DOWNLOAD_TELPOSTEN = -2;
	private static final int DOWNLOAD_TALEN = -1;
	private static final int DOWNLOAD_SOORTEN = -3;
	private static final int DOWNLOAD_TELPOSTSOORTEN = -4;
	private static final int DOWNLOAD_CODES = -5;
	private static final int DOWNLOAD_LOCATIONS = -6;
	private static final int DOWNLOAD_PROTOCOLLEN = -7;
	private static final int DOWNLOAD_HEIGHTS = -8;
	private static final int DOWNLOAD_EXTRA_VRAGEN = -9;
	private static final int DOWNLOAD_PROTOCOLSOORTEN = -10;
	private static final int DOWNLOAD_READY = -99;
	private static final int SHOW_PW_RESULT = -92;

	private Button btDownload;
	/**
	 * Language id from F.TaalId, used to look up the initial folder name and to preselect the
	 * spinner row.
	 */
	private Integer taalId;
	/**
	 * Language folder name substituted for %1 in the download URLs. It starts from the database
	 * lookup and is replaced by the folder column of whichever spinner row is selected.
	 */
	private String taalNaam;
	/**
	 * The running download thread, or null; it is only read and written inside the synchronized
	 * start and stop methods.
	 */
	private Thread myDownloadThread;
	/**
	 * Result of the login check, written by pwCheckThread and read by the handler after
	 * SHOW_PW_RESULT.
	 */
	boolean pwOk;

	protected Instellingen settings;

	/**
	 * The activity itself, for use inside the anonymous runnables and the handler.
	 */
	public Context ctx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		ctx = this;

		try {
			versie = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode);
		} catch (PackageManager.NameNotFoundException e1) {
			versie = "";
		}

		// do not change orientation
		F.lockOrientation(this);
		this.settings = new Instellingen(this);

		taalId = F.TaalId(ctx);

		// The login check runs off the UI thread; its outcome arrives as SHOW_PW_RESULT and
		// enables or disables the download button.
		new Thread(this.pwCheckThread).start();

		btDownload = (Button) findViewById(R.id.btDownload);
		Spinner spTalen = (Spinner) findViewById(R.id.spTalen);

		// Runs the connectivity check on another thread; when the device is offline it posts
		// SHOW_NO_INTERNET, which shows a toast and closes the activity.
		checkOnline();

		// Opened only to read the initial folder name and the language cursor for the spinner, and
		// closed at the end of onCreate.
		BasisdataDB db = new BasisdataDB(ctx).open();
		this.taalNaam = db.getTaalnaam(taalId);

		Cursor c = db.getTalen();

		// The omschrijving column of each language row is what the spinner shows.
		String[] from = new String[] { "omschrijving" };
		int[] to = new int[] { android.R.id.text1 };

		SimpleCursorAdapter sca = new SimpleCursorAdapter(ctx, android.R.layout.simple_spinner_item, c, from, to, 0);
		sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spTalen.setAdapter(sca);
		spTalen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The adapter item is the cursor moved to the selected row, so reading folder here
				// gives that language's folder name for the URLs.
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				taalNaam = c.getString(c.getColumnIndex("folder"));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Preselects the row whose taalid column equals the current language id; the id is turned
		// into text because the match compares strings.
		setSpinnerSA(String.valueOf(taalId), spTalen, "taalid");
		db.close();

	}

	private void checkOnline() {
		new Thread(this.checkOnlineThread).start();
	}

	/**
	 * Closes the activity; onStop then interrupts any running download thread.
	 */
	public void cancel(View v) {
		finish();
	}

	/**
	 * Empty override, so the back key is ignored and the screen is left only through cancel() or
	 * the finish() calls in the handler and the worker threads.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Stopping the activity interrupts the download thread; stopDownloadThread clears the field
	 * first, so a later startDownloadThread may create a new thread.
	 */
	@Override
	public void onStop() {
		this.stopDownloadThread();
		super.onStop();
	}

	/**
	 * Receives status codes and row counts from the worker threads. It is created while the
	 * activity is built, so its messages run on that thread's looper, where UI calls are allowed.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Prefix for the progress text. The DOWNLOAD_* cases extend it, but the dialog text
			// changes only in the default case, which builds on a fresh prefix.
			String s = ctx.getString(R.string.BIJWERKEN) + " ";

			switch (msg.what) {
			// Sent by checkOnlineThread when offline; the activity closes after the toast.
			case SHOW_NO_INTERNET:
				Toast.makeText(ctx, R.string.NO_INTERNET, Toast.LENGTH_SHORT).show();
				finish();

				break;

			case SHOW_NO_NETWORK:
				Toast.makeText(ctx, R.string.NO_NETWORK, Toast.LENGTH_SHORT).show();
				finish();
				break;

			case DOWNLOAD_READY:
				// ready
				Intent returnIntent = getIntent();
				// The same result the download thread sets: the failure list under "fouten" with
				// RESULT_OK.
				returnIntent.putExtra("fouten", failedDownloads);
				setResult(RESULT_OK, returnIntent);
				finish();
				break;

			case DOWNLOAD_TELPOSTEN:
				s += getString(R.string.TELPOSTEN);
				break;

			case DOWNLOAD_TALEN:
				s += getString(R.string.TALEN);
				break;

			case DOWNLOAD_SOORTEN:
				s += getString(R.string.SPECIES);
				break;

			case DOWNLOAD_TELPOSTSOORTEN:
				s += getString(R.string.TELPOSTSPECIES);
				break;

			case DOWNLOAD_CODES:
				s += getString(R.string.CODES);
				break;

			case DOWNLOAD_LOCATIONS:
				s += getString(R.string.LOCATIONS);
				break;

			case DOWNLOAD_PROTOCOLLEN:
				s += getString(R.string.PROTOCOLLEN);
				break;

			case DOWNLOAD_PROTOCOLSOORTEN:
				s += getString(R.string.PROTOCOLSOORTEN);
				break;

			case DOWNLOAD_HEIGHTS:
				s += getString(R.string.HOOGTES);
				break;

			case DOWNLOAD_EXTRA_VRAGEN:
				s += getString(R.string.EXTRA_VRAGEN);
				break;

			// A valid login enables the download button; an invalid one disables it and opens the
			// Logout screen.
			case SHOW_PW_RESULT:
				if (pwOk) {
					Toast.makeText(ctx, getString(R.string.GELDIGE_INLOGGEGEVENS), Toast.LENGTH_SHORT).show();
					btDownload.setEnabled(true);
				} else {
					Toast.makeText(ctx, getString(R.string.ONGELDIGE_INLOGGEGEVENS), Toast.LENGTH_SHORT).show();
					btDownload.setEnabled(false);
					Intent intent = new Intent(ctx, Logout.class);
					startActivity(intent);
				}
				break;

			default:
				// heel vaak
				progressDialogText = s + String.valueOf(msg.what) + " " + getString(R.string.OF) + " "
				+ Integer.toString(aantalRegels) + " " + currentDownloadEntity;
				// Any other what value is a row count. Example: species row 50 of 320 gives the
				// BIJWERKEN text, then " 50 ", the OF text, " 320 " and the species label. Counts
				// are sent only by the download methods, which run after onClick has created pd.
				pd.setMessage(progressDialogText);
				break;
			}

		}
	};

	/**
	 * Only the download button is handled. The first press shows an indeterminate, non-cancelable
	 * progress dialog and starts the download thread; later presses do nothing because clicked
	 * stays true.
	 */
	public void onClick(View v) {
		if (v instanceof Button) {
			switch (((Button) v).getId()) {
			case R.id.btDownload:
				if (!clicked) {
					clicked = true;

					pd = ProgressDialog.show(this.ctx, this.ctx.getString(R.string.DOWNLOADING), "", true, false);
					startDownloadThread();
					break;
				}

			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Synchronized with stopDownloadThread, so two threads never test and set the field at once; a
	 * call made while a thread is recorded does nothing.
	 */
	public synchronized void startDownloadThread() {
		// thread nog niet gestart?
		if (myDownloadThread == null) {
			myDownloadThread = new Thread(downloadThread);
			myDownloadThread.start();
		}
	}

	public synchronized void stopDownloadThread() {

		if (myDownloadThread != null) {
			// The field is cleared before the interrupt, so a new thread can be started even if
			// the old one is still finishing.
			Thread moribund = myDownloadThread;
			myDownloadThread = null;
			moribund.interrupt();
		}

	}

	/**
	 * Connectivity check on a worker thread. When F.isOnline reports false, the handler shows the
	 * toast and closes the activity.
	 */
	private final Runnable checkOnlineThread = new Runnable() {
		@Override
		public void run() {
			if (!F.isOnline(ctx)) {
				handler.sendEmptyMessage(SHOW_NO_INTERNET);
				finish();
			}

		}
	};

	/**
	 * Checks the stored username and password against CYDETO_PW_URL while a screen-dim wake lock
	 * keeps the device awake, then passes the result to the handler through pwOk.
	 */
	private final Runnable pwCheckThread = new Runnable() {
		@Override
		public void run() {

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
			wl.acquire();

			pwOk = F.setLoginok(ctx, settings.getUsername(), settings.getPassword(), Constants.CYDETO_PW_URL);
			handler.sendEmptyMessage(SHOW_PW_RESULT);

			wl.release();
		}
	};

	/**
	 * Main import sequence. Each entity is attempted even if an earlier one failed, because each
	 * download method returns its failure as a message instead of throwing.
	 */
	private final Runnable downloadThread = new Runnable() {
		@Override
		public void run() {

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
			wl.acquire();

			try {
				// Runs once before any entity is fetched. If this step, or anything outside the
				// download methods, throws, the remaining entities are skipped and only the
				// exception message is recorded.
				BasisdataDB db = new BasisdataDB(ctx).open();
				db.delete();
				db.close();

				// Each step posts the entity's status code, runs its download, and records "label:
				// message" when the returned text is not empty.
				handler.sendEmptyMessage(DOWNLOAD_TELPOSTEN);
				String error = downloadTelposten();

				if (error.length() > 0) {
					failedDownloads.add(getString(R.string.TELPOSTEN) + ": " + error);
				}

				handler.sendEmptyMessage(DOWNLOAD_SOORTEN);

				error = downloadSoorten();
				if (error.length() > 0) {
					failedDownloads.add(getString(R.string.SPECIES) + ": " + error);

				}

				handler.sendEmptyMessage(DOWNLOAD_TELPOSTSOORTEN);
				error = downloadTelpostsoorten();
				if (error.length() > 0) {
					failedDownloads.add(getString(R.string.TELPOSTSPECIES) + ": " + error);
				}

				handler.sendEmptyMessage(DOWNLOAD_TALEN);
				error = downloadTalen();
				if (error.length() > 0) {
					failedDownloads.add(getString(R.string.TALEN) + ": " + error);
				}

				handler.sendEmptyMessage(DOWNLOAD_CODES);
				error = downloadCodes();
				if (error.length() > 0) {
					failedDownloads.add(getString(R.string.CODES) + ": " + error);
				}

				handler.sendEmptyMessage(DOWNLOAD_EXTRA_VRAGEN);
				error = downloadExtraVragen();
				if (error.length() > 0) {
					failedDownloads.add(getString(R.string.EXTRA_VRAGEN) + ": " + error);
				}

				handler.sendEmptyMessage(DOWNLOAD_LOCATIONS);
				error = downloadLocations();
				if (error.length() > 0) {
					failedDownloads.add(getString(R.string.LOCATIONS) + ": " + error);
				}

				handler.sendEmptyMessage(DOWNLOAD_HEIGHTS);
				error = downloadHeights();
				if (error.length() > 0) {
					failedDownloads.add(getString(R.string.HOOGTES) + ": " + error);
				}

				handler.sendEmptyMessage(DOWNLOAD_PROTOCOLLEN);
				error = downloadProtocollen();
				if (error.length() > 0) {
					failedDownloads.add(getString(R.string.PROTOCOLLEN) + ": " + error);
				}

				handler.sendEmptyMessage(DOWNLOAD_PROTOCOLLEN);
				error = downloadProtocolSoorten();
				if (error.length() > 0) {
					failedDownloads.add(getString(R.string.PROTOCOLSOORTEN) + ": " + error);
				}
			} catch (Exception ex) {
				failedDownloads.add(String.valueOf(ex.getMessage()));
			}

			// Reached after success and after failure alike, so the caller always gets RESULT_OK
			// and must inspect the "fouten" list to tell the two apart.
			Intent returnIntent = getIntent();
			returnIntent.putExtra("fouten", failedDownloads);
			setResult(RESULT_OK, returnIntent);

			// The wake lock is released and the dialog dismissed before finish(), which delivers
			// the result set above.
			wl.release();
			pd.cancel();
			finish();
		}

	};

	/**
	 * Imports species. Values are read with JSONutils and quoted with
	 * DatabaseUtils.sqlEscapeString, which wraps each one in single quotes and doubles any inner
	 * quotes, so every column is written as an SQL string literal. Returns "" on success or the
	 * exception message on failure.
	 */
	private String downloadSoorten() {
		StringBuilder sb = new StringBuilder(100000);
		BasisdataDB db = null;
		String error = "";

		try {
			db = new BasisdataDB(ctx).open();

			currentDownloadEntity = ctx.getString(R.string.SPECIES);

			handler.sendEmptyMessage(DOWNLOAD_SOORTEN);
			// %1 becomes the language folder and %2 the version code. A null folder makes
			// String.replace throw, which is caught below and reported as this entity's error.
			String url = Constants.URL_download_soorten.replace("%1", taalNaam).replace("%2", versie);

			JSONClient jsonClient = new JSONClient(url, settings.getUsername(), settings.getPassword());
			jsonClient.fetchJSON();
			while (jsonClient.parsingComplete)
				;
			JSONArray ja = jsonClient.getAll();
			int j = 0;

			// Published for the handler as the "of N" figure.
			aantalRegels = ja.length();

			// beetje snellen...
			db.executesql("BEGIN TRANSACTION");

			// Rows are collected into one "insert or replace into ... select ... union select ..."
			// statement, so each flush inserts many rows in one execution. UNION also drops rows
			// that are identical in every column.
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				final String soortId = JSONutils.getJSONString(jo, "soortid");
				final String soortnaam = JSONutils.getJSONString(jo, "soortnaam");
				final String latin = JSONutils.getJSONString(jo, "latin");
				final String soortkey = JSONutils.getJSONString(jo, "soortkey");
				final String sortering = JSONutils.getJSONString(jo, "sortering");

				final String sQ_soortnaam = DatabaseUtils.sqlEscapeString(soortnaam);
				final String sQ_latin = DatabaseUtils.sqlEscapeString(latin);
				final String sQ_soortkey = DatabaseUtils.sqlEscapeString(soortkey);
				final String sQ_soortId = DatabaseUtils.sqlEscapeString(soortId);
				final String sQ_sortering = DatabaseUtils.sqlEscapeString(sortering);

				// capacity kan niet te groot zijn, dus we maken 'm maar super
				// groot
				if (sb.length() == 0) {
					sb.append("insert or replace into tblsoort(soortid, soortnaam, soortkey, latin,sortering) ");

				} else {
					sb.append(" union ");
				}

				sb = sb.append(" select ").append(sQ_soortId).append(",").append(sQ_soortnaam).append(",").append(sQ_soortkey).append(",")
						.append(sQ_latin).append(", ").append(sQ_sortering).append(" ");
				j++;

				// transactie bijwerken met 100 nieuwe records
				if (j % 100 == 0) {
					// A new builder is started so the next row writes the insert header again.
					// Example with 250 rows: flushes happen after rows 100 and 200, and the last
					// 50 rows are executed after the loop.
					db.executesql(sb.toString());
					sb = new StringBuilder(100000);
				}

				// Progress is posted for rows 1 to 9 and then every 25th row, which keeps the
				// number of messages low for large arrays.
				if (j < 10 || j % 25 == 0) {
					handler.sendEmptyMessage(j);
				}

			}

			// Posts the total so the dialog ends at "N of N" even when N is not a multiple of 25;
			// an empty array posts 0.
			handler.sendEmptyMessage(aantalRegels);

			// laatste toevoegen
			if (sb.length() > 0) {
				db.executesql(sb.toString());
			}

			// All batches commit together, so the table never holds a partial import from this
			// call.
			db.executesql("END TRANSACTION");
			db.close();
		} catch (Exception ex) {
			// Any failure ends the import for this entity, including a JSON error or a missing
			// key. ROLLBACK undoes batches already executed in the transaction. If open() itself
			// failed, db is null, and both cleanup calls throw and are ignored; the same pattern
			// closes every download method.
			error = String.valueOf(ex.getMessage());

			try {
				db.executesql("ROLLBACK");
			} catch (Exception ignore) {
			}

			try {
				db.close();
			} catch (Exception ignore) {
			}

		}

		return error;
	}

	/**
	 * Imports the species-per-post links with the same batched insert pattern, using F.json_veld
	 * for every column.
	 */
	private String downloadTelpostsoorten() {
		StringBuilder sb = new StringBuilder(100000);
		BasisdataDB db = null;
		String error = "";

		try {
			db = new BasisdataDB(ctx).open();

			currentDownloadEntity = ctx.getString(R.string.TELPOSTSPECIES);

			handler.sendEmptyMessage(DOWNLOAD_TELPOSTSOORTEN);

			String url = Constants.URL_download_telpostsoorten.replace("%1", taalNaam).replace("%2", versie);

			JSONClient jsonClient = new JSONClient(url, settings.getUsername(), settings.getPassword());
			jsonClient.fetchJSON();
			while (jsonClient.parsingComplete)
				;
			JSONArray ja = jsonClient.getAll();
			aantalRegels = ja.length();
			int j = 0;
			
			// local scope
			{
				// beetje snellen...
				db.executesql("BEGIN TRANSACTION");

				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);

					// capacity kan niet te groot zijn, dus we maken 'm maar
					// super
					// groot
					if (sb.length() == 0) {
						sb.append("insert or replace into tbltelpostsoort(soortid, telpostid, sortering,shortlist) ");

					} else {
						sb.append(" union ");
					}

					// Values follow the insert column order: soortid, telpostid, sortering,
					// shortlist. The text F.json_veld returns is appended as is, so it must
					// already be a valid SQL value.
					sb = sb.append(" select ").append(F.json_veld(jo, "soortid") + ",").append(F.json_veld(jo, "telpostid") + ",")
							.append(F.json_veld(jo, "sortering") + ",").append(F.json_veld(jo, "shortlist") + " ");
					j++;

					// transactie bijwerken met 100 nieuwe records
					if (j % 100 == 0) {
						db.executesql(sb.toString());
						sb = new StringBuilder(100000);
					}

					if (j < 10 || j % 25 == 0) {
						handler.sendEmptyMessage(j);
					}

				}
			}

			// With an empty array no rows are inserted, the empty transaction commits, and a count
			// of 0 is posted.
			handler.sendEmptyMessage(aantalRegels);

			// laatste toevoegen
			if (sb.length() > 0) {
				db.executesql(sb.toString());
			}

			db.executesql("END TRANSACTION");

			db.close();
		} catch (Exception ex) {
			error = String.valueOf(ex.getMessage());

			try {
				db.executesql("ROLLBACK");
			} catch (Exception ignore) {
			}

			try {
				db.close();
			} catch (Exception ignore) {
			}

		}

		return error;
	}

	/**
	 * Imports location values per post. Unlike species, an empty array returns "" before any
	 * transaction starts, which leaves the table as it was.
	 */
	private String downloadLocations() {
		String error = "";
		StringBuilder sb = new StringBuilder(100000);
		BasisdataDB db = null;

		try {
			db = new BasisdataDB(ctx).open();

			currentDownloadEntity = ctx.getString(R.string.LOCATIONS);

			handler.sendEmptyMessage(DOWNLOAD_LOCATIONS);

			String url = Constants.URL_download_locations.replace("%1", taalNaam).replace("%2", versie);

			JSONClient jsonClient = new JSONClient(url, settings.getUsername(), settings.getPassword());
			jsonClient.fetchJSON();
			while (jsonClient.parsingComplete)
				;
			JSONArray ja = jsonClient.getAll();
			aantalRegels = ja.length();
			if (aantalRegels == 0) {
				db.close();
				return "";
			}

			int j = 0;

			// beetje snellen...
			db.executesql("BEGIN TRANSACTION");

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);

				// capacity kan niet te groot zijn, dus we maken 'm maar super
				// groot
				if (sb.length() == 0) {
					sb.append("insert or replace into tbllocations(telpostid, waarde, sortering) ");

				} else {
					sb.append(" union ");
				}

				// waarde goes through F.json_escape, while telpostid and sortering use
				// F.json_veld.
				sb = sb.append(" select ").append(F.json_veld(jo, "telpostid") + ",").append(F.json_escape(jo, "waarde") + ",")
						.append(F.json_veld(jo, "sortering") + " ");
				j++;

				// transactie bijwerken met 100 nieuwe records
				if (j % 100 == 0) {
					db.executesql(sb.toString());
					sb = new StringBuilder(100000);
				}

				if (j < 10 || j % 25 == 0) {
					handler.sendEmptyMessage(j);
				}

			}

			handler.sendEmptyMessage(aantalRegels);

			// laatste toevoegen
			if (sb.length() > 0) {

				db.executesql(sb.toString());
			}

			db.executesql("END TRANSACTION");

			db.close();
		} catch (Exception ex) {
			error = String.valueOf(ex.getMessage());

			try {
				db.executesql("ROLLBACK");
			} catch (Exception ignore) {
			}

			try {
				db.close();
			} catch (Exception ignore) {
			}

		}

		return error;
	}

	/**
	 * Imports heights per post. The table is emptied inside the transaction before the inserts, so
	 * a failure rolls back to the previous rows, and an empty array never reaches the delete.
	 */
	private String downloadHeights() {
		String error = "";
		StringBuilder sb = new StringBuilder(100000);
		BasisdataDB db = null;

		try {
			db = new BasisdataDB(ctx).open();

			currentDownloadEntity = ctx.getString(R.string.HOOGTES);

			handler.sendEmptyMessage(DOWNLOAD_HEIGHTS);

			String url = Constants.URL_download_heights.replace("%1", taalNaam).replace("%2", versie);

			JSONClient jsonClient = new JSONClient(url, settings.getUsername(), settings.getPassword());
			jsonClient.fetchJSON();
			while (jsonClient.parsingComplete)
				;
			JSONArray ja = jsonClient.getAll();
			aantalRegels = ja.length();
			if (aantalRegels == 0) {
				db.close();
				return "";
			}

			int j = 0;

			// beetje snellen...
			db.executesql("BEGIN TRANSACTION");
			// Because the delete is inside the transaction, the old rows disappear only when END
			// TRANSACTION commits the new ones.
			db.executesql("delete from tblheight");

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);

				// capacity kan niet te groot zijn, dus we maken 'm maar super
				// groot
				if (sb.length() == 0) {
					// A plain insert rather than insert or replace, since the table was just
					// emptied in this transaction.
					sb.append("insert into tblheight(telpostid, waarde, sortering) ");

				} else {
					sb.append(" union ");
				}

				sb = sb.append(" select ").append(F.json_veld(jo, "telpostid") + ",").append(F.json_escape(jo, "waarde") + ",")
						.append(F.json_veld(jo, "sortering") + " ");
				j++;

				// transactie bijwerken met 100 nieuwe records
				if (j % 100 == 0) {
					db.executesql(sb.toString());
					sb = new StringBuilder(100000);
				}

				if (j < 10 || j % 25 == 0) {
					handler.sendEmptyMessage(j);
				}

			}

			handler.sendEmptyMessage(aantalRegels);

			// laatste toevoegen
			if (sb.length() > 0) {
				db.executesql(sb.toString());
			}

			db.executesql("END TRANSACTION");

			db.close();
		} catch (Exception ex) {
			error = String.valueOf(ex.getMessage());

			try {
				db.executesql("ROLLBACK");
			} catch (Exception ignore) {
			}

			try {
				db.close();
			} catch (Exception ignore) {
			}

		}

		return error;
	}

	/**
	 * Imports protocol info, replacing tblprotocolinfo as a whole within one transaction; the
	 * method does nothing when the array is empty.
	 */
	private String downloadProtocollen() {
		String error = "";
		StringBuilder sb = new StringBuilder(100000);
		BasisdataDB db = null;

		try {
			db = new BasisdataDB(ctx).open();

			currentDownloadEntity = ctx.getString(R.string.PROTOCOLLEN);

			handler.sendEmptyMessage(DOWNLOAD_PROTOCOLLEN);

			String url = Constants.URL_download_protocollen.replace("%1", taalNaam).replace("%2", versie);

			JSONClient jsonClient = new JSONClient(url, settings.getUsername(), settings.getPassword());
			jsonClient.fetchJSON();
			while (jsonClient.parsingComplete)
				;
			JSONArray ja = jsonClient.getAll();
			aantalRegels = ja.length();
			if (aantalRegels == 0) {
				db.close();
				return "";
			}

			int j = 0;

			// beetje snellen...
			db.executesql("BEGIN TRANSACTION");
			// As with heights, the old rows are removed only if the whole import commits.
			db.executesql("delete from tblprotocolinfo");

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);

				// capacity kan niet te groot zijn, dus we maken 'm maar super
				// groot
				if (sb.length() == 0) {
					sb.append("insert or replace into tblprotocolinfo(id, protocolid, veld, waarde, tekst, sortering) ");

				} else {
					sb.append(" union ");
				}

				// Six values per row, in the insert column order: id, protocolid, veld, waarde,
				// tekst, sortering.
				sb = sb.append(" select ").append(F.json_veld(jo, "id") + ",").append(F.json_veld(jo, "protocolid") + ",")
						.append(F.json_escape(jo, "veld") + ",").append(F.json_escape(jo, "waarde") + ",")
						.append(F.json_escape(jo, "tekst") + ",").append(F.json_veld(jo, "sortering") + " ");
				j++;

				// transactie bijwerken met 100 nieuwe records
				if (j % 100 == 0) {
					db.executesql(sb.toString());
					sb = new StringBuilder(100000);
				}

				if (j < 10 || j % 25 == 0) {
					handler.sendEmptyMessage(j);
				}

			}

			handler.sendEmptyMessage(aantalRegels);

			// laatste toevoegen
			if (sb.length() > 0) {
				db.executesql(sb.toString());
			}

			db.executesql("END TRANSACTION");

			db.close();
		} catch (Exception ex) {
			error = String.valueOf(ex.getMessage());

			try {
				db.executesql("ROLLBACK");
			} catch (Exception ignore) {
			}

			try {
				db.close();
			} catch (Exception ignore) {
			}

		}

		return error;
	}

	/**
	 * Imports species per protocol, replacing tblprotocolspecies as a whole within one
	 * transaction; the method does nothing when the array is empty.
	 */
	private String downloadProtocolSoorten() {
		String error = "";
		StringBuilder sb = new StringBuilder(100000);
		BasisdataDB db = null;

		try {
			db = new BasisdataDB(ctx).open();

			currentDownloadEntity = ctx.getString(R.string.PROTOCOLSOORTEN);

			handler.sendEmptyMessage(DOWNLOAD_PROTOCOLSOORTEN);

			String url = Constants.URL_download_protocolspecies.replace("%1", taalNaam).replace("%2", versie);

			JSONClient jsonClient = new JSONClient(url, settings.getUsername(), settings.getPassword());
			jsonClient.fetchJSON();
			while (jsonClient.parsingComplete)
				;
			JSONArray ja = jsonClient.getAll();
			aantalRegels = ja.length();
			if (aantalRegels == 0) {
				db.close();
				return "";
			}

			int j = 0;

			// beetje snellen...
			db.executesql("BEGIN TRANSACTION");
			db.executesql("delete from tblprotocolspecies");

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);

				// capacity kan niet te groot zijn, dus we maken 'm maar super
				// groot
				if (sb.length() == 0) {
					sb.append("insert or replace into tblprotocolspecies( protocolid, soortid, geslacht, leeftijd, kleed) ");

				} else {
					sb.append(" union ");
				}

				// Values follow the insert column order: protocolid, soortid, geslacht, leeftijd,
				// kleed.
				sb = sb.append(" select ").append(F.json_veld(jo, "protocolid") + ",").append(F.json_veld(jo, "soortid") + ",")
						.append(F.json_escape(jo, "geslacht") + ",").append(F.json_escape(jo, "leeftijd") + ",")
						.append(F.json_escape(jo, "kleed") + " ");
				j++;

				// transactie bijwerken met 100 nieuwe records
				if (j % 100 == 0) {
					db.executesql(sb.toString());
					sb = new StringBuilder(100000);
				}

				if (j < 10 || j % 25 == 0) {
					handler.sendEmptyMessage(j);
				}

			}

			handler.sendEmptyMessage(aantalRegels);

			// laatste toevoegen
			if (sb.length() > 0) {
				db.executesql(sb.toString());
			}

			db.executesql("END TRANSACTION");

			db.close();
		} catch (Exception ex) {
			error = String.valueOf(ex.getMessage());

			try {
				db.executesql("ROLLBACK");
			} catch (Exception ignore) {
			}

			try {
				db.close();
			} catch (Exception ignore) {
			}

		}

		return error;
	}

	/**
	 * Imports the language list from a fixed URL with no language or version substitution. It
	 * posts no progress, neither setting currentDownloadEntity nor sending counts.
	 */
	private String downloadTalen() {
		String error = "";
		StringBuilder sb = new StringBuilder(100000);
		BasisdataDB db = null;

		try {
			db = new BasisdataDB(ctx).open();

			String url = Constants.URL_download_talen;
			JSONClient jsonClient = new JSONClient(url, settings.getUsername(), settings.getPassword());
			jsonClient.fetchJSON();
			while (jsonClient.parsingComplete)
				;
			JSONArray ja = jsonClient.getAll();
			// This local Integer shadows the field, so the handler's total still holds the
			// previous entity's count.
			Integer aantalRegels = ja.length();

			if (aantalRegels == 0) {
				db.close();
				return "";
			}

			int j = 0;

			// beetje snellen...
			db.executesql("BEGIN TRANSACTION");

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);

				// capacity kan niet te groot zijn, dus we maken 'm maar super
				// groot
				if (sb.length() == 0) {
					// folder is the column the spinner listener reads into taalNaam.
					sb.append("insert or replace into tbltaal(taalid, omschrijving, vlagkey, folder) ");

				} else {
					sb.append(" union ");
				}

				sb = sb.append(" select ").append(F.json_veld(jo, "taalid") + ",").append(F.json_escape(jo, "omschrijving") + ",")
						.append(F.json_escape(jo, "vlagkey") + ",").append(F.json_escape(jo, "folder") + " ");
				j++;

				// transactie bijwerken met 100 nieuwe records
				if (j % 100 == 0) {
					db.executesql(sb.toString());
					sb = new StringBuilder(100000);
				}

			}

			// laatste toevoegen
			if (sb.length() > 0) {
				db.executesql(sb.toString());
			}

			db.executesql("END TRANSACTION");
			db.close();
		} catch (Exception ex) {
			error = String.valueOf(ex.getMessage());

			try {
				db.executesql("ROLLBACK");
			} catch (Exception ignore) {
			}

			try {
				db.close();
			} catch (Exception ignore) {
			}

		}

		return error;
	}

	/**
	 * Imports counting posts; this is the first entity fetched after BasisdataDB.delete runs.
	 */
	private String downloadTelposten() {
		StringBuilder sb = new StringBuilder(100000);
		BasisdataDB db = null;
		String error = "";

		try {
			db = new BasisdataDB(ctx).open();

			currentDownloadEntity = ctx.getString(R.string.TELPOSTEN);

			handler.sendEmptyMessage(DOWNLOAD_TELPOSTEN);

			String url = Constants.URL_download_telposten.replace("%1", taalNaam).replace("%2", versie);

			JSONClient jsonClient = new JSONClient(url, settings.getUsername(), settings.getPassword());
			jsonClient.fetchJSON();
			while (jsonClient.parsingComplete)
				;
			JSONArray ja = jsonClient.getAll();
			aantalRegels = ja.length();
			int j = 0;

			// beetje snellen...
			db.executesql("BEGIN TRANSACTION");

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);

				// capacity kan niet te groot zijn, dus we maken 'm maar super
				// groot
				if (sb.length() == 0) {
					sb.append("insert or replace into tbltelpost(telpostid, telpostnaam,r1,r2,typetelpost,protocolid) ");
				} else {
					sb.append(" union ");
				}

				// Values follow the insert column order. The last value has no trailing separator,
				// and the next " union " begins with its own space.
				sb.append(" select ");
				sb.append(F.json_veld(jo, "telpostid") + ",");
				sb.append(F.json_escape(jo, "telpostnaam") + ",");
				sb.append(F.json_escape(jo, "r1") + ",");
				sb.append(F.json_escape(jo, "r2") + ",");
				sb.append(F.json_veld(jo, "typetelpost") + ",");
				sb.append(F.json_veld(jo, "protocolid"));

				j++;

				// transactie bijwerken met 100 nieuwe records
				if (j % 100 == 0) {
					db.executesql(sb.toString());
					sb = new StringBuilder(100000);
				}

				if (j < 10 || j % 25 == 0) {
					handler.sendEmptyMessage(j);
				}
			}

			handler.sendEmptyMessage(aantalRegels);

			// laatste toevoegen
			if (sb.length() > 0) {
				// The final batch's SQL is passed to F.LogE before it is executed.
				F.LogE(ctx, "SQL telposten", sb.toString());

				db.executesql(sb.toString());
			}

			db.executesql("END TRANSACTION");

			db.close();
		} catch (Exception ex) {
			error = String.valueOf(ex.getMessage());

			try {
				db.executesql("ROLLBACK");
			} catch (Exception ignore) {
			}

			try {
				db.close();
			} catch (Exception ignore) {
			}

		}

		return error;
	}

	/**
	 * Imports text codes per language with the batched insert pattern.
	 */
	private String downloadCodes() {
		StringBuilder sb = new StringBuilder(100000);
		BasisdataDB db = null;
		String error = "";

		try {
			db = new BasisdataDB(ctx).open();

			currentDownloadEntity = ctx.getString(R.string.CODES);

			handler.sendEmptyMessage(DOWNLOAD_CODES);

			String url = Constants.URL_download_codes.replace("%1", taalNaam).replace("%2", versie);

			JSONClient jsonClient = new JSONClient(url, settings.getUsername(), settings.getPassword());
			jsonClient.fetchJSON();
			while (jsonClient.parsingComplete)
				;
			JSONArray ja = jsonClient.getAll();
			aantalRegels = ja.length();
			int j = 0;

			// beetje snellen...
			db.executesql("BEGIN TRANSACTION");

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);

				// capacity kan niet te groot zijn, dus we maken 'm maar super
				// groot
				if (sb.length() == 0) {
					sb.append("insert or replace into tblcodes(tekstkey, veld, waarde, taalid, tekst, sortering) ");

				} else {
					sb.append(" union ");
				}

				sb = sb.append(" select ").append(F.json_escape(jo, "tekstkey") + ",").append(F.json_escape(jo, "veld") + ",")
						.append(F.json_escape(jo, "waarde") + ",").append(F.json_veld(jo, "taalid") + ",")
						.append(F.json_escape(jo, "tekst") + ",").append(F.json_veld(jo, "sortering"));

				// transactie bijwerken met 100 nieuwe records
				if (j % 100 == 0) {
					// The test runs before j is incremented, so the first row is executed on its
					// own, then every following 100. Example with 250 rows: the loop runs
					// statements of 1, 100 and 100 rows, and 49 rows are executed after it.
					db.executesql(sb.toString());
					sb = new StringBuilder(100000);
				}

				// Incremented after the flush test, so the progress values still run 1, 2, 3 and
				// so on, as in the other methods.
				j++;

				if (j < 10 || j % 25 == 0) {
					handler.sendEmptyMessage(j);
				}
			}

			handler.sendEmptyMessage(aantalRegels);

			// laatste toevoegen
			if (sb.length() > 0) {
				db.executesql(sb.toString());
			}

			db.executesql("END TRANSACTION");

			db.close();
		} catch (Exception ex) {
			error = String.valueOf(ex.getMessage());

			try {
				db.executesql("ROLLBACK");
			} catch (Exception ignore) {
			}

			try {
				db.close();
			} catch (Exception ignore) {
			}

		}

		return error;

	}

	/**
	 * Imports questions and their answers into two tables from one JSON array, where each question
	 * carries an antwoorden array. Questions and answers use separate builders and separate
	 * counters, all within one transaction.
	 */
	private String downloadExtraVragen() {
		StringBuilder sb = new StringBuilder(100000);
		StringBuilder sbAntwoorden = new StringBuilder(100000);
		BasisdataDB db = null;
		String error = "";

		try {
			db = new BasisdataDB(ctx).open();

			currentDownloadEntity = ctx.getString(R.string.EXTRA_VRAGEN);

			handler.sendEmptyMessage(DOWNLOAD_EXTRA_VRAGEN);

			String url = Constants.URL_download_extra_vragen.replace("%1", taalNaam).replace("%2", versie);

			JSONClient jsonClient = new JSONClient(url, settings.getUsername(), settings.getPassword());
			jsonClient.fetchJSON();
			while (jsonClient.parsingComplete)
				;
			JSONArray ja = jsonClient.getAll();
			aantalRegels = ja.length();
			int j = 0;
			int k = 0;

			// beetje snellen...
			db.executesql("BEGIN TRANSACTION");

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);

				// capacity kan niet te groot zijn, dus we maken 'm maar super
				// groot
				if (sb.length() == 0) {
					sb.append("insert or replace into extra_vragen(vraagid, nivo, telpostid, vraag, inputtype, min, max, verplicht, sortering) ");

				} else {
					sb.append(" union ");
				}

				// nivo is written as the constant 1 for every question, and likewise for every
				// answer below.
				sb = sb.append(" select ").append(F.json_veld(jo, "vraagid") + ",1,").append(F.json_veld(jo, "telpostid") + ",")
						.append(F.json_escape(jo, "vraag") + ",")
						.append(F.json_escape(jo, "inputtype") + ",").append(F.json_escape(jo, "min") + ",")
						.append(F.json_escape(jo, "max") + ",")
						.append(F.json_escape(jo, "verplicht") + ",").append(F.json_escape(jo, "sortering"));

				// getJSONArray throws when a question has no antwoorden, which aborts this entity
				// and rolls back both tables.
				JSONArray jaAntwoorden = jo.getJSONArray("antwoorden");

				for (int m = 0; m < jaAntwoorden.length(); m++) {
					JSONObject joAntwoord = jaAntwoorden.getJSONObject(m);

					if (sbAntwoorden.length() == 0) {
						sbAntwoorden.append("insert or replace into extra_antwoorden(vraagid, nivo, waarde, tekst, sortering) ");

					} else {
						sbAntwoorden.append(" union ");
					}

					sbAntwoorden = sbAntwoorden.append(" select ").append(F.json_veld(joAntwoord, "vraagid") + ",1,")
							.append(F.json_escape(joAntwoord, "waarde") + ",").append(F.json_escape(joAntwoord, "tekst") + ",")
							.append(F.json_escape(joAntwoord, "sortering"));

					// transactie bijwerken met 100 nieuwe records
					if (k % 100 == 0) {
						// As in downloadCodes, the check comes before k is incremented, so the
						// first answer overall runs alone and then every next 100 answers, counted
						// across all questions.
						db.executesql(sbAntwoorden.toString());
						sbAntwoorden = new StringBuilder(100000);
					}

					k++;

				}

				// transactie bijwerken met 100 nieuwe records
				if (j % 100 == 0) {
					// The same ordering applies to questions through j.
					db.executesql(sb.toString());
					sb = new StringBuilder(100000);
				}

				j++;

				if (j < 10 || j % 25 == 0) {
					handler.sendEmptyMessage(j);
				}
			}

			handler.sendEmptyMessage(aantalRegels);

			// laatste toevoegen
			if (sb.length() > 0) {
				// Leftover questions run before leftover answers, and both commit together at END
				// TRANSACTION.
				db.executesql(sb.toString());
			}

			// laatste toevoegen
			if (sbAntwoorden.length() > 0) {
				db.executesql(sbAntwoorden.toString());
			}

			db.executesql("END TRANSACTION");

			db.close();
		} catch (Exception ex) {
			error = String.valueOf(ex.getMessage());

			try {
				db.executesql("ROLLBACK");
			} catch (Exception ignore) {
			}

			try {
				db.close();
			} catch (Exception ignore) {
			}

		}

		return error;

	}

	/**
	 * Selects the spinner row whose column veld, read as text from that row's cursor, equals
	 * curValue; when curValue is null or no row matches, row 0 is selected. Example: curValue "3"
	 * with taalid values 1, 3, 5 selects position 1.
	 */
	private void setSpinnerSA(String curValue, Spinner sp, String veld) {
		String s = "";
		int selected = 0;

		if (curValue == null) {
			sp.setSelection(0);
		} else {
			for (int i = 0; i < sp.getCount(); i++) {

				Cursor c = (Cursor) sp.getItemAtPosition(i);
				s = c.getString(c.getColumnIndex(veld)).toString();
				if (s.equals(curValue)) {
					selected = i;
					// The first match wins.
					break;
				}
			}
			sp.setSelection(selected);
		}
	}

}
