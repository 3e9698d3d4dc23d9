package it.eng.catalogoverde;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.Callable;

import it.eng.catalogoverde.util.Constants;
import registrovisite.ServerRegistroVisite;

/**
 * Base of the tests that run the app against the visit-register stand-in on 127.0.0.1.
 */
public abstract class ConServer {

    protected ServerRegistroVisite server;

    @Before
    public void avviaServer() throws Exception {
        server = new ServerRegistroVisite().avvia(0);
        Constants.BASE_URL = server.base();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void fermaServer() throws Exception {
        server.ferma();
    }

    /** Registers the phone number as MainActivity does at the first start. */
    protected static void registraNumero(String numero) {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString(c.getString(R.string.nt), numero).commit();
    }

    /** The first view of the given type under radice. */
    public static <T extends View> T trova(View radice, Class<T> tipo) {
        if (tipo.isInstance(radice)) return tipo.cast(radice);
        if (radice instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) radice).getChildCount(); i++) {
                T t = trova(((ViewGroup) radice).getChildAt(i), tipo);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks and lets the main looper run what the click posts. */
    public static void clicca(View v) {
        v.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's HTTP answers arrive there). */
    public static void attendi(Callable<Boolean> condizione) throws Exception {
        long fine = System.currentTimeMillis() + 10000;
        while (!condizione.call()) {
            if (System.currentTimeMillis() > fine) throw new AssertionError("condizione non raggiunta in tempo");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
