/*
 * Reads the lookup data of a bird-counting app from a local SQLite database. This covers code
 * lists kept in one shared codes table under a field name, counting posts with their locations and
 * heights, species, languages, protocol rules, and extra questions with their answers. The
 * constructor builds the helper, and open() must run before any query, because every method uses
 * the handle that open() stores. Getters that return a Cursor hand back the live cursor for the
 * caller to close. Getters that return a single value read the first row, close the cursor
 * themselves and fall back to a default when nothing matches. delete() empties seven of the
 * tables.
 */
package org.cydeto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.cydeto.F;

/**
 * Each instance owns one helper and, once open() has run, one database handle that every query
 * method reads.
 */
public class BasisdataDB {

    /**
     * Assigned only in open(), so it stays null before that and any query made earlier throws a
     * NullPointerException.
     */
    private SQLiteDatabase db;
    public DbHelper dbHelper;
    /**
     * Passed to the helper together with DATABASE_VERSION when the object is constructed.
     */
    public static String DATABASE_NAME = "cydeto";
    public static final String DATABASE_TBLSOORT = "tblsoort";
    public static final String DATABASE_TBLTELPOST = "tbltelpost";
    public static final String DATABASE_TBLHEIGHT = "tblheight";
    public static final String DATABASE_TBLLOCATION = "tbllocations";
    public static final String DATABASE_TBLTELPOSTSOORT = "tbltelpostsoort";
    public static final String DATABASE_TBLPROTOCOLINFO = "tblprotocolinfo";
    public static final String DATABASE_TBLPROTOCOLSPECIES = "tblprotocolspecies";
    public static final String DATABASE_TBLCODES = "tblcodes";
    public static final String DATABASE_TBLTAAL = "tbltaal";
    public static final String DATABASE_EXTRA_VRAGEN = "extra_vragen";
    public static final String DATABASE_EXTRA_ANTWOORDEN = "extra_antwoorden";
    public static final int DATABASE_VERSION = 12;

    public static final String KEY_ID = "id";
    /**
     * getTalen and getSoorten alias another id to this name so their cursors still carry an _id
     * column, which Android's CursorAdapter requires.
     */
    public static final String KEY_ROWID = "_id";

    public static final String KEY_PROTOCOLID = "protocolid";
    public static final String KEY_TEKST = "tekst";
    public static final String KEY_SORTERING = "sortering";
    public static final String KEY_VELD = "veld";
    public static final String KEY_WAARDE = "waarde";

    public static final String KEY_SHORTLIST = "shortlist";
    public static final String KEY_SOORTLATIN = "latin";
    public static final String KEY_SOORTNAAM = "soortnaam";
    public static final String KEY_SOORTKEY = "soortkey";
    public static final String KEY_LAATSTACTIEF = "lastactive";
    public static final String KEY_SOORTID = "soortid";
    public static final String KEY_SOORTACTIEF = "actief";

    public static final String KEY_VLAGKEY = "vlagkey";
    public static final String KEY_FOLDER = "folder";
    public static final String KEY_TAALID = "taalid";

    public static final String KEY_TELPOSTID = "telpostid";
    public static final String KEY_TELPOSTNAAM = "telpostnaam";
    public static final String KEY_TYPETELPOST = "typetelpost";

    public static final String KEY_NIVO = "nivo";
    public static final String KEY_MIN_WAARDE = "min";
    public static final String KEY_MAX_WAARDE = "max";
    public static final String KEY_R1 = "r1";
    public static final String KEY_R2 = "r2";
    public static final String KEY_INPUTTYPE = "inputtype";
    public static final String KEY_VRAAGID = "vraagid";
    public static final String KEY_VRAAG = "vraag";
    public static final String KEY_VERPLICHT = "verplicht";

    public static final String KEY_GESLACHT = "geslacht";
    public static final String KEY_LEEFTIJD = "leeftijd";
    public static final String KEY_KLEED = "kleed";
    public static final String KEY_OMSCHRIJVING = "omschrijving";
    public static final String KEY_TEKSTKEY = "tekstkey";

    public BasisdataDB(Context ctx) {
        dbHelper = new DbHelper(ctx, DATABASE_NAME, DATABASE_VERSION);
    }

