package it.eng.catalogoverde;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import android.support.v7.app.AlertDialog;

/**
 * The start command (README): launches the app under Robolectric, its host, against the
 * visit-register stand-in, types the phone number -Dnumero=... into the first-start dialog, lets
 * the app make its requests, prints what the screen and any open dialog show and writes
 * target/schermata.png (and target/dialogo.png when a dialog is open).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvvioApp extends ConServer {

    @Test
    public void avvia() throws Exception {
        Intent avvio = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("it.eng.catalogoverde");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, avvio).setup().get();
        AlertDialog richiesta = (AlertDialog) ShadowDialog.getLatestDialog();
        trova(richiesta.getWindow().getDecorView(), EditText.class).setText(System.getProperty("numero", "3331234567"));
        clicca(richiesta.getButton(AlertDialog.BUTTON_POSITIVE));
        final int[] ultime = {-1};
        final long[] quando = {System.currentTimeMillis()};
        attendi(new Callable<Boolean>() {
            public Boolean call() {
                if (server.richieste.size() != ultime[0]) {
                    ultime[0] = server.richieste.size();
                    quando[0] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - quando[0] > 1500;
            }
        });
        System.out.println("== Richieste ricevute dal server: " + server.richieste);
        System.out.println("== Schermo");
        stampa(activity.getWindow().getDecorView());
        salva(activity.getWindow().getDecorView(), "target/schermata.png");
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("== Dialogo aperto");
            stampa(dialogo.getWindow().getDecorView());
            salva(dialogo.getWindow().getDecorView(), "target/dialogo.png");
        }
    }

    private static void stampa(View v) {
        if (!v.isShown()) return;
        if (v instanceof Spinner) {
            Adapter a = ((Spinner) v).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) System.out.println("[voce " + i + "] " + a.getItem(i));
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) stampa(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void salva(View v, String file) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        FileOutputStream out = new FileOutputStream(new File(file));
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== Schermata: " + file);
    }
}
