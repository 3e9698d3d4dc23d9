/*
 * Resends, in the background, visits whose start or end position has not been confirmed as sent.
 * runSchedule starts a pool that calls runService 30 seconds later and then every ten minutes.
 * runService loads the visits from DbManager. When the start is not confirmed it posts the start,
 * and on success it stores the returned idVisita and then posts the end. When only the end is
 * missing, it posts the end alone. Failures are only logged, and the stored state stays unchanged,
 * so the next run tries again.
 */
package it.eng.catalogoverde.service;

import android.content.Context;
import android.util.Log;
import android.widget.ListView;

import it.eng.catalogoverde.backend.RegistreVisiteBackend;
import it.eng.catalogoverde.backend.listeners.InvioDatiAttivitaCompletionListener;
import it.eng.catalogoverde.db.DbManager;
import it.eng.catalogoverde.dto.VisiteDTO;
import it.eng.catalogoverde.entity.Consulenza;
import it.eng.catalogoverde.util.Constants;
import it.eng.catalogoverde.util.StatoInvioGeoposizioneVisita;
import it.eng.catalogoverde.util.Util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduleReinvioVisite {

    /**
     * Code "2". Any other stored state, null included, counts as not sent, because equals on null
     * is false.
     */
    private static final String INVIATA = StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice;
    private final String uriError;
    private final String uriDone;
    ListView listView;
    private RegistreVisiteBackend backend;
    private String numTel;
    private Context context;

    public ScheduleReinvioVisite(Context c) {
        uriError="@drawable/error";
        uriDone="@drawable/done";

        this.context=c;
    }

    public void runSchedule(){
        // Each call builds a new pool, so calling runSchedule twice runs two separate schedules.
        ScheduledThreadPoolExecutor sch= (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(5);
        Runnable periodicTask= new Runnable() {

            @Override
            public void run() {
                try {
                    // The catch matters: scheduleAtFixedRate stops all later runs once a run
                    // throws, for example a NumberFormatException from building a DTO.
                    runService();


                } catch (Exception ex) {
                }
            }
        };
        // The unit is seconds: the first run comes after 30 s, then every ten minutes.
        sch.scheduleAtFixedRate(periodicTask,30,10*60, TimeUnit.SECONDS);
    }

    public void runService(){
        DbManager dbManager = new DbManager(context);
        List<Consulenza> consulenze = dbManager.findConsulenzaByStatoInvioGeoposizione(new String[]{StatoInvioGeoposizioneVisita.NON_INVIATO.codice, StatoInvioGeoposizioneVisita.NON_INVIATO.codice});

        // The phone number and backend are read again on every run, so changes take effect on the
        // next run.
        numTel=getSharedPreferences();
        backend = new RegistreVisiteBackend(context);
        for (Consulenza consulenza : consulenze) {
            // The start is checked first because the end DTO carries the id_visita that only a
            // successful start provides.
            if (!INVIATA.equals(consulenza.stato_invio_geoposizione_inizio_att)) {
                invioInizioFine(consulenza, dbManager);
            } else if (!INVIATA.equals(consulenza.stato_invio_geoposizione_fine_att)) {
                invioFine(consulenza, dbManager);
            }
        }
    }

    /**
     * Sends the start; once the server has given its idVisita, the end follows, as in the history.
     */
    private void invioInizioFine(final Consulenza consulenza, final DbManager dbManager) {
        backend.InvioInizioAttivita(new InvioDatiAttivitaCompletionListener() {
            @Override
            public void onSuccessInvioDati(VisiteDTO visiteDTO) {
                // Set on the object in memory before invioFine builds the end DTO, so the end
                // carries the new id.
                consulenza.id_visita = visiteDTO.idVisita;
                dbManager.consulenzaUpdateInvioGeoposizioneInizioAttivita(consulenza.id, consulenza.id_visita);
                if (!INVIATA.equals(consulenza.stato_invio_geoposizione_fine_att)) invioFine(consulenza, dbManager);
            }

            @Override
            public void onError(int statusCode, String message) {
                Log.d(ScheduleReinvioVisite.class.getSimpleName(), "REINVIO - INIZIO VISITA con ERRORE statusCode:" + statusCode + " - MSG:" + message);
            }
        }, setConsulenteDtoInizio(consulenza), Util.getToken(context), numTel, Constants.POST);
    }

    private void invioFine(final Consulenza consulenza, final DbManager dbManager) {
        backend.InvioFineAttivita(new InvioDatiAttivitaCompletionListener() {
            @Override
            public void onSuccessInvioDati(VisiteDTO visiteDTO) {
                // Only success updates the database; after an error the end stays pending for the
                // next run.
                dbManager.consulenzaUpdateInvioGeoposizioneFineAttivita(consulenza.id);
            }

            @Override
            public void onError(int statusCode, String message) {
                Log.d(ScheduleReinvioVisite.class.getSimpleName(), "REINVIO - FINE VISITA con ERRORE statusCode:" + statusCode + " - MSG:" + message);
            }
        }, setConsulenteDtoFine(consulenza), Util.getToken(context), numTel, Constants.POST);
    }

    private String getSharedPreferences() {
        return Util.getSharedPreferencesNumTel(context);

    }


    /**
     * "np" or "nr" in a position field becomes DATO_GEOLOCALIZZATO_ASSENTE. For latitude and
     * longitude a comma becomes a dot, so "45,12" parses as 45.12. Satellites and precision map
     * "np" to 0; any other non-numeric value throws NumberFormatException.
     */
    private VisiteDTO setConsulenteDtoInizio(Consulenza consulenza) {
        VisiteDTO c = new VisiteDTO();
        c.cuaa = consulenza.cuaa;
        // Keeps the text before " - ID ", e.g. "ABC - ID 7" gives "ABC"; without the marker the
        // whole string is kept.
        c.ragioneSociale = consulenza.consulente.split(" - ID ")[0];
        c.altitudine = !consulenza.alt_inizio.equals("np") && ! consulenza.alt_inizio.equals("nr")?Double.parseDouble(consulenza.alt_inizio):VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE;
        c.latitudine = !consulenza.lat_inizio.equals("np") && ! consulenza.lat_inizio.equals("nr")?Double.parseDouble(consulenza.lat_inizio.replace(',', '.')):VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE;
        c.longitudine = !consulenza.lon_inizio.equals("np") && ! consulenza.lon_inizio.equals("nr")?Double.parseDouble(consulenza.lon_inizio.replace(',', '.')):VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE;
        c.tUfficiale = consulenza.timestamp_inizio;
        c.numeroSatelliti = Integer.parseInt(consulenza.satelliti.equals("np")?"0":consulenza.satelliti);
        c.provider = consulenza.provider;
        c.precisione = Float.parseFloat(consulenza.precisione.equals("np")?"0.0":consulenza.precisione);
        c.idDomandaEsterna = consulenza.id_domanda;
        c.settoreDescrBreve = consulenza.settDescBreve;
        c.modalitaInvioVisita=VisiteDTO.VISITA_STORICIZZATA_INVIATA_AUTOMATICAMENTE_DALL_APP;

        return c;
    }

    /**
     * Unlike the start, "np" gives -999 for satellites and precision, a missing end time becomes
     * the current time, and the stored idVisita is sent.
     */
    private VisiteDTO setConsulenteDtoFine(Consulenza consulenza) {

        VisiteDTO c = new VisiteDTO();
        c.cuaa = consulenza.cuaa;
        c.ragioneSociale = consulenza.consulente.split(" - ID ")[0];
        c.altitudine = !consulenza.alt_fine.equals("np") &&  !consulenza.alt_fine.equals("nr")? Double.parseDouble(consulenza.alt_fine):VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE;
        c.latitudine = !consulenza.lat_fine.equals("np")  &&  !consulenza.lat_fine.equals("nr")? Double.parseDouble(consulenza.lat_fine.replace(',', '.')):VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE;
        c.longitudine = !consulenza.lon_fine.equals("np")  &&  !consulenza.lon_fine.equals("nr")? Double.parseDouble(consulenza.lon_fine.replace(',', '.')):VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE;
        c.numeroSatelliti = !consulenza.satelliti.equals("np")?Integer.parseInt(consulenza.satelliti):-999;
        c.provider = consulenza.provider;
        c.tUfficiale = !consulenza.timestamp_fine.equals("np")?consulenza.timestamp_fine:getCurrentTimestamp();
        c.precisione = !consulenza.precisione.equals("np")?Float.parseFloat(consulenza.precisione):-999.0f;
        c.idDomandaEsterna = consulenza.id_domanda;
        c.settoreDescrBreve = consulenza.settDescBreve;
        c.idVisita=consulenza.id_visita;
        c.modalitaInvioVisita=VisiteDTO.VISITA_STORICIZZATA_INVIATA_AUTOMATICAMENTE_DALL_APP;
        return c;
    }

    /**
     * Current time in the same Timestamp.toString format that the location broadcast uses.
     */
    private String getCurrentTimestamp() {
        Calendar calendar = Calendar.getInstance();
        Date currentTime = calendar.getTime();
        Timestamp timestamp = new java.sql.Timestamp(currentTime.getTime());
        return timestamp.toString();
    }
}
