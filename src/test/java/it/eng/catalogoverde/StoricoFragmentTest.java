/*
 * Exercises MainActivity's history tab against ConServer's server. Visits are written to the
 * database with salvaVisita before the app starts. The tests then page the ListView, tap rows to
 * resend failed visits, press the map buttons and send the reinstallation form. riga scrolls to a
 * position and idles the main looper before taking its child view. toccaRiga waits for network
 * replies, so the assertions read dialogs and rows only after the server has answered.
 */
package it.eng.catalogoverde;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import it.eng.catalogoverde.db.DbManager;
import it.eng.catalogoverde.entity.Consulenza;
import it.eng.catalogoverde.util.Util;
import registrovisite.ServerRegistroVisite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoricoFragmentTest extends ConServer {

    private static void salvaVisita(String statoInizio, String statoFine, long idVisita) {
        // Stores the shared fixture visit from RegoleVisitaTest.
        salvaVisita(RegoleVisitaTest.visita(), statoInizio, statoFine, idVisita);
    }

    /** Stores c as a visit of Rossi with the given send states and visit id, as the app does at its end. */
    private static void salvaVisita(Consulenza c, String statoInizio, String statoFine, long idVisita) {
        // "1001" is the ID shown for Azienda Agricola Rossi in the spinner.
        c.id_domanda = "1001";
        c.stato_invio_geoposizione_inizio_att = statoInizio;
        c.stato_invio_geoposizione_fine_att = statoFine;
        c.id_visita = idVisita;
        // This uses the shared instance from getIstance, unlike the other tests, which create new
        // DbManager objects.
        DbManager.getIstance(RuntimeEnvironment.getApplication()).consulenzaAddItemEncrypted(c, "");
    }

    /** The app of a consultant already registered, with his key. */
    private MainActivity avviaRegistrato() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The key chiavePer gives for this number is saved before the start, so the app begins
        // already registered.
        Util.saveToken(app, ServerRegistroVisite.chiavePer("3331234567"));
        return avviaApp("3331234567");
    }

    private static ListView lista(MainActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The row at posizione, scrolled into view. */
    private static View riga(MainActivity activity, int posizione) {
        ListView lv = lista(activity);
        lv.setSelection(posizione);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The ListView keeps only its visible rows as children, so the child index is the position
        // minus the first visible position.
        return lv.getChildAt(posizione - lv.getFirstVisiblePosition());
    }

    private void toccaRiga(MainActivity activity, int posizione) throws Exception {
        ListView lv = lista(activity);
        // The row view, its position and its id are passed as a real tap would pass them.
        lv.performItemClick(riga(activity, posizione), posizione, lv.getItemIdAtPosition(posizione));
        attendiRichieste();
    }

    private static String dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        return testo(d.getWindow().getDecorView());
    }

    /** The newest five visits first, more when the list is scrolled to its end. */
    @Test
    public void storicoAPagine() throws Exception {
        // Seven visits with ids 6000 to 6006, all with both states "2", saved oldest first.
        for (int i = 0; i < 7; i++) salvaVisita("2", "2", 6000 + i);
        MainActivity activity = avviaRegistrato();
        ListView lv = lista(activity);
        assertEquals(5, lv.getAdapter().getCount());
        assertEquals(6006, ((Consulenza) lv.getAdapter().getItem(0)).id_visita);
        String riga = testo(lv.getChildAt(0));
        // The fixture's timestamps are shown as "HH:mm, dd/MM/yyyy"; the 90-minute duration and
        // 129 m distance are the same as in RegoleStoricoTest.
        assertEquals("Visita 6006 per Azienda Agricola Rossi - ID 1001\nInizio: 09:00, 01/12/2026\nLatitudine: 45.0712345\nLongitudine: 7.6867891\n"
                + "Altitudine: 240 m\nMappa inizio\nFine: 10:30, 01/12/2026\nLatitudine: 45.0722\nLongitudine: 7.6877\nAltitudine: 241 m\nMappa fine\n"
                + "Durata: 1 ore 30 min 0 sec\nDistanza tra inizio e fine: 129 m\n", riga);
        // Scrolling to the last row of the first page loads the next one: 5 + 2 = 7.
        lv.setSelection(4);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, lv.getAdapter().getCount());
    }

    /** A failed visit (coordinates with a comma) is resent (start and end, mode 2), marked sent, its icon done. */
    @Test
    public void reinvioDalloStorico() throws Exception {
        Consulenza c = RegoleVisitaTest.visita();
        c.lat_inizio = "45,0712345";
        // Both states "3" with id −1 mean that neither the start nor the end has been accepted
        // yet.
        salvaVisita(c, "3", "3", -1);
        MainActivity activity = avviaRegistrato();
        toccaRiga(activity, 0);
        assertTrue(dialogo().contains("Dati inviati con successo."));
        JsonObject visita = server.visite.get(server.visite.size() - 1);
        assertEquals(2, visita.getAsJsonObject("inizio").get("modalitaInvioVisita").getAsInt());
        // The server receives 45.0712345 as a number, so the comma was converted before sending.
        assertEquals(45.0712345, visita.getAsJsonObject("inizio").get("latitudine").getAsDouble(), 0);
        assertEquals(2, visita.getAsJsonObject("fine").get("modalitaInvioVisita").getAsInt());
        Consulenza salvata = new DbManager(activity).findAll(1, true).get(0);
        assertEquals("2", salvata.stato_invio_geoposizione_inizio_att);
        assertEquals("2", salvata.stato_invio_geoposizione_fine_att);
        // The local row takes the idVisita the server returned.
        assertEquals(visita.get("idVisita").getAsLong(), salvata.id_visita);
        assertEquals(Shadows.shadowOf(((ImageView) riga(activity, 0).findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId(), R.drawable.done);
    }

    /** A server error shows "Errore:N" with its message; a start without idVisita asks for paper. */
    @Test
    public void reinvioConErroreOSenzaIdVisita() throws Exception {
        // Saved in order, so row 0 is the newer visit (states 3/0, no id), which gets the paper
        // procedure. Row 1 has a failed end and id 99999, unknown to the server, and gets the 422
        // error.
        salvaVisita("2", "3", 99999);
        salvaVisita("3", "0", -1);
        MainActivity activity = avviaRegistrato();
        toccaRiga(activity, 0);
        assertTrue(dialogo().startsWith("Esegui la procedura cartacea"));
        toccaRiga(activity, 1);
        assertTrue(dialogo().startsWith("Errore:422\nVisita inesistente"));
        assertEquals(Shadows.shadowOf(((ImageView) riga(activity, 1).findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId(), R.drawable.error);
    }

    /** The row's maps buttons open the position; a missing one ("np") shows the alert. */
    @Test
    public void mappeDalloStorico() throws Exception {
        salvaVisita("2", "2", 6000);
        MainActivity activity = avviaRegistrato();
        clicca(riga(activity, 0).findViewById(R.id.google_maps_fin_stor));
        // The end button opens the end coordinates.
        assertEquals("http://maps.google.com/maps?q=loc:45.0722,7.6877", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        // A new Consulenza with only a company name has no start position, "np" according to the
        // test's comment.
        Consulenza senzaPosizione = new Consulenza();
        senzaPosizione.consulente = "Podere Verdi";
        ((it.eng.catalogoverde.adapters.ListaStoricoAdapter) lista(activity).getAdapter()).insert(senzaPosizione, 0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        clicca(riga(activity, 0).findViewById(R.id.google_maps_ini_stor));
        assertTrue(dialogo().startsWith("Attenzione! Non è possibile visualizzare la geolocalizzazione"));
    }

    /** With an empty history the consultant's visits come from the server and show. */
    @Test
    public void storicoRecuperatoDalServer() throws Exception {
        // No key and no stored history: the app fetches the consultant's visits from the server,
        // one visit with id 5000 for Cascina Bianchi.
        MainActivity activity = avviaApp("3331234567");
        List<Consulenza> salvate = new DbManager(activity).findAll(5, true);
        assertEquals(1, salvate.size());
        assertEquals(5000, salvate.get(0).id_visita);
        assertEquals("2026-11-02 09:15:20.000", salvate.get(0).timestamp_inizio_tlocation);
        assertTrue(testo(lista(activity)).startsWith("Visita 5000 per Cascina Bianchi S.S. - ID 1002\nInizio: 09:15, 02/11/2026\n"));
    }

    /** The reinstallation number is checked, sent, and TERMINA closes the app; an error shows. */
    @Test
    public void richiestaReinstallazione() throws Exception {
        MainActivity activity = avviaRegistrato();
        EditText numero = (EditText) activity.findViewById(R.id.et_num_cell_reinstallazione);
        View invia = activity.findViewById(R.id.bt_num_cell_reinstallazione);
        // The empty and 8-digit numbers are rejected locally, and server.reinstallazioni later
        // shows that only the 10-digit request arrived.
        clicca(invia);
        assertEquals("Numero cellulare obbligatorio.\nCONTINUA\n", dialogo());
        numero.setText("33312345");
        clicca(invia);
        assertEquals("Numero cellulare non corretto.\nCONTINUA\n", dialogo());
        numero.setText("3335556666");
        clicca(invia);
        attendiRichieste();
        assertEquals("[3331234567 -> 3335556666]", server.reinstallazioni.toString());
        assertEquals("Richiesta di reinstallazione per il numero 3335556666 registrata: riceverai una email.\nTERMINA\n", dialogo());
        // TERMINA is button1, and it closes the app.
        clicca(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        assertTrue(activity.isFinishing());

        // A wrong key makes the server refuse the same request with "Consulente non autorizzato".
        Util.saveToken(activity, "chiave sbagliata");
        numero.setText("3335556666");
        clicca(invia);
        attendiRichieste();
        assertEquals("Consulente non autorizzato\nCONTINUA\n", dialogo());
    }
}
