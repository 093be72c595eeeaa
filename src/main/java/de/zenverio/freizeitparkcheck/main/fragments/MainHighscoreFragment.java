/*
 * Shows two high score lists, one for parks and one for attractions, as tabs of a TabHost. The
 * initial tab comes from the activeTab argument and defaults to parks. Both lists are requested at
 * the same time from the high score endpoint, and each response fills its own tab's ListView
 * through a HighscoreAdapter that uses the inherited image cache. The two requests share one
 * progress bar. A failed request shows either the socket timeout view or the inherited error
 * overlay.
 */
package de.zenverio.freizeitparkcheck.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HighscoreEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.result.DefaultHighscoreResult;
import de.zenverio.freizeitparkcheck.highscore.HighscoreAdapter;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainHighscoreFragment extends ErrorFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_highscore, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The anonymous callbacks below look up their ListViews through this reference after the
        // method has returned.
        final View finalView = view;

        TabHost host = finalView.findViewById(R.id.highscoreTab);
        // setup must run before addTab on a TabHost that was found with findViewById; otherwise
        // adding tabs fails.
        host.setup();

        ProgressBar progressBar = finalView.findViewById(R.id.loadProgressbar);
        progressBar.setVisibility(View.VISIBLE);

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("parks");
        // Each tab shows an existing child view of the layout, the same container that a callback
        // later fills as a ListView.
        spec.setContent(R.id.tab_park_container);
        spec.setIndicator(getString(R.string.parks));
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("attractions");
        spec.setContent(R.id.tab_attraction_container);
        spec.setIndicator(getString(R.string.attraktionen));
        host.addTab(spec);

        Bundle args = getArguments();
        // A caller can open the attractions tab by passing activeTab with the value "attractions";
        // without that argument, the parks tab is selected.
        if (args != null && args.containsKey("activeTab"))
            host.setCurrentTabByTag(args.getString("activeTab"));
        else
            host.setCurrentTabByTag("parks");



        // One endpoint instance serves both requests, which are enqueued one after the other and
        // complete independently.
        HighscoreEndpoint highscoreEndpoint = HttpClient
                .getHttpClient()
                .create(HighscoreEndpoint.class);

        highscoreEndpoint
                .getParkHighscore()
                .enqueue(new Callback<DefaultHighscoreResult>() {
                    @Override
                    public void onResponse(@NonNull Call<DefaultHighscoreResult> call, @NonNull Response<DefaultHighscoreResult> response) {
                        // An empty response returns without hiding the progress bar, so the bar
                        // stays visible unless the other request hides it.
                        if (response.body() == null || response.body().getData() == null)
                            return;

                        // The park list lives inside the parks tab container.
                        ListView parkList = finalView.findViewById(R.id.tab_park_container);
                        if (getActivity() != null) {
                            HighscoreAdapter highscoreListAdapter = new HighscoreAdapter(Objects.requireNonNull(getActivity()), R.layout.cell_highscore_list_item, response.body().getData(), cacheManager);
                            parkList.setAdapter(highscoreListAdapter);
                            // The bar is hidden by whichever request finishes first. For example,
                            // if attractions arrive first, the bar disappears while the parks tab
                            // is still empty.
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<DefaultHighscoreResult> call, @NonNull Throwable t) {
                        // The bar is hidden before the detach check, so this also runs when the
                        // fragment has no activity.
                        progressBar.setVisibility(View.INVISIBLE);

                        if (getActivity() == null)
                            return;

                        if (!SocketTimeOutView.showErrorMessage(getActivity())) {
                            showErrorMessage();
                        }
                    }
                });

        // Same flow as the park request, but it fills the attractions tab.
        highscoreEndpoint
                .getAttractionHighscore()
                .enqueue(new Callback<DefaultHighscoreResult>() {
                    @Override
                    public void onResponse(@NonNull Call<DefaultHighscoreResult> call, @NonNull Response<DefaultHighscoreResult> response) {
                        // A missing body or data list leaves the attractions tab empty without
                        // reporting an error.
                        if (response.body() == null || response.body().getData() == null)
                            return;

                        ListView attractionList = finalView.findViewById(R.id.tab_attraction_container);
                        if (getActivity() != null) {
                            HighscoreAdapter highscoreListAdapter = new HighscoreAdapter(Objects.requireNonNull(getActivity()), R.layout.cell_highscore_list_item, response.body().getData(), cacheManager);
                            attractionList.setAdapter(highscoreListAdapter);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<DefaultHighscoreResult> call, @NonNull Throwable t) {
                        progressBar.setVisibility(View.INVISIBLE);

                        if (getActivity() == null)
                            return;

                        if (!SocketTimeOutView.showErrorMessage(getActivity())) {
                            showErrorMessage();
                        }
                    }
                });

        // This runs right after both requests are enqueued, not after they complete.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }
}
