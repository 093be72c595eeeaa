/*
 * Builds the home screen: once the view exists it wires the highscore buttons, swaps in the header
 * fragment and starts six independent Retrofit loads (users per park, random attractions, newest
 * park images, highscore, top waiting times, newest user images), each drawing its result into its
 * own container. The loads share loadingCount: each response, each failure and the skipped
 * highscore load call loadingDone once, and the loading overlay is hidden when the count hits
 * zero. initContent resets the count and restarts all six loads; it runs on creation, on
 * pull-to-refresh and whenever the park broadcast arrives, whose receiver lives from onViewCreated
 * to onDestroyView.
 */
package de.zenverio.freizeitparkcheck.main.fragments.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.AttractionEndpoint;
import de.zenverio.freizeitparkcheck.api.HighscoreEndpoint;
import de.zenverio.freizeitparkcheck.api.HomeEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.UserEndpoint;
import de.zenverio.freizeitparkcheck.api.result.AttractionContent;
import de.zenverio.freizeitparkcheck.api.result.HighscoreContent;
import de.zenverio.freizeitparkcheck.api.result.HighscoreResult;
import de.zenverio.freizeitparkcheck.api.result.ImagesResult;
import de.zenverio.freizeitparkcheck.api.result.LocationResult;
import de.zenverio.freizeitparkcheck.api.result.TopWaitingTimeResult;
import de.zenverio.freizeitparkcheck.api.result.UserLocationContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkAttractionResult;
import de.zenverio.freizeitparkcheck.highscore.HighscoreAdapter;
import de.zenverio.freizeitparkcheck.main.AutoScrollViewPager;
import de.zenverio.freizeitparkcheck.main.ImageAdapter;
import de.zenverio.freizeitparkcheck.main.MainActivity;
import de.zenverio.freizeitparkcheck.main.ParkUserAdapter;
import de.zenverio.freizeitparkcheck.main.RandomAttractionPageFragment;
import de.zenverio.freizeitparkcheck.main.TopWaitingTimeAdapter;
import de.zenverio.freizeitparkcheck.main.fragments.ErrorFragment;
import de.zenverio.freizeitparkcheck.main.fragments.MainHighscoreFragment;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.transformer.ZoomOutPageTransformer;
import de.zenverio.freizeitparkcheck.user.UserGalleryActivity;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Error display in the callbacks first tries SocketTimeOutView and falls back to the inherited
 * showErrorMessage only when that call returns false.
 */
public class MainFragment extends ErrorFragment implements SwipeRefreshLayout.OnRefreshListener {
    private AutoScrollViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private Button goToParkGallery;
    private Button goToGallery;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The pager adapter reads pages from this list by position, so it must hold the attractions of
     * the latest successful random-attraction load.
     */
    private List<AttractionContent> randomAttraction = new ArrayList<>();

    private LinearLayout parkUserList;
    private LinearLayout parkImageList;
    private LinearLayout topWaitingTime;
    private LinearLayout userImageList;
    private LinearLayout top5Park;
    private LinearLayout top5Attraction;

