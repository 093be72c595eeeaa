/*
 * Shows one park event: its image, type icon, park logo, ratings, text and future dates, with
 * buttons for the park, the map, the web page and the rating screen. onCreate hides the content
 * layout and takes a first color set from the "parkContent" extra. onResume fetches the event by
 * its "event" id. The response replaces colorSet with the event itself, fills the views through
 * applyEvent, applies the design again and makes the content visible. The click handlers read
 * parkEvent, which stays null until the first response with a body arrives.
 */
package de.zenverio.freizeitparkcheck.parks.events;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.api.result.park.ParkEventDetailContent;
import de.zenverio.freizeitparkcheck.api.result.rating.RatingContent;
import de.zenverio.freizeitparkcheck.parks.ParkDetailActivity;
import de.zenverio.freizeitparkcheck.parks.map.MapsActivity;
import de.zenverio.freizeitparkcheck.parks.rating.ParkRatingActivity;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.LoginUtil;
import de.zenverio.freizeitparkcheck.util.ViewUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows one park event loaded by the id in the "event" extra, and tints the screen with the park's
 * color set when that set is highlighted.
 */
public class ParkEventDetailActivity extends AppCompatActivity {
    /**
     * Created in onCreate; applyEvent returns early while it is null.
     */
    private ImageCacheManager cacheManager;
    /**
     * The latest loaded event, replaced on every successful fetch.
     */
    private ParkEventDetailContent parkEvent;
    /**
     * Starts as the "parkContent" extra and is replaced by the loaded event, whose type is
     * assignable to ParkColorSet. The click handlers forward it only when it is highlighted.
     */
    private ParkColorSet colorSet;
    private LinearLayout contentLayout;
    private ImageView eventLogoImageView;

    private void applyDesign() {
        // A missing or non-highlighted set leaves the theme, the background and the buttons
        // untouched.
        if (colorSet == null || !colorSet.isHighlighted()) {
            return;
        }

        DesignUtil.applyDesign(this, colorSet);

        View view = findViewById(R.id.contentLayout);
        // Dark mode picks the dark background string. Either string goes through Color.parseColor,
        // which throws IllegalArgumentException on text it cannot parse.
        if (DesignUtil.isDarkModeEnabled(this)) {
            view.setBackgroundColor(Color.parseColor(colorSet.getAppColorDarkBackground()));
        } else {
            view.setBackgroundColor(Color.parseColor(colorSet.getAppColorBackground()));
        }

        // Styles the buttons inside contentLayout with the set's colors; the cast relies on that
        // view being a container.
        DesignUtil.styleButtons((ViewGroup) view, colorSet, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cacheManager = new ImageCacheManager(this);
        setContentView(R.layout.activity_event);
        setSupportActionBar(findViewById(R.id.toolbar));
        contentLayout = findViewById(R.id.contentLayout);
        eventLogoImageView = findViewById(R.id.eventLogoImageView);

        // The content stays invisible until an event has loaded, so empty views are never shown.
        contentLayout.setVisibility(View.INVISIBLE);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The title comes from the "eventName" extra, so it is visible before the event itself
        // loads.
        getSupportActionBar().setTitle(getIntent().getStringExtra("eventName"));

        // Stored so that applyDesign and the click handlers can use it before any event has
        // loaded.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null) {
            colorSet = (ParkColorSet) getIntent().getExtras().getSerializable("parkContent");
        }

        applyDesign();
    }

    /**
     * Loads the event on every resume, so a rating given in the rating screen shows on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fetchParkEvent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void fetchParkEvent() {
        // Without an "event" id (the default is -1) no request is sent and the content stays
        // invisible.
        if (getIntent().getLongExtra("event", -1) == -1) {
            return;
        }

        long eventId = getIntent().getLongExtra("event", -1);

        ParkEndpoint endpoint = HttpClient.getHttpClient().create(ParkEndpoint.class);
        Call<ParkEventDetailContent> call = endpoint.getParkEvent(eventId);
        call.enqueue(new Callback<ParkEventDetailContent>() {
            @Override
            public void onResponse(@Nullable Call<ParkEventDetailContent> call, @Nullable Response<ParkEventDetailContent> response) {
                if (response != null && response.body() != null) {
                    parkEvent = response.body();
                    // From here on, the event's own colors drive the design and the forwarded
                    // "parkContent" extras.
                    colorSet = parkEvent;
                    applyEvent();
                    applyDesign();

                    contentLayout.setVisibility(View.VISIBLE);
                }
            }

            // On failure nothing changes; on the first load the content therefore stays invisible.
            @Override
            public void onFailure(@Nullable Call<ParkEventDetailContent> call, @Nullable Throwable t) {
            }
        });
    }

    public void onShowOnWebClick(View view) {
        // Only a non-null, non-empty link starts an ACTION_VIEW intent; otherwise the click does
        // nothing.
        if (parkEvent != null && parkEvent.getLink() != null && !parkEvent.getLink().isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parkEvent.getLink()));
            startActivity(intent);
        }
    }

    /**
     * Passes the park's title and id as "parkName" and "park", and the color set only when it is
     * highlighted.
     */
    public void onParkClick(View view) {
        Intent intent = new Intent(this, ParkDetailActivity.class);
        intent.putExtra("parkName", parkEvent.getParkTitle());
        intent.putExtra("park", parkEvent.getParkID());
        if (colorSet != null && colorSet.isHighlighted()) {
            intent.putExtra("parkContent", colorSet);
        }
        startActivity(intent);
    }

