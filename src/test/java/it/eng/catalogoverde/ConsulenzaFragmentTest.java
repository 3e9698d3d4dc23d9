/*
 * Drives MainActivity's consultation tab under Robolectric against the test server inherited from
 * ConServer. Each test starts the app for a consultant number with avviaApp, and that server
 * answers each number differently (403, a company list, or none). The tests then check dialogs,
 * the companies spinner, the Aziende table, saved preferences and update notices. A test that
 * changes server.dati before a start sees that change in the app's replies. Network steps such as
 * refresh are followed by attendiRichieste before anything is asserted.
 */
package it.eng.catalogoverde;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import it.eng.catalogoverde.db.DbManager;
import it.eng.catalogoverde.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConsulenzaFragmentTest extends ConServer {

    /** An unknown number gets the "appKey / Errore:N" dialog, whose Termina closes the app. */
    @Test
    public void numeroSconosciutoMostraErroreAppKey() throws Exception {
        // 3330000000 is not enabled on the server, so registration fails with 403 and no appKey is
        // stored.
        MainActivity activity = avviaApp("3330000000");
        Dialog d = ShadowDialog.getLatestDialog();
        // startsWith pins only the title, the error code and the message start, not the rest of
        // the dialog text or its buttons.
        assertTrue(testo(d.getWindow().getDecorView()).startsWith("appKey\nErrore:403\nNumero di cellulare 3330000000 non abilitato"));
        // android.R.id.button1 is the dialog's positive button, Termina according to the test's
        // own comment.
        clicca(d.findViewById(android.R.id.button1));
        assertTrue(activity.isFinishing());
        // The token reads back as the empty string because the appKey request never succeeded.
        assertEquals("", Util.getToken(activity));
    }

    /** The companies fill table Aziende and the spinner, the search filters them, refresh reloads. */
    @Test
    public void listaAziendeRicercaEAggiornamento() throws Exception {
        MainActivity activity = avviaApp("3331234567");
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        // Entry 0 is a blank placeholder, and the companies follow sorted by name, each shown with
        // its " - ID" suffix.
        assertEquals("[voce 0]  \n[voce 1] Azienda Agricola Rossi - ID 1001\n[voce 2] Cascina Bianchi S.S. - ID 1002\n[voce 3] Podere Verdi - ID 1003\n", testo(spinner));
        // The Aziende table holds four rows, matching the spinner's four entries including the
        // placeholder.
        assertEquals(4, new DbManager(activity).findAllAziendeOrderByRagioneSociale(true).size());

        EditText ricerca = (EditText) activity.findViewById(R.id.searchIdDomanda);
        // Matching ignores case: the uppercase BIANCHI still finds "Cascina Bianchi S.S.".
        ricerca.setText("BIANCHI");
        assertEquals("[voce 0]  \n[voce 1] Cascina Bianchi S.S. - ID 1002\n", testo(spinner));
        ricerca.setText("s.s");
        assertEquals(2, spinner.getAdapter().getCount());
        // As a regular expression "(" would be an unbalanced group; here it simply matches
        // nothing, leaving only the placeholder.
        ricerca.setText("(");
        assertEquals(1, spinner.getAdapter().getCount());

        // The first company is removed on the server side, so the refresh has to reload from the
        // server rather than reuse the table.
        server.dati.consulenti.get("3331234567").aziende.remove(0);
        clicca(activity.findViewById(R.id.refresh_lista_aziende));
        attendiRichieste();
        // Refresh clears the search text, so the spinner shows the whole new list: the placeholder
        // plus two companies.
        assertEquals("", ricerca.getText().toString());
        assertEquals(3, spinner.getAdapter().getCount());
        // The table is rewritten as well, dropping from 4 rows to 3.
        assertEquals(3, new DbManager(activity).findAllAziendeOrderByRagioneSociale(true).size());
    }

    /** A consultant with no company (204) sees warningNoAziende. */
    @Test
    public void nessunaAziendaMostraAvviso() throws Exception {
        MainActivity activity = avviaApp("3339876543");
        // Unlike the case with companies, no placeholder is added here, so the adapter count is 0.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.warningNoAziende).getVisibility());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner)).getAdapter().getCount());
    }

    /** The five configuration values are saved, converted to milliseconds. */
    @Test
    public void configurazioneSalvata() throws Exception {
        MainActivity activity = avviaApp("3331234567");
        // 8 × 3,600,000 ms is 8 hours and 120000 ms is 2 minutes. Accuracy reads back as 100
        // unchanged, and both deltas are one hour.
        assertEquals(8 * 3600000L, Util.getTimeoutInOreComunicazioneVisitaFromPrivatePreferences(activity));
        assertEquals(120000L, Util.getGeoLocationDetectionPeriodFromPrivatePreferences(activity));
        assertEquals(100L, Util.getGeoLocationAccuracyFromPrivatePreferences(activity));
        assertEquals(3600000L, Util.getDeltaBeforeTUfficialeFromPrivatePreferences(activity));
        assertEquals(3600000L, Util.getDeltaAfterTUfficialeFromPrivatePreferences(activity));
    }

    /** At the next start, a mandatory update leaves only the message and the download link. */
    @Test
    public void aggiornamentoObbligatorioBloccaLoSchermo() throws Exception {
        // The first start registers normally; then the server raises both the minimum and the
        // latest version to 2.20, so the second start on a new activity finds the installed
        // version below the minimum.
        avviaApp("3331234567");
        server.dati.versioneMinima = "2.20";
        server.dati.ultimaVersione = "2.20";
        MainActivity activity = avviaApp("3331234567");
        assertTrue(activity.isChangedVersion);
        assertEquals(View.GONE, activity.findViewById(R.id.lista_aziende).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.form_gps_start).getVisibility());
        TextView link = (TextView) activity.findViewById(R.id.error_changeversion_link);
        assertTrue(link.isShown());
        assertTrue(((TextView) activity.findViewById(R.id.error_changeversion_text)).getText().toString().contains("2.20"));
        // A single ACTION_DOWN at (1,1) on the link is enough to start a VIEW activity whose data
        // is the download address.
        link.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent aperto = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("https://portale.example/giasapp/public/registrovisite/download/app", aperto.getDataString());
    }

    /** An optional update posts a notification whose screen shows the version and the link. */
    @Test
    public void aggiornamentoFacoltativoNotificato() throws Exception {
        // Set before the start, so the version check at startup sees a newer optional version.
        server.dati.ultimaVersione = "2.17";
        avviaApp("3331234567");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        // The saved intent inside the first notification's PendingIntent is what a tap on the
        // notification would launch.
        Intent intent = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        // Building NotificationAggiornamentoActivity from that intent shows the version line, the
        // link and the download label.
        NotificationAggiornamentoActivity schermo = Robolectric.buildActivity(NotificationAggiornamentoActivity.class, intent).setup().get();
        assertEquals("È disponibile la versione 2.17 dell'app.\nhttps://portale.example/giasapp/public/registrovisite/download/app\nScarica l'aggiornamento\n",
                testo(schermo.findViewById(android.R.id.content)));
    }
}
