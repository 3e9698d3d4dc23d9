/*
 * Asks for location and phone-state permissions when fine location is not granted, then looks for
 * a saved phone number in this activity's private preferences. Without one, a dialog that cannot
 * be cancelled comes back until a non-blank number is saved. With one, or right after saving,
 * mostraSchede builds the three-tab pager and starts the visit resend schedule. The adapter keeps
 * the history fragment it creates, so updateStorico, called from the visit tab, can add a new
 * visit to it.
 */
package it.eng.catalogoverde;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import it.eng.catalogoverde.entity.Consulenza;
import it.eng.catalogoverde.fragment.ConsulenzaFragment;
import it.eng.catalogoverde.fragment.ReinstallazioneFragment;
import it.eng.catalogoverde.fragment.StoricoFragment;
import it.eng.catalogoverde.service.ScheduleReinvioVisite;

/**
 * Chiede il numero di cellulare al primo avvio, poi mostra le tre schede: visita, storico e
 * reinstallazione (tutte restano attaccate) e avvia il reinvio automatico delle visite.
 */
public class MainActivity extends AppCompatActivity implements ConsulenzaFragment.FinishAppCallbacks,
        ConsulenzaFragment.UpdateStoricoCallbacks, StoricoFragment.FinishAppCallbacks2,
        ReinstallazioneFragment.FinishAppCallbacks2 {

    /**
     * Its length sets both the page count and the offscreen limit, and each title is looked up by
     * page position.
     */
    private static final String[] TITOLI = {"Visita", "Storico", "Reinstallazione"};
    public boolean isChangedVersion;
    /**
     * Set by instantiateItem when the pager creates or reattaches page 1, and null before that.
     */
    private StoricoFragment storicoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The request is asynchronous, so onCreate goes on at once without waiting for the user's
        // answer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE}, 1);
        }
        // getPreferences uses a file named after this activity, the same file
        // Util.getSharedPreferencesNumTel opens by class name. A missing key reads as empty and
        // leads to the dialog.
        if ("".equals(getPreferences(Context.MODE_PRIVATE).getString(getString(R.string.nt), ""))) {
            chiediNumeroTelefono();
        } else {
            mostraSchede();
        }
    }

    private void chiediNumeroTelefono() {
        final EditText numero = new EditText(this);
        numero.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(this)
                .setTitle(R.string.richiesta_numero)
                .setView(numero)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String testo = numero.getText().toString().trim();
                        if ("".equals(testo)) {
                            // The OK button has already closed this dialog, so a blank entry opens
                            // a fresh one instead of leaving nothing on screen.
                            chiediNumeroTelefono();
                            return;
                        }
                        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
                        editor.putString(getString(R.string.nt), testo).commit();
                        mostraSchede();
                    }
                }).show();
    }

    private void mostraSchede() {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // A limit of 2 keeps all three pages alive, so the history fragment can still receive
        // updates while another tab is shown.
        pager.setOffscreenPageLimit(TITOLI.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) return new ConsulenzaFragment();
                if (position == 1) return new StoricoFragment();
                return new ReinstallazioneFragment();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a recreation the fragment manager restores existing pages without calling
                // getItem, so the reference is captured here rather than there.
                Object fragment = super.instantiateItem(container, position);
                if (fragment instanceof StoricoFragment) storicoFragment = (StoricoFragment) fragment;
                return fragment;
            }

            @Override
            public int getCount() {
                return TITOLI.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITOLI[position];
            }
        });
        // Reached only once a number is saved, from either path.
        new ScheduleReinvioVisite(getApplicationContext()).runSchedule();
    }

    @Override
    public void updateStorico(Consulenza consulenza) {
        // The visit is dropped if the history page has not been created or is not attached yet.
        if (storicoFragment != null && storicoFragment.isAdded()) storicoFragment.insertConsulenza(consulenza);
    }

    @Override
    public void finishApp() {
        finish();
    }

    @Override
    public void finishApp2() {
        finish();
    }
}
