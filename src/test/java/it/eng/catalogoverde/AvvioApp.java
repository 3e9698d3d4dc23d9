package it.eng.catalogoverde;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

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
        attendiRichieste();
        System.out.println("== Richieste ricevute dal server: " + server.richieste);
        System.out.println("== Schermo");
        System.out.print(testo(activity.getWindow().getDecorView()));
        salva(activity.getWindow().getDecorView(), "target/schermata.png");
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("== Dialogo aperto");
            System.out.print(testo(dialogo.getWindow().getDecorView()));
            salva(dialogo.getWindow().getDecorView(), "target/dialogo.png");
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
