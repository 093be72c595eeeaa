/*
 * Loads server status messages and sorts them by event type into three sections: current, planned
 * and past. Each message becomes a cell that opens ServerEventsDetailsActivity with that message.
 * A section that receives no message gets a placeholder cell. If the request fails or the body is
 * empty, applyMessages is not called, so all three sections stay blank without placeholders.
 */
package de.zenverio.freizeitparkcheck.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ServerMessageEndpoint;
import de.zenverio.freizeitparkcheck.api.result.ServerMessageContent;
import de.zenverio.freizeitparkcheck.api.result.ServerMessageResult;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServerEventsListActivity extends AppCompatActivity {

    private LinearLayout currentEventsContainer;
    private LinearLayout plannedEventsContainer;
    private LinearLayout pastEventsContainer;

    /**
     * Set only when a response with a body arrives; it is read by applyMessages.
     */
    private List<ServerMessageContent> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_status);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() == null) {
            onBackPressed();
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.freizeitparkcheck_status);

        currentEventsContainer = findViewById(R.id.currentEventsList);
        plannedEventsContainer = findViewById(R.id.plannedEventsList);
        pastEventsContainer = findViewById(R.id.pastEventsList);

        loadServerMessages();
    }

    private void loadServerMessages() {
        HttpClient.getHttpClient().create(ServerMessageEndpoint.class).getMessages().enqueue(new Callback<ServerMessageResult>() {
            @Override
            public void onResponse(Call<ServerMessageResult> call, Response<ServerMessageResult> response) {
                if (response.body() == null) {
                    return;
                }

                messages = response.body().getMessages();
                // applyMessages appends views without clearing the containers, so it must run only
                // once per screen.
                applyMessages();
            }

            @Override
            public void onFailure(Call<ServerMessageResult> call, Throwable t) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null for any type other than the three handled ones, and the caller skips those
     * messages.
     */
    private LinearLayout containerForEventType(ServerMessageContent.EventType eventType) {
        switch (eventType) {
            case PLANNED :
                return plannedEventsContainer;
            case CURRENT:
                return currentEventsContainer;
            case PAST:
                return pastEventsContainer;
            default:
                return null;
        }
    }

    private void applyMessages() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int current = 0, planned = 0, past = 0;
        for (ServerMessageContent message : messages) {
            View cell = inflater.inflate(R.layout.cell_server_events, null);
            TextView titleText = cell.findViewById(R.id.titleTextView);
            TextView durationText = cell.findViewById(R.id.durationTextView);
            TextView dateText = cell.findViewById(R.id.dateTextView);

            titleText.setText(message.getTitle());
            durationText.setText(String.format(getString(R.string.fpc_status_duration), message.getDurationString()));
            dateText.setText(message.getBeginDateString());

            // The click listener reads the message back from the tag.
            cell.setTag(message);
            cell.setOnClickListener(view -> {
                Intent intent = new Intent(getApplicationContext(), ServerEventsDetailsActivity.class);
                // The cast is needed because getTag returns Object. It selects the Serializable
                // overload of putExtra, which matches getSerializableExtra on the detail screen.
                intent.putExtra("SERVER_EVENT", (ServerMessageContent) view.getTag());
                startActivity(intent);
            });

            // The cell is built before this check, so a message with an unhandled type is inflated
            // and then discarded.
            LinearLayout layout = containerForEventType(message.getType());
            if (layout == null) {
                continue;
            }

            // Each message adds to exactly one counter, the one for its own type.
            current += message.getType() == ServerMessageContent.EventType.CURRENT ? 1 : 0;
            planned += message.getType() == ServerMessageContent.EventType.PLANNED ? 1 : 0;
            past += message.getType() == ServerMessageContent.EventType.PAST ? 1 : 0;

            layout.addView(cell);
        }

        // Each empty section gets its own placeholder text. For example, two planned messages and
        // nothing else give placeholders under current and past only.
        if (current == 0) {
            View cell = inflater.inflate(R.layout.cell_server_events_empty, null);
            TextView text = cell.findViewById(R.id.titleTextView);
            text.setText(R.string.keine_aktuellen_ereignisse);
            currentEventsContainer.addView(cell);
        }

        if (planned == 0) {
            View cell = inflater.inflate(R.layout.cell_server_events_empty, null);
            TextView text = cell.findViewById(R.id.titleTextView);
            text.setText(R.string.keine_geplanten_ereignisse);
            plannedEventsContainer.addView(cell);
        }

        if (past == 0) {
            View cell = inflater.inflate(R.layout.cell_server_events_empty, null);
            TextView text = cell.findViewById(R.id.titleTextView);
            text.setText(R.string.keine_aelteren_ereignisse);
            pastEventsContainer.addView(cell);
        }
    }

}
