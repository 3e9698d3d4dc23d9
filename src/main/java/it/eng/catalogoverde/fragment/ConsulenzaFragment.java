/*
 * Runs a field visit: the user filters and picks a company, flips a start switch and later an end
 * switch. Each flip first posts the official time to the backend, then starts GeolocationService,
 * whose broadcast GeoLocationReceiver turns into the visit's geoposition send. Two handler timers
 * bound the flow: a GPS timeout sends the record with 'nr' coordinates when no fix arrives, and a
 * visit timeout sends an automatic end. The shared Consulenza and the screen flags are written to
 * DbManager after most steps and read back in onCreate, so onResume can rebuild the screen and
 * resume an unfinished visit.
 */
package it.eng.catalogoverde.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import it.eng.catalogoverde.MainActivity;
import it.eng.catalogoverde.NotificationAggiornamentoActivity;
import it.eng.catalogoverde.NotificationReceiverActivity;
import it.eng.catalogoverde.R;
import it.eng.catalogoverde.adapters.AlternateRowCursorAdapter;
import it.eng.catalogoverde.adapters.CustomAlertDialogBuilder;
import it.eng.catalogoverde.backend.RegistreVisiteBackend;
import it.eng.catalogoverde.backend.listeners.CheckVersioneListener;
import it.eng.catalogoverde.backend.listeners.ConfigurazioneListener;
import it.eng.catalogoverde.backend.listeners.GetTokenCompletionListener;
import it.eng.catalogoverde.backend.listeners.InvioDatiAttivitaCompletionListener;
import it.eng.catalogoverde.backend.listeners.ListaAziendeCompletionListener;
import it.eng.catalogoverde.backend.listeners.ListaStoricoCompletionListener;
import it.eng.catalogoverde.db.DbManager;
import it.eng.catalogoverde.dto.ConfigurazioneDTO;
import it.eng.catalogoverde.dto.RegistrazioneDTO;
import it.eng.catalogoverde.dto.StoricoDTO;
import it.eng.catalogoverde.dto.VersioneDTO;
import it.eng.catalogoverde.dto.VisiteDTO;
import it.eng.catalogoverde.entity.Azienda;
import it.eng.catalogoverde.entity.Consulenza;
import it.eng.catalogoverde.service.GeolocationService;
import it.eng.catalogoverde.util.Constants;
import it.eng.catalogoverde.util.StatoInvioGeoposizioneVisita;
import it.eng.catalogoverde.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Needs a host that implements FinishAppCallbacks and UpdateStoricoCallbacks, as onAttach(Context)
 * casts to both. Before attach and after detach, both fields point to no-op objects.
 */
public class ConsulenzaFragment extends Fragment {
    private long TIMEOUTFINEVISITA;//distanza temporale entro la quale deve essere inviato lo swipe di fine visita rispetto all'inizio visita
    private long LOCATION_DETECTION_PERIOD; // Rapporto di campionamento del GPS in millisecondi
    /**
     * Milliseconds before and after the swipe time. They are read from preferences, where
     * callServizioConfigurazione stores the server value in seconds times 1000, and are passed
     * unchanged to GeolocationService.
     */
    private long DELTA_BEFORE;
    private long DELTA_AFTER;
    /**
     * Stored and passed to GeolocationService without any unit conversion, unlike the other
     * configuration values.
     */
    private long LOCATION_ACCURANCY;

    /**
     * Created at field initialisation, so it posts to the looper of the thread that builds the
     * fragment. It holds at most the GPS-timeout runnable referenced by runTimeoutGps.
     */
    private Handler handleTimeoutGps = new Handler();
    private View rootView;
    private LinearLayout lista_aziende;
    private LinearLayout form_gps_start;
    private LinearLayout form_gps_end;
    private TextView longitudineStart;
    private TextView latitudineStart;
    private TextView altitudineStart;
    private TextView longitudineEnd;
    private TextView latitudineEnd;
    private TextView altitudineEnd;
    private TextView timout_fine_visita;
    private Switch switchStart;
    private Switch switchEnd;
    /**
     * These mirror the two switches and are persisted by salvaStatoApp. onResume restores the
     * switches from them, so they must change together with the switch state.
     */
    private boolean isCheckedSwitchStart = false;
    private boolean isCheckedSwitchEnd = false;
    private Spinner spinnerAziende;
    /**
     * Index into both the spinner adapter and listAziendeRicerca. Position 0 is the blank
     * placeholder entry and means no company is chosen.
     */
    private int position_spinner = 0;
    private ArrayAdapter<String> adapter = null;
    private ProgressDialog progressKey;
    private ProgressDialog progressAziende;
    private ProgressDialog progressConf;
    private String cc;
    private String token;
    /**
     * Shared by all backend sends: each send sets it just before its request, and the callbacks
     * read it back, for example to decide whether a POST returned a new id_visita.
     */
    private String request = Constants.PUT;
    /**
     * The visit in progress. It is mutated by the listeners, the receiver and the AsyncTask,
     * persisted by salvaStatoApp, and replaced with a fresh object by mostraSoloListaAziende.
     */
    private Consulenza consulenza;
    private TextView tv_titolo_consulenza;
    private Button visualizzaInizioVisitaGM;
    private Button bt_annulla_inizio_consulenza;
    private Button refresh_lista_aziende;
    /**
     * The currently pending runnables for the GPS timeout and the visit timeout. Each is null when
     * nothing is scheduled, which the reset methods test before removing callbacks.
     */
    private Runnable runTimeoutGps;
    private Runnable runCheckTermineattivita;
    /**
     * Kept from onAttach so callServizioConfigurazione can still write preferences when
     * getActivity() returns null by the time the response arrives.
     */
    private Activity activity;
    private Intent geolocationServiceIntent;
    private TextView fixLocStart;
    private TextView accurancyLocStart;
    private ImageView imageProviderStart;
    private TextView fixLocEnd;
    private TextView accurancyLocEnd;
    private ImageView imageProviderEnd;
    private GeoLocationReceiver geoLocationReceiver;
    private EditText searchIdDomanda;
    /**
     * aziende is the full list, and listAziendeRicerca is the list shown in the spinner after
     * filtering. listAziendeRicerca must stay index-aligned with the adapter, because
     * onItemSelected reads it by spinner position.
     */
    private List<Azienda> aziende;
    private List<Azienda> listAziendeRicerca;
    private boolean isShownFormGpsStart = false;
    private boolean isShownFormGpsEnd = false;
    private boolean isSaveConsulenza = false;
    private AlertDialog dialog;
    private boolean isShownAlertForRegisterNumTel;
    private boolean isShownAlertForInvioFineAttivita;
    private String numeroTelefono = "";
    /**
     * Set to true once scheduleCheckTermineAttivita has posted the visit timeout, and cleared only
     * in mostraSoloListaAziende. This keeps repeated resumes from posting the timeout twice.
     */
    private boolean isActiveHandlerCheckTimeoutTermineAttivita;
    /**
     * Holds SystemClock.elapsedRealtime() from when the start switch was first turned on, or 0
     * when no visit clock is running. It is persisted so the remaining visit time survives the
     * fragment being recreated.
     */
    private long elapsedTime;
    private Handler handlerCheckTermineAttivita = new Handler();
    /**
     * Both start as no-op objects, so callbacks fired before onAttach(Context) or after onDetach
     * do nothing.
     */
    private FinishAppCallbacks finishAppCallbacks = sTerminaAttivitaCallbacks;
    private UpdateStoricoCallbacks updateStoricoCallbacks = sUpdateStoricoCallbacks;

