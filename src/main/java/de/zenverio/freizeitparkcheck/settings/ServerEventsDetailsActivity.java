/*
 * Shows one server status event, passed in the intent extra "SERVER_EVENT" as a serialized
 * ServerMessageContent. Its title, begin date, end date and description are copied into four text
 * views.
 */
package de.zenverio.freizeitparkcheck.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.ServerMessageContent;

public class ServerEventsDetailsActivity extends AppCompatActivity {

    private ServerMessageContent message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_events_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Without an action bar the screen leaves at once, before any view or extra is read.
        if (getSupportActionBar() == null) {
            onBackPressed();
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.freizeitparkcheck_status);

        // The extra must be present, because applyMessage reads from the message without a null
        // check.
        message = (ServerMessageContent) getIntent().getSerializableExtra("SERVER_EVENT");
        applyMessage();
    }

    private void applyMessage() {
        TextView titleText = findViewById(R.id.titleTextView);
        TextView beginText = findViewById(R.id.beginTextView);
        TextView endText = findViewById(R.id.endTextView);
        TextView detailText = findViewById(R.id.detailsTextView);

        titleText.setText(message.getTitle());
        beginText.setText(message.getBeginDateString());
        endText.setText(message.getEndDateString());
        detailText.setText(message.getDescription());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