    public void onRateEventClick(View view) {
        // The login check runs first; when LoginUtil.requireLogin returns false, nothing else
        // happens.
        if (!LoginUtil.requireLogin(this)) {
            return;
        }

        if (parkEvent == null) {
            return;
        }

        Intent intent = new Intent(this, ParkRatingActivity.class);
        if (colorSet != null && colorSet.isHighlighted()) {
            intent.putExtra("parkContent", colorSet);
        }
        // The Event rating type and the loaded event are passed as extras for ParkRatingActivity.
        intent.putExtra("ratingType", ParkRatingActivity.RatingType.Event);
        intent.putExtra("ratingObject", parkEvent);
        startActivity(intent);
    }

    public void onShowOnMapClick(View view) {
        Intent intent = new Intent(this, MapsActivity.class);
        if (colorSet != null && colorSet.isHighlighted()) {
            intent.putExtra("parkContent", colorSet);
        }
        // The map receives the park's coordinates as "lat" and "lng".
        intent.putExtra("lat", parkEvent.getParkLat());
        intent.putExtra("lng", parkEvent.getParkLng());
        startActivity(intent);
    }

    /**
     * Builds one rating row: the rating's title, scaled between 12 and 18, followed by five star
     * images.
     */
    private View buildRatingView(RatingContent rating) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ratingLayout = inflater.inflate(R.layout.linear_rating, null);
        TextView nameTextView = ratingLayout.findViewById(R.id.nameTextView);
        nameTextView.setText(rating.getTitle());
        ViewUtil.setScaleTextView(nameTextView, 12, 18);

        // Ordered from ratingImageView5 down to ratingImageView1, so stars are filled starting
        // with ratingImageView5.
        int[] ratingImages = {
            R.id.ratingImageView5,
            R.id.ratingImageView4,
            R.id.ratingImageView3,
            R.id.ratingImageView2,
            R.id.ratingImageView1
        };
        // Remaining rating in half-star steps
        int left = (int) (rating.getCount() * 2);

        // Each star uses up two half steps. With a count of 3.5, left starts at 7, and the stars
        // get full (7), full (5), full (3), half (1) and empty (-1). The int cast truncates, so
        // 3.7 also gives 7.
        for (int ratingImage : ratingImages) {
            String url = rating.getImageFull();
            // Exactly one half step left shows the half image; zero or less shows getImg() as the
            // empty star.
            if (left == 1) {
                url = rating.getImageHalf();
            }
            if (left <= 0) {
                url = rating.getImg();
            }
            cacheManager.load(url, ratingLayout.findViewById(ratingImage));

            left -= 2;
        }

        return ratingLayout;
    }

    private void applyEvent() {
        // Returns early while the event or the cache manager is missing.
        if (cacheManager == null || parkEvent == null) {
            return;
        }

        // Uses the park logo when the event has no image of its own.
        if (parkEvent.getImg() == null || parkEvent.getImg().isEmpty()) {
            cacheManager.load(parkEvent.getParkLogo(), eventLogoImageView);
        } else {
            cacheManager.load(parkEvent.getImg(), eventLogoImageView);
        }

        // The type icon is loaded only when the event has a type.
        if (parkEvent.getType() != null) {
            cacheManager.load(parkEvent.getType().getImg(), findViewById(R.id.kindOfEventImageView));
        }
        cacheManager.load(parkEvent.getParkLogo(), findViewById(R.id.parkImageView));

        // Hides the web button when there is no link, matching onShowOnWebClick, which ignores
        // such clicks.
        if (parkEvent.getLink() == null || parkEvent.getLink().isEmpty()) {
            findViewById(R.id.showOnWebButtonContainer).setVisibility(View.GONE);
        }

        LinearLayout ratingLayout = findViewById(R.id.ratingContainer);
        // Cleared first because applyEvent runs after every resume; otherwise rating rows would
        // pile up.
        ratingLayout.removeAllViews();
        // A rated event gets one row per rating. Otherwise a single row shows the "not rated yet"
        // text with all five star images hidden.
        if (parkEvent.isRate()) {
            for (RatingContent rating : parkEvent.getRating()) {
                ratingLayout.addView(buildRatingView(rating));
            }
        } else {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View ratingView = inflater.inflate(R.layout.linear_rating, null);

            TextView nameTextView = ratingView.findViewById(R.id.nameTextView);
            nameTextView.setText(R.string.event_not_rated_yet);
            nameTextView.setTextSize(16);
            ViewUtil.setScaleTextView(nameTextView, 12, 16);

            ratingView.findViewById(R.id.ratingImageView1).setVisibility(View.GONE);
            ratingView.findViewById(R.id.ratingImageView2).setVisibility(View.GONE);
            ratingView.findViewById(R.id.ratingImageView3).setVisibility(View.GONE);
            ratingView.findViewById(R.id.ratingImageView4).setVisibility(View.GONE);
            ratingView.findViewById(R.id.ratingImageView5).setVisibility(View.GONE);

            ratingLayout.addView(ratingView);
        }

        ((TextView) findViewById(R.id.infoTextView)).setText(parkEvent.getText());

        // One line per future day of the event
        final DateFormat dayFormat = new SimpleDateFormat(getString(R.string.park_event_date_format), Locale.getDefault());
        // Dates are formatted with the localized R.string.park_event_date_format pattern in the
        // default locale.
        StringBuilder dates = new StringBuilder();
        for (Date date : parkEvent.getFutureDates()) {
            // The separator goes before every entry except the first, so there is no trailing
            // break. For example, two dates give "d1" + line separator + "d2", and no future dates
            // give an empty text.
            if (dates.length() > 0) {
                dates.append(System.lineSeparator());
            }
            dates.append(dayFormat.format(date));
        }
        ((TextView) findViewById(R.id.datesTextView)).setText(dates.toString());
    }
}
