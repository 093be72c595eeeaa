/*
 * Shows the parks a user has checked in to, for the user ID passed in the intent extra or else the
 * logged-in user from Settings. onCreate sets up the toolbar, resolves userID and creates the
 * image cache, then calls loadData. loadData enqueues a Retrofit call, and its callback fills the
 * ExpandableListView with a UserParkCheckInAdapter. An answer that is not a success closes the
 * screen, and a network failure shows an error message instead.
 */
package de.zenverio.freizeitparkcheck.user;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.UserEndpoint;
import de.zenverio.freizeitparkcheck.api.result.UserParkStatsContent;
import de.zenverio.freizeitparkcheck.api.result.UserStatsResult;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserParkCheckInActivity extends AppCompatActivity {

    ExpandableListView listView;
    private long userID;
    private ImageCacheManager cacheManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_park_check_in);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Without an action bar the screen backs out before reading extras, so no request is sent
        // and the getSupportActionBar calls below never meet null.
        if (getSupportActionBar() == null) {
            onBackPressed();
            return;
        }

        Bundle extras = getIntent().getExtras();
        // Any missing extra falls back to the logged-in user's ID, so opening the screen without
        // extras lists one's own parks.
        if (extras != null && !extras.isEmpty() && extras.containsKey("USER_ID")) {
            userID = extras.getLong("USER_ID");

        } else {
            userID = Settings.USER_ID;
        }
        cacheManager = new ImageCacheManager(this);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.besuchte_parks);
        listView = findViewById(R.id.parkCheckInList);
        // Must come last, because the callback uses listView and cacheManager set above.
        loadData();
    }

    private void loadData() {
        Call<UserStatsResult<UserParkStatsContent>> call = HttpClient.getHttpClient().create(UserEndpoint.class).getParkCheckIns(userID);
        call.enqueue(new Callback<UserStatsResult<UserParkStatsContent>>() {
            @Override
            public void onResponse(@NonNull Call<UserStatsResult<UserParkStatsContent>> call, @NonNull Response<UserStatsResult<UserParkStatsContent>> response) {
                // A null body and an answer whose isSuccess is false are handled alike: both leave
                // the screen.
                if (response.body() != null && response.body().isSuccess()) {
                    UserParkCheckInAdapter listAdapter;
                    // An ID of 0 counts as the logged-in user. Only then does the adapter get the
                    // extra true argument.
                    if (Settings.USER_ID == userID || userID == 0) {
                        listAdapter = new UserParkCheckInAdapter(UserParkCheckInActivity.this, cacheManager, response.body().getData(), true);
                    } else {
                        listAdapter = new UserParkCheckInAdapter(UserParkCheckInActivity.this, cacheManager, response.body().getData());
                    }
                    listView.setAdapter(listAdapter);
                } else {
                    onBackPressed();
                }
            }

            @Override
            public void onFailure(@NonNull Call<UserStatsResult<UserParkStatsContent>> call, @NonNull Throwable t) {
                // Unlike the unsuccessful answer above, a failed call keeps the screen open with
                // an empty list.
                SocketTimeOutView.showErrorMessage(UserParkCheckInActivity.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The item still goes on to super, and super's result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
