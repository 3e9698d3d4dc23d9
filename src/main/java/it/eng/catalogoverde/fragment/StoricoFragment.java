/*
 * Shows the stored history of visits as a paged list and lets the user re-send a visit's start and
 * end geolocation to the backend by tapping a row. The list is filled from DbManager.findAll and
 * grows through an InfiniteScrollListener that reloads a larger first slice. A tap reads one visit
 * record and picks a path from its two send states: send start and then end, send only end, show a
 * "not sendable" dialog, or just mark it done. Each send builds a VisiteDTO from the record's
 * stored strings, and its callback updates the record, the database, the row icon from Util.img
 * and the dialogs. The wait dialog in alertWait is shown before the send and closed by whichever
 * callback or branch finishes the flow.
 */
package it.eng.catalogoverde.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.eng.catalogoverde.R;
import it.eng.catalogoverde.adapters.InfiniteScrollListener;
import it.eng.catalogoverde.adapters.ListaStoricoAdapter;
import it.eng.catalogoverde.backend.RegistreVisiteBackend;
import it.eng.catalogoverde.backend.listeners.InvioDatiAttivitaCompletionListener;
import it.eng.catalogoverde.db.DbManager;
import it.eng.catalogoverde.dto.VisiteDTO;
import it.eng.catalogoverde.entity.Consulenza;
import it.eng.catalogoverde.util.Constants;
import it.eng.catalogoverde.util.StatoInvioGeoposizioneVisita;
import it.eng.catalogoverde.util.Util;

import java.util.Calendar;
import java.util.List;

/**
 * Host activities must implement FinishAppCallbacks2, because onAttach casts the context to it;
 * otherwise attaching throws ClassCastException.
 */
public class StoricoFragment extends ListFragment {
    private final String ACTIVITY = "CatalogoVerde";
    private final String uriDone = "@drawable/done";
    private final String uriError = "@drawable/error";
    public ListaStoricoAdapter getmAdapter() {
        return mAdapter;
    }

    public ListaStoricoAdapter mAdapter;
    private Cursor cursor;
    private SQLiteDatabase db;
    private CursorAdapter adapter;
    private View rootView;

    AlertDialog alertWait;

    public ListView lv;

    private TextView tv_consulenza;

    private ProgressDialog progress;
    /**
     * Rows per page, used both for the first load and as the multiplier in loadMore.
     */
    private int pageSize = 5;



    /**
     * Only finishApp2 is used: the 404 error dialog calls it to close the app through the host
     * activity.
     */
    public interface FinishAppCallbacks2 {
        public void finishApp2();
    }

    public interface OnHeadlineSelectedListener {
        public void onArticleSelected(int position);
    }

    private OnHeadlineSelectedListener mCallback;

    /**
     * No-op callback used before attach and again after onDestroy, so a late dialog click never
     * reaches a destroyed activity.
     */
    private static final FinishAppCallbacks2 sTerminaAttivitaCallbacks = new FinishAppCallbacks2() {
        @Override
        public void finishApp2() {
        }
    };
    private FinishAppCallbacks2 finishAppCallbacks = sTerminaAttivitaCallbacks;

