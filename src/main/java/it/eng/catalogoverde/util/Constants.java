/*
 * Shared keys and defaults. The string fields name intent extras that GeolocationService reads,
 * and broadcast keys that it fills. The long defaults stand in for missing extras and use the
 * units that service gives them.
 */
package it.eng.catalogoverde.util;

public class Constants {

    public static final String FINE_VISITA = "FINE_VISITA";
    public static final String INIZIO_VISITA = "INIZIO_VISITA";
    public static final int THRESOLDACCURANCY_TEST = 150;
    public static final long TIMEOUTGPS = 300000;
    public static final int TIMEOUT_WS = 180000;
    public static final String TIPO_VISITA = "TIPO_VISITA";

    public static String APP_NAME = "registrovisite";
    /**
     * Base of every visit-register endpoint; a run or a test points it at another server.
     */
    public static String BASE_URL = "https://services.example/giasapp/public/registrovisite/ws/rest/";
    /**
     * Keys of the location broadcast; a receiver must read with these same names.
     */
    public static String LONGITUDE = "longitudine";
    public static String LATITUDE = "latitude";
    public static String ALTITUDE = "altitude";
    public static String ACCURACY = "accuracy";
    public static String TIMESTAMP = "timeStamp";
    public static String PROVIDER = "provider";
    public static String SAT = "sat";
    public static String TIMEOUTGPSLABEL = "timeoutgps";
    public static long TIMEOUTFINEVISITA_TEST = 1800000;
    public static String SERVICE_GEO = "serviceGeoLocation";
    /**
     * Extra names that onStartCommand reads; a missing extra falls back to the matching DEFAULT_
     * value below.
     */
    public static String DELTA_BEFORE = "DELTA_BEFORE";
    public static String DELTA_AFTER = "DELTA_AFTER";
    public static String LOCATION_ACCURANCY = "LOCATION_ACCURANCY";
    public static String LOCATION_DETECTION_PERIOD = "LOCATION_DETECTION_PERIOD";
    public static String TIMESTAMP_SWIPE = "TIMESTAMP_SWIPE";
    /**
     * Metres, compared strictly against Location.getAccuracy().
     */
    public static long DEFAULT_GEOLOCATION_ACCURANCY = 150;
    /**
     * Milliseconds before the timeout stops updates: five minutes.
     */
    public static long DEFAULT_GEOLOCATION_DETECTION_PERIOD = 300000;
    /**
     * Each delta is 3600000 ms, one hour on either side of timestampSwipe.
     */
    public static long DEFAULT_DELTA_BEFORE_TUFFICIALE = 3600000;
    public static long DEFAULT_DELTA_AFTER_TUFFICIALE = 3600000;
    public static long DEFAULT_TIMEOUT_COMUNICAZIONE_VISITA = 21600000;
    /**
     * Method passed with every resend from ScheduleReinvioVisite.
     */
    public static String POST = "POST";
    public static String PUT = "PUT";

}
