/*
 * Lets a user enter, edit, delete and upload the observation records of one count at one post.
 * onCreate loads the count, its post and, when editing, its record, then builds the species, age,
 * sex, plumage, height and location button rows and the three spinners. Most input is held in
 * fields (soortId, geslacht, leeftijd, kleed, location, height, the three directions, groupId) and
 * is written only by save_def; a dataId of 0 means a new record. onResume consumes intent extras
 * once, unless onActivityResult has just set onActResult. Each save starts a background upload of
 * the records not yet sent, and the menu can upload every count of the day.
 */
package org.cydeto.data;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.shamanland.fonticon.FontIconDrawable;
import com.shamanland.fonticon.FontIconTypefaceHolder;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.cydeto.Constants;
import org.cydeto.F;
import org.cydeto.JSONClient;
import org.cydeto.R;
import org.cydeto.baseActionBarActivity;
import org.cydeto.database.BasisdataDB;
import org.cydeto.database.MakeArray;
import org.cydeto.database.TellingenDB;
import org.cydeto.instellingen.Instellingen;
import org.cydeto.instellingen.Instelscherm;

/**
 * Activity for the observation-entry screen. It handles clicks on the fixed buttons by view id and
 * on the buttons it creates at run time by tag prefix, as it is its own OnClickListener.
 */
public class DataEntrySoortDetails extends baseActionBarActivity implements OnClickListener {
    /**
     * Dialog id for showDialog and onCreateDialog; it is not a request code, so it may share
     * values with the codes below.
     */
    private static final int DIALOG_TIME = 99;

    /**
     * Request code used by gotoSoortKiezer; onActivityResult treats it the same way as
     * SOORTKIEZER.
     */
    private static final int SOORTKIESSCHERM = 95;

    /**
     * Request code used by gotoSoortKies; handled in the same case as SOORTKIESSCHERM.
     */
    private static final int SOORTKIEZER = 94;

    private static final String ROOFVOGELTREK = "raptor";

    /**
     * ZEETREK, RINGSTATION and GELUID are compared with the post's typetelpost column in onCreate
     * to set bZeetrek, bRingen and bGeluid.
     */
    private static final int ZEETREK = 2;

    private static final int RINGSTATION = 4;

    private static final int GELUID = 5;

    // id's voor aanroepen
    private static final int DIRECTION = 96;

    /**
     * Request codes for the Richting_kies screen; onActivityResult uses them to send the chosen
     * value to btRichtingTerug, btRichting or btDirection. They must differ from each other and
     * from the two species request codes.
     */
    private static final int RICHTINGTERUG = 97;

    private static final int RICHTING = 98;

    private Context ctx;

    /**
     * Record being edited, as returned by tdb.data_get; save_def reads its old tijdstip when it
     * updates an existing record.
     */
    private Cursor cData;

    /**
     * Count row for tellingId; its begintijd, stored in seconds, gives the date used by the
     * species, reuse and upload queries.
     */
    private Cursor cTelling;

    /**
     * Post row for telpostId, read for protocolid, typetelpost and the direction labels r1 and r2.
     */
    private Cursor cTelpost;

    /**
     * Species row loaded by setSoort; only its soortnaam is read.
     */
    private Cursor cSoort;

    BasisdataDB sdb;

    protected Instellingen settings;

    TellingenDB tdb;

    /**
     * Starts as a thread that has never run, so isAlive is false and the first uploadsingle_start
     * call creates and starts a real one.
     */
    private Thread thread = new Thread();

    private EditText etAantal;

    private EditText etAantalTerug;

    private EditText etLokaal;

    private EditText etOpmerkingen;

    private Button btCancel;

    private Button btDelete;

    private Button btnSoortnaamknop;

    private Button btnReloadSpecies;

    private Button btTijdstip;

    private Button btRichting;

    private Button btRichtingTerug;

    private Button btDirection;

    private Spinner spTrektype;

    private Spinner spTeltype;

    private Spinner spKleed;

    private CheckBox btMarkeren;

    private CheckBox btMarkerenLokaal;

    /**
     * Mirror the two checkboxes; markeren() keeps them in step and save_def stores them as 0 or 1
     * through F.Bool2Int.
     */
    private Boolean markeren = false;

    private Boolean markerenlokaal = false;

    /**
     * Set by onActivityResult so that the next onResume returns before re-reading the intent
     * extras, since onActivityResult runs just before onResume.
     */
    private Boolean onActResult = false;

    private Button btRecords;

    private Button btTotals;

    private Button btEndcount;

    private Button btnGroupRecord;
    /**
     * 0 means no group; equal to dataId means the record is its own group; any other value links
     * this record to another record, and the group button is then drawn pressed.
     */
    private int groupId;

    /**
     * Either the restored saved state or the launch intent's extras; onCreate reads par.tellingid
     * from it when dataId has no record.
     */
    private Bundle args;

    private int tellingId;

    /**
     * Id of the record on screen; 0 means a new, unsaved observation, which hides the cancel,
     * delete and time buttons in setScreen.
     */
    private int dataId;

    private int soortId;
    /**
     * Last species set by setSoort; resetSoort shows btnReloadSpecies when it is non-zero, and
     * that button restores it.
     */
    private int vorigeSoortId;

    private int telpostId;
    private int typeTelpost;
    private String titel;
    /**
     * Overwritten in onCreate with the post's protocolid before any protocol lookup runs.
     */
    private int protocolId = 1;

    /**
     * Current selections from the button rows; an empty string means nothing selected. The set*
     * methods toggle them and save_def stores them as they are.
     */
    private String geslacht = "";

    private String leeftijd = "";

    private String kleed = "";
    
    private String location = "";
    
    private String height = "";

    /**
     * Direction codes held next to their buttons; setRichting is the only writer besides
     * onCreate's restore, so button text and value stay together.
     */
    private String richting = "";

    private String richtingterug = "";

    private String sightingdirection = "";

    private LinearLayout rowTypes;

    private MenuItem menu_upload;

    private LinearLayout rowTypesHeader;

    /**
     * True at a ringing post; with bZeetrek it keeps the right-hand count column visible and
     * splits species-picker counts over two fields.
     */
    private Boolean bRingen = false;

    private Boolean bZeetrek = false;

    private Boolean bGeluid = false;
    
    /**
     * Set by showHeights when the post has height values; heights then fill the plumage row, the
     * plumage spinner is shown instead, and save_def demands a height.
     */
    private boolean HeightCheck;
    
    /**
     * Set by showLocations when the post has locations; save_def then refuses a record without a
     * location.
     */
    private boolean LocationCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Registers the icon font before onCreateOptionsMenu inflates FontIconDrawable icons from
        // it.
        FontIconTypefaceHolder.init(getAssets(), "icomoon.ttf");

        setContentView(R.layout.dataentry_soortdetails);

        settings = new Instellingen(this);
        ctx = this;
        // Both databases stay open for the life of the activity; onResume reopens them only if a
        // field is null.
        sdb = new BasisdataDB(ctx).open();
        tdb = new TellingenDB(ctx).open();

        listView = (ListView) findViewById(R.id.list);
        rowTypes = (LinearLayout) findViewById(R.id.rowTypes);

        etAantal = (EditText) findViewById(R.id.etAantal);
        etAantalTerug = (EditText) findViewById(R.id.etAantalTerug);
        etLokaal = (EditText) findViewById(R.id.etLokaal);
        etOpmerkingen = (EditText) findViewById(R.id.etOpmerkingen);

