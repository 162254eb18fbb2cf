/*
 * Static helpers used across the app: unit conversion, connectivity and language lookup, logging,
 * dialogs, hashing, SQL filter building, login, value parsing and cursor-to-JSON conversion.
 * Logging and folder helpers form one chain: LogD and LogE go through LogX, which in test mode
 * calls debugLog, which writes into a folder from getDir, built on getCydetoDir and the storage
 * path from Instellingen. Test mode is decided on every call by isTestVersion, from the package
 * version name and a marker file. setLoginok combines htmlEncode, JSONClient and Instellingen to
 * check credentials and store the account data the server returns.
 */
package org.cydeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.cydeto.data.JSONutils;
import org.cydeto.database.BasisdataDB;
import org.cydeto.instellingen.Instellingen;

public class F {

	/**
	 * Uses the system display metrics, not an activity's, and truncates the result: 3 dp at
	 * density 1.5 gives 4.5, returned as 4.
	 */
	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		int px = (int) (dp * displayMetrics.density);
		return px;
	}

	/**
	 * The inverse of dpToPx, and it also truncates: 5 px at density 2.0 gives 2.
	 */
	public static int pxToDp(int px) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		int dp = (int) (px / displayMetrics.density);
		return dp;
	}

	/**
	 * True only when an active network exists and reports itself connected; it does not check that
	 * the internet can actually be reached.
	 */
	public static boolean isOnline(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Looks up the id for the default locale's language code, such as en, in BasisdataDB, and
	 * opens and closes the database on every call.
	 */
	public static int TaalId(Context c) {
		String Taal = Locale.getDefault().getLanguage();
		BasisdataDB bdb = new BasisdataDB(c).open();
		int taalid = bdb.getTaalid(Taal);
		bdb.close();
		return taalid;
	}

	public static void LogD(Context c, String s) {
		LogX(c, "Cydeto", s, "D");
	}

	public static void LogD(Context c, String sCategory, String s) {
		LogX(c, sCategory, s, "D");
	}

	public static void LogE(Context c, String s) {
		LogX(c, "Cydeto", s, "E");
	}

	public static void LogE(Context c, String sCategory, String s) {
		LogX(c, sCategory, s, "E");
	}

	/**
	 * Every LogD and LogE ends here, with the category Cydeto unless another is given. Any
	 * exception, including one from the package info lookup, is swallowed, so logging never breaks
	 * the caller.
	 */
	private static void LogX(Context c, String sCat, String s, String type) {
		// always logs to logcat; extra logging only if the version indicates test mode
		// (has a character in the version name)
		try {
			PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			String version = pInfo.versionName;
			Log.e(sCat, s);
			if (isTestVersion(c, version)) {
				if (type.equals("E"))
					Log.e(sCat, s);
				if (type.equals("D"))
					Log.d(sCat, s);
				// In test mode the message also goes to the daily debug file, prefixed with its
				// category.
				debugLog(c, sCat + " : " + s);
			}
		} catch (Exception ee) {

		}
	}

	/**
	 * Test mode holds when the test-device marker file exists or when the version name contains a
	 * lowercase ASCII letter: 1.8.16 is not a test version, but 1.8.16b is.
	 */
	private static boolean isTestVersion(Context c, String version) {
		boolean testversion = isTestAndroid(c);
		if (!testversion) {
			for (int i = 0; i < version.length(); i++) {
				char ch = version.charAt(i);
				if (ch >= 'a' && ch <= 'z') {
					testversion = true;
					break;
				}
			}
		}
		return testversion;
	}

	public static boolean isTestAndroid(Context c) {
		// The marker is a file named cydeto.testdevice placed directly in the cydeto folder.
		String fname = getCydetoDir(c) + "/cydeto.testdevice";
		File f = new File(fname);
		return f.exists();
	}

	public static String getCydetoDir(Context c) {
		// The value from getSDCard is joined with no separator, so it must already end in one.
		// Missing folders are created, and the result of mkdirs is not checked.
		File f = new File(getSDcardDir(c) + "cydeto/");
		if (!f.exists())
			f.mkdirs();

		String mapnaam = f.getAbsolutePath();
		// Guarantees a trailing slash, so callers can append file or folder names directly.
		if (!mapnaam.endsWith("/"))
			mapnaam = mapnaam + "/";
		return mapnaam;
	}

	public static String getSDcardDir(Context c) {
		String bp;
		Instellingen i;
		i = new Instellingen(c);

		bp = i.getSDCard();
		return bp;
	}

	/**
	 * Fixes the activity in its current portrait or landscape orientation; any other configuration
	 * value leaves the request unchanged.
	 */
	public static void lockOrientation(Activity c) {
		int currentOrientation = c.getResources().getConfiguration().orientation;
		switch (currentOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			c.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			c.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}

	public static void debugLog(Context c, int i) {
		debugLog(c, Integer.toString(i));
	}

	public static void debugLog(Context c, String s) {
		debugLog(c, s, false);
	}

	/**
	 * Always writes to logcat; the line is added to the file only when altijd is true or the app
	 * is in test mode.
	 */
	public static void debugLog(Context c, String s, boolean altijd) {
		Log.e("Cydeto", s);

		// write to the daily log file when forced or in test mode
		try {
			PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			String version = pInfo.versionName;
			if (altijd || isTestVersion(c, version)) {
				String s_Datum = Constants.df.format(vandaag());
				String s_tijd = Constants.tf.format(vandaag());
				// There is one file per day, named debug_ plus the yyyy-MM-dd date, in the log
				// subfolder; each line holds the version, the HH:mm time and the message.
				String fName = getDir(c, "log") + "debug_" + s_Datum + ".txt";
				try {
					// The file is opened in append mode, so earlier lines from the same day are
					// kept.
					FileWriter out = new FileWriter(fName, true);
					out.append(version + " " + s_tijd + " " + s + "\n");
					out.close();
				} catch (IOException ee) {
					Log.e("Test Logging", String.valueOf(ee.getMessage()));
				}
			}
		} catch (Exception e) {

		}
	}

	public static Date vandaag() {
		return new Date(System.currentTimeMillis());
	}

	/**
	 * Works like getCydetoDir, but for a subfolder named ptype, which is created on demand and
	 * returned with a trailing slash.
	 */
	public static String getDir(Context c, String ptype) {
		File f = new File(getCydetoDir(c) + ptype + "/");
		if (!f.exists())
			f.mkdirs();

		String mapnaam = f.getAbsolutePath();
		if (!mapnaam.endsWith("/"))
			mapnaam = mapnaam + "/";
		return mapnaam;
	}

	/**
	 * Shows a modal alert that can only be closed with its OK button, because it is not
	 * cancelable.
	 */
	public static void notifyDialog(Context context, String titel, String message) {
		new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(titel).setMessage(message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int which) {
			}
		}).setCancelable(false).show();
	}

	public static void notifyDialogToIntent(final Context context, final String message, final String onderwerp) {
		new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(message).setMessage(onderwerp).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int which) {
			}
		}).setCancelable(false).show();
	}

	public static void trustEveryone() {
	}

	public static final int IC_ALERT = android.R.drawable.ic_dialog_alert;
	public static final int IC_INFO = android.R.drawable.ic_dialog_info;

	/**
	 * Returns the hex MD5 of the text, encoded with the platform default charset. A BigInteger
	 * with signum 1 keeps the value positive, and %032X pads it back to 32 digits when it has
	 * leading zeros. Returns an empty string only when MD5 is unavailable.
	 */
	public static String md5(String in) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(in.getBytes());
			byte[] a = digest.digest();
			BigInteger bi = new BigInteger(1, a);
			String hex = String.format("%1$032X", bi).toLowerCase(Locale.US);
			return hex;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Builds a WHERE clause that matches searchvield with LIKE. Single quotes in query are
	 * doubled, searchvield is inserted as given, and only_begins must not be null because it is
	 * unboxed.
	 */
	public static String filterQuery(String query, String searchvield, Boolean only_begins) {
		String sql = "";
		if (query != null && query.length() > 0) {
			// escape quotes so the search text stays inside the LIKE literal
			query = query.replace("'", "''");
			if (query.contains(" ")) {
				// Each space becomes a % wildcard followed by a separator slot, so other text may
				// come between the words.
				query = query.replace(" ", "% ");
				// get positions of the spaces in query
				List<Integer> posities = new ArrayList<Integer>();
				for (int x = 0; x < query.length(); x++) {
					if (query.substring(x, x + 1).equals(" ")) {
						posities.add(x);
					}
				}
				// make all possibilities of ' ' or '-' at the space positions,
				// combined with OR
				StringBuilder combi_all = new StringBuilder();
				StringBuilder this_combi = new StringBuilder(query);
				// With n spaces there are 2^n patterns, one for each choice of space or dash at
				// each slot. For example, grey heron with only_begins true and field naam puts a
				// slot at index 5 of grey% heron: p 0 gives naam LIKE 'grey%-heron%', p 1 gives
				// naam LIKE 'grey% heron%', and the two are joined with OR.
				for (int p = 0; p < Math.pow(2, posities.size()); p++) {
					// get binary representation of p, one digit per space position
					String binary = String.format("%" + posities.size() + "s", Integer.toBinaryString(p)).replace(' ', '0');
					for (int bin_index = 0; bin_index < binary.length(); bin_index++) {
						if (binary.substring(bin_index, bin_index + 1).equals("1")) {
							this_combi.setCharAt(posities.get(bin_index), ' ');
						} else {
							this_combi.setCharAt(posities.get(bin_index), '-');
						}
					}

					if (p > 0) {
						combi_all.append(" OR ");
					}
					combi_all.append("(" + searchvield + " LIKE '");
					combi_all.append(this_combi.toString());
					combi_all.append("%" + "') ");
					// When only_begins is false, each pattern may also start after a space, which
					// matches a later word in the field.
					if (!only_begins) {
						combi_all.append(" OR ");
						combi_all.append("(" + searchvield + " LIKE '% ");
						combi_all.append(this_combi.toString());
						combi_all.append("%" + "') ");
					}
				}
				sql = " WHERE (" + combi_all.toString() + ")";
			} else {
				// With no spaces a single LIKE is used, anchored at the start only when
				// only_begins is true.
				sql = sql + " WHERE " + searchvield + " LIKE '";
				sql = sql + (only_begins ? "" : "%") + query + "%'";
			}
		} else {
			// all!!
			sql = sql + " WHERE 1=1 ";
		}

		return sql;

	}

	/**
	 * Sends the html-encoded user name and the unchanged password as query parameters, then reads
	 * the JSON array from JSONClient. Each element overwrites the result, so the last one decides.
	 * An OK message also stores the userid, the encoded user name, the fullname, the password from
	 * the response and the login flag in Instellingen. Any exception gives false.
	 */
	public static boolean setLoginok(Context context, String username, String password, String tellingLoginURl) {
		String loginString = "OK";
		String urlString;
		JSONClient jc;

		username = htmlEncode(username);
		urlString = tellingLoginURl + "?naam=" + username + "&ww=" + password;
		try {
			jc = new JSONClient(urlString, "", "");
			jc.fetchJSONthread();
			while (jc.parsingComplete)
				;
			JSONArray jArray = jc.getAll();
			loginString = "FOUT";
			for (int count = 0; count < jArray.length(); count++) {
				JSONObject jo;
				try {
					jo = jArray.getJSONObject(count);
					if (jo.get("message").toString().startsWith("OK")) {
						Log.v("Response goed = ", jo.get("message").toString());
						loginString = "OK";
						Instellingen instellingen = new Instellingen(context);
						instellingen.setUserid(jo.get("userid").toString());
						instellingen.setUsername(username);
						instellingen.setFullname(jo.get("fullname").toString());
						instellingen.setPassword(jo.get("password").toString());
						instellingen.setLoginok(loginString);
					} else {
						loginString = "FOUT";
						Log.v("Response fout NOK?? = ", jo.get("message").toString());
					}
				} catch (JSONException e) {
					loginString = "FOUT";
					Log.v("Response 99 = ", "fout");
				}
			}
		} catch (Exception e) {
			loginString = "FOUT";
			Log.v("Response 99 = ", "fout");
		}
		return loginString.equals("OK");
	}

	/**
	 * Space, & and = are percent-encoded first, so the later HTML escaping creates no entity for
	 * an original ampersand: a b&c becomes a%20b%26c.
	 */
	public static String htmlEncode(String string) {
		String encoded = string.replace(" ", "%20");
		encoded = encoded.replace("&", "%26");
		encoded = encoded.replace("=", "%3D");
		encoded = TextUtils.htmlEncode(encoded);
		return encoded;
	}

	/**
	 * Left-pads with zeros up to digits characters and returns longer numbers whole: (7, 3) gives
	 * 007 and (1234, 3) gives 1234.
	 */
	public static String paddedZeros(int i, int digits) {
		String id_padded = Integer.toString(i);
		while (id_padded.length() < digits) {
			id_padded = "0" + id_padded;
		}
		return id_padded;
	}

	/**
	 * Both null and false map to 0.
	 */
	public static Integer Bool2Int(Boolean b) {
		return b == null ? 0 : b ? 1 : 0;
	}

	public static String json_escape(JSONObject data, String veld) {
		return DatabaseUtils.sqlEscapeString(JSONutils.getJSONString(data, veld));
	}

	public static String json_veld(JSONObject data, String veld) {
		return JSONutils.getJSONString(data, veld);
	}

	/**
	 * Trims before parsing, so ' 12 ' gives 12; null, empty or non-numeric text gives 0.
	 */
	public static int toIntSafe(String s) {
		int i = 0;
		try {
			i = Integer.parseInt(s.trim());
		} catch (Exception ee) {
			// not a number: 0
		}
		return i;
	}

	/**
	 * Shows + instead of 0 when plus is 1; both arguments are unboxed, so neither may be null.
	 */
	public static String AantalOfPlus(Integer aantal, Integer plus) {
		String tekst = String.valueOf(aantal);
		if (aantal == 0 && plus == 1) {
			tekst = "+";
		}
		return tekst;
	}

	/**
	 * A non-zero number comes back trimmed and 0 gives 0; text that cannot be parsed gives + if it
	 * contains +, as 3+ does, and 0 otherwise.
	 */
	public static String IntPlus(String s) {
		int iResult;
		String aantal = "0";
		try {
			iResult = Integer.parseInt(s.trim());
			if (iResult != 0) {
				aantal = s.trim();
			} else {
				aantal = "0";
			}
		} catch (Exception e) {
			if (s.indexOf('+') > -1) {
				aantal = "+";
			} else {
				aantal = "0";
			}
		}
		return aantal;
	}

	/**
	 * Expects hours:minutes and sets them on today's local date, keeping the current seconds and
	 * milliseconds, then returns epoch seconds. A value with no colon throws.
	 */
	public static int TimetoInt(String tijd) {
		String tijdarray[] = tijd.split(":");

		Date tijdDate = new Date(System.currentTimeMillis()); // convert to date
		tijdDate.setHours(F.toIntSafe(tijdarray[0]));
		tijdDate.setMinutes(F.toIntSafe(tijdarray[1]));

		return (int) (tijdDate.getTime() / 1000);
	}

	public static int DateTimetoInt(String datum, String tijd) {
		Date date = null;
		// The single M accepts the month with or without a leading zero.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-dd HH:mm");
		try {
			date = format.parse(datum + " " + tijd);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return (int) (date.getTime() / 1000);
	}

	/**
	 * Reads from the first row to the end and leaves the cursor after the last row. Each value is
	 * stored as a string, and SQL NULL becomes an empty string. With addTimezone, each row also
	 * gets the device's default time zone id under timezoneid.
	 */
	public static JSONArray jsonfromCursor(Cursor c, Boolean addTimezone) {
		JSONArray resultSet = new JSONArray();
		JSONObject rowObject;
		c.moveToFirst();
		while (!c.isAfterLast()) {
			int totalColumn = c.getColumnCount();
			rowObject = new JSONObject();
			for (int i = 0; i < totalColumn; i++) {
				if (c.getColumnName(i) != null) {
					try {
						if (c.getString(i) != null) {
							rowObject.put(c.getColumnName(i), c.getString(i));
						} else {
							rowObject.put(c.getColumnName(i), "");
						}
					} catch (Exception e) {
						Log.d("TAG_NAME", e.getMessage());
					}
				}
			}
			if (addTimezone) {
				try {
					rowObject.put("timezoneid", TimeZone.getDefault().getID());
				} catch (Exception e) {
					Log.d("TAG_NAME", e.getMessage());
				}
			}
			resultSet.put(rowObject);
			c.moveToNext();
		}
		return resultSet;
	}

	/**
	 * Resolves a resource id from the colour's field name in R.color through reflection; an
	 * unknown name returns 0.
	 */
	public static int getColorByName(String colorName) {
		int id = 0;
		try {

			id = R.color.class.getField(colorName).getInt(null);

		} catch (Exception e) {
			e.printStackTrace();

		}

		return id;
	}

	/**
	 * Draws icoon as text in the icomoon.ttf asset font on a rectangle, with ressoort as the font
	 * size; the text and the fill both take the colour named by profielstyle.
	 */
	public static Drawable makeDrawable(Context context, AssetManager assets, Integer ressoort, String icoon, String profielstyle) {
		return TextDrawable.builder().beginConfig().textColor(context.getResources().getColor(getColorByName(profielstyle))).useFont(Typeface.createFromAsset(assets, "icomoon.ttf")).fontSize(ressoort)
				.endConfig().buildRect(icoon, context.getResources().getColor(getColorByName(profielstyle)));
	}

	/**
	 * Unlike dpToPx, uses the activity's display metrics; the float result is truncated.
	 */
	public static int toPixels(Activity act, Integer dps) {
		Resources r = act.getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
		return px;
	}

}
