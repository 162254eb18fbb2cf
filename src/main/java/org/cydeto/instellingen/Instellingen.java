/*
 * Reads and writes the app's settings in one private SharedPreferences file. Most keys and
 * defaults come from string resources; the account values use fixed literal keys. Getters pass the
 * resource default straight to SharedPreferences, so a missing key yields the resource value.
 * Numeric settings are stored as text and parsed on every read. Each setter commits synchronously
 * before it returns.
 */
package org.cydeto.instellingen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.cydeto.R;

public class Instellingen {

	/**
	 * Opened once in the constructor and shared by every getter and setter, so they all read the
	 * same preference file.
	 */
	private SharedPreferences settings;
	private Context ctx;

	public Instellingen(Context ctx) {
		settings = ctx.getSharedPreferences("org.cydeto_preferences", Context.MODE_PRIVATE);
		this.ctx = ctx;
	}

	/**
	 * Resolves resource text such as a key name or default. The public overload taking a String
	 * reads a stored setting instead; Java picks between them by the argument type.
	 */
	private String getString(int resourceid) {
		return ctx.getString(resourceid);
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so any other resource
	 * text becomes false.
	 */
	private boolean getBool(int resource) {
		return Boolean.parseBoolean(ctx.getString(resource));
	}

	public String getSDCard() {
		String sd = "";
		// Any exception from the read is swallowed and leaves sd as "", which then falls through
		// to the external storage branch.
		try {
			sd = settings.getString(getString(R.string.sdcard_key),
					getString(R.string.sdcard_def));
		} catch (Exception ex) {

		}
		// geen pad ingesteld: gebruik de externe opslag en bewaar die
		if (sd.equals("")) {
			sd = Environment.getExternalStorageDirectory().getAbsolutePath();
			// Stores the path without the trailing slash, so later reads take the normal branch
			// and have the slash added again.
			setSDCard(sd);
		}
		// A path such as "/storage/emulated/0" comes back as "/storage/emulated/0/", so callers
		// can append a file name directly.
		if (!sd.endsWith("/"))
			sd = sd + "/";
		return sd;
	}

	public boolean contains(String key) {
		return settings.contains(key);
	}

	public String getFullName() {
		return settings.getString("fullname_key", "");
	}

	public void setSDCard(String sd) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getString(R.string.sdcard_key), sd);
		editor.commit();
	}

	/**
	 * Returns "" when the key is absent, not a resource default.
	 */
	public String getString(String settingname) {
		return settings.getString(settingname, "");
	}

	public String getUsername() {
		// The default is the literal text "username_def", not a resource value, so an unset
		// username reads as that word.
		return settings.getString("username_key", "username_def");
	}

	public void setFullname(String fullname) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("fullname_key", fullname);
		editor.commit();
	}

	public void setUsername(String username) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username_key", username);
		editor.commit();
	}

	public void setUserid(String userid) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("userid_key", userid);
		editor.commit();
	}

	public String getPassword() {
		// The default is the literal text "password_def" when nothing is stored.
		return settings.getString("password_key", "password_def");
	}

	public void setPassword(String password) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("password_key", password);
		editor.commit();
	}

	public void setLoginok(String loginok) {
		SharedPreferences.Editor editor = settings.edit();
		// Stored as a string under a fixed literal key; contains("loginsuccessKey") can test
		// whether it was ever set.
		String loginsuccessKey = "loginsuccessKey";
		editor.putString(loginsuccessKey, loginok);
		editor.commit();
	}

	public Integer getFontsizeBtn() {
		// The value is stored as text, for example "14" gives 14; non-numeric text makes
		// Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(settings.getString(
				getString(R.string.btn_fontsize_key),
				getString(R.string.btn_fontsize_def)));
	}

	public String getDefaultObservers() {
		return settings.getString(getString(R.string.def_observers_key),
				getString(R.string.def_observers_def));
	}

	public String getDefaultCounttype() {
		return settings.getString(getString(R.string.def_counttype_key),
				getString(R.string.def_counttype_def));
	}

	public String getDefaultTelpost() {
		return settings.getString(getString(R.string.def_telpost_key),
				getString(R.string.def_telpost_def));
	}

	public boolean allDirections() {
		return settings.getBoolean(getString(R.string.def_directions_key),
				getBool(R.bool.def_directions_def));
	}

	public boolean reuseDirections() {
		return settings.getBoolean(
				getString(R.string.remember_directions_key),
				getBool(R.bool.remember_directions_def));
	}

	public boolean useSightingdirections() {
		return settings.getBoolean(
				getString(R.string.use_sighting_direction_key),
				getBool(R.bool.use_sighting_direction_def));
	}

	public boolean useGroup() {
		return settings.getBoolean(getString(R.string.use_group_key),
				getBool(R.bool.use_group_def));
	}

	public boolean useLatin() {
		return settings.getBoolean(getString(R.string.def_use_latin_key),
				getBool(R.bool.def_use_latin_def));
	}

	public boolean autoupload() {
		return settings.getBoolean(getString(R.string.def_autoupload_key),
				getBool(R.bool.def_autoupload_def));
	}

	public Float getformaatknoppenbalk() {
		// Parsed from stored text, so "1.5" gives 1.5f; unparsable text throws
		// NumberFormatException.
		return Float
				.parseFloat(settings.getString(
						getString(R.string.hoogte_knoppenbalk_key),
						getString(R.string.hoogte_knoppenbalk_def)));
	}

	public boolean uselighttheme() {
		return settings.getBoolean(getString(R.string.def_uselighttheme_key),
				getBool(R.bool.def_uselighttheme_def));
	}

	public boolean useRaptorprotocol() {
		return settings.getBoolean(getString(R.string.def_raptorprotocol_key),
				getBool(R.bool.def_raptorprotocol_def));
	}

	public boolean autoCloseKeyboard() {
		return settings.getBoolean(getString(R.string.def_autoclosekeyboard_key),
				getBool(R.bool.def_autoclosekeyboard_def));
	}

	public boolean showallcounts() {
		return settings.getBoolean(getString(R.string.def_showallcounts_key),
				getBool(R.bool.def_showallcounts_def));
	}

	public String getKnopOrder() {
		return settings.getString(getString(R.string.def_snelsoorten_sortering_key),
				getString(R.string.def_snelsoorten_sortering_def));
	}

	public boolean useAutospeciesbuttons() {
		// Reads the same key as Speciesbuttonsorder.
		String order = settings.getString(getString(R.string.def_snelsoorten_soort_sortering_key),
				getString(R.string.def_snelsoorten_soort_sortering_def));
		// True only for the three usage-based orders; any other value, including the default if it
		// differs, gives false.
		return order.equals("USAGE") || order.equals("USAGESOORTNAAM") || order.equals("USAGEEURING");
	}

	public String Speciesbuttonsorder() {
		return settings.getString(getString(R.string.def_snelsoorten_soort_sortering_key),
				getString(R.string.def_snelsoorten_soort_sortering_def));
	}

	public String getUserid() {
		return settings.getString("userid_key", "");
	}

	/**
	 * Row and column counts are parsed from text like the font size, with the same exception on
	 * bad input.
	 */
	public Integer shortcutsRijen() {
		return Integer.parseInt(settings.getString(getString(R.string.def_snelsoorten_rijen_key),
				getString(R.string.def_snelsoorten_rijen_def)));
	}

	public Integer shortcutsKolommen() {
		return Integer.parseInt(settings.getString(getString(R.string.def_snelsoorten_kolommen_key),
				getString(R.string.def_snelsoorten_kolommen_def)));
	}

}
