/*
 * Groups static helpers with one instance part. encrypt and decrypt need a Context because the AES
 * key is created on first use and kept in a shared preferences file. That file also stores the app
 * key and the numeric parameters, which are read back with built-in defaults. The timestamp
 * helpers use the format defined by VisiteDTO. loopChildView walks a row's views and leaves its id
 * and status icon in two static fields for the caller to read.
 */
package it.eng.catalogoverde.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.eng.catalogoverde.MainActivity;
import it.eng.catalogoverde.R;
import it.eng.catalogoverde.dto.VisiteDTO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utilità dell'app: cifratura dei dati del DB, date, coordinate e preferenze salvate.
 */
public class Util {

    /**
     * One private file holds the encryption key, the app key and the numeric parameters; the phone
     * number lives in MainActivity's own file.
     */
    private static final String PREFERENZE = "catalogoverde";
    private static final String CHIAVE_CIFRATURA = "chiaveCifratura";
    private static final String TOKEN = "appKey";

    /**
     * Riempiti da loopChildView con l'id (tv_id) e l'icona (imageView) della riga dello storico
     * toccata per ultima.
     */
    public static String idConsulenza;
    public static ImageView img;

    /**
     * Used only by getChiave, to reach the preferences.
     */
    private Context context;

    public Util(Context context) {
        this.context = context;
    }

