/*
 * Creates and migrates the SQLite schema for two separate databases through one SQLiteOpenHelper,
 * choosing which tables to build by comparing the database name passed to the constructor with the
 * DATABASE_NAME constants of BasisdataDB and TellingenDB. onCreate builds the full current schema
 * of the matching database in a single pass, while onUpgrade reaches that same schema from an
 * older version by applying numbered steps in ascending order. The create helpers are shared by
 * both paths, so a table added in a later version is built by the same method on a fresh install
 * and on an upgrade.
 */
package org.cydeto.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.cydeto.F;

public class DbHelper extends SQLiteOpenHelper {

	private static final String TAG = "DBA";

	/**
	 * Kept only to pass to the F calls in onCreate.
	 */
	private Context ctx;
	/**
	 * Decides which schema branch runs in onCreate and onUpgrade; a name matching neither constant
	 * gets no tables and no upgrade steps.
	 */
	private String DATABASE_NAME;

	/**
	 * The cursor factory is null, so the default is used; SQLiteOpenHelper compares dbversion with
	 * the stored version to decide whether onCreate or onUpgrade runs on first open.
	 */
	public DbHelper(Context context, String databasename, int dbversion) {
		super(context, databasename, null, dbversion);
		ctx = context;
		DATABASE_NAME = databasename;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Any exception stops the remaining create calls at the point of failure and is caught
		// here, so it does not propagate to the code opening the database.
		try {
			F.LogE(ctx, "db creating", "databases");

			if (DATABASE_NAME.equals(BasisdataDB.DATABASE_NAME)) {
				// basis database aanmaken
				createTableTelpost(db);
				createTableSoort(db);
				createTableTelpostsoort(db);
				createTableCodes(db);
				createTableLocation(db);
				createTableHeight(db);
				createTableTaal(db);
				createTableProtocolinfo(db);
				createTableProtocolSpecies(db);
				createTableExtraVragen(db);
				createTableExtraAntwoorden(db);

			} else if (DATABASE_NAME.equals(TellingenDB.DATABASE_NAME)) {
				// tellingen database aanmaken
				createTableTelling(db);
				createTableTellingsoort(db);
				createTableExtraData(db);
			} else {
				// An unrecognised name builds no tables, and the only trace is these two F calls.
				F.debugLog(ctx, "Onbekende database voor creatie: " + DATABASE_NAME);
				F.LogE(ctx, "onCreate", "Onbekende database voor creatie: " + DATABASE_NAME);
			}

		} catch (Exception e) {

			F.LogE(ctx, "db create", e.getMessage());
		}
	}

	private void createTableTelpost(SQLiteDatabase db) {

		// The unique index below rejects a second row with the same telpostid; SQLite treats NULLs
		// as distinct, so rows with a NULL telpostid never conflict.
		String createsql = "create table tbltelpost (_id integer primary key autoincrement, telpostid integer, typetelpost integer, protocolid integer, telpostnaam text,r1 text,r2 text)";
		db.execSQL(createsql);

		String index = "CREATE UNIQUE INDEX tbltelpost_telpostid_id_key ON tbltelpost(telpostid ASC)";
		db.execSQL(index);
	}

	private void createTableLocation(SQLiteDatabase db) {

		String createsql = "create table tbllocations (_id integer primary key autoincrement, telpostid integer, waarde text,sortering integer)";
		db.execSQL(createsql);

	}

	private void createTableHeight(SQLiteDatabase db) {

		String createsql = "create table tblheight (_id integer primary key autoincrement, telpostid integer, waarde text,sortering integer)";
		db.execSQL(createsql);

	}

	private void createTableTaal(SQLiteDatabase db) {

		// taalid is a plain integer primary key without autoincrement, so it aliases the rowid and
		// callers can insert their own language ids.
		String createsql = "create table tbltaal (taalid integer primary key , omschrijving text, vlagkey text,folder text)";
		db.execSQL(createsql);

	}

	private void createTableSoort(SQLiteDatabase db) {
		String createsql = "create table tblsoort (_id integer primary key autoincrement, soortid integer,"
				+ " latin text,soortnaam text,soortkey text,actief text,sortering integer,lastactive integer)";
		db.execSQL(createsql);

		String index = "CREATE UNIQUE INDEX tblsoort_soortid_id_key ON tblsoort(soortid ASC)";
		db.execSQL(index);

		// Descending index on lastactive, built to match the one added by upgrade step 11 so fresh
		// and upgraded databases have the same indexes.
		index = "CREATE INDEX tblsoort_lastactive_key ON tblsoort(lastactive DESC)";
		db.execSQL(index);

	}