        btnSoortnaamknop = (Button) findViewById(R.id.btnsoortnaam);
        btnGroupRecord = (Button) findViewById(R.id.btnGroupRecord);
        // The group and reload buttons start hidden; setSoort shows the group button when groups
        // are enabled, and resetSoort shows the reload button once a species has been used.
        btnGroupRecord.setVisibility(View.GONE);
        btnReloadSpecies = (Button) findViewById(R.id.btnReloadSpecies);
        btnReloadSpecies.setVisibility(View.GONE);
        
        Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "icomoon.ttf");
        // groupbutton en reloadbutton
        btnGroupRecord.setText(R.string.ic_group);
        btnGroupRecord.setTypeface(tf, Typeface.NORMAL);
        btnGroupRecord.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        btnGroupRecord.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop));
        // Light-theme builds swap every default button background for knop_light; the same check
        // recurs wherever a button is reset.
        if (ThemaLight) {
            btnGroupRecord.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop_light));
        }
        btnReloadSpecies.setText(R.string.ic_loop2);
        btnReloadSpecies.setTypeface(tf, Typeface.NORMAL);
        btnReloadSpecies.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        btnReloadSpecies.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop));
        if (ThemaLight) {
            btnReloadSpecies.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop_light));
            
        }

        btRichting = (Button) findViewById(R.id.btRichting);
        btRichtingTerug = (Button) findViewById(R.id.btRichtingTerug);
        btDirection = (Button) findViewById(R.id.btDirection);

        btDelete = (Button) findViewById(R.id.btDelete);
        btCancel = (Button) findViewById(R.id.btCancel);
        btTijdstip = (Button) findViewById(R.id.btTijdstip);
        btMarkeren = (CheckBox) findViewById(R.id.btMarkeren);
        btMarkerenLokaal = (CheckBox) findViewById(R.id.btMarkerenLokaal);

        spTeltype = (Spinner) findViewById(R.id.spTeltype);
        spTrektype = (Spinner) findViewById(R.id.spTrektype);
        spKleed = (Spinner) findViewById(R.id.spKleed);

        // checking the bundle
        if (savedInstanceState != null) {
            Log.e("instance", "load");
            args = savedInstanceState;
            soortId = savedInstanceState.getInt("par.soortid", 0);
            geslacht = args.getString("par.geslacht");
            leeftijd = args.getString("par.leeftijd");
            kleed = args.getString("par.kleed");
            location = args.getString("par.location");
            height = args.getString("par.height");
            richting = args.getString("par.richting");
            richtingterug = args.getString("par.richtingterug");
            sightingdirection = args.getString("par.sightingdirection");
            groupId = args.getInt("par.groupid");
            etAantal.setText(args.getString("par.aantal"));
            etAantalTerug.setText(args.getString("par.aantalterug"));
            etLokaal.setText(args.getString("par.lokaal"));

            dataId = args.getInt("par.dataid", 0);
        } else {
            // On a first start the launch extras must exist, as getInt is called on them without a
            // null check.
            args = getIntent().getExtras();
            dataId = args.getInt("par.dataid");
        }
        // if dataid>0 tellingid opvragen en loaden
        cData = tdb.data_get(dataId);

        // With an existing record the count comes from that record; otherwise from par.tellingid
        // in args, which is present both in the launch extras and in the saved state.
        if (cData.getCount() > 0) {// datarecord
            tellingId = cData.getInt(cData.getColumnIndex("tellingid"));
        } else {
            // tellingid ophalen
            if (tellingId == 0) {
                tellingId = args.getInt("par.tellingid");
            }
        }

        // moveToFirst is needed here because telling_get's cursor is read right after.
        cTelling = tdb.telling_get(tellingId);
        cTelling.moveToFirst();
        // telpostgegevens binnenhalen
        telpostId = cTelling.getInt(cTelling.getColumnIndex("telpostid"));
        // Action bar title: post name, a line break, then the count start formatted with
        // Constants.tdf; begintijd is in seconds, so 1000 seconds becomes 1,000,000 ms for Date.
        titel = sdb.getTelpostnaam(telpostId) + "\r\n" + Constants.tdf.format(new Date(cTelling.getInt(cTelling.getColumnIndex("begintijd")) * 1000l));
        
        cTelpost = sdb.getTelpost(telpostId);

        protocolId = cTelpost.getInt(cTelpost.getColumnIndex("protocolid"));
        
        // typetelpost is read three times; exactly one of bRingen, bZeetrek and bGeluid can become
        // true.
        bRingen = (cTelpost.getInt(cTelpost.getColumnIndex("typetelpost")) == RINGSTATION);
        
        if (cTelpost.getInt(cTelpost.getColumnIndex("typetelpost")) == ZEETREK) {
            bZeetrek = true;
        }
        if (cTelpost.getInt(cTelpost.getColumnIndex("typetelpost")) == GELUID) {
            bGeluid = true;
        }
        
        // allDirections opens the screen with every count field shown; otherwise the reduced
        // layout is set up, which also sets bShowAllField to false before the button rows are
        // built.
        if (settings.allDirections()) {
            bShowAllField = true;
            showAlleAantalvelden();
        } else {
            hideTPenRechts();
        }

        // tijdvak bepalen
        TextView tvLinks = ((TextView) findViewById(R.id.tvLinks));
        TextView tvRechts = ((TextView) findViewById(R.id.tvRechts));

        // The start month, parsed from Constants.mf, decides below which direction label goes
        // left.
        Date dBeginTijd = new Date(cTelling.getInt(cTelling.getColumnIndex("begintijd")) * 1000l);
        Integer maand = Integer.parseInt(Constants.mf.format(dBeginTijd));

        if (!bRingen && !bGeluid) {
            // For counts that begin before July, the two direction labels r1 and r2 swap sides.
            // Sea-watch posts always keep r1 on the left, and ringing and sound posts leave the
            // labels alone.
            if (!bZeetrek && maand < 7) {
                tvLinks.setText(getString(R.string.AANTAL) + "\r\n" + cTelpost.getString(cTelpost.getColumnIndex("r2")));
                tvRechts.setText(getString(R.string.AANTAL) + "\r\n" + cTelpost.getString(cTelpost.getColumnIndex("r1")));
            } else {
                tvLinks.setText(getString(R.string.AANTAL) + "\r\n" + cTelpost.getString(cTelpost.getColumnIndex("r1")));
                tvRechts.setText(getString(R.string.AANTAL) + "\r\n" + cTelpost.getString(cTelpost.getColumnIndex("r2")));
            }
        }

        // Draws the three direction buttons from the restored fields, or as empty compass icons on
        // a first start where the fields are "".
        setRichting(btRichting, richting);
        setRichting(btRichtingTerug, richtingterug);
        setRichting(btDirection, sightingdirection);

        // The rows are built after bShowAllField is settled, because the age, sex and plumage rows
        // choose protocol or full lists from it.
        showList();
        showGeslachten();
        showLeeftijden();
        showKleden();
        showLocations();


        // lang drukken: aantal x10 of /10
        ((Button) findViewById(R.id.btPlus)).setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                changeAantal(etAantal, Constants.MULTIPLY);
                // Returning true consumes the long press, so the normal click that adds 1 does not
                // fire as well.
                return true;
            }

        });

        ((Button) findViewById(R.id.btMinus)).setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                changeAantal(etAantal, Constants.DIVIDE);
                return true;
            }

        });        
        
        ((Button) findViewById(R.id.btPlusTerug)).setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                changeAantal(etAantalTerug, Constants.MULTIPLY);
                return true;
            }

        });

        ((Button) findViewById(R.id.btMinusTerug)).setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                changeAantal(etAantalTerug, Constants.DIVIDE);
                return true;
            }

        });
        
        ((Button) findViewById(R.id.btPlusLokaal)).setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                changeAantal(etLokaal, Constants.MULTIPLY);
                return true;
            }

        });

        ((Button) findViewById(R.id.btMinusLokaal)).setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                changeAantal(etLokaal, Constants.DIVIDE);
                return true;
            }

        });

        // spinners voor teltype, trektype en kleed

        String[] data = new String[] {
            "tekst"
        };
        // Each spinner row shows the cursor's tekst column in android.R.id.text1.
        int[] views = new int[] {
            android.R.id.text1
        };

        Cursor cSpTelType = sdb.getTeltypes();
        Cursor cSpTrekType = sdb.getTrektypes(telpostId);
        Cursor cSpKleed = sdb.getKleden();

        MatrixCursor header = new MatrixCursor(new String[] {
                "_id", "waarde", "tekst"
        });
        header.addRow(new String[] {
                "-1", "", "-"
        });
        // The placeholder row has _id -1, which SimpleCursorAdapter needs as an _id column, and an
        // empty waarde, so position 0 stores "" when nothing is chosen.
        MatrixCursor cSpTelType2 = new MatrixCursor(new String[] {
                "_id", "waarde", "tekst"
        });
        // legeregel toevoegen
        cSpTelType2.addRow(new String[] {
                "-1", "", "[ counttype ]"
        });
        Cursor[] cursors_teltypes = new Cursor[] {
                cSpTelType2, cSpTelType
        };
        // The MergeCursor puts the placeholder at position 0, the position that resetForm and
        // setSpinnerSA fall back to.
        MergeCursor mergecursor_teltypes = new MergeCursor(cursors_teltypes);

        SimpleCursorAdapter teladapter = new SimpleCursorAdapter(ctx, android.R.layout.simple_spinner_item,
                mergecursor_teltypes, data, views, 0);
        teladapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spTeltype.setAdapter(teladapter);

        // trektypes: header toevoegen en db vulling
        MatrixCursor cSpTrekType2 = new MatrixCursor(new String[] {
                "_id", "waarde", "tekst"
        });
        // legeregel toevoegen
        cSpTrekType2.addRow(new String[] {
                "-1", "", "[ " + getString(R.string.TREK_TYPE) + " ]"
        });
        Cursor[] cursors_trektypes = new Cursor[] {
                cSpTrekType2, cSpTrekType
        };
        MergeCursor mergecursor_trektypes = new MergeCursor(cursors_trektypes);

        SimpleCursorAdapter tadapter = new SimpleCursorAdapter(ctx, android.R.layout.simple_spinner_item,
                mergecursor_trektypes, data, views, 0);
        tadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spTrektype.setAdapter(tadapter);

        // kleden
        MatrixCursor cSpKleed2 = new MatrixCursor(new String[] {
                "_id", "waarde", "tekst"
        });
        // legeregel toevoegen
        cSpKleed2.addRow(new String[] {
                "-1", "", "[ plumage ]"
        });
        Cursor[] cursors_kleden = new Cursor[] {
                cSpKleed2, cSpKleed
        };
        MergeCursor mergecursor_kleden = new MergeCursor(cursors_kleden);

        SimpleCursorAdapter kadapter = new SimpleCursorAdapter(ctx, android.R.layout.simple_spinner_item,
                mergecursor_kleden, data, views, 0);
        kadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spKleed.setAdapter(kadapter);

        // groepknop markeren als de waarneming aan een andere gekoppeld is
        if(groupId>0 && groupId!=dataId){
            // Only a record linked to a different record shows the group button pressed; a record
            // that is its own group keeps the default look.
            groupIdAan();
        }
    }

    /**
     * Only rebuilds the species buttons.
     */
    private void showList() {

        showSoorten();

    }

    /**
     * Read from R.id.list in onCreate and not used elsewhere in this class.
     */
    ListView listView;

    /**
     * Each item's handler returns false; onOptionsItemSelected then returns true without acting.
     * Light themes redraw each icon with the "zwart" colour name after the default "darker_gray"
     * one.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int iconSize = F.toPixels(this, 30);

        createCustomActionBarTitle();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ab_dataentry_soortdetails_menu, menu);

        menu_upload = menu.findItem(R.id.menu_upload);
        menu_upload.setIcon(F.makeDrawable(ctx, getAssets(), iconSize, getString(R.string.ic_upload), "darker_gray"));
        if (ThemaLight) {
            menu_upload.setIcon(F.makeDrawable(ctx, getAssets(), iconSize, getString(R.string.ic_upload), "zwart"));
        }

        OnMenuItemClickListener tempone = new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {

                // upload(false) runs on the UI thread from this dialog; it disables the item
                // itself, and the catch re-enables it when a JSONException cuts the upload short.
                new AlertDialog.Builder(ctx).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.SURE_UPLOAD)
                        .setNegativeButton(R.string.NO, null)
                        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    upload(false);
                                } catch (JSONException e) {
                                    // de upload functie geeft een jsonfout
                                    e.printStackTrace();
                                    menu_upload.setEnabled(true);
                                    F.notifyDialog(ctx, getString(R.string.UPLOAD_FAILED), String.valueOf(e.getMessage()));
                                }
                            }
                        }).show();
                return false;
            }
        };

        menu_upload.setOnMenuItemClickListener(tempone);

        MenuItem menu_stop;

        menu_stop = menu.findItem(R.id.menu_stop);
        menu_stop.setIcon(F.makeDrawable(ctx, getAssets(), iconSize, getString(R.string.ic_stop), "darker_gray"));
        if (ThemaLight) {
            menu_stop.setIcon(F.makeDrawable(ctx, getAssets(), iconSize, getString(R.string.ic_stop), "zwart"));
        }
        menu_stop.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                stoptelling();
                return false;
            }
        });

        MenuItem menu_records;
        menu_records = menu.findItem(R.id.menu_records);
        menu_records.setIcon(F.makeDrawable(ctx, getAssets(), iconSize, getString(R.string.ic_text), "darker_gray"));
        if (ThemaLight) {
            menu_records.setIcon(F.makeDrawable(ctx, getAssets(), iconSize, getString(R.string.ic_text), "zwart"));
        }
        menu_records.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                records(item);
                return false;
            }
        });


        MenuItem menu_totaltable;
        menu_totaltable = menu.findItem(R.id.menu_totalen);
        menu_totaltable.setIcon(F.makeDrawable(ctx, getAssets(), iconSize, getString(R.string.ic_totalen), "darker_gray"));
        if (ThemaLight) {
            menu_totaltable.setIcon(F.makeDrawable(ctx, getAssets(), iconSize, getString(R.string.ic_totalen), "zwart"));
        }
        menu_totaltable.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                totalen(item);
                return false;
            }
        });


        MenuItem menu_telling_totaltable;
        menu_telling_totaltable = menu.findItem(R.id.menu_telling_totalen);
        menu_telling_totaltable.setIcon(FontIconDrawable.inflate(ctx, R.xml.ic_totalen));
        menu_telling_totaltable.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                telling_totalen(item);
                return false;
            }
        });

        MenuItem menu_edit_header;
        menu_edit_header = menu.findItem(R.id.menu_edit_header);
        menu_edit_header.setIcon(FontIconDrawable.inflate(ctx, R.xml.ic_totalen));
        menu_edit_header.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                edit_header(item);
                return false;
            }
        });

        MenuItem menu_settings;   
        menu_settings = menu.findItem(R.id.menu_settings);
        menu_settings.setIcon(F.makeDrawable(ctx, getAssets(), iconSize, getString(R.string.ic_settings), "darker_gray"));
        if (ThemaLight) {
            menu_settings.setIcon(F.makeDrawable(ctx, getAssets(), iconSize, getString(R.string.ic_settings), "zwart"));
        }
        menu_settings.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                settings(item);
                return false;
            }
        });

        return true;

    }

    /**
     * Replaces the action bar title with a custom view showing titel, which onCreate has already
     * filled, as the menu is created after onCreate.
     */
    private void createCustomActionBarTitle() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.ab_dataentry_soortdetails, null);
        TextView title = (TextView) customNav.findViewById(R.id.menu_titel);
        title.setText(titel);
        getSupportActionBar().setCustomView(customNav);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Handles extras that arrive on a first start or through onNewIntent, then removes them so a
     * later resume does not handle them again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (sdb == null) {
            sdb = new BasisdataDB(ctx).open();
        }
        if (tdb == null) {
            tdb = new TellingenDB(ctx).open();
        }
        // if from detailform
        if (onActResult) {
            // Returning from a picker must not reload or reset the form, so the flag is cleared
            // and the extras are left unread.
            onActResult = false;
            return;
        }
        // controleer of er een dataid uit de intent komt en laad die waarneming
        Bundle extras = getIntent().getExtras();

        // getInt gives 0 when par.dataid is absent; when tdb finds no record for the id, the
        // species id is tried instead.
        if (extras != null) {
            Integer tDataId = extras.getInt("par.dataid");

            getIntent().removeExtra("par.dataid");
            Cursor tcData = tdb.data_get(tDataId);
            if (tcData.getCount() > 0) {
                // laden van data
                dataId = tDataId;
                cData = tdb.data_get(dataId);
                // tellingid opvragen en loaden
                tellingId = cData.getInt(cData.getColumnIndex("tellingid"));
                loadData();
            } else {
                // soortid opvragen
                Integer tsoortId = extras.getInt("par.soortid", 0);
                getIntent().removeExtra("par.soortid");
                if (tsoortId != 0) {
                    soortId = tsoortId;
                    setSoort();
                }
            }
            // par.sourcepage switches back to the reduced field layout and rebuilds the species
            // buttons.
            Boolean tsourcepage = extras.getBoolean("par.sourcepage", false);
            getIntent().removeExtra("par.sourcepage");
            if (tsourcepage) {
                hideTPenRechts();
                showSoorten();
            }

            setScreen();
        }
    }

    /**
     * Makes soortId the active species: remembers it for reload, shows the group button when
     * groups are enabled, shows the species name and presses its shortcut button. For a new record
     * with reuseDirections on, it copies richting and richtingterug from the last record of this
     * species at this post on the count's date.
     */
    private void setSoort() {
        vorigeSoortId = soortId;
        btnReloadSpecies.setVisibility(View.GONE);
        groupButtonShow();
        
        cSoort = sdb.getSoort(soortId);

        if (settings.reuseDirections() && dataId == 0) {
            Cursor tcs = tdb.getLastRecordofSpecies(soortId, telpostId,
                    Constants.df.format(new Date(cTelling.getInt(cTelling.getColumnIndex("begintijd")) * 1000l)));
            if (tcs.getCount() > 0) {
                tcs.moveToFirst();
                setRichting(btRichting, tcs.getString(tcs.getColumnIndex("richting")));
                setRichting(btRichtingTerug, tcs.getString(tcs.getColumnIndex("richtingterug")));
            }
            tcs.close();
            tcs = null;
        }

        btnSoortnaamknop.setText(cSoort.getString(cSoort.getColumnIndex("soortnaam")));

        // buttonstate
        for (int vr = 0; vr < 9; vr++) {
            // soortknoppen kleuren
            LinearLayout rij = (LinearLayout) findViewById(R.id.llSoortknoppen1);
            if (vr == 0) {
                rij = ((LinearLayout) findViewById(R.id.llSoortknoppen1));
            }
            if (vr == 1) {
                rij = ((LinearLayout) findViewById(R.id.llSoortknoppen2));
            }
            if (vr == 2) {
                rij = ((LinearLayout) findViewById(R.id.llSoortknoppen3));
            }
            if (vr == 3) {
                rij = ((LinearLayout) findViewById(R.id.llSoortknoppen4));
            }
            if (vr == 4) {
                rij = ((LinearLayout) findViewById(R.id.llSoortknoppen5));
            }
            if (vr == 5) {
                rij = ((LinearLayout) findViewById(R.id.llSoortknoppen6));
            }
            if (vr == 6) {
                rij = ((LinearLayout) findViewById(R.id.llSoortknoppen7));
            }
            if (vr == 7) {
                rij = ((LinearLayout) findViewById(R.id.llSoortknoppen8));
            }
            if (vr == 8) {
                rij = ((LinearLayout) findViewById(R.id.llSoortknoppen9));
            }
            // Offset 7 strips "btSoort" from each tag, so "btSoort123" matches soortId 123; the
            // "..." and empty buttons give "Kies" and never match a number.
            pushButton(rij, String.valueOf(soortId), 7);
        }
    }

    /**
     * Cancel, delete and time editing only make sense for a stored record, so they are visible
     * only when dataId is non-zero.
     */
    private void setScreen() {
        if (dataId == 0) {
            btCancel.setVisibility(View.GONE);
            btDelete.setVisibility(View.GONE);
            btTijdstip.setVisibility(View.GONE);
        } else {
            btCancel.setVisibility(View.VISIBLE);
            btDelete.setVisibility(View.VISIBLE);
            btTijdstip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the form from cData. resetForm sets dataId to 0, so the id is kept in DataIdBewaar and
     * put back afterwards.
     */
    private void loadData() {
        Integer DataIdBewaar = dataId; 
        resetSoort();
        resetForm();
        dataId = DataIdBewaar; 
        // Each count pairs a number with a _plus column, joined by F.AantalOfPlus into the text
        // shown.
        Integer iAantal = cData.getInt(cData.getColumnIndex("aantal"));
        Integer iAantalPlus = cData.getInt(cData.getColumnIndex("aantal_plus"));
        String sAantal = F.AantalOfPlus(iAantal, iAantalPlus);

        iAantal = cData.getInt(cData.getColumnIndex("aantalterug"));
        iAantalPlus = cData.getInt(cData.getColumnIndex("aantalterug_plus"));
        String sAantalTerug = F.AantalOfPlus(iAantal, iAantalPlus);

        iAantal = cData.getInt(cData.getColumnIndex("lokaal"));
        iAantalPlus = cData.getInt(cData.getColumnIndex("lokaal_plus"));
        String sAantalLocal = F.AantalOfPlus(iAantal, iAantalPlus);

        etAantal.setText(sAantal);
        etAantalTerug.setText(sAantalTerug);
        etLokaal.setText(sAantalLocal);
        // The back and local fields open whenever either is not "0"; with both "0" the current
        // layout is kept.
        if (!(sAantalTerug.equals("0") && sAantalLocal.equals("0"))) {
            showAlleAantalvelden();
        }

        etOpmerkingen.setText(cData.getString(cData.getColumnIndex("opmerkingen")));
        setRichting(btRichting, cData.getString(cData.getColumnIndex("richting")));
        setRichting(btRichtingTerug, cData.getString(cData.getColumnIndex("richtingterug")));
        setRichting(btDirection, cData.getString(cData.getColumnIndex("sightingdirection")));
        // bijwerken spinners

        setSpinnerSA(cData.getString(cData.getColumnIndex("trektype")), spTrektype, "waarde");
        setSpinnerSA(cData.getString(cData.getColumnIndex("teltype")), spTeltype, "waarde");
        setSpinnerSA(cData.getString(cData.getColumnIndex("kleed")), spKleed, "waarde");

        //vogel velden

        soortId = cData.getInt(cData.getColumnIndex("soortid"));
        // change the button state
        groupId = cData.getInt(cData.getColumnIndex("groupid"));
        // A stored record whose groupid differs from its own id is linked to another one, so the
        // group button is drawn pressed.
        if(groupId!=dataId){
            groupIdAan();
        } else {
            groupUit();
        }
        btnSoortnaamknop.setText(sdb.getSoortnaam(soortId));
        
        // tijdstip is in seconds; 0 or less shows "-", which onCreateDialog reads as 0:00. The
        // hh:mm text uses the device time zone.
        if (cData.getInt(cData.getColumnIndex("tijdstip")) > 0) {
            Date dTijdstip = new Date(cData.getInt(cData.getColumnIndex("tijdstip")) * 1000l);
            btTijdstip.setText(F.paddedZeros(dTijdstip.getHours(), 2) + ":" + F.paddedZeros(dTijdstip.getMinutes(), 2));
        } else {
            btTijdstip.setText("-");
        }
        
        // The set* methods toggle, but resetForm has just cleared each field, so each stored value
        // is selected; a stored null ends up as "".
        setLeeftijd(cData.getString(cData.getColumnIndex("leeftijd")));
        setKleed(cData.getString(cData.getColumnIndex("kleed")));
        setGeslacht(cData.getString(cData.getColumnIndex("geslacht")));
        setLocation(cData.getString(cData.getColumnIndex("location")));
        setHeight(cData.getString(cData.getColumnIndex("height")));

        // Only true is applied, as resetForm has already unchecked both boxes.
        if (cData.getInt(cData.getColumnIndex("markeren")) == 1) {
            btMarkeren.setChecked(true);
            markeren = true;
        }
        if (cData.getInt(cData.getColumnIndex("markerenlokaal")) == 1) {
            btMarkerenLokaal.setChecked(true);
            markerenlokaal = true;
        }
        // The rows are rebuilt so protocol-filtered lists include the loaded values and draw them
        // pressed.
        showKleden();
        showLeeftijden();
        showGeslachten();

        // Runs last because it sets the species name and presses the species button after the rows
        // exist.
        setSoort();
    }

    /**
     * Stores the new intent so onResume reads its extras through getIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    public void stoptellingClick(final MenuItem item) {
        stoptelling();
    }

    /**
     * resetSoort runs first so soortId is 0 when resetForm checks it and rebuilds the species
     * buttons.
     */
    public void cancel(View v) {
        resetSoort();
        resetForm();
    }

    public void markeren(View v) {
        switch (v.getId()) {
            case R.id.btMarkeren:
                markeren = btMarkeren.isChecked();
                break;
            case R.id.btMarkerenLokaal:
                markerenlokaal = btMarkerenLokaal.isChecked();
                break;
        }
    }

    public void records(final MenuItem item) {
        Intent i = new Intent(ctx, DataRecords.class);
        i.putExtra("par.tellingid", tellingId);
        startActivity(i);
    }

    public void settings(final MenuItem item) {
        Intent i = new Intent(ctx, Instelscherm.class);
        i.putExtra("par.sourcepage", true);
        startActivity(i);
    }

    /**
     * Day totals by post; telling_totalen opens the same screen with the count id instead.
     */
    public void totalen(final MenuItem item) {
        Intent i = new Intent(ctx, Dagtotalen.class);
        i.putExtra("par.telpostid", telpostId);
        startActivity(i);
    }

    public void edit_header(final MenuItem item) {
        Intent i = new Intent(ctx, TellingBewerk.class);
        i.putExtra("par.tellingid", tellingId);
        i.putExtra("par.modus", 3);
        startActivity(i);
    }

    public void telling_totalen(final MenuItem item) {
        Intent i = new Intent(ctx, Dagtotalen.class);
        i.putExtra("par.tellingid", tellingId);
        startActivity(i);
    }

    /**
     * Needs a species first. Under the raptor protocol the combination is checked with
     * sdb.ProtocolCheck; every path that saves goes through save_def.
     */
    public void save(View v) {

        if (soortId == 0) {
            F.notifyDialog(ctx, getString(R.string.NOT_SAVED), getString(R.string.NOT_SAVED_NO_SPECIES));
            return;
        }

        if (settings.useRaptorprotocol()) {
            // Under the raptor protocol, a species, sex, age and plumage combination the protocol
            // does not list asks for confirmation. The dialog cannot be cancelled by tapping
            // outside it; YES saves anyway.
            // With height buttons in the kleed row, plumage is read from the spinner, as save_def
            // does.
            if (HeightCheck) {
                Cursor cs = (Cursor) spKleed.getItemAtPosition(spKleed.getSelectedItemPosition());
                kleed = cs.getString(cs.getColumnIndex("waarde"));
            }
            if (!sdb.ProtocolCheck(protocolId, soortId, geslacht, leeftijd, kleed)) {

                new AlertDialog.Builder(ctx).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.NOT_SAVED))
                .setMessage(btnSoortnaamknop.getText() + " " + 
                        geslacht + " " + leeftijd + " " + kleed + ": this combination maybe is invalid. Are you sure you want to save?")
                        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                save_def();
                            }
                        }).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Toast.makeText(ctx, getString(R.string.NOT_SAVED), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }).setCancelable(false).show();


            } else {
                save_def();
            }
        } else {
            save_def();
        }

    }

    /**
     * Reads the form, checks it, and writes one record through tdb.dataUpdate, inserting it first
     * with tdb.dataAdd when dataId is 0. Afterwards the form is cleared and a background upload is
     * started.
     */
    public void save_def() {

        // The three count texts pass through F.IntPlus; the record is refused when all three come
        // back as "0".
        String aantal = F.IntPlus(etAantal.getText().toString());
        String aantalTerug = F.IntPlus(etAantalTerug.getText().toString());
        String aantalLokaal = F.IntPlus(etLokaal.getText().toString());

        // The placeholder row at position 0 gives trektype or teltype "" when nothing is picked.
        Cursor cs = (Cursor) spTrektype.getItemAtPosition(spTrektype.getSelectedItemPosition());
        String trektype = cs.getString(cs.getColumnIndex("waarde"));

        cs = (Cursor) spTeltype.getItemAtPosition(spTeltype.getSelectedItemPosition());
        String teltype = cs.getString(cs.getColumnIndex("waarde"));
        
        if (HeightCheck) {
            cs = (Cursor) spKleed.getItemAtPosition(spKleed.getSelectedItemPosition());
            kleed = cs.getString(cs.getColumnIndex("waarde"));
        }

        // Checks run in this order: counts, then location when the post has locations, then height
        // when it has heights; the first failure shows a dialog and nothing is written.
        if ((aantal.equals("0")) && (aantalTerug.equals("0")) && (aantalLokaal.equals("0"))) {
            F.notifyDialog(ctx, getString(R.string.NOT_SAVED), getString(R.string.NOT_SAVED_NO_COUNT));
            return;
        }

        //wordt niet opgeslagen, melding voor gebruiker
        if(LocationCheck && location.isEmpty()) {
            F.notifyDialog(ctx, getString(R.string.NOT_SAVED), getString(R.string.NOT_SAVED_NO_LOCATION));
            return;        
        }
        
        //wordt niet opgeslagen, melding voor gebruiker
        if(HeightCheck && height.isEmpty()) {
            F.notifyDialog(ctx, getString(R.string.NOT_SAVED), getString(R.string.NOT_SAVED_NO_HEIGHT));
            return;        
        }

        Integer pTelling = 0;
        // Exactly 20 slots: 18 fixed fields plus tijdstip and groupid, which both branches add. A
        // new field needs a larger array.
        MakeArray[] mdata = new MakeArray[20];
        // data bijwerken
        mdata[pTelling++] = new MakeArray("tellingid", String.valueOf(tellingId));
        mdata[pTelling++] = new MakeArray("soortid", String.valueOf(soortId));
        mdata[pTelling++] = new MakeArray("aantal", aantal);
        mdata[pTelling++] = new MakeArray("aantalterug", aantalTerug);
        mdata[pTelling++] = new MakeArray("lokaal", aantalLokaal);
        mdata[pTelling++] = new MakeArray("richting", richting);
        mdata[pTelling++] = new MakeArray("richtingterug", richtingterug);
        mdata[pTelling++] = new MakeArray("sightingdirection", sightingdirection);
        mdata[pTelling++] = new MakeArray("leeftijd", leeftijd);
        mdata[pTelling++] = new MakeArray("kleed", kleed);
        mdata[pTelling++] = new MakeArray("location", location);
        mdata[pTelling++] = new MakeArray("height", height);
        mdata[pTelling++] = new MakeArray("geslacht", geslacht);
        mdata[pTelling++] = new MakeArray("markeren", String.valueOf(F.Bool2Int(markeren)));
        mdata[pTelling++] = new MakeArray("markerenlokaal", String.valueOf(F.Bool2Int(markerenlokaal)));
        mdata[pTelling++] = new MakeArray("opmerkingen", etOpmerkingen.getText().toString());
        mdata[pTelling++] = new MakeArray("trektype", trektype);
        mdata[pTelling++] = new MakeArray("teltype", teltype);
        // A new record gets the current time in seconds, gets its id from dataAdd, and becomes its
        // own group when not linked; only new records update the species' last-active mark.
        if (dataId == 0) { // nieuwe record
        // tijdstip nu invullen
        mdata[pTelling++] = new MakeArray("tijdstip", String.valueOf(System.currentTimeMillis() / 1000l));
            dataId = tdb.dataAdd(tellingId);
            if(groupId==0){groupId=dataId;}
        mdata[pTelling++] = new MakeArray("groupid", String.valueOf(groupId));

        sdb.setSoortLastactive(soortId);
            tdb.dataUpdate(dataId, mdata);
        } else {
            // An existing record keeps its date; the date part of the old tijdstip, formatted with
            // Constants.df, is joined with the hh:mm on btTijdstip by F.DateTimetoInt.
            if(groupId==0){groupId=dataId;}
            mdata[pTelling++] = new MakeArray("groupid", String.valueOf(groupId));
            
            // tijdstip: oude datum met de ingestelde tijd
            Date d_oldDate = new Date(cData.getInt(cData.getColumnIndex("tijdstip")) * 1000l);

            String TimeString = String.valueOf(btTijdstip.getText());
            mdata[pTelling++] = new MakeArray("tijdstip", String.valueOf(F.DateTimetoInt(Constants.df.format(d_oldDate), TimeString)));

            tdb.dataUpdate(dataId, mdata);
        }
        // resetSoort clears soortId before the upload starts; dataId is passed on and then zeroed
        // here, and resetForm zeroes it again.
        resetSoort();
        if (settings.autoCloseKeyboard()) closeKeyboard();
        uploadsingle_start(dataId);
        dataId = 0;

        // scroll to top
        ScrollView scrollview = ((ScrollView) findViewById(R.id.mainScrollView));
        scrollview.fullScroll(ScrollView.FOCUS_UP);

        Toast.makeText(ctx, getString(R.string.SAVED), Toast.LENGTH_SHORT).show();
        // With automatic species buttons the order can change after a save, so the buttons are
        // rebuilt.
        resetForm();
        if (settings.useAutospeciesbuttons()) showSoorten();

    }

    /**
     * After confirmation the record is deleted, then the whole count is uploaded when autoupload
     * is on; the upload runs on the UI thread and only logs a JSONException.
     */
    public void delete(View v) {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.VERWIJDER))
        .setMessage(getString(R.string.VERWIJDER_WAARNEMING_VRAAG))
        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                tdb.dataDelete(dataId);
                if (settings.autoupload()) {
                    // de upload functie geeft een jsonfout
                    try {
                        upload(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                resetForm();
                resetSoort();
                showSoorten();

                Toast.makeText(ctx, getString(R.string.DELETED), Toast.LENGTH_SHORT).show();
            }
        }).setNegativeButton(R.string.NO, null).show();
    }

    /**
     * With zero shortcut rows there are no species buttons, so the top bar opens the full list;
     * otherwise the picker screen.
     */
    public void clickSoortTopBar(View v) {
        if (settings.shortcutsRijen() == 0) {
            gotoSoortKies();
        } else {
            gotoSoortKiezer();
        }
    }

    public void clickMeerSoorten(View v) {
        gotoSoortKies();
    }

    /**
     * REORDER_TO_FRONT brings an existing picker instance forward rather than stacking a new one;
     * the result comes back under SOORTKIEZER.
     */
    public void gotoSoortKies() {
        final Intent intent = new Intent(ctx, DataEntrySoortkies.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("par.tellingid", tellingId);
        startActivityForResult(intent, SOORTKIEZER);
    }

    public void gotoSoortKiezer() {
        final Intent intent = new Intent(ctx, DataEntrySoortkiezer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("par.tellingid", tellingId);
        startActivityForResult(intent, SOORTKIESSCHERM);
    }

    /**
     * Clears only the species; the rest of the form is left as it is.
     */
    public void resetSoort() {
        btnSoortnaamknop.setText(this.getString(R.string.KIES_SOORT));
        soortId = 0;
        if(vorigeSoortId!=0){
        btnReloadSpecies.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Hides the group button; setSoort shows it again when groups are enabled.
     */
    public void groupReset() {
        groupId = 0;
        btnGroupRecord.setVisibility(View.GONE);
        groupUit();
    }
    
    public void groupButtonShow(){
        if (settings.useGroup()) {
            btnGroupRecord.setVisibility(View.VISIBLE);
        }
    }

    public void groupIdAan() {
        btnGroupRecord.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop_pressed));
    }
    public void groupUit() {
        if (ThemaLight) {
            btnGroupRecord.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop_light));
        } else {
            btnGroupRecord.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop));
        }
    }
    public void groupSet() {
        // Toggles the link. A linked record is unlinked by making it its own group; for a new
        // record that is 0, which save_def turns into the new id. Otherwise it links to the group
        // tdb.groupId_previous_get gives for this count and record.
        if (groupId > 0 && groupId != dataId) {
            // koppeling opheffen
            groupId = dataId;
            groupUit();
            return;
        }
        
        // koppelen aan de vorige waarneming
        groupId=tdb.groupId_previous_get(tellingId,dataId);
        groupIdAan(); 
    }

    /**
     * Returns the form to an empty new record: no group, directions, spinner choices, counts,
     * remark, selections or marks, and dataId 0. The button rows are rebuilt so no old selection
     * stays pressed.
     */
    public void resetForm() {
        groupReset();
        setRichting(btRichting, "");
        setRichting(btRichtingTerug, "");
        setRichting(btDirection, "");
        spTrektype.setSelection(0);
        spTeltype.setSelection(0);
        spKleed.setSelection(0);
        etOpmerkingen.setText("");
        etAantal.setText("");
        clearFocus();

        etAantalTerug.setText("");
        etLokaal.setText("");

        dataId = 0;
        setScreen();
        leeftijd = "";
        kleed = "";
        geslacht = "";
        location = "";
        height = "";


        btMarkeren.setChecked(false);
        btMarkerenLokaal.setChecked(false);
        markeren = false;
        markerenlokaal = false;
        showKleden();
        // The species buttons are rebuilt only when no species is active, since showSoorten would
        // re-run setSoort for a matching button.
        if(soortId==0) {showSoorten();}
        showGeslachten();
        showLeeftijden();
        showLocations();
    }

    public void focusAantal() {
        etAantal.requestFocus();
    }

    /**
     * Clearing focus makes the count field lose its cursor after a reset.
     */
    public void clearFocus() {
        View current = getCurrentFocus();

        if (current != null) {
            current.clearFocus();
        }

    }

    /**
     * Reduced layout: the local field is hidden, and the right-hand column too except at sea-watch
     * and ringing posts. bShowAllField is set to false first, so the raptor rows below use the
     * protocol lists.
     */
    public void hideTPenRechts() {
        bShowAllField = false;
        findViewById(R.id.llLokaal).setVisibility(View.GONE);
        if(!bZeetrek && !bRingen){
        findViewById(R.id.llRechts).setVisibility(View.GONE);
        }

        if (settings.useRaptorprotocol()) {
            findViewById(R.id.maintable).setVisibility(View.VISIBLE);
            showKleden();
            showLeeftijden();
            showGeslachten();
            rowTypes.setVisibility(View.VISIBLE);
            // The count-type spinner is hidden when the protocol lists no teltype values; the
            // cursor is closed at once as only its size is needed.
            Cursor cTeltypes = sdb.getProtocolinfo(protocolId, "teltype", null);
            if (cTeltypes.getCount() == 0) {
                spTeltype.setVisibility(View.GONE);
            }
            cTeltypes.close();
        } else {
            findViewById(R.id.maintable).setVisibility(View.GONE);

        }
        ((Button) findViewById(R.id.btnhideTPenRechts)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnshowAlleAantalvelden)).setVisibility(View.VISIBLE);

    }
    /**
     * False while the reduced layout is shown; the age, sex and plumage rows then use protocol
     * lists under the raptor protocol.
     */
    private boolean bShowAllField;
    /**
     * Shows every count field; the right-hand column is left unchanged at sound posts.
     * bShowAllField is set first so the rebuilt rows use the full lists.
     */
    public void showAlleAantalvelden() {
        bShowAllField = true;
        findViewById(R.id.llLokaal).setVisibility(View.VISIBLE);
        if(!bGeluid){
        findViewById(R.id.llRechts).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.maintable).setVisibility(View.VISIBLE);
        rowTypes.setVisibility(View.VISIBLE);
        Cursor cTeltypes = sdb.getProtocolinfo(protocolId, "teltype", null);
        if (cTeltypes.getCount() == 0) {
            spTeltype.setVisibility(View.GONE);
        }
        cTeltypes.close();
        if (settings.useRaptorprotocol()) {
            showKleden();
            showLeeftijden();
            showGeslachten();
        }

        ((Button) findViewById(R.id.btnhideTPenRechts)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btnshowAlleAantalvelden)).setVisibility(View.GONE);

    }

    /**
     * Applies a picker's result. For each request code handled here onActResult is set, even on
     * cancel, so the following onResume leaves the form alone.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        switch (requestCode) {
            case DIRECTION:
                onActResult = true;
                if (responseCode == RESULT_OK) {
                    if (intent != null) {

                        String richting = intent.getStringExtra("par.richting");
                        setRichting(btDirection, richting);
                    }
                }
                break;
            case RICHTING:
                onActResult = true;
                if (responseCode == RESULT_OK) {
                    if (intent != null) {

                        String richting = intent.getStringExtra("par.richting");
                        setRichting(btRichting, richting);
                    }
                }
                break;

            case RICHTINGTERUG:
                onActResult = true;
                if (responseCode == RESULT_OK) {
                    if (intent != null) {

                        String richting = intent.getStringExtra("par.richting");
                        setRichting(btRichtingTerug, richting);
                    }
                }
                break;

            case SOORTKIESSCHERM:
            case SOORTKIEZER:
                onActResult = true;
                if (responseCode == RESULT_OK) {
                    if (intent != null) {
                        Integer soortidPick = 0;
                        Integer aantal = 0;
                        Integer aantalterug = 0;

                        soortidPick = intent.getIntExtra("par.soortid", 0);
                        aantal = intent.getIntExtra("par.aantal", 0);
                        aantalterug = intent.getIntExtra("par.aantalterug", 0);

                        // The extras are removed from this activity's own intent, so a later
                        // onResume cannot pick up the same species or counts.
                        getIntent().removeExtra("par.soortid");
                        getIntent().removeExtra("par.aantal");
                        getIntent().removeExtra("par.aantalterug");
                        if (soortidPick != 0) {
                            soortId = soortidPick;
                            setSoort();
                        }

                        // At sea-watch and ringing posts both picker counts go to their own
                        // fields. Elsewhere there is one field: aantal 0 with aantalterug 5 puts 5
                        // in etAantal. Only positive values replace a field.
                        if(bZeetrek||bRingen){
                            if (aantal > 0) {
                                etAantal.setText(String.valueOf(aantal));
                            }
                            if (aantalterug > 0) {
                                etAantalTerug.setText(String.valueOf(aantalterug));
                            }
                        } else{
                        // beide snelknoppen in 1 veld
                        if (aantal <= 0) {
                            aantal = aantalterug;
                        }
                        if (aantal > 0) {
                            etAantal.setText(String.valueOf(aantal));
                        }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Stores a direction by button identity: btRichting sets richting, btRichtingTerug sets
     * richtingterug, any other button sets sightingdirection. Null is treated as "".
     */
    private void setRichting(Button btnRichting, String rich) {
        if (rich == null) {
            rich = "";
        }
        if (btnRichting == btRichting) {
            richting = rich;
        } else {
            if (btnRichting == btRichtingTerug) {
                richtingterug = rich;
            } else {
                sightingdirection = rich;
            }
        }

        // geen richting: kompasicoon tonen
        if (rich.equals("")) {
            // No direction shows the compass glyph from the icon font at 25dip on the default
            // background.
            Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "icomoon.ttf");
            btnRichting.setText(R.string.ic_compass2);
            btnRichting.setTypeface(tf, Typeface.NORMAL);
            btnRichting.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
            btnRichting.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop));
            if (ThemaLight) {
                btnRichting.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop_light));
            }
        } else {
            String cs = "";
            // The code shown comes from sdb.getCode, from the sightingdirection list for
            // btDirection and from the wind list for the other two, at 15dip on the pressed
            // background.
            if (btnRichting == btDirection) {
                cs = sdb.getCode("sightingdirection", rich);
            } else {
                cs = sdb.getCode("wind", rich);
            }
            btnRichting.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            btnRichting.setText(cs);
            btnRichting.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            btnRichting.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop_pressed));
        }
    } 
    
    /**
     * Rebuilds the age row. In the reduced layout under the raptor protocol only the protocol's
     * values are offered, with the current choice passed to the lookup; otherwise every age is
     * offered.
     */
    private void showLeeftijden() {
        Cursor cLeeftijden;
        if (!bShowAllField && settings.useRaptorprotocol()) {
            cLeeftijden = sdb.getProtocolinfo(protocolId, "leeftijd", leeftijd);
        } else {
            cLeeftijden = sdb.getLeeftijden();
        }


        Integer fontsize = settings.getFontsizeBtn();

        LinearLayout rijLeeftijden = ((LinearLayout) findViewById(R.id.llleeftijd));
        rijLeeftijden.removeAllViews();
        for (int cols = 0; cols < cLeeftijden.getCount(); cols++) {
            Button knop;
            cLeeftijden.moveToPosition(cols);
            String waarde = cLeeftijden.getString(cLeeftijden.getColumnIndex("waarde"));

            knop = new Button(this);
            // Ids 10000 and up repeat across rows, so onClick identifies these buttons by their
            // "btLeeftijd" tag prefix.
            knop.setId(10000 + cols);

            knop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
            knop.setTag("btLeeftijd" + waarde);
            knop.setText(cLeeftijden.getString(cLeeftijden.getColumnIndex("tekst")));
            knop.setOnClickListener(this);
            if (waarde.equals(leeftijd)) {
                knop.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop_pressed));
            }

            rijLeeftijden.addView(knop);
            // Called after addView because the button has no layout params until it is added to
            // the row.
            setMarginKnop(knop);
        }
        cLeeftijden.close();
    }

    /**
     * Same build as showLeeftijden for the sex row, with the "btGeslacht" tag prefix.
     */
    private void showGeslachten() {

        Cursor cGeslachten;
        if (!bShowAllField && settings.useRaptorprotocol()) {
            cGeslachten = sdb.getProtocolinfo(protocolId, "geslacht", geslacht);
        } else {
            cGeslachten = sdb.getGeslachten();
        }

        Integer fontsize = settings.getFontsizeBtn();

        LinearLayout rijGeslachten = ((LinearLayout) findViewById(R.id.llgeslacht));
        rijGeslachten.removeAllViews();
        for (int cols = 0; cols < cGeslachten.getCount(); cols++) {
            Button knop;
            cGeslachten.moveToPosition(cols);
            String waarde = cGeslachten.getString(cGeslachten.getColumnIndex("waarde"));

            knop = new Button(this);
            knop.setId(10000 + cols);

            knop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
            knop.setTag("btGeslacht" + waarde);
            knop.setText(cGeslachten.getString(cGeslachten.getColumnIndex("tekst")));
            knop.setOnClickListener(this);
            if (waarde.equals(geslacht)) {
                knop.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop_pressed));
            }

            rijGeslachten.addView(knop);
            setMarginKnop(knop);
        }
        cGeslachten.close();
    }

    /**
     * Fills up to nine rows of velden × kolommen cells. Species take cells in index order; the
     * last grid cell, or the cell at the last index, is a "..." button for the full list, and
     * cells beyond the list get blank buttons that open the picker. With automatic species buttons
     * the list comes from this post's records on the count's date, capped at the number of cells.
     */
    private void showSoorten() {
        Integer Aantalvelden;
        Integer velden = settings.shortcutsRijen();
        Integer kolommen = settings.shortcutsKolommen();
        Cursor cSoorten;

        if (settings.useAutospeciesbuttons()) {
            cSoorten = tdb.getTelpostSoortenbyDate(telpostId,
                    Constants.df.format(new Date(cTelling.getInt(cTelling.getColumnIndex("begintijd")) * 1000l)),
                    settings.Speciesbuttonsorder(), (velden * kolommen), settings.useLatin());
        } else {
            cSoorten = sdb.getTelpostSoorten(telpostId, true, settings.Speciesbuttonsorder(), settings.useLatin());
        }

        // The extra slot is for "...". Auto mode always adds one; otherwise only when the species
        // fit with room to spare. With 6 cells and 4 species: Aantalvelden 5, indices 0–3 species,
        // 4 "...", 5 blank. With 10 species it stays 10: indices 0–4 species, 5 "...".
        Aantalvelden = cSoorten.getCount();

        if (settings.useAutospeciesbuttons()) {
            // plaats voor de meer-soorten knop
            Aantalvelden += 1;
        } else {
            if (Aantalvelden < velden * kolommen) {
                Aantalvelden += 1;
            }
        }

        Integer index = 0;
        Integer fontsize = settings.getFontsizeBtn();

        LinearLayout buttonbar = ((LinearLayout) findViewById(R.id.llboven));

        LinearLayout rij = (LinearLayout) findViewById(R.id.llSoortknoppen);

        // zeer primitieve berekening voor gewicht
        LinearLayout.LayoutParams rowparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);

        // Zero rows hides the shortcut area; four or more shows it. The weight 20 for one to three
        // rows is replaced by the height steps below.
        if (velden == 0) {
            rowparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
            rij.setVisibility(View.GONE);
        } else if (velden < 4) {
            rowparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
            rowparams.weight = 20;
        } else {
            rij.setVisibility(View.VISIBLE);
        }
        // knopbalk hoogte
        Float baklhoogte = settings.getformaatknoppenbalk();

        // Weight steps down by one for each threshold the bar height passes: 0.30 or less gives
        // 14, 0.42 passes 0.30, 0.35 and 0.4 to give 11, and above 0.75 gives 4.
        rowparams.weight = 14;
        if (baklhoogte.floatValue() > 0.30) {
            rowparams.weight = 13;
        }
        if (baklhoogte.floatValue() > 0.35) {
            rowparams.weight = 12;
        }
        if (baklhoogte.floatValue() > 0.4) {
            rowparams.weight = 11;
        }
        if (baklhoogte.floatValue() > 0.45) {
            rowparams.weight = 10;
        }
        if (baklhoogte.floatValue() > 0.5) {
            rowparams.weight = 9;
        }
        if (baklhoogte.floatValue() > 0.55) {
            rowparams.weight = 8;
        }
        if (baklhoogte.floatValue() > 0.6) {
            rowparams.weight = 7;
        }
        if (baklhoogte.floatValue() > 0.65) {
            rowparams.weight = 6;
        }
        if (baklhoogte.floatValue() > 0.7) {
            rowparams.weight = 5;
        }
        if (baklhoogte.floatValue() > 0.75) {
            rowparams.weight = 4;
        }

        buttonbar.setLayoutParams(rowparams);

        String knopvolgorde = settings.getKnopOrder();

        for (int vr = 0; vr < 9; vr++) {
            if (vr == 0) {
                rij = (LinearLayout) findViewById(R.id.llSoortknoppen1);
            }
            if (vr == 1) {
                rij = (LinearLayout) findViewById(R.id.llSoortknoppen2);
            }
            if (vr == 2) {
                rij = (LinearLayout) findViewById(R.id.llSoortknoppen3);
            }
            if (vr == 3) {
                rij = (LinearLayout) findViewById(R.id.llSoortknoppen4);
            }
            if (vr == 4) {
                rij = (LinearLayout) findViewById(R.id.llSoortknoppen5);
            }
            if (vr == 5) {
                rij = (LinearLayout) findViewById(R.id.llSoortknoppen6);
            }
            if (vr == 6) {
                rij = (LinearLayout) findViewById(R.id.llSoortknoppen7);
            }
            if (vr == 7) {
                rij = (LinearLayout) findViewById(R.id.llSoortknoppen8);
            }
            if (vr == 8) {
                rij = (LinearLayout) findViewById(R.id.llSoortknoppen9);
            }

            rij.removeAllViews();
            if (vr < velden) {
                rij.setVisibility(View.VISIBLE);
                for (int cols = 0; cols < kolommen; cols++) {
                    Button btSoort;
                    // "V": kolomsgewijs nummeren, anders rijsgewijs
                    if (knopvolgorde.equals("V")) {
                        // Equals cols × velden + vr. With 3 rows and 4 columns, cell vr 1, cols 2
                        // is index 7 column-wise and 1 × 4 + 2 = 6 row-wise.
                        index = cols * (velden - 1) + cols + vr;
                    } else {
                        index = vr * kolommen + cols;
                    }

                    if (index < Aantalvelden) {
                        // The last cell of the grid is always "..." even when species remain, so
                        // in auto mode the last species fetched has no button.
                        if (!(((cols == kolommen - 1) && (vr == velden - 1)) || (index == Aantalvelden - 1))) {
                            cSoorten.moveToPosition(index);

                            String SoortId = cSoorten.getString(cSoorten.getColumnIndex("soortid"));

                            btSoort = new Button(this);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                    LayoutParams.FILL_PARENT, 1); // 1 is verhouding
                            params.weight = 1;
                            btSoort.setLayoutParams(params);
                            btSoort.setId(10000 + cols);
                            btSoort.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
                            btSoort.setTag("btSoort" + SoortId);
                            btSoort.setText(cSoorten.getString(cSoorten.getColumnIndex("soortkey")));
                            btSoort.setOnClickListener(this);

                            rij.addView(btSoort);
                            setMarginKnop(btSoort);
                            // A button for the active species re-runs setSoort, which presses it;
                            // rows built after it are cleared and rebuilt, so they get their
                            // default look.
                            if ((String.valueOf(soortId)).equals(SoortId)) {
                                setSoort();
                            }
                        } else {

                            // meer soorten knop als laatste knop
                            btSoort = new Button(this);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                    LayoutParams.FILL_PARENT, 1); // 1 is verhouding
                            params.weight = 1;
                            btSoort.setLayoutParams(params);
                            btSoort.setId(10000 + cols);
                            btSoort.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
                            btSoort.setTag("btSoortKies");
                            btSoort.setText("...");
                            btSoort.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    gotoSoortKies();
                                }
                            });

                            rij.addView(btSoort);
                            setMarginKnop(btSoort);
                        }

                    } else {
                        // lege knop
                        btSoort = new Button(this);
                        // Blank filler cells open the picker screen, not the full list.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                LayoutParams.FILL_PARENT, 1); // 1 is verhouding
                        params.weight = 1;
                        btSoort.setLayoutParams(params);
                        btSoort.setId(10000 + cols);
                        btSoort.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
                        btSoort.setTag("btSoortKies");
                        btSoort.setText("");
                        btSoort.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                gotoSoortKiezer();
                            }
                        });

                        rij.addView(btSoort);
                        setMarginKnop(btSoort);
                    }
                }
            } else {
                // basis rij bestaat maar wordt niet gebruikt
                rij.setVisibility(View.GONE);
            }
        }

        // Rows beyond velden, up to the ninth, were hidden in the loop above.
        cSoorten.close();
    }

    /**
     * Under the raptor protocol heights are tried first; if the post has any, they fill the
     * plumage row and plumage moves to the spinner. Otherwise the row lists plumages, from the
     * protocol in the reduced layout.
     */
    private void showKleden() {
        if (settings.useRaptorprotocol()) {
            showHeights();
        }
        
        if (HeightCheck) {
            spKleed.setVisibility(View.VISIBLE);
        } else {
            spKleed.setVisibility(View.GONE);
            Cursor cKleden;
            if (!bShowAllField && settings.useRaptorprotocol()) {
                cKleden = sdb.getProtocolinfo(protocolId, "kleed", kleed);
            } else {
                cKleden = sdb.getKleden();
            }

            Integer fontsize = settings.getFontsizeBtn();

            LinearLayout rijKleden = ((LinearLayout) findViewById(R.id.llkleed));
            rijKleden.removeAllViews();
            for (int cols = 0; cols < cKleden.getCount(); cols++) {
                Button knop;
                cKleden.moveToPosition(cols);
                String waarde = cKleden.getString(cKleden.getColumnIndex("waarde"));

                knop = new Button(this);
                knop.setId(10000 + cols);

                knop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
                knop.setTag("btKleed" + waarde);
                knop.setText(cKleden.getString(cKleden.getColumnIndex("tekst")));
                knop.setOnClickListener(this);
                if (waarde.equals(kleed)) {
                    knop.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop_pressed));
                }

                rijKleden.addView(knop);
                setMarginKnop(knop);
            }
            cKleden.close();
        }
    }
    
    /**
     * Three cases: no locations and no sighting directions hides the whole block; sighting
     * directions without locations shows the block with only the direction button; locations make
     * the block required at save time.
     */
    private void showLocations() {
       Cursor cLocations = sdb.getLocations(telpostId);

        Integer fontsize = settings.getFontsizeBtn();

        LinearLayout rijLocations = ((LinearLayout) findViewById(R.id.lllocatie));
        LinearLayout lllocatieparent= ((LinearLayout) findViewById(R.id.lllocatieparent));
        rijLocations.removeAllViews();
        
        if (cLocations.getCount() == 0 && !settings.useSightingdirections()) {
            LocationCheck = false;
            lllocatieparent.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tvlocatieheader)).setVisibility(View.GONE);
            cLocations.close();
            return;
        }
        
        if(settings.useSightingdirections()){
            btDirection.setVisibility(View.VISIBLE);
        } else {
            btDirection.setVisibility(View.GONE);
        }
        
        if (cLocations.getCount() == 0) {
            LocationCheck = false;
            lllocatieparent.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvlocatieheader)).setVisibility(View.VISIBLE);
            cLocations.close();
            return;
        }
        
        LocationCheck = true;               

        // Location buttons have no pressed state here; setLocation presses one when it is chosen.
        for (int cols = 0; cols < cLocations.getCount(); cols++) {
            Button knop;
            cLocations.moveToPosition(cols);
            String tekst = cLocations.getString(cLocations.getColumnIndex("waarde"));

            knop = new Button(this);
            knop.setId(10000 + cols);

            knop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
            knop.setTag("btLocation" + tekst);
            knop.setText(cLocations.getString(cLocations.getColumnIndex("waarde")));
            knop.setOnClickListener(this);

            rijLocations.addView(knop);
            setMarginKnop(knop);
        }
        cLocations.close();
    }
    
    /**
     * Fills the plumage row with height buttons and retitles it; HeightCheck tells showKleden and
     * save_def which layout is active. Nothing is drawn when the post has no heights.
     */
    private void showHeights() {
        Cursor cHeights = sdb.getHeights(telpostId);

        Integer fontsize = settings.getFontsizeBtn();

        LinearLayout rijHeights = ((LinearLayout) findViewById(R.id.llkleed));
        rijHeights.removeAllViews();
        
        if (cHeights.getCount() == 0) {
            HeightCheck = false;
            cHeights.close();
            return;
        }
        
        ((TextView) findViewById(R.id.tvkleedtitel)).setText(R.string.HOOGTE);
        HeightCheck = true;               

        for (int cols = 0; cols < cHeights.getCount(); cols++) {
            Button knop;
            cHeights.moveToPosition(cols);
            String tekst = cHeights.getString(cHeights.getColumnIndex("waarde"));

            knop = new Button(this);
            knop.setId(10000 + cols);

            knop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
            knop.setTag("btHeight" + tekst);
            knop.setText(cHeights.getString(cHeights.getColumnIndex("waarde")));
            knop.setOnClickListener(this);
            if (tekst.equals(height)) {
                knop.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop_pressed));
            }

            rijHeights.addView(knop);
            setMarginKnop(knop);
        }
        cHeights.close();
    }

    /**
     * Items are handled by their own listeners; returning true ends handling here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;

    }

    /**
     * Fixed buttons are matched by id; every other button falls to the default branch and is
     * matched by tag prefix.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btDirection:
                Intent iv = new Intent(ctx, Richting_kies.class);
                // giving extra with call shows sighting directions
                iv.putExtra("par.richting", 2);
                startActivityForResult(iv, DIRECTION);
                break;
            case R.id.btMinus:
                changeAantal(etAantal, Constants.SUBSTRACT1);
                break;
            case R.id.btMinusLokaal:
                changeAantal(etLokaal, Constants.SUBSTRACT1);
                break;
            case R.id.btMinusTerug:
                changeAantal(etAantalTerug, Constants.SUBSTRACT1);
                break;
            case R.id.btPlus:
                changeAantal(etAantal, Constants.ADD1);
                break;
            case R.id.btPlusLokaal:
                changeAantal(etLokaal, Constants.ADD1);
                break;
            case R.id.btPlusTerug:
                changeAantal(etAantalTerug, Constants.ADD1);
                break;
            case R.id.btRichting:
                Intent i = new Intent(ctx, Richting_kies.class);
                startActivityForResult(i, RICHTING);
                break;
            case R.id.btRichtingTerug:
                Intent ivv = new Intent(ctx, Richting_kies.class);
                startActivityForResult(ivv, RICHTINGTERUG);
                break;
            case R.id.btTijdstip:
                // Built afresh each time, so the picker opens at this record's time.
                removeDialog(DIALOG_TIME);
                showDialog(DIALOG_TIME);
                break;
            // A new record's group link is decided here and written by save_def.
            case R.id.btnGroupRecord:
                groupSet();
                break;
            case R.id.btnReloadSpecies:
                // Restores the species from before the last reset, including reuse of its
                // directions for a new record.
                soortId=vorigeSoortId;
                setSoort();
                break;
            case R.id.btnhideTPenRechts:
                hideTPenRechts();
                return;
            case R.id.btnshowAlleAantalvelden:
                showAlleAantalvelden();
                return;
            default:
                // dynamische knoppen, herkend aan hun tag
                Object o = v.getTag();
                String texto = "";

                if (o != null) {
                    texto = o.toString();
                }

                if (texto.equals("btOtherSpecies")) {
                    break;
                }

                // Tapping the active species adds one to its count. Switching species on an
                // unsaved new record clears the three counts first; on a stored record they are
                // kept.
                if (texto.startsWith("btSoort")) {
                    Integer a = Integer.parseInt(v.getTag().toString().substring(7));
                    if (a == soortId)
                        changeAantal(etAantal, Constants.ADD1);
                    else {
                        if(soortId>0 && dataId==0){
                            //soortwisselen en nog geen data opgeslagen
                            etAantal.setText("");
                            etAantalTerug.setText("");
                            etLokaal.setText("");
                        }
                        soortId = a;
                        setSoort();
                    }
                } else if (texto.startsWith("btKleed")) {
                    // The offsets are the prefix lengths: "btKleed" 7, "btLocation" 10, "btHeight"
                    // 8, "btLeeftijd" 10, "btGeslacht" 10.
                    setKleed(v.getTag().toString().substring(7));
                } else if (texto.startsWith("btLocation")) {
                    setLocation(v.getTag().toString().substring(10));
                } else if (texto.startsWith("btHeight")) {
                    setHeight(v.getTag().toString().substring(8));
                } else if (texto.startsWith("btLeeftijd")) {
                    setLeeftijd(v.getTag().toString().substring(10));
                } else if (texto.startsWith("btGeslacht")) {
                    setGeslacht(v.getTag().toString().substring(10));
                }
                break;
        }
    }

    /**
     * Runs uploadsingle on a background thread. While one still runs this call does nothing; the
     * next run again reads every record not yet marked uploaded.
     */
    public void uploadsingle_start(final Integer dataId) {
        // kijken of er een upload thread actief is anders starten
        if (!thread.isAlive()) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        uploadsingle();
                    } catch (JSONException e) {
                        // de upload functie geeft een jsonfout
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Sends this count's new records. Returns early when autoupload is off or the device is
     * offline. A count without an onlineid is sent whole through upload(true).
     */
    public void uploadsingle() throws JSONException {
        if (!settings.autoupload()) {
            return;
        }
        // check if online
        if (!F.isOnline(this)) {
            return;
        }

        // check eerst of de telling al geregistreerd is
        Cursor cts = tdb.telling_get(tellingId);
        cts.moveToFirst();
        Integer onlineId = cts.getInt(cts.getColumnIndex("onlineid"));
        if (onlineId == 0) {
            // hele telling uploaden
            upload(true);
        } else {
            // Only records not yet marked uploaded are sent, to the data URL with the count's
            // online id appended.
            Cursor cd = tdb.datas_get_not_uploaded(cts.getInt(cts.getColumnIndex("tellingid")));
            JSONArray o = F.jsonfromCursor(cd, true);

            String ep = o.toString();
            Log.d("Eindresultaat: ", o.toString());

            String url = Constants.URL_upload_data + "/" + onlineId;

            // JSONClient via een Thread
            JSONClient JSc = new JSONClient(url, settings.getUsername(), settings.getPassword());
            JSc.setPost("json", ep);
            JSc.fetchJSONthread();
            // Wachten tot de Thread klaar is; this method already runs off the main thread
            while (JSc.parsingComplete) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // waarnemingen als geupload markeren, once the server has accepted them
            if (JSONutils.getJSONString(JSc.getAll().getJSONObject(0), "message").startsWith("OK")) {
                // Each record in the batch is marked uploaded by its _id only after an OK reply;
                // otherwise the records stay pending for the next run.
                cd.moveToFirst();
                while (!cd.isAfterLast()) {
                    tdb.data_set_uploaded(cd.getInt(cd.getColumnIndex("_id")));
                    cd.moveToNext();

                }
            }
            cd.close();
            cd = null;

        }

    }

    private void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Builds a JSON array of counts with their records and posts it. With puploadsingle false it
     * takes every count to upload at this post on the count's date and reports to the user; with
     * true it takes only this count and stays silent.
     */
    public void upload(Boolean puploadsingle) throws JSONException {
        if (!F.isOnline(this)) {
            Toast.makeText(this, R.string.No_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        Boolean newONLY = false;

        // The menu item is disabled during a manual upload and re-enabled at the end.
        if (!puploadsingle) {
            menu_upload.setEnabled(false);
        }

        JSONArray eindresultaat = new JSONArray();
        Cursor ct;
        if (!puploadsingle) {
            ct = tdb.tellingen_te_uploaden_get_by_date(telpostId,
                    Constants.df.format(new Date(cTelling.getInt(cTelling.getColumnIndex("begintijd")) * 1000l)));
        } else {
            ct = tdb.tellingen_te_uploaden_get_by_countid(tellingId);

        }

        ct.moveToFirst();
        while (!ct.isAfterLast()) {
            int numcolumns = ct.getColumnCount();
            JSONObject eenTelling = new JSONObject();
            try {
                // Each count object carries the app version name as externid, the device time-zone
                // id and a fixed bron, before its own columns.
                eenTelling.put("externid", "Android App " + getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

            eenTelling.put("timezoneid", TimeZone.getDefault().getID());
            eenTelling.put("bron", "2");

            for (int i = 0; i < numcolumns; i++) {
                if (ct.getColumnName(i) != null) {

                    try {
                        // Column values go out as strings; a null becomes "", except a null
                        // eindtijd, which becomes the current time in seconds. A value that fails
                        // to go in is logged and skipped.
                        if (ct.getString(i) != null) {
                            eenTelling.put(ct.getColumnName(i), ct.getString(i));
                        } else {
                            if (ct.getColumnName(i).equals("eindtijd")) {
                                eenTelling.put(ct.getColumnName(i), System.currentTimeMillis() / 1000l);
                            } else {
                                eenTelling.put(ct.getColumnName(i), "");
                            }
                        }
                    } catch (Exception e) {
                        Log.d("TAG_NAME", e.getMessage());
                    }
                }
            }

            // Records are read with newONLY false, so all of the count's records are sent, not
            // only new ones.
            Cursor cd = tdb.datas_get(ct.getInt(ct.getColumnIndex("tellingid")), newONLY);
            eenTelling.put("data", F.jsonfromCursor(cd, newONLY));

            eindresultaat.put(eenTelling);
            cd.close();
            cd = null;

            ct.moveToNext();
        }
        ct.close();
        ct = null;

        String ep = eindresultaat.toString();
        Log.d("Eindresultaat: ", eindresultaat.toString());

        String url = Constants.URL_upload_tellingen;

        // JSONClient via een Thread
        JSONClient JSc = new JSONClient(url, settings.getUsername(), settings.getPassword());
        JSc.setPost("json", ep);
        JSc.fetchJSONthread();
        // Wachten tot de Thread klaar is
        while (JSc.parsingComplete) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The reply is an array of answers; each OK answer lists accepted counts in gelukt_array,
        // whose id and onlineid are stored before their records are marked uploaded.
        JSONArray jO = JSc.getAll();
        for (int tel = 0; tel < jO.length(); tel++) {
            JSONObject antwoord = jO.getJSONObject(tel);

            String txtMsg = JSONutils.getJSONString(antwoord, "message");

            if (txtMsg.startsWith("OK")) {
                Integer aantal_up = 0;
                Integer aantal_error = 0;
                String[] aantal_error_arr = null;
                JSONArray gelukt_array = antwoord.getJSONArray("gelukt_array");
                aantal_up = gelukt_array.length();

                // counts
                Integer id;
                Integer oid;

                for (int k = 0; k < gelukt_array.length(); k++) {
                    JSONObject aa = gelukt_array.getJSONObject(k);
                    // online id bij de telling opslaan
                    id = JSONutils.getJSONInt(aa, "id");
                    oid = JSONutils.getJSONInt(aa, "onlineid");
                    tdb.telling_set_onlineid(id, oid);
                    tdb.datas_set_uploaded(id);

                }

                // afhandelen failed
                if (!JSONutils.getJSONString(antwoord, "failed").equals("")) {
                    // failed is a comma-separated list; "12,15" gives aantal_error 2 and the
                    // message "There are 2 counts not uploaded".
                    aantal_error_arr = JSONutils.getJSONString(antwoord, "failed").split(",");
                    aantal_error = aantal_error_arr.length;
                }

                if (aantal_error > 0) {
                    int[] iInts = new int[aantal_error];
                    // Put array values into the IntArray
                    for (int j = 0; j < aantal_error; j++) {
                        iInts[j] = Integer.parseInt(aantal_error_arr[j]);
                    }

                }

                if (!puploadsingle) {

                    if (aantal_error > 0) {
                        txtMsg = "There are " + aantal_error + " counts not uploaded";
                        F.notifyDialog(ctx, getString(R.string.UPLOAD_FAILED), txtMsg);
                    } else {
                        txtMsg = "There are " + aantal_up + " counts uploaded";
                        F.notifyDialog(ctx, getString(R.string.UPLOAD_OK), txtMsg);
                    }
                }
            } else {
                // geen ok ontvangen: foutmelding tonen
                if (!puploadsingle)
                    F.notifyDialog(ctx, getString(R.string.UPLOAD_FAILED), txtMsg);
            }
        }

        if (!puploadsingle) {
            menu_upload.setEnabled(true);
        }

    }

    /**
     * Toggles the plumage: picking the current value clears it, any other value replaces it, then
     * the row is redrawn with offset 7 for "btKleed". Clearing presses only a button whose value
     * is empty, if one exists.
     */
    private void setKleed(String selkleed) {
        if (kleed == null) {
            kleed = "";
        }

        if (kleed.equals(selkleed)) {
            selkleed = "";
        }

        kleed = selkleed;
        if (kleed == null) {
            kleed = "";
        }
        pushButton((LinearLayout) findViewById(R.id.llkleed), selkleed, 7);
    }

    /**
     * Same toggle as setKleed for the location row, offset 10 for "btLocation".
     */
    private void setLocation(String sellocatie) {
        if (location == null) {
            location = "";
        }

        if (location.equals(sellocatie)) {
            sellocatie = "";
        }

        location = sellocatie;
        if (location == null) {
            location = "";
        }
        
        pushButton((LinearLayout) findViewById(R.id.lllocatie), sellocatie, 10);
    }
    
    /**
     * Same toggle for height; heights live in the plumage row, hence llkleed with offset 8 for
     * "btHeight".
     */
    private void setHeight(String selhoogte) {
        if (height == null) {
            height = "";
        }

        if (height.equals(selhoogte)) {
            selhoogte = "";
        }

        height = selhoogte;
        if (height == null) {
            height = "";
        }
        pushButton((LinearLayout) findViewById(R.id.llkleed), selhoogte, 8);
    }

    /**
     * Same toggle for sex, offset 10 for "btGeslacht".
     */
    private void setGeslacht(String selgeslacht) {
        if (geslacht == null) {
            geslacht = "";
        }

        if (geslacht.equals(selgeslacht)) {
            selgeslacht = "";
        }

        geslacht = selgeslacht;
        if (geslacht == null) {
            geslacht = "";
        }
        pushButton((LinearLayout) findViewById(R.id.llgeslacht), selgeslacht, 10);
    }

    /**
     * Same toggle for age, offset 10 for "btLeeftijd".
     */
    private void setLeeftijd(String selleeftijd) {
        if (leeftijd == null) {
            leeftijd = "";
        }

        if (leeftijd.equals(selleeftijd)) {
            selleeftijd = "";
        }

        leeftijd = selleeftijd;
        if (leeftijd == null) {
            leeftijd = "";
        }

        pushButton((LinearLayout) findViewById(R.id.llleeftijd), selleeftijd, 10);
    }

    /**
     * Every child of rij needs a tag at least val characters long; the text after that offset is
     * compared with tag.
     */
    private void pushButton(LinearLayout rij, String tag, Integer val) {
        // reset alle knoppen, daarna de gekozen knop indrukken
        for (int i = 0; i < rij.getChildCount(); i++) {
            View abt = rij.getChildAt(i);
            abt.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop));
            if (ThemaLight) {
                abt.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop_light));
            }

            if ((abt.getTag().toString().substring(val)).equals(tag)) {
                abt.setBackgroundDrawable(getResources().getDrawable(R.drawable.knop_pressed));
            }
        }
    }

    /**
     * Margins of 5 pixels on each side; the button must already be in its LinearLayout so its
     * params exist and are LinearLayout params.
     */
    private void setMarginKnop(Button knop) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) knop.getLayoutParams();
        params.setMargins(5, 5, 5, 5);
        knop.setLayoutParams(params);
    }

    /**
     * wat: ADD1 adds 1, SUBSTRACT1 subtracts 1, MULTIPLY multiplies by 10 and DIVIDE divides by
     * 10. An empty field is first shown as "0" and then changed, so + on an empty field gives 1.
     * Text that is not a number counts as 0.
     */
    private void changeAantal(EditText veld, int wat) {
        Integer aantalv = 0;

        // An empty field first shows "0" so the result below always replaces it.
        if (veld.getText().length() == 0) {
            veld.setText("0");
        } else {
            try {
                aantalv = Integer.parseInt(veld.getText().toString());
            } catch (NumberFormatException nfe) {
                // ongeldige invoer telt als 0
            }
        }

        switch (wat) {
            case Constants.ADD1:
                aantalv = aantalv + 1;
                break;
            case Constants.SUBSTRACT1:
                aantalv = aantalv - 1;
                break;
            case Constants.MULTIPLY:
                aantalv = aantalv * 10;
                break;
            case Constants.DIVIDE:
                // Integer division truncates: 37 becomes 3 and 7 becomes 0. Multiplying past the
                // int range wraps to a negative value, which the clamp below turns into 0.
                aantalv = aantalv / 10;
                break;
        }

        // Counts never go below 0: 0 minus 1 gives -1, stored as 0.
        if (aantalv < 0) {
            aantalv = 0;
        }

        veld.setText(Integer.toString(aantalv));
    }

    /**
     * Selects the row whose DbField value equals selText. Null or no match selects position 0, the
     * placeholder; "" also lands there, as the placeholder's waarde is empty.
     */
    private void setSpinnerSA(String selText, Spinner sp, String DbField) {
        int selOption = 0;
        if (selText == null) {
            sp.setSelection(0);
            return;
        }

        int itemcount = sp.getCount();

        for (int pos = 0; pos < itemcount; pos++) {
            Cursor cs = (Cursor) sp.getItemAtPosition(pos);
            String csitem = cs.getString(cs.getColumnIndex(DbField)).toString();

            if (csitem.equals(selText)) {
                // exit the loop instead of looping through all items
                selOption = pos;
                break;
            }
        }

        sp.setSelection(selOption);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TIME:
                String sTime = btTijdstip.getText().toString();
                if (btTijdstip.getText().equals("-")) {
                    sTime = "0:00";
                }

                String[] time = sTime.split(":");

                // The button text is split on ':'; "07:45" gives "07" and "45", passed through
                // F.toIntSafe to a 24-hour picker.
                return new TimePickerDialog(this, timeSetTimeListener, F.toIntSafe(time[0]), F.toIntSafe(time[1]), true);
        }
        // Any other id is logged and no dialog is made.
        F.debugLog(ctx, "Onbekend dialog id: " + id);
        return null;
    }

    /**
     * Only the button text changes; save_def turns it into tijdstip when an existing record is
     * saved.
     */
    private TimePickerDialog.OnTimeSetListener timeSetTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String TimeString = F.paddedZeros(hourOfDay, 2) + ":" + F.paddedZeros(minute, 2);
            btTijdstip.setText(TimeString);
        }

    };

    /**
     * Back does not close the screen directly; it asks to end the count.
     */
    @Override
    public void onBackPressed() {
        stoptelling();
    }

    /**
     * After confirmation it opens TellingBewerk for this count, clearing activities above it, and
     * finishes this one.
     */
    public void stoptelling() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.SURE_END_COUNT)
        .setNegativeButton(R.string.NO, null)
        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                Intent i = new Intent(ctx, TellingBewerk.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("par.tellingid", tellingId);
                startActivity(i);
                finish();
            }

        }).show();
    }

    /**
     * Keys must match those onCreate reads on restore; the counts are saved as their typed text.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.e("instance", "save");
        outState.putInt("par.tellingid", tellingId);
        outState.putInt("par.dataid", dataId);
        outState.putInt("par.soortid", soortId);
        outState.putInt("par.groupid", groupId);
        outState.putString("par.geslacht", geslacht);
        outState.putString("par.leeftijd", leeftijd);
        outState.putString("par.kleed", kleed);
        outState.putString("par.location", location);
        outState.putString("par.height", height);
        outState.putString("par.richting", richting);
        outState.putString("par.richtingterug", richtingterug);
        outState.putString("par.sightingdirection", sightingdirection);
        outState.putString("par.aantal", String.valueOf(etAantal.getText()));
        outState.putString("par.aantalterug", String.valueOf(etAantalTerug.getText()));
        outState.putString("par.lokaal", String.valueOf(etLokaal.getText()));

        super.onSaveInstanceState(outState);
    }

}
