package it.eng.catalogoverde.adapters;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * Builder dei dialoghi dell'app, sul tema AppCompat dell'activity.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    public CustomAlertDialogBuilder(Context context) {
        super(context);
    }
}
