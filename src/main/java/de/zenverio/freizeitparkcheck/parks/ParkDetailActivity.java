/*
 * Shows one park's detail screen. onCreate reads the park id and an optional color set from the
 * launching intent, then starts two independent Retrofit requests: one for the park and one for
 * its events. The park response replaces the color set, restyles the screen through applyDesign
 * and fills each section in applyPark, and only then is the content layout made visible. The
 * events response is sorted and rendered by applyParkEvents. The fields park, colorSet and
 * parkEvents are shared by these callbacks and by the click handlers, which return early while
 * park is still null; opening the rating screen sets lastViewRating so that onResume repeats both
 * requests on return.
 */
package de.zenverio.freizeitparkcheck.parks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.api.result.park.ParkEventContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkEventResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkResult;
import de.zenverio.freizeitparkcheck.api.result.park.PriceContent;
import de.zenverio.freizeitparkcheck.api.result.rating.RatingContent;
import de.zenverio.freizeitparkcheck.members.MembersListActivity;
import de.zenverio.freizeitparkcheck.parks.attractions.ParkAttractionsListActivity;
import de.zenverio.freizeitparkcheck.parks.events.ParkEventDetailActivity;
import de.zenverio.freizeitparkcheck.parks.map.MapsActivity;
import de.zenverio.freizeitparkcheck.parks.rating.ParkRatingActivity;
import de.zenverio.freizeitparkcheck.parks.shows.ShowsParkListActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.user.UserGalleryActivity;
import de.zenverio.freizeitparkcheck.util.CrownUtil;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.DialogUtil;
import de.zenverio.freizeitparkcheck.util.LoginUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ParkDetailActivity extends AppCompatActivity {

    /**
     * Styling source for this screen and the screens it opens. It is first taken from the intent
     * extra "parkContent", then replaced by the loaded park itself, since a ParkResult is
     * assignable to ParkColorSet.
     */
    private ParkColorSet colorSet;
    private ImageCacheManager cacheManager;
    private LinearLayout contentLayout;
    private ImageView parkLogoImageView;
    /**
     * Null until the park request has answered. Every handler below that reads park data checks it
     * first and does nothing while it is null.
     */
    private ParkResult park;
    private Button attractionButton, checkIn;
    private ImageView imageIsCheck;
    private LinearLayout ratingContainer, eventContainer;
    /**
     * Boxed flag, set true when the rating screen is opened. It is assigned false only in onCreate
     * when a park id exists, and park can become non-null only through that same path, so onResume
     * reads it only after it holds a value.
     */
    private Boolean lastViewRating;
    /**
     * Events from the last response that carried data, sorted in place. A later response without
     * data leaves the previous list here.
     */
    private List<ParkEventContent> parkEvents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the remote images into their ImageViews: logo, type and country icons, suitability
        // icons, weather and rating stars.
        cacheManager = new ImageCacheManager(this);
        setContentView(R.layout.activity_park);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);


        contentLayout = findViewById(R.id.contentLayout);
        parkLogoImageView = findViewById(R.id.parkLogo);
        eventContainer = findViewById(R.id.eventContainer);
        // Hidden until the park response arrives, so the empty placeholders are never shown;
        // INVISIBLE keeps the layout space reserved.
        contentLayout.setVisibility(View.INVISIBLE);

        attractionButton = findViewById(R.id.attractionButton);
        imageIsCheck = findViewById(R.id.parkIsCheck);
        checkIn = findViewById(R.id.checkIn);

        // These two premium-only entry points get the crown marker. The matching handlers,
        // onRouteClick and the external link handlers, check Settings.isPremium again before
        // acting.
        CrownUtil.applyCrownIfPremium(this, findViewById(R.id.park_route_to_park_button), true, 16);
        CrownUtil.applyCrownIfPremium(this, findViewById(R.id.externalParkLinksHeading), true, 16);

        Intent intent = getIntent();
        getSupportActionBar().setTitle(intent.getStringExtra("parkName"));
        // getLongExtra returns -1 when there is no "park" extra. In that case no request is made
        // and the content stays invisible, though the title still comes from "parkName".
        if (intent.getLongExtra("park", -1) != -1) {
            lastViewRating = false;
            long parkId = intent.getLongExtra("park", -1L);
            // The two requests are independent and may complete in either order; each one renders
            // its own part of the screen.
            loadParkData(parkId);
            downloadParkEvents(parkId);
        }

        // The passed color set is applied straight away, so the screen is styled before the park
        // has loaded. loadParkData later overwrites it with the park and applies the design again.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getSerializable("parkContent") != null)
                colorSet = (ParkColorSet) getIntent().getExtras()
                        .getSerializable("parkContent");
        }
        applyDesign();

    }

    /**
     * Restyles only when the color set is marked highlighted. Otherwise nothing is changed, so a
     * non-highlighted set never resets styling that was applied earlier.
     */
    private void applyDesign() {

        if (colorSet != null && colorSet.isHighlighted()) {
            DesignUtil.applyDesign(this, colorSet);
            View contentView = findViewById(R.id.contentLayout);
            // Chooses the dark or light background string according to the current dark mode.
            // Color.parseColor throws IllegalArgumentException on a string it cannot read.
            if (DesignUtil.isDarkModeEnabled(this))
                contentView.setBackgroundColor(Color.parseColor(colorSet.getAppColorDarkBackground()));
            else
                contentView.setBackgroundColor(Color.parseColor(colorSet.getAppColorBackground()));

            // The buttons inside the content layout take on the park colors as well.
            DesignUtil.styleButtons((ViewGroup) contentView, colorSet, this);
        }
    }
     /**
      * Fetches the park's events asynchronously, keeps them in parkEvents and then renders them.
      */
     private void downloadParkEvents(long parkId) {
        ParkEndpoint endpoint = HttpClient.getHttpClient().create(ParkEndpoint.class);
        Call<ParkEventResult> theCall = endpoint.getParkEvents(parkId);
        theCall.enqueue(new Callback<ParkEventResult>() {
            @Override
            public void onResponse(Call<ParkEventResult> call, Response<ParkEventResult> response) {
                // A missing body or missing data leaves parkEvents at its previous value, so a
                // reload that returns nothing keeps the old list.
                if (response.body() != null && response.body().getData() != null)
                    parkEvents = response.body().getData();
                if (parkEvents != null) {
                    // events with upcoming dates are ordered by their next date, the others last
                    parkEvents.sort((first, second) -> {
                        // Trace: if both lists are empty, compare(true, true) gives 0. If only the
                        // first is empty, compare(true, false) gives 1, which places it after. If
                        // both have dates, their first future dates decide.
                        if (first.getFutureDates().size() == 0 || second.getFutureDates().size() == 0)
                            return Boolean.compare(first.getFutureDates().isEmpty(), second.getFutureDates().isEmpty());
                        return first.getFutureDates().get(0).compareTo(second.getFutureDates().get(0));
                    });
                }
                // Rendering runs even when nothing was stored. If the list is still null or empty,
                // this hides the events section.
                applyParkEvents();
            }

            @Override
            public void onFailure(Call<ParkEventResult> call, Throwable t) {

            }
        });
    }

    /**
     * Rebuilds the event rows from scratch each time, so the reload in onResume does not duplicate
     * them.
     */
    private void applyParkEvents() {
        eventContainer.removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (parkEvents == null || parkEvents.size() == 0) {
            layoutInflater.inflate(R.layout.linear_park_event, null);
            // With no events at all, the whole events section is hidden.
            findViewById(R.id.layoutParkEvents).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layoutParkEvents).setVisibility(View.VISIBLE);
            for (ParkEventContent eventContent : parkEvents) {
                // Events without any future date get no row. The section can therefore be visible
                // yet empty when every event lies in the past.
                if (eventContent.getFutureDates() == null || eventContent.getFutureDates().size() == 0) {
                    continue;
                }
                View eventView = layoutInflater.inflate(R.layout.linear_park_event, null);

                TextView nameTextView = eventView.findViewById(R.id.nameTextView);
                nameTextView.setText(eventContent.getTitle());

                TextView dateTextView = eventView.findViewById(R.id.dateTextView);
                dateTextView.setText(eventContent.getDateString(this));

                eventContainer.addView(eventView);

                // The listener captures this row's event. It opens the event detail screen with
                // the event id and title, plus the color set when the park is highlighted.
                eventView.setOnClickListener(l -> {
                    Intent intent = new Intent(this, ParkEventDetailActivity.class);
                    intent.putExtra("event", eventContent.getEventID());
                    intent.putExtra("eventName", eventContent.getTitle());
                    if (colorSet != null && colorSet.isHighlighted()) {
                        intent.putExtra("parkContent", colorSet);
                    }
                    startActivity(intent);
                });
            }
        }
    }

    /**
     * Requests the full park record. Its response drives both the styling and the content of the
     * screen.
     */
    private void loadParkData(long parkId) {
        ParkEndpoint endpoint = HttpClient.getHttpClient().create(ParkEndpoint.class);
        Call<ParkResult> theCall = endpoint.getPark(parkId);
        theCall.enqueue(new Callback<ParkResult>() {
            @Override
            public void onResponse(Call<ParkResult> call, Response<ParkResult> response) {
                // The park also becomes the color set, so later navigation forwards the park's own
                // colors rather than the ones from the intent.
                park = response.body();
                colorSet = park;
                // If the activity is already finishing, the view updates are skipped. The two
                // fields above are still assigned.
                if (isFinishing()) {
                    return;
                }
                applyDesign();
                applyPark();
                contentLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<ParkResult> call, Throwable t) {
                if (isFinishing()) {
                    return;
                }
                // On a network failure the shared timeout message is shown, and the content layout
                // stays invisible.
                SocketTimeOutView.showErrorMessage(ParkDetailActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (park != null && lastViewRating) {
            loadParkData(park.getId());
            downloadParkEvents(park.getId());
            lastViewRating = false;
        }
    }

    /**
     * Toggles the check-in: a park that is checked in gets checked out, otherwise it gets checked
     * in. Login is required first, and the local flag and views change only when the server
     * reports success.
     */
    public void checkIn(View view) {
        if (!LoginUtil.requireLogin(this)) {
            return;
        }
        if (park == null) {
            return;
        }

        ParkEndpoint endpoint = HttpClient.getHttpClient().create(ParkEndpoint.class);
        Call<StatusResult> result;
        if (park.isCheckIn()) {
            result = endpoint.checkOutPark(park.getId(), true);
            result.enqueue(new Callback<StatusResult>() {
                @Override
                public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                    // A response with no body, such as an HTTP error status in Retrofit, leaves
                    // everything unchanged and shows no message.
                    if (response.body() == null) {
                        return;
                    }
                    if (response.body().isSuccess()) {
                        imageIsCheck.setVisibility(View.INVISIBLE);
                        checkIn.setText(R.string.check_in);
                        // Keeps the local flag in step with the server, so the next tap sends the
                        // opposite request.
                        park.setCheckIn(false);
                    }
                }

                @Override
                public void onFailure(Call<StatusResult> call, Throwable t) {
                    if (isFinishing()) {
                        return;
                    }
                    SocketTimeOutView.showErrorMessage(ParkDetailActivity.this);
                }
            });
        } else {
            result = endpoint.checkInPark(park.getId());
            result.enqueue(new Callback<StatusResult>() {
                @Override
                public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                    if (response.body() == null) {
                        return;
                    }
                    if (response.body().isSuccess()) {
                        imageIsCheck.setVisibility(View.VISIBLE);
                        checkIn.setText(R.string.check_out);
                        // Mirrors the check-out branch: the check mark and the button text flip
                        // only after a successful response.
                        park.setCheckIn(true);
                    }
                }

                @Override
                public void onFailure(Call<StatusResult> call, Throwable t) {
                    if (isFinishing()) {
                        return;
                    }
                    SocketTimeOutView.showErrorMessage(ParkDetailActivity.this);
                }
            });
        }

    }

    public void openShows(View v) {
        if (park == null) {
            return;
        }

        Intent myIntent = new Intent(this, ShowsParkListActivity.class);
        myIntent.putExtra("parkId", park.getId());
        if (colorSet != null && colorSet.isHighlighted()) {
            myIntent.putExtra("parkContent", colorSet);
        }
        startActivity(myIntent);
    }

    /**
     * Fills each section from park. It runs after every park load, so the rating and pricing
     * containers are cleared before rows are added.
     */
    private void applyPark() {
        if (cacheManager == null || park == null) {
            return;
        }
        cacheManager.load(park.getImgUrl(), parkLogoImageView);

        TextView parkNameTextView = findViewById(R.id.parkName);
        parkNameTextView.setText(park.getTitle());

        if (park.getType() != null) {
            cacheManager.load(park.getType().getImg(), findViewById(R.id.kindOfParkImageView));
        }
        if (park.getCountry() != null) {
            cacheManager.load(park.getCountry().getImg(), findViewById(R.id.countryImageView));
        }

        // Only five icon slots exist, so at most the first five entries of getForPark are shown.
        // For example, seven entries show indices 0 to 4.
        int[] suitableImageIDs = new int[]{R.id.suitableImageView1, R.id.suitableImageView2, R.id.suitableImageView3, R.id.suitableImageView4, R.id.suitableImageView5};
        if (park.getForPark().size() > 0) {
            int count = Math.min(park.getForPark().size(), 5);
            for (int i = 0; i < count; i++) {
                cacheManager.load(park.getForPark().get(i).getImg(), findViewById(suitableImageIDs[i]));
            }
        }

        // The label is followed by checked-in attractions over the total. For example, 3 checked
        // in out of 12 appends " 3/12".
        attractionButton.setText(getString(R.string.attraktionen) + " " + park.getAttractionCheckIn() + "/" + park.getAttractionCount());
        if (park.isCheckIn()) {
            imageIsCheck.setVisibility(View.VISIBLE);
            checkIn.setText(R.string.check_out);
        } else {
            imageIsCheck.setVisibility(View.INVISIBLE);
            checkIn.setText(R.string.check_in);
        }

        // The shows title and count appear only when the park has at least one show; otherwise
        // both layouts are removed from the flow.
        if (park.getShows() > 0) {
            TextView parkShowsTextCount = findViewById(R.id.parkShowsTextCount);
            parkShowsTextCount.setText(String.valueOf(park.getShows()));
            findViewById(R.id.layoutParkShowsContent).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutParkShowsTitle).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutParkShowsContent).setVisibility(View.GONE);
            findViewById(R.id.layoutParkShowsTitle).setVisibility(View.GONE);
        }

        if (park.getWeather() != null) {
            cacheManager.load(park.getWeather().getImg(), findViewById(R.id.weatherImageView));
        }

        View userParkButton = findViewById(R.id.userParkButton);
        long userCount = park.getUserCount();
        // The members button works only when at least one user is counted.
        userParkButton.setEnabled(userCount > 0);

        findViewById(R.id.parkImagesButton).setEnabled(park.getImages().size() > 0);
        // The attractions and waiting-time buttons both depend on the attraction count, because
        // both open the attraction list.
        findViewById(R.id.attractionButton).setEnabled(park.getAttractionCount() > 0);
        findViewById(R.id.waitingTimeButton).setEnabled(park.getAttractionCount() > 0);

        // Both times default to the no-data string. When opening times exist, only the first
        // entry's start and end are used.
        String open = getString(R.string.keine_daten);
        String close = getString(R.string.keine_daten);
        if (park.getTimeOpen() != null && park.getTimeOpen().size() > 0) {
            open = park.getTimeOpen().get(0).getStart();
            close = park.getTimeOpen().get(0).getEnd();
        }

        TextView parkInfoTextView = findViewById(R.id.infoTextView);
        // A null or empty park text leaves the text the layout already holds.
        if (park.getParkText() != null && !park.getParkText().isEmpty()) {
            parkInfoTextView.setText(park.getParkText());
        }
        TextView parkOpenTextView = findViewById(R.id.parkOpenTextView);
        parkOpenTextView.setText(open);
        TextView parkCloseTextView = findViewById(R.id.parkCloseTextView);
        parkCloseTextView.setText(close);

        ratingContainer = findViewById(R.id.ratingLinearList);
        ratingContainer.removeAllViews();

        // A rated park gets one row per rating. An unrated park gets a single row from the same
        // layout, with its five star images hidden and the "not rated yet" text.
        if (park.isRate()) {
            for (RatingContent rating : park.getRating()) {
                View view = buildRatingView(rating);
                ratingContainer.addView(view);
            }
        } else {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = layoutInflater.inflate(R.layout.linear_rating, null);
            TextView nameTextView = v.findViewById(R.id.nameTextView);
            nameTextView.setText(R.string.park_not_rated_yet);
            v.findViewById(R.id.ratingImageView1).setVisibility(View.GONE);
            v.findViewById(R.id.ratingImageView2).setVisibility(View.GONE);
            v.findViewById(R.id.ratingImageView3).setVisibility(View.GONE);
            v.findViewById(R.id.ratingImageView4).setVisibility(View.GONE);
            v.findViewById(R.id.ratingImageView5).setVisibility(View.GONE);
            ratingContainer.addView(v);
        }

        LinearLayout pricingContainer = findViewById(R.id.pricingLinearList);
        pricingContainer.removeAllViews();
        // One row per price entry, each built by buildPricingView.
        for (PriceContent priceContent : park.getPrice()) {
            View view = buildPricingView(priceContent);
            pricingContainer.addView(view);

        }

        Button buttonLink = findViewById(R.id.park_custom_link_button);
        // The custom link button shows only when both the link and its title are present;
        // onLinkClick additionally refuses an empty link.
        if (park.getLink() == null || park.getLinkTitle() == null) {
            buttonLink.setVisibility(View.GONE);
        } else {
            buttonLink.setText(park.getLinkTitle());
            buttonLink.setVisibility(View.VISIBLE);
        }

        AppCompatImageButton buttonForum = findViewById(R.id.forumButton);
        // Each social button whose address is empty is disabled and dimmed to image alpha 30 out
        // of 255. The click handlers repeat the length check.
        if (park.getForum().length() <= 0) {
            buttonForum.setEnabled(false);
            buttonForum.setImageAlpha(30);
        }

        AppCompatImageButton buttonWeb = findViewById(R.id.webButton);
        if (park.getPage().length() <= 0) {
            buttonWeb.setEnabled(false);
            buttonWeb.setImageAlpha(30);
        }

        AppCompatImageButton buttonFacebook = findViewById(R.id.facebookButton);
        if (park.getFacebook().length() <= 0) {
            buttonFacebook.setEnabled(false);
            buttonFacebook.setImageAlpha(30);
        }

        AppCompatImageButton buttonTwitter = findViewById(R.id.twitterButton);
        if (park.getTwitter().length() <= 0) {
            buttonTwitter.setEnabled(false);
            buttonTwitter.setImageAlpha(30);
        }

        AppCompatImageButton buttonYouTube = findViewById(R.id.youtubeButton);
        if (park.getYoutube().length() <= 0) {
            buttonYouTube.setEnabled(false);
            buttonYouTube.setImageAlpha(30);
        }

        AppCompatImageButton buttonInstagram = findViewById(R.id.instagramButton);
        if (park.getInstagram().length() <= 0) {
            buttonInstagram.setEnabled(false);
            buttonInstagram.setImageAlpha(30);
        }
    }

    /**
     * Builds one price row: the condition text, the price, and a validity range made from the two
     * price dates.
     */
    private View buildPricingView(PriceContent priceContent) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.linear_pricing, null);

        TextView nameTextView = v.findViewById(R.id.nameTextView);
        nameTextView.setText(priceContent.getConditionText());

        TextView priceTextView = v.findViewById(R.id.priceTextView);
        priceTextView.setText(priceContent.getPrice());

        TextView descriptionTextView = v.findViewById(R.id.descriptionTextView);
        // The format string receives the start date (priceAfter) first and the end date
        // (priceBefore) second, each passed through formatDate.
        descriptionTextView.setText(String.format(getString(R.string.pricing_valid_format),
                formatDate(priceContent.getPriceAfter()), formatDate(priceContent.getPriceBefore())));

        return v;

    }

    /**
     * Converts a yyyy-MM-dd string into the device's default date style. A string that cannot be
     * parsed is returned unchanged, so the row still shows something.
     */
    private String formatDate(String dateString) {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date parsed = null;
        try {
            parsed = sourceFormat.parse(dateString);
            if (parsed == null) {
                return "";
            }
            // getDateInstance uses the default locale and the medium style, so the output differs
            // between devices.
            DateFormat destFormat = DateFormat.getDateInstance();
            return destFormat.format(parsed);
        } catch (ParseException e) {
            e.printStackTrace();
            return dateString;
        }

    }

    /**
     * Opens the rating screen for this park once the user is logged in. Setting lastViewRating
     * first makes onResume reload the park on return.
     */
    public void onRateParkClick(View view) {
        if (!LoginUtil.requireLogin(this)) {
            return;
        }
        if (park == null) {
            return;
        }

        lastViewRating = true;
        Intent i = new Intent(this, ParkRatingActivity.class);
        i.putExtra("ratingType", ParkRatingActivity.RatingType.Park);
        // The whole park object is passed as the rating target, together with the rating type
        // Park.
        i.putExtra("ratingObject", park);
        if (colorSet != null && colorSet.isHighlighted()) {
            i.putExtra("parkContent", colorSet);
        }
        startActivity(i);
    }

    public void onParkShareClick(View view) {
        if (park == null) {
            return;
        }
        // The shared text is a fixed web address followed by the park id; the park title goes in
        // as the subject.
        String shareString = "https://themeparks.example/park/index.php?park/" + park.getId();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, park.getTitle());
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);

        // A chooser lets the user pick the app that receives the plain-text share.
        startActivity(Intent.createChooser(sendIntent, "Share Park URL"));
    }

    public void onLinkClick(View view) {
        if (park == null || park.getLink() == null || park.getLink().isEmpty()) {
            return;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(park.getLink()));
        startActivity(browserIntent);
    }

    public void onMapClick(View view) {
        if (park == null) {
            return;
        }

        // The location polygon is handed over through the static field MapsActivity.POLYGON rather
        // than the intent, so it must be set before startActivity. The id and coordinates travel
        // as extras.
        Intent i = new Intent(this, MapsActivity.class);
        MapsActivity.POLYGON = park.getLocation();
        i.putExtra("parkId", park.getId());
        i.putExtra("lng", park.getMapLng());
        i.putExtra("lat", park.getMapLat());
        if (colorSet != null && colorSet.isHighlighted()) {
            i.putExtra("parkContent", colorSet);
        }
        startActivity(i);
    }

    public void onAttractionsClick(View view) {
        if (park == null) {
            return;
        }

        Intent i = new Intent(this, ParkAttractionsListActivity.class);
        i.putExtra("parkId", park.getId());
        if (colorSet != null && colorSet.isHighlighted()) {
            i.putExtra("parkContent", colorSet);
        }
        startActivity(i);
    }

    public void onPicturesClick(View view) {
        if (park == null) {
            return;
        }

        Intent i = new Intent(this, UserGalleryActivity.class);
        // The image list also goes through a static field, UserGalleryActivity.IMAGE_LIST, which
        // is assigned before the activity starts.
        UserGalleryActivity.IMAGE_LIST = park.getImages();
        if (colorSet != null && colorSet.isHighlighted()) {
            i.putExtra("parkContent", colorSet);
        }
        startActivity(i);
    }

    public void onWaitingTimeClick(View view) {
        if (park == null) {
            return;
        }

        // Opens the same attraction list as onAttractionsClick, but passes the id under the key
        // "park" instead of "parkId".
        Intent i = new Intent(this, ParkAttractionsListActivity.class);
        i.putExtra("park", park.getId());
        if (colorSet != null && colorSet.isHighlighted()) {
            i.putExtra("parkContent", colorSet);
        }
        startActivity(i);
    }

    /**
     * Builds one rating row of five star slots, each showing a full, half or empty image taken
     * from the rating.
     */
    private View buildRatingView(RatingContent rating) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.linear_rating, null);
        TextView nameTextView = v.findViewById(R.id.nameTextView);
        nameTextView.setText(rating.getTitle());

        // The slots are filled from ratingImageView5 down to ratingImageView1.
        int[] ratingImageViewIds = {R.id.ratingImageView5, R.id.ratingImageView4, R.id.ratingImageView3, R.id.ratingImageView2, R.id.ratingImageView1};
        // counted in half stars: 2 per full star, 1 for a half star
        int repeat = (int) (rating.getCount() * 2);
        // Trace for a count of 3.5: repeat starts at 7, and the slots get full (7), full (5), full
        // (3), half (1) and empty (-1). The cast truncates, so 3.7 also gives 7.
        for (int i = 0; i < 5; i++) {
            String img = rating.getImageFull();
            if (repeat == 1) {
                img = rating.getImageHalf();
            }
            if (repeat <= 0) {
                img = rating.getImg();
            }
            cacheManager.load(img, v.findViewById(ratingImageViewIds[i]));
            repeat -= 2;
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes this screen and returns to the previous one.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onMembersClick(View view) {
        if (park == null) {
            return;
        }
        // The member list is passed through the static field MembersListActivity.MEMBERS before
        // the list screen starts.
        MembersListActivity.MEMBERS = park.getUsers();

        Intent intent = new Intent(this, MembersListActivity.class);
        if (colorSet != null && colorSet.isHighlighted()) {
            intent.putExtra("parkContent", colorSet);
        }
        startActivity(intent);
    }

    /**
     * Premium is checked before park, so users without premium see the dialog even before the park
     * has loaded. Navigation goes explicitly to the Google Maps package, with latitude first and
     * longitude second.
     */
    public void onRouteClick(View view) {
        if (!Settings.isPremium()) {
            DialogUtil.createPremiumErrorDialog(this, getString(R.string.plus_only_function));
            return;
        }
        if (park == null)
            return;

        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + park.getMapLat() + "," + park.getMapLng());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    /**
     * The external link handlers all follow one pattern: premium check, then park check, then
     * opening the address in a browser only if it is non-empty.
     */
    public void onForumClick(View view) {
        if (!Settings.isPremium()) {
            DialogUtil.createPremiumErrorDialog(this, getString(R.string.plus_only_function));
            return;
        }
        if (park == null)
            return;

        if (park.getForum().length() > 0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(park.getForum()));
            startActivity(browserIntent);
        }
    }

    public void onWebClick(View view) {
        if (!Settings.isPremium()) {
            DialogUtil.createPremiumErrorDialog(this, getString(R.string.plus_only_function));
            return;
        }
        if (park == null)
            return;
        if (park.getPage().length() > 0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(park.getPage()));
            startActivity(browserIntent);
        }
    }

    public void onFacebookClick(View view) {
        if (!Settings.isPremium()) {
            DialogUtil.createPremiumErrorDialog(this, getString(R.string.plus_only_function));
            return;
        }
        if (park == null)
            return;
        if (park.getFacebook().length() > 0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(park.getFacebook()));
            startActivity(browserIntent);
        }
    }

    public void onTwitterClick(View view) {
        if (!Settings.isPremium()) {
            DialogUtil.createPremiumErrorDialog(this, getString(R.string.plus_only_function));
            return;
        }
        if (park == null)
            return;
        if (park.getTwitter().length() > 0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(park.getTwitter()));
            startActivity(browserIntent);
        }
    }

    public void onYoutubeClick(View view) {
        if (!Settings.isPremium()) {
            DialogUtil.createPremiumErrorDialog(this, getString(R.string.plus_only_function));
            return;
        }
        if (park == null)
            return;
        if (park.getYoutube().length() > 0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(park.getYoutube()));
            startActivity(browserIntent);
        }
    }

    public void onInstagramClick(View view) {
        if (!Settings.isPremium()) {
            DialogUtil.createPremiumErrorDialog(this, getString(R.string.plus_only_function));
            return;
        }
        if (park == null)
            return;
        if (park.getInstagram().length() > 0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(park.getInstagram()));
            startActivity(browserIntent);
        }
    }

}
