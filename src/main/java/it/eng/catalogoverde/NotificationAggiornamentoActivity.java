/*
 * Reads the download path and the latest version from the launching intent and appends the path to
 * a fixed base address. It shows both, and opens that address when the download button is pressed.
 */
package it.eng.catalogoverde;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Aperta dalla notifica di aggiornamento facoltativo: mostra la versione disponibile e apre il
 * link per scaricarla.
 */
public class NotificationAggiornamentoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_aggiornamento);
        final String link = "https://portale.example/giasapp" + getIntent().getStringExtra("downloadUrl");
        ((TextView) findViewById(R.id.tv_versione)).setText(getString(R.string.versioneDisponibile, getIntent().getStringExtra("ultimaVersioneDisponibile")));
        ((TextView) findViewById(R.id.tv_link)).setText(link);
        ((Button) findViewById(R.id.bt_scarica)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW on the parsed address lets the system pick an app that handles it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });
    }
}
