package it.eng.catalogoverde;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import it.eng.catalogoverde.db.DbManager;

import it.eng.catalogoverde.util.Constants;
import registrovisite.ServerRegistroVisite;

/**
 * Base of the tests that run the app against the visit-register stand-in on 127.0.0.1.
 */
public abstract class ConServer {

    protected ServerRegistroVisite server;
    protected ActivityController<MainActivity> controller;

    @Before
    public void avviaServer() throws Exception {
        // DbManager keeps its first Context in a static field: a new test must not reach the last one's DB
        Field istanza = DbManager.class.getDeclaredField("istance");
        istanza.setAccessible(true);
        istanza.set(null, null);
        server = new ServerRegistroVisite().avvia(0);
        Constants.BASE_URL = server.base();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void fermaServer() throws Exception {
        server.ferma();
        // the resend schedule of this test's MainActivity outlives it: it must find no visit to send to a later test's server
        RuntimeEnvironment.getApplication().deleteDatabase("TEAM_DB");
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

    /** Starts MainActivity (number already registered) and waits until its requests are over. */
    protected MainActivity avviaApp(String numero) throws Exception {
        registraNumero(numero);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        attendiRichieste();
        return controller.get();
    }

    /** Runs the main looper until the server has had no request for a second. */
    protected void attendiRichieste() throws Exception {
        final int[] ultime = {-1};
        final long[] quando = {0};
        attendi(new Callable<Boolean>() {
            public Boolean call() {
                if (server.richieste.size() != ultime[0]) {
                    ultime[0] = server.richieste.size();
                    quando[0] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - quando[0] > 1000;
            }
        });
    }

    /** The texts shown under v, a line each; a spinner gives its entries. */
    public static String testo(View v) {
        StringBuilder sb = new StringBuilder();
        if (!v.isShown()) return "";
        if (v instanceof Spinner) {
            Adapter a = ((Spinner) v).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) sb.append("[voce ").append(i).append("] ").append(a.getItem(i)).append("\n");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append("\n");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(testo(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Runs the main looper until the condition holds (the app's HTTP answers arrive there). */
    public static void attendi(Callable<Boolean> condizione) throws Exception {
        long fine = System.currentTimeMillis() + 15000;
        while (!condizione.call()) {
            if (System.currentTimeMillis() > fine) throw new AssertionError("condizione non raggiunta in tempo");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
