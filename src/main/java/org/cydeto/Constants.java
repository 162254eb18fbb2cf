/*
 * Holds the app's constants: integer codes for modes, sorting, count operations, connection states
 * and save errors, preference key strings, the server base and the API endpoints built from it,
 * shared date and number formatters, and folder and file names. Every field is static and final
 * and is fixed once when the class loads, including DOMAIN, which reads a system property at that
 * moment.
 */
package org.cydeto;

import android.os.Build;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public final class Constants {
	public static final int MAX_ABUNDANCE = 100001;

	public static final int NIVO_TELLING = 1;
	public static final int NIVO_DATA = 2;

	/**
	 * sorting types
	 */
	public static final int SORT_ON_TIMESTAMP = 1;
	public static final int SORT_ON_NAME = 2;

	/**
	 * Codes for the operations that change a count; RESET is -1, which keeps it apart from the 0
	 * to 5 range of the other operations.
	 */
	public static final int ADD1 = 0;
	public static final int SUBSTRACT1 = 1;
	public static final int ADDn = 2;
	public static final int SUBSTRACTn = 3;
	public static final int MULTIPLY = 4;
	public static final int DIVIDE = 5;
	public static final int RESET = -1;

	/**
	 * preferences stings for saving wind direction
	 */
	public static final int DIRECION_LEFT_UP = 1;
	public static final int DIRECION_RIGHT_DOWN = 2;

	/** preferences stings */
	public static final String SETTINGS = "org.cydeto_preferences";

	/**
	 * Key strings all start with par. and each value is unique within this class, which keeps the
	 * entries stored under them apart.
	 */
	public static final String PAR_LOCATION = "par.location";
	public static final String PAR_HEIGHT = "par.height";

	public static final String PAR_RICHTING = "par.richting";
	public static final String PAR_AANTAL = "par.aantal";
	public static final String PAR_RICHTINGTERUG = "par.richtingterug";
	public static final String PAR_AANTALTERUG = "par.aantalterug";
	public static final String PAR_MODUS = "par.modus";

	public static final String PAR_TELLINGID = "par.tellingid";
	public static final String PAR_TELLINGID_KOPIE = "par.tellingid_kopie";
	public static final String PAR_TELPOSTID = "par.telpostid";
	public static final String PAR_GROUPID = "par.groupid";
	public static final String PAR_SOORTID = "par.soortid";
	public static final String PAR_DATAID = "par.dataid";

	public static final String PAR_LEEFTIJD = "par.leeftijd";
	public static final String PAR_GESLACHT = "par.geslacht";
	public static final String PAR_KLEED = "par.kleed";
	public static final String PAR_LOKAAL = "par.lokaal";

	public static final String PAR_SOURCEPAGE = "par.sourcepage";
	public static final String PAR_SIGHTINGDIRECTION = "par.sightingdirection";

	/** database */
	public static final String STRING_JA = "J";
	public static final String STRING_NEE = "N";

	/** errors */
	public static final int SAVE_ERROR_DATABASE = -1;
	/**
	 * All save error codes are negative; the coordinate and species errors form a separate -100
	 * block, apart from the database error.
	 */
	public static final int SAVE_ERROR_INVALID_COORDINATE = -100;
	public static final int SAVE_ERROR_INVALID_SPECIES_GROUP = -101;
	public static final int SAVE_ERROR_INVALID_SPECIES_ID = -102;

	/**
	 * Internet gegevens. The system property cydeto.server, when set, replaces the server address.
	 */
	public static final String MAINHOST = "www.cydeto.nl";
	public static final String DOMAIN = System.getProperty("cydeto.server", (Build.VERSION.SDK_INT < 23 ? "http://api." : "https://www.") + ("cydeto.nl"));
	/**
	 * The %1 and %2 markers are literal text, not java.util.Formatter specifiers, and must be
	 * substituted with the language and versie values before a request is made.
	 */
	public static final String URL_download_soorten = DOMAIN + "/api/species?language=%1&versie=%2";
	public static final String URL_download_telposten = DOMAIN + "/api/sites?language=%1&versie=%2";
	public static final String URL_download_telpostsoorten = DOMAIN + "/api/site_species?language=%1&versie=%2";
	public static final String URL_download_locations = DOMAIN + "/api/site_locations?language=%1&versie=%2";
	public static final String URL_download_heights = DOMAIN + "/api/site_heights?language=%1&versie=%2";
	public static final String URL_download_protocollen = DOMAIN + "/api/protocolinfo?language=%1&versie=%2";
	public static final String URL_download_protocolspecies = DOMAIN + "/api/protocolspecies?language=%1&versie=%2";
	/**
	 * The talen endpoint is the only download URL with no query parameters.
	 */
	public static final String URL_download_talen = DOMAIN + "/api/talen";
	public static final String URL_download_codes = DOMAIN + "/api/codes?language=%1&versie=%2";

	public static final String URL_download_extra_vragen = DOMAIN + "/api/site_extra_vragen?language=%1&versie=%2";
	public static final String URL_upload_tellingen = DOMAIN + "/api/counts_save";
	public static final String URL_upload_data = DOMAIN + "/api/data_save";
	public static final String CYDETO_PW_URL = DOMAIN + "/api/checkuser";

	/**
	 * These are shared SimpleDateFormat instances, which are not synchronized, and they use the
	 * default locale and time zone. mf gives the month without padding, for example 3 for March.
	 */
	public static final DateFormat mf = new SimpleDateFormat("M");
	public static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	public static final DateFormat tf = new SimpleDateFormat("HH:mm");
	public static final DateFormat tf2 = new SimpleDateFormat("HH:mm:ss");
	public static final DateFormat tdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * tdf2 uses only dashes as separators, so its output can be used in file names.
	 */
	public static final DateFormat tdf2 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	/**
	 * Fixed decimals: wgsdf_dg 6, wgsdf_gdm 3, wgsdf_gms 2 and kmdf 1. Values round half-even, so
	 * 1.25 through kmdf gives 1.2, and the decimal separator follows the default locale, so it can
	 * be a comma.
	 */
	public static final DecimalFormat wgsdf_dg = new DecimalFormat("0.000000");
	public static final DecimalFormat wgsdf_gdm = new DecimalFormat("0.000");
	public static final DecimalFormat wgsdf_gms = new DecimalFormat("0.00");
	public static final DecimalFormat kmdf = new DecimalFormat("0.0");

	public static final int COLOR_SEMITRANSPARANT_BLUE = 1073742079;
	/** internet connection */
	public static final int CONNECTION_NO_CONNECTION = 1;
	/**
	 * Connection states rise from none (1) to network (2) to internet (3).
	 */
	public static final int CONNECTION_NETWORK = 2;
	public static final int CONNECTION_INTERNET = 3;

	/** save data on pause */
	public static final String saveFile = "counts.save";

	/**
	 * Mappen namen
	 */
	public static final String DIR_CYDETO = "cydeto";
	/**
	 * F.getDir builds a folder from a name like these under the cydeto folder and creates it if it
	 * is missing.
	 */
	public static final String DIR_LOG = "log";
	public static final String DIR_TEMP = "temp";
	public static final String DIR_DATABASE = "database";
	public static final String DIR_BACKUP = "backup";

	public static final String FOUTEN = "fouten";

}
