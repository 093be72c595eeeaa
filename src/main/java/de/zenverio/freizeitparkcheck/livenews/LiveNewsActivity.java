/*
 * Fetches the live news list once when the screen is created and fills a vertical container with
 * one inflated cell per message. The request runs asynchronously through Retrofit; on success the
 * body goes to applyNews, which rebuilds the container and shows an empty hint when there are no
 * entries. A network failure hides the spinner and shows a shared error view, while a reply with
 * no body or a non-success status only hides the spinner.
 */
package de.zenverio.freizeitparkcheck.livenews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.AdminMessageEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.result.AdminMessage;
import de.zenverio.freizeitparkcheck.api.result.AdminMessageResult;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import java.text.DateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the live news of the team; a tapped entry opens LiveNewsDetailActivity.
 */
public class LiveNewsActivity extends AppCompatActivity {

    /**
     * Holds the news cells; emptied and refilled by applyNews.
     */
    private LinearLayout newsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_news);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() == null) {
            onBackPressed();
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.live_news_title);

        newsContainer = findViewById(R.id.newsContainer);

        // Called only after newsContainer is assigned, because the reply handler writes into it.
        loadNews();
    }

    private void loadNews() {
        final ProgressBar progressBar = findViewById(R.id.loadProgressbar);
        // enqueue runs the call in the background, and Retrofit on Android delivers both callbacks
        // on the main thread, so they may touch views directly.
        HttpClient.getHttpClient().create(AdminMessageEndpoint.class).getAdminMessages().enqueue(new Callback<AdminMessageResult>() {
            @Override
            public void onResponse(Call<AdminMessageResult> call, Response<AdminMessageResult> response) {
                progressBar.setVisibility(View.GONE);
                // A missing body or a non-success status leaves the container and the empty hint
                // untouched.
                if (response.body() == null || !response.body().isSuccess()) {
                    return;
                }

                applyNews(response.body());
            }

            @Override
            public void onFailure(Call<AdminMessageResult> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                SocketTimeOutView.showErrorMessage(LiveNewsActivity.this);
            }
        });
    }

    private void applyNews(AdminMessageResult result) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Removing old cells first keeps a second call from doubling the list.
        newsContainer.removeAllViews();

        for (AdminMessage news : result.getMessages()) {
            // Inflating with the container as parent but attachToRoot false gives the cell the
            // container's layout params; addView attaches it below. The date line multiplies the
            // Unix seconds by 1000 before formatting.
            View cell = inflater.inflate(R.layout.cell_live_news, newsContainer, false);
            ((TextView) cell.findViewById(R.id.titleTextView)).setText(news.getTitle());
            // The time comes in Unix seconds.
            ((TextView) cell.findViewById(R.id.dateTextView)).setText(
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(news.getTime() * 1000)));

            // The lambda captures this message, so each cell opens its own entry; the whole
            // AdminMessage goes along as the serializable NEWS extra.
            cell.setOnClickListener(view -> {
                Intent intent = new Intent(this, LiveNewsDetailActivity.class);
                intent.putExtra("NEWS", news);
                startActivity(intent);
            });

            newsContainer.addView(cell);
        }

        // The hint shows for an empty list, for example a reply without a messages key, which
        // keeps the result's initial empty list.
        findViewById(R.id.emptyTextView).setVisibility(result.getMessages().isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
