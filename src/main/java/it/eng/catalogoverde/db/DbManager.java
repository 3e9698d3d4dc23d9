/*
 * Keeps the app's local SQLite data in one database file, TEAM_DB, with four tables: a key table,
 * consultations, companies and a one-row screen status snapshot. A lazily created shared instance
 * owns a SQLiteOpenHelper, and each public method opens a database from it, runs one query,
 * insert, update or delete, and closes it again, so no connection outlives a call. Consultation
 * fields and the key pass through Util.encrypt when written and Util.decrypt when read, while
 * state codes and ids stay as given so the WHERE clauses can compare them. Companies are stored as
 * given. Nested metadata classes list column names whose enum order fixes both the projection
 * arrays and the positional cursor indices the readers use.
 */
package it.eng.catalogoverde.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import it.eng.catalogoverde.entity.Azienda;
import it.eng.catalogoverde.entity.Consulenza;
import it.eng.catalogoverde.entity.KeyCatalogoVerde;
import it.eng.catalogoverde.entity.Status;
import it.eng.catalogoverde.fragment.ConsulenzaFragment;
import it.eng.catalogoverde.util.StatoInvioGeoposizioneVisita;
import it.eng.catalogoverde.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances differ only in the Context they hold. getIstance keeps one for the life of the
 * process, but the public constructor can still build separate instances, each with its own helper
 * over the same database file.
 */
public class DbManager {

    /**
     * Context passed to the helper and to every Util created here; with getIstance it is the
     * Context of the first caller.
     */
    private Context activity;
    /**
     * Schema version passed to the helper. Raising it makes the helper call onUpgrade on devices
     * with an older file, so each bump needs a matching branch there and matching columns in the
     * create methods.
     */
    private static final int DB_VERSION = 3;
    /**
     * Built once per instance in makeDb and used by every read and write below.
     */
    private SQLiteOpenHelper dbHelper;
    /**
     * Shared instance, filled on the first getIstance call and never reset.
     */
    private static DbManager istance;

    /**
     * Creates the shared instance on the first call only; later calls return that same object
     * whatever Context they pass.
     */
    public static DbManager getIstance(Context activity) {
        if (istance == null) {
            istance = new DbManager(activity);
        }
        return istance;
    }

    public DbManager(Context activity) {
        this.activity = activity;
        // SQLiteOpenHelper opens or creates the file only on the first getReadableDatabase or
        // getWritableDatabase call, so constructing it here touches no storage yet.
        makeDb(activity);
    }