	private void createTableTelpostsoort(SQLiteDatabase db) {
		String createsql = "create table tbltelpostsoort (_id integer primary key autoincrement,"
				+ " soortid integer, telpostid integer,shortlist integer,sortering integer)";
		db.execSQL(createsql);

		// Uniqueness covers the triple, so the same soortid and telpostid may appear more than
		// once when sortering differs.
		String index = "CREATE UNIQUE INDEX tbltelpostsoort_pkey ON tbltelpostsoort(sortering asc, soortid, telpostid)";
		db.execSQL(index);

	}

	private void createTableExtraData(SQLiteDatabase db) {
		String createsql = "create table extra_data (_id integer primary key autoincrement, nivo integer,"
				+ " vraagid integer, tellingid integer, waarde text)";
		db.execSQL(createsql);

		// At most one row per question, count and level, for example vraagid 3, tellingid 17 and
		// nivo 1.
		String index = "CREATE UNIQUE INDEX extra_data_pkey ON extra_data(vraagid, tellingid, nivo)";
		db.execSQL(index);

	}

	private void createTableExtraVragen(SQLiteDatabase db) {
		String createsql = "create table extra_vragen (_id integer primary key autoincrement,"
				+ " vraagid integer, nivo integer, telpostid integer,vraag text,inputtype text,min integer,max integer,verplicht text,sortering integer)";
		db.execSQL(createsql);

		String index = "CREATE UNIQUE INDEX extra_vragen_pkey ON extra_vragen(vraagid, telpostid, nivo)";
		db.execSQL(index);

	}

	private void createTableExtraAntwoorden(SQLiteDatabase db) {
		String createsql = "create table extra_antwoorden (_id integer primary key autoincrement,"
				+ " vraagid integer, nivo integer, waarde text,tekst text,sortering integer)";
		db.execSQL(createsql);

		// Answer options are unique per question and level by their waarde, so each question level
		// has at most one option for each value.
		String index = "CREATE UNIQUE INDEX extra_antwoorden_pkey ON extra_antwoorden(vraagid, nivo,waarde)";
		db.execSQL(index);

	}

	private void createTableCodes(SQLiteDatabase db) {
		String createsql = "create table tblcodes (_id integer primary key autoincrement, tekstkey integer,"
				+ " veld text,waarde text,taalid integer,tekst text,sortering integer)";
		db.execSQL(createsql);

		String index = "CREATE UNIQUE INDEX tblcodes_key ON tblcodes(tekstkey, veld, taalid, sortering asc)";
		db.execSQL(index);

	}

	private void createTableProtocolinfo(SQLiteDatabase db) {
		String createsql = "create table tblprotocolinfo (_id integer primary key autoincrement, id integer, protocolid integer,"
				+ " veld text,waarde text,tekst text,sortering integer)";
		db.execSQL(createsql);

		String index = "CREATE UNIQUE INDEX tblprotocolinfo_key ON tblprotocolinfo(protocolid, veld, waarde, sortering asc)";
		db.execSQL(index);

	}

	private void createTableProtocolSpecies(SQLiteDatabase db) {
		String createsql = "create table tblprotocolspecies (_id integer primary key autoincrement, protocolid integer, soortid integer,"
				+ " geslacht text,leeftijd text,kleed text)";
		db.execSQL(createsql);

		String index = "CREATE UNIQUE INDEX tblprotocolspecies_key ON tblprotocolspecies(protocolid, soortid, geslacht, leeftijd, kleed)";
		db.execSQL(index);

	}

	// create telling table

	private void createTableTelling(SQLiteDatabase db) {
		// The primary key here is tellingid rather than _id; tbltellingsoort and extra_data refer
		// to this value through their own tellingid columns.
		String createsql = "create table tbltelling (tellingid integer primary key autoincrement, telpostid integer, begintijd integer, eindtijd integer,"
				+ " tellers text, weer text, windrichting text, windkracht integer, temperatuur integer, bewolking integer, bewolkinghoogte integer,"
				+ " neerslag text, duurneerslag integer, zicht integer, tellersactief integer, tellersaanwezig integer, typetelling text, metersnet text,"
				+ " geluid text, opmerkingen text, onlineid integer, HYDRO integer, hpa integer, uploadtijdstip integer)";

		db.execSQL(createsql);

		String index = "CREATE INDEX tbltelling_telpostid_id_key ON tbltelling(telpostid ASC)";
		db.execSQL(index);

	}

