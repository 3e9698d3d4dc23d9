package it.eng.catalogoverde.service;

import android.content.Context;
import android.widget.ListView;

import it.eng.catalogoverde.backend.RegistreVisiteBackend;
import it.eng.catalogoverde.db.DbManager;
import it.eng.catalogoverde.dto.VisiteDTO;
import it.eng.catalogoverde.entity.Consulenza;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Periodically runs runService on a background scheduled pool.
 */
public class ScheduleReinvioVisite {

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
        this.listView=listView;
    }

    public void runSchedule(){
        ScheduledThreadPoolExecutor sch= (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(5);
        Runnable periodicTask= new Runnable() {

            @Override
            public void run() {
                // scheduleAtFixedRate cancels all later runs once a run throws, so every exception
                // is swallowed to keep the schedule alive.
                try {
                    runService();


                } catch (Exception ex) {
                }
            }
        };
        // The unit is seconds: the first run comes after 30 s, then every 600000 s (about 6.9
        // days).
        sch.scheduleAtFixedRate(periodicTask,30,10*60*1000, TimeUnit.SECONDS);
    }

    public void runService(){
        DbManager dbManager = new DbManager(context);
        dbManager.findConsulenzaByStatoInvioGeoposizione(new String[]{"0", "0"});

        numTel=getSharedPreferences();
    }

    private String getSharedPreferences() {
        String inseritoInvioManuale="";
        return inseritoInvioManuale;

    }


    /**
     * "np" or "nr" coordinates become -999.0. Missing satellites and precision become 0. Any other
     * non-numeric text throws NumberFormatException.
     */
    private VisiteDTO setConsulenteDtoInizio(Consulenza consulenza) {
        VisiteDTO c = new VisiteDTO();
        c.cuaa = consulenza.cuaa;
        // Keeps the text before the first " - ID ", or the whole string if it is absent.
        c.ragioneSociale = consulenza.consulente.split(" - ID ")[0];
        c.altitudine = !consulenza.alt_inizio.equals("np") && ! consulenza.alt_inizio.equals("nr")?Double.parseDouble(consulenza.alt_inizio):-999.0;
        c.latitudine = !consulenza.lat_inizio.equals("np") && ! consulenza.lat_inizio.equals("nr")?Double.parseDouble(consulenza.lat_inizio):-999.0;
        c.longitudine = !consulenza.lon_inizio.equals("np") && ! consulenza.lon_inizio.equals("nr")?Double.parseDouble(consulenza.lon_inizio):-999.0;
        c.tUfficiale = consulenza.timestamp_inizio;
        c.numeroSatelliti = Integer.parseInt(consulenza.satelliti.equals("np")?"0":consulenza.satelliti);
        c.provider = consulenza.provider;
        c.precisione = Float.parseFloat(consulenza.precisione.equals("np")?"0.0":consulenza.precisione);
        c.idDomandaEsterna = consulenza.id_domanda;
        c.settoreDescrBreve = consulenza.settDescBreve;
        c.modalitaInvioVisita=3;

        return c;
    }

    /**
     * Unlike the start DTO, missing satellites or precision become -999. A missing end timestamp
     * becomes the current time, and idVisita is set.
     */
    private VisiteDTO setConsulenteDtoFine(Consulenza consulenza) {

        VisiteDTO c = new VisiteDTO();
        c.cuaa = consulenza.cuaa;
        c.ragioneSociale = consulenza.consulente.split(" - ID ")[0];
        c.altitudine = !consulenza.alt_fine.equals("np") &&  !consulenza.alt_fine.equals("nr")? Double.parseDouble(consulenza.alt_fine):-999.0;
        c.latitudine = !consulenza.lat_fine.equals("np")  &&  !consulenza.lat_fine.equals("nr")? Double.parseDouble(consulenza.lat_fine):-999.0;
        c.longitudine = !consulenza.lon_fine.equals("np")  &&  !consulenza.lon_fine.equals("nr")? Double.parseDouble(consulenza.lon_fine):-999.0;
        c.numeroSatelliti = !consulenza.satelliti.equals("np")?Integer.parseInt(consulenza.satelliti):-999;
        c.provider = consulenza.provider;
        c.tUfficiale = !consulenza.timestamp_fine.equals("np")?consulenza.timestamp_fine:getCurrentTimestamp();
        c.precisione = !consulenza.precisione.equals("np")?Float.parseFloat(consulenza.precisione):-999.0f;
        c.idDomandaEsterna = consulenza.id_domanda;
        c.settoreDescrBreve = consulenza.settDescBreve;
        c.idVisita=consulenza.id_visita;
        c.modalitaInvioVisita=3;
        return c;
    }

    private String getCurrentTimestamp() {
        Calendar calendar = Calendar.getInstance();
        Date currentTime = calendar.getTime();
        Timestamp timestamp = new java.sql.Timestamp(currentTime.getTime());
        return timestamp.toString();
    }
}