    private void makeDb(Context activity) {
        // The third argument is the cursor factory; null selects the default cursor.
        dbHelper = new SQLiteOpenHelper(activity, "TEAM_DB", null, DB_VERSION) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                // onCreate runs only when no database file exists. It builds the full version-3
                // schema, including every column onUpgrade adds, so a fresh install never goes
                // through onUpgrade.
                createTableKey(db);
                createTableConsulenti(db);
                createTableAziende(db);
                createTableStatus(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                // The four timestamp columns of Consulenza are added for files older than version
                // 2. They carry no NOT NULL because existing rows get no value, and that is why
                // the readers check columns 21 to 24 for null. Example: upgrading from 1 to 3 runs
                // both branches, and upgrading from 2 to 3 runs only the display one.
                if (oldVersion < 2) {
                    db.execSQL("ALTER TABLE Consulenza ADD COLUMN \"timestamp_inizio_tlocation\" TEXT");
                    db.execSQL("ALTER TABLE Consulenza ADD COLUMN \"timestamp_inizio_tinvio\" TEXT");
                    db.execSQL("ALTER TABLE Consulenza ADD COLUMN \"timestamp_fine_tlocation\" TEXT");
                    db.execSQL("ALTER TABLE Consulenza ADD COLUMN \"timestamp_fine_tinvio\" TEXT");
                }
                // Adds the display column of the companies table whenever the target version is 3.
                // The name Aziende finds the table created as AZIENDE because SQLite compares
                // table names without regard to case.
                if (newVersion == 3) {
                    db.execSQL("ALTER TABLE Aziende ADD COLUMN \"display\" TEXT");
                }
            }
        };
    }

    /*
       Creo il db vero e proprio
     */
    private void createTableStatus(SQLiteDatabase db) {
        // Builds the status table. One row holds a snapshot of screen state: the consultation as
        // JSON bytes in a blob, each flag as 0 or 1, the spinner position, the elapsed time, and
        // two nullable text fields. The quoted name STATUS and StatusMetaData.TABLE_NAME, Status,
        // name the same table because SQLite ignores case in identifiers.
        StringBuilder createQuery = new StringBuilder();
        createQuery.append("CREATE TABLE \"STATUS\" (");
        createQuery.append("\t    \"" + StatusMetaData.StatusTab.ID.nomeColonna + "\" INTEGER PRIMARY KEY AUTOINCREMENT,");
        createQuery.append("\t    \"" + StatusMetaData.StatusTab.CONSULENZA.nomeColonna + "\" blob NOT NULL, ");
        createQuery.append("\t    \"" + StatusMetaData.StatusTab.ISCHECKEDSWITCHSTART.nomeColonna + "\" INTEGER NOT NULL, ");
        createQuery.append("\t    \"" + StatusMetaData.StatusTab.ISCHECKEDSWITCHEND.nomeColonna + "\" INTEGER NOT NULL, ");
        createQuery.append("\t    \"" + StatusMetaData.StatusTab.POSITION_SPINNER.nomeColonna + "\" INTEGER NOT NULL, ");
        createQuery.append("\t    \"" + StatusMetaData.StatusTab.ISSHOWNALERTFORINVIOFINEATTIVITA.nomeColonna + "\" INTEGER NOT NULL, ");
        createQuery.append("\t    \"" + StatusMetaData.StatusTab.ISSHOWNALERTFORKEY.nomeColonna + "\" INTEGER NOT NULL, ");
        createQuery.append("\t    \"" + StatusMetaData.StatusTab.ISSHOWNFORMGPSSTART.nomeColonna + "\" INTEGER NOT NULL, ");
        createQuery.append("\t    \"" + StatusMetaData.StatusTab.ISSHOWNFORMGPSEND.nomeColonna + "\" INTEGER NOT NULL, ");
        createQuery.append("\t    \"" + StatusMetaData.StatusTab.ISSAVECONSULENZA.nomeColonna + "\" INTEGER NOT NULL, ");
        createQuery.append("\t    \"" + StatusMetaData.StatusTab.ISSHOWNALERTFORREGISTERNUMTEL.nomeColonna + "\" INTEGER NOT NULL, ");
        createQuery.append("\t    \"" + StatusMetaData.StatusTab.CC.nomeColonna + "\" TEXT NULL, ");
        createQuery.append("\t    \"" + StatusMetaData.StatusTab.NUMEROTELEFONO.nomeColonna + "\" TEXT NULL, ");
        createQuery.append("\t    \"" + StatusMetaData.StatusTab.ELAPSEDTIME.nomeColonna + "\" INTEGER NOT NULL ");
        createQuery.append(")");
        db.execSQL(createQuery.toString());
    }


    private void createTableKey(SQLiteDatabase db) {
        // Key table with an autoincrement id and one text column for the stored key string.
        // KEYTABLE here and Keytable in KeyMetaData are the same table to SQLite.
        StringBuilder createQuery = new StringBuilder();
        createQuery.append("CREATE TABLE \"KEYTABLE\" (");
        createQuery.append("\t    \"" + KeyMetaData.KeyTab.ID.nomeColonna + "\" INTEGER PRIMARY KEY AUTOINCREMENT,");
        createQuery.append("\t    \"" + KeyMetaData.KeyTab.KEYSTRING.nomeColonna + "\" TEXT NOT NULL ");
        createQuery.append(")");
        db.execSQL(createQuery.toString());
    }


    private void createTableConsulenti(SQLiteDatabase db) {
        StringBuilder createQuery = new StringBuilder();
        // The physical column order here puts id_visita after settdescbreve, unlike the
        // ConsulenzaDb enum. Readers project CONSULENZA_COLUMNS and index by enum position, so the
        // physical order does not affect them.
        createQuery.append("CREATE TABLE \"" + ConsulenzaMetaData.TABLE_NAME + "\" (");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.ID.nomeColonna + "\" INTEGER PRIMARY KEY AUTOINCREMENT,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.STATO_INVIO_GEOPOSIZIONE_INIZIO_ATT.nomeColonna + "\" TEXT NOT NULL,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.STATO_INVIO_GEOPOSIZIONE_FINE_ATT.nomeColonna + "\" TEXT NOT NULL,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.CUAA.nomeColonna + "\" TEXT NOT NULL,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.CONSULENTE.nomeColonna + "\" TEXT NOT NULL,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.TIMESTAMP_INIZIO.nomeColonna + "\" TEXT NOT NULL,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.LAT_INIZIO.nomeColonna + "\" TEXT NOT NULL,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.LON_INIZIO.nomeColonna + "\" TEXT NOT NULL,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.ALT_INIZIO.nomeColonna + "\" TEXT NOT NULL,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.TIMESTAMP_FINE.nomeColonna + "\" TEXT NOT NULL,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.LAT_FINE.nomeColonna + "\" TEXT NOT NULL,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.LON_FINE.nomeColonna + "\" TEXT NOT NULL,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.ALT_FINE.nomeColonna + "\" TEXT NOT NULL, ");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.SATELLITI.nomeColonna + "\" TEXT NOT NULL, ");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.PRECISIONE.nomeColonna + "\" TEXT NOT NULL, ");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.PROVIDER.nomeColonna + "\" TEXT NOT NULL, ");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.PRECISIONEEND.nomeColonna + "\" TEXT NOT NULL, ");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.PROVIDEREND.nomeColonna + "\" TEXT NOT NULL, ");
        // These defaults apply only when an insert omits the column. consulenzaAddItem always puts
        // all three, so a null value there is stored as an explicit NULL and fails the NOT NULL
        // check instead of taking the default.
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.IDDOMANDA.nomeColonna + "\" TEXT NOT NULL DEFAULT '', ");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.IDVISITA.nomeColonna + "\" INTEGER NOT NULL DEFAULT -1, ");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.SETTDESCBREVE.nomeColonna + "\" TEXT NOT NULL DEFAULT '' ");

        // This separator is needed because the settdescbreve definition above ends without a
        // comma.
        createQuery.append(" , ");

        // These columns are nullable like the ones onUpgrade adds, so a file created at version 3
        // and an upgraded file accept the same rows.
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.TIMESTAMP_INIZIO_TLOCATION.nomeColonna + "\" TEXT NULL,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.TIMESTAMP_INIZIO_TINVIO.nomeColonna + "\" TEXT NULL,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.TIMESTAMP_FINE_TLOCATION.nomeColonna + "\" TEXT NULL,");
        createQuery.append("\t    \"" + ConsulenzaMetaData.ConsulenzaDb.TIMESTAMP_FINE_TINVIO.nomeColonna + "\" TEXT NULL");

        createQuery.append(")");
        db.execSQL(createQuery.toString());
    }


    private void createTableAziende(SQLiteDatabase db) {
        StringBuilder createQuery = new StringBuilder();
        // Builds the companies table. display is nullable, matching the column onUpgrade adds,
        // while cuaa, ragione_sociale, id_domanda and settdescbreve reject null.
        createQuery.append("CREATE TABLE \"AZIENDE\" (");
        createQuery.append("\t    \"" + AziendeMetaData.AziendeTab.ID.nomeColonna + "\" INTEGER PRIMARY KEY AUTOINCREMENT,");
        createQuery.append("\t    \"" + AziendeMetaData.AziendeTab.CUAA.nomeColonna + "\" TEXT NOT NULL, ");
        createQuery.append("\t    \"" + AziendeMetaData.AziendeTab.RAGIONESOCIALE.nomeColonna + "\" TEXT NOT NULL, ");
        createQuery.append("\t    \"" + AziendeMetaData.AziendeTab.IDDOMANDA.nomeColonna + "\" TEXT NOT NULL, ");
        createQuery.append("\t    \"" + AziendeMetaData.AziendeTab.SETTDESCBREVE.nomeColonna + "\" TEXT NOT NULL, ");
        createQuery.append("\t    \"" + AziendeMetaData.AziendeTab.DISPLAY.nomeColonna + "\" TEXT ");
        createQuery.append(")");
        db.execSQL(createQuery.toString());
    }


    /**
     * Returns the same helper that every method here uses to open and close databases.
     */
    public SQLiteOpenHelper getDbHelper() {
        return dbHelper;
    }


    /**
     * Reads every key row and returns the one the cursor yields last, with its keystring passed
     * through Util.decrypt. Returns null when the table is empty. keyTableAddItemEncrypted always
     * inserts and never replaces, so several rows can exist, and because the query has no ORDER BY
     * the row kept is whichever comes last in the cursor.
     */
    public KeyCatalogoVerde keyTableGetItem() {
        KeyCatalogoVerde item = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(KeyMetaData.TABLE_NAME, KeyMetaData.KEYTAB_COLUMNS, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // A new Util is built for each row. It receives only the stored Context.
                Util lc = new Util(activity);
                item = new KeyCatalogoVerde(
                        cursor.getLong(KeyMetaData.KeyTab.ID.ordinal()),
                        lc.decrypt(cursor.getString(KeyMetaData.KeyTab.KEYSTRING.ordinal()))
                );
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return item;
    }


    /**
     * Stores Util.encrypt of the key as a new row. The passed item's id is not written, so the
     * autoincrement column assigns one. A null item is ignored before any database is opened.
     */
    public void keyTableAddItemEncrypted(KeyCatalogoVerde item) {
        if (item != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Util lc = new Util(activity);
            KeyCatalogoVerde keyCatalogoVerde = new KeyCatalogoVerde();
            keyCatalogoVerde.setKey(lc.encrypt(item.getKey()));
            keyTableAddItem(db, keyCatalogoVerde);
            db.close();
        }
    }

    /**
     * Adds one status row and returns its row id, or -1 when SQLiteDatabase.insert fails. Each
     * call adds a row rather than replacing one, and getStatus keeps the last row it reads, so
     * deleteStatus is the way to drop earlier snapshots.
     */
    public long insertStatus(Consulenza consulenza, boolean isCheckedSwitchStart,
                             boolean isCheckedSwitchEnd,
                             int position_spinner,
                             boolean isShownAlertForInvioFineAttivita,
                             boolean isShownAlertForKey,
                             boolean isShownFormGpsStart,
                             boolean isShownFormGpsEnd,
                             boolean isSaveConsulenza,
                             boolean isShownAlertRegisterNumTel,
                             String cc,
                             String numeroTelefono,
                             long elapsedTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Gson serialises the consultation to JSON, and getBytes uses the platform default
        // charset. getStatus decodes with new String(blob), also with the default charset, so the
        // round trip relies on both sides using the same encoding. A null consultation serialises
        // to the text null, which still satisfies NOT NULL and reads back as null.
        byte[] consulenzaBytes = new Gson().toJson(consulenza).getBytes();
        // Each boolean is stored as 1 or 0. getStatus maps only 1 back to true, so any other
        // stored integer reads as false.
        int isCheckedSwitchStartInt = isCheckedSwitchStart ? 1 : 0;
        int isCheckedSwitchEndInt = isCheckedSwitchEnd ? 1 : 0;
        int isShownAlertForInvioFineAttivitaInt = isShownAlertForInvioFineAttivita ? 1 : 0;
        int isShownAlertForKeyInt = isShownAlertForKey ? 1 : 0;
        int isShownFormGpsStartInt = isShownFormGpsStart ? 1 : 0;
        int isShownFormGpsEndInt = isShownFormGpsEnd ? 1 : 0;
        int isSaveConsulenzaInt = isSaveConsulenza ? 1 : 0;
        int isShownAlertRegisterNumTelInt = isShownAlertRegisterNumTel ? 1 : 0;

        values.put(StatusMetaData.StatusTab.CONSULENZA.nomeColonna, consulenzaBytes);
        values.put(StatusMetaData.StatusTab.ISCHECKEDSWITCHSTART.nomeColonna, isCheckedSwitchStartInt);
        values.put(StatusMetaData.StatusTab.ISCHECKEDSWITCHEND.nomeColonna, isCheckedSwitchEndInt);
        values.put(StatusMetaData.StatusTab.POSITION_SPINNER.nomeColonna, position_spinner);
        values.put(StatusMetaData.StatusTab.ISSHOWNALERTFORINVIOFINEATTIVITA.nomeColonna, isShownAlertForInvioFineAttivitaInt);
        values.put(StatusMetaData.StatusTab.ISSHOWNALERTFORKEY.nomeColonna, isShownAlertForKeyInt);
        values.put(StatusMetaData.StatusTab.ISSHOWNFORMGPSSTART.nomeColonna, isShownFormGpsStartInt);
        values.put(StatusMetaData.StatusTab.ISSHOWNFORMGPSEND.nomeColonna, isShownFormGpsEndInt);
        values.put(StatusMetaData.StatusTab.ISSAVECONSULENZA.nomeColonna, isSaveConsulenzaInt);
        values.put(StatusMetaData.StatusTab.ISSHOWNALERTFORREGISTERNUMTEL.nomeColonna, isShownAlertRegisterNumTelInt);
        // cc and numeroTelefono may be null. Their columns are the only status columns, apart from
        // the generated _id, that accept null.
        values.put(StatusMetaData.StatusTab.CC.nomeColonna, cc);
        values.put(StatusMetaData.StatusTab.NUMEROTELEFONO.nomeColonna, numeroTelefono);
        values.put(StatusMetaData.StatusTab.ELAPSEDTIME.nomeColonna, elapsedTime);

        long rowId = db.insert(StatusMetaData.TABLE_NAME, null, values);
        db.close();
        return rowId;
    }

    /**
     * Returns null when the table is empty. Otherwise it returns one Status whose fields are
     * overwritten for each row, so with several rows the values of the last row in cursor order
     * win.
     */
    public Status getStatus() {
        Status item = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String orderBy = null;
        Cursor cursor = db.query(StatusMetaData.TABLE_NAME, StatusMetaData.STATUSTAB_COLUMNS, null, null, null, null, orderBy);
        // The Status is created only when rows exist. On an empty cursor moveToFirst leaves
        // isAfterLast true, so the loop that writes into item never runs while item is null.
        if (cursor.getCount() > 0) {
            item = new Status();
        }
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Every index in this loop is a StatusTab ordinal, which equals the column's
                // position in STATUSTAB_COLUMNS. Reordering StatusTab moves the column names and
                // these indices together.
                byte[] blob = cursor.getBlob(StatusMetaData.StatusTab.CONSULENZA.ordinal());
                item.consulenza = new Gson().fromJson(new String(blob), Consulenza.class);
                item.isCheckedSwitchStart = cursor.getInt(StatusMetaData.StatusTab.ISCHECKEDSWITCHSTART.ordinal()) == 1;
                item.isCheckedSwitchEnd = cursor.getInt(StatusMetaData.StatusTab.ISCHECKEDSWITCHEND.ordinal()) == 1;
                item.position_spinner = cursor.getInt(StatusMetaData.StatusTab.POSITION_SPINNER.ordinal());
                item.isShownAlertForInvioFineAttivita = cursor.getInt(StatusMetaData.StatusTab.ISSHOWNALERTFORINVIOFINEATTIVITA.ordinal()) == 1;
                item.isShownAlertForKey = cursor.getInt(StatusMetaData.StatusTab.ISSHOWNALERTFORKEY.ordinal()) == 1;
                item.isShownFormGpsStart = cursor.getInt(StatusMetaData.StatusTab.ISSHOWNFORMGPSSTART.ordinal()) == 1;
                item.isShownFormGpsEnd = cursor.getInt(StatusMetaData.StatusTab.ISSHOWNFORMGPSEND.ordinal()) == 1;
                item.isSaveConsulenza = cursor.getInt(StatusMetaData.StatusTab.ISSAVECONSULENZA.ordinal()) == 1;
                item.isShownAlertForRegisterNumTel = cursor.getInt(StatusMetaData.StatusTab.ISSHOWNALERTFORREGISTERNUMTEL.ordinal()) == 1;
                item.cc = cursor.getString(StatusMetaData.StatusTab.CC.ordinal());
                item.numeroTelefono = cursor.getString(StatusMetaData.StatusTab.NUMEROTELEFONO.ordinal());
                item.elapsedTime = cursor.getLong(StatusMetaData.StatusTab.ELAPSEDTIME.ordinal());
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return item;
    }


    private void keyTableAddItem(SQLiteDatabase db, KeyCatalogoVerde item) {
        ContentValues values = new ContentValues();
        values.put(KeyMetaData.KeyTab.KEYSTRING.nomeColonna, item.getKey());
        db.insert(KeyMetaData.TABLE_NAME, null, values);
    }

    /**
     * Removes every company row, because a null WHERE clause in delete matches all rows. The
     * AUTOINCREMENT counter is not reset, so new ids keep rising past the deleted ones.
     */
    public void deleteAllAziende() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(AziendeMetaData.TABLE_NAME, null, null);
        db.close();
    }

    /**
     * Removes every consultation row. getConsulenzaCount then returns 0, and findAll returns an
     * empty list.
     */
    public void deleteConsulenze() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(ConsulenzaMetaData.TABLE_NAME, null, null);
        db.close();
    }

    /**
     * Removes every status row, after which getStatus returns null until insertStatus adds a row.
     */
    public void deleteStatus() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(StatusMetaData.TABLE_NAME, null, null);
        db.close();
    }

    /**
     * Rows come back in _id order, which is insertion order, and the columns are returned as
     * stored. decrypt does not change the result. aziendaAddItemEncrypted copies fields
     * unchanged, so reader and writer must change together.
     */
    public List<Azienda> findAllAziendeOrderByRagioneSociale(boolean decrypt) {
        List<Azienda> items = new ArrayList<Azienda>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(AziendeMetaData.TABLE_NAME, AziendeMetaData.AZIENDETAB_COLUMNS, null, null, null, null, AziendeMetaData.AziendeTab.ID.nomeColonna);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Indices 0 to 5 follow AziendeTab order: _id, cuaa, ragione_sociale, id_domanda,
                // settdescbreve and display. display can be null for rows stored without it.
                items.add(new Azienda(cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5)));

                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return items;
    }

    /**
     * Returns the consultations whose start state equals args[0] or whose end state equals
     * args[1], so a row is picked when either send is in the given state. args needs at least two
     * entries, or indexing throws ArrayIndexOutOfBoundsException. When nothing matches, the result
     * is an empty list, never null.
     */
    public List<Consulenza> findConsulenzaByStatoInvioGeoposizione(String[] args) {
        List<Consulenza> items = new ArrayList<Consulenza>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(ConsulenzaMetaData.TABLE_NAME,
                ConsulenzaMetaData.CONSULENZA_COLUMNS,
                ConsulenzaMetaData.ConsulenzaDb.STATO_INVIO_GEOPOSIZIONE_INIZIO_ATT.nomeColonna + "=?" +
                        " or " + ConsulenzaMetaData.ConsulenzaDb.STATO_INVIO_GEOPOSIZIONE_FINE_ATT.nomeColonna + "=?",
                new String[]{String.valueOf(args[0]), String.valueOf(args[1])}, null, null, null);
        if (cursor != null) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                // Columns 1, 2 and 18 to 20 are read as stored and the rest go through
                // Util.decrypt, mirroring which fields consulenzaAddItemEncrypted encrypts.
                Util lc = new Util(activity);

                // The timestamp columns 21 to 24 can be null, for example in rows that existed
                // before onUpgrade added them. In that case they stay empty strings instead of
                // being decrypted.
                String timestamp_inizio_tlocation = "";
                String timestamp_inizio_tinvio = "";
                String timestamp_fine_tlocation = "";
                String timestamp_fine_tinvio = "";
                if (cursor.getString(21) != null) {
                    timestamp_inizio_tlocation = lc.decrypt(cursor.getString(21));
                }
                if (cursor.getString(22) != null) {
                    timestamp_inizio_tinvio = lc.decrypt(cursor.getString(22));
                }
                if (cursor.getString(23) != null) {
                    timestamp_fine_tlocation = lc.decrypt(cursor.getString(23));
                }
                if (cursor.getString(24) != null) {
                    timestamp_fine_tinvio = lc.decrypt(cursor.getString(24));
                }

                // The two empty strings fill constructor positions that have no column in this
                // table.
                items.add(new Consulenza(cursor.getLong(0),
                        cursor.getString(1)
                        , cursor.getString(2),
                        lc.decrypt(cursor.getString(3)),
                        lc.decrypt(cursor.getString(4)),
                        lc.decrypt(cursor.getString(5)),
                        lc.decrypt(cursor.getString(6)),
                        lc.decrypt(cursor.getString(7)),
                        lc.decrypt(cursor.getString(8)),
                        lc.decrypt(cursor.getString(9)),
                        lc.decrypt(cursor.getString(10)),
                        lc.decrypt(cursor.getString(11)),
                        lc.decrypt(cursor.getString(12)),
                        lc.decrypt(cursor.getString(13)),
                        lc.decrypt(cursor.getString(14)),
                        lc.decrypt(cursor.getString(15)),
                        lc.decrypt(cursor.getString(16)),
                        lc.decrypt(cursor.getString(17)),
                        cursor.getString(18),
                        cursor.getString(19),
                        cursor.getLong(20),
                        "",
                        "",
                        timestamp_inizio_tlocation,
                        timestamp_inizio_tinvio,
                        timestamp_fine_tlocation,
                        timestamp_fine_tinvio
                ));
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return items;
    }

    /**
     * Expects three args: the _id, then a start-state code and an end-state code. The row is
     * returned only if at least one of its states differs from the matching code. _id is the
     * primary key, so at most one row matches, and null comes back when the id is absent or both
     * states equal the given codes.
     */
    public Consulenza findConsulenzaById(String[] args) {
        Consulenza item = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(ConsulenzaMetaData.TABLE_NAME,
                ConsulenzaMetaData.CONSULENZA_COLUMNS,
                ConsulenzaMetaData.ConsulenzaDb.ID.nomeColonna + "=? and(" + ConsulenzaMetaData.ConsulenzaDb.STATO_INVIO_GEOPOSIZIONE_INIZIO_ATT.nomeColonna + "!=? or " + ConsulenzaMetaData.ConsulenzaDb.STATO_INVIO_GEOPOSIZIONE_FINE_ATT.nomeColonna + "!=?)", args, null, null, null);
        if (cursor != null) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                Util lc = new Util(activity);

                String timestamp_inizio_tlocation = "";
                String timestamp_inizio_tinvio = "";
                String timestamp_fine_tlocation = "";
                String timestamp_fine_tinvio = "";
                if (cursor.getString(21) != null) {
                    timestamp_inizio_tlocation = lc.decrypt(cursor.getString(21));
                }
                if (cursor.getString(22) != null) {
                    timestamp_inizio_tinvio = lc.decrypt(cursor.getString(22));
                }
                if (cursor.getString(23) != null) {
                    timestamp_fine_tlocation = lc.decrypt(cursor.getString(23));
                }
                if (cursor.getString(24) != null) {
                    timestamp_fine_tinvio = lc.decrypt(cursor.getString(24));
                }

                item = new Consulenza(cursor.getLong(0),
                        cursor.getString(1)
                        , cursor.getString(2),
                        lc.decrypt(cursor.getString(3)),
                        lc.decrypt(cursor.getString(4)),
                        lc.decrypt(cursor.getString(5)),
                        lc.decrypt(cursor.getString(6)),
                        lc.decrypt(cursor.getString(7)),
                        lc.decrypt(cursor.getString(8)),
                        lc.decrypt(cursor.getString(9)),
                        lc.decrypt(cursor.getString(10)),
                        lc.decrypt(cursor.getString(11)),
                        lc.decrypt(cursor.getString(12)),
                        lc.decrypt(cursor.getString(13)),
                        lc.decrypt(cursor.getString(14)),
                        lc.decrypt(cursor.getString(15)),
                        lc.decrypt(cursor.getString(16)),
                        lc.decrypt(cursor.getString(17)),
                        cursor.getString(18),
                        cursor.getString(19),
                        cursor.getLong(20),
                        "",
                        "",
                        timestamp_inizio_tlocation,
                        timestamp_inizio_tinvio,
                        timestamp_fine_tlocation,
                        timestamp_fine_tinvio

                );

                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return item;
    }

    /**
     * Counts consultations by loading every row and reading the cursor's size. The count therefore
     * includes rows that findAll skips for a blank consultant.
     */
    public int getConsulenzaCount() {
        String countQuery = "SELECT  * FROM " + ConsulenzaMetaData.TABLE_NAME;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        db.close();
        return cnt;
    }

    /**
     * page caps how many consultations come back; it is not a page index. Rows come newest first,
     * by _id descending, because AUTOINCREMENT ids only grow. Rows whose consultant is empty once
     * spaces are removed are skipped and not counted. Example: page 3 over ids 5, 4, 3 and 2,
     * where row 4 has a blank consultant, returns rows 5, 3 and 2. The loop still walks the
     * remaining rows after the cap is reached.
     */
    public List<Consulenza> findAll(int page, boolean decrypt) {
        List<Consulenza> items = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String orderBy = " _id" + " DESC ";
        Cursor cursor = db.query(ConsulenzaMetaData.TABLE_NAME, ConsulenzaMetaData.CONSULENZA_COLUMNS, null, null, null, null, orderBy);
        int count = 0;
        if (cursor != null) {
            Util lc = new Util(activity);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String identificativoConsulente;
                // With decrypt false, every column is returned exactly as stored. With decrypt
                // true, the same columns as in the other readers pass through Util.decrypt.
                if (!decrypt) {
                    identificativoConsulente = cursor.getString(4);
                } else {
                    identificativoConsulente = lc.decrypt(cursor.getString(4));
                }
                // Only space characters are removed, so a consultant made of tabs or newlines
                // still counts as non-blank. When decrypt is true, the test runs on the decrypted
                // text.
                identificativoConsulente = identificativoConsulente.replaceAll(" ", "");
                if (page > count && identificativoConsulente.length() > 0) {
                    count++;

                    String timestamp_inizio_tlocation = "";
                    String timestamp_inizio_tinvio = "";
                    String timestamp_fine_tlocation = "";
                    String timestamp_fine_tinvio = "";
                    if (cursor.getString(21) != null) {
                        if (!decrypt) {
                            timestamp_inizio_tlocation = cursor.getString(21);
                        } else {
                            timestamp_inizio_tlocation = lc.decrypt(cursor.getString(21));
                        }
                    }
                    if (cursor.getString(22) != null) {
                        if (!decrypt) {
                            timestamp_inizio_tinvio = cursor.getString(22);
                        } else {
                            timestamp_inizio_tinvio = lc.decrypt(cursor.getString(22));
                        }
                    }
                    if (cursor.getString(23) != null) {
                        if (!decrypt) {
                            timestamp_fine_tlocation = cursor.getString(23);
                        } else {
                            timestamp_fine_tlocation = lc.decrypt(cursor.getString(23));
                        }
                    }
                    if (cursor.getString(24) != null) {
                        if (!decrypt) {
                            timestamp_fine_tinvio = cursor.getString(24);
                        } else {
                            timestamp_fine_tinvio = lc.decrypt(cursor.getString(24));
                        }
                    }

                    Consulenza consulenza = new Consulenza(cursor.getLong(0
                    ), cursor.getString(1)//stato_invio_geoposizione_inizio_att
                            , cursor.getString(2),//stato_invio_geoposizione_fine_att
                            !decrypt ? cursor.getString(3) : lc.decrypt(cursor.getString(3)),//cuaa
                            !decrypt ? cursor.getString(4) : lc.decrypt(cursor.getString(4)),//consulente
                            !decrypt ? cursor.getString(5) : lc.decrypt(cursor.getString(5)),//timestamp_inizio
                            !decrypt ? cursor.getString(6) : lc.decrypt(cursor.getString(6)),//lat_inizio
                            !decrypt ? cursor.getString(7) : lc.decrypt(cursor.getString(7)),//lon_inizio
                            !decrypt ? cursor.getString(8) : lc.decrypt(cursor.getString(8)),//alt_inizio
                            !decrypt ? cursor.getString(9) : lc.decrypt(cursor.getString(9)),//timestamp_fine
                            !decrypt ? cursor.getString(10) : lc.decrypt(cursor.getString(10)),//lat_fine
                            !decrypt ? cursor.getString(11) : lc.decrypt(cursor.getString(11)),//lon_fine
                            !decrypt ? cursor.getString(12) : lc.decrypt(cursor.getString(12)),//alt_fine
                            !decrypt ? cursor.getString(13) : lc.decrypt(cursor.getString(13)), //satelliti
                            !decrypt ? cursor.getString(14) : lc.decrypt(cursor.getString(14)), //precisione
                            !decrypt ? cursor.getString(15) : lc.decrypt(cursor.getString(15)), //provider
                            !decrypt ? cursor.getString(16) : lc.decrypt(cursor.getString(16)), //precisione_end
                            !decrypt ? cursor.getString(17) : lc.decrypt(cursor.getString(17)), //provider_end
                            cursor.getString(18), //id_domanda
                            cursor.getString(19), //settDescBreve
                            cursor.getLong(20), //id_visita
                            "",
                            "",
                            timestamp_inizio_tlocation,
                            timestamp_inizio_tinvio,
                            timestamp_fine_tlocation,
                            timestamp_fine_tinvio

                    );

                    items.add(consulenza);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return items;
    }

    /*
        Lo stato di invio della geoposizione riguarda la fine del lavoro.
     */

    public void consulenzaUpdateInvioGeoposizioneFineAttivita(long id) {
        // Marks the end-of-work send as done by writing the code of INVIATA_POST_CON_SUCCESSO,
        // leaving every other column as it was. The number of rows that update returns is dropped,
        // so an id with no row changes nothing and reports nothing.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // New value for one column
        ContentValues values = new ContentValues();
        values.put(ConsulenzaMetaData.ConsulenzaDb.STATO_INVIO_GEOPOSIZIONE_FINE_ATT.nomeColonna, StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice);

        // Which row to update, based on the ID
        String where = ConsulenzaMetaData.ConsulenzaDb.ID.nomeColonna + "=?";
        // The id is bound as text. SQLite applies _id's integer affinity to the bound value, so it
        // compares equal to the stored integer.
        String[] args = {"" + id};
        db.update(ConsulenzaMetaData.TABLE_NAME,
                values,
                where,
                args);
        db.close();

    }

    /*
        Lo stato di invio della geoposizione riguarda l'inizio del lavoro.
        Viene aggiornato anche l'id_visita.
     */

    public void consulenzaUpdateInvioGeoposizioneInizioAttivita(long id, long id_visita) {
        // Writes the success code to the start state and the new id_visita in a single update, so
        // both change together or neither does. An unknown id changes no row.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // New values for two columns
        ContentValues values = new ContentValues();
        values.put(ConsulenzaMetaData.ConsulenzaDb.STATO_INVIO_GEOPOSIZIONE_INIZIO_ATT.nomeColonna, StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice);
        values.put(ConsulenzaMetaData.ConsulenzaDb.IDVISITA.nomeColonna, id_visita);

        // Which row to update, based on the ID
        String where = ConsulenzaMetaData.ConsulenzaDb.ID.nomeColonna + "=?";
        String[] args = {"" + id};
        db.update(ConsulenzaMetaData.TABLE_NAME, values, where, args);
        db.close();

    }

    /**
     * Inserts one company through the caller's open database, which the caller also closes. Fields
     * are written unchanged. A null in any column except display breaks NOT NULL, and insert then
     * returns -1 without storing the row.
     */
    private void aziendaAddItem(SQLiteDatabase db, Azienda item) {
        ContentValues values = new ContentValues();
        values.put(AziendeMetaData.AziendeTab.CUAA.nomeColonna, item.getAziendaCuaa());
        values.put(AziendeMetaData.AziendeTab.RAGIONESOCIALE.nomeColonna, item.getAziendaRagioneSociale());
        values.put(AziendeMetaData.AziendeTab.IDDOMANDA.nomeColonna, item.getIdDomanda());
        values.put(AziendeMetaData.AziendeTab.SETTDESCBREVE.nomeColonna, item.getSettoreDescrizioneBreve());
        values.put(AziendeMetaData.AziendeTab.DISPLAY.nomeColonna, item.getDisplay());
        db.insert(AziendeMetaData.TABLE_NAME, null, values);
    }

    /**
     * Writes the companies through one open database, with one insert per item and no surrounding
     * transaction, so a row that fails leaves earlier rows in place. A null list does nothing. An
     * empty list only opens and closes the database.
     */
    public void aziendaAddItemEncrypted(List<Azienda> items, String key) {
        if (items != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (Azienda az : items) {
                // Only the five data fields are copied. aziendaAddItem never writes an id, so the
                // table always assigns _id.
                Azienda copia = new Azienda();
                copia.setAziendaCuaa(az.getAziendaCuaa());
                copia.setAziendaRagioneSociale(az.getAziendaRagioneSociale());
                copia.setIdDomanda(az.getIdDomanda());
                copia.setSettoreDescrizioneBreve(az.getSettoreDescrizioneBreve());
                copia.setDisplay(az.getDisplay());
                aziendaAddItem(db, copia);
            }
            db.close();
        }

    }


    /**
     * Builds a copy of the consultation with most fields passed through Util.encrypt and inserts
     * it, leaving the caller's object unchanged. Returns false only for a null item and true
     * otherwise, even when the insert fails, because the row id goes only to the log.
     */
    public boolean consulenzaAddItemEncrypted(Consulenza item, String key) {
        if (item != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Util lc = new Util(activity);
            Consulenza consulenzaEnc = new Consulenza();

            // The two state codes are copied as given because the queries in this class compare
            // them with = and != against the codes callers pass in.
            consulenzaEnc.stato_invio_geoposizione_inizio_att = item.stato_invio_geoposizione_inizio_att;
            consulenzaEnc.stato_invio_geoposizione_fine_att = item.stato_invio_geoposizione_fine_att;
            consulenzaEnc.cuaa = lc.encrypt(item.cuaa);
            consulenzaEnc.consulente = lc.encrypt(item.consulente);
            consulenzaEnc.timestamp_inizio = lc.encrypt(item.timestamp_inizio);
            consulenzaEnc.lat_inizio = lc.encrypt(item.lat_inizio);
            consulenzaEnc.lon_inizio = lc.encrypt(item.lon_inizio);
            consulenzaEnc.alt_inizio = lc.encrypt(item.alt_inizio);
            consulenzaEnc.timestamp_fine = lc.encrypt(item.timestamp_fine);
            consulenzaEnc.lat_fine = lc.encrypt(item.lat_fine);
            consulenzaEnc.lon_fine = lc.encrypt(item.lon_fine);
            consulenzaEnc.alt_fine = lc.encrypt(item.alt_fine);
            consulenzaEnc.satelliti = lc.encrypt(item.satelliti);
            consulenzaEnc.precisione = lc.encrypt(item.precisione);
            consulenzaEnc.provider = lc.encrypt(item.provider);

            consulenzaEnc.precisioneEnd = lc.encrypt(item.precisioneEnd);
            consulenzaEnc.providerEnd = lc.encrypt(item.providerEnd);

            // id_domanda, settDescBreve and id_visita are also stored as given, matching the
            // readers, which return columns 18 to 20 without decrypting.
            consulenzaEnc.id_domanda = item.id_domanda;
            consulenzaEnc.settDescBreve = item.settDescBreve;
            consulenzaEnc.id_visita = item.id_visita;

            // The four timestamps are encrypted as well. The readers decrypt them only when the
            // stored value is non-null.
            consulenzaEnc.timestamp_inizio_tlocation = lc.encrypt(item.timestamp_inizio_tlocation);
            consulenzaEnc.timestamp_inizio_tinvio = lc.encrypt(item.timestamp_inizio_tinvio);
            consulenzaEnc.timestamp_fine_tlocation = lc.encrypt(item.timestamp_fine_tlocation);
            consulenzaEnc.timestamp_fine_tinvio = lc.encrypt(item.timestamp_fine_tinvio);

            consulenzaAddItem(db, consulenzaEnc);
            db.close();
            return true;
        }
        return false;
    }

    /**
     * Inserts through the caller's database, putting every field into its column. A null in any
     * NOT NULL column makes insert return -1, and that id is only logged under the
     * ConsulenzaFragment tag.
     */
    private void consulenzaAddItem(SQLiteDatabase db, Consulenza item) {
        ContentValues values = new ContentValues();
        values.put(ConsulenzaMetaData.ConsulenzaDb.STATO_INVIO_GEOPOSIZIONE_INIZIO_ATT.nomeColonna, item.stato_invio_geoposizione_inizio_att);
        values.put(ConsulenzaMetaData.ConsulenzaDb.STATO_INVIO_GEOPOSIZIONE_FINE_ATT.nomeColonna, item.stato_invio_geoposizione_fine_att);
        values.put(ConsulenzaMetaData.ConsulenzaDb.CUAA.nomeColonna, item.cuaa);
        values.put(ConsulenzaMetaData.ConsulenzaDb.CONSULENTE.nomeColonna, item.consulente);
        values.put(ConsulenzaMetaData.ConsulenzaDb.TIMESTAMP_INIZIO.nomeColonna, item.timestamp_inizio);
        values.put(ConsulenzaMetaData.ConsulenzaDb.LAT_INIZIO.nomeColonna, item.lat_inizio);
        values.put(ConsulenzaMetaData.ConsulenzaDb.LON_INIZIO.nomeColonna, item.lon_inizio);
        values.put(ConsulenzaMetaData.ConsulenzaDb.ALT_INIZIO.nomeColonna, item.alt_inizio);
        values.put(ConsulenzaMetaData.ConsulenzaDb.TIMESTAMP_FINE.nomeColonna, item.timestamp_fine);
        values.put(ConsulenzaMetaData.ConsulenzaDb.LAT_FINE.nomeColonna, item.lat_fine);
        values.put(ConsulenzaMetaData.ConsulenzaDb.LON_FINE.nomeColonna, item.lon_fine);
        values.put(ConsulenzaMetaData.ConsulenzaDb.ALT_FINE.nomeColonna, item.alt_fine);
        values.put(ConsulenzaMetaData.ConsulenzaDb.SATELLITI.nomeColonna, item.satelliti);
        values.put(ConsulenzaMetaData.ConsulenzaDb.PRECISIONE.nomeColonna, item.precisione);
        values.put(ConsulenzaMetaData.ConsulenzaDb.PROVIDER.nomeColonna, item.provider);

        values.put(ConsulenzaMetaData.ConsulenzaDb.PRECISIONEEND.nomeColonna, item.precisioneEnd);
        values.put(ConsulenzaMetaData.ConsulenzaDb.PROVIDEREND.nomeColonna, item.providerEnd);


        values.put(ConsulenzaMetaData.ConsulenzaDb.IDDOMANDA.nomeColonna, item.id_domanda);
        values.put(ConsulenzaMetaData.ConsulenzaDb.IDVISITA.nomeColonna, item.id_visita);
        values.put(ConsulenzaMetaData.ConsulenzaDb.SETTDESCBREVE.nomeColonna, item.settDescBreve);
        values.put(ConsulenzaMetaData.ConsulenzaDb.TIMESTAMP_INIZIO_TLOCATION.nomeColonna, item.timestamp_inizio_tlocation);
        values.put(ConsulenzaMetaData.ConsulenzaDb.TIMESTAMP_INIZIO_TINVIO.nomeColonna, item.timestamp_inizio_tinvio);
        values.put(ConsulenzaMetaData.ConsulenzaDb.TIMESTAMP_FINE_TLOCATION.nomeColonna, item.timestamp_fine_tlocation);
        values.put(ConsulenzaMetaData.ConsulenzaDb.TIMESTAMP_FINE_TINVIO.nomeColonna, item.timestamp_fine_tinvio);
        long id = db.insert(ConsulenzaMetaData.TABLE_NAME, null, values);
        Log.d(ConsulenzaFragment.class.getSimpleName(), "insert: " + id);
    }

    /**
     * Column names for the companies table. AZIENDETAB_COLUMNS lists them in AziendeTab order,
     * which is the positional order findAllAziendeOrderByRagioneSociale reads.
     */
    public static class AziendeMetaData {

        public static final String TABLE_NAME = "Aziende";

        /**
         * Built once, when the class is first used, from names() below.
         */
        public static String[] AZIENDETAB_COLUMNS = AziendeTab.names();

        public enum AziendeTab {

            ID("_id"),
            CUAA("cuaa"),
            RAGIONESOCIALE("ragione_sociale"),
            IDDOMANDA("id_domanda"),
            SETTDESCBREVE("settdescbreve"),
            DISPLAY("display");
            public String nomeColonna;

            private AziendeTab(String nomeColonna) {
                this.nomeColonna = nomeColonna;
            }

            /**
             * Maps each constant to its column name in declaration order, so entry i of the array
             * belongs to the constant with ordinal i.
             */
            private static String[] names() {
                String[] names = new String[AziendeTab.values().length];

                for (int i = 0; i < AziendeTab.values().length; i++) {
                    names[i] = AziendeTab.values()[i].nomeColonna;
                }
                return names;
            }
        }
    }

    /**
     * Names for the key table. keyTableGetItem reads columns by KeyTab ordinal, which equals their
     * position in KEYTAB_COLUMNS.
     */
    public static class KeyMetaData {

        public static final String TABLE_NAME = "Keytable";

        public static String[] KEYTAB_COLUMNS = KeyTab.names();

        public enum KeyTab {

            ID("_id"),
            KEYSTRING("keystring");
            public String nomeColonna;

            private KeyTab(String nomeColonna) {
                this.nomeColonna = nomeColonna;
            }

            private static String[] names() {
                String[] names = new String[KeyTab.values().length];

                for (int i = 0; i < KeyTab.values().length; i++) {
                    names[i] = KeyTab.values()[i].nomeColonna;
                }
                return names;
            }
        }
    }

    /**
     * TABLE_NAME serves both the CREATE TABLE statement and the queries, while the other tables'
     * create statements spell their names in capitals.
     */
    public static class ConsulenzaMetaData {

        public static final String TABLE_NAME = "Consulenza";

        public static String[] CONSULENZA_COLUMNS = ConsulenzaDb.names();

        /**
         * Enum order fixes the indices 0 to 24 that the consultation readers read by number. For
         * instance, CONSULENTE is 4, IDVISITA is 20 and TIMESTAMP_FINE_TINVIO is 24, so inserting
         * a constant anywhere but the end shifts those indices.
         */
        public enum ConsulenzaDb {

            ID("_id"),
            STATO_INVIO_GEOPOSIZIONE_INIZIO_ATT("invio_dati_inizio_att"),
            STATO_INVIO_GEOPOSIZIONE_FINE_ATT("invio_dati_fine_att"),
            CUAA("cuaa"),
            CONSULENTE("consulente"),
            TIMESTAMP_INIZIO("timestamp_inizio"),
            LAT_INIZIO("lat_inizio"),
            LON_INIZIO("lon_inizio"),
            ALT_INIZIO("alt_inizio"),
            TIMESTAMP_FINE("timestamp_fine"),
            LAT_FINE("lat_fine"),
            LON_FINE("lon_fine"),
            ALT_FINE("alt_fine"),
            SATELLITI("satelliti"),
            PRECISIONE("precisione"),
            PROVIDER("provider"),
            PRECISIONEEND("precisione_end"),
            PROVIDEREND("provider_end"),
            IDDOMANDA("id_domanda"),
            SETTDESCBREVE("settdescbreve"),
            IDVISITA("id_visita"),
            TIMESTAMP_INIZIO_TLOCATION("timestamp_inizio_tlocation"),
            TIMESTAMP_INIZIO_TINVIO("timestamp_inizio_tinvio"),
            TIMESTAMP_FINE_TLOCATION("timestamp_fine_tlocation"),
            TIMESTAMP_FINE_TINVIO("timestamp_fine_tinvio")
            ;

            public String nomeColonna;

            private ConsulenzaDb(String nomeColonna) {
                this.nomeColonna = nomeColonna;
            }

            private static String[] names() {
                String[] names = new String[ConsulenzaDb.values().length];

                for (int i = 0; i < ConsulenzaDb.values().length; i++) {
                    names[i] = ConsulenzaDb.values()[i].nomeColonna;
                }
                return names;
            }
        }
    }

    /**
     * Names for the status table. The status columns are read only through StatusTab ordinals, so
     * reordering the constants changes the projection and the indices together.
     */
    public static class StatusMetaData {

        public static final String TABLE_NAME = "Status";

        public static String[] STATUSTAB_COLUMNS = StatusTab.names();

        public enum StatusTab {

            ID("_id"),
            CONSULENZA("consulenza"),
            ISCHECKEDSWITCHSTART("isCheckedSwitchStart"),
            ISCHECKEDSWITCHEND("isCheckedSwitchEnd"),
            POSITION_SPINNER("position_spinner"),
            ISSHOWNALERTFORINVIOFINEATTIVITA("isShownAlertForInvioFineAttivita"),
            ISSHOWNALERTFORKEY("isShownAlertForKey"),
            ISSHOWNFORMGPSSTART("isShownFormGpsStart"),
            ISSHOWNFORMGPSEND("isShownFormGpsEnd"),
            ISSAVECONSULENZA("isSaveConsulenza"),
            ISSHOWNALERTFORREGISTERNUMTEL("isShownAlertForRegisterNumTel"),
            CC("cc"),
            NUMEROTELEFONO("numeroTelefono"),
            ELAPSEDTIME("elapsedTime")
            ;

            public String nomeColonna;

            private StatusTab(String nomeColonna) {
                this.nomeColonna = nomeColonna;
            }

            private static String[] names() {
                String[] names = new String[StatusTab.values().length];

                for (int i = 0; i < StatusTab.values().length; i++) {
                    names[i] = StatusTab.values()[i].nomeColonna;
                }
                return names;
            }
        }
    }

}