    public StoricoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = super.onCreateView(inflater,container,savedInstanceState);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // getListView is only usable from here on, after the ListFragment's view exists, which is
        // why setup happens here and not in onCreateView.
        lv = getListView();
        lv.setDivider(new ColorDrawable(Color.BLUE));
        lv.setDividerHeight(1);
        // Item clicks are routed by hand to onListItemClick so every tap goes through the same
        // send logic.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
                onListItemClick(lv,view,position,id);
            }
        });


        // load must run first so mAdapter exists before the scroll listener's loadMore uses it.
        load();
        setInfiniteScroll();
    }

    /**
     * The listener receives pageSize and calls loadMore with a page number when the user nears the
     * end of the list.
     */
    public  void setInfiniteScroll(){

      lv.setOnScrollListener(
                new InfiniteScrollListener(pageSize) {
                    @Override
                    public void loadMore(int page, int totalItemsCount) {
                        // The adapter's data is replaced, not appended, with the first page *
                        // pageSize rows. For example, page 2 with pages of 5 asks findAll for 10.
                        mAdapter.setData(getConsulenzes(page * pageSize));
                        mAdapter.notifyDataSetChanged();
                    }
                });


    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }


    /**
     * Reads the newest count visit records; the true flag is passed through to findAll as is.
     */
    private List<Consulenza> getConsulenzes(int count) {
       return new DbManager(getContext()).findAll(count,true);
    }

    /**
     * Nothing is loaded while the stored token is empty, so a user without a token sees an empty
     * list and mAdapter stays null.
     */
    public void load(){
        String token = Util.getToken(getActivity());
        if (!"".equals(token)) {
            // The adapter is created once and reused, so calling load again only replaces its data
            // with the first page.
            if(mAdapter == null) {
                mAdapter = new ListaStoricoAdapter(getActivity());
            }
            mAdapter.setData(getConsulenzes(pageSize));

            setListAdapter(mAdapter);
        }
    }

    /**
     * Adds a new visit to the top of the list, or builds the list from the database if it has not
     * been built yet.
     */
    public void insertConsulenza(Consulenza consulenza){
        DbManager dbManager = new DbManager(getContext());
        if(mAdapter == null) {
            mAdapter = new ListaStoricoAdapter(getActivity());
            mAdapter.setData(getConsulenzes(pageSize));

            setListAdapter(mAdapter);
        }else{
            // The record's id is set to the current row count of the database, for example 7 when
            // seven visits are stored, before it is inserted at position 0.
            consulenza.id= dbManager.getConsulenzaCount();
            mAdapter.insert(consulenza,0);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast keeps the host activity as the target for finishApp2 until onDestroy resets it.
        finishAppCallbacks = (FinishAppCallbacks2) activity;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Util.loopChildView(v);
        // The row's label is kept in a field so the start-send callback can later rewrite it with
        // the visit id the server returns.
        tv_consulenza = (TextView) v.findViewById(R.id.tv_consulenza);
        this.getListView().setItemChecked(position, true);
        DbManager dbManager = new DbManager(getContext());

        // The record is looked up by Util.idConsulenza with the success code passed twice as query
        // arguments, not by the tapped position or id.
        Consulenza consulenza = dbManager.findConsulenzaById(
                new String[]{Util.idConsulenza,
                        StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice,
                        StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice
                });

        if (consulenza != null) {
            // The wait dialog is shown before the state is checked; each branch below, or the send
            // callbacks, dismisses it.
            alertWait = buildAlertDialog();
            alertWait.show();

            String token = Util.getToken(getActivity());

            // Case where the start was already handled but no visit id was stored (-1) and the end
            // was never sent: no request is made and the paper-procedure dialog is shown instead.
            if (consulenza.id_visita == -1 &&
                    !StatoInvioGeoposizioneVisita.NON_INVIATO.codice.equals(consulenza.stato_invio_geoposizione_inizio_att) &&
                    StatoInvioGeoposizioneVisita.NON_INVIATO.codice.equals(consulenza.stato_invio_geoposizione_fine_att)) {
                // inizio già trattato ma senza id visita: la visita non è inviabile
                alertWait.dismiss();
                AlertDialog d = buildAlertDialogForIdVisita();
                // setMovementMethod runs after show so the message view exists and its HTML link
                // becomes tappable.
                d.show();
                ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

            } else if (
                    !StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice.equals(consulenza.stato_invio_geoposizione_inizio_att)
                            && !StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice.equals(consulenza.stato_invio_geoposizione_fine_att)
                    ) {
                // Neither start nor end was sent: the start is sent first, and its success
                // callback chains the end send.
                callInvioGeoposizioneInizioFineAttivita(consulenza,token, Util.img);
            } else if (
                    StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice.equals(consulenza.stato_invio_geoposizione_inizio_att)
                            && !StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice.equals(consulenza.stato_invio_geoposizione_fine_att)
                    ) {
                // The start already succeeded, so only the end is sent, using the id_visita stored
                // on the record.
                callInvioGeoposizioneFineAttivita(consulenza,token,Util.img);
            } else if (
                    StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice.equals(consulenza.stato_invio_geoposizione_inizio_att)
                            && StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice.equals(consulenza.stato_invio_geoposizione_fine_att)
                    ) {
                 // Both sends already succeeded: no request, only the done icon.
                 alertWait.dismiss();
                 Util.img.setImageDrawable(getDrawableFromUri(uriDone));
            }

        }
    }

    private Drawable getDrawableFromUri(String uri){
        // getIdentifier with a null type accepts the "@drawable/name" form; it returns 0 when the
        // name is unknown, and getDrawable(0) then throws Resources.NotFoundException.
        int imageResource = getContext().getResources().getIdentifier(uri, null, getContext().getPackageName());
        return getContext().getResources().getDrawable(imageResource);
    }

    /**
     * Builds the start-of-visit payload from the record's start fields, with the send time taken
     * at build time.
     */
    private VisiteDTO setConsulenteDtoInizio(Consulenza consulenza){
        VisiteDTO c = new VisiteDTO();
        c.cuaa = consulenza.cuaa;
        c.ragioneSociale = consulenza.consulente;
        // The literal "np" or "nr" becomes -999. Any other non-numeric text makes
        // Double.parseDouble throw NumberFormatException, and so does null. For example, "45.07"
        // becomes 45.07, and so does "45,07" for latitude and longitude.
        c.altitudine = "np".equals(consulenza.alt_inizio) || "nr".equals(consulenza.alt_inizio) ? VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE : Double.parseDouble(consulenza.alt_inizio);
        c.latitudine = "np".equals(consulenza.lat_inizio) || "nr".equals(consulenza.lat_inizio) ? VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE : Double.parseDouble(consulenza.lat_inizio.replace(',', '.'));
        c.longitudine = "np".equals(consulenza.lon_inizio) || "nr".equals(consulenza.lon_inizio) ? VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE : Double.parseDouble(consulenza.lon_inizio.replace(',', '.'));
        c.tUfficiale = consulenza.timestamp_inizio;
        // For the start payload the satellite count "np" becomes 0, while the end payload maps it
        // to -999; any other non-numeric text throws NumberFormatException.
        c.numeroSatelliti = Integer.parseInt("np".equals(consulenza.satelliti) ? "0" : consulenza.satelliti);
        c.provider = consulenza.provider;
        // Precision "np" becomes -999 here; other text is parsed as a float.
        c.precisione = Float.parseFloat("np".equals(consulenza.precisione) ? "-999" : consulenza.precisione);
        c.idDomandaEsterna = consulenza.id_domanda;
        c.settoreDescrBreve = consulenza.settDescBreve;
        c.modalitaInvioVisita = VisiteDTO.VISITA_STORICIZZATA_INVIATA_DAL_CONSULENTE;
        // When no location time was stored ("np"), the current time is sent as the location time.
        c.tLocation ="np".equals(consulenza.timestamp_inizio_tlocation) ?  getCurrentTimestamp() :  consulenza.timestamp_inizio_tlocation;

        c.tInvio = getCurrentTimestamp();
        return c;
    }

    /**
     * Builds the end-of-visit payload; it reads id_visita, so after a fresh start send it must be
     * built after the start callback has stored the returned id.
     */
    private VisiteDTO setConsulenteDtoFine(Consulenza consulenza){
        VisiteDTO c = new VisiteDTO();
        c.cuaa = consulenza.cuaa;
        // Only the text before " - ID " is kept, for example "ABC - ID 7" gives "ABC"; a name
        // without that separator is kept whole.
        c.ragioneSociale = (consulenza.consulente).split(" - ID ")[0];
        c.altitudine = "np".equals(consulenza.alt_fine)  || "nr".equals(consulenza.alt_fine) ? VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE : Double.parseDouble(consulenza.alt_fine);

        c.latitudine = "np".equals(consulenza.lat_fine) || "nr".equals(consulenza.lat_fine) ? VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE : Double.parseDouble(consulenza.lat_fine.replace(',', '.'));
        c.longitudine = "np".equals(consulenza.lon_fine) || "nr".equals(consulenza.lon_fine)  ? VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE : Double.parseDouble(consulenza.lon_fine.replace(',', '.'));
        // The satellite count is shared with the start payload, since there is no separate end
        // field for it.
        c.numeroSatelliti = !"np".equals(consulenza.satelliti) ? Integer.parseInt(consulenza.satelliti) : -999;
        c.provider =  consulenza.providerEnd;
        // The official end time falls back to Util.getCurrentTimestamp when none was stored, while
        // tLocation and tInvio use this class's own getCurrentTimestamp.
        c.tUfficiale = !"np".equals(consulenza.timestamp_fine) ? consulenza.timestamp_fine : Util.getCurrentTimestamp();
        c.precisione = !"np".equals(consulenza.precisioneEnd) ? Float.parseFloat(consulenza.precisioneEnd) : -999;
        c.idDomandaEsterna = consulenza.id_domanda;
        c.settoreDescrBreve = consulenza.settDescBreve;
        c.idVisita = consulenza.id_visita;
        c.modalitaInvioVisita = VisiteDTO.VISITA_STORICIZZATA_INVIATA_DAL_CONSULENTE;
        c.tLocation = "np".equals(consulenza.timestamp_fine_tlocation) ? getCurrentTimestamp() : consulenza.timestamp_fine_tlocation;
        c.tInvio = getCurrentTimestamp();
        return c;
    }

    /**
     * Sends the start, then on success the end, so a visit with nothing sent goes out in two
     * requests in that order.
     */
    private void callInvioGeoposizioneInizioFineAttivita(Consulenza consulenza, String key, ImageView img) {
        RegistreVisiteBackend backend = new RegistreVisiteBackend(getActivity());
        VisiteDTO consulenteDto = setConsulenteDtoInizio(consulenza);
        String accesso = Constants.POST;
        Log.d(StoricoFragment.class.getSimpleName(), "STORICO - chiamata al servizio di INIZIO VISITA");
        DbManager dbManager = new DbManager(getContext());

        backend.InvioInizioAttivita(new InvioDatiAttivitaCompletionListener() {
            @Override
            public void onSuccessInvioDati(VisiteDTO consulenteDTO) {
                Log.d(StoricoFragment.class.getSimpleName(), "STORICO - INIZIO VISITA inviata con SUCCESSO");

                // The visit id returned by the server is stored on the in-memory record first, so
                // the chained end payload carries it.
                consulenza.id_visita = consulenteDTO.idVisita;
                consulenza.stato_invio_geoposizione_inizio_att = StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice;
                // The tapped row's label is rewritten with the new visit id and the name part
                // before " - ID ".
                tv_consulenza.setText(getActivity().getResources().getString(R.string.storicoConsPer,""+consulenza.id_visita,(consulenza.consulente).split(" - ID ")[0]));
                // The start's success and visit id are saved to the database before the end is
                // sent, so a failed end later takes the end-only branch on the next tap.
                dbManager.consulenzaUpdateInvioGeoposizioneInizioAttivita(consulenza.id, consulenza.id_visita);

                // chiamo il post della visita se l'inizio con successo
                callInvioGeoposizioneFineAttivita(consulenza,key, img);

            }

            @Override
            public void onError (int statusCode, String message){
                   Log.d(StoricoFragment.class.getSimpleName(), "STORICO - INIZIO VISITA inviata con ERRORE statusCode:"+statusCode+" - MSG:"+message);
                   // On start failure the end is never attempted; the row shows the error icon and
                   // the error dialog replaces the wait dialog.
                   img.setImageDrawable(getDrawableFromUri(uriError));
                   StoricoFragment.this.alertWait.dismiss();
                   AlertDialog d = StoricoFragment.this.buildAlertDialog(statusCode, message);
                   d.show();
                   ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }, consulenteDto, key, getSharedPreferences(), accesso);

    }

    /**
     * Sends only the end of a visit; it is reached from the end-only branch or from the start
     * send's success callback.
     */
    private void callInvioGeoposizioneFineAttivita(Consulenza consulenza, String key, final ImageView img) {
        RegistreVisiteBackend backend = new RegistreVisiteBackend(getActivity());
        VisiteDTO c = setConsulenteDtoFine(consulenza);
        Log.d(StoricoFragment.class.getSimpleName(), "STORICO - chiamata al servizio di FINE VISITA");
        DbManager dbManager = new DbManager(getContext());

        backend.InvioFineAttivita(new InvioDatiAttivitaCompletionListener(){
            @Override
            public void onSuccessInvioDati(VisiteDTO consulenteDTO) {
                Log.d(StoricoFragment.class.getSimpleName(), "STORICO - FINE VISITA inviata con SUCCESSO");
                // The end is marked sent in memory and in the database, so the next tap takes the
                // both-sent branch.
                consulenza.stato_invio_geoposizione_fine_att = StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice;
                dbManager.consulenzaUpdateInvioGeoposizioneFineAttivita(consulenza.id);
                img.setImageDrawable(getDrawableFromUri(uriDone));
                alertWait.dismiss();
                // Status 200 builds the success dialog, which has a title but no message.
                buildAlertDialog(200, "").show();
            }

            @Override
            public  void onError(int statusCode, String message){
                   // On failure the end state is left unchanged, so tapping the row again retries
                   // the end send.
                   Log.d(StoricoFragment.class.getSimpleName(), "STORICO - FINE VISITA inviata con ERRORE statusCode:"+statusCode+" - MSG:"+message);
                   img.setImageDrawable(getDrawableFromUri(uriError));
                   alertWait.dismiss();
                   AlertDialog d = StoricoFragment.this.buildAlertDialog(statusCode, message);
                   d.show();
                   ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }, c, key, getSharedPreferences(), Constants.POST);

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Restoring the no-op callback stops a 404 dialog click from reaching an activity that is
        // gone.
        finishAppCallbacks = sTerminaAttivitaCallbacks;
        if (progress != null) {
            progress.dismiss();
        }

    }

    /**
     * java.sql.Timestamp.toString gives the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff in the
     * device's time zone.
     */
    private String getCurrentTimestamp(){
        Calendar calendar = Calendar.getInstance();
        java.util.Date now = calendar.getTime();
        java.sql.Timestamp currentTimestamp = new java.sql.Timestamp(now.getTime());
        return currentTimestamp.toString();
    }


    /**
     * Reads a string from the activity's private preferences under the key named by R.string.nt,
     * or "" when absent; it is passed to each send call.
     */
    public  String getSharedPreferences(){
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getString(getResources().getString(R.string.nt), "");
    }

    private AlertDialog buildAlertDialog(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.setMessage("Attendere prego ...");
        // The wait dialog cannot be cancelled, so only the send callbacks or the both-sent branch
        // close it.
        builder1.setCancelable(false);
        AlertDialog alert11 = builder1.create();
        return  alert11;
    }

    /**
     * Result dialog: status 200 shows success, any other status shows "Errore:" plus the code and
     * the server message rendered as HTML.
     */
    private AlertDialog buildAlertDialog(final int statusCode, String usrMsg){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());

        if (statusCode == 200) {
            builder1.setTitle("Dati inviati con successo.");
        }
        else {
            builder1.setTitle("Errore:"+statusCode);
            String msg = usrMsg;
            // A support link is added to every error except 404, for example status 500 shows the
            // message followed by the link.
            if (statusCode != 404) {
                msg = msg + "<br/><a href=\"https://assistenza.example/app#assistenza\">Contattare l'assistenza</a>";
            }
            builder1.setMessage(Html.fromHtml(msg));
        }
        builder1.setCancelable(false);
        // For 404 the button reads TERMINA and closes the app through finishApp2; for other codes
        // CONTINUA only closes the dialog.
        builder1.setPositiveButton(statusCode == 404 ? "TERMINA" : "CONTINUA", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (statusCode == 404) {
                    finishAppCallbacks.finishApp2();
                }
            }
        });
        AlertDialog alert11 = builder1.create();
        return  alert11;
    }

    /**
     * Dialog for the case where the start was handled but no visit id exists, telling the user to
     * use the paper procedure, with a support link.
     */
    private AlertDialog buildAlertDialogForIdVisita(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
            builder1.setTitle("Esegui la procedura cartacea: visita NON inviabile");
            String msg = "Per eventuali informazioni<a href=\"https://assistenza.example/app#assistenza\">&nbsp;contatta l'assistenza</a>";

            builder1.setMessage(Html.fromHtml(msg));
        builder1.setCancelable(false);
        // The button only cancels the dialog; the record and its states are left as they were.
        builder1.setPositiveButton("Continua", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder1.create();
        return  alert11;
    }

}
