/*
 * Loads the flyer list from the flyer endpoint and shows it in a ListView, with a progress bar
 * visible until the request ends. A successful response replaces the list field, and applyFlyers
 * then binds it through a new adapter together with the inherited image cache. On failure, the
 * socket timeout view gets the first chance to report the error; if it does not, the inherited
 * error overlay is shown.
 */
package de.zenverio.freizeitparkcheck.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.FlyerEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.result.flyer.FlyerContent;
import de.zenverio.freizeitparkcheck.api.result.flyer.FlyersResult;
import de.zenverio.freizeitparkcheck.flyer.FlyerAdapter;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainFlyerFragment extends ErrorFragment {

    /**
     * Starts empty, so a response without a body still results in an empty list being bound.
     */
    private List<FlyerContent> flyerList;
    private ListView flyerListView;

    public MainFlyerFragment() {
        this.flyerList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_flyer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ProgressBar progressBar = view.findViewById(R.id.loadProgressbar);
        // Kept as a field because the asynchronous callback binds the adapter to it later.
        this.flyerListView = view.findViewById(R.id.flyerList);

        progressBar.setVisibility(View.VISIBLE);
        HttpClient
                .getHttpClient()
                .create(FlyerEndpoint.class)
                .getFlyerList()
                .enqueue(new Callback<FlyersResult>() {
                    @Override
                    public void onResponse(@NonNull Call<FlyersResult> call, @NonNull Response<FlyersResult> response) {
                        progressBar.setVisibility(View.INVISIBLE);

                        // A null body keeps the previous list, which is empty on a first load, but
                        // applyFlyers is still called.
                        if (response.body() != null) {
                            flyerList = Objects.requireNonNull(response.body()).getFlyers();
                        }
                        applyFlyers();
                    }

                    @Override
                    public void onFailure(@NonNull Call<FlyersResult> call, @NonNull Throwable t) {
                        progressBar.setVisibility(View.INVISIBLE);

                        if (getActivity() == null)
                            return;

                        // Falls back to the general error overlay only when
                        // SocketTimeOutView.showErrorMessage returns false.
                        if (!SocketTimeOutView.showErrorMessage(getActivity())) {
                            showErrorMessage();
                        }
                    }
                });

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Creates a new adapter on every call instead of updating an existing one.
     */
    private void applyFlyers() {
        // Skipped when the response arrives after the fragment was detached from its context.
        if (getContext() == null)
            return;
        // The guard above makes requireNonNull pass here; cacheManager is the one set in
        // ErrorFragment.onViewCreated.
        FlyerAdapter flyerAdapter = new FlyerAdapter(Objects.requireNonNull(getContext()), R.layout.cell_flyer, this.flyerList, cacheManager);
        this.flyerListView.setAdapter(flyerAdapter);
    }
}
