/*
 * Covers three paths under Robolectric, against the local visit-register server that ConServer
 * starts. The first is the crash report made by both uncaught-exception handlers and shown by
 * UncaughtExceptionActivity. The second is the automatic resend of a stored unsent visit once
 * MainActivity starts. The third fetches the app key, parses the key response and round-trips the
 * encrypted key table. rapporto lets a handler run to the end by turning its System.exit into an
 * exception, then returns the activity intent the handler started.
 */
package it.eng.catalogoverde;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.security.Permission;
import java.util.concurrent.Callable;

import it.eng.catalogoverde.backend.RegistreVisiteBackend;
import it.eng.catalogoverde.backend.listeners.GetTokenCompletionListener;
import it.eng.catalogoverde.db.DbManager;
import it.eng.catalogoverde.dto.RegistrazioneDTO;
import it.eng.catalogoverde.entity.Consulenza;
import it.eng.catalogoverde.entity.KeyCatalogoVerde;
import it.eng.catalogoverde.exceptionhandler.ExceptionHandler;
import it.eng.catalogoverde.util.Util;
import registrovisite.ServerRegistroVisite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AltriCompitiTest extends ConServer {

    /** Runs the handler with System.exit stopped, and gives back the intent it started. */
    private static Intent rapporto(Thread.UncaughtExceptionHandler gestore) {
        SecurityManager prima = System.getSecurityManager();
        // Allows every permission check except exit, which throws instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Runs on the test thread, so the handler's startActivity is recorded before rapporto
            // reads it.
            gestore.uncaughtException(Thread.currentThread(), new IllegalStateException("guasto di prova"));
        } catch (SecurityException uscita) {
            // System.exit stopped
        } finally {
            // Restored in finally, so later code keeps the normal exit behaviour even if the
            // handler throws something else.
            System.setSecurityManager(prima);
        }
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Both handlers make a report (also without phone-state permission) that UncaughtExceptionActivity shows and sends. */
    @Test
    public void rapportoDiErrore() {
        // Denies phone-state permission to check that the report is still built.
        Shadows.shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // The default handler is the one the application installs. Its intent carries an action
        // rather than a component, and must resolve to UncaughtExceptionActivity.
        Intent dallApplicazione = rapporto(Thread.getDefaultUncaughtExceptionHandler());
        assertEquals("it.eng.catalogoverde.SEND_LOG", dallApplicazione.getAction());
        String testo = dallApplicazione.getStringExtra("error");
        assertTrue(testo.contains("java.lang.IllegalStateException: guasto di prova"));
        assertTrue(testo.contains("************ DEVICE INFORMATION ***********") && testo.contains("************ FIRMWARE ************\nSDK: 35"));
        assertEquals(UncaughtExceptionActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(dallApplicazione, 0).activityInfo.name);

        // A bare Activity is enough as the host that ExceptionHandler is built with.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent diretto = rapporto(new ExceptionHandler(host));
        // This handler names the activity explicitly.
        assertEquals(UncaughtExceptionActivity.class.getName(), diretto.getComponent().getClassName());
        UncaughtExceptionActivity schermo = Robolectric.buildActivity(UncaughtExceptionActivity.class, diretto).setup().get();
        assertEquals(diretto.getStringExtra("error"), ((TextView) schermo.findViewById(R.id.tv_errore)).getText().toString());
        clicca(schermo.findViewById(R.id.bt_invia_errore));
        Intent scelta = Shadows.shadowOf(schermo).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invio.getAction());
        assertEquals(diretto.getStringExtra("error"), invio.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The schedule that MainActivity starts sends a stored visit not sent yet with mode 3 and marks it sent. */
    @Test
    public void reinvioAutomatico() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // Saves beforehand the app key that the server associates with this number.
        Util.saveToken(app, ServerRegistroVisite.chiavePer("3331234567"));
        Consulenza c = RegoleVisitaTest.visita();
        c.id_domanda = "1003";
        // Uses a comma decimal separator; the check on the sent latitude expects 45.0722 as a
        // number.
        c.lat_fine = "45,0722";
        // Saved through the encrypting path, so the resend reads it like any stored visit.
        DbManager.getIstance(app).consulenzaAddItemEncrypted(c, "");
        avviaApp("3331234567");
        // the schedule's first run comes 30 s after the start
        Thread.sleep(30000);
        attendi(new Callable<Boolean>() {
            public Boolean call() {
                // Empty once no visit with both send states at 0 remains, meaning the resend has
                // marked it sent.
                return new DbManager(app).findConsulenzaByStatoInvioGeoposizione(new String[]{"0", "0"}).isEmpty();
            }
        });
        // The last visit the server received should be the resent one.
        JsonObject visita = server.visite.get(server.visite.size() - 1);
        assertEquals("1003", visita.getAsJsonObject("domanda").get("idDomandaEsterna").getAsString());
        assertEquals(3, visita.getAsJsonObject("inizio").get("modalitaInvioVisita").getAsInt());
        assertEquals(45.0722, visita.getAsJsonObject("fine").get("latitudine").getAsDouble(), 0);
        // The idVisita the server answered with is written back into the stored visit.
        assertEquals(visita.get("idVisita").getAsLong(), new DbManager(app).findAll(1, true).get(0).id_visita);
    }

    /** The key fetched synchronously, parseKey and the encrypted key table. */
    @Test
    public void chiaveSincronaETabellaChiavi() throws Exception {
        final RegistreVisiteBackend backend = new RegistreVisiteBackend(RuntimeEnvironment.getApplication());
        final String[] ricevuta = new String[1];
        // The array lets the anonymous listener hand its result out. join waits at most 10 s and
        // the value is read right after, so the listener must have run before getAppKey returned
        // on that thread.
        Thread t = new Thread(new Runnable() {
            public void run() {
                backend.getAppKey(new GetTokenCompletionListener() {
                    public void onSuccess(RegistrazioneDTO registrazioneDTO) {
                        ricevuta[0] = registrazioneDTO.appKey;
                    }

                    public void onError(int errorCode, String errorMessage) {
                        ricevuta[0] = "errore " + errorCode;
                    }
                }, "3331234567");
            }
        });
        t.start();
        t.join(10000);
        assertEquals(ServerRegistroVisite.chiavePer("3331234567"), ricevuta[0]);

        // The hours field is turned into milliseconds as text: 8 × 3,600,000 = 28800000.
        assertArrayEquals(new String[]{"MIIBIjAN", "28800000"}, backend.parseKey("{\"publicKey\":\"MIIBIjAN\",\"timeoutInOreComunicazioneVisita\":8}"));
        // Text that is not JSON gives an empty key and a fixed fallback timeout.
        assertArrayEquals(new String[]{"", "21600000"}, backend.parseKey("non json"));

        DbManager db = new DbManager(RuntimeEnvironment.getApplication());
        db.keyTableAddItemEncrypted(new KeyCatalogoVerde(0, "MIIBIjAN"));
        // The key comes back decrypted, equal to the value that was stored.
        assertEquals("MIIBIjAN", db.keyTableGetItem().getKey());
    }
}
