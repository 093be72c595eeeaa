/*
 * Shows six push-notification switches whose state lives on the server, loaded and saved through
 * PushEndpoint. onCreate binds the switches and calls fetchSettings. fetchSettings disables every
 * switch while the request runs. A response with a body goes to updateSettingsDisplay, which sets
 * the switches and enables them again. A null body or a failed request enables them again without
 * changing their state. updateSettings sends the state of all six switches. A reply of any kind
 * triggers a new fetch, so the display ends up matching what the server returns.
 */
package de.zenverio.freizeitparkcheck.push.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.PushEndpoint;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.result.push.PushSettingsResult;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushSettingsActivity extends AppCompatActivity {

    private Switch adminMessageSwitch;
    private Switch chatSwitch;
    private Switch imageLikeSwitch;
    private Switch liveNewsSwitch;
    private Switch imageCommentAnswerSwitch;
    private Switch imageCommentSwitch;
    private PushSettingsResult settings;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.push_settings));

        chatSwitch = findViewById(R.id.chatSwitch);
        imageLikeSwitch = findViewById(R.id.imageLikeSwitch);
        adminMessageSwitch = findViewById(R.id.adminMessageSwitch);
        imageCommentSwitch = findViewById(R.id.imageCommentSwitch);
        imageCommentAnswerSwitch = findViewById(R.id.imageCommentAnswerSwitch);
        liveNewsSwitch = findViewById(R.id.liveNewsSwitch);

        // Daten abrufen
        fetchSettings();
    }

    private void fetchSettings() {
        enableControls(false);
        // Retrofit on Android delivers these callbacks on the main thread, which is why they can
        // touch the switches directly.
        HttpClient.getHttpClient().create(PushEndpoint.class).getSettings().enqueue(new Callback<PushSettingsResult>() {
            @Override
            public void onResponse(Call<PushSettingsResult> call, Response<PushSettingsResult> response) {
                PushSettingsResult content = response.body();
                // An empty body, such as from an error status, leaves the switches as the user
                // last saw them and only unlocks them.
                if (content == null) {
                    enableControls(true);
                    return;
                }

                updateSettingsDisplay(content);
            }

            @Override
            public void onFailure(Call<PushSettingsResult> call, Throwable t) {
                enableControls(true);
            }
        });
    }

    private void sendSettingsToServer(Map<PushSettingsResult.PushType, Boolean> configuration) {
        HttpClient.getHttpClient().create(PushEndpoint.class).saveSettings(configuration).enqueue(new Callback<StatusResult>() {
            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                // Any reply, even one with an error status, leads to a fresh fetch. That fetch
                // locks the switches again until the stored values arrive.
                fetchSettings();
            }

            @Override
            public void onFailure(Call<StatusResult> call, Throwable t) {
                // On a network failure the switches keep the user's local change, even though the
                // server may not have stored it.
                enableControls(true);
            }
        });
    }

    private void enableControls(boolean enabled) {
        adminMessageSwitch.setEnabled(enabled);
        chatSwitch.setEnabled(enabled);
        imageLikeSwitch.setEnabled(enabled);
        liveNewsSwitch.setEnabled(enabled);
        imageCommentSwitch.setEnabled(enabled);
        imageCommentAnswerSwitch.setEnabled(enabled);
    }

    /**
     * Any view that is not a Switch is ignored. The request always carries all six values, not
     * only the one that changed.
     */
    public void updateSettings(View view) {
        if (!(view instanceof Switch)) {
            return;
        }

        // The switches stay disabled until a reply arrives, so a second tap cannot start an
        // overlapping save.
        enableControls(false);
        Map<PushSettingsResult.PushType, Boolean> result = new HashMap<>();
        result.put(PushSettingsResult.PushType.ADMIN, adminMessageSwitch.isChecked());
        result.put(PushSettingsResult.PushType.CHAT, chatSwitch.isChecked());
        result.put(PushSettingsResult.PushType.LIKE_IMAGE, imageLikeSwitch.isChecked());
        result.put(PushSettingsResult.PushType.DEAL, liveNewsSwitch.isChecked());
        result.put(PushSettingsResult.PushType.COMMENT_IMAGE, imageCommentSwitch.isChecked());
        result.put(PushSettingsResult.PushType.COMMENT_RESPONSE_IMAGE, imageCommentAnswerSwitch.isChecked());

        sendSettingsToServer(result);
    }

    /**
     * A push type missing from the server map shows as off. For example, a map without CHAT leaves
     * chatSwitch unchecked.
     */
    private void updateSettingsDisplay(PushSettingsResult content) {
        this.settings = content;

        Boolean admin = content.getSettings().get(PushSettingsResult.PushType.ADMIN);
        adminMessageSwitch.setChecked(admin == null ? false : admin.booleanValue());

        Boolean chat = content.getSettings().get(PushSettingsResult.PushType.CHAT);
        chatSwitch.setChecked(chat == null ? false : chat.booleanValue());

        Boolean imageLike = content.getSettings().get(PushSettingsResult.PushType.LIKE_IMAGE);
        imageLikeSwitch.setChecked(imageLike == null ? false : imageLike.booleanValue());

        Boolean news = content.getSettings().get(PushSettingsResult.PushType.DEAL);
        liveNewsSwitch.setChecked(news == null ? false : news.booleanValue());

        Boolean imageComments = content.getSettings().get(PushSettingsResult.PushType.COMMENT_IMAGE);
        imageCommentSwitch.setChecked(imageComments == null ? false : imageComments.booleanValue());

        Boolean imageCommentResponse = content.getSettings().get(PushSettingsResult.PushType.COMMENT_RESPONSE_IMAGE);
        imageCommentAnswerSwitch.setChecked(imageCommentResponse == null ? false : imageCommentResponse.booleanValue());

        enableControls(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button closes the screen, and the event is still passed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