    /**
     * Must equal the number of loads started in initContent (six), because the overlay is hidden
     * only when the count reaches exactly zero.
     */
    private int loadingCount = 6;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    /**
     * Synchronized so the decrement and the zero test happen as one step if callbacks arrive on
     * different threads; with six loads, the sixth call takes the count from 1 to 0 and hides the
     * overlay.
     */
    private synchronized void loadingDone() {
        if (--this.loadingCount != 0) return;

        // By the time the last load finishes the fragment may be detached or its view destroyed,
        // and then there is no overlay left to hide.
        if (getActivity() == null || getView() == null) return;

        // Posted to the UI thread because loadingDone is called from network callbacks as well as
        // directly from loadHighscore.
        getActivity().runOnUiThread(() -> getView().findViewById(R.id.loadingOverlay).setVisibility(View.GONE));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.mPager = view.findViewById(R.id.randomAttraction);
        this.parkUserList = view.findViewById(R.id.parkUserList);
        this.goToParkGallery = view.findViewById(R.id.goToParkGallery);
        this.parkImageList = view.findViewById(R.id.parkImageList);
        this.topWaitingTime = view.findViewById(R.id.topWaitingTime);
        this.refreshLayout = view.findViewById(R.id.reloadContainer);
        this.userImageList = view.findViewById(R.id.userImageList);
        this.goToGallery = view.findViewById(R.id.goToGallery);
        this.top5Park = view.findViewById(R.id.top5ParkChecker);
        this.top5Attraction = view.findViewById(R.id.top5AttractionChecker);

        // Opens the highscore screen preselected on the attractions tab; the host must be a
        // MainActivity, or the cast fails.
        view.findViewById(R.id.goToHighScoreAttraction).setOnClickListener(v -> {
            Fragment fragment = new MainHighscoreFragment();

            Bundle args = new Bundle();
            args.putString("activeTab", "attractions");

            fragment.setArguments(args);

            ((MainActivity) Objects.requireNonNull(getContext())).startFragment(fragment);
        });

        // Same as the attraction button, but the "activeTab" argument selects the parks tab.
        view.findViewById(R.id.goToHighScoreParks).setOnClickListener(v -> {
            Fragment fragment = new MainHighscoreFragment();

            Bundle args = new Bundle();
            args.putString("activeTab", "parks");

            fragment.setArguments(args);

            ((MainActivity) Objects.requireNonNull(getContext())).startFragment(fragment);
        });

        // Pull-to-refresh calls onRefresh on this fragment, which reloads all six sections.
        this.refreshLayout.setOnRefreshListener(this);

        MainHeaderFragment fragment = new MainHeaderFragment();

        // The header goes through the activity's fragment manager; replace keeps a recreated view
        // from stacking a second header into the same container.
        FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.MainHeaderFragment, fragment);
        transaction.commit();

