/*
 * Stores bird-count sessions (tbltelling), their per-species records (tbltellingsoort) and extra
 * question answers (extra_data) in SQLite, exposing cursor queries plus insert, update and delete
 * helpers. A caller builds it with a Context, must call open() before any query because db is only
 * assigned there, and calls close() when done. open() attaches the tellingen file as db1 and the
 * cydeto file as db2, so totals can join species names from db2.tblsoort. Days are matched by
 * formatting begintijd, stored as Unix seconds, into a local yyyy-mm-dd string, and a NULL
 * uploadtijdstip marks a row as still to be uploaded.
 */
package org.cydeto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TellingenDB {

	/**
	 * Database name handed to DbHelper in the constructor; the attached db1 path uses the same
	 * literal name "tellingen".
	 */
	static public String DATABASE_NAME = "tellingen";
		
    // Column names for tbltelling.
    
    public static final String KEY_ROWID = "_id";
    
    public static final String KEY_TELLINGID = "tellingid";
    public static final String KEY_TELPOSTID = "telpostid";
    public static final String KEY_ONLINEID = "onlineid";
    public static final String KEY_TIJDSTIP = "tijdstip";
    public static final String KEY_UPLOADTIJDSTIP = "uploadtijdstip";
    public static final String KEY_BEGINTIJD = "begintijd";
    public static final String KEY_EINDTIJD = "eindtijd";
    public static final String KEY_TELTYPE = "teltype";
    public static final String KEY_TELLERS = "tellers";
    public static final String KEY_TEMPERATUUR = "temperatuur";
    public static final String KEY_WINDKRACHT = "windkracht";
    public static final String KEY_WINDRICHTING = "windrichting";
    public static final String KEY_BEWOLKING = "bewolking";
    public static final String KEY_BEWOLKINGHOOGTE = "bewolkinghoogte";
    public static final String KEY_ZICHT = "zicht";
    public static final String KEY_NEERSLAG = "neerslag";
    public static final String KEY_DUURNEERSLAG = "duurneerslag";
    public static final String KEY_GELUID = "geluid";
    public static final String KEY_MARKEREN = "markeren";
    public static final String KEY_MARKERENLOKAAL = "markerenlokaal";
    public static final String KEY_OPMERKINGEN = "opmerkingen";
    public static final String KEY_HYDRO = "HYDRO";
    public static final String KEY_HPA = "hpa";
    public static final String KEY_METERSNET = "metersnet";

    public static final String KEY_TELLERSAANWEZIG = "tellersaanwezig";
    public static final String KEY_TELLERSACTIEF = "tellersactief";

    public static final String KEY_SIGHTINGDIRECTION = "sightingdirection";
    public static final String KEY_WEER = "weer";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_HEIGHT = "height";

    /**
     * Schema version handed to DbHelper together with the name.
     */
    public static final int DATABASE_VERSION = 12;

    public static final String DATABASE_TBLTELLING = "tbltelling";
    public static final String DATABASE_TBLTELLINGSOORT = "tbltellingsoort";
    public static final String DATABASE_EXTRA_DATA = "extra_data";

    // Column names for tbltellingsoort.

    public static final String KEY_SOORTID = "soortid";
    public static final String KEY_AANTAL = "aantal";
    public static final String KEY_RICHTING = "richting";
    public static final String KEY_AANTALTERUG = "aantalterug";
    public static final String KEY_RICHTINGTERUG = "richtingterug";
    public static final String KEY_TREKTYPE = "trektype";
    public static final String KEY_LOKAAL = "lokaal";
    public static final String KEY_LOKAAL_PLUS = "lokaal_plus";

    public static final String KEY_AANTAL_PLUS = "aantal_plus";
    public static final String KEY_AANTALTERUG_PLUS = "aantalterug_plus";

    public static final String KEY_TYPETELLING = "typetelling";
    public static final String KEY_LEEFTIJD = "leeftijd";
    public static final String KEY_GESLACHT = "geslacht";
    public static final String KEY_KLEED = "kleed";
    public static final String KEY_GROUPID = "groupid";

    public DbHelper dbHelper;
    /**
     * Stays null until open() runs, so every query and executesql call needs open() first.
     */
    private SQLiteDatabase db;
    private String tellingenPath;
    private String cydetoPath;

    public TellingenDB(Context _context) {

        dbHelper = new DbHelper(_context, DATABASE_NAME, DATABASE_VERSION);
        // getDatabasePath returns a File; String.valueOf turns it into the absolute path text that
        // the ATTACH statements in open() need.
        tellingenPath = String.valueOf(_context.getDatabasePath("tellingen"));
        cydetoPath = String.valueOf(_context.getDatabasePath("cydeto"));
    }

    public TellingenDB open() throws SQLException {
        db = dbHelper.getWritableDatabase();
        // Attaching gives the qualified names db1.* and db2.* used by the join queries, while
        // plain names such as tbltelling resolve to the main database.
        db.execSQL("ATTACH  database '" + tellingenPath + "' as db1;");
        db.execSQL("ATTACH  database '" + cydetoPath + "' as db2;");
        return this;
    }

    public void close() {
        // Only the helper is closed.
        dbHelper.close();
    }

    public Cursor datums_get(int telpostid) {
        // The date string doubles as _id because cursor adapters need an _id column; distinct
        // collapses all counts of one local day into a single row, and zero-padded dates sort
        // correctly as text, so order by 1 desc puts the newest day first.
        String sql ="select distinct strftime(\"%Y-%m-%d\", begintijd, 'unixepoch','localtime') as _id, "
                + "strftime(\"%Y-%m-%d\", begintijd, 'unixepoch','localtime') as datum "
                + " from tbltelling where telpostid="+telpostid
                + " order by 1 desc";
        return db.rawQuery(sql, null);
    }

    public Cursor getLastRecordofSpecies(Integer soortid, Integer telpostid, String datum)
    {
        // Joins each count to its species records and keeps only the highest _id, the most recent
        // record of that species at that post on that day.
        String sql ="select * from tbltelling t "
                + " join tbltellingsoort d on t.tellingid = d.tellingid "
                + " where d.soortid = "+soortid + " and t.telpostid="+telpostid
                +" and strftime(\"%Y-%m-%d\", begintijd, 'unixepoch','localtime') "
                +" = "+DatabaseUtils.sqlEscapeString(String.valueOf(datum))
                +" order by _id desc limit 1";
        return db.rawQuery(sql, null);
    }

    public Cursor getTelpostSoortenbyDate(Integer telpostid, String datum, String sortering, Integer maxspecies, Boolean showAantal) {
        String sql = "select s.soortid, soortnaam, ";
        if (showAantal) {
            // Builds a six-letter species key from the Latin name: for "Parus major" the first
            // part gives PAR, ltrim strips the leading letters to leave " major", trim and substr
            // give maj, so the key is PARMAJ.
            sql = sql + " count(*) as aantal, upper(substr(latin,1,3))"
                    + "||upper(substr(trim(ltrim(lower(latin),'abcdefghijklmnopqrstuvwxyz')),1,3))"
                    + " as ";
        }
        // Without showAantal no alias is written before soortkey, so the query then reads an
        // existing soortkey column of tblsoort instead of the derived key.
        sql = sql + " soortkey, s.sortering"

                + " from  db1.tbltelling t "
                + " join db1.tbltellingsoort d on t.tellingid = d.tellingid "
                + " join db2.tblsoort s on d.soortid = s.soortid"
                + " where t.telpostid="+telpostid
                + " and strftime(\"%Y-%m-%d\", begintijd, 'unixepoch','localtime') "
                +" = "+DatabaseUtils.sqlEscapeString(String.valueOf(datum))+" "
                + " group by s.soortid, soortnaam, s.sortering, soortkey, latin ";
        // USAGE orders every species seen that day by how often it was recorded, ties broken
        // alphabetically by key.
        if (sortering.equals("USAGE"))
        {
            if (showAantal) {
                // Wrapping in a subquery lets the outer order by use the aantal alias produced by
                // the grouped query.
                String sql2 = "select * from (" + sql + ") f ";
                sql = sql2 + " order by aantal desc, lower(soortkey)";
            }
            else
                sql = sql + " order by count(*) desc, lower(soortkey)";
        }
        else if (sortering.equals("USAGEEURING"))
        {
            // Keeps the maxspecies-1 most-used species (maxspecies 10 keeps 9), then the outer
            // query reorders those by the species table's sortering column.
            sql = sql + " order by count(*) desc limit "+(maxspecies-1);
            sql = "select * from (" + sql + ") f ";
            sql = sql + " order by sortering";
        } else {
            // Same top-by-usage cut as above, but the outer query lists the kept species
            // alphabetically by key.
            sql = sql + " order by count(*) desc limit "+(maxspecies-1);  // for order by on lower(soortkey)
            sql = "select * from (" + sql + ") f ";
            sql = sql + " order by lower(soortkey)";
        }
        return db.rawQuery(sql, null);
    }

    public Cursor dagtotalen_get(int telpostid, String datum) {
        // A NULL aantal or aantalterug counts as zero, so the other count of the row still adds up.
        String sql = "select d.soortid, soortnaam, sum(ifnull(aantal,0)+ifnull(aantalterug,0)) as aantal, sum(lokaal) as lokaal, "
                + "sum(ifnull(aantal_plus,0)+ifnull(aantalterug_plus,0)) as plus, sum(lokaal_plus) as lokaalplus"
                + " from db1.tbltelling t "
                + " join db1.tbltellingsoort d on t.tellingid = d.tellingid "
                + " join db2.tblsoort s on d.soortid = s.soortid"
                + " where strftime(\"%Y-%m-%d\", begintijd, 'unixepoch', 'localtime') "
                +" = "+DatabaseUtils.sqlEscapeString(String.valueOf(datum))+" and telpostid="+telpostid
                + " group by 1,2 order by lower(soortnaam) ";
        return db.rawQuery(sql, null);
    }

    public Cursor tellingtotalen_get(int tellingid) {
        // Same totals as dagtotalen_get but for a single count instead of all counts of one post
        // on one day.
        String sql = "select d.soortid, soortnaam, sum(ifnull(aantal,0)+ifnull(aantalterug,0)) as aantal, sum(lokaal) as lokaal, "
                + "sum(ifnull(aantal_plus,0)+ifnull(aantalterug_plus,0)) as plus, sum(lokaal_plus) as lokaalplus "
                + " from db1.tbltelling t "
                + " join db1.tbltellingsoort d on t.tellingid = d.tellingid "
                + " join db2.tblsoort s on d.soortid = s.soortid"
                + " where t.tellingid="+tellingid
                + "  group by 1,2 order by lower(soortnaam) ";
        return db.rawQuery(sql, null);
    }

    /*
     * Counting records
     *
     */

    public Cursor telling_get(int tellingid) {
        String sql = "SELECT * from tbltelling where tellingid="+tellingid;
        return db.rawQuery(sql, null);
    }

    public void telling_delete(int tellingid) {
        // Species records and extra answers are removed before the count row itself, so no child
        // rows are left pointing at a deleted tellingid.
        datas_delete(tellingid);
        executesql("delete from extra_data where tellingid="+tellingid);
        executesql("delete from tbltelling where tellingid="+tellingid);
    }
    public void telling_resetuploaded(int tellingid) {
        // Clearing the timestamp makes the count show up again in the to-upload queries.
        executesql("update tbltelling set uploadtijdstip = null where tellingid="+tellingid);
    }

    public Cursor tellingen_get() {
        // nrec counts all species records of each count and nsoort the distinct species among
        // them, both via correlated subqueries.
        return db.rawQuery("SELECT tellingid as _id, t.*, (select count(*) from tbltellingsoort d where d.tellingid = t.tellingid) as nrec"
                +",(select count(distinct soortid) from tbltellingsoort d where d.tellingid = t.tellingid) as nsoort "
                +" from tbltelling t order by begintijd desc", null);
    }
    public Cursor tellingen_not_closed() {
        // A count is open while eindtijd is NULL or 0; isnull is SQLite's postfix form of IS NULL.
        return db.rawQuery("SELECT tellingid as _id, t.* from tbltelling t where eindtijd isnull or eindtijd = 0"
                        + " order by begintijd"
                , null);
    }

    public Cursor tellingen_te_uploaden_get() {
        // Lists only counts whose uploadtijdstip is NULL, newest first, with the same nrec and
        // nsoort figures as tellingen_get.
        return db.rawQuery("SELECT tellingid as _id, t.*, (select count(*) from tbltellingsoort d where d.tellingid = t.tellingid) as nrec"
                        +",(select count(distinct soortid) from tbltellingsoort d where d.tellingid = t.tellingid) as nsoort "
                        +" from tbltelling t where uploadtijdstip isnull order by begintijd desc"
                , null);
    }
    public Cursor tellingen_te_uploaden_get_by_date(int telpostid, String datum)
    {
        String escapedDatum = DatabaseUtils.sqlEscapeString(String.valueOf(datum));
        // Unlike the other upload list this one is limited to one post and one local day and
        // sorted oldest first.
        String sql = "SELECT tellingid as _id, t.*, (select count(*) from tbltellingsoort d where d.tellingid = t.tellingid) as nrec"
                +",(select count(distinct soortid) from tbltellingsoort d where d.tellingid = t.tellingid) as nsoort "
                +" from tbltelling t "
                +" where strftime(\"%Y-%m-%d\", begintijd, 'unixepoch','localtime') "
                +" = "+escapedDatum+" and telpostid="+telpostid
                +" and uploadtijdstip isnull order by begintijd";
        Log.d("SQL",sql);
        return db.rawQuery(sql, null);
    }
    public Cursor tellingen_te_uploaden_get_by_countid(int tellingid)
    {
        // Returns at most the one count with this tellingid, and nothing once it has been marked
        // uploaded.
        String sql = "SELECT tellingid as _id, t.*, (select count(*) from tbltellingsoort d where d.tellingid = t.tellingid) as nrec"
                +", (select count(distinct soortid) from tbltellingsoort d where d.tellingid = t.tellingid) as nsoort "
                +" from tbltelling t "
                +" where tellingid="+tellingid
                +" and uploadtijdstip isnull ";
        Log.d("SQL",sql);
        return db.rawQuery(sql, null);
    }
    public void data_set_uploaded(Integer _id) {
        // Marks a single species record by its _id rather than all records of a count.
        executesql("update tbltellingsoort set uploadtijdstip=CURRENT_TIMESTAMP"
                +" where _id="+_id);
    }

    // Marks all species records of a count as uploaded, once the server has accepted the count.
    public void datas_set_uploaded(Integer tellingid) {
        db.execSQL("update tbltellingsoort set uploadtijdstip=CURRENT_TIMESTAMP where tellingid = ?", new Object[] { tellingid });
    }

    public void telling_set_uploaded(Integer _id, Integer onlineid) {
        // Stores the server's id for the count and stamps the upload time in the same statement.
        executesql("update tbltelling set uploadtijdstip=CURRENT_TIMESTAMP, onlineid = "+onlineid
                +" where tellingid="+_id);
    }

    public void telling_set_onlineid(Integer _id, Integer onlineid) {
        // Sets only the online id; a null Integer concatenates to the text null and so writes SQL
        // NULL.
        executesql("update tbltelling set onlineid = "+onlineid
                +" where tellingid="+_id);
    }
    public Cursor data_get(Integer _id) {
        String selectQuery =
                "SELECT * from tbltellingsoort where _ID="+_id;
        Cursor c = db.rawQuery(selectQuery, null);
        // The cursor is returned already on its row; when no record matches, moveToFirst fails and
        // the cursor is simply empty.
        c.moveToFirst();
        return c;
    }

    /**
     * Finds the group of the record just before _id within a count: each row yields its groupid,
     * or its own _ID when groupid is NULL.
     */
    public Integer groupId_previous_get(Integer tellingid, Integer _id) {
        String selectQuery =
                "SELECT coalesce(groupid,_ID) from tbltellingsoort where tellingid="+tellingid;
        // With _id 0 or less no upper bound is applied, so the newest record of the count is used.
        if (_id>0)
            selectQuery += " and _id < "+_id+" ";
        selectQuery += " order by _id desc";

        Integer groupid;

        Cursor c = db.rawQuery(selectQuery, null);
        // Example: records 5, 6 and 7 where 6 has no groupid; asking for _id 7 returns 6. With no
        // earlier record, _id itself is returned.
        if (c.moveToFirst())
            groupid = c.getInt(0);
        else
            groupid = _id;
        c.close();
        return groupid;
    }

    public Cursor datas_get(Integer tellingId, Boolean getCount) {
        String selectQuery =
                "SELECT * ";
        if (getCount){
            // ngrouprecords counts the rows sharing this record's groupid; a NULL groupid never
            // compares equal, so those rows get 0.
            selectQuery += ", (select count(*) from tbltellingsoort where tellingid = s.tellingid and groupid = s.groupid) as ngrouprecords ";
        }
        // Newest records first, capped at 50000 rows.
        selectQuery +=" from tbltellingsoort s where tellingid="+tellingId+" order by _id desc limit 50000";

        return db.rawQuery(selectQuery, null);
    }
    public Cursor extra_data_get(Integer tellingId, Integer nivo)
    {
        String selectQuery =
                "SELECT * from extra_data where tellingid="+tellingId+" and nivo="+ nivo;
        return db.rawQuery(selectQuery, null);
    }
    public Cursor datas_get_not_uploaded(Integer tellingId) {
        // Pending records only, ordered by tijdstip with the newest first, capped at 7500 rows.
        String selectQuery =
                "SELECT * from tbltellingsoort where tellingid="+tellingId+" and uploadtijdstip isnull order by tijdstip desc limit 7500";
        return db.rawQuery(selectQuery, null);
    }
    public void datas_delete(Integer tellingId) {

        executesql("delete from tbltellingsoort where tellingid="+tellingId);
    }

    public int tellingAdd(Integer telpostid) {
        // Only telpostid is set; all other columns of the new count keep their defaults until
        // tellingUpdate fills them.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TELPOSTID, telpostid);
        // insert returns the new row ID, or -1 when the insert fails, cast to int here.
        return (int) db.insert(DATABASE_TBLTELLING, null, initialValues );
    }
    public void tellingUpdate(long _id, MakeArray[] Queryarray) {
        String value;
        String key;
        String sql = "update tbltelling set ";
        // Only the first 20 entries of the array are written; any later ones are skipped.
        for (int i = 0; i < Queryarray.length; i++) {
            if (i < 20) {
                // Each entry supplies the column name through toString and its value through
                // getValue; an empty value becomes SQL NULL, so [teltype "A", tellers ""] gives
                // set teltype='A', tellers=null.
                key = Queryarray[i].toString();
                value = Queryarray[i].getValue();
                if (i > 0)
                    sql = sql + ", ";
                sql = sql + key + "=";
                if (value.isEmpty())
                    sql = sql + "null";
                else
                    sql = sql + DatabaseUtils.sqlEscapeString(value);
            }
        }
        sql = sql + " where tellingid="+_id;
        executesql(sql);
    }

    public int dataAdd(Integer tellingid) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TELLINGID, tellingid);
        return (int)db.insert(DATABASE_TBLTELLINGSOORT, null, initialValues );
    }

    public void dataDelete(long _id) {
        executesql("delete from tbltellingsoort where _id="+_id);
    }

    public void dataUpdate(long _id, MakeArray[] Queryarray) {
        String value;
        String key;
        // Every edit clears uploadtijdstip first, putting the record back in the upload queue;
        // this leading clause is also why each pair below is prefixed with a comma.
        String sql = "update tbltellingsoort set uploadtijdstip=null ";
        for (int i = 0; i < Queryarray.length; i++) {
            if (i < 20) {
                key = Queryarray[i].toString();
                value = Queryarray[i].getValue();
                sql = sql + ", ";
                // A null or empty value turns into the marker text null, which is later written
                // unquoted as SQL NULL.
                if (value == null || value.isEmpty())
                    value = "null";

                // A "+" count is stored as 0 with the matching _plus flag set
                if (key.equals("aantal"))
                {
                    // For aantal "+" the fragment becomes aantal_plus=1, aantal='0'; any other
                    // value resets the flag to 0.
                    if(value.equals("+"))
                    {
                        sql = sql + "aantal_plus=1, ";
                        value = "0";
                    } else{
                        sql = sql + "aantal_plus=0, ";
                    }
                }
                if (key.equals("aantalterug"))
                    if(value.equals("+"))
                    {
                        sql = sql + "aantalterug_plus=1, ";
                        value = "0";
                    } else{
                        sql = sql + "aantalterug_plus=0, ";
                    }

                // lokaal_plus is written only when the key is lokaal, so other columns never touch
                // it.
                if ((key.equals("lokaal")) && (value.equals("+")))
                    {
                        sql = sql + "lokaal_plus=1, ";
                        value = "0";
                    } else {
                        if (key.equals("lokaal"))
                            sql = sql + "lokaal_plus=0, ";
                    }

                // Values are quoted except the null marker, so a value whose text is exactly null
                // is also stored as SQL NULL.
                if (!value.equals("null"))
                    value = DatabaseUtils.sqlEscapeString(value);

                sql = sql + key + "=" + value;
            }
        }
        sql = sql + " where _id="+_id;
        executesql(sql);
    }

    public void antwoord_set(int nivo, int tellingid, int vraagid, String waarde) {
        // Deleting before inserting keeps a single answer per nivo, tellingid and vraagid, so
        // setting an answer twice replaces it.
        executesql("delete from extra_data WHERE nivo="+nivo+" and tellingid ="+tellingid+" AND vraagid="+vraagid);
        executesql("insert into extra_data (nivo, tellingid, vraagid, waarde) values ("+nivo+","+tellingid+","+vraagid+","+DatabaseUtils.sqlEscapeString(waarde)+")");
    }

    public String antwoord_get(int nivo, int tellingid, int vraagid) {
        String sql = "SELECT waarde FROM extra_data WHERE nivo="+nivo+" and tellingid ="+tellingid+" AND vraagid="+vraagid;
        // An empty string is returned when no answer exists; a stored NULL comes back from
        // getString as null.
        String waarde = "";
        Cursor c = db.rawQuery(sql, null);

        if (c.moveToFirst())
            waarde = c.getString(0);
        c.close();
        return waarde;
    }

    public void executesql(String sql)
    {
        // Runs on the connection from open(), so the attached db1 and db2 names are available to
        // any statement passed in.
        db.execSQL(sql);
    }

}