    /**
     * Cifra con AES/CBC e una chiave casuale creata alla prima chiamata e tenuta nelle preferenze
     * private; il risultato è l'IV seguito dal testo cifrato, in Base64.
     */
    public String encrypt(String testo) {
        // null passes straight through without touching the key.
        if (testo == null) return null;
        try {
            // A new random 16-byte IV on each call makes the same text encrypt differently every
            // time; decrypt finds the IV again in the first 16 bytes.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getChiave(), new IvParameterSpec(iv));
            byte[] cifrato = cipher.doFinal(testo.getBytes("UTF-8"));
            // copyOf puts the IV at the front and zero-fills the rest, which arraycopy then
            // overwrites with the ciphertext. For "abc", PKCS5 padding gives one 16-byte block, so
            // 32 bytes go out as 44 Base64 characters.
            byte[] risultato = Arrays.copyOf(iv, iv.length + cifrato.length);
            System.arraycopy(cifrato, 0, risultato, iv.length, cifrato.length);
            return Base64.encodeToString(risultato, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, from a missing algorithm to an encoding error, surfaces as an unchecked
            // exception.
            throw new IllegalStateException("Cifratura non riuscita", e);
        }
    }

    public String decrypt(String cifrato) {
        if (cifrato == null) return null;
        try {
            byte[] dati = Base64.decode(cifrato, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A wrong key or altered data makes doFinal fail on the padding, and the catch wraps
            // that. Input shorter than 16 bytes already fails here.
            cipher.init(Cipher.DECRYPT_MODE, getChiave(), new IvParameterSpec(dati, 0, 16));
            return new String(cipher.doFinal(dati, 16, dati.length - 16), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException("Decifratura non riuscita", e);
        }
    }

    /**
     * Creates a random 128-bit key the first time and reuses it afterwards. If the stored value is
     * removed, a new key is made and text encrypted earlier can no longer be decrypted.
     */
    private SecretKeySpec getChiave() {
        SharedPreferences sp = context.getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
        String chiave = sp.getString(CHIAVE_CIFRATURA, "");
        if ("".equals(chiave)) {
            byte[] nuova = new byte[16];
            new SecureRandom().nextBytes(nuova);
            chiave = Base64.encodeToString(nuova, Base64.NO_WRAP);
            // commit writes synchronously, so a call right after reads the same key.
            sp.edit().putString(CHIAVE_CIFRATURA, chiave).commit();
        }
        return new SecretKeySpec(Base64.decode(chiave, Base64.NO_WRAP), "AES");
    }

    public static boolean isEmulator() {
        // True when any one of these build fields matches an emulator pattern.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || "google_sdk".equals(Build.PRODUCT)
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCurrentTimestamp() {
        return getTimestampFromTime(System.currentTimeMillis());
    }

    public static String getTimestampFromTime(Long time) {
        // Builds a new SimpleDateFormat on each call, since that class is not thread-safe; it uses
        // the default locale and time zone.
        return new SimpleDateFormat(VisiteDTO.TIMESTAMP_FORMAT_YYYY_MM_DD_HH_MM_SS_SSS).format(new Date(time));
    }

    /**
     * Legge un timestamp "yyyy-MM-dd HH:mm:ss.SSS" (anche con meno cifre dopo il punto); 0 se non
     * è una data.
     */
    public static long getTimeFromTimestamp(String timestamp) {
        try {
            // null or unparsable text lands in the catch and gives 0.
            return new SimpleDateFormat(VisiteDTO.TIMESTAMP_FORMAT_YYYY_MM_DD_HH_MM_SS_SSS).parse(timestamp).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    // Converte un timestamp "yyyy-MM-dd HH:mm..." in "HH:mm, dd/MM/yyyy"; se non riesce lo restituisce invariato
    public static String formatTime(String timestamp) {
        // Reads fixed positions of "yyyy-MM-dd HH:mm": year at 0 to 3, month at 5 to 6, day at 8
        // to 9, hour at 11 to 12, minute at 14 to 15. Input shorter than 16 characters, or null,
        // throws and ends up in the catch.
        try {
            String f = String.format("%s:%s, %s/%s/%s", timestamp.substring(11, 13), timestamp.substring(14, 16),
                    timestamp.substring(8, 10), timestamp.substring(5, 7), timestamp.substring(0, 4));
            return f;
        } catch (Exception e) {
            // The input comes back unchanged, so null in gives null out.
            return timestamp;
        }
    }

    public static double truncDoubleToSeven(double valore) {
        // new BigDecimal(double) keeps the exact binary value and DOWN truncates toward zero. So
        // 45.12345678 becomes 45.1234567, and -7.12345679 becomes -7.1234567.
        return new BigDecimal(valore).setScale(7, RoundingMode.DOWN).doubleValue();
    }

    /**
     * Coordinata da mostrare: "np" e "nr" diventano "Segnale assente".
     */
    public static String evaluate(Context context, String coordinata) {
        // Any other value, null included, comes back unchanged.
        if ("np".equals(coordinata) || "nr".equals(coordinata)) return context.getString(R.string.segnaleassente);
        return coordinata;
    }

    /**
     * Altitudine da mostrare, in metri: "np" e "nr" diventano "Segnale assente".
     */
    public static String evaluate2(Context context, String altitudine) {
        if ("np".equals(altitudine) || "nr".equals(altitudine)) return context.getString(R.string.segnaleassente);
        return altitudine + " m";
    }

    public static String calcolaTempoVisita(long inizio, long fine) {
        // A plain difference of epoch milliseconds; a fine earlier than inizio gives negative
        // parts.
        return getTimeInFormatoLeggibile(fine - inizio);
    }

    /**
     * Hours are not wrapped, but minutes and seconds are. So 3,725,000 ms gives "1 ore 2 min 5
     * sec", and 90,000,000 ms gives "25 ore 0 min 0 sec".
     */
    public static String getTimeInFormatoLeggibile(long millisecondi) {
        long ore = TimeUnit.MILLISECONDS.toHours(millisecondi);
        long minuti = TimeUnit.MILLISECONDS.toMinutes(millisecondi) % 60;
        long secondi = TimeUnit.MILLISECONDS.toSeconds(millisecondi) % 60;
        return ore + " ore " + minuti + " min " + secondi + " sec";
    }

    public static float calculateDistanceBetweenPoints(double latInizio, double lonInizio, double latFine, double lonFine) {
        float[] risultato = new float[1];
        // With a one-element array, distanceBetween fills only the distance in metres and leaves
        // out the bearings.
        Location.distanceBetween(latInizio, lonInizio, latFine, lonFine, risultato);
        return risultato[0];
    }

    public static String getToken(Context context) {
        // Returns an empty string when no key has been saved yet.
        return context.getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).getString(TOKEN, "");
    }

    public static void saveToken(Context context, String token) {
        context.getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).edit().putString(TOKEN, token).commit();
    }

    /**
     * Il numero di telefono che MainActivity salva nelle sue getPreferences, sotto R.string.nt.
     */
    public static String getSharedPreferencesNumTel(Context context) {
        // Opens the same file that Activity.getPreferences uses for MainActivity, named after the
        // class simple name, so the key written there is found here.
        return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.nt), "");
    }

    public static void saveTimeoutInOreComunicazioneVisitaInPrivatePreferences(Context context, long valore) {
        salvaParametro(context, "TIMEOUT_COMUNICAZIONE_VISITA", valore);
    }

    public static long getTimeoutInOreComunicazioneVisitaFromPrivatePreferences(Context context) {
        // Each getter falls back to its Constants default when the value was never saved.
        return leggiParametro(context, "TIMEOUT_COMUNICAZIONE_VISITA", Constants.DEFAULT_TIMEOUT_COMUNICAZIONE_VISITA);
    }

    public static void saveGeoLocationDetectionPeriodInPrivatePreferences(Context context, long valore) {
        salvaParametro(context, Constants.LOCATION_DETECTION_PERIOD, valore);
    }

    public static long getGeoLocationDetectionPeriodFromPrivatePreferences(Context context) {
        return leggiParametro(context, Constants.LOCATION_DETECTION_PERIOD, Constants.DEFAULT_GEOLOCATION_DETECTION_PERIOD);
    }

    public static void saveGeoLocationAccuracyInPrivatePreferences(Context context, long valore) {
        salvaParametro(context, Constants.LOCATION_ACCURANCY, valore);
    }

    public static long getGeoLocationAccuracyFromPrivatePreferences(Context context) {
        return leggiParametro(context, Constants.LOCATION_ACCURANCY, Constants.DEFAULT_GEOLOCATION_ACCURANCY);
    }

    public static void saveDeltaBeforeTUfficialeInPrivatePreferences(Context context, long valore) {
        salvaParametro(context, Constants.DELTA_BEFORE, valore);
    }

    public static long getDeltaBeforeTUfficialeFromPrivatePreferences(Context context) {
        return leggiParametro(context, Constants.DELTA_BEFORE, Constants.DEFAULT_DELTA_BEFORE_TUFFICIALE);
    }

    public static void saveDeltaAfterTUfficialeInPrivatePreferences(Context context, long valore) {
        salvaParametro(context, Constants.DELTA_AFTER, valore);
    }

    public static long getDeltaAfterTUfficialeFromPrivatePreferences(Context context) {
        return leggiParametro(context, Constants.DELTA_AFTER, Constants.DEFAULT_DELTA_AFTER_TUFFICIALE);
    }

    private static void salvaParametro(Context context, String nome, long valore) {
        // commit blocks until the value is written; its success flag is not checked.
        context.getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).edit().putLong(nome, valore).commit();
    }

    private static long leggiParametro(Context context, String nome, long predefinito) {
        // getLong throws ClassCastException if the name was stored with another type.
        return context.getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).getLong(nome, predefinito);
    }

    /**
     * Scorre la riga dello storico e ne tiene l'id (tv_id) e l'icona dello stato (imageView).
     */
    public static void loopChildView(View view) {
        // The walk is depth-first, so when several views carry these ids the last one visited
        // wins; tv_id must be a TextView.
        if (view.getId() == R.id.tv_id) idConsulenza = ((TextView) view).getText().toString();
        if (view.getId() == R.id.imageView) img = (ImageView) view;
        if (view instanceof ViewGroup) {
            ViewGroup gruppo = (ViewGroup) view;
            for (int i = 0; i < gruppo.getChildCount(); i++) {
                loopChildView(gruppo.getChildAt(i));
            }
        }
    }
}
