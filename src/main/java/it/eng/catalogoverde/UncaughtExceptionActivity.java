/*
 * Shows the report text from the error extra. The button shares that text as plain text through a
 * chooser and then closes this screen.
 */
package it.eng.catalogoverde;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Mostra il rapporto di un errore non gestito (extra "error") e permette di inviarlo.
 */
public class UncaughtExceptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uncaught_exception);
        final String rapporto = getIntent().getStringExtra("error");
        ((TextView) findViewById(R.id.tv_errore)).setText(rapporto);
        ((Button) findViewById(R.id.bt_invia_errore)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent invio = new Intent(Intent.ACTION_SEND);
                invio.setType("text/plain");
                // The subject joins the app name with a fixed suffix, and the body is the same
                // report shown on screen.
                invio.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - errore");
                invio.putExtra(Intent.EXTRA_TEXT, rapporto);
                startActivity(Intent.createChooser(invio, getString(R.string.invia_errore)));
                // finish runs right after the chooser starts, so going back from the share target
                // does not return here.
                finish();
            }
        });
    }
}