    View.OnClickListener m_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the system location settings screen so the user can switch location on.
            Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(callGPSSettingIntent);
        }
    };

    CompoundButton.OnCheckedChangeListener switchStartChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning the switch on records the start time and starts the visit clock only if it
            // is not already running; a restored non-zero elapsedTime keeps the original start. It
            // then arms the visit timeout and sends the official start. The switch is made
            // unclickable so the user cannot undo it.
            if (isChecked) {
                bt_annulla_inizio_consulenza.setVisibility(View.GONE);
                consulenza.timestamp_inizio = Util.getCurrentTimestamp();
                isCheckedSwitchStart = true;
                switchStart.setClickable(false);
                if (elapsedTime == 0) elapsedTime = SystemClock.elapsedRealtime();
                scheduleCheckTermineAttivita();
                invioDatiTUfficialeInizioVisita();
                Log.d(ConsulenzaFragment.class.getSimpleName(), "sto per chiamare il servizio GEo dal punto 1");
            } else {
                // Reached when code unchecks the switch, as mostraSoloListaAziende does. It only
                // clears the start readout and hides the progress bar.
                isCheckedSwitchStart = false;
                ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsStart);
                pb.setVisibility(View.GONE);
                emptylocationStart();
            }
        }
    };

    CompoundButton.OnCheckedChangeListener switchEndChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // The visit timeout is disarmed before sending, so the automatic end cannot fire
                // while the end record is going out.
                consulenza.timestamp_fine = Util.getCurrentTimestamp();
                resetRunnableCheckTermineAttivita();
                Log.d(ConsulenzaFragment.class.getSimpleName(), "sto per chiamare il servizio GEo dal punto 2");
                invioDatiTUfficialeFineVisita();
                isCheckedSwitchEnd = true;
                switchEnd.setClickable(false);
            } else {
                isCheckedSwitchEnd = false;
                ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsEnd);
                pb.setVisibility(View.GONE);
                longitudineEnd.setText("");
                latitudineEnd.setText("");
                altitudineEnd.setText("");
                imageProviderEnd.setImageDrawable(getResources().getDrawable(R.drawable.empty));
            }
        }
    };

    AdapterView.OnItemSelectedListener m_OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // position_spinner is set first because showTitoloConsulenza reads it to decide
            // whether to show the title. Every field is copied from listAziendeRicerca at the same
            // index, including position 0, which loads the blank placeholder.
            position_spinner = pos;
            showTitoloConsulenza(parent.getItemAtPosition(pos).toString());
            consulenza.consulente = parent.getItemAtPosition(pos).toString();
            consulenza.cuaa = listAziendeRicerca.get(pos).getAziendaCuaa();
            consulenza.id_domanda = listAziendeRicerca.get(pos).getIdDomanda();
            consulenza.settDescBreve = listAziendeRicerca.get(pos).getSettoreDescrizioneBreve();
            isShownFormGpsStart = false;
            // Any real company hides the list and opens the start form with cleared coordinates.
            // The cancel button stays visible until the start switch is turned on.
            if (pos != 0) {
                lista_aziende.setVisibility(View.GONE);
                form_gps_start.setVisibility(View.VISIBLE);
                longitudineStart.setText("");
                latitudineStart.setText("");
                altitudineStart.setText("");
                bt_annulla_inizio_consulenza.setVisibility(View.VISIBLE);
                isShownFormGpsStart = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    };

    View.OnClickListener m_OnClickListener_refreshAzienda = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the search first fires onTextChanged with empty text, which restores the
            // unfiltered list before the new download replaces it.
            searchIdDomanda.setText("");
            callServizioListaAziende();
        }

    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Restores the fields saved by salvaStatoApp. With no saved row the defaults stay, and
     * consulenza may remain null.
     */
    private void getStatus() {
        DbManager dbManager = DbManager.getIstance(getContext());
        it.eng.catalogoverde.entity.Status status = dbManager.getStatus();
        if (status != null) {
            isCheckedSwitchStart = status.isCheckedSwitchStart;
            isCheckedSwitchEnd = status.isCheckedSwitchEnd;
            position_spinner = status.position_spinner;
            isShownFormGpsStart = status.isShownFormGpsStart;
            isShownFormGpsEnd = status.isShownFormGpsEnd;
            consulenza = status.consulenza;
            isSaveConsulenza = status.isSaveConsulenza;
            cc = status.cc;
            isShownAlertForRegisterNumTel = status.isShownAlertForRegisterNumTel;
            elapsedTime = status.elapsedTime;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getStatus();
        // Guarantees a Consulenza exists even when getStatus found no saved state.
        if (consulenza == null) consulenza = new Consulenza();
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_consulenza, container, false);

        Button bt_location_setting = (Button) rootView.findViewById(R.id.activeLocation);
        bt_location_setting.setOnClickListener(m_OnClickListener);

        bt_annulla_inizio_consulenza = (Button) rootView.findViewById(R.id.bt_annulla_inizio_consulenza);
        bt_annulla_inizio_consulenza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostraSoloListaAziende();
            }
        });

        visualizzaInizioVisitaGM = (Button) rootView.findViewById(R.id.google_maps);
        visualizzaInizioVisitaGM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commas are turned into dots so the map query carries decimal points, for example
                // '45,1234' becomes '45.1234'.
                String lat = consulenza.lat_inizio.replace(',', '.');
                String lon = consulenza.lon_inizio.replace(',', '.');
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=loc:" + lat + "," + lon));
                startActivity(browserIntent);
            }
        });

        refresh_lista_aziende = (Button) rootView.findViewById(R.id.refresh_lista_aziende);
        refresh_lista_aziende.setOnClickListener(m_OnClickListener_refreshAzienda);

        longitudineStart = (TextView) rootView.findViewById(R.id.longitudineStart);
        latitudineStart = (TextView) rootView.findViewById(R.id.latitudineStart);
        altitudineStart = (TextView) rootView.findViewById(R.id.altitudineStart);
        longitudineEnd = (TextView) rootView.findViewById(R.id.longitudineEnd);
        latitudineEnd = (TextView) rootView.findViewById(R.id.latitudineEnd);
        altitudineEnd = (TextView) rootView.findViewById(R.id.altitudineEnd);
        fixLocStart = (TextView) rootView.findViewById(R.id.fixLocStart);
        accurancyLocStart = (TextView) rootView.findViewById(R.id.accurancyLocStart);
        imageProviderStart = (ImageView) rootView.findViewById(R.id.imageProviderStart);
        fixLocEnd = (TextView) rootView.findViewById(R.id.fixLocEnd);
        accurancyLocEnd = (TextView) rootView.findViewById(R.id.accurancyLocEnd);
        imageProviderEnd = (ImageView) rootView.findViewById(R.id.imageProviderEnd);
        tv_titolo_consulenza = (TextView) rootView.findViewById(R.id.tv_titolo_consulenza);
        lista_aziende = (LinearLayout) rootView.findViewById(R.id.lista_aziende);
        form_gps_start = (LinearLayout) rootView.findViewById(R.id.form_gps_start);
        form_gps_end = (LinearLayout) rootView.findViewById(R.id.form_gps_end);
        spinnerAziende = (Spinner) rootView.findViewById(R.id.spinner);
        spinnerAziende.setOnItemSelectedListener(m_OnItemSelectedListener);
        switchStart = (Switch) rootView.findViewById(R.id.switchStart);
        switchEnd = (Switch) rootView.findViewById(R.id.switchEnd);
        searchIdDomanda = (EditText) rootView.findViewById(R.id.searchIdDomanda);
        // Hides the soft keyboard for the search field when the view is created.
        if (searchIdDomanda != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchIdDomanda.getWindowToken(), 0);
        }
        searchIdDomanda.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(ConsulenzaFragment.class.getSimpleName(), "testo = " + s);
                // The filter runs only when companies are loaded. listaAziende holds one display
                // string per entry of aziende, so index i in both lists refers to the same
                // company.
                if (aziende != null && !aziende.isEmpty()) {
                    List<String> listaAziende = getListaAziende(aziende);
                    listAziendeRicerca = new ArrayList<Azienda>();
                    String testo = s.toString();
                    // Non-empty text rebuilds both lists starting with a blank entry, which keeps
                    // position 0 as no selection. Empty text restores the full list.
                    if (testo.length() > 0) {
                        List<String> filt = new ArrayList<String>();
                        filt.add(" ");
                        listAziendeRicerca.add(new Azienda(-1, " ", " ", " ", " ", " "));
                        for (int i = 0; i < listaAziende.size(); i++) {
                            Log.d(ConsulenzaFragment.class.getSimpleName(), "testo ri ricerca: " + testo);
                            // il testo digitato viene cercato letteralmente, non come espressione regolare
                            if (checkMatch("^.*" + Pattern.quote(testo) + ".*$", listaAziende.get(i))) {
                                listAziendeRicerca.add(aziende.get(i));
                                filt.add(listaAziende.get(i));
                            }
                        }
                        updateAdapter(filt);
                    } else {
                        listAziendeRicerca = clonaAziende();
                        updateAdapter(listaAziende);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (("PROD".equals("TEST") || "PROD".equals("MOCK")) && "".length() > 0 &&
                (Util.isEmulator() ||
                        "".length() > 0 && "".equals(Util.getDeviceId(getContext())))) {
            timout_fine_visita = (TextView) rootView.findViewById(R.id.timout_fine_visita);
        }

        return rootView;

    }

    /**
     * Copies the references into a new list, so filtering can replace listAziendeRicerca without
     * altering aziende. It requires aziende to be non-null.
     */
    private List<Azienda> clonaAziende() {
        List<Azienda> az = new ArrayList<Azienda>();
        for (int i = 0; i < aziende.size(); i++) {
            az.add(aziende.get(i));
        }
        return az;
    }

    @Override
    public void onPause() {
        // State is saved on every pause, so a visit survives the process being killed while in the
        // background.
        super.onPause();
        salvaStatoApp();
    }

    /**
     * Keeps a single status row by deleting before inserting. It is called after each state change
     * so the stored snapshot matches the fields.
     */
    private void salvaStatoApp() {
        DbManager dbManager = DbManager.getIstance(getContext());
        dbManager.deleteStatus();
        dbManager.insertStatus(consulenza, isCheckedSwitchStart, isCheckedSwitchEnd, position_spinner, isShownAlertForInvioFineAttivita, false, isShownFormGpsStart, isShownFormGpsEnd, isSaveConsulenza, isShownAlertForRegisterNumTel, cc, numeroTelefono, elapsedTime);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        // Cancels both pending runnables, unregisters the receiver registered in onResume and
        // dismisses the key and company progress dialogs, so no posted work touches a destroyed
        // fragment.
        super.onDestroy();
        resetRunnableTimeoutGps();
        resetRunnableCheckTermineAttivita();
        if (geoLocationReceiver != null) this.getContext().unregisterReceiver(geoLocationReceiver);
        if (progressKey != null) progressKey.dismiss();
        if (progressAziende != null) progressAziende.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        // The host must implement both callback interfaces; otherwise these casts throw
        // ClassCastException.
        super.onAttach(context);
        this.finishAppCallbacks = (FinishAppCallbacks) context;
        this.updateStoricoCallbacks = (UpdateStoricoCallbacks) context;
    }

    @Override
    public void onDetach() {
        // Falls back to the no-op callbacks so late backend responses do not call into a detached
        // host.
        super.onDetach();
        this.finishAppCallbacks = sTerminaAttivitaCallbacks;
        this.updateStoricoCallbacks = sUpdateStoricoCallbacks;
    }

    /**
     * Refills the existing adapter in place, so the spinner keeps the same adapter instance. The
     * adapter must already exist from createAdapter.
     */
    private void updateAdapter(List<String> filterList) {
        adapter.clear();
        for (String s : filterList) {
            adapter.add(s);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Builds a fresh adapter from aziende only when attached to an activity. When detached it
     * returns the previous adapter, which may be null.
     */
    private ArrayAdapter<String> createAdapter() {
        List<String> listaAziende = getListaAziende(aziende);
        if (getActivity() != null) {
            adapter = new AlternateRowCursorAdapter(getActivity(), R.layout.spinner_layout, listaAziende);
            adapter.setDropDownViewResource(R.layout.spinner_layout);
        }
        return adapter;
    }


    /**
     * Scans the running services by class name. It is used to avoid starting GeolocationService a
     * second time and for logging.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the configuration values that callServizioConfigurazione saved, already converted to
     * milliseconds where it converts them.
     */
    private void getParametriConfigurazioneFromPreferences(){
        TIMEOUTFINEVISITA = Util.getTimeoutInOreComunicazioneVisitaFromPrivatePreferences(getActivity());
        LOCATION_ACCURANCY = Util.getGeoLocationAccuracyFromPrivatePreferences(getActivity());
        LOCATION_DETECTION_PERIOD = Util.getGeoLocationDetectionPeriodFromPrivatePreferences(getActivity());
        if ("PROD".equals("TEST") || "PROD".equals("SVIL")) LOCATION_DETECTION_PERIOD = 60000;
        DELTA_BEFORE = Util.getDeltaBeforeTUfficialeFromPrivatePreferences(getActivity());
        DELTA_AFTER = Util.getDeltaAfterTUfficialeFromPrivatePreferences(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters here. The phone number and token are read first, because every backend
        // call sends them. An empty token starts registration, which then continues to the company
        // download.
        numeroTelefono = Util.getSharedPreferencesNumTel(getActivity());
        token = Util.getToken(getActivity());
        if ("".equals(Util.getToken(getActivity())))
            callServizioGetToken();
        Log.d(ConsulenzaFragment.class.getSimpleName(), "il service GeoLocation " + (isMyServiceRunning(GeolocationService.class) ? "è in esecuzione" : "NON è in esecuzione"));
        Log.d(ConsulenzaFragment.class.getSimpleName(), "è attivo l'handler che gestisce il timeout del termine attività " + (isActiveHandlerCheckTimeoutTermineAttivita ? " VERO" : "FALSO"));
        // registered once, at the first resume, and unregistered in onDestroy
        if (geoLocationReceiver == null) {
            geoLocationReceiver = new GeoLocationReceiver();
            IntentFilter intentFilter = new IntentFilter("REFRESH_LOC_IN_THRESOLD");
            this.getContext().registerReceiver(geoLocationReceiver, intentFilter);
        }

        // A mandatory update recorded earlier blocks the whole screen, and returning here skips
        // loading companies and restoring the visit.
        if(isActivitNotNullAndFragmentIsAdded() && ((MainActivity)getActivity()).isChangedVersion){
            mostraSoloLinkAggiornamentoObbligatorio();
            return;
        }

        // Companies come from the local database first; the network download runs only when none
        // are stored.
        DbManager dbManager = new DbManager(getContext());
        aziende = dbManager.findAllAziendeOrderByRagioneSociale(true);
        listAziendeRicerca = clonaAziende();
        token = Util.getToken(getActivity());
        spinnerAziende.setAdapter(createAdapter());
        if(aziende == null || aziende.isEmpty()) callServizioListaAziende();
        // Configuration is read from preferences now and refreshed from the server in the
        // background; the response reloads it into the fields.
        getParametriConfigurazioneFromPreferences();
        callWsCheckVersione();
        callServizioConfigurazione(false);
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showActionSettings();
        }
        visualizzaInizioVisitaGM.setVisibility(View.GONE);
        // Each readout has three cases: a real value is shown formatted, 'nr' (set when the GPS
        // timed out) shows the signal-absent text, and 'np' shows nothing.
        longitudineStart.setText(!"nr".equals(consulenza.lon_inizio) && !"np".equals(consulenza.lon_inizio) ? getResources().getString(R.string._longitudine, consulenza.lon_inizio) : "nr".equals(consulenza.lon_inizio) ? getResources().getString(R.string.storicoLongitudine, getResources().getString(R.string.segnaleassente)) : "");
        latitudineStart.setText(!"nr".equals(consulenza.lat_inizio) && !"np".equals(consulenza.lat_inizio) ? getResources().getString(R.string._latitudine, consulenza.lat_inizio) : "nr".equals(consulenza.lat_inizio) ? getResources().getString(R.string.storicoLatitudine, getResources().getString(R.string.segnaleassente)) : "");
        altitudineStart.setText(!"nr".equals(consulenza.alt_inizio) && !"np".equals(consulenza.alt_inizio) ? getResources().getString(R.string._altitudine, consulenza.alt_inizio) : "nr".equals(consulenza.alt_inizio) ? getResources().getString(R.string.storicoAltitudine, getResources().getString(R.string.segnaleassente)) : "");
        // The map button appears only when a real start longitude is stored.
        if (!"nr".equals(consulenza.lon_inizio) && !"np".equals(consulenza.lon_inizio)) visualizzaInizioVisitaGM.setVisibility(View.VISIBLE);
        fixLocStart.setText(!"np".equals(consulenza.fixLocStart) ? getResources().getString(R.string.rete, "GPS".equals(consulenza.fixLocStart) ? "GPS" : "NETWORK") : "");
        accurancyLocStart.setText(!"np".equals(consulenza.precisione) ? getResources().getString(R.string._precisione, consulenza.precisione) : "");
        // Provider 'gps' gets the satellite icon, any other provider gets the network icon, and
        // 'np' gets the empty image.
        imageProviderStart.setImageDrawable(!"np".equals(consulenza.provider) ? consulenza.provider.equals("gps") ? getResources().getDrawable(R.drawable.saatellite_icon) : getResources().getDrawable(R.drawable.wifi_icon) : getResources().getDrawable(R.drawable.empty));
        longitudineEnd.setText(!"np".equals(consulenza.lon_fine) && !"nr".equals(consulenza.lon_fine) ? getResources().getString(R.string._longitudine, consulenza.lon_fine) : "nr".equals(consulenza.lon_fine) ? getResources().getString(R.string.storicoLongitudine, getResources().getString(R.string.segnaleassente)) : "");
        latitudineEnd.setText(!"np".equals(consulenza.lat_fine) && !"nr".equals(consulenza.lat_fine) ? getResources().getString(R.string._latitudine, consulenza.lat_fine) : "nr".equals(consulenza.lat_fine) ? getResources().getString(R.string.storicoLatitudine, getResources().getString(R.string.segnaleassente)) : "");
        altitudineEnd.setText(!"np".equals(consulenza.alt_fine) && !"nr".equals(consulenza.alt_fine) ? getResources().getString(R.string._altitudine, consulenza.alt_fine) : "nr".equals(consulenza.alt_fine) ? getResources().getString(R.string.storicoAltitudine, getResources().getString(R.string.segnaleassente)) : "");
        fixLocEnd.setText(!"np".equals(consulenza.fixLocEnd) ? getResources().getString(R.string.rete, "GPS".equals(consulenza.fixLocEnd) ? "GPS" : "NETWORK") : "");
        accurancyLocEnd.setText(!"np".equals(consulenza.precisioneEnd) ? getResources().getString(R.string._precisione, consulenza.precisioneEnd) : "");
        imageProviderEnd.setImageDrawable(!"np".equals(consulenza.providerEnd) ? consulenza.providerEnd.equals("gps") ? getResources().getDrawable(R.drawable.saatellite_icon) : getResources().getDrawable(R.drawable.wifi_icon) : getResources().getDrawable(R.drawable.empty));

        String titolo = consulenza.consulente;
        // The title uses the persisted consulente name and is visible only when a company is
        // selected.
        tv_titolo_consulenza.setText(aziende.isEmpty() ? "" : "Visita per " + titolo);
        tv_titolo_consulenza.setVisibility(position_spinner != 0 ? View.VISIBLE : View.INVISIBLE);
        form_gps_start.setVisibility(isShownFormGpsStart ? View.VISIBLE : View.GONE);
        form_gps_end.setVisibility(isShownFormGpsEnd ? View.VISIBLE : View.GONE);
        // The restored checked state is applied before the listener is attached, so a freshly
        // inflated switch does not resend the start or end. A checked switch is also kept
        // unclickable.
        switchStart.setClickable(!isCheckedSwitchStart);
        switchStart.setChecked(isCheckedSwitchStart);
        switchStart.setOnCheckedChangeListener(switchStartChangeListener);
        switchEnd.setClickable(!isCheckedSwitchEnd);
        switchEnd.setChecked(isCheckedSwitchEnd);
        switchEnd.setOnCheckedChangeListener(switchEndChangeListener);
        // With no company chosen and a token present, the screen resets to the list. Otherwise the
        // list stays hidden, either because a visit form is shown or because registration is still
        // running.
        if (position_spinner == 0 && !"".equals(token))
            mostraSoloListaAziende();
        else lista_aziende.setVisibility(View.GONE);
        spinnerAziende.setSelection(position_spinner);
        // Resuming a started visit re-arms the visit timeout unless the end was already given.
        // scheduleCheckTermineAttivita uses the persisted elapsedTime, so only the remaining time
        // is waited.
        if (isCheckedSwitchStart) {
            if (!isCheckedSwitchEnd) scheduleCheckTermineAttivita();
            // A start whose location never arrived and was never sent restarts location detection,
            // then returns before any end-state restore.
            if ("np".equals(consulenza.lat_inizio) && StatoInvioGeoposizioneVisita.NON_INVIATO.codice.equals(consulenza.stato_invio_geoposizione_inizio_att)) {
                Log.d(ConsulenzaFragment.class.getSimpleName(), "sto per chiamare il servizio GeoLocalizzazione da una situazione di ripristino stato");
                callGeoLocationService("INIZIO_VISITA");
                return;
            } else {
                bt_annulla_inizio_consulenza.setVisibility(View.GONE);
                form_gps_end.setVisibility(View.VISIBLE);
                isShownFormGpsEnd = true;
            }
        }
        // An end whose location is still missing and unsent restarts detection; otherwise the
        // visit is complete and the screen goes back to the list.
        if (isCheckedSwitchEnd) {
            if ("np".equals(consulenza.lat_fine) && StatoInvioGeoposizioneVisita.NON_INVIATO.codice.equals(consulenza.stato_invio_geoposizione_fine_att)) {
                Log.d(ConsulenzaFragment.class.getSimpleName(), "sto per chiamare il servizio GEo dal punto 4");
                callGeoLocationService("FINE_VISITA");
            } else mostraSoloListaAziende();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("unused")
    private void callGeoLocationService(final String tipoVisita) {
        if (!isMyServiceRunning(GeolocationService.class)) {
            Log.d(ConsulenzaFragment.class.getSimpleName(), "chiamo il servizio di geolocalizzazione per " + tipoVisita);
            if ("INIZIO_VISITA".equals(tipoVisita)) {
                form_gps_start.setVisibility(View.VISIBLE);
                ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsStart);
                pb.setVisibility(View.VISIBLE);
            }
            if ("FINE_VISITA".equals(tipoVisita)) {
                form_gps_end.setVisibility(View.VISIBLE);
                ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsEnd);
                pb.setVisibility(View.VISIBLE);
            }
            // The service receives the tolerance window, accuracy and period from configuration,
            // plus the swipe time in milliseconds taken from the stored start or end timestamp.
            geolocationServiceIntent = new Intent(getActivity(), GeolocationService.class);
            geolocationServiceIntent.putExtra("TIPO_VISITA", tipoVisita);
            geolocationServiceIntent.putExtra(Constants.DELTA_BEFORE, DELTA_BEFORE);
            geolocationServiceIntent.putExtra(Constants.DELTA_AFTER, DELTA_AFTER);
            geolocationServiceIntent.putExtra(Constants.LOCATION_ACCURANCY, LOCATION_ACCURANCY);
            geolocationServiceIntent.putExtra(Constants.LOCATION_DETECTION_PERIOD, LOCATION_DETECTION_PERIOD);
            long time = 0;
            if ("INIZIO_VISITA".equals(tipoVisita)) time = Util.getTimeFromTimestamp(consulenza.timestamp_inizio);
            if ("FINE_VISITA".equals(tipoVisita)) time = Util.getTimeFromTimestamp(consulenza.timestamp_fine);
            geolocationServiceIntent.putExtra(Constants.TIMESTAMP_SWIPE, time);
            getActivity().startService(geolocationServiceIntent);
            // Fallback for when no fix arrives within LOCATION_DETECTION_PERIOD. It stops the
            // service and, if that side is still unsent and its switch is still on, sends the
            // record with 'nr' coordinates. A fix received earlier cancels this runnable in
            // GeoLocationReceiver.
            runTimeoutGps = new Runnable() {
                @Override
                public void run() {
                    Log.d(ConsulenzaFragment.class.getSimpleName(), "ATTENZIONE!! POTREI CHIAMARE IL SERVIZIO PERCHE' E' PARTITO IL TRHEAD TIMEOUT GPS");
                    getActivity().stopService(geolocationServiceIntent);
                    if (("INIZIO_VISITA".equals(tipoVisita) && StatoInvioGeoposizioneVisita.NON_INVIATO.codice.equals(consulenza.stato_invio_geoposizione_inizio_att) && switchStart.isChecked()) ||
                            ("FINE_VISITA".equals(tipoVisita) && StatoInvioGeoposizioneVisita.NON_INVIATO.codice.equals(consulenza.stato_invio_geoposizione_fine_att) && switchEnd.isChecked())) {
                        InvioGeoposizioneAlloScadereTimeoutGps invioGeoposizioneAlloScadereTimeoutGps = new InvioGeoposizioneAlloScadereTimeoutGps(getContext(), consulenza, tipoVisita, switchStart.isChecked(), switchEnd.isChecked());
                        invioGeoposizioneAlloScadereTimeoutGps.execute();
                    } else
                        Log.d(ConsulenzaFragment.class.getSimpleName(), "NON E' STATO CHIAMATO NESSUN SERVIZIO NEL TRHEAD TIMEOUT GPS: MUORE");
                }
            };
            Log.d(ConsulenzaFragment.class.getSimpleName(), "timeout GPS impostato a " + LOCATION_DETECTION_PERIOD + " millisecondi");
            // A period configured as 30 seconds is stored as 30000 ms, so this fallback runs 30
            // seconds after startService.
            handleTimeoutGps.postDelayed(runTimeoutGps, LOCATION_DETECTION_PERIOD);
        }
    }

    private void showProgressKey(String text) {
        progressKey = new ProgressDialog(getContext());
        progressKey.setMessage(text);
        progressKey.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressKey.setIndeterminate(true);
        progressKey.setCancelable(false);
        progressKey.show();
    }

    /**
     * progressAziende is shared by the token, company-list and history requests. Each caller
     * dismisses it in its callback before the next request shows a new dialog.
     */
    private void showProgressAziende(String text) {
        progressAziende = new ProgressDialog(getContext());
        progressAziende.setMessage(text);
        progressAziende.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressAziende.setIndeterminate(true);
        progressAziende.setCancelable(false);
        progressAziende.show();
    }

    private void showProgressConfigurazione(String text) {
        // Dismisses any earlier configuration dialog before replacing the reference, so it is not
        // left on screen.
        if (progressConf != null) progressConf.dismiss();
        progressConf = new ProgressDialog(getContext());
        progressConf.setMessage(text);
        progressConf.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressConf.setIndeterminate(true);
        progressConf.setCancelable(false);
        progressConf.show();
    }

    /**
     * Values starting with 'n' ('np' or 'nr') become -999.0 for altitude, latitude and longitude:
     * alt_inizio 'nr' gives -999.0, while '245' gives 245.0. Missing satellites become 0 and
     * missing precision -999.0. The coordinate strings must be non-empty for substring(0, 1).
     */
    private VisiteDTO buildConsultenteDtoInizioVisita() {
        VisiteDTO c = new VisiteDTO();
        c.cuaa = consulenza.cuaa;
        c.altitudine = Double.parseDouble(("n".equals(consulenza.alt_inizio.substring(0, 1)) ? "-999.0" : consulenza.alt_inizio));
        c.latitudine = Double.parseDouble(("n".equals(consulenza.lat_inizio.substring(0, 1)) ? "-999.0" : consulenza.lat_inizio));
        c.longitudine = Double.parseDouble(("n".equals(consulenza.lon_inizio.substring(0, 1)) ? "-999.0" : consulenza.lon_inizio));
        c.tUfficiale = consulenza.timestamp_inizio;
        c.numeroSatelliti = Integer.parseInt(("np".equals(consulenza.satelliti) ? "0" : consulenza.satelliti));
        c.provider = consulenza.provider;
        c.precisione = Float.parseFloat(("np".equals(consulenza.precisione) ? "-999.0" : consulenza.precisione));
        c.idDomandaEsterna = consulenza.id_domanda;
        c.settoreDescrBreve = consulenza.settDescBreve;
        c.modalitaInvioVisita = VisiteDTO.VISITA_INVIATA_REGOLARMENTE_DAL_CONSULENTE;
        c.tLocation = consulenza.timestamp_inizio_tlocation;
        // tInvio is the moment of this build, while tUfficiale is the swipe time and tLocation the
        // time of the fix.
        c.tInvio = Util.getCurrentTimestamp();
        c.idVisita = consulenza.id_visita;
        return c;
    }

    private void invioDatiGeoposizioneInizioVisita() {
        // Sends the start geoposition. The state is marked INVIATA_POST and saved before the
        // request. A restore in onResume only restarts detection for NON_INVIATO, so it does not
        // repeat this send.
        Log.d(ConsulenzaFragment.class.getSimpleName(), "invio GEOPOSIZIONE di INIZIO VISITA con id_visita = " + consulenza.id_visita);
        if(isActivitNotNullAndFragmentIsAdded()) {
            ProgressBar pb = (ProgressBar)rootView.findViewById(R.id.loopGpsStart);
            pb.setVisibility(View.VISIBLE);
        }
        VisiteDTO c = buildConsultenteDtoInizioVisita();
        consulenza.stato_invio_geoposizione_inizio_att = StatoInvioGeoposizioneVisita.INVIATA_POST.codice;
        salvaStatoApp();
        RegistreVisiteBackend backend = new RegistreVisiteBackend(getContext());
        // PUT updates the visit created by the official start send. An id_visita of -1 means that
        // send never returned an id, so a POST creates the visit here instead.
        request = Constants.PUT;
        if (consulenza.id_visita == -1) request = Constants.POST;
        backend.InvioInizioAttivita(new InvioDatiAttivitaCompletionListener() {
            @Override
            public void onSuccessInvioDati(VisiteDTO consulenteDTO) {
                Log.d(ConsulenzaFragment.class.getSimpleName(), request + ": GEOPOSIZIONE DI INIZIO VISITA inviato con SUCCESSO");
                // Only a POST returns a new visit id worth keeping.
                if(request.equalsIgnoreCase(Constants.POST)) consulenza.id_visita = consulenteDTO.idVisita;
                isShownFormGpsEnd = true;
                consulenza.stato_invio_geoposizione_inizio_att = StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice;
                salvaStatoApp();
                if(isActivitNotNullAndFragmentIsAdded()) {
                    ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsStart);
                    pb.setVisibility(View.GONE);
                    lista_aziende.setVisibility(View.GONE);
                    form_gps_end.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                Log.d(ConsulenzaFragment.class.getSimpleName(), request + ": GEOPOSIZIONE INIZIO VISITA inviato con ERRORE:" + statusCode);
                if(isActivitNotNullAndFragmentIsAdded()) {
                    ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsStart);
                    pb.setVisibility(View.GONE);
                    lista_aziende.setVisibility(View.GONE);
                    form_gps_end.setVisibility(View.VISIBLE);
                }
                isShownFormGpsEnd = true;
                consulenza.stato_invio_geoposizione_inizio_att = StatoInvioGeoposizioneVisita.INVIATO_POST_CON_ERRORI.codice;
                salvaStatoApp();
                if (statusCode == 404) showUnvailableService("Geoposizione inizio attivita", statusCode, message);
            }
        }, c, token, numeroTelefono, request);
    }

    private void invioDatiTUfficialeInizioVisita() {
        // First step after the start swipe: it POSTs the official start time. The DTO is built
        // before any location is known, so its coordinates are the -999.0 fallbacks. Any outcome
        // except a 404 continues to location detection.
        Log.d(ConsulenzaFragment.class.getSimpleName(), "invio TUfficiale di INIZIO VISITA");
        VisiteDTO c = buildConsultenteDtoInizioVisita();
        if(isActivitNotNullAndFragmentIsAdded()) {
            ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsStart);
            pb.setVisibility(View.VISIBLE);
        }
        salvaStatoApp();
        RegistreVisiteBackend backend = new RegistreVisiteBackend(getContext());
        request = Constants.POST;
        backend.InvioInizioAttivita(new InvioDatiAttivitaCompletionListener() {
            @Override
            public void onSuccessInvioDati(VisiteDTO consulenteDTO) {
                Log.d(ConsulenzaFragment.class.getSimpleName(), request + ": TUFFICIALE DI INIZIO VISITA inviato con SUCCESSO");
                if(isActivitNotNullAndFragmentIsAdded()) {
                    ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsStart);
                    pb.setVisibility(View.GONE);
                }
                // The returned id is what the later PUT of the start geoposition updates.
                consulenza.id_visita = consulenteDTO.idVisita;
                Log.d(ConsulenzaFragment.class.getSimpleName(), "ID VISITA --:" + consulenza.id_visita);
                salvaStatoApp();
                callGeoLocationService("INIZIO_VISITA");
            }

            @Override
            public void onError(int statusCode, String message) {
                Log.d(ConsulenzaFragment.class.getSimpleName(), request + ": TUFFICIALE INIZIO VISITA inviato con ERRORE:" + statusCode);
                if(isActivitNotNullAndFragmentIsAdded()) {
                    ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsStart);
                    pb.setVisibility(View.GONE);
                }
                salvaStatoApp();
                if (statusCode == 404) {//pagina non disponibile
                    // A 404 abandons the visit: the screen resets to the list before the blocking
                    // dialog appears.
                    mostraSoloListaAziende();
                    showUnvailableService("Inizio visita", statusCode, message);
                } else callGeoLocationService("INIZIO_VISITA");
            }
        }, c, token, numeroTelefono, request);
    }

    /**
     * Unlike the start builder, missing coordinates use VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE,
     * missing satellites -999, missing precision -999.0f and missing times an empty string.
     */
    private VisiteDTO buildConsultenteDtoFineVisita() {
        VisiteDTO c = new VisiteDTO();
        c.cuaa = consulenza.cuaa;
        c.altitudine = (!"n".equals(consulenza.alt_fine.substring(0, 1)) ? Double.parseDouble(consulenza.alt_fine) : VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE);
        c.latitudine = (!"n".equals(consulenza.lat_fine.substring(0, 1)) ? Double.parseDouble(consulenza.lat_fine) : VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE);
        c.longitudine = (!"n".equals(consulenza.lon_fine.substring(0, 1)) ? Double.parseDouble(consulenza.lon_fine) : VisiteDTO.DATO_GEOLOCALIZZATO_ASSENTE);
        // satelliti is a single field shared with the start, so it holds the count of the most
        // recent fix.
        c.numeroSatelliti = (!"np".equals(consulenza.satelliti) ? Integer.parseInt(consulenza.satelliti) : -999);
        c.provider = consulenza.providerEnd;
        c.tUfficiale = (!"np".equals(consulenza.timestamp_fine) ? consulenza.timestamp_fine : "");
        c.precisione = (!"np".equals(consulenza.precisioneEnd) ? Float.parseFloat(consulenza.precisioneEnd) : -999.0f);
        c.idDomandaEsterna = consulenza.id_domanda;
        c.settoreDescrBreve = consulenza.settDescBreve;
        c.idVisita = consulenza.id_visita;
        c.modalitaInvioVisita = VisiteDTO.VISITA_INVIATA_REGOLARMENTE_DAL_CONSULENTE;
        c.tLocation = (!"np".equals(consulenza.timestamp_fine_tlocation) ? consulenza.timestamp_fine_tlocation : "");
        c.tInvio = Util.getCurrentTimestamp();
        return c;
    }

    private void invioDatiGeoposizioneFineVisita(final boolean invioFineVisitaEntroTimeout) {
        VisiteDTO c = buildConsultenteDtoFineVisita();
        // invioFineVisitaEntroTimeout is false only when called from the visit-timeout runnable.
        // In that case the record is flagged as sent automatically and its official time is
        // replaced by now.
        if(invioFineVisitaEntroTimeout){
            Log.d(ConsulenzaFragment.class.getSimpleName(), "chiamata al servizio di FINE VISITA entro il timeout fine visita");
        }else {
            Log.d(ConsulenzaFragment.class.getSimpleName(), "chiamata al servizio di FINE VISITA con visita SCADUTA");
            c.modalitaInvioVisita = VisiteDTO.FINE_VISITA_ASSENTE_INVIATA_AUTOMATICAMENTE_DALL_APP;
            c.tUfficiale = Util.getCurrentTimestamp();
        }
        if(isActivitNotNullAndFragmentIsAdded()) {
            ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsEnd);
            pb.setVisibility(View.VISIBLE);
        }
        // Marked as in flight and saved before sending, for the same restore reason as the start
        // geoposition.
        consulenza.stato_invio_geoposizione_fine_att = StatoInvioGeoposizioneVisita.INVIATA_POST.codice;
        salvaStatoApp();
        RegistreVisiteBackend backend = new RegistreVisiteBackend(getContext());
        request = Constants.PUT;
        if (consulenza.id_visita == -1) request = Constants.POST;
        backend.InvioFineAttivita(new InvioDatiAttivitaCompletionListener() {
            @Override
            public void onSuccessInvioDati(VisiteDTO consulenteDTO) {
                // Success and failure both store the visit in the history. The timeout flag then
                // decides between the result dialog for an end within time, and the expired
                // notification plus a reset.
                ProgressBar pb = (ProgressBar)rootView.findViewById(R.id.loopGpsEnd);
                pb.setVisibility(View.GONE);
                consulenza.stato_invio_geoposizione_fine_att = StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice;
                salvaDatiNelloStorico();
                if(invioFineVisitaEntroTimeout) {
                    Log.d(ConsulenzaFragment.class.getSimpleName(), request + ": FINE VISITA inviata con SUCCESSO entro il TIMEOUT FINE VISITA");
                    Log.d(ConsulenzaFragment.class.getSimpleName(), "mostraDialogPerComunicareEsitoFineVisita 1");
                    mostraDialogPerComunicareEsitoFineVisita();
                }
                else{
                    Log.d(ConsulenzaFragment.class.getSimpleName(), request + ": FINE VISITA inviata con SUCCESSO ma SCADUTA");
                    inviaNotificaConsulenzaScaduta(consulenza);
                    mostraSoloListaAziende();
                    if(isActivitNotNullAndFragmentIsAdded()) Toast.makeText(getActivity().getApplicationContext(), "Visita scaduta. Controllare lo storico o nelle notifiche per maggiori dettagli.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                ProgressBar pb = (ProgressBar)rootView.findViewById(R.id.loopGpsEnd);
                pb.setVisibility(View.GONE);
                consulenza.stato_invio_geoposizione_fine_att = StatoInvioGeoposizioneVisita.INVIATO_POST_CON_ERRORI.codice;
                Log.d(ConsulenzaFragment.class.getSimpleName(), request + ": FINE VISITA inviata con ERRORE:" + statusCode);
                salvaDatiNelloStorico();
                // On a 404 only the blocking dialog appears, and the form is left as it is.
                if (statusCode == 404) showUnvailableService("Geoposizione fine attività", statusCode, message);
                else{
                    if(invioFineVisitaEntroTimeout) {
                        Log.d(ConsulenzaFragment.class.getSimpleName(), "mostraDialogPerComunicareEsitoFineVisita 2");
                        mostraDialogPerComunicareEsitoFineVisita();
                    }
                    else {
                        inviaNotificaConsulenzaScaduta(consulenza);
                        mostraSoloListaAziende();
                        if(isActivitNotNullAndFragmentIsAdded())  Toast.makeText(getActivity().getApplicationContext(), "Visita scaduta. Controllare lo storico o nelle notifiche per maggiori dettagli.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, c, token, numeroTelefono, request);
    }

    private void invioDatiTUfficialeFineVisita() {
        // POSTs the official end time together with the current id_visita. Success or any non-404
        // error continues with end location detection.
        if(isActivitNotNullAndFragmentIsAdded()) {
            ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsEnd);
            pb.setVisibility(View.VISIBLE);
        }
        VisiteDTO c = buildConsultenteDtoFineVisita();
        salvaStatoApp();
        RegistreVisiteBackend backend = new RegistreVisiteBackend(getContext());
        Log.d(ConsulenzaFragment.class.getSimpleName(), " sto inviando tUfficiale FINE VISITA" + c.tUfficiale);
        Log.d(ConsulenzaFragment.class.getSimpleName(), " -- id_visita = " + consulenza.id_visita);
        request = Constants.POST;
        backend.InvioFineAttivita(new InvioDatiAttivitaCompletionListener() {
            @Override
            public void onSuccessInvioDati(VisiteDTO consulenteDTO) {
                Log.d(ConsulenzaFragment.class.getSimpleName(), request + ": TUFFICIALE FINE VISITA inviata con SUCCESSO");
                if(isActivitNotNullAndFragmentIsAdded()) {
                    ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsEnd);
                    pb.setVisibility(View.GONE);
                }
                salvaStatoApp();
                callGeoLocationService("FINE_VISITA");
            }
            @Override
            public void onError(int statusCode, String message) {
                Log.d(ConsulenzaFragment.class.getSimpleName(), request + ": TUFFICIALE FINE VISITA inviata con ERRORE - status code = " + statusCode);
                if(isActivitNotNullAndFragmentIsAdded()) {
                    ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsEnd);
                    pb.setVisibility(View.GONE);
                }
                salvaStatoApp();
                if (statusCode == 404) showUnvailableService("Fine visita", statusCode, message);
                else{
                    callGeoLocationService("FINE_VISITA");
                }
            }
        }, c, token, numeroTelefono, request);
    }

    private void callServizioListaAziende() {
        // Does nothing without a stored token. On success the stored companies are replaced. An
        // empty answer shows the warning and leaves an empty list; a non-empty one gets the blank
        // entry at index 0 and is stored encrypted with the token.
        if (!"".equals(Util.getToken(getActivity()))) {
            showProgressAziende("In attesa della lista aziende ...");
            RegistreVisiteBackend backend = new RegistreVisiteBackend(getContext());
            final DbManager dbManager = new DbManager(getContext());
            rootView.findViewById(R.id.warningNoAziende).setVisibility(View.GONE);

            backend.getListaAziende(new ListaAziendeCompletionListener() {
                @Override
                public void onSuccess(List<Azienda> azs) {
                    progressAziende.dismiss();
                    dbManager.deleteAllAziende();
                    if (azs == null || azs.isEmpty()) {
                        rootView.findViewById(R.id.warningNoAziende).setVisibility(View.VISIBLE);
                        aziende = new ArrayList<Azienda>();
                    } else {
                        Azienda dummy = new Azienda(-1, " ", " ", " ", " ", " ");
                        azs.add(0, dummy);
                        dbManager.aziendaAddItemEncrypted(azs, token);
                        aziende = azs;
                        listAziendeRicerca = clonaAziende();
                    }
                    lista_aziende.setVisibility(View.VISIBLE);
                    spinnerAziende.setAdapter(createAdapter());
                    // With no visits stored locally, the history is downloaded once the list is
                    // ready. This runs after progressAziende was dismissed, so the shared dialog
                    // field can be reused.
                    if (dbManager.getConsulenzaCount() == 0) callServizioRecuperoStorico();
                }

                @Override
                public void onError(int statusCode, String message) {
                    progressAziende.dismiss();
                    showUnvailableService("aziende", statusCode, message);
                }
            }, numeroTelefono, token);
        }
    }

    /**
     * Guard used by async callbacks before they touch views or the host activity.
     */
    private boolean isActivitNotNullAndFragmentIsAdded(){
        if(isAdded() && getActivity() != null) return true;
        return false;
    }

    /**
     * Shows a non-cancelable dialog whose only button ends the app through the host. Status 0 gets
     * a network message, 404 gets the server message alone, and any other code gets the message
     * plus a support link rendered from HTML.
     */
    private void showUnvailableService(String type, int statusCode, String usrMsg) {
        if(isActivitNotNullAndFragmentIsAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(type + "\nErrore:" + statusCode);
            builder.setCancelable(false);
            builder.setPositiveButton("Termina", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finishAppCallbacks.finishApp();
                }
            });
            if (statusCode == 0) builder.setMessage("Probabili problemi di rete");
            else
                builder.setMessage(Html.fromHtml((statusCode == 404 ? usrMsg : usrMsg + "<br/><a href=\"https://portale.example/giasapp/public/registrovisite/download/app#assistenza\">Contattare l'assistenza</a>")));
            // The message view is looked up only after show(), and the link is made clickable at
            // that point.
            AlertDialog alert = builder.create();
            alert.show();
            ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Shown after configuration loads with faseInstallzione true. CONTINUA downloads the companies
     * and shows the list.
     */
    private void showDialogForSuccessCallServizioConfigurazione() {
        if (getActivity() != null) {
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getContext());
            builder.setMessage("Registrazione configurazione avvenuta con successo.");
            builder.setPositiveButton("CONTINUA", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    callServizioListaAziende();
                    form_gps_start.setVisibility(View.INVISIBLE);
                    lista_aziende.setVisibility(View.VISIBLE);
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Confirms key registration. CONTINUA loads configuration with faseInstallzione true, which
     * leads on to showDialogForSuccessCallServizioConfigurazione.
     */
    private void showDialogForSuccessGetKey() {
        if (getActivity() != null) {
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getContext());
            builder.setMessage("Registrazione chiave avvenuta con successo.");
            builder.setPositiveButton("CONTINUA", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    callServizioConfigurazione(true);
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    private void mostraDialogPerComunicareEsitoFineVisita() {
        // Stops both timers, then builds the message from the current visit before
        // mostraSoloListaAziende replaces it. The id shown therefore belongs to the finished
        // visit.
        resetRunnableCheckTermineAttivita();
        resetRunnableTimeoutGps();
        if (getActivity() != null) {
            isShownAlertForInvioFineAttivita = true;
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getContext());
            builder.setTitle("");
            Drawable res = getActivity().getResources().getDrawable(R.drawable.done);
            String ris = "";
            Log.d(ConsulenzaFragment.class.getSimpleName(), "TIMEOUTFINEVISITA: " + TIMEOUTFINEVISITA);
            // TIMEOUTFINEVISITA is in milliseconds, so 28800000 is reported as 8 hours.
            ris += ("La visita è stata effettuata entro la durata massima di " + TimeUnit.MILLISECONDS.toHours(TIMEOUTFINEVISITA) + " ore.\n");
            // Reports success only when both start and end geopositions were sent successfully.
            // Any other state shows the error icon and points the user to the history for a retry.
            if (StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice.equals(consulenza.stato_invio_geoposizione_inizio_att) && StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice.equals(consulenza.stato_invio_geoposizione_fine_att))
                ris += ("L'INIZIO e FINE visita per l'idVisita " + consulenza.id_visita + " sono stati inviati con successo.");
            else {
                ris += ("ERRORE nell'invio dell'INIZIO/FINE visita.\nRiprovare l'invio dallo STORICO.");
                res = getActivity().getResources().getDrawable(R.drawable.error);
            }
            builder.setIcon(res);
            mostraSoloListaAziende();
            builder.setMessage(ris);
            builder.setPositiveButton("Continua", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            dialog = builder.create();
            dialog.setCancelable(false);
            // Places the dialog at the top of the window.
            dialog.getWindow().getAttributes().gravity = Gravity.TOP;
            dialog.show();
        }
    }

    private void showActionSettings() {
        // Offers the location settings when the GPS provider is off; the dialog can be dismissed
        // without acting.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("La geolocalizzazione non è attiva");
        builder.setPositiveButton("attivala", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(callGPSSettingIntent);
            }
        });
        builder.show();
    }

    /**
     * Fallback run by the GPS timeout. The background step marks the coordinates of the timed-out
     * side as 'nr' and saves state off the UI thread. onPostExecute then runs on the UI thread,
     * updates the readout and sends the geoposition anyway.
     */
    private class InvioGeoposizioneAlloScadereTimeoutGps extends AsyncTask<Void, Void, String> {
        private Context context;
        private Consulenza consulenza;
        private String tipoVisita;
        private boolean isSwitchStart;
        private boolean isSwitchEnd;

        /**
         * The switch flags are the values captured when the timeout fired, so a side whose switch
         * was off at that moment is skipped.
         */
        public InvioGeoposizioneAlloScadereTimeoutGps(Context context, Consulenza consulenza, String tipoVisita, boolean isSwitchStart, boolean isSwitchEnd) {
            this.context = context;
            this.consulenza = consulenza;
            this.tipoVisita = tipoVisita;
            this.isSwitchStart = isSwitchStart;
            this.isSwitchEnd = isSwitchEnd;
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(ConsulenzaFragment.class.getSimpleName(), "invio dati " + tipoVisita + "in background per scadenza TIMEOUT");
            String result = "OK";
            if ("INIZIO_VISITA".equals(tipoVisita) && isSwitchStart) {
                consulenza.lat_inizio = "nr";
                consulenza.lon_inizio = "nr";
                consulenza.alt_inizio = "nr";
            }
            if ("FINE_VISITA".equals(tipoVisita) && isSwitchEnd) {
                consulenza.lat_fine = "nr";
                consulenza.lon_fine = "nr";
                consulenza.alt_fine = "nr";
            }
            // salvaStatoApp writes the fragment's consulenza field, which is this same object
            // unless a reset has replaced it.
            salvaStatoApp();
            return result;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(ConsulenzaFragment.class.getSimpleName(), "lavoro in postexecute");
            if ("INIZIO_VISITA".equals(tipoVisita) && isSwitchStart) {
                if(isActivitNotNullAndFragmentIsAdded()){
                    ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsStart);
                    pb.setVisibility(View.GONE);
                    bt_annulla_inizio_consulenza.setVisibility(View.GONE);
                    longitudineStart.setText(getResources().getString(R.string._longitudine, getString(R.string.segnaleassente)));
                    latitudineStart.setText(getResources().getString(R.string._latitudine, getString(R.string.segnaleassente)));
                    altitudineStart.setText(getResources().getString(R.string._altitudine, getString(R.string.segnaleassente)));
                    ImageView imageProviderEnd = (ImageView) rootView.findViewById(R.id.imageProviderEnd);
                    imageProviderEnd.setImageDrawable(getResources().getDrawable(R.drawable.empty));
                }
                Log.d(ConsulenzaFragment.class.getSimpleName(), "CHIAMO INIZIO VISITA: flag = " + consulenza.stato_invio_geoposizione_inizio_att);
                // Sent even when the fragment is detached; the send method guards its own view
                // updates.
                invioDatiGeoposizioneInizioVisita();
            }
            if ("FINE_VISITA".equals(tipoVisita) && isSwitchEnd) {
                if(isActivitNotNullAndFragmentIsAdded()){
                    ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsEnd);
                    pb.setVisibility(View.GONE);
                    longitudineEnd.setText(getResources().getString(R.string._longitudine, getString(R.string.segnaleassente)));
                    latitudineEnd.setText(getResources().getString(R.string._latitudine, getString(R.string.segnaleassente)));
                    altitudineEnd.setText(getResources().getString(R.string._altitudine, getString(R.string.segnaleassente)));
                    ImageView imageProviderEnd = (ImageView) rootView.findViewById(R.id.imageProviderEnd);
                    imageProviderEnd.setImageDrawable(getResources().getDrawable(R.drawable.empty));
                }
                Log.d(ConsulenzaFragment.class.getSimpleName(), "chiamo da 3");
                // Passing true means a missing end fix still counts as an end within the visit
                // time.
                invioDatiGeoposizioneFineVisita(true);
            }
        }
    }

    private void mostraSoloListaAziende() {
        // Resets the screen to the company list and discards the visit in progress. Unchecking the
        // switches runs their listeners' clearing branches. Afterwards the flags are cleared, the
        // timers are cancelled and the empty state is saved. Does nothing when the fragment is not
        // added.
        if (!isAdded()) return;
        visualizzaInizioVisitaGM.setVisibility(View.GONE);
        switchStart.setClickable(true);
        switchStart.setChecked(false);
        switchEnd.setClickable(true);
        switchEnd.setChecked(false);
        emptylocationStart();
        emptylocationEnd();
        tv_titolo_consulenza.setVisibility(View.INVISIBLE);
        isCheckedSwitchStart = false;
        isCheckedSwitchEnd = false;
        isShownFormGpsStart = false;
        isShownFormGpsEnd = false;
        isSaveConsulenza = false;
        lista_aziende.setVisibility(View.VISIBLE);
        form_gps_start.setVisibility(View.INVISIBLE);
        form_gps_end.setVisibility(View.GONE);
        position_spinner = 0;
        spinnerAziende.setSelection(0);
        consulenza = new Consulenza();
        isActiveHandlerCheckTimeoutTermineAttivita = false;
        resetRunnableTimeoutGps();
        resetRunnableCheckTermineAttivita();
        salvaStatoApp();
    }

    private void resetRunnableTimeoutGps() {
        // A no-op when nothing is pending, so callers can invoke it unconditionally.
        if (handleTimeoutGps != null && runTimeoutGps != null) {
            handleTimeoutGps.removeCallbacks(runTimeoutGps);
            runTimeoutGps = null;
        }
    }

    private void resetRunnableCheckTermineAttivita() {
        // Also zeroes elapsedTime, so the next start swipe begins a new visit clock. When no
        // runnable exists, elapsedTime is left as it is.
        // isActiveHandlerCheckTimeoutTermineAttivita is not cleared here.
        if (handlerCheckTermineAttivita != null && runCheckTermineattivita != null) {
            handlerCheckTermineAttivita.removeCallbacks(runCheckTermineattivita);
            runCheckTermineattivita = null;
            elapsedTime = 0;
        }
    }

    private void salvaDatiNelloStorico() {
        // Stores the visit encrypted with the token only when alt_inizio is not 'np'. While
        // attached, the host history is notified either way.
        if (!"np".equals(consulenza.alt_inizio)) {
            isSaveConsulenza = false;
            DbManager dbManager = DbManager.getIstance(getContext());
            isSaveConsulenza = dbManager.consulenzaAddItemEncrypted(consulenza, token);
        }
        if(isActivitNotNullAndFragmentIsAdded()) updateStoricoCallbacks.updateStorico(consulenza);

    }

    /**
     * Implemented by the host so the error dialogs can close the app.
     */
    public interface FinishAppCallbacks {
        void finishApp();
    }

    private static final FinishAppCallbacks sTerminaAttivitaCallbacks = new FinishAppCallbacks() {
        @Override
        public void finishApp() {
        }
    };

    /**
     * Implemented by the host to add a visit to its history view.
     */
    public interface UpdateStoricoCallbacks {
        void updateStorico(Consulenza consulenza);
    }

    private static final UpdateStoricoCallbacks sUpdateStoricoCallbacks = new UpdateStoricoCallbacks() {
        @Override
        public void updateStorico(Consulenza consulenza) {
        }
    };

    /**
     * Receives 'REFRESH_LOC_IN_THRESOLD' broadcasts. Every broadcast first cancels the GPS
     * timeout, so the 'nr' fallback and a real fix cannot both send. A broadcast without extras
     * does only that.
     */
    private class GeoLocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            resetRunnableTimeoutGps();
            if (extras != null) {
                double longitude = extras.getDouble(Constants.LONGITUDE);
                double latitude = extras.getDouble(Constants.LATITUDE);
                double altitude = extras.getDouble(Constants.ALTITUDE);
                String timeStamp = extras.getString(Constants.TIMESTAMP);
                float accurancy = extras.getFloat(Constants.ACCURACY);
                String provider = extras.getString(Constants.PROVIDER);
                int nsat = extras.getInt(Constants.SAT);
                // TIPO_VISITA is echoed back by the service and selects which side of the visit
                // the fix belongs to.
                String tipoVisita = extras.getString("TIPO_VISITA");
                Log.d(ConsulenzaFragment.class.getSimpleName(), "Dati dal Service per  " + tipoVisita + ": lat=" + latitude + "; lng=" + longitude + "; alt=" + altitude);
                if ("INIZIO_VISITA".equals(tipoVisita)) {
                    if(isActivitNotNullAndFragmentIsAdded()) {
                        ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsStart);
                        pb.setVisibility(View.GONE);
                        longitudineStart.setText(getResources().getString(R.string.longitudine, Util.truncDoubleToSeven(longitude)));
                        latitudineStart.setText(getResources().getString(R.string.latitudine, Util.truncDoubleToSeven(latitude)));
                        altitudineStart.setText(getResources().getString(R.string.altitudine, String.valueOf((int) altitude)));
                        accurancyLocStart.setText(getResources().getString(R.string.precisione, (int) accurancy));
                        fixLocStart.setText(getResources().getString(R.string.rete, LocationManager.GPS_PROVIDER.equals(provider) ? "GPS" : "NETWORK"));
                        imageProviderStart.setImageDrawable(provider.equals("gps") ? getResources().getDrawable(R.drawable.saatellite_icon) : getResources().getDrawable(R.drawable.wifi_icon));
                        bt_annulla_inizio_consulenza.setVisibility(View.GONE);
                    }
                    // Altitude and accuracy are truncated to whole numbers by the int cast, so
                    // 245.8 becomes '245'. Provider 'gps' is recorded as GPS and any other
                    // provider as NETWORK.
                    consulenza.lat_inizio = String.valueOf(Util.truncDoubleToSeven(latitude));
                    consulenza.lon_inizio = String.valueOf(Util.truncDoubleToSeven(longitude));
                    consulenza.alt_inizio = String.valueOf((int) altitude);
                    consulenza.satelliti = String.valueOf(nsat);
                    consulenza.precisione = String.valueOf((int) accurancy);
                    consulenza.provider = provider;
                    consulenza.fixLocStart = LocationManager.GPS_PROVIDER.equals(provider) ? "GPS" : "NETWORK";
                    consulenza.timestamp_inizio_tlocation = timeStamp;
                    Log.d(ConsulenzaFragment.class.getSimpleName(), "callWsInizioVisita 1");
                    visualizzaInizioVisitaGM.setVisibility(View.VISIBLE);
                    // Saved before sending, so the fix is kept even if the send is interrupted.
                    salvaStatoApp();
                    invioDatiGeoposizioneInizioVisita();
                }
                if ("FINE_VISITA".equals(tipoVisita)) {
                    if(isActivitNotNullAndFragmentIsAdded()) {
                        ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.loopGpsEnd);
                        pb.setVisibility(View.GONE);
                        longitudineEnd.setText(getResources().getString(R.string.longitudine, Util.truncDoubleToSeven(longitude)));
                        latitudineEnd.setText(getResources().getString(R.string.latitudine, Util.truncDoubleToSeven(latitude)));
                        altitudineEnd.setText(getResources().getString(R.string.altitudine, String.valueOf((int) altitude)));
                        accurancyLocEnd.setText(getResources().getString(R.string.precisione, (int) accurancy));
                        fixLocEnd.setText(getResources().getString(R.string.rete, LocationManager.GPS_PROVIDER.equals(provider) ? "GPS" : "NETWORK"));
                        imageProviderEnd.setImageDrawable(provider.equals("gps") ? getResources().getDrawable(R.drawable.saatellite_icon) : getResources().getDrawable(R.drawable.wifi_icon));
                    }
                    consulenza.lat_fine = String.valueOf(Util.truncDoubleToSeven(latitude));
                    consulenza.lon_fine = String.valueOf(Util.truncDoubleToSeven(longitude));
                    consulenza.alt_fine = String.valueOf((int) altitude);
                    consulenza.satelliti = String.valueOf(nsat);
                    consulenza.precisioneEnd = String.valueOf((int) accurancy);
                    consulenza.providerEnd = provider;
                    consulenza.fixLocEnd = LocationManager.GPS_PROVIDER.equals(provider) ? "GPS" : "NETWORK";
                    consulenza.timestamp_fine_tlocation = timeStamp;
                    salvaStatoApp();
                    // The end is sent only after a successful start geoposition. Otherwise the end
                    // is marked failed and stored, and the result dialog shows the error.
                    if (StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice.equals(consulenza.stato_invio_geoposizione_inizio_att)) {
                        Log.d(ConsulenzaFragment.class.getSimpleName(), "chiamo da 2");
                        invioDatiGeoposizioneFineVisita(true);
                    } else {//non ho istanziato l'id_visita, non posso salvare la fine visita
                        Log.d(ConsulenzaFragment.class.getSimpleName(), "NON chiamo il servizio di FINE VISITA in quanto non ho IDVISITA");
                        consulenza.stato_invio_geoposizione_fine_att = StatoInvioGeoposizioneVisita.INVIATO_POST_CON_ERRORI.codice;
                        salvaDatiNelloStorico();
                        Log.d(ConsulenzaFragment.class.getSimpleName(), "mostraDialogPerComunicareEsitoFineVisita 3");
                        mostraDialogPerComunicareEsitoFineVisita();
                    }
                }
            }
        }
    }

    /**
     * Produces one label per company in the same order. Missing or blank labels become a single
     * space, so indices stay aligned with aziende.
     */
    private List<String> getListaAziende(List<Azienda> aziende) {
        List<String> azs = new ArrayList<String>();
        for (int i = 0; i < aziende.size(); i++) {
            if (aziende.get(i).getDisplay() != null && !"".equals(aziende.get(i).getDisplay().trim()))
                azs.add(aziende.get(i).getDisplay());
            else azs.add(" ");
        }
        return azs;
    }

    private void emptylocationStart() {
        longitudineStart.setText("");
        latitudineStart.setText("");
        altitudineStart.setText("");
        fixLocStart.setText("");
        accurancyLocStart.setText("");
        imageProviderStart.setImageDrawable(getResources().getDrawable(R.drawable.empty));
    }

    private void emptylocationEnd() {
        longitudineEnd.setText("");
        latitudineEnd.setText("");
        altitudineEnd.setText("");
        fixLocEnd.setText("");
        accurancyLocEnd.setText("");
        imageProviderEnd.setImageDrawable(getResources().getDrawable(R.drawable.empty));
    }

    /**
     * Compiles the pattern on each call and requires the whole input to match, ignoring case.
     */
    private boolean checkMatch(String regex, String matcher) {
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(matcher);
        return m.matches();
    }

    /**
     * Shows 'Visita per' followed by the part of the label before ' - ID ', so 'Podere Rosso - ID
     * 7' becomes 'Visita per Podere Rosso'. The title stays hidden for position 0.
     */
    private final void showTitoloConsulenza(String item) {
        tv_titolo_consulenza.setVisibility(View.INVISIBLE);
        tv_titolo_consulenza.setText("");
        if (position_spinner != 0) {
            tv_titolo_consulenza.setText("Visita per " + item.split(" - ID ")[0]);
            tv_titolo_consulenza.setVisibility(View.VISIBLE);
        }
    }

    private void scheduleCheckTermineAttivita() {
        // Posts the visit timeout for the time left, which is TIMEOUTFINEVISITA minus the time
        // since elapsedTime. With a limit of 28800000 ms and a start 3600000 ms ago, the runnable
        // is posted 25200000 ms (7 hours) ahead. A limit already exceeded gives a negative delay,
        // and the handler runs it as soon as possible.
        long sinceBootMillis = SystemClock.elapsedRealtime();
        final long timeOutVisita = TIMEOUTFINEVISITA - (sinceBootMillis - elapsedTime);
        String tempoRimasto = Util.getTimeInFormatoLeggibile(timeOutVisita);
        Log.d(ConsulenzaFragment.class.getSimpleName(), "tempo rimasto per finire la consulenza " + tempoRimasto);
        // Posts at most once while the active flag is set, and reuses an existing runnable instead
        // of building a new one.
        if (!isActiveHandlerCheckTimeoutTermineAttivita) {
            if (runCheckTermineattivita == null) {
                runCheckTermineattivita = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(ConsulenzaFragment.class.getSimpleName(), "sono dentro il THREAD runCheckTermineattivita LAT_INIZIO:" + consulenza.lat_inizio + "; consulenza.lat_fine: " + consulenza.lat_fine);
                        // At timeout, if the end was already given, the visit is abandoned and the
                        // screen reset.
                        if(isCheckedSwitchEnd){
                            resetRunnableTimeoutGps();
                            resetRunnableCheckTermineAttivita();
                            mostraSoloListaAziende();
                        }
                        else if (!"np".equals(consulenza.lat_inizio) && "np".equals(consulenza.lat_fine)) {
                            // A start fix without an end fix locks the end switch. If the start
                            // send succeeded and no end send has happened, the end is sent as
                            // expired. Without a successful start, the visit is stored as failed
                            // locally, notified and reset.
                            switchEnd.setClickable(false);
                            if (StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice.equals(consulenza.stato_invio_geoposizione_inizio_att)) {
                                if (StatoInvioGeoposizioneVisita.NON_INVIATO.codice.equals(consulenza.stato_invio_geoposizione_fine_att)) {
                                    Log.d(ConsulenzaFragment.class.getSimpleName(), "chiamo da 1");
                                    invioDatiGeoposizioneFineVisita(false);
                                }
                            } else {//non ho istanziato l'id_visita, non posso salvare la fine visita
                                Log.d(ConsulenzaFragment.class.getSimpleName(), "La visita è SCADUTA e l'IDVISITA è ASSENTE non invio i dati al server");
                                consulenza.stato_invio_geoposizione_fine_att = StatoInvioGeoposizioneVisita.INVIATO_POST_CON_ERRORI.codice;
                                salvaDatiNelloStorico();
                                inviaNotificaConsulenzaScaduta(consulenza);
                                mostraSoloListaAziende();
                                if(isActivitNotNullAndFragmentIsAdded()) Toast.makeText(getActivity().getApplicationContext(), "Visita scaduta. Controllare lo storico o nelle notifiche per maggiori dettagli.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Both timers are cleared at the end of every run, so elapsedTime ends at
                        // zero.
                        resetRunnableTimeoutGps();
                        resetRunnableCheckTermineAttivita();
                    }
                };}
            handlerCheckTermineAttivita.postDelayed(runCheckTermineattivita, timeOutVisita);
            isActiveHandlerCheckTimeoutTermineAttivita = true;
        }
    }

    private void inviaNotificaChangeVersionOptional(VersioneDTO versioneDTO) {
        // Posts a notification for an optional update that opens NotificationAggiornamentoActivity
        // with the download path and latest version, then vibrates for 2000 ms. It uses
        // notification id 0, the same as the expired-visit notification, so either one replaces
        // the other.
        Intent intent = new Intent(getActivity(), NotificationAggiornamentoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("downloadUrl", versioneDTO.downloadUrl);
        intent.putExtra("ultimaVersioneDisponibile", versioneDTO.ultimaVersioneDisponibile);
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(getActivity())
                .setContentTitle("Esiste una versione dell'app aggiornata")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(contentIntent)
                .getNotification();

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(0, n);

        Vibrator vibrator = (Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(2000);
    }

    private void inviaNotificaConsulenzaScaduta(Consulenza consulenza) {

        // Posted only while attached and only for visits whose alt_inizio is not 'np'.
        if (getActivity() != null && !"np".equals(consulenza.alt_inizio)) {
            long adessoMillis = System.currentTimeMillis();
            // Formats the current time as hours:minutes day month year, passed on as 'data'.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd MMM yyyy");
            Date resultdate = new Date(adessoMillis);
            String data = sdf.format(resultdate);
            Intent intent = new Intent(getActivity(), NotificationReceiverActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("cuaa", consulenza.cuaa);
            intent.putExtra("rs", consulenza.consulente);
            intent.putExtra("data", data);
            String content = "CUAA :" + consulenza.cuaa + "\nRS :" + consulenza.consulente;
            PendingIntent pIntent;
            Notification n;
            // From JELLY_BEAN on, the request code is the current time cast to int, so each
            // notification keeps its own PendingIntent and extras. Earlier levels reuse request
            // code 0 with FLAG_UPDATE_CURRENT.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                pIntent = PendingIntent.getActivity(getActivity().getApplicationContext(), (int) adessoMillis, intent, 0);
                n = new Notification.Builder(getActivity())
                        .setContentTitle("Consulenza scaduta")
                        .setContentText(content)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true).build();
            } else {
                pIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                n = new Notification.Builder(getActivity())
                        .setContentTitle("Consulenza scaduta")
                        .setContentText(content)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pIntent)
                        .getNotification();
            }
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(0, n);
        }
    }

    private void callServizioConfigurazione(final boolean faseInstallzione) {
        // When faseInstallzione is true, a progress dialog is shown and success leads to the
        // confirmation dialog. When it is false, the refresh is silent and errors are ignored.
        if(faseInstallzione) {
            showProgressConfigurazione("Lettura configurazione ...");
            showProgressConfigurazione("Lettura configurazione ...");
        }
        RegistreVisiteBackend backend = new RegistreVisiteBackend(getContext());
        backend.getConfigurazione(new ConfigurazioneListener() {
            @Override
            public void onSuccessConfigurazione(ConfigurazioneDTO configurazioneDTO) {
                // Server values are converted to milliseconds before saving: hours times 3600000
                // (8 gives 28800000), seconds times 1000 for the period and both deltas, and
                // accuracy unchanged. Non-numeric strings make parseLong throw.
                long confDTO_timeoutInOreComunicazioneVisita = Long.parseLong(configurazioneDTO.timeoutInOreComunicazioneVisita)*3600000;
                long confDTO_geoLocationDetectionPeriod = Long.parseLong(configurazioneDTO.geoLocationDetectionPeriod)*1000;
                long confDTO_geoLocationAccuracy =  Long.parseLong(configurazioneDTO.geoLocationAccuracy);
                long confDTo_deltaBeforeTUfficiale = Long.parseLong(configurazioneDTO.deltaBeforeTUfficiale)*1000;
                long confDTo_deltaAfterTUfficiale = Long.parseLong(configurazioneDTO.deltaAfterTUfficiale)*1000;
                // Prefers the current activity and falls back to the one kept from onAttach. With
                // neither, the values are not saved.
                Activity act = null;
                if(getActivity() != null) act = getActivity();
                else if(activity != null) act = activity;
                if(act != null){
                    Util.saveTimeoutInOreComunicazioneVisitaInPrivatePreferences(act, confDTO_timeoutInOreComunicazioneVisita);
                    Util.saveGeoLocationDetectionPeriodInPrivatePreferences(act, confDTO_geoLocationDetectionPeriod);
                    Util.saveGeoLocationAccuracyInPrivatePreferences(act, confDTO_geoLocationAccuracy);
                    Util.saveDeltaBeforeTUfficialeInPrivatePreferences(act, confDTo_deltaBeforeTUfficiale);
                    Util.saveDeltaAfterTUfficialeInPrivatePreferences(act, confDTo_deltaAfterTUfficiale);
                    // Reloads the fields, so later location requests and the visit timeout use the
                    // new values.
                    getParametriConfigurazioneFromPreferences();
                }
                if (faseInstallzione) {
                    progressConf.dismiss();
                    showDialogForSuccessCallServizioConfigurazione();
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                if (faseInstallzione) {
                    progressConf.dismiss();
                    showUnvailableService("configurazione", statusCode, message);
                }
            }
        }, numeroTelefono, token);
    }

    private void callWsCheckVersione() {
        // Acts only when no visit is started. A mandatory update resets the visit screen and
        // blocks it, and an optional one posts a notification. A failed check shows the blocking
        // error dialog.
        RegistreVisiteBackend backend = new RegistreVisiteBackend(getContext());
        backend.doCheckVersione(new CheckVersioneListener() {
            @Override
            public void onSuccessCheckVersione(final VersioneDTO versioneDTO) {
                if (!isCheckedSwitchStart && !isCheckedSwitchStart) {
                    if ("obbligatorio".equals(versioneDTO.aggiornamento)) {
                        mostraSoloListaAziende();
                        showMsgBlockChangeVersion(versioneDTO);
                    } else if ("facoltativo".equals(versioneDTO.aggiornamento)) inviaNotificaChangeVersionOptional(versioneDTO);
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                showUnvailableService("controllo versione", statusCode, message);
            }
        }, numeroTelefono, token);
    }

    private void mostraSoloLinkAggiornamentoObbligatorio(){
        // Hides every part of the visit screen, leaving only the update message that
        // showMsgBlockChangeVersion makes visible.
        tv_titolo_consulenza.setVisibility(View.GONE);
        TableRow locationStatus = ((TableRow) rootView.findViewById(R.id.locationStatus));
        locationStatus.setVisibility(View.GONE);
        refresh_lista_aziende.setVisibility(View.GONE);
        form_gps_start.setVisibility(View.GONE);
        form_gps_end.setVisibility(View.GONE);
        lista_aziende.setVisibility(View.GONE);
        spinnerAziende.setVisibility(View.GONE);
    }

    private void showMsgBlockChangeVersion(final VersioneDTO versioneDTO) {
        // Sets the host flag read at the top of onResume, so later resumes keep the block. It also
        // cancels both timers and shows the message with a link built from the portal base and
        // downloadUrl. The touch listener returns false, leaving the event unconsumed.
        if(isActivitNotNullAndFragmentIsAdded()) ((MainActivity)getActivity()).isChangedVersion = true;
        mostraSoloLinkAggiornamentoObbligatorio();
        resetRunnableTimeoutGps();
        resetRunnableCheckTermineAttivita();
        rootView.findViewById(R.id.error_changeversion).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.error_changeversion_text)).setText(getResources().getString(R.string.errorversion, versioneDTO.ultimaVersioneDisponibile));
        rootView.findViewById(R.id.error_changeversion_link).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Uri uri = Uri.parse("https://portale.example/giasapp" + versioneDTO.downloadUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return false;
            }
        });
    }

    private Consulenza[] buildStorico(StoricoDTO[] data) {
        // Maps downloaded history records to Consulenza, using the array index as id and marking
        // both sends successful. Null fields keep the defaults of a new Consulenza. The display
        // name is copied only when the sector description is present.
        Consulenza[] cons = new Consulenza[data.length];
        for (int i = 0; i < data.length; i++) {
            Consulenza c = new Consulenza();
            c.id = i;
            c.stato_invio_geoposizione_inizio_att = StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice;
            c.stato_invio_geoposizione_fine_att = StatoInvioGeoposizioneVisita.INVIATA_POST_CON_SUCCESSO.codice;
            if (data[i].domanda.azienda.cuaa != null) c.cuaa = data[i].domanda.azienda.cuaa;
            if (data[i].domanda.idDomandaEsterna != null) c.id_domanda = data[i].domanda.idDomandaEsterna;
            if (data[i].idVisita != null) c.id_visita = data[i].idVisita;
            if (data[i].domanda.settore.descr != null) c.consulente = data[i].domanda.display;
            if (data[i].inizio.tUfficiale != null) {
                String timeStamp = Util.getTimestampFromTime(data[i].inizio.tUfficiale);
                c.timestamp_inizio = timeStamp;
            }
            if (data[i].inizio.latitudine != null) c.lat_inizio = data[i].inizio.latitudine + "";
            if (data[i].inizio.longitudine != null) c.lon_inizio = data[i].inizio.longitudine + "";
            if (data[i].inizio.altitudine != null) c.alt_inizio = data[i].inizio.altitudine + "";
            if (data[i].inizio.precisione != null) c.precisione = data[i].inizio.precisione + "";
            if (data[i].inizio.provider != null) c.provider = data[i].inizio.provider + "";
            if (data[i].inizio.numeroSatelliti != null) c.satelliti = data[i].inizio.numeroSatelliti + "";
            if (data[i].inizio.tGeolocation != null) {
                String timeStamp = Util.getTimestampFromTime(data[i].inizio.tGeolocation);
                c.timestamp_inizio_tlocation = timeStamp;
            }
            if (data[i].fine.tUfficiale != null) {
                String timeStamp = Util.getTimestampFromTime(data[i].fine.tUfficiale);
                c.timestamp_fine = timeStamp;
            }
            if (data[i].fine.latitudine != null) c.lat_fine = data[i].fine.latitudine + "";
            if (data[i].fine.longitudine != null) c.lon_fine = data[i].fine.longitudine + "";
            if (data[i].fine.altitudine != null) c.alt_fine = data[i].fine.altitudine + "";
            if (data[i].fine.precisione != null) c.precisioneEnd = data[i].fine.precisione + "";
            if (data[i].fine.provider != null) c.providerEnd = data[i].fine.provider + "";
            if (data[i].fine.tGeolocation != null) {
                String timeStamp = Util.getTimestampFromTime(data[i].fine.tGeolocation);
                c.timestamp_fine_tlocation = timeStamp;
            }
            cons[i] = c;
        }
        return cons;
    }

    private void callServizioRecuperoStorico() {
        // Called after the company list is ready when no visits are stored locally. Each record is
        // stored encrypted, and only stored records at indices 0 to 4 are passed to the host: with
        // 12 records, at most the first five appear at once. A failure is only logged.
        showProgressAziende("Recupero storico visite, potrebbe impiegarci molto tempo...");
        RegistreVisiteBackend backend = new RegistreVisiteBackend(getContext());
        Log.d(ConsulenzaFragment.class.getSimpleName(), "RICHIAMO IL SERVIZIO DI RECUPERO DALLO STORICO ");
        backend.getDatiStorico(new ListaStoricoCompletionListener() {
            @Override
            public void onSuccess(StoricoDTO[] data) {
                Log.d(ConsulenzaFragment.class.getSimpleName(), "RECUPERO DALLO STORICO AVVENUTO CON SUCCESSO");
                Log.d(ConsulenzaFragment.class.getSimpleName(), "storico = " + data);
                Consulenza[] cons = buildStorico(data);
                DbManager dbManager = DbManager.getIstance(getContext());
                for (int i = 0; i < cons.length; i++) {
                    if (dbManager.consulenzaAddItemEncrypted(cons[i], token))
                        if (i < 5 && isActivitNotNullAndFragmentIsAdded()) updateStoricoCallbacks.updateStorico(cons[i]);
                }
                progressAziende.dismiss();
            }

            @Override
            public void onError(int statusCode, String message) {
                progressAziende.dismiss();
                Log.d(ConsulenzaFragment.class.getSimpleName(), "FALLITO IL RECUPERO DALLO STORICO");
            }
        }, numeroTelefono, token);
    }

    private void callServizioGetToken() {
        // Registers for an app key. On success the token is saved to preferences, then the company
        // list, which needs the token, is downloaded. Failure shows the blocking dialog.
        showProgressAziende("In attesa dell'appKey ...");
        RegistreVisiteBackend backend = new RegistreVisiteBackend(getContext());
        backend.getAppKeyAsync(new GetTokenCompletionListener() {
            @Override
            public void onSuccess(RegistrazioneDTO registrazioneDTO) {
                progressAziende.dismiss();
                token = registrazioneDTO.appKey;
                Util.saveToken(getActivity(), token);
                callServizioListaAziende();
            }

            @Override
            public void onError(int statusCode, String message) {
                progressAziende.dismiss();
                showUnvailableService("appKey", statusCode, message);
            }
        }, numeroTelefono);
    }
}
