/*
 * Fills one text view with the expired-visit message, formatting the cuaa, rs and data extras of
 * the launching intent into the R.string.consulenzaScaduta template.
 */
package it.eng.catalogoverde;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Aperta dalla notifica "Consulenza scaduta": mostra cuaa, ragione sociale e data della visita.
 */
public class NotificationReceiverActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_receiver);
        ((TextView) findViewById(R.id.tv_scaduta)).setText(getString(R.string.consulenzaScaduta,
                getIntent().getStringExtra("cuaa"), getIntent().getStringExtra("rs"), getIntent().getStringExtra("data")));
    }
}
