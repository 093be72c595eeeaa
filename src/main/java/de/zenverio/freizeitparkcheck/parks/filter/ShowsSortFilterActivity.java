/*
 * Shows a filter-and-sort screen for park shows and hands the user's choice back to the calling
 * screen. The caller fills the static SHOWS list before starting it. prepareFilters turns SHOWS
 * into show-type options and two fixed date options, running on a background thread.
 * updateFilterList then draws them as checkbox rows on the UI thread. The static filter lists
 * outlive this screen, so a selection persists between visits. applyFilter returns the active
 * lists and, when enabled, the picked sort field and direction.
 */
package de.zenverio.freizeitparkcheck.parks.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.api.result.park.ParkShowContent;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.CrownUtil;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.DialogUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShowsSortFilterActivity extends AppCompatActivity {

    /**
     * Filled by the caller before this screen starts; prepareFilters derives the type options from
     * it and does nothing while it is null or empty.
     */
    public static List<ParkShowContent> SHOWS = new ArrayList<>();
    /**
     * All available options, built by prepareFilters: index 0 holds the show-type filters, index 1
     * the two date filters. Being static, it survives between openings of this screen, and the
     * options are rebuilt only when at least one of the two static lists is null.
     */
    public static List<List<FilterConfiguration.Filter>> SHOW_FILTER = null;
    /**
     * The lists the checkbox rows edit and applyFilter sends back, with the same two-slot layout
     * as SHOW_FILTER. prepareFilters only creates it while it is still null, so an earlier
     * selection is kept.
     */
    public static List<List<FilterConfiguration.Filter>> SHOW_FILTER_ACTIVE = null;

    private LinearLayout typeFilterList;
    private LinearLayout dateFilterList;
    private NumberPicker fieldPicker;
    private NumberPicker orderPicker;

    private ParkColorSet colorSet;

    /**
     * False hides the sort pickers and leaves the sort extras out of the result; read from the
     * intent extra of the same name, defaulting to true.
     */
    private boolean sortEnabled = true;

    private ImageCacheManager cacheManager;

    /**
     * Restyles only for a highlighted park color set; the filter list background then takes the
     * dark or light background color string, chosen by the current dark-mode state.
     */
    private void applyDesign() {
        if (colorSet != null && colorSet.isHighlighted()) {
            DesignUtil.applyDesign(this, colorSet);
            View contentLayout = findViewById(R.id.filterList);
            if (DesignUtil.isDarkModeEnabled(this)) {
                contentLayout.setBackgroundColor(Color.parseColor(colorSet.getAppColorDarkBackground()));
            } else {
                contentLayout.setBackgroundColor(Color.parseColor(colorSet.getAppColorBackground()));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_filter);

        cacheManager = new ImageCacheManager(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // get support action bar
        getSupportActionBar().setTitle(R.string.filter);
        getSupportActionBar().setHomeButtonEnabled(true);

        TextView heading = findViewById(R.id.filterHeading);
        CrownUtil.applyCrownIfPremium(this, heading, true, 20);

        typeFilterList = findViewById(R.id.filterTypeList);
        dateFilterList = findViewById(R.id.filterDateList);

        fieldPicker = findViewById(R.id.sortPickerLeft);
        orderPicker = findViewById(R.id.sortPickerRight);

        sortEnabled = getIntent().getBooleanExtra("sortEnabled", true);
        if (!sortEnabled) {
            View view = findViewById(R.id.sortLayout);
            view.setVisibility(View.GONE);
        }

        // Option building runs off the UI thread, and rows are created back on the UI thread only
        // after prepareFilters has stored the lists. If the filters already exist, prepareFilters
        // returns at once and the rows are still drawn.
        Thread runner = new Thread(() -> {
            prepareFilters();
            runOnUiThread(this::updateFilterList);
        });
        runner.start();

        if (sortEnabled) {
            preparePicker();
        }

        // colorSet is read after the background thread starts but before applyDesign, which needs
        // it.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null) {
            colorSet = (ParkColorSet) getIntent().getExtras().getSerializable("parkContent");
        }

        applyDesign();
    }

    private void preparePicker() {
        // prepare sort field picker
        fieldPicker.setWrapSelectorWheel(false);
        fieldPicker.setMinValue(0);
        // The field picker indexes EventSortField.all(), so with n fields it spans 0 to n-1, and
        // applyFilter maps the chosen index straight back into that array.
        fieldPicker.setMaxValue(EventSortField.all().length - 1);
        fieldPicker.setValue(0);

        String[] values = new String[EventSortField.all().length];
        for (int i = 0; i < EventSortField.all().length; i++) {
            EventSortField field = EventSortField.all()[i];
            values[i] = getString(field.getLocalization());
        }
        fieldPicker.setDisplayedValues(values);

        // prepare sort order picker
        orderPicker.setWrapSelectorWheel(false);
        orderPicker.setMinValue(0);
        // Index 0 means ascending and 1 descending; both the initial value below and applyFilter
        // rely on this mapping.
        orderPicker.setMaxValue(1);
        orderPicker.setValue(0);
        orderPicker.setDisplayedValues(new String[] {
                getString(R.string.sort_order_ascending),
                getString(R.string.sort_order_descending)
        });

        // Without extras, both pickers stay on index 0.
        if (getIntent().getExtras() == null) {
            return;
        }

        // set initial value
        EventSortField sortField = (EventSortField) getIntent().getExtras().getSerializable("sortField");
        if (sortField != null) {
            fieldPicker.setValue(EventSortField.indexOf(sortField));
            boolean sortOrder = getIntent().getExtras().getBoolean("sortAscending", true);
            orderPicker.setValue(!sortOrder ? 1 : 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.park_filter, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Leaving by the home button finishes without setResult, so the caller gets the default
        // RESULT_CANCELED and no filter data.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.filterDone) {
            applyFilter();
            return true;
        }
        if (id == R.id.filterReset) {
            resetFilter();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the pickers on field index 2 and ascending and makes the active filters the full option
     * set. It then redraws the rows and ends with result code 3 and no data intent, so the picker
     * values are not sent back.
     */
    private void resetFilter() {
        fieldPicker.setValue(2);
        orderPicker.setValue(0);
        if (SHOW_FILTER != null) {
            SHOW_FILTER_ACTIVE = SHOW_FILTER;
            updateFilterList();
        }

        setResult(3);
        finish();
    }

    /**
     * Opens the premium-only dialog for non-premium users and does nothing for premium users.
     */
    private void showPremium() {
        if (!Settings.isPremium()) {
            DialogUtil.createPremiumErrorDialog(this, getString(R.string.plus_only_function));
        }
    }

    /**
     * Packs the active filter lists into a FilterConfiguration. Only when sorting is shown does it
     * add the chosen field and direction, where order index 0 becomes sortAscending=true.
     */
    private void applyFilter() {
        Intent data = new Intent();
        data.putExtra("filterConfig", new FilterConfiguration(SHOW_FILTER_ACTIVE));

        if (sortEnabled) {
            data.putExtra("sortField", EventSortField.all()[fieldPicker.getValue()]);
            data.putExtra("sortAscending", orderPicker.getValue() == 0);
        }

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void updateFilterList() {
        // Nothing is drawn until prepareFilters has produced the active lists, which it skips when
        // SHOWS is empty.
        if (SHOW_FILTER_ACTIVE == null) {
            return;
        }

        fillLayout(typeFilterList, SHOW_FILTER_ACTIVE.get(0));
        fillLayout(dateFilterList, SHOW_FILTER_ACTIVE.get(1));
    }

    private void fillLayout(LinearLayout layout, List<FilterConfiguration.Filter> filterList) {
        // Clearing first lets this run again, as after a reset, without duplicating rows.
        layout.removeAllViews();

        for (FilterConfiguration.Filter filter : filterList) {
            View view = buildView(filter);
            layout.addView(view);
        }
    }

    private View buildView(FilterConfiguration.Filter filter) {
        // Each filter gets its own row, inflated without a parent and then attached by fillLayout.
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = vi.inflate(R.layout.cell_filter_row, null);

        ImageView imageView = rowView.findViewById(R.id.filterImageView);
        CheckBox checkBox = rowView.findViewById(R.id.filterCheckBox);
        TextView textView = rowView.findViewById(R.id.filterTextView);

        // Non-premium users can see the state but cannot change it: the checkbox is disabled and
        // tapping the row opens the premium dialog.
        if (!Settings.isPremium()) {
            checkBox.setEnabled(false);
            rowView.setOnClickListener(v -> {
                showPremium();
            });
        } else {
            // Tapping anywhere on the row toggles the checkbox, and the listener below then writes
            // the new state into the Filter.
            rowView.setOnClickListener(v -> {
                checkBox.setChecked(!checkBox.isChecked());
            });

            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The Filter objects belong to SHOW_FILTER_ACTIVE, so this change is what
                // applyFilter later sends back.
                filter.setEnabled(isChecked);
            });
        }

        textView.setText(filter.getTitle());
        // This runs after the listener is attached, so for premium users it writes the filter's
        // own state back into it, leaving it unchanged.
        checkBox.setChecked(filter.isEnabled());

        // a drawable id of 0 means the image has to be loaded from its url
        if (filter.getImageDrawable() != 0) {
            imageView.setImageResource(filter.getImageDrawable());
        } else {
            // Type filters built from shows carry an image URL, which is loaded through the cache
            // at size 56.
            cacheManager.load(filter.getImageUrl(), imageView, 56);
        }

        return rowView;
    }

    private void prepareFilters() {
        if (SHOWS == null || SHOWS.size() == 0
                || (SHOW_FILTER != null && SHOW_FILTER_ACTIVE != null)) {
            return;
        }

        // A set, so shows whose type filters compare equal yield a single option; e.g. five shows
        // of two types produce two type filters.
        Set<FilterConfiguration.Filter> typeFilter = new HashSet<>();
        List<FilterConfiguration.Filter> dateFilter = new ArrayList<>();

        // set type options
        for (ParkShowContent show : SHOWS) {
            typeFilter.add(new FilterConfiguration.Filter(show.getType().getId(),
                    show.getType().getTitle(),
                    show.getType().getImg()));
        }

        // The date options have fixed ids 0 and 1 and local drawables, so their rows never load an
        // image from a URL.
        FilterConfiguration.Filter dateToday = new FilterConfiguration.Filter(0L, getString(R.string.event_sort_today), R.drawable.ic_event_today);
        FilterConfiguration.Filter dateFuture = new FilterConfiguration.Filter(1L, getString(R.string.event_sort_future), R.drawable.ic_event);

        dateFilter.add(dateToday);
        dateFilter.add(dateFuture);

        List<List<FilterConfiguration.Filter>> filter = new ArrayList<>();
        filter.add(new ArrayList<>(typeFilter));
        filter.add(new ArrayList<>(dateFilter));

        // Only the type options are sorted, using Filter's natural order; the date options stay in
        // the order today, then future.
        Collections.sort(filter.get(0));

        SHOW_FILTER = filter;

        if (SHOW_FILTER_ACTIVE == null) {
            // A shallow copy: the outer list is new, but its two inner lists and their Filter
            // objects are the same ones as in SHOW_FILTER, so checkbox changes show in both.
            SHOW_FILTER_ACTIVE = new ArrayList<>(SHOW_FILTER);
        }
    }
}
