package it.eng.catalogoverde.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Replaces the default uncaught-exception handler for every thread in the process.
 */
public class CatalogoVerdeApplication extends Application {
    private Context context;
    private final String LINE_SEPARATOR = "\n";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called by the system when the device configuration changes while your component is running.
        // Overriding this method is totally optional!
    }

    /**
     * On any uncaught exception, builds a text report, hands it to the SEND_LOG activity and ends
     * the process.
     */
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            String deviceID = "";

            //Telephony manager to get the Phone Number of the device, if available or get device serialNumber
            TelephonyManager mTelManager;
            // getLine1Number and getSimSerialNumber need phone-state permission and can return
            // null.
            mTelManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Falls back to the SIM serial when the line number is null or empty. Without the
            // permission the report is still built, with no device id.
            try {
                if (mTelManager.getLine1Number() != null && !mTelManager.getLine1Number().equals("")) {
                    deviceID = mTelManager.getLine1Number();
                } else {
                    deviceID = mTelManager.getSimSerialNumber();
                }
            } catch (SecurityException e) {
                deviceID = "";
            }

            // collect error message
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            exception.printStackTrace(printWriter);
            String causeOfError = result.toString();

            String brand = android.os.Build.BRAND;
            String device = android.os.Build.DEVICE;
            String model = android.os.Build.MODEL;
            String id = android.os.Build.ID;
            String product = android.os.Build.PRODUCT;

            String SDK = android.os.Build.VERSION.SDK;
            String release = android.os.Build.VERSION.RELEASE;
            String incremental = android.os.Build.VERSION.INCREMENTAL;

            String data = "************ CAUSE OF ERROR ************\n\n"
                    + causeOfError + "\n************ DEVICE INFORMATION ***********\nversion: 2.16"
                    + "\nBrand: " + brand + "\nDevice: " + device + "\nModel: "
                    + model + "\nId: " + id + "\nProduct: " + product
                    + "\n\n************ FIRMWARE ************\nSDK: " + SDK
                    + "\nRelease: " + release + "\nIncremental: " + incremental + "\n";

            Intent intent = new Intent();
            intent.setAction("it.eng.catalogoverde.SEND_LOG");
            // Required because startActivity is called from the Application context, not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("error", data);
            startActivity(intent);
            // Exit status 1. The report survives only in the intent extra.
            System.exit(1);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Saved before replacement so the platform handler stays reachable.
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // This is called when the overall system is running low on memory
        // And would like actively running processes to tighten their belts
        // Overriding this method is totally optional!
    }

    /**
     * This method is for use in emulated process environments. It will never
     * be called on a production Android device, where processes are removed by
     * simply killing them; no user code (including this callback) is executed
     * when doing so.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
