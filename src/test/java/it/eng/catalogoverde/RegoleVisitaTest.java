/*
 * Tests the visit rules the rest of the suite builds on: GeolocationService's filter for location
 * fixes, the Status row that saves screen state, Consulenza's Parcel form, the database upgrade
 * from version 1 and the encrypted history. The static visita() builds the shared fixture visit
 * used here and by RegoleStoricoTest and StoricoFragmentTest. Changing its values therefore shifts
 * the expected texts in those tests as well.
 */
package it.eng.catalogoverde;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

import it.eng.catalogoverde.db.DbManager;
import it.eng.catalogoverde.entity.Consulenza;
import it.eng.catalogoverde.entity.Status;
import it.eng.catalogoverde.service.GeolocationService;
import it.eng.catalogoverde.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegoleVisitaTest {

    /**
     * Fixture: a 90-minute visit from 09:00 to 10:30 whose start and end are about 129 m apart.
     * timestamp_inizio_tinvio and timestamp_fine_tlocation stay unset and come back from the
     * database as "np".
     */
    static Consulenza visita() {
        Consulenza c = new Consulenza();
        c.cuaa = "RSSMRA70A01H501U";
        c.consulente = "Azienda Agricola Rossi - ID 1001";
        c.timestamp_inizio = "2026-12-01 09:00:00.000";
        c.lat_inizio = "45.0712345";
        c.lon_inizio = "7.6867891";
        c.alt_inizio = "240";
        c.timestamp_fine = "2026-12-01 10:30:00.000";
        c.lat_fine = "45.0722";
        c.lon_fine = "7.6877";
        c.alt_fine = "241";
        c.id_visita = 5001;
        c.timestamp_inizio_tlocation = "2026-12-01 09:00:20.0";
        c.timestamp_fine_tinvio = "2026-12-01 10:30:31.000";
        return c;
    }

    /** GeolocationService broadcasts only a fix inside the time window and under the accuracy (strictly). */
    @Test
    public void finestraTemporaleEPrecisione() {
        Context app = RuntimeEnvironment.getApplication();
        // The permission is granted before the service starts so that it can register for GPS
        // updates.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        long swipe = System.currentTimeMillis();
        // Window from swipe − 1000 ms to swipe + 2000 ms, with an accuracy limit of 50.
        Intent avvio = new Intent(app, GeolocationService.class).putExtra(Constants.TIPO_VISITA, "FINE_VISITA")
                .putExtra(Constants.TIMESTAMP_SWIPE, swipe).putExtra(Constants.DELTA_BEFORE, 1000L)
                .putExtra(Constants.DELTA_AFTER, 2000L).putExtra(Constants.LOCATION_ACCURANCY, 50L);
        Robolectric.buildService(GeolocationService.class, avvio).create().startCommand(0, 1);
        // Idling lets the service register its location request on the main looper before any fix
        // is simulated.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // All three fixes are rejected: one is 1 ms before the window, one is 1 ms after it, and
        // one is at the window start but with accuracy exactly 50, which is not below the limit.
        long[][] prove = {{swipe - 1001, 10}, {swipe + 2001, 10}, {swipe - 1000, 50}};
        for (long[] p : prove) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setTime(p[0]);
            l.setAccuracy(p[1]);
            Shadows.shadowOf(lm).simulateLocation(l);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

        Location buona = new Location(LocationManager.GPS_PROVIDER);
        // This fix sits exactly at the window's end with 49.9 < 50 and is accepted, so the window
        // edges are inclusive while the accuracy test is strict.
        buona.setTime(swipe + 2000);
        buona.setAccuracy(49.9f);
        buona.setLatitude(45.5);
        Shadows.shadowOf(lm).simulateLocation(buona);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent inviato = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("REFRESH_LOC_IN_THRESOLD", inviato.getAction());
        assertEquals(45.5, inviato.getDoubleExtra(Constants.LATITUDE, 0), 0);
        assertEquals("FINE_VISITA", inviato.getStringExtra(Constants.TIPO_VISITA));
        assertEquals(-1, inviato.getIntExtra(Constants.SAT, 0));
        // After the accepted fix the service has removed its listener, so no further fixes reach
        // it.
        assertTrue(Shadows.shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    /** The Status row gives back the visit in progress and its flags. */
    @Test
    public void statoSalvatoERiletto() {
        DbManager db = new DbManager(RuntimeEnvironment.getApplication());
        // The positional flags map to the Status fields asserted below; 2 is the spinner position
        // and 1234 the elapsed time.
        db.insertStatus(visita(), true, false, 2, false, false, true, true, false, true, "cc", "3331234567", 1234L);
        Status s = db.getStatus();
        assertEquals("45.0712345", s.consulenza.lat_inizio);
        assertEquals(5001, s.consulenza.id_visita);
        assertTrue(s.isCheckedSwitchStart && s.isShownFormGpsEnd && s.isShownAlertForRegisterNumTel);
        assertFalse(s.isCheckedSwitchEnd || s.isSaveConsulenza);
        assertEquals(2, s.position_spinner);
        assertEquals(1234L, s.elapsedTime);
        // After deleteStatus no row is left, so getStatus returns null.
        db.deleteStatus();
        assertEquals(null, db.getStatus());
    }

    /** A Consulenza read from its parcel has every field in its place. */
    @Test
    public void consulenzaNelParcel() {
        Parcel p = Parcel.obtain();
        visita().writeToParcel(p, 0);
        // The position must be rewound to 0 so that reading starts where writing began.
        p.setDataPosition(0);
        Consulenza letta = Consulenza.CREATOR.createFromParcel(p);
        assertEquals("Azienda Agricola Rossi - ID 1001", letta.consulente);
        // The fixture sets neither settDescBreve nor fixLocStart; from the parcel they come back
        // as "" and "np".
        assertEquals("", letta.settDescBreve);
        assertEquals(5001, letta.id_visita);
        assertEquals("np", letta.fixLocStart);
        assertEquals("2026-12-01 09:00:20.0", letta.timestamp_inizio_tlocation);
        assertEquals("2026-12-01 10:30:31.000", letta.timestamp_fine_tinvio);
    }

    /** A database of version 1 gets the visit's time columns on upgrade, and keeps them. */
    @Test
    public void aggiornamentoDallaVersione1() {
        Context app = RuntimeEnvironment.getApplication();
        // A current-schema database is built, then the columns added later are dropped and the
        // file is marked as version 1.
        SQLiteDatabase vecchio = new DbManager(app).getDbHelper().getWritableDatabase();
        for (String colonna : new String[]{"timestamp_inizio_tlocation", "timestamp_inizio_tinvio", "timestamp_fine_tlocation", "timestamp_fine_tinvio"})
            vecchio.execSQL("ALTER TABLE Consulenza DROP COLUMN " + colonna);
        vecchio.execSQL("ALTER TABLE Aziende DROP COLUMN display");
        vecchio.setVersion(1);
        // Closing lets the next DbManager open the file again, see version 1 and run the upgrade.
        vecchio.close();
        DbManager db = new DbManager(app);
        // The insert writes the time columns, and reading one back proves the upgrade added them
        // again.
        db.consulenzaAddItemEncrypted(visita(), "");
        assertEquals("2026-12-01 09:00:20.0", db.findAll(5, true).get(0).timestamp_inizio_tlocation);
    }

    /** The history stores the visit encrypted and gives it back in clear, times included. */
    @Test
    public void storicoCifrato() {
        DbManager db = new DbManager(RuntimeEnvironment.getApplication());
        // A non-empty key is used here, whereas the other tests store with "".
        db.consulenzaAddItemEncrypted(visita(), "chiave");
        // The raw query bypasses DbManager, so it sees the stored form rather than the decrypted
        // values.
        Cursor grezzo = db.getDbHelper().getReadableDatabase().rawQuery("select cuaa, timestamp_inizio_tlocation from Consulenza", null);
        grezzo.moveToFirst();
        assertFalse(grezzo.getString(0).contains("RSSMRA"));
        assertFalse(grezzo.getString(1).contains("2026"));
        grezzo.close();
        List<Consulenza> lette = db.findAll(5, true);
        assertEquals("RSSMRA70A01H501U", lette.get(0).cuaa);
        assertEquals("45.0712345", lette.get(0).lat_inizio);
        assertEquals("2026-12-01 09:00:20.0", lette.get(0).timestamp_inizio_tlocation);
        // The field the fixture never set comes back as "np".
        assertEquals("np", lette.get(0).timestamp_inizio_tinvio);
        assertEquals("2026-12-01 10:30:31.000", lette.get(0).timestamp_fine_tinvio);
    }
}
