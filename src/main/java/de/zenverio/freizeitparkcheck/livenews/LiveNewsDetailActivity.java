/*
 * Shows the title, send time and text of one news message taken from the Intent, then tells the
 * server the message was read. The message arrives whole as the serializable NEWS extra, so the
 * screen needs no fetch of its own; only the read mark goes over the network.
 */
package de.zenverio.freizeitparkcheck.livenews;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.AdminMessageEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.result.AdminMessage;
import de.zenverio.freizeitparkcheck.api.result.AdminMessageResult;

import java.text.DateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows one live news message passed in through the "NEWS" extra and marks it as read.
 */
public class LiveNewsDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_news_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Without an action bar the screen leaves before reading the extra, so no read mark is
        // sent.
        if (getSupportActionBar() == null) {
            onBackPressed();
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.live_news_title);

        // Expects the NEWS extra to hold an AdminMessage, as LiveNewsActivity passes it. Its time
        // is in Unix seconds, so the date line below multiplies it by 1000 and formats it with a
        // medium date and short time.
        AdminMessage news = (AdminMessage) getIntent().getSerializableExtra("NEWS");

        ((TextView) findViewById(R.id.titleTextView)).setText(news.getTitle());
        ((TextView) findViewById(R.id.dateTextView)).setText(
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(news.getTime() * 1000)));
        ((TextView) findViewById(R.id.messageTextView)).setText(news.getMessage());

        // The read mark is sent after the views are filled and its reply is ignored: neither
        // success nor failure changes the screen, so a failed mark goes unnoticed by the user.
        HttpClient.getHttpClient().create(AdminMessageEndpoint.class).markAsRead(news.getId()).enqueue(new Callback<AdminMessageResult>() {
            @Override
            public void onResponse(Call<AdminMessageResult> call, Response<AdminMessageResult> response) { }

            @Override
            public void onFailure(Call<AdminMessageResult> call, Throwable t) { }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