	private void createTableTellingsoort(SQLiteDatabase db) {

		String createsql = "create table tbltellingsoort (_id integer primary key autoincrement,"
				+ " tellingid integer, soortid integer,aantal integer,richting text,aantalterug integer,richtingterug text,sightingdirection text,lokaal integer,aantal_plus boolean,aantalterug_plus boolean,lokaal_plus boolean,"
				+ "markeren boolean,markerenlokaal boolean,geslacht text,leeftijd text,kleed text,opmerkingen text,trektype text,teltype text,location text,height text,tijdstip integer,groupid integer, uploadtijdstip integer)";
		db.execSQL(createsql);

		String index = "CREATE INDEX tbltellingsoort_tellingid_key ON tbltellingsoort(tellingid desc)";
		db.execSQL(index);

		// Starts with tellingid like the previous index, so grouped lookups within one count can
		// use it.
		index = "CREATE INDEX tbltellingsoort_groupid_key ON tbltellingsoort(tellingid desc, groupid desc)";
		db.execSQL(index);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step is guarded by oldVersion alone and the steps run top to bottom, so they
		// accumulate. For example, a basis database at version 9 runs only the steps for 10, 11
		// and 12, while one at version 2 runs every step. Order matters because each ALTER needs
		// its table to exist and the index needs its column.
		if (DATABASE_NAME.equals(BasisdataDB.DATABASE_NAME)) {

			if (oldVersion < 3)
				upgrade_tbltelpostsoort_2_3(db, oldVersion, newVersion);
			if (oldVersion < 4)
				upgrade_tbltelpostsoort_3_4(db, oldVersion, newVersion);

			// No basis step is guarded by oldVersion < 8, so nothing changes for a database moving
			// from version 7 to 8.
			if (oldVersion < 5)
				createTableProtocolinfo(db);

			if (oldVersion < 6)
				createTableHeight(db);

			if (oldVersion < 7) {
				createTableExtraVragen(db);
				createTableExtraAntwoorden(db);
			}

			if (oldVersion < 9)
				createTableProtocolSpecies(db);

			// Existing telposts get protocolid 1 through the column default.
			if (oldVersion < 10) {
				String sql = "ALTER TABLE tbltelpost ADD COLUMN protocolid integer default 1";
				db.execSQL(sql);
			}
			if (oldVersion < 11) {
				// Existing species rows get lastactive 0 from the default, and the index must come
				// after the column exists.
				String sql = "ALTER TABLE tblsoort add column lastactive integer default 0";
				db.execSQL(sql);
				String index = "CREATE INDEX tblsoort_lastactive_key ON tblsoort(lastactive DESC)";
				db.execSQL(index);

			}
			if (oldVersion < 12) {
				String sql = "ALTER TABLE tblsoort add column sortering integer";
				db.execSQL(sql);
				//Default value:
				sql = "update tblsoort set sortering=soortid";
				db.execSQL(sql);
			}

		}

		// Checked separately from the basis branch; at most one of the two branches runs because a
		// name cannot equal both constants.
		if (DATABASE_NAME.equals(TellingenDB.DATABASE_NAME)) {

			if (oldVersion < 4)
				upgrade_tbltelling1_4(db, oldVersion, newVersion);

			if (oldVersion < 5) // tot versie 6
				upgrade_tbltelling_5_6(db, oldVersion, newVersion);

			if (oldVersion < 6)
				upgrade_tbltelling_to_6(db, oldVersion, newVersion);

			if (oldVersion < 7)
				upgrade_tbltelling_to_7(db, oldVersion, newVersion);

			if (oldVersion < 8)
				upgrade_tbltelling_to_8(db, oldVersion, newVersion);

			if (oldVersion < 9)
				createTableExtraData(db);

			// Unlike the upgrade_ helpers, these inline ALTER statements are not wrapped in try,
			// so an SQLException here escapes onUpgrade.
			if (oldVersion < 10) {
				String sql = "ALTER TABLE tbltellingsoort ADD COLUMN sightingdirection text";
				db.execSQL(sql);
			}
			if (oldVersion < 11) {
				String sql = "ALTER TABLE tbltellingsoort ADD COLUMN groupid integer";
				db.execSQL(sql);

				String index = "CREATE INDEX tbltellingsoort_groupid_key ON tbltellingsoort(tellingid desc, groupid desc)";
				db.execSQL(index);
			}
			if (oldVersion < 12) {
				String sql = "ALTER TABLE tbltelling ADD COLUMN HYDRO integer";
				db.execSQL(sql);
				sql = "ALTER TABLE tbltelling ADD COLUMN hpa integer";
				db.execSQL(sql);
			}

		}
	}

