/*
 * Shows the member list with a search box that filters by user name. The list and the time it was
 * fetched are static, so every instance shares one download. A new download starts only when there
 * is no list yet or the last one is at least 30 minutes old. Each successful download, each
 * fallback after a failed one, and each cache hit calls applyMembers. That method subscribes to
 * the search box's query changes, debounced by 250 ms, and rebinds the list: the full list for
 * queries shorter than three characters, and a filtered copy otherwise.
 */
package de.zenverio.freizeitparkcheck.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.jakewharton.rxbinding.widget.RxSearchView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.UserEndpoint;
import de.zenverio.freizeitparkcheck.api.result.MembersResult;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.members.MembersAdapter;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.android.schedulers.AndroidSchedulers;

public class MainMembersFragment extends ErrorFragment {

    /**
     * These view fields belong to the most recent view; applyMembers binds to whatever they hold
     * when it runs.
     */
    private ListView membersListView;
    private SearchView searchView;
    // Shared across instances; only downloaded again once it is older than 30 minutes. Null until
    // the first successful download.
    private static List<UserDataResult> memberList = null;
    /**
     * Set only after a successful download has been applied, so failed requests never advance the
     * cache time.
     */
    private static Date memberListLastUpdate = null;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        membersListView = view.findViewById(R.id.membersList);
        searchView = view.findViewById(R.id.searchView);

        UserEndpoint userEndpoint = HttpClient
                .getHttpClient()
                .create(UserEndpoint.class);
        ProgressBar progressBar = view.findViewById(R.id.loadProgressbar);
        progressBar.setVisibility(View.VISIBLE);

        // only check every 30 min if we need to download it again
        if (memberListLastUpdate == null || (((new Date()).getTime() - memberListLastUpdate.getTime()) / 1000 >= 1800) || memberList == null) {
            userEndpoint.getUsers().enqueue(new Callback<MembersResult>() {
                @Override
                public void onResponse(@NonNull Call<MembersResult> call, @NonNull Response<MembersResult> response) {
                    // A response without a body leaves the progress bar visible and the timestamp
                    // unchanged, so the next view creation tries again.
                    if (response.body() == null)
                        return;

                    // The static list is replaced before binding, so other instances see the new
                    // data too.
                    memberList = response.body().getUsers();
                    applyMembers();
                    progressBar.setVisibility(View.INVISIBLE);
                    MainMembersFragment.memberListLastUpdate = new Date();
                }

                @Override
                public void onFailure(@NonNull Call<MembersResult> call, @NonNull Throwable t) {
                    progressBar.setVisibility(View.INVISIBLE);

                    // When the download fails but an older list exists, the stale list is still
                    // shown instead of an error.
                    if (memberList != null) {
                        applyMembers();
                    } else {
                        // Skipped when the fragment has already been detached when the failure
                        // arrives.
                        if (getActivity() != null && !SocketTimeOutView.showErrorMessage(getActivity())) {
                            showErrorMessage();
                        }
                    }
                }
            });
        } else if (memberList != null) {
            applyMembers();
            progressBar.setVisibility(View.INVISIBLE);
            // Returning here skips the options menu refresh below, so the menu is refreshed only
            // when a download starts.
            return;
        }

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_members, container, false);
    }

    private void applyMembers() {
        // Returns if onViewCreated has not yet found the list and search views.
        if (this.membersListView == null || this.searchView == null)
            return;

        // RxBinding's queryTextChanges emits the current query as soon as it is subscribed. After
        // the 250 ms debounce, that first value binds the initial list. Each call to this method
        // adds another subscription.
        RxSearchView.queryTextChanges(searchView)
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(charSequence -> {

                    // A query of "ab" shows the whole list, while "abc" switches to filtering.
                    if (charSequence == null || charSequence.length() < 3) {

                        if (getContext() == null)
                            return;

                        MembersAdapter membersAdapter = new MembersAdapter(Objects.requireNonNull(getContext()), R.layout.cell_user_list_item, memberList, getResources().getText(R.string.members_text).toString(), cacheManager);
                        membersListView.setAdapter(membersAdapter);
                        return;
                    }
                    // The query is lowercased once here and matched against lowercased user names.
                    String query = charSequence.toString().toLowerCase();

                    // Skipped when the debounced event arrives after the fragment was detached.
                    if (getActivity() == null)
                        return;
                    // The adapter is built and set inside this runnable on the UI thread; the
                    // detach check is repeated inside it.
                    Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                        if (getContext() != null) {
                            // Duplicates are dropped by equals before filtering. The filter keeps
                            // any user whose name contains the query anywhere, so "ann" matches a
                            // user named Joanna.
                            MembersAdapter membersAdapter = new MembersAdapter(Objects.requireNonNull(getContext()), R.layout.cell_user_list_item,
                                    Stream.of(memberList)
                                            .distinct()
                                            .filter(value -> value.getUsername().toLowerCase().contains(query))
                                            .collect(Collectors.toList()), getResources().getText(R.string.members_text).toString(), cacheManager);
                            membersListView.setAdapter(membersAdapter);
                        }
                    });
                });
    }
}
