/*
 * Checks DbManager's history queries and ListaStoricoAdapter's row rendering directly, without an
 * activity, on visits built from RegoleVisitaTest.visita(). The database tests insert rows and
 * then read them through paging and state filters. The adapter test feeds rows with missing
 * positions, and rows whose coordinates use a comma, through getView.
 */
package it.eng.catalogoverde;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import it.eng.catalogoverde.adapters.ListaStoricoAdapter;
import it.eng.catalogoverde.db.DbManager;
import it.eng.catalogoverde.entity.Consulenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RegoleStoricoTest {

    /** FindAll gives at most page rows, newest first, skipping those with a blank company. */
    @Test
    public void paginaSenzaRigheVuote() {
        DbManager db = new DbManager(RuntimeEnvironment.getApplication());
        // Five rows go in, in this order, and two of them have company names made only of spaces.
        for (String nome : new String[]{"A", " ", "B", "C", "  "}) {
            Consulenza c = RegoleVisitaTest.visita();
            c.consulente = nome;
            db.consulenzaAddItemEncrypted(c, "");
        }
        // Newest first: C is the last non-blank row inserted, then B, and A falls outside the page
        // of 2.
        List<Consulenza> due = db.findAll(2, true);
        assertEquals("C", due.get(0).consulente);
        assertEquals("B", due.get(1).consulente);
        // A page of 10 still returns only 3 rows because the two blank rows are skipped, while
        // getConsulenzaCount counts all 5.
        assertEquals(3, db.findAll(10, true).size());
        assertEquals(5, db.getConsulenzaCount());
    }

    /** FindConsulenzaById finds a row only while one of its two states differs from the given ones. */
    @Test
    public void filtroPerStato() {
        DbManager db = new DbManager(RuntimeEnvironment.getApplication());
        Consulenza c = RegoleVisitaTest.visita();
        c.stato_invio_geoposizione_inizio_att = "2";
        c.stato_invio_geoposizione_fine_att = "3";
        db.consulenzaAddItemEncrypted(c, "");
        // The first value selects the row, here the only one. The end state "3" differs from "2",
        // so the row is returned.
        assertEquals("RSSMRA70A01H501U", db.findConsulenzaById(new String[]{"1", "2", "2"}).cuaa);
        db.consulenzaUpdateInvioGeoposizioneFineAttivita(1);
        // After the end is marked sent both states equal "2" and nothing is found; with "2" as the
        // first value no row matches at all.
        assertNull(db.findConsulenzaById(new String[]{"1", "2", "2"}));
        assertNull(db.findConsulenzaById(new String[]{"2", "0", "0"}));
    }

    /** A row without an end shows the expired text; without a position, no distance; a comma in a coordinate is a decimal point. */
    @Test
    public void rigaScadutaESenzaPosizione() {
        Context app = RuntimeEnvironment.getApplication();
        Consulenza scaduta = RegoleVisitaTest.visita();
        // "np" on every end field makes the row an expired visit.
        scaduta.lon_fine = "np";
        scaduta.lat_fine = "np";
        scaduta.timestamp_fine = "np";
        Consulenza senzaSegnale = RegoleVisitaTest.visita();
        senzaSegnale.lat_inizio = "nr";
        senzaSegnale.lon_inizio = "nr";
        ListaStoricoAdapter adapter = new ListaStoricoAdapter(app);
        adapter.setData(Arrays.asList(scaduta, senzaSegnale));
        FrameLayout genitore = new FrameLayout(app);
        View riga = adapter.getView(0, null, genitore);
        assertEquals("- Visita scaduta perche' superata la durata massima della visita. ", text(riga, R.id.tv_fine_consulenza));
        // The duration text is still written even though its view is hidden.
        assertEquals(View.GONE, riga.findViewById(R.id.tv_durata).getVisibility());
        assertEquals("Durata: visita scaduta", text(riga, R.id.tv_durata));
        assertEquals("Distanza tra inizio e fine non calcolabile", text(riga, R.id.tv_stima));
        // The first row is passed back as convertView, so the adapter must set tv_durata VISIBLE
        // again and rewrite every field of a recycled view.
        View seconda = adapter.getView(1, riga, genitore);
        // The start coordinates "nr" are displayed as "Segnale assente".
        assertEquals("Longitudine: Segnale assente", text(seconda, R.id.tv_long_inizio_consulenza));
        // 09:00 to 10:30 is 90 minutes, shown as 1 h 30 min; the missing start position still
        // prevents a distance.
        assertEquals("Durata: 1 ore 30 min 0 sec", text(seconda, R.id.tv_durata));
        assertEquals(View.VISIBLE, seconda.findViewById(R.id.tv_durata).getVisibility());
        assertEquals("Distanza tra inizio e fine non calcolabile", text(seconda, R.id.tv_stima));
        Consulenza virgola = RegoleVisitaTest.visita();
        virgola.lat_inizio = "45,0712345";
        virgola.lon_fine = "7,6877";
        adapter.setData(Arrays.asList(virgola));
        // These are the fixture's coordinates written with commas. A latitude gap of 0.0009655° is
        // about 107 m and a longitude gap of 0.0009109° at 45° is about 72 m, giving about 129 m;
        // this only holds if the comma is read as a decimal point.
        assertEquals("Distanza tra inizio e fine: 129 m", text(adapter.getView(0, riga, genitore), R.id.tv_stima));
    }

    /**
     * Reads the text of the TextView with the given id inside a row.
     */
    private static String text(View riga, int id) {
        return ((android.widget.TextView) riga.findViewById(id)).getText().toString();
    }
}
