package it.eng.catalogoverde;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import it.eng.catalogoverde.db.DbManager;
import it.eng.catalogoverde.entity.Consulenza;
import it.eng.catalogoverde.service.GeolocationService;
import it.eng.catalogoverde.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VisitaTest extends ConServer {

    private static LocationManager posizione() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private MainActivity scegliAzienda(int posizione) throws Exception {
        MainActivity activity = avviaApp("3331234567");
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(posizione);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** The intent the fragment started GeolocationService with, and a run of the service on it. */
    private Intent avviaServizio() {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GeolocationService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(GeolocationService.class, intent).create().startCommand(0, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private void fix(double lat, double lon, float precisione) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(240.6);
        l.setAccuracy(precisione);
        l.setTime(System.currentTimeMillis());
        Shadows.shadowOf(posizione()).simulateLocation(l);
        attendiRichieste();
    }

    /** Picks Rossi, flips switchStart and gives the service a fix: the start of a visit. */
    private MainActivity iniziaVisita() throws Exception {
        MainActivity activity = scegliAzienda(1);
        clicca(activity.findViewById(R.id.switchStart));
        attendiRichieste();
        avviaServizio();
        fix(45.0712345678, 7.6867891234, 12f);
        return activity;
    }

    private JsonObject visitaSulServer() {
        return server.visite.get(server.visite.size() - 1);
    }

    /** The start is sent (time, then position once, also after a pause), the coordinates show, then the end form. */
    @Test
    public void inizioVisita() throws Exception {
        MainActivity activity = scegliAzienda(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form_gps_start).getVisibility());
        assertEquals("Visita per Azienda Agricola Rossi", ((TextView) activity.findViewById(R.id.tv_titolo_consulenza)).getText().toString());
        clicca(activity.findViewById(R.id.switchStart));
        attendiRichieste();
        assertTrue(server.richieste.contains("POST /giasapp/public/registrovisite/ws/rest/authe/visita/iniziale.json"));
        Intent intent = avviaServizio();
        assertEquals(100L, intent.getLongExtra(Constants.LOCATION_ACCURANCY, 0));
        assertEquals(120000L, intent.getLongExtra(Constants.LOCATION_DETECTION_PERIOD, 0));
        assertEquals(3600000L, intent.getLongExtra(Constants.DELTA_BEFORE, 0));
        assertEquals("INIZIO_VISITA", intent.getStringExtra(Constants.TIPO_VISITA));
        controller.pause().resume();
        attendiRichieste();
        int prima = server.richieste.size();

        fix(45.0712345678, 7.6867891234, 12f);
        assertEquals("[PUT /giasapp/public/registrovisite/ws/rest/authe/visita/iniziale.json]", server.richieste.subList(prima, server.richieste.size()).toString());
        assertEquals("Latitudine: 45.0712345", ((TextView) activity.findViewById(R.id.latitudineStart)).getText().toString());
        assertEquals("Altitudine: 240 m", ((TextView) activity.findViewById(R.id.altitudineStart)).getText().toString());
        assertEquals("Rete: GPS", ((TextView) activity.findViewById(R.id.fixLocStart)).getText().toString());
        JsonObject inizio = visitaSulServer().getAsJsonObject("inizio");
        assertEquals(45.0712345, inizio.get("latitudine").getAsDouble(), 1e-9);
        assertEquals(12, inizio.get("precisione").getAsInt());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form_gps_end).getVisibility());
    }

    /** Cancelling before the start goes back to the company list. */
    @Test
    public void annullaTornaAllaLista() throws Exception {
        MainActivity activity = scegliAzienda(2);
        clicca(activity.findViewById(R.id.bt_annulla_inizio_consulenza));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lista_aziende).getVisibility());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertTrue(server.visite.size() == 1);
    }

    /** The end is sent, the visit goes encrypted into the history and the dialog reports it. */
    @Test
    public void fineVisita() throws Exception {
        MainActivity activity = iniziaVisita();
        clicca(activity.findViewById(R.id.switchEnd));
        attendiRichieste();
        avviaServizio();
        fix(45.0722, 7.6877, 20f);
        JsonObject fine = visitaSulServer().getAsJsonObject("fine");
        assertEquals(45.0722, fine.get("latitudine").getAsDouble(), 1e-9);
        assertEquals(1, fine.get("modalitaInvioVisita").getAsInt());
        Consulenza salvata = new DbManager(activity).findAll(5, true).get(0);
        assertEquals("Azienda Agricola Rossi - ID 1001", salvata.consulente);
        assertEquals(visitaSulServer().get("idVisita").getAsLong(), salvata.id_visita);
        assertTrue(salvata.timestamp_fine_tlocation.length() > 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(testo(d.getWindow().getDecorView()).contains("La visita è stata effettuata entro la durata massima di 8 ore.\nL'INIZIO e FINE visita per l'idVisita "));
        assertTrue(testo(activity.findViewById(android.R.id.list)).contains("Visita " + salvata.id_visita + " per Azienda Agricola Rossi"));
    }

    /** With no fix within the detection period (here no location permission) the start is sent as "Segnale assente", -999. */
    @Test
    public void nessunSegnaleGps() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = scegliAzienda(1);
        clicca(activity.findViewById(R.id.switchStart));
        attendiRichieste();
        avviaServizio();
        assertTrue(Shadows.shadowOf(posizione()).getLocationUpdateListeners().isEmpty());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        attendiRichieste();
        assertEquals("Longitudine: Segnale assente", ((TextView) activity.findViewById(R.id.longitudineStart)).getText().toString());
        assertEquals(-999, visitaSulServer().getAsJsonObject("inizio").get("latitudine").getAsInt());
    }

    /** A visit not ended within the timeout is closed with mode 4 and notified. */
    @Test
    public void visitaScaduta() throws Exception {
        iniziaVisita();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(8));
        attendiRichieste();
        assertEquals(4, visitaSulServer().getAsJsonObject("fine").get("modalitaInvioVisita").getAsInt());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Consulenza scaduta", Shadows.shadowOf(n).getContentTitle());
        Intent intent = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        NotificationReceiverActivity schermo = Robolectric.buildActivity(NotificationReceiverActivity.class, intent).setup().get();
        String mostrato = ((TextView) schermo.findViewById(R.id.tv_scaduta)).getText().toString();
        assertTrue(mostrato.startsWith("Consulenza scaduta\nCUAA: RSSMRA70A01H501U\nRagione sociale: Azienda Agricola Rossi - ID 1001\nData: "));
    }

    /** A visit in progress comes back after the activity is destroyed and created again. */
    @Test
    public void visitaSopravviveAlRiavvio() throws Exception {
        iniziaVisita();
        controller.pause().stop().destroy();
        MainActivity nuova = avviaApp("3331234567");
        assertTrue(((Switch) nuova.findViewById(R.id.switchStart)).isChecked());
        assertEquals(View.VISIBLE, nuova.findViewById(R.id.form_gps_end).getVisibility());
        assertEquals(View.GONE, nuova.findViewById(R.id.lista_aziende).getVisibility());
        assertEquals("Longitudine: 7.6867891", ((TextView) nuova.findViewById(R.id.longitudineStart)).getText().toString());
    }

    /** The location settings and the visit's maps button: GPS off asks for the location settings; maps open at the start. */
    @Test
    public void impostazioniPosizioneEMappa() throws Exception {
        MainActivity activity = iniziaVisita();
        clicca(activity.findViewById(R.id.google_maps));
        assertEquals("http://maps.google.com/maps?q=loc:45.0712345,7.6867891", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        clicca(activity.findViewById(R.id.activeLocation));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());

        Shadows.shadowOf(posizione()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        controller.pause().resume();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(testo(d.getWindow().getDecorView()).contains("La geolocalizzazione non è attiva"));
        clicca(d.findViewById(android.R.id.button1));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
    }
}
