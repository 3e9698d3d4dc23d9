/*
 * Collects a replacement mobile number, checks it locally and sends it with the stored token and
 * current number to the backend as a reinstallation request, then reports the outcome in a modal
 * dialog. The host activity must implement FinishAppCallbacks2, because the field holding the
 * callback is cast from the attached context and reset to a no-op on detach. A success dialog's
 * TERMINA button is the one path that asks the host to finish the app.
 */
package it.eng.catalogoverde.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import it.eng.catalogoverde.R;
import it.eng.catalogoverde.adapters.CustomAlertDialogBuilder;
import it.eng.catalogoverde.backend.RegistreVisiteBackend;
import it.eng.catalogoverde.backend.listeners.InvioReinstallazioneCompletionListener;
import it.eng.catalogoverde.dto.ReinstallazioneDTO;
import it.eng.catalogoverde.util.Util;

public class ReinstallazioneFragment extends Fragment {
    private static final FinishAppCallbacks2 sTerminaAttivitaCallbacks = new FinishAppCallbacks2() {
        @Override public void finishApp2() {
        }
    };
    private FinishAppCallbacks2 finishAppCallbacks = sTerminaAttivitaCallbacks;

    private EditText et_num_cell_reinstallazione;
    private Button bt_num_cell_reinstallazione;
    private ProgressBar pb_num_cell_reinstallazione;

    private Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_reinstallazione, container, false);
        et_num_cell_reinstallazione = (EditText) rootView.findViewById(R.id.et_num_cell_reinstallazione);
        bt_num_cell_reinstallazione = (Button) rootView.findViewById(R.id.bt_num_cell_reinstallazione);
        pb_num_cell_reinstallazione = (ProgressBar) rootView.findViewById(R.id.pb_num_cell_reinstallazione);

        // Checks run in order on the trimmed text: empty is rejected first, then anything shorter
        // than 9 characters, e.g. "12345678" fails while "123456789" is sent.
        bt_num_cell_reinstallazione.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //blocco invio REINSTALLAZIONE se numero di telefono non è stato inserito
                if( "".equalsIgnoreCase( et_num_cell_reinstallazione.getText().toString().trim() ) ) {
                    showDialog( "Numero cellulare obbligatorio.", 0 );
                    return;
                }
                //blocco invio REINSTALLAZIONE se numero di telefono non è corretto (minore di 9)
                if (et_num_cell_reinstallazione.getText().toString().trim().length() < 9) {
                    showDialog("Numero cellulare non corretto.", 0);
                    return;
                }
                //invio REINSTALLAZIONE se numero di telefono è stato inserito
                invioDatiReinstallazione(et_num_cell_reinstallazione.getText().toString().trim());
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement FinishAppCallbacks2, so every
        // hosting activity must implement it.
        finishAppCallbacks = (FinishAppCallbacks2)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Swapping back to the no-op keeps a late dialog click from calling into a detached
        // activity.
        finishAppCallbacks = sTerminaAttivitaCallbacks;
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Input and button are disabled while the bar shows, blocking a second send until a backend
     * callback hides it again; INVISIBLE keeps the bar's layout space.
     */
    private void showProgressBar( boolean isShown ) {
        pb_num_cell_reinstallazione.setVisibility( isShown ? View.VISIBLE : View.INVISIBLE );
        et_num_cell_reinstallazione.setEnabled( !isShown );
        bt_num_cell_reinstallazione.setEnabled( !isShown );
    }

    /**
     * Token and current number are read from stored preferences at send time; the new number
     * travels inside the DTO, the current one as a separate argument.
     */
    private void invioDatiReinstallazione(String numeroTelefonoReinstallazione) {

        //presento progress bar
        showProgressBar( true );

        Log.d(ReinstallazioneFragment.class.getSimpleName(), "invio dati per REINSTALLAZIONE num. cellulare = " + numeroTelefonoReinstallazione);

        //preparo oggetto backend x invio dati
        RegistreVisiteBackend backendR = new RegistreVisiteBackend(getContext());

        //preparo oggetto x invio richiesta
        ReinstallazioneDTO reinstallazioneDTO = new ReinstallazioneDTO();
        reinstallazioneDTO.altroNumeroCellulare = numeroTelefonoReinstallazione;

        //recupero token
        String token = Util.getToken(getActivity());

        //recupero numero di telefono attuale
        String numeroTelefonoAttuale = Util.getSharedPreferencesNumTel(getActivity());

        //invio
        backendR.InvioDatiReinstallazione(new InvioReinstallazioneCompletionListener() {
            // Passing 404 makes the dialog button TERMINA, so confirming the success message ends
            // the app through the host callback.
            @Override
            public void onSuccessInvioDatiReinstallazione(String usrMsg, String logMsg) {

                Log.d(ReinstallazioneFragment.class.getSimpleName(), "REINSTALLAZIONE inviato con SUCCESSO log: " + logMsg);

                //nascondo progress bar
                showProgressBar(false);

                //visualizzo messaggio in usrMsg x bottone TERMINA
                showDialog( usrMsg, 404 );

                //elimino quanto inserito nella editText numero di cellulare
                et_num_cell_reinstallazione.setText("");
            }

            // Re-enables the form so the user can retry after the dialog.
            @Override
            public void onError(int code, String errorMessage) {
                Log.d(ReinstallazioneFragment.class.getSimpleName(), "REINSTALLAZIONE inviato con ERRORE:" + code);

                //nascondo progress bar
                showProgressBar(false);

                // A null or empty server message falls back to a fixed notice telling the user to
                // check their email, shown with code 0 so the button only dismisses.
                if (errorMessage != null && errorMessage.length() > 0) {
                    showDialog( errorMessage,code);
                } else {
                    showDialog( "Non so se la richiesta sia andata a buon fine, controlla la tua email: se non trovi alcun messaggio che parli di installazione dell'app allora la richiesta è fallita. Riprova più tardi. Se il problema persiste contatta l'assistenza. ",0);
                }

            }
        }, reinstallazioneDTO, token, numeroTelefonoAttuale);

    }

    //ritorno di chiamata
    public interface FinishAppCallbacks2 { void finishApp2(); }

    private boolean isActivitNotNullAndFragmentIsAdded() {
        return ( (this.isAdded() ) && ( getActivity() != null ) );
    }

    //dialog
    private void showDialog( String msg, final int statusCode ) {
        // Without an attached activity no dialog is built and the message is dropped silently.
        if ( getActivity() != null ) {
            CustomAlertDialogBuilder adb = new CustomAlertDialogBuilder( getContext() );
            adb.setMessage( msg );
            // The code 404 alone selects TERMINA; any other value, including an error code passed
            // from onError, gives CONTINUA, which just closes the dialog. An onError call whose
            // code is 404 therefore also gets TERMINA.
            adb.setPositiveButton( statusCode == 404 ? "TERMINA" : "CONTINUA", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //qui se devo terminare l'app lo faccio
                    if(statusCode == 404) {
                        finishAppCallbacks.finishApp2();
                    }
                }
            } );
            // Non-cancelable so the dialog can only close through its button, which for 404 is the
            // path that finishes the app.
            adb.setCancelable( false );
            adb.show();
        }
    }
}
