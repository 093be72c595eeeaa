/*
 * Shows the details of one park show. It reads the show id, title and an optional color set from
 * the starting intent, loads the show from the park endpoint, and fills the layout once a response
 * body arrives. fetchParkShow runs from both onCreate and onResume. Each successful response
 * replaces parkShow and colorSet, then calls applyShow before applyDesign. The content layout
 * stays invisible until the first such response. Click handlers open the web link, park details,
 * rating screen, map or a calendar entry, and pass the color set on under the same "parkContent"
 * key that onCreate reads.
 */
package de.zenverio.freizeitparkcheck.parks.shows;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.api.result.park.ParkShowDetailContent;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nullable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ParkShowDetailActivity extends AppCompatActivity {
    /**
     * Shared by applyShow and buildRatingView for every image load; created in onCreate before any
     * fetch can finish.
     */
    private ImageCacheManager cacheManager;
    /**
     * Last show received from the server; it is null until the first successful response, which is
     * why the web and rating handlers check it.
     */
    private ParkShowDetailContent parkShow;
    /**
     * Starts as the intent's color set and is then replaced by the fetched show itself, which is a
     * ParkColorSet. Styling and forwarded extras use it only when isHighlighted is true.
     */
    private ParkColorSet colorSet;
    private LinearLayout contentLayout;
    private ImageView showLogoImageView;

    /**
     * A missing or non-highlighted color set leaves the default theme untouched. Otherwise the
     * content background comes from the dark or light color string, and Color.parseColor throws on
     * a string it cannot read.
     */
    private void applyDesign() {
        if (colorSet == null || !colorSet.isHighlighted()) {
            return;
        }

        DesignUtil.applyDesign(this, colorSet);

        View view = findViewById(R.id.contentLayout);
        if (DesignUtil.isDarkModeEnabled(this)) {
            view.setBackgroundColor(Color.parseColor(colorSet.getAppColorDarkBackground()));
        } else {
            view.setBackgroundColor(Color.parseColor(colorSet.getAppColorBackground()));
        }

        DesignUtil.styleButtons((ViewGroup) view, colorSet, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cacheManager = new ImageCacheManager(this);
        setContentView(R.layout.activity_show);
        setSupportActionBar(findViewById(R.id.toolbar));
        contentLayout = findViewById(R.id.contentLayout);
        showLogoImageView = findViewById(R.id.showLogoImageView);

        // Kept hidden until fetchParkShow gets a body, so the empty layout is never shown;
        // INVISIBLE still keeps its space in the layout.
        contentLayout.setVisibility(View.INVISIBLE);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The title comes from the list row's extra, so it is shown before the request finishes.
        getSupportActionBar().setTitle(getIntent().getStringExtra("showName"));

        // Only a caller with a highlighted park puts a color set here; without one, applyDesign
        // returns at once.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null) {
            colorSet = (ParkColorSet) getIntent().getExtras().getSerializable("parkContent");
        }

        applyDesign();

        fetchParkShow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so a first start sends two requests. Returning from the
        // rating or any other screen reloads the show, and applyShow clears its containers so rows
        // are not doubled.
        fetchParkShow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void fetchParkShow() {
        // -1 is the default, meaning no "show" extra was given; then no request is made and the
        // layout stays hidden.
        if (getIntent().getLongExtra("show", -1) == -1) {
            return;
        }

        long showId = getIntent().getLongExtra("show", -1);

        ParkEndpoint endpoint = HttpClient.getHttpClient().create(ParkEndpoint.class);
        Call<ParkShowDetailContent> call = endpoint.getParkShow(showId);
        // Retrofit delivers these callbacks on the Android main thread, so views are touched
        // directly.
        call.enqueue(new Callback<ParkShowDetailContent>() {
            @Override
            public void onResponse(@Nullable Call<ParkShowDetailContent> call, @Nullable Response<ParkShowDetailContent> response) {
                if (response != null && response.body() != null) {
                    parkShow = response.body();
                    // The show object carries the park colors itself, so it overrides the color
                    // set from the intent.
                    colorSet = parkShow;
                    // applyShow runs first so the views it adds already exist when applyDesign
                    // styles the buttons under the content layout.
                    applyShow();
                    applyDesign();

                    contentLayout.setVisibility(View.VISIBLE);
                }
            }

            // A failed request changes nothing; if no response has arrived yet the content stays
            // hidden.
            @Override
            public void onFailure(@Nullable Call<ParkShowDetailContent> call, @Nullable Throwable t) {
            }
        });
    }

    public void onShowOnWebClick(View view) {
        // Does nothing until a show with a non-empty link is loaded.
        if (parkShow != null && parkShow.getLink() != null && !parkShow.getLink().isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parkShow.getLink()));
            startActivity(intent);
        }
    }

    public void onParkClick(View view) {
        Intent intent = new Intent(this, ParkDetailActivity.class);
        intent.putExtra("parkName", parkShow.getParkTitle());
        intent.putExtra("park", parkShow.getParkID());
        // The color set is forwarded only when highlighted, which is the same rule onCreate relies
        // on when it reads "parkContent".
        if (colorSet != null && colorSet.isHighlighted()) {
            intent.putExtra("parkContent", colorSet);
        }
        startActivity(intent);
    }

    public void onRateShowClick(View view) {
        // The login check comes first; when requireLogin returns false the rating screen is not
        // opened.
        if (!LoginUtil.requireLogin(this)) {
            return;
        }

        if (parkShow == null) {
            return;
        }

        Intent intent = new Intent(this, ParkRatingActivity.class);
        if (colorSet != null && colorSet.isHighlighted()) {
            intent.putExtra("parkContent", colorSet);
        }
        intent.putExtra("ratingType", ParkRatingActivity.RatingType.Show);
        // The whole show is sent as the object to rate, tagged with RatingType.Show.
        intent.putExtra("ratingObject", parkShow);
        startActivity(intent);
    }

    /**
     * Builds one rating row: the rating title plus five star images, each loaded from the rating's
     * full or half image URL or from getImg.
     */
    private View buildRatingView(RatingContent rating) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ratingLayout = inflater.inflate(R.layout.linear_rating, null);
        TextView nameTextView = ratingLayout.findViewById(R.id.nameTextView);
        nameTextView.setText(rating.getTitle());
        ViewUtil.setScaleTextView(nameTextView, 12, 18);

        // The list is ordered so that ratingImageView5 receives the first star; each pass uses up
        // two half steps.
        int[] ratingImages = {
            R.id.ratingImageView5,
            R.id.ratingImageView4,
            R.id.ratingImageView3,
            R.id.ratingImageView2,
            R.id.ratingImageView1
        };
        // Remaining rating in half-star steps
        int left = (int) (rating.getCount() * 2);

        // Example: a count of 3.5 gives left 7. That yields three full images (at 7, 5 and 3), a
        // half image at 1, and getImg at -1. The int cast truncates, so 3.4 gives 6 and no half
        // image.
        for (int ratingImage : ratingImages) {
            String url = rating.getImageFull();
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

    private void applyShow() {
        // Returns early if no show is loaded or the cache manager is missing.
        if (cacheManager == null || parkShow == null) {
            return;
        }

        // A show without an image of its own shows the park logo instead.
        if (parkShow.getImg() == null || parkShow.getImg().isEmpty()) {
            cacheManager.load(parkShow.getParkLogo(), showLogoImageView);
        } else {
            cacheManager.load(parkShow.getImg(), showLogoImageView);
        }

        cacheManager.load(parkShow.getType().getImg(), findViewById(R.id.kindOfShowImageView));
        cacheManager.load(parkShow.getPublikum(), findViewById(R.id.targetImageView));
        cacheManager.load(parkShow.getParkLogo(), findViewById(R.id.parkImageView));

        // The duration in minutes is filled into the x_minutes string resource.
        String durationString = String.format(getString(R.string.x_minutes), String.valueOf(parkShow.getDuration()));
        ((TextView) findViewById(R.id.durationTextView)).setText(durationString);

        // The web button container is hidden when there is no link; onShowOnWebClick repeats the
        // same check.
        if (parkShow.getLink() == null || parkShow.getLink().isEmpty()) {
            findViewById(R.id.showOnWebButtonContainer).setVisibility(View.GONE);
        }

        LinearLayout ratingLayout = findViewById(R.id.ratingContainer);
        // applyShow runs after every successful fetch, so the old rating rows are removed before
        // new ones are added.
        ratingLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // isRate chooses between one row per rating and a single "not rated yet" row with all five
        // star views hidden.
        if (parkShow.isRate()) {
            for (RatingContent rating : parkShow.getRating()) {
                ratingLayout.addView(buildRatingView(rating));
            }
        } else {
            View ratingView = inflater.inflate(R.layout.linear_rating, null);

            TextView nameTextView = ratingView.findViewById(R.id.nameTextView);
            nameTextView.setText(R.string.show_not_rated_yet);
            nameTextView.setTextSize(16);
            ViewUtil.setScaleTextView(nameTextView, 12, 16);

            ratingView.findViewById(R.id.ratingImageView1).setVisibility(View.GONE);
            ratingView.findViewById(R.id.ratingImageView2).setVisibility(View.GONE);
            ratingView.findViewById(R.id.ratingImageView3).setVisibility(View.GONE);
            ratingView.findViewById(R.id.ratingImageView4).setVisibility(View.GONE);
            ratingView.findViewById(R.id.ratingImageView5).setVisibility(View.GONE);

            ratingLayout.addView(ratingView);
        }

        ((TextView) findViewById(R.id.infoTextView)).setText(parkShow.getText());

        // Build future times view and add to datesLayout
        LinearLayout datesLayout = findViewById(R.id.datesContainer);
        // Cleared for the same reason as the rating container, since the schedule is rebuilt on
        // each fetch.
        datesLayout.removeAllViews();

        // Both patterns come from string resources and are formatted in the device's default
        // locale.
        final DateFormat dayFormat = new SimpleDateFormat(getString(R.string.park_event_date_format), Locale.getDefault());
        final DateFormat timeFormat = new SimpleDateFormat(getString(R.string.show_time_date_pattern), Locale.getDefault());

        // One row per future date. getDateTimes is looked up with that same Date, and its list
        // supplies both the times shown in the row and the choices in the dialog.
        for (final Date date : parkShow.getFutureDates()) {
            View scheduleLayout = inflater.inflate(R.layout.linear_park_show, null);

            TextView dayTextView = scheduleLayout.findViewById(R.id.dateTextView);
            dayTextView.setText(dayFormat.format(date));

            // Null means no time has been added yet, so the first time gets no leading separator
            // and each later time starts on a new line.
            StringBuilder times = null;

            for (Date time : parkShow.getDateTimes().get(date)) {
                if (times == null) {
                    times = new StringBuilder(timeFormat.format(time));
                } else {
                    times.append(System.lineSeparator()).append(timeFormat.format(time));
                }
            }

            TextView timeTextView = scheduleLayout.findViewById(R.id.timeTextView);
            timeTextView.setText(times.toString());

            // Tapping a day lists its times. The chosen index picks the matching Date from the
            // same list, because showTimes was filled in list order.
            scheduleLayout.setOnClickListener(v -> {
                final String[] showTimes = new String[parkShow.getDateTimes().get(date).size()];

                int i = 0;

                for (Date datetime : parkShow.getDateTimes().get(date)) {
                    showTimes[i] = timeFormat.format(datetime);
                    i++;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ParkShowDetailActivity.this);
                builder.setTitle(R.string.pick_time);
                builder.setItems(showTimes, (dialog, which) -> addShow(date, parkShow.getDateTimes().get(date).get(which)));
                builder.show();
            });

            datesLayout.addView(scheduleLayout);
        }
    }

    /**
     * The date supplies the day, and the time supplies the time of day it was parsed and is listed
     * with, in the device's time zone.
     */
    private void addShow(Date date, Date time) {
        // ACTION_EDIT with the event MIME type asks a calendar app to open a new event prefilled
        // from these extras.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");

        Calendar calendarToUse = Calendar.getInstance();
        calendarToUse.setTime(date);
        // Hour and minute are set on a calendar that carries the park's time zone, and that zone
        // is also sent as EVENT_TIMEZONE.
        calendarToUse.setTimeZone(TimeZone.getTimeZone(parkShow.getTimezone()));
        // Reads time's local millis as an offset since midnight. Example: 52,200,000 ms gives hour
        // 14 and minute 30. An offset of 24 hours or more makes Calendar roll over into the next day.
        long millis = time.getTime() + TimeZone.getDefault().getOffset(time.getTime());
        calendarToUse.set(Calendar.HOUR_OF_DAY, (int) Math.floor(millis / 1000D / 60D / 60D));
        calendarToUse.set(Calendar.MINUTE, (int) ((millis / 1000 / 60) % 60));
        calendarToUse.set(Calendar.SECOND, 0);
        calendarToUse.set(Calendar.MILLISECOND, 0);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendarToUse.getTime().getTime());
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
        // Begin and end are epoch millis; the end adds the duration in minutes, for example 45
        // minutes adds 2,700,000 ms.
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendarToUse.getTime().getTime() + parkShow.getDuration() * 60 * 1000);
        intent.putExtra(CalendarContract.Events.TITLE, parkShow.getTitle());
        intent.putExtra(CalendarContract.Events.DESCRIPTION, parkShow.getText());
        intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, parkShow.getTimezone());
        // The park title is used as the event location.
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, parkShow.getParkTitle());
        startActivity(intent);
    }

    public void onShowOnMapClick(View view) {
        Intent intent = new Intent(this, MapsActivity.class);
        if (colorSet != null && colorSet.isHighlighted()) {
            intent.putExtra("parkContent", colorSet);
        }

        // When both map coordinates are 0 they count as unset, and the map opens at the park's
        // coordinates; a single zero coordinate is used as given.
        if (parkShow.getMapLat() == 0 && parkShow.getMapLng() == 0) {
            intent.putExtra("lat", parkShow.getParkLat());
            intent.putExtra("lng", parkShow.getParkLng());
        } else {
            intent.putExtra("lat", parkShow.getMapLat());
            intent.putExtra("lng", parkShow.getMapLng());
        }
        startActivity(intent);
    }
}