	/**
	 * Each upgrade_ helper catches SQLException, logs it and returns, so a failing ALTER, for
	 * instance on a column that already exists, does not stop the later steps in onUpgrade.
	 * oldVersion and newVersion appear only in the log message.
	 */
	private void upgrade_tbltelling1_4(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			Log.w(TAG, "Upgrading telling database from version " + oldVersion + " to " + newVersion);
			String sql = "ALTER TABLE tbltellingsoort ADD COLUMN teltype text";
			db.execSQL(sql);

		} catch (SQLException e) {
			Log.d("tellingdatabase 1 2", e.getMessage());
		}
	}

	private void upgrade_tbltelling_5_6(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			Log.w(TAG, "Upgrading telling database from version " + oldVersion + " to " + newVersion);
			String sql = "ALTER TABLE tbltelling ADD COLUMN onlineid integer";
			db.execSQL(sql);

		} catch (SQLException e) {
			Log.d("tellingdatabase 5 6", e.getMessage());
		}
	}

	private void upgrade_tbltelling_to_6(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			Log.w(TAG, "Upgrading telling database from version " + oldVersion + " to " + newVersion);
			String sql = "ALTER TABLE tbltelling ADD COLUMN geluid text";
			db.execSQL(sql);

			// Within one helper a failure in the first ALTER skips this second one, because both
			// share a single try block.
			sql = "ALTER TABLE tbltelling ADD COLUMN metersnet text";
			db.execSQL(sql);

		} catch (SQLException e) {
			Log.d("tellingdatabase to 6", e.getMessage());
		}
	}

	private void upgrade_tbltelling_to_7(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			Log.w(TAG, "Upgrading telling database from version " + oldVersion + " to " + newVersion);
			String sql = "ALTER TABLE tbltellingsoort ADD COLUMN height text";
			db.execSQL(sql);

		} catch (SQLException e) {
			Log.d("tellingdatabase to 7", e.getMessage());
		}
	}

	private void upgrade_tbltelling_to_8(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			Log.w(TAG, "Upgrading telling database from version " + oldVersion + " to " + newVersion);
			String sql = "ALTER TABLE tbltellingsoort ADD COLUMN uploadtijdstip integer";
			db.execSQL(sql);
			// Both tables get uploadtijdstip here; if the first ALTER fails, tbltelling is left
			// without the column.
			sql = "ALTER TABLE tbltelling ADD COLUMN uploadtijdstip integer";
			db.execSQL(sql);

		} catch (SQLException e) {
			Log.d("tellingdatabase to 8", e.getMessage());
		}
	}

	private void upgrade_tbltelpostsoort_2_3(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			Log.w(TAG, "Upgrading basis database from version " + oldVersion + " to " + newVersion);
			// The column is added as text here, while createTableTelpostsoort declares shortlist
			// as integer.
			String sql = "ALTER TABLE tbltelpostsoort ADD COLUMN shortlist text";
			db.execSQL(sql);

		} catch (SQLException e) {
			Log.d("basisdatabase 1 3", e.getMessage());
		}
	}

	private void upgrade_tbltelpostsoort_3_4(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			Log.w(TAG, "Upgrading basis database from version " + oldVersion + " to " + newVersion);
			// Adds the three tbltelpost columns that createTableTelpost already includes for fresh
			// databases; any one failing skips the ones after it.
			String sql = "ALTER TABLE tbltelpost ADD COLUMN typetelpost integer";
			db.execSQL(sql);
			sql = "ALTER TABLE tbltelpost ADD COLUMN r1 text";
			db.execSQL(sql);
			sql = "ALTER TABLE tbltelpost ADD COLUMN r2 text";
			db.execSQL(sql);

		} catch (SQLException e) {
			Log.d("basisdatabase 1 3", e.getMessage());
		}
	}

}