    /**
     * Returns this so a caller can chain new BasisdataDB(ctx).open(); getWritableDatabase throws
     * if the database cannot be opened.
     */
    public BasisdataDB open() throws SQLException {
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes through the helper; open() has to be called again before any further query on this
     * instance.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Runs the given text as one statement that returns no rows, exactly as passed in.
     */
    public void executesql(String innersql) {
        db.execSQL(innersql);
    }

    /**
     * Sorted by post name, and it includes _id so the cursor can feed an adapter directly.
     */
    public Cursor getTelposten() {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_TELPOSTID + ", " + KEY_TELPOSTNAAM + " from tbltelpost order by " + KEY_TELPOSTNAAM;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    /**
     * Returns "" when no post matches. A null id is written into the SQL as telpostid=null, which
     * matches no row, so it also gives "".
     */
    public String getTelpostnaam(Integer telpostItem) {
        String sql = "select " + KEY_TELPOSTNAAM + " from tbltelpost where " + KEY_TELPOSTID + "=" + telpostItem;
        String resultaat = "";

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            resultaat = cursor.getString(0);
        }
        cursor.close();

        return resultaat;
    }

    /**
     * The cursor comes back positioned on its first row. If no post matches it is empty, so the
     * caller must check getCount() before reading.
     */
    public Cursor getTelpost(Integer telpostItem) {
        String sql = "select * from tbltelpost where " + KEY_TELPOSTID + "=" + telpostItem;

        Cursor cursor = db.rawQuery(sql, null);

        cursor.moveToFirst();

        return cursor;
    }

    public Cursor getWindrichtingen() {
        // Each code list comes from tblcodes: veld picks the list, waarde is the stored code,
        // tekst is the label and sortering is the display order.
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_TBLCODES + " where " + KEY_VELD + "='wind' order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    /**
     * Same list as getWindrichtingen, minus the row whose waarde is 'var'.
     */
    public Cursor getRichtingen() {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_TBLCODES + " where " + KEY_VELD + "='wind' and " + KEY_WAARDE + " <>'var' order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    public Cursor getSightingDirections() {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_TBLCODES + " where " + KEY_VELD + "='sightingdirection' order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    public Cursor getTeltypes() {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_TBLCODES + " where " + KEY_VELD + "='teltype' order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    /**
     * The teltype argument only chooses between two queries; it is never inserted into the SQL.
     */
    public Cursor getTrektypes(int teltype) {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_TBLCODES + " where " + KEY_VELD + "='trektype' order by " + KEY_SORTERING;

        // these count types also get the old migration types
        if (teltype == 1047 || teltype == 1048)
        {
            // For these two count types the rows under veld 'trektypeold' are merged into the same
            // list, all ordered together by sortering.
            sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_TBLCODES + " where " + KEY_VELD + "='trektype' or " + KEY_VELD + "='trektypeold' order by " + KEY_SORTERING;
        }

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    public Cursor getTypetellingen_trek() {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_TBLCODES + " where " + KEY_VELD + "='typetelling_trek' order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    public Cursor getTypetellingen_ringen() {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_TBLCODES + " where " + KEY_VELD + "='typetelling_ringen' order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    public Cursor getTypetellingen_sound() {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_TBLCODES + " where " + KEY_VELD + "='typetelling_sound' order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    /**
     * Only _id and waarde are selected, filtered to one counting post; getHeights below works the
     * same way on tblheight.
     */
    public Cursor getLocations(Integer telpostItem) {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + " from " + DATABASE_TBLLOCATION + " where " + KEY_TELPOSTID + "=" + telpostItem + " order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    public Cursor getHeights(Integer telpostItem) {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + " from " + DATABASE_TBLHEIGHT + " where " + KEY_TELPOSTID + "=" + telpostItem + " order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    public Cursor getTalen() {
        // taalid is aliased to _id for adapters, and * then returns every column again, taalid
        // included.
        String sql = "SELECT " + KEY_TAALID + " as " + KEY_ROWID + ", * from " + DATABASE_TBLTAAL + " order by " + KEY_TAALID;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    public Cursor getNeerslagen() {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_TBLCODES + " where " + KEY_VELD + "='neerslag' order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    public Cursor getGeslachten() {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_TBLCODES + " where " + KEY_VELD + "='geslacht' order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    /**
     * Doubling each quote keeps a value such as it's valid inside the literal as it''s.
     * String.valueOf turns a null argument into the text "null", which is then searched for
     * literally. The result is the tekst of the first matching row by sortering, or "" when none
     * matches.
     */
    public String getCode(String veld, String waarde) {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_TBLCODES + " where " + KEY_VELD + "='" + String.valueOf(veld).replace("'", "''") + "' and " + KEY_WAARDE + " = '" + String.valueOf(waarde).replace("'", "''") + "' order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        String tekst = "";

        if (cursor.moveToFirst()) {
            tekst = cursor.getString(cursor.getColumnIndex(KEY_TEKST));
        }

        cursor.close();

        return tekst;
    }

    /**
     * Answers whether a species may be entered with this sex, age and plumage under a protocol.
     * All three strings must be non-null, because isEmpty() is called on each of them.
     */
    public Boolean ProtocolCheck(Integer protocolItem, Integer soortId, String geslacht, String leeftijd, String kleed) {
        String sql = "select * from tblprotocolspecies where " + KEY_PROTOCOLID + "=" + protocolItem + " and " + KEY_SOORTID + "=" + soortId;
        Cursor cursor = db.rawQuery(sql, null);

        // If the protocol lists no rows at all for this species, every combination is allowed.
        if (cursor.getCount() == 0) // alles is mogelijk, geen alleen-soorten
        {
            cursor.close();
            return true;
        }
        cursor.close();

        // The base query is rebuilt because the first cursor was only used for its row count. From
        // here on each attribute must match exactly, and an empty argument matches only rows that
        // store ''.
        sql = "select * from tblprotocolspecies where " + KEY_PROTOCOLID + "=" + protocolItem + " and " + KEY_SOORTID + "=" + soortId;
        if (geslacht.isEmpty()) {
            sql = sql + " and geslacht='' ";
        } else {
            sql = sql + " and geslacht='" + geslacht.replace("'", "''") + "' ";
        }
        if (leeftijd.isEmpty()) {
            sql = sql + " and leeftijd='' ";
        } else {
            sql = sql + " and leeftijd='" + leeftijd.replace("'", "''") + "' ";
        }
        if (kleed.isEmpty()) {
            sql = sql + " and kleed='' ";
        } else {
            sql = sql + " and kleed='" + kleed.replace("'", "''") + "' ";
        }

        Log.e("sql", sql);

        cursor = db.rawQuery(sql, null);

        // Example: the protocol's only row for the species is (M, ad, ''). A call with "M", "", ""
        // requires leeftijd='', finds no row and returns false.
        if (cursor.getCount() > 0) {
            cursor.close();
            return true; // soort mag worden ingevoerd
        }
        cursor.close();
        return false; // soort mag niet worden ingevoerd
    }

    /**
     * Returns the waarde, tekst and sortering rows that a protocol allows for one field. allwaarde
     * names a value to include even when the protocol does not list it.
     */
    public Cursor getProtocolinfo(Integer protocolItem, String veld, String allwaarde) {
        String sql;
        String extrasql = "";
        Cursor cursor;
        String veldEscaped = String.valueOf(veld).replace("'", "''");

        // A null allwaarde is treated like an empty one, so no extra row is built and only the
        // protocol's own rows come back.
        if (allwaarde == null) {
            allwaarde = "";
        }
        if (!allwaarde.isEmpty()) {
            String waardeEscaped = allwaarde.replace("'", "''");
            sql = "SELECT * from " + DATABASE_TBLPROTOCOLINFO + " where " + KEY_PROTOCOLID + "=" + protocolItem + " and " + KEY_VELD + "='" + veldEscaped + "' and " + KEY_WAARDE + "='" + waardeEscaped + "'";
            cursor = db.rawQuery(sql, null);
            // The extra row is built only when the value is missing from the protocol's list. If
            // the protocol already has it, extrasql stays empty.
            if (cursor.getCount() == 0) {
                cursor.close();
                // bestaat niet, toevoegen
                sql = "select " + KEY_WAARDE + ", " + KEY_TEKST + " from tblcodes where " + KEY_VELD + "='" + veldEscaped + "' and " + KEY_WAARDE + "='" + waardeEscaped + "'";
                cursor = db.rawQuery(sql, null);
                // The extra row must have the same three columns as the main select (waarde,
                // tekst, sortering), or the union fails. Without a code row nothing is added.
                if (cursor.moveToFirst())
                    extrasql = "select '" + String.valueOf(cursor.getString(0)).replace("'", "''") + "' as " + KEY_WAARDE + ", '" + String.valueOf(cursor.getString(1)).replace("'", "''") + "' as " + KEY_TEKST + ", 99999 as " + KEY_SORTERING + " union ";
            }
            cursor.close();
        }

        // The label rule works like this. If p.tekst equals the code, as with waarde N and tekst
        // N, or if p.tekst is '', the codes-table text is used. If p.tekst is null, coalesce also
        // falls back to c.tekst. Otherwise the protocol's own text wins. Because of the left join,
        // c.tekst can be null when tblcodes has no matching row.
        sql = extrasql + "SELECT p." + KEY_WAARDE + ", case when p." + KEY_WAARDE + "=p." + KEY_TEKST + " or p." + KEY_TEKST + "='' then c." + KEY_TEKST + " else coalesce(p." + KEY_TEKST + ",c." + KEY_TEKST + ") end as " + KEY_TEKST + ", p." + KEY_SORTERING + " from " + DATABASE_TBLPROTOCOLINFO + " p left join " + DATABASE_TBLCODES + " c on p." + KEY_VELD + " = c." + KEY_VELD + " and p." + KEY_WAARDE + " = c." + KEY_WAARDE + " where " + KEY_PROTOCOLID + "=" + protocolItem + " and p." + KEY_VELD + "='" + veldEscaped + "' order by p." + KEY_SORTERING;
        cursor = db.rawQuery(sql, null);

        return cursor;
    }

    public Cursor getLeeftijden() {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_TBLCODES + " where " + KEY_VELD + "='leeftijd' order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    public Cursor getKleden() {
        String sql = "SELECT " + KEY_ROWID + ", " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_TBLCODES + " where " + KEY_VELD + "='kleed' order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    /**
     * The cursor comes back on its first row, or empty when the id is unknown, so the caller must
     * check it before reading.
     */
    public Cursor getSoort(Integer soortId) {
        String sql = "select * from tblsoort where " + KEY_SOORTID + "=" + soortId;
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Stores the current Unix time in seconds, cast to int. getSoorten sorts on this column in
     * descending order, so recently used species rise to the top of their group.
     */
    public void setSoortLastactive(Integer soortId) {
        ContentValues args = new ContentValues();

        args.put(KEY_LAATSTACTIEF, (int) (System.currentTimeMillis() / 1000L));

        String where = KEY_SOORTID + "=" + soortId;

        db.update(
                "tblsoort",     /* table */
                args,                           /* values */
                where,                          /* where */
                null                                    /* where args */
        );
    }

    /**
     * Two filtered copies of tblsoort, built from the same filter with the flag true and then
     * false, are tagged fastsort 1 and 2. Grouping keeps one row per species with min(fastsort),
     * so a species matched by both keeps 1. Species matched by the first filter therefore come
     * before those matched only by the second. Within each group the order is most recently active
     * first, then by name.
     */
    public Cursor getSoorten(String soortFilter) {
        String sql = "select " + KEY_ROWID + ", " + KEY_SOORTLATIN + ", " + KEY_SOORTNAAM + ", " + KEY_SOORTKEY + ", " + KEY_SOORTID + ", min(fastsort) from (";
        sql = sql + "SELECT *, " + KEY_SOORTID + " as " + KEY_ROWID + ", 1 as fastsort FROM " + DATABASE_TBLSOORT + " " + F.filterQuery(soortFilter, KEY_SOORTNAAM, true);
        sql = sql + " union ";
        sql = sql + "SELECT *, " + KEY_SOORTID + " as " + KEY_ROWID + ", 2 as fastsort FROM " + DATABASE_TBLSOORT + " " + F.filterQuery(soortFilter, KEY_SOORTNAAM, false);
        sql = sql + " ) d group by " + KEY_ROWID + ", " + KEY_SOORTLATIN + ", " + KEY_SOORTNAAM + ", " + KEY_SOORTKEY + ", " + KEY_SOORTID + " ORDER BY min(fastsort), " + KEY_LAATSTACTIEF + " DESC, " + KEY_SOORTNAAM + " ASC";

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    /**
     * The id must exist: with no row, moveToFirst fails and getString(0) throws instead of
     * returning a default.
     */
    public String getSoortnaam(Integer soortItem) {
        String sql = "select " + KEY_SOORTNAAM + " from tblsoort where " + KEY_SOORTID + "=" + soortItem;

        Cursor cursor = db.rawQuery(sql, null);

        cursor.moveToFirst();
        String soortnaam = cursor.getString(0);
        cursor.close();

        return soortnaam;
    }

    /**
     * Lists the species linked to a counting post through tbltelpostsoort. typeTelpost must be
     * non-null, because equals is called on it.
     */
    public Cursor getTelpostSoorten(Integer telpostItem, Boolean isShortlist, String typeTelpost, Boolean codeNodig) {
        String sql = "";
        String sql2 = "";

        if (codeNodig) {
            // soortkey built from the first three letters of genus and species name
            sql = "select s." + KEY_SOORTID + ", " + KEY_SOORTNAAM + ", ";
            // Example: latin 'Parus major' gives PAR. Stripping the leading letters and dots, then
            // the spaces, leaves 'major', which gives MAJ, so the key is PARMAJ. The alias is
            // completed by KEY_SOORTKEY on the next appended line.
            sql = sql + " upper(substr("+KEY_SOORTLATIN+",1,3))||upper(substr(ltrim(ltrim("+KEY_SOORTLATIN+",'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.')),1,3)) as ";
        } else {
            // Without codeNodig, the stored soortkey column is selected as it is.
            sql = "select s." + KEY_SOORTID + ", " + KEY_SOORTNAAM + ", ";
        }

        sql = sql + KEY_SOORTKEY;
        sql = sql + " from tblsoort s join tbltelpostsoort ts on s." + KEY_SOORTID + " = ts." + KEY_SOORTID + " where " + KEY_TELPOSTID + "=" + telpostItem;

        // With isShortlist set, only the links flagged shortlist=1 are kept.
        if (isShortlist) {
            sql = sql + " and " + KEY_SHORTLIST + "=1 ";
        }

        // The two EURING types keep the species table's own sortering order. Every other type is
        // sorted by soortkey ignoring case, and a computed key is wrapped in an outer select
        // first.
        if (typeTelpost.equals("EURING") || typeTelpost.equals("USAGEEURING")) {
            sql2 = sql2 + sql + " order by s.sortering";
        } else {
            if (codeNodig) {
                sql2 = sql2 + " select * from (" + sql + ") f order by lower(" + KEY_SOORTKEY + ") ";
            } else {
                sql2 = sql2 + sql + " order by lower(" + KEY_SOORTKEY + ")";
            }
        }

        Log.e("sql", sql2);

        Cursor cursor = db.rawQuery(sql2, null);

        return cursor;
    }

    /**
     * Looks a language up by its flag key. sqlEscapeString quotes the value and doubles any quotes
     * inside it, and the result is 2 when no row matches.
     */
    public int getTaalid(String taal) {
        int taalid = 2;

        String sql = "select * from " + DATABASE_TBLTAAL + " where " + KEY_VLAGKEY + "=" + DatabaseUtils.sqlEscapeString(taal);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            taalid = cursor.getInt(cursor.getColumnIndex(KEY_TAALID));
        }
        cursor.close();
        return taalid;
    }

    /**
     * Returns the folder column of the language, or "english" when the id matches no row.
     */
    public String getTaalnaam(Integer taal) {
        String taalnaam = "english";

        String sql = "select * from " + DATABASE_TBLTAAL + " where " + KEY_TAALID + "=" + taal;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            taalnaam = cursor.getString(cursor.getColumnIndex(KEY_FOLDER));
        }
        cursor.close();

        return taalnaam;
    }

    /**
     * Returns the extra questions for one counting post at one level, in sortering order.
     */
    public Cursor vragen_get(Integer telpostItem, Integer nivo) {
        String sql = "select * from " + DATABASE_EXTRA_VRAGEN + " where " + KEY_NIVO + "= " + nivo + " and " + KEY_TELPOSTID + "=" + telpostItem + " order by " + KEY_SORTERING;

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    /**
     * Returns the answer options for one question as _id, waarde and tekst, in sortering order.
     */
    public Cursor antwoorden_get(Integer vraagId) {
        String sql = "select  _id, " + KEY_WAARDE + ", " + KEY_TEKST + " from " + DATABASE_EXTRA_ANTWOORDEN + " where " + KEY_VRAAGID + "= " + vraagId + " order by sortering";

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    /**
     * Removes every row from these seven tables while keeping the tables themselves. tblheight,
     * tblprotocolinfo, tblprotocolspecies and extra_antwoorden are not touched here.
     */
    public void delete() {
        db.delete(DATABASE_TBLTELPOST, null, null);
        db.delete(DATABASE_TBLCODES, null, null);
        db.delete(DATABASE_EXTRA_VRAGEN, null, null);
        db.delete(DATABASE_TBLTELPOSTSOORT, null, null);
        db.delete(DATABASE_TBLSOORT, null, null);
        db.delete(DATABASE_TBLLOCATION, null, null);
        db.delete(DATABASE_TBLTAAL, null, null);
    }

}
