/*
 * Shows a recorded g-force measurement held in the static message field, lets the user pick a seat
 * row, and then uploads or discards it. onCreate applies the optional park design, resets the seat
 * to none and shows a spinner. prepareData then computes the average, the maximum and the vertical
 * extremes on a worker thread, writes them back into the message and hands off to the UI thread,
 * where updateView fills the labels and seat icons and setupGraph plots downsampled curves.
 * onSeatClick records the chosen row in the same message, and onUploadClick refuses to send it
 * until a row is chosen, posts it with Retrofit and closes the screen on success.
 */
package de.zenverio.freizeitparkcheck.parks.gforce;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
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

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.GForceEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.message.GForceMessage;
import de.zenverio.freizeitparkcheck.api.message.GForceValueMessage;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.DialogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GForceUploadActivity extends AppCompatActivity {

    /**
     * Plotting target per curve: setupGraph averages size / 400 consecutive samples, at least one,
     * into each plotted point.
     */
    private static final int MAX_SHOWN_DATA_POINTS = 400;
    /**
     * Must hold the recording (force samples, duration, timestamp) before onCreate runs, since
     * onCreate, prepareData and the upload all read and write it without a null check.
     */
    public static GForceMessage message;
    private long parkId;
    /**
     * Park styling passed as the "parkContent" extra; it stays null when absent, and then the
     * default theme is kept.
     */
    private ParkColorSet colorSet;
    /**
     * Single spinner, shown while statistics are computed and again while an upload is in flight.
     */
    private ProgressBar progressBar;

    public GForceUploadActivity() {
        parkId = -1;
    }

    /**
     * Recolours the toolbar, background and buttons only for highlighted parks; the background is
     * taken from the dark or light variant to match the current night mode, and Color.parseColor
     * throws if the stored string is not a valid colour.
     */
    private void applyDesign() {
        if (colorSet != null && colorSet.isHighlighted()) {
            DesignUtil.applyDesign(this, colorSet);
            View layout = findViewById(R.id.contentLayout);
            if (DesignUtil.isDarkModeEnabled(this)) {
                layout.setBackgroundColor(Color.parseColor(colorSet.getAppColorDarkBackground()));
            } else {
                layout.setBackgroundColor(Color.parseColor(colorSet.getAppColorBackground()));
            }
            DesignUtil.styleButtons((ViewGroup) layout, colorSet, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gforce_upload);

        setSupportActionBar(findViewById(R.id.toolbar));

        // Both checks are needed: extras are null when the activity is started without any, and
        // getSerializable returns null for a missing key.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null) {
            colorSet = (ParkColorSet) getIntent().getExtras().getSerializable("parkContent");
        }

        applyDesign();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.messung_hochladen);

        parkId = getIntent().getLongExtra("parkId", -1);
        // Start with no seat chosen so the -1 check in onUploadClick forces a choice, even if the
        // shared message already carries a seat value.
        message.setSeat(-1);
        // The spinner is shown first and hidden by prepareData once the statistics exist;
        // updateView and setupGraph read those values, so they run only from that callback.
        setupProgressBar();
        prepareData();
    }

    private void setupProgressBar() {
        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    private void prepareData() {
        // Runs on a plain thread so long sample lists do not block the UI; all view work is posted
        // back with runOnUiThread because views may only be touched on the main thread.
        new Thread(() -> {
            double avg = 0;
            double maxForceValue = Double.MIN_VALUE;
            // The vertical bounds start at opposite ends of the double range so the first sample
            // replaces both; with an empty list they keep these start values, and avg below
            // becomes 0.0 / 0 = NaN.
            double minVertical = Double.MAX_VALUE;
            double maxVertical = -Double.MAX_VALUE;

            for (int i = 0; i < message.getForce().size(); i++) {
                GForceValueMessage value = message.getForce().get(i);
                avg += value.getTotal();
                if (maxForceValue < value.getTotal()) {
                    maxForceValue = value.getTotal();
                }
                if (maxVertical < value.getVertical()) {
                    maxVertical = value.getVertical();
                }
                if (minVertical > value.getVertical()) {
                    minVertical = value.getVertical();
                }
            }
            // Mean of the total force, e.g. totals 1.0, 2.0 and 3.0 sum to 6.0 and give 2.0.
            avg /= message.getForce().size();
            message.setAvg(avg);
            message.setMax(maxForceValue);
            message.setVerticalMax(maxVertical);
            message.setVerticalMin(minVertical);

            runOnUiThread(() -> {
                hideProgressBar();
                updateView();
                setupGraph();
            });
        }).start();
    }

    private void setupGraph() {
        GraphView graph = findViewById(R.id.g_force_graph);
        LineGraphSeries<DataPoint> forceSeries = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> verticalSeries = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> lateralSeries = new LineGraphSeries<>();

        // Seconds per sample, assuming even spacing over the recording: duration is in seconds
        // (updateView multiplies it by 1000 for a Date), so 60 s over 1200 samples gives 0.05 s.
        double timePerMessage = message.getDuration() / (double) message.getForce().size();

        // Integer division sets the window: 1000 samples give steps = 1000 / 400 = 2, so 500
        // points are plotted; below 800 samples steps is 1 and every sample is plotted.
        int maximumDataPoints = MAX_SHOWN_DATA_POINTS;
        // number of samples averaged into one shown data point
        int steps = Math.max(1, message.getForce().size() / maximumDataPoints);

        double forceSum = 0;
        double verticalSum = 0;
        double lateralSum = 0;
        long count = 0;
        // Accumulates samples into a window and emits one averaged point per curve each time count
        // reaches steps; leftover samples after the last full window are never plotted, e.g. the
        // 1001st of 1001 samples when steps is 2.
        for (int i = 0; i < message.getForce().size(); i++) {
            GForceValueMessage forceValue = message.getForce().get(i);
            forceSum += forceValue.getTotal();
            verticalSum += forceValue.getVertical();
            lateralSum += forceValue.getLateral();
            count++;
            if (count == steps) {
                // The point sits at the time of the window's last sample, so with steps 2 and 0.05
                // s per sample the first point is at i = 1, x = 0.05 s.
                double time = i * timePerMessage;
                DataPoint forcePoint = new DataPoint(time, forceSum / count);
                DataPoint verticalPoint = new DataPoint(time, verticalSum / count);
                DataPoint lateralPoint = new DataPoint(time, lateralSum / count);
                // false for scrollToEnd keeps the viewport where it is, since the axis bounds are
                // set manually below.
                forceSeries.appendData(forcePoint, false, steps * maximumDataPoints + 1);
                verticalSeries.appendData(verticalPoint, false, steps * maximumDataPoints + 1);
                lateralSeries.appendData(lateralPoint, false, steps * maximumDataPoints + 1);
                // Resetting count together with the sums starts the next window empty; without it
                // the averages would mix windows.
                count = 0;
                forceSum = 0;
                verticalSum = 0;
                lateralSum = 0;
            }
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        forceSeries.setTitle(getString(R.string.gesamt));
        forceSeries.setColor(0xFF18BD9C);
        // Line width of 2 dp converted to pixels with the screen density, e.g. 6 px at density
        // 3.0.
        forceSeries.setThickness((int) (2 * metrics.density));

        verticalSeries.setTitle(getString(R.string.vertikal));
        verticalSeries.setColor(0xFF0000FF);
        verticalSeries.setThickness((int) (2 * metrics.density));

        lateralSeries.setTitle(getString(R.string.horizontal_lateral));
        lateralSeries.setColor(0xFFFF0000);
        lateralSeries.setThickness((int) (2 * metrics.density));

        graph.addSeries(forceSeries);
        graph.addSeries(verticalSeries);
        graph.addSeries(lateralSeries);
        graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.BOTH);
        // The x axis spans the whole recording, as size * timePerMessage equals the duration in
        // seconds.
        graph.getViewport().setMaxX(message.getForce().size() * timePerMessage);
        graph.getViewport().setMinX(0);
        // The y range is symmetric around zero and derived from the overall maximum by truncation:
        // a max of 3.7 gives (int) 4.7 = 4, so the axis runs from -4 to 4.
        int maxValue = (int) (message.getMax() + 1);
        graph.getViewport().setMaxY(maxValue);
        graph.getViewport().setMinY(maxValue * -1);
        // Manual bounds make GraphView keep the ranges above instead of fitting them to the data.
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setYAxisBoundsManual(true);
        graph.getLegendRenderer().setVisible(true);
        graph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.BOTTOM);
        graph.getLegendRenderer().setBackgroundColor(0x40000000);
        graph.getLegendRenderer().setTextColor(0xFFFFFFFF);
        // Shrinks the legend text to three quarters of the library default.
        graph.getLegendRenderer().setTextSize((int) (graph.getLegendRenderer().getTextSize() * 0.75));
    }

    /**
     * Maps the clicked car image to a seat index (front 0, middle 1, rear 2) and stores it in
     * message; a view that is none of the three leaves the seat unchanged. All three icons are
     * then redrawn so only the chosen one shows the selected drawable.
     */
    @SuppressWarnings("unused")
    public void onSeatClick(View view) {
        ImageView front = findViewById(R.id.front_seat_image_view);
        ImageView middle = findViewById(R.id.middle_seat_image_view);
        ImageView rear = findViewById(R.id.rear_seat_image_view);
        ImageView target = (ImageView) view;
        if (target.equals(front)) {
            message.setSeat(0);
        }
        if (target.equals(middle)) {
            message.setSeat(1);
        }
        if (target.equals(rear)) {
            message.setSeat(2);
        }
        front.setImageResource((message.getSeat() == 0) ? R.drawable.ic_roller_coaster_car_selected : R.drawable.ic_roller_coaster_car);
        middle.setImageResource((message.getSeat() == 1) ? R.drawable.ic_roller_coaster_car_selected : R.drawable.ic_roller_coaster_car);
        rear.setImageResource((message.getSeat() == 2) ? R.drawable.ic_roller_coaster_car_selected : R.drawable.ic_roller_coaster_car);
    }

    /**
     * Fills the summary labels from the statistics stored by prepareData and wires the seat images
     * to onSeatClick, so it must run after that calculation.
     */
    private void updateView() {
        TextView lblForceValue = findViewById(R.id.max_force_value_label);
        // Values show four decimals and a G suffix in the device locale, e.g. 2.5 becomes 2.5000G,
        // or 2,5000G in a German locale.
        lblForceValue.setText(String.format(Locale.getDefault(), "%.4fG", message.getMax()));
        lblForceValue = findViewById(R.id.avg_force_value_label);
        lblForceValue.setText(String.format(Locale.getDefault(), "%.4fG", message.getAvg()));
        lblForceValue = findViewById(R.id.max_vertical_force_value_label);
        lblForceValue.setText(String.format(Locale.getDefault(), "%.4fG", message.getVerticalMax()));
        lblForceValue = findViewById(R.id.min_vertical_force_value_label);
        lblForceValue.setText(String.format(Locale.getDefault(), "%.4fG", message.getVerticalMin()));

        ImageView front = findViewById(R.id.front_seat_image_view);
        ImageView middle = findViewById(R.id.middle_seat_image_view);
        ImageView rear = findViewById(R.id.rear_seat_image_view);
        front.setOnClickListener(this::onSeatClick);
        middle.setOnClickListener(this::onSeatClick);
        rear.setOnClickListener(this::onSeatClick);
        // Icons are also drawn here so the first display matches the seat in message, which
        // onCreate sets to -1, leaving all three unselected.
        front.setImageResource((message.getSeat() == 0) ? R.drawable.ic_roller_coaster_car_selected : R.drawable.ic_roller_coaster_car);
        middle.setImageResource((message.getSeat() == 1) ? R.drawable.ic_roller_coaster_car_selected : R.drawable.ic_roller_coaster_car);
        rear.setImageResource((message.getSeat() == 2) ? R.drawable.ic_roller_coaster_car_selected : R.drawable.ic_roller_coaster_car);

        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd. MMM yyyy", Locale.getDefault());
        TextView lblDate = findViewById(R.id.date_value_label);
        // The timestamp goes straight into Date, so it is read as epoch milliseconds, unlike the
        // duration below, which is in seconds.
        lblDate.setText(dateFormatter.format(new Date(message.getTimestamp())));

        SimpleDateFormat durationFormatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
        // The duration is formatted as a clock time counted from the epoch, so UTC keeps the local
        // offset out of it: 75 s shows as 01:15, and because mm is minute of hour, 3700 s shows as
        // 01:40.
        durationFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        TextView lblDuration = findViewById(R.id.duration_value_label);
        lblDuration.setText(durationFormatter.format(new Date(message.getDuration() * 1000L)));

        TextView lblName = findViewById(R.id.attraction_name_label);
        lblName.setText(getIntent().getStringExtra("attractionName"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes the screen without uploading.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the message only once a seat is chosen; otherwise it shows an error dialog and
     * returns.
     */
    @SuppressWarnings("unused")
    public void onUploadClick(View view) {
        if (message.getSeat() == -1) {
            final String title = getString(R.string.gforce_select_seat_error);
            DialogUtil.createDialog(this, title);
            return;
        }

        final Button uploadButton = (Button) view;
        // Disabled while the request runs so repeated taps cannot send the measurement twice;
        // every outcome other than success re-enables it.
        uploadButton.setEnabled(false);
        Call<StatusResult> call = HttpClient.getHttpClient().create(GForceEndpoint.class).add(message);

        // Reuses setupProgressBar to show the spinner again, since prepareData has hidden it.
        setupProgressBar();
        // Retrofit delivers these callbacks on the Android main thread, so views are updated
        // directly.
        call.enqueue(new Callback<StatusResult>() {
            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                hideProgressBar();

                // An HTTP error status shows an upload error dialog and allows a retry; a 2xx
                // status closes the activity.
                if (!response.isSuccessful()) {
                    final String title = getString(R.string.gforce_upload_error);
                    DialogUtil.createDialog(GForceUploadActivity.this, title);
                    uploadButton.setEnabled(true);
                } else {
                    finish();
                }
            }

            // Network or conversion failures only hide the spinner and re-enable the button,
            // without a dialog.
            @Override
            public void onFailure(Call<StatusResult> call, Throwable t) {
                hideProgressBar();
                uploadButton.setEnabled(true);
            }
        });
    }

    /**
     * Asks for confirmation: confirming closes the activity without calling the upload endpoint,
     * while cancelling just dismisses the dialog.
     */
    @SuppressWarnings("unused")
    public void onDeleteClick(View view) {
        final String title = getString(R.string.gforce_delete_question);
        Dialog dialog = DialogUtil.createDialog(this, title, R.layout.layout_delete_image);
        // createDialog can return null, and then nothing is shown and the activity stays open.
        if (dialog == null) {
            return;
        }

        dialog.findViewById(R.id.cancel_button).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.ok_button).setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });

        dialog.show();
    }
}
