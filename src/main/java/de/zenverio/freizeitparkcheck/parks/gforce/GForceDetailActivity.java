/*
 * Shows one recorded g-force measurement and lets its owner delete it. onCreate reads the optional
 * park color set and the gForceId from the intent, styles the screen, shows an indeterminate
 * progress bar and requests the values from GForceEndpoint. When a non-null body arrives,
 * updateView fills the labels, seat icons, avatar and park logo, and setupGraph plots averaged
 * total, vertical and lateral curves. The data field stays null until then, so the handlers that
 * open the user, park or attraction screens do nothing before it is set. Deleting goes through a
 * confirmation dialog, then the remove endpoint, and the activity closes on success.
 */
package de.zenverio.freizeitparkcheck.parks.gforce;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.GForceEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.result.gforce.GForceValue;
import de.zenverio.freizeitparkcheck.api.result.gforce.GForceValues;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.parks.ParkDetailActivity;
import de.zenverio.freizeitparkcheck.parks.attractions.AttractionDetailActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.user.UserProfileActivity;
import de.zenverio.freizeitparkcheck.util.CrownUtil;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.DialogUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GForceDetailActivity extends AppCompatActivity {

    /**
     * Upper bound used to pick the averaging step, so long recordings are thinned to roughly this
     * many points per curve.
     */
    private final static int MAX_SHOWN_DATA_POINTS = 400;
    /**
     * Downloaded measurement; null until onResponse delivers a body, and every reader after
     * onCreate depends on that.
     */
    private GForceValues data;
    /**
     * Id of the measurement to show and delete; -1 when the intent carries no "gForceId" extra.
     */
    private long gForceId;
    private ProgressBar progressBar;
    /**
     * Optional park styling from the "parkContent" extra; only used when it is highlighted.
     */
    private ParkColorSet colorSet;
    private ImageCacheManager cacheManager;

    /**
     * Restyles the screen only for a highlighted park color set, picking the dark or light
     * background to match the current mode. It calls findViewById, so it must run after
     * setContentView.
     */
    private void applyDesign() {
        if(colorSet == null || !colorSet.isHighlighted()) return;
        DesignUtil.applyDesign(this, colorSet);
        View topLayout = findViewById(R.id.contentLayout);
        if(DesignUtil.isDarkModeEnabled(this))
            topLayout.setBackgroundColor(Color.parseColor(colorSet.getAppColorDarkBackground()));
        else
            topLayout.setBackgroundColor(Color.parseColor(colorSet.getAppColorBackground()));
        DesignUtil.styleButtons((ViewGroup)topLayout, colorSet, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gforce_detail);
        setSupportActionBar(findViewById(R.id.toolbar));
        if(getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null)
            colorSet = (ParkColorSet) getIntent().getExtras().getSerializable("parkContent");
        applyDesign();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.gforce_details_title);
        // Read before downloadData, which sends this id to the endpoint.
        gForceId = getIntent().getLongExtra("gForceId", -1);
        cacheManager = new ImageCacheManager(this);
        setupProgressBar();
        downloadData();
    }

    private void setupProgressBar() {
        progressBar = findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    private void downloadData() {
        HttpClient.getHttpClient().create(GForceEndpoint.class)
                .getValues(gForceId)
                .enqueue(new Callback<GForceValues>() {
                    @Override
                    public void onResponse(Call<GForceValues> call, Response<GForceValues> response) {
                        // body() is null for an unsuccessful response, so that case, like a
                        // network failure, only hides the spinner and leaves the screen unfilled.
                        data = response.body();
                        hideProgressBar();
                        if(data == null)
                            return;
                        updateView();
                        setupGraph();
                    }

                    @Override
                    public void onFailure(Call<GForceValues> call, Throwable t) {
                        hideProgressBar();
                    }
                });
    }

    /**
     * Plots the three force curves against time, averaging each run of shrinkStep consecutive
     * samples into one point placed at the time of the run's last sample.
     */
    private void setupGraph() {
        GraphView graph = findViewById(R.id.g_force_graph);
        LineGraphSeries<DataPoint> totalSeries = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> verticalSeries = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> lateralSeries = new LineGraphSeries<>();
        // Seconds per sample, assuming the samples are spread evenly over the recording; e.g. 50 s
        // over 1000 samples gives 0.05 s.
        double timeStep = ((double)data.getDuration())/((double)data.getData().size());
        // Starts at 1 so that the first emission comes after exactly shrinkStep samples. With
        // shrinkStep 2, samples 0 and 1 are averaged at i = 1, the counter resets to 0 and is
        // incremented to 1, and samples 2 and 3 follow.
        int dataPointCount = 1;
        // average at least one sample per shown point
        int shrinkStep = Math.max(1, data.getData().size()/MAX_SHOWN_DATA_POINTS);

        double totalSum = 0;
        double verticalSum = 0;
        double lateralSum = 0;

        for(int i = 0; i < data.getData().size(); i++) {
            GForceValue value = data.getData().get(i);
            totalSum += value.getTotal();
            verticalSum += value.getVertical();
            lateralSum += value.getLateral();

            // Samples left over after the last complete run produce no point; e.g. 1001 samples
            // with step 2 plot only the first 1000.
            if(dataPointCount == shrinkStep) {
                dataPointCount = 0;
                // Each sum covers exactly shrinkStep samples here, so dividing by shrinkStep gives
                // their mean.
                DataPoint totalPoint = new DataPoint(i*timeStep, totalSum/shrinkStep);
                DataPoint verticalPoint = new DataPoint(i*timeStep, verticalSum/shrinkStep);
                DataPoint lateralPoint = new DataPoint(i*timeStep, lateralSum/shrinkStep);
                // GraphView's appendData keeps at most this many points in a series and drops the
                // oldest beyond it; the false argument stops the view from scrolling to the newest
                // point.
                int maxDataPoints = MAX_SHOWN_DATA_POINTS*shrinkStep+1;
                totalSeries.appendData(totalPoint,false, maxDataPoints);
                verticalSeries.appendData(verticalPoint, false, maxDataPoints);
                lateralSeries.appendData(lateralPoint,false, maxDataPoints);
                totalSum = 0;
                verticalSum = 0;
                lateralSum = 0;
            }

            ++dataPointCount;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        totalSeries.setTitle(getString(R.string.gesamt));
        totalSeries.setColor(Color.rgb(24, 189, 156));
        // Converts a 2 dp line width into pixels for the current screen density.
        totalSeries.setThickness((int) (2*metrics.density));
        verticalSeries.setTitle(getString(R.string.vertikal));
        verticalSeries.setColor(Color.BLUE);
        verticalSeries.setThickness((int) (2*metrics.density));
        lateralSeries.setTitle(getString(R.string.horizontal_lateral));
        lateralSeries.setColor(Color.RED);
        lateralSeries.setThickness((int) (2*metrics.density));

        graph.addSeries(totalSeries);
        graph.addSeries(verticalSeries);
        graph.addSeries(lateralSeries);

        graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.BOTH);
        // Fixes the x-axis to the whole recording, so it does not rescale to the points that were
        // plotted.
        graph.getViewport().setMaxX(data.getData().size()*timeStep);
        graph.getViewport().setMinX(0);
        // Symmetric y-range around zero, one whole G above the peak; e.g. a peak of 3.4 G gives 4,
        // so the axis runs from -4 to 4.
        int max = (int)(data.getMax()+1);
        graph.getViewport().setMaxY(max);
        graph.getViewport().setMinY(max*-1);
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setYAxisBoundsManual(true);
        graph.getLegendRenderer().setVisible(true);
        graph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.BOTTOM);
        graph.getLegendRenderer().setBackgroundColor(0x40000000);
        graph.getLegendRenderer().setTextColor(Color.WHITE);
        // Shrinks the legend text to three quarters of GraphView's default size.
        graph.getLegendRenderer().setTextSize(((int)(graph.getLegendRenderer().getTextSize()*0.75)));
    }

    /**
     * Fills every label from data. It is only called after onResponse has checked that data is
     * non-null.
     */
    private void updateView() {
        // Only the owner, whose id matches Settings.USER_ID, keeps the delete header and buttons.
        if(data.getUserID() != Settings.USER_ID) {

            // remove delete options for foreign users
            findViewById(R.id.delete_container_header).setVisibility(View.GONE);
            findViewById(R.id.delete_container_buttons).setVisibility(View.GONE);
        }

        TextView maxValueLabel = findViewById(R.id.max_force_value_label);
        maxValueLabel.setText(String.format(Locale.getDefault(), "%.4fG", data.getMax()));

        TextView avgValueLabel = findViewById(R.id.avg_force_value_label);
        avgValueLabel.setText(String.format(Locale.getDefault(), "%.4fG", data.getAvg()));

        TextView maxVerticalValueLabel = findViewById(R.id.max_vertical_force_value_label);
        maxVerticalValueLabel.setText(String.format(Locale.getDefault(), "%.4fG", data.getVerticalMax()));

        TextView minVerticalValueLabel = findViewById(R.id.min_vertical_force_value_label);
        minVerticalValueLabel.setText(String.format(Locale.getDefault(), "%.4fG", data.getVerticalMin()));

        ImageView frontSeat = findViewById(R.id.front_seat_image_view);
        ImageView middleSeat = findViewById(R.id.middle_seat_image_view);
        ImageView rearSeat = findViewById(R.id.rear_seat_image_view);
        // Seat 0, 1 or 2 highlights the front, middle or rear car; any other value leaves all
        // three unselected.
        frontSeat.setImageResource(data.getSeat() == 0 ?
                R.drawable.ic_roller_coaster_car_selected:
                R.drawable.ic_roller_coaster_car);
        middleSeat.setImageResource(data.getSeat() == 1 ?
                R.drawable.ic_roller_coaster_car_selected :
                R.drawable.ic_roller_coaster_car);
        rearSeat.setImageResource(data.getSeat() == 2 ?
                R.drawable.ic_roller_coaster_car_selected :
                R.drawable.ic_roller_coaster_car);

        TextView usernameLabel = findViewById(R.id.username_label);
        usernameLabel.setText(data.getUserName());
        CrownUtil.applyCrownIfPremium(this, usernameLabel, data.isPremium(), 16);
        CircleImageView imageView = findViewById(R.id.user_avatar_imageView);
        imageView.setBorderWidth(6);

        // The callback's own parameter is also called data and hides the field, so the field has
        // to be reached through this.data. The border color is set whether or not the avatar
        // loaded.
        cacheManager.load(data.getAvatar(), imageView,
                (success, data)-> {
                    imageView.setBorderColor(ContextCompat.getColor(GForceDetailActivity.this, this.data.getColorForGroup()));
                }, imageView.getWidth());

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMM yyyy", Locale.getDefault());
        TextView dateLabel = findViewById(R.id.date_value_label);
        // The timestamp is in seconds, so it is multiplied by 1000 to get the milliseconds that
        // Date expects.
        dateLabel.setText(dateFormat.format(new Date(data.getTime()*1000L)));

        SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
        // The duration is formatted as a time after the epoch, so it needs UTC to avoid a
        // time-zone shift; e.g. 95 s shows as "01:35".
        durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        TextView durationLabel = findViewById(R.id.duration_value_label);
        durationLabel.setText(durationFormat.format(new Date(data.getDuration()*1000L)));

        TextView parkNameLabel = findViewById(R.id.parkname_label);
        parkNameLabel.setText(data.getParkName());

        ImageView parkImageView = findViewById(R.id.parkloog_imageView);
        cacheManager.load(data.getParkLogoUrl(), parkImageView, parkImageView.getWidth());

        TextView attractionNameLabel = findViewById(R.id.attraction_name_label);
        attractionNameLabel.setText(data.getAttractionName());

        TextView attractionTypeLabel = findViewById(R.id.attraction_type_label);
        attractionTypeLabel.setText(data.getAttractionType());
    }

    /**
     * Asks for confirmation before deleting. If DialogUtil cannot build the dialog, nothing
     * happens.
     */
    public void onDeleteClick(View view) {
        Dialog dialog = DialogUtil.createDialog(
                this,
                getString(R.string.gforce_delete_warning),
                R.layout.layout_delete_image);
        if(dialog == null)
            return;

        Button noButton = dialog.findViewById(R.id.cancel_button);
        noButton.setOnClickListener((v) -> dialog.dismiss());

        Button yesButton = dialog.findViewById(R.id.ok_button);
        yesButton.setOnClickListener((v) -> {
            // The dialog is dismissed before the request starts, so the progress bar shown by
            // runDelete is visible.
            dialog.dismiss();
            runDelete();
        });

        dialog.show();
    }

    /**
     * Shows the spinner again and asks the server to remove this measurement. On success the
     * activity finishes; on an error response or a network failure it shows an error dialog and
     * stays open.
     */
    private void runDelete() {
        setupProgressBar();
        HttpClient.getHttpClient().create(GForceEndpoint.class)
                .remove(gForceId)
                .enqueue(new Callback<StatusResult>() {
                    @Override
                    public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                        if(response.isSuccessful())
                            finish();
                        else
                            DialogUtil.createDialog(GForceDetailActivity.this,
                                    getString(R.string.gforce_delete_error));
                    }

                    @Override
                    public void onFailure(Call<StatusResult> call, Throwable t) {
                        DialogUtil.createDialog(GForceDetailActivity.this,
                                getString(R.string.gforce_delete_error));
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; the event is still passed on to the
        // superclass.
        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the profile of the measurement's owner, passing both the id and the name.
     */
    public void onUserClick(View view) {
        if(data == null)
            return;
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("USER_ID", data.getUserID());
        intent.putExtra("USERNAME", data.getUserName());
        startActivity(intent);
    }

    public void onParkClick(View view) {
        if(data == null)
            return;
        Intent intent = new Intent(this, ParkDetailActivity.class);
        intent.putExtra("parkName", data.getParkName());
        intent.putExtra("park", data.getParkID());
        // Passes the park styling on under the same condition applyDesign uses, so the next screen
        // keeps the same look.
        if(colorSet != null && colorSet.isHighlighted()) {
            intent.putExtra("parkContent", colorSet);
        }
        startActivity(intent);
    }

    /**
     * Opens the measured attraction, forwarding the park styling just as onParkClick does.
     */
    public void onAttractionClick(View view) {
        if(data == null)
            return;
        Intent intent = new Intent(this, AttractionDetailActivity.class);
        intent.putExtra("attractionName", data.getAttractionName());
        intent.putExtra("attraction", data.getAttractionID());
        if(colorSet != null && colorSet.isHighlighted()) {
            intent.putExtra("parkContent", colorSet);
        }
        startActivity(intent);
    }
}
