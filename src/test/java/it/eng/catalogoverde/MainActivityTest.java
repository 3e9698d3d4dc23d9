/*
 * Walks MainActivity's first start from the launcher intent with no stored number. It covers the
 * number dialog, the saved preference, the appKey request to ConServer's server and the tabs that
 * follow. The key appears only after the asynchronous request completes, so the test polls for it
 * with attendi before comparing it with ServerRegistroVisite.chiavePer.
 */
package it.eng.catalogoverde;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import it.eng.catalogoverde.fragment.ConsulenzaFragment;
import it.eng.catalogoverde.fragment.ReinstallazioneFragment;
import it.eng.catalogoverde.fragment.StoricoFragment;
import it.eng.catalogoverde.util.Util;
import registrovisite.ServerRegistroVisite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ConServer {

    /** The first start asks the number (again when empty), saves it, gets and saves the appKey. */
    @Test
    public void primoAvvioChiedeNumeroEPrendeAppKey() throws Exception {
        // The app is opened with the package's launch intent, as the launcher would open it.
        Intent avvio = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("it.eng.catalogoverde");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, avvio).setup().get();

        AlertDialog richiesta = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with the field empty shows the dialog again, and assertNotSame proves it is a
        // new dialog, not the old one kept open.
        clicca(richiesta.getButton(AlertDialog.BUTTON_POSITIVE));
        AlertDialog ancora = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(richiesta, ancora);
        trova(ancora.getWindow().getDecorView(), EditText.class).setText("3331234567");
        clicca(ancora.getButton(AlertDialog.BUTTON_POSITIVE));

        // The number is stored in the activity's private preferences under the key string
        // R.string.nt.
        assertEquals("3331234567", activity.getPreferences(Context.MODE_PRIVATE).getString(activity.getString(R.string.nt), ""));
        // The token is saved only after the network reply, so attendi repeats this check until it
        // returns true.
        attendi(new Callable<Boolean>() {
            public Boolean call() {
                return !"".equals(Util.getToken(activity));
            }
        });
        assertEquals(ServerRegistroVisite.chiavePer("3331234567"), Util.getToken(activity));
        int schede = 0;
        // Only fragments that are added and belong to the three tab classes are counted; any other
        // fragment the manager holds is ignored.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && (f instanceof ConsulenzaFragment || f instanceof StoricoFragment || f instanceof ReinstallazioneFragment)) schede++;
        }
        assertEquals(3, schede);
    }
}