        this.initContent();
        this.registerReceiver();
    }

    private void initContent() {
        // Reset before starting the loads so the count matches the six loads that follow.
        this.loadingCount = 6;

        this.loadUsersInParks();
        this.loadRandomAttractions();
        this.loadNewestParkImages();
        this.loadHighscore();
        this.loadWaitingTimes();
        this.loadNewestUserImages();
    }

    @Override
    public void onDestroyView() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example if registration failed; that case is ignored so tearing down
            // the view goes on.
            Objects.requireNonNull(this.getContext())
                    .unregisterReceiver(this.broadcastReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        this.initContent();
        this.refreshLayout.setRefreshing(false);
    }

    private void registerReceiver() {
        /* register broadcast for park updates */
        IntentFilter filter = new IntentFilter();
        // An incoming intent matches only if its action is "PARK_TRANSITION" and every category it
        // carries is in this filter, so here only "PARK_UPDATE".
        filter.addCategory("PARK_UPDATE");
        filter.addAction("PARK_TRANSITION");

        try {
            Objects.requireNonNull(this.getContext())
                    .registerReceiver(this.broadcastReceiver, filter);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /* broadcast to intercept park transition */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads every section on the UI thread, since initContent touches views and starts
            // the network loads.
            Objects.requireNonNull(getActivity())
                    .runOnUiThread(() -> initContent());
        }
    };

    /**
     * Backs the auto-scrolling pager with one RandomAttractionPageFragment per entry of
     * randomAttraction.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        ScreenSlidePagerAdapter(FragmentManager fm) {
            // With this behavior only the page on screen is resumed; the other pages held by the
            // adapter stay started but not resumed.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Returns an empty placeholder page when the activity is already destroyed or
            // cacheManager is null, so building a page does not depend on either.
            if ((getActivity() != null && getActivity().isDestroyed()) || cacheManager == null)
                return new Fragment();

            return RandomAttractionPageFragment.newInstance(
                    randomAttraction.get(position),
                    cacheManager
            );
        }

        @Override
        public int getCount() {
            return randomAttraction.size();
        }
    }

    /**
     * load users in park
     */
    private void loadUsersInParks() {
        HttpClient.getHttpClient().create(HomeEndpoint.class)
                .getUserLocations().enqueue(new Callback<LocationResult>() {
            @Override
            public void onResponse(@NonNull Call<LocationResult> call, @NonNull Response<LocationResult> response) {
                // Counted before any early return so every finished request advances the overlay
                // counter, whatever the response holds.
                loadingDone();

                // A null body covers error responses and bodies that could not be parsed; the
                // section keeps whatever rows it already had.
                if (response.body() == null) {
                    if (getActivity() != null &&
                            !SocketTimeOutView.showErrorMessage(getActivity()))
                        showErrorMessage();

                    return;
                }

                List<UserLocationContent> data = response.body().getData();
                if (getContext() == null) return;

                // An empty result becomes a single placeholder row (park ID 0, count 0, "no users"
                // text), so the section never renders blank.
                if (data.size() == 0) {
                    UserLocationContent emptyLocation = new UserLocationContent();
                    emptyLocation.setParkID(0L);
                    emptyLocation.setCount(0L);
                    emptyLocation.setTitle(getResources().getText(R.string.no_user_park).toString());
                    data.add(emptyLocation);
                }

                ParkUserAdapter adapter = new ParkUserAdapter(getContext(), R.layout.cell_park_user, data);

                // Rows are built by the adapter and added by hand to a plain LinearLayout with no
                // recycling; clearing first makes a reload replace the rows instead of appending
                // them.
                parkUserList.removeAllViews();
                for (int i = 0; i < adapter.getCount(); i++) {
                    View view = adapter.getView(i, null, null);
                    parkUserList.addView(view);
                }
            }

            @Override
            public void onFailure(@NonNull Call<LocationResult> call, @NonNull Throwable t) {
                // A failed request still counts toward hiding the overlay.
                loadingDone();

                if (getActivity() == null) return;

                if (getActivity() != null &&
                        !SocketTimeOutView.showErrorMessage(getActivity()))
                    showErrorMessage();
            }
        });
    }

    /**
     * load waiting times
     */
    private void loadWaitingTimes() {
        HttpClient.getHttpClient().create(HomeEndpoint.class)
                .getTopWaitingTime().enqueue(new Callback<TopWaitingTimeResult>() {
            @Override
            public void onResponse(@NonNull Call<TopWaitingTimeResult> call, @NonNull Response<TopWaitingTimeResult> response) {
                loadingDone();

                if (response.body() == null) {
                    if (getActivity() != null &&
                            !SocketTimeOutView.showErrorMessage(getActivity()))
                        showErrorMessage();

                    return;
                }

                List<AttractionContent> attractionContentList = response.body().getData();

                // Sorted with AttractionContent's own natural ordering, so the order of rows
                // depends on its compareTo.
                Collections.sort(attractionContentList);

                if (attractionContentList.size() == 0) {
                    AttractionContent emptyAttractionContent = new AttractionContent();
                    emptyAttractionContent.setParkID(0L);
                    emptyAttractionContent.setUsername("");

                    // getResources needs the fragment attached, so the load stops here if the
                    // fragment is being removed or has no context.
                    if (isRemoving() || getContext() == null) return;

                    emptyAttractionContent.setTitle(getResources().getText(R.string.no_waiting_time).toString());
                    attractionContentList.add(emptyAttractionContent);
                }

                if (getActivity() == null) return;

                // Unlike the other sections this adapter gets the activity as its context, which
                // is why the activity is checked just before.
                TopWaitingTimeAdapter adapter = new TopWaitingTimeAdapter(getActivity(), R.layout.cell_waiting_time, attractionContentList, cacheManager);

                topWaitingTime.removeAllViews();
                for (int i = 0; i < adapter.getCount(); i++) {
                    View view = adapter.getView(i, null, null);
                    topWaitingTime.addView(view);
                }
            }

            @Override
            public void onFailure(@NonNull Call<TopWaitingTimeResult> call, @NonNull Throwable t) {
                loadingDone();

                if (getActivity() == null) return;

                if (getActivity() != null &&
                        !SocketTimeOutView.showErrorMessage(Objects.requireNonNull(getActivity())))
                    showErrorMessage();
            }
        });
    }

    /**
     * load random attractions
     */
    private void loadRandomAttractions() {
        HttpClient.getHttpClient().create(AttractionEndpoint.class)
                .getRandomAttraction().enqueue(new Callback<ParkAttractionResult>() {
            @Override
            public void onResponse(@NonNull Call<ParkAttractionResult> call, @NonNull Response<ParkAttractionResult> response) {
                loadingDone();

                if (response.body() == null) {
                    if (getActivity() != null &&
                            !SocketTimeOutView.showErrorMessage(getActivity()))
                        showErrorMessage();

                    return;
                }

                randomAttraction.clear();
                randomAttraction = response.body().getAttractions();

                // The zoom-out transformer is set before the activity check, so it is applied even
                // if no new adapter follows.
                mPager.setPageTransformer(true, new ZoomOutPageTransformer());

                if (getActivity() == null) return;

                // A new adapter is built on every successful load, so a refresh replaces the pages
                // instead of appending to them. The pages live in this fragment's child manager, so
                // they stop and go away with this fragment.
                mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
                mPager.setAdapter(mPagerAdapter);
                mPager.setCurrentItem(0);
                mPager.startAutoScroll();
                // Pages advance every 5000 ms, wrap from the last page back to the first, and
                // auto-scroll stops once the user touches the pager.
                mPager.setInterval(5000L);
                mPager.setCycle(true);
                mPager.setStopScrollWhenTouch(true);
            }

            @Override
            public void onFailure(@NonNull Call<ParkAttractionResult> call, @NonNull Throwable t) {
                loadingDone();

                if (getActivity() == null) return;

                if (getActivity() != null &&
                        !SocketTimeOutView.showErrorMessage(getActivity()))
                    showErrorMessage();
            }
        });
    }

    /**
     * load newest park images
     */
    private void loadNewestParkImages() {
        HttpClient.getHttpClient().create(HomeEndpoint.class)
                .getParkImages().enqueue(new Callback<ImagesResult>() {
            @Override
            public void onResponse(@NonNull Call<ImagesResult> call, @NonNull Response<ImagesResult> response) {
                loadingDone();

                if (response.body() == null) {
                    if (getActivity() != null &&
                            !SocketTimeOutView.showErrorMessage(getActivity(),
                                    getString(R.string.mainfragment_park_images_load_error)))
                        showErrorMessage();

                    return;
                }

                List imageList = response.body().getData();
                // the gallery gets the full list, the preview only the first images
                List galleryImages = imageList;

                // The listener is set again on each successful load, so the gallery always opens
                // with the full list from the latest load, put into UserGalleryActivity.IMAGE_LIST
                // just before starting it.
                goToParkGallery.setOnClickListener(v -> {
                    if (getContext() != null) {
                        Intent intent = new Intent(Objects.requireNonNull(getContext()), UserGalleryActivity.class);
                        UserGalleryActivity.IMAGE_LIST = galleryImages;
                        Objects.requireNonNull(getContext()).startActivity(intent);
                    }
                });

                // Limits the preview to four images: 10 images show the first four, while 3 images
                // show all three; subList returns a view, so the gallery list itself is not
                // shortened.
                if (imageList.size() >= 4) imageList = imageList.subList(0, 4);

                parkImageList.removeAllViews();

                if (getContext() != null) {
                    // The adapter only builds the preview cells, which are added one by one to the
                    // horizontal container cleared above.
                    ImageAdapter adapter = new ImageAdapter(Objects.requireNonNull(getContext()), R.layout.cell_images, imageList, cacheManager);
                    for (int i = 0; i < adapter.getCount(); i++) {
                        View view = adapter.getView(i, null, null);
                        parkImageList.addView(view);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ImagesResult> call, @NonNull Throwable t) {
                loadingDone();

                if (getActivity() == null) return;

                if (getActivity() != null &&
                        !SocketTimeOutView.showErrorMessage(getActivity(),
                                getString(R.string.mainfragment_park_images_load_error)))
                    showErrorMessage();
            }
        });
    }

    /**
     * load newest user images
     */
    private void loadNewestUserImages() {
        HttpClient.getHttpClient().create(UserEndpoint.class)
                .getUserImages().enqueue(new Callback<ImagesResult>() {
            @Override
            public void onResponse(@NonNull Call<ImagesResult> call, @NonNull Response<ImagesResult> response) {
                loadingDone();

                // Same handling as the park images, but with the user-image error text.
                if (response.body() == null) {
                    if (getActivity() != null &&
                            !SocketTimeOutView.showErrorMessage(getActivity(),
                                    getString(R.string.mainfragment_user_image_load_error)))
                        showErrorMessage();

                    return;
                }

                List imageList = response.body().getData();
                // the gallery gets the full list, the preview only the first images
                List galleryImages = imageList;

                // The full user-image list goes to the gallery; the static IMAGE_LIST is
                // overwritten on each click, so it holds the list of whichever button was pressed
                // last.
                goToGallery.setOnClickListener(v -> {
                    Intent intent = new Intent(MainFragment.this.getContext(), UserGalleryActivity.class);
                    UserGalleryActivity.IMAGE_LIST = galleryImages;
                    if (getContext() == null) return;
                    MainFragment.this.getContext().startActivity(intent);
                });

                // Same four-image limit as the park preview: a list of six shows its first four
                // entries.
                if (imageList.size() >= 4) imageList = imageList.subList(0, 4);

                userImageList.removeAllViews();

                if (getContext() != null) {
                    ImageAdapter adapter = new ImageAdapter(MainFragment.this.getContext(), R.layout.cell_images, imageList, cacheManager);
                    for (int i = 0; i < adapter.getCount(); i++) {
                        View view = adapter.getView(i, null, null);
                        userImageList.addView(view);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ImagesResult> call, @NonNull Throwable t) {
                loadingDone();

                if (getActivity() == null) return;

                if (getActivity() != null &&
                        !SocketTimeOutView.showErrorMessage(getActivity(),
                                getString(R.string.mainfragment_user_image_load_error)))
                    showErrorMessage();
            }
        });
    }

    /**
     * load top highscore
     */
    private void loadHighscore() {
        // Signed-out users get no request: the highscore block is hidden and the load counts as
        // done at once, so the overlay counter still reaches zero. Without a context the login
        // check is skipped and the request is sent anyway.
        if (this.getContext() != null && !Settings.isLoggedIn(this.getContext())) {
            if (this.getView() != null)
                this.getView().findViewById(R.id.highscoreBlock).setVisibility(View.GONE);

            this.loadingDone();
            return;
        }
        // Shown again on each logged-in load, so a block hidden while signed out reappears after
        // signing in and refreshing.
        if (this.getView() != null)
            this.getView().findViewById(R.id.highscoreBlock).setVisibility(View.VISIBLE);

        HttpClient.getHttpClient().create(HighscoreEndpoint.class)
                .getHighscore().enqueue(new Callback<HighscoreResult>() {
            @Override
            public void onResponse(@NonNull Call<HighscoreResult> call, @NonNull Response<HighscoreResult> response) {
                loadingDone();

                // An unsuccessful response leaves both lists as they are and, unlike the other
                // sections, shows no error message.
                if (!response.isSuccessful()) return;

                HighscoreResult result = response.body();

                if (getContext() == null || result == null || result.getData() == null)
                    return;

                // The data is a map keyed by "attraction" and "park"; if either list is missing,
                // neither section is redrawn.
                List<HighscoreContent> attractionList = result.getData().get("attraction");
                List<HighscoreContent> parkList = result.getData().get("park");

                if (attractionList == null || parkList == null)
                    return;

                // The park and attraction lists each get their own adapter with the same cell
                // layout, and each fills its own top-five container after clearing it.
                HighscoreAdapter adapter = new HighscoreAdapter(Objects.requireNonNull(getContext()), R.layout.cell_highscore_list_item, parkList, cacheManager);

                top5Park.removeAllViews();
                for (int i = 0; i < adapter.getCount(); i++) {
                    View view = adapter.getView(i, null, null);
                    top5Park.addView(view);
                }

                HighscoreAdapter attractionAdapter = new HighscoreAdapter(Objects.requireNonNull(getContext()), R.layout.cell_highscore_list_item, attractionList, cacheManager);

                top5Attraction.removeAllViews();
                for (int i = 0; i < attractionAdapter.getCount(); i++) {
                    View view = attractionAdapter.getView(i, null, null);
                    top5Attraction.addView(view);
                }
            }

            @Override
            public void onFailure(@NonNull Call<HighscoreResult> call, @NonNull Throwable t) {
                // A network failure uses the highscore error text, but only while the fragment is
                // still attached.
                loadingDone();

                if (getActivity() == null) return;

                if (getActivity() != null &&
                        !SocketTimeOutView.showErrorMessage(getActivity(),
                                getString(R.string.mainfragment_highscore_load_error)))
                    showErrorMessage();
            }
        });
    }
}
