/*
 * Gets one position fix for a visit and broadcasts it inside this app. onStartCommand reads the
 * visit type, a time window around timestampSwipe, an accuracy limit and a detection period from
 * the intent, then posts a request that puts one listener on the GPS and network providers that
 * are enabled. The first fix inside the window and under the limit is broadcast as
 * REFRESH_LOC_IN_THRESOLD, then updates are removed and the service stops. A main-looper timeout
 * after the detection period does the same teardown with no broadcast. The listener reads the
 * fields set in onStartCommand, so those must be filled before the request is posted.
 */
package it.eng.catalogoverde.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import it.eng.catalogoverde.db.DbManager;
import it.eng.catalogoverde.entity.Consulenza;
import it.eng.catalogoverde.entity.Status;
import it.eng.catalogoverde.util.Constants;
import it.eng.catalogoverde.util.Util;

import java.sql.Timestamp;

public class GeolocationService extends Service {

    /**
     * Visit type from the start intent, put back unchanged into the broadcast.
     */
    private String tipoVisita;
    private Runnable activeRequestRunnable;
    private LocationListener locationListener;

    private LocationManager locationManager;
    private Handler handler;
    /**
     * Limit in metres, as Location.getAccuracy() reports it; a fix must be strictly below it.
     * Default 150.
     */
    private long locationAccurancy;
    /**
     * Milliseconds the updates run before the timeout ends them; default 300000, five minutes.
     */
    private long locationDetectionPeriod;

    /**
     * Reference time in epoch milliseconds for the window check. If the extra is missing it is 0,
     * so on a device every real fix falls outside the window and only the timeout ends the
     * service.
     */
    long timestampSwipe;

    long deltaAfterTimestampSwipe;

    long deltaBeforeTimestampSwipe;
    /**
     * SERVICE
     */
    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        locationListener = new MyLocationListener();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        tipoVisita = intent.getStringExtra(Constants.TIPO_VISITA);

