/*
 * Shows the users in a park from the public static MEMBERS list, which this activity never fills
 * itself, and filters that list by name as the user types. showContent puts an adapter over the
 * full list and subscribes to the search view's text changes. Queries under three characters
 * restore the full list, and longer ones show a case-insensitive substring match. saveInstance
 * records whether a state save came before destruction, and onDestroy empties MEMBERS only when
 * none did, so the list survives recreation such as rotation.
 */
package de.zenverio.freizeitparkcheck.members;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.jakewharton.rxbinding.widget.RxSearchView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class MembersListActivity extends AppCompatActivity {

    /**
     * Shared and mutable: showContent and every search read it, and onDestroy swaps it for an
     * empty list unless a state save came first.
     */
    public static List<UserDataResult> MEMBERS = new ArrayList<>();
    private ImageCacheManager cacheManager;

    private ListView membersList;

    /**
     * Set true by onSaveInstanceState and reset to false by onCreate and onResume; onDestroy reads
     * it to decide whether MEMBERS is kept.
     */
    boolean saveInstance = false;
    private Subscription searchSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_members_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Without an action bar the title and home button cannot be set, so the screen closes
        // instead.
        if (getSupportActionBar() == null) {
            onBackPressed();
            return;
        }

        // Created before showContent so every adapter built there and in the search callback
        // shares one image cache.
        cacheManager = new ImageCacheManager(this);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.benutzer_im_park);

        saveInstance = false;
        showContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes this screen rather than navigating up a hierarchy.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showContent() {
        if (MEMBERS.size() == 0) {
            onBackPressed();
        }

        SearchView searchView = findViewById(R.id.searchView);
        membersList = findViewById(R.id.membersList);
        MembersAdapter adapter = new MembersAdapter(this, R.layout.cell_user_list_item, MEMBERS, getResources().getText(R.string.members_park_text).toString(), cacheManager);
        membersList.setAdapter(adapter);

        // Each showContent call, in onCreate and again in onResume, replaces the previous
        // subscription; onDestroy ends the last. Debouncing by 250 ms avoids rebuilding the adapter
        // on every keystroke.
        if (searchSubscription != null) searchSubscription.unsubscribe();
        searchSubscription = RxSearchView.queryTextChanges(searchView).debounce(250, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(charSequence -> {
            // A null or empty query, or one under three characters, shows the full list again,
            // e.g. deleting back from "abc" to "ab" restores all members.
            if (charSequence == null || charSequence.length() < 3) {
                MembersAdapter membersAdapter = new MembersAdapter(MembersListActivity.this, R.layout.cell_user_list_item, MEMBERS, getResources().getText(R.string.members_park_text).toString(), cacheManager);
                membersList.setAdapter(membersAdapter);
            } else {
                // Both the query and each username are lowercased, so "Max" matches "maxi_99".
                String search = charSequence.toString().toLowerCase();
                runOnUiThread(() -> {
                    // distinct drops entries that are equal before filtering, and a new adapter
                    // over the filtered copy replaces the current one; MEMBERS itself is left
                    // unchanged.
                    MembersAdapter membersAdapter = new MembersAdapter(MembersListActivity.this, R.layout.cell_user_list_item, Stream.of(MEMBERS).distinct().filter(value -> value.getUsername().toLowerCase().contains(search)).collect(Collectors.toList()), getResources().getText(R.string.members_park_text).toString(), cacheManager);
                    membersList.setAdapter(membersAdapter);
                });
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        saveInstance = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A state saved before going to the background no longer stands once the screen is back.
        saveInstance = false;
        showContent();
    }

    @Override
    protected void onDestroy() {
        // When a state save came before destruction, the list is kept for the recreated activity;
        // otherwise it is emptied.
        if (!saveInstance) {
            MEMBERS = new ArrayList<>();
        }
        // Ending the subscription stops search callbacks from rebuilding adapters on this
        // destroyed activity's list view.
        if (searchSubscription != null) searchSubscription.unsubscribe();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
