package it.eng.catalogoverde.exceptionhandler;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import it.eng.catalogoverde.UncaughtExceptionActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an uncaught exception into a text report (stack trace plus device and firmware data),
 * hands it to UncaughtExceptionActivity and then ends the current process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    //a variable to store a reference to the Main Activity
    private Activity myContext = null;
    //we use '\n' to go to new line
    private final String LINE_SEPARATOR = "\n";

    public ExceptionHandler() {
    }

    /**
     * The Activity given here both builds the Intent and starts the report screen.
     */
    public ExceptionHandler(Activity context) {
        myContext = context;
    }

    public void uncaughtException(Thread thread, Throwable exception) {
        //Writer: java class for writing character streams
        StringWriter stackTrace = new StringWriter();
        // Writing the trace into a StringWriter gives it as plain text, so it can travel as an
        // Intent extra.
        exception.printStackTrace(new PrintWriter(stackTrace));
        //Store this to send it to another Activity
        String errorReport = stackTrace.toString();

        // You can add more info in this kind of way
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String id = Build.ID;
        String product = Build.PRODUCT;
        String sdk = Build.VERSION.SDK;
        String release = Build.VERSION.RELEASE;
        String incremental = Build.VERSION.INCREMENTAL;


        Intent intent = new Intent(myContext, UncaughtExceptionActivity.class);
        // The whole report travels only in this extra, under the key "error".
        intent.putExtra("error", "************ CAUSE OF ERROR ************" + LINE_SEPARATOR + LINE_SEPARATOR + errorReport
                + LINE_SEPARATOR +
                "************ DEVICE INFORMATION ***********" + LINE_SEPARATOR +
                "Brand: " + brand + LINE_SEPARATOR +
                "Device: " + device + LINE_SEPARATOR +
                "Model: " + model + LINE_SEPARATOR +
                "Id: " + id + LINE_SEPARATOR +
                "Product: " + product + LINE_SEPARATOR + LINE_SEPARATOR +
                "************ FIRMWARE ************" + LINE_SEPARATOR +
                "SDK: " + sdk + LINE_SEPARATOR +
                "Release: " + release + LINE_SEPARATOR +
                "Incremental: " + incremental + LINE_SEPARATOR);

        // The report screen must be started before the process is killed. Nothing in this process
        // survives the kill, so the report must be complete inside the Intent.
        myContext.startActivity(intent);
        //Kill the application
        android.os.Process.killProcess(android.os.Process.myPid());
        //Terminate the virtual machine
        System.exit(10);
    }

}