        //Startup Extras
        timestampSwipe = intent.getLongExtra(Constants.TIMESTAMP_SWIPE, 0);
        deltaBeforeTimestampSwipe = intent.getLongExtra(Constants.DELTA_BEFORE, Constants.DEFAULT_DELTA_BEFORE_TUFFICIALE);
        deltaAfterTimestampSwipe = intent.getLongExtra(Constants.DELTA_AFTER, Constants.DEFAULT_DELTA_AFTER_TUFFICIALE);
        locationAccurancy = intent.getLongExtra(Constants.LOCATION_ACCURANCY, Constants.DEFAULT_GEOLOCATION_ACCURANCY);
        locationDetectionPeriod = intent.getLongExtra(Constants.LOCATION_DETECTION_PERIOD, Constants.DEFAULT_GEOLOCATION_DETECTION_PERIOD);
        // Created on the thread that runs onStartCommand, the main thread, so
        // requestLocationUpdates registers on the main looper and listener callbacks arrive there.
        handler = new Handler();
        activeRequestRunnable = new Runnable() {
            public void run() {
                // Zero time and zero distance ask each provider for updates as often as it
                // produces them.
                activeRequestLoopLocationUpdates(0, 0);
            }
        };
        handler.post(activeRequestRunnable);
        // If the process is killed, the system does not recreate the service, so a lost request is
        // not resumed.
        return START_NOT_STICKY;
    }

    public void activeRequestLoopLocationUpdates(long minTime, long minDistance) {

        if (ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either permission no update can be requested, so the service stops and the
            // caller's own timeout sends the visit without a position.
            stopSelf();
            return;
        }
        // Both providers share one listener, so the first good fix from either ends the service.
        // If neither provider is enabled, nothing arrives and only the timeout stops it.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener);

        //Disalta gli update dopo il timeout in modo tale da non avere dispendio della batteria
        Runnable runTimeoutGps = new Runnable() {
            public void run() {
                disactiveRequestLoopRequestUpdate();
                stopSelf();
            }
        };

        Handler handleTimeoutGps = new Handler(Looper.getMainLooper());
        long timeout = locationDetectionPeriod;

        //PARTE TEST
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean esegui_mock = SP.getBoolean("esegui_mock", true);
        if (("PROD".equals("TEST") || "PROD".equals("MOCK")) && "".length() > 0 && (Util.isEmulator() || ("".length() > 0 && "".equals(Util.getDeviceId(getApplicationContext())))) && esegui_mock) {
            timeout = Long.parseLong(SP.getString("timeoutGps_test", "300000"));
        }


        // This teardown still runs after a fix has already stopped the service; the null check in
        // disactiveRequestLoopRequestUpdate makes that second call do nothing.
        handleTimeoutGps.postDelayed(runTimeoutGps, timeout);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Removes updates only while locationListener is set, and then clears it and the manager, so
     * any later call skips the removal.
     */
    private void disactiveRequestLoopRequestUpdate() {
        handler = null;
        activeRequestRunnable = null;
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
            locationListener = null;
        }
    }


    /**
     * Reads the current Status from the DbManager singleton and returns its consulenza, or null
     * when no status is stored.
     */
    private Consulenza getConsulenza() {
        DbManager dbManager = DbManager.getIstance(getApplicationContext());
        Status status = dbManager.getStatus();
        Consulenza consulenza = null;
        if (status != null) {
            consulenza = status.consulenza;
        }
        return consulenza;
    }

    /**
     * LOCATION LISTENER
     */
    public class MyLocationListener implements LocationListener {
        @Override

        public void onLocationChanged(Location location) {

            Log.d(Constants.SERVICE_GEO, "accuratezza da rete :" + location.getAccuracy());
            long soglia = locationAccurancy;

            final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Boolean esegui_mock = SP.getBoolean("esegui_mock", true);
            if (("PROD".equals("SVIL") || "PROD".equals("TEST") || "PROD".equals("MOCK")) && "".length() > 0 && (Util.isEmulator() || ("".length() > 0 && "".equals(Util.getDeviceId(getApplicationContext())))) && esegui_mock) {
                soglia = Integer.parseInt(SP.getString("accuracy_test", "150"));
            }

            // On an emulator the time window is not checked, so any fix under the limit is
            // accepted.
            if (!Util.isEmulator()) {
                // Bounds are inclusive. With the one-hour defaults and timestampSwipe 36000000,
                // fixes timed 32400000 to 39600000 pass.
                if (location.getTime() < (timestampSwipe - deltaBeforeTimestampSwipe) || location.getTime() > (timestampSwipe + deltaAfterTimestampSwipe)) {
                    return;
                }    
            }


            // Strict comparison: with limit 150, a fix of exactly 150 m is rejected and updates
            // continue.
            if (location.getAccuracy() < (soglia)) {
                Intent i = new Intent();
                i.setAction("REFRESH_LOC_IN_THRESOLD");
                // Setting the package limits delivery to receivers inside this app.
                i.setPackage(getPackageName());
                i.putExtra(Constants.LONGITUDE, location.getLongitude());
                i.putExtra(Constants.LATITUDE, location.getLatitude());
                i.putExtra(Constants.ALTITUDE, location.getAltitude());
                i.putExtra(Constants.ACCURACY, location.getAccuracy());
                // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff in the device time zone.
                i.putExtra(Constants.TIMESTAMP, new Timestamp(location.getTime()).toString());
                i.putExtra(Constants.PROVIDER, location.getProvider());
                i.putExtra(Constants.TIPO_VISITA, tipoVisita);
                Bundle locationExtras = location.getExtras();
                // No extras, or no "satellites" key, gives -1.
                int nsat = locationExtras != null ? locationExtras.getInt("satellites", -1) : -1;
                i.putExtra(Constants.SAT, nsat);

                sendBroadcast(i);
                // Teardown right after sending means each start produces at most one broadcast.
                disactiveRequestLoopRequestUpdate();
                stopSelf();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
