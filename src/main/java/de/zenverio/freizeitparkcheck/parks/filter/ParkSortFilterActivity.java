/*
 * Lets the user choose a park sort field, a sort direction and park filters in five sections
 * (type, suitability, weather, open state, country), then hands the choice back to the caller.
 * Candidate filters are derived once from the static PARKS list on a background thread and kept in
 * the static PARK_FILTER and PARK_FILTER_ACTIVE, then rendered on the UI thread as checkbox rows.
 * Each row's checkbox writes into its shared Filter object, so the active lists already hold the
 * selection when Done packs them into a FilterConfiguration with the picked sort. Reset re-enables
 * every filter and finishes with result code 3.
 */
package de.zenverio.freizeitparkcheck.parks.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import de.zenverio.freizeitparkcheck.api.result.park.ParkContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkForContent;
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

public class ParkSortFilterActivity extends AppCompatActivity
{
    public static List<ParkContent> PARKS = new ArrayList<>(); // all parks

    /**
     * One list per section in fixed index order: 0 type, 1 suitable, 2 weather, 3 open, 4 country,
     * and updateFilterList reads the same indices. Because it is static it survives between
     * activity instances and is rebuilt only while it or PARK_FILTER_ACTIVE is null.
     */
    public static List<List<FilterConfiguration.Filter>> PARK_FILTER = null; // all filter
    /**
     * Holds the Filter objects that the rows toggle and applyFilter returns.
     */
    public static List<List<FilterConfiguration.Filter>> PARK_FILTER_ACTIVE = null; // active filter

    private NumberPicker fieldPicker;
    private NumberPicker orderPicker;

    private LinearLayout typeFilterList;
    private LinearLayout suitableFilterList;
    private LinearLayout weatherFilterList;
    private LinearLayout openFilterList;
    private LinearLayout countryFilterList;

    private ParkColorSet colorSet;
    /**
     * Taken from the "sortEnabled" extra, which defaults to true. When it is false, the sort
     * layout is hidden, the pickers are never set up and no sort extras are returned.
     */
    private boolean sortEnabled = true;

    private ImageCacheManager cacheManager;

    /**
     * Applies the park's color set if it is highlighted
     */
    private void applyDesign()
    {
        // Restyling happens only for a highlighted color set, and the dark-mode check picks which
        // background color string is parsed for the filter list.
        if (colorSet != null && colorSet.isHighlighted())
        {
            DesignUtil.applyDesign(this, colorSet);
            View filterListView = findViewById(R.id.filterList);

            if (DesignUtil.isDarkModeEnabled(this))
                filterListView.setBackgroundColor(Color.parseColor(colorSet.getAppColorDarkBackground()));
            else
                filterListView.setBackgroundColor(Color.parseColor(colorSet.getAppColorBackground()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park_filter);
        cacheManager = new ImageCacheManager(this);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setTitle(R.string.filter);
        getSupportActionBar().setHomeButtonEnabled(true);

        CrownUtil.applyCrownIfPremium(this, findViewById(R.id.filterHeading), true, 20);

        typeFilterList = findViewById(R.id.filterTypeList);
        suitableFilterList = findViewById(R.id.filterSuitableList);
        weatherFilterList = findViewById(R.id.filterWeatherList);
        openFilterList = findViewById(R.id.filterOpenList);
        countryFilterList = findViewById(R.id.filterCountryList);
        fieldPicker = findViewById(R.id.sortPickerLeft);
        orderPicker = findViewById(R.id.sortPickerRight);

        sortEnabled = getIntent().getBooleanExtra("sortEnabled", true);

        if (!sortEnabled)
        {
            findViewById(R.id.sortLayout).setVisibility(View.GONE);
        }

        // prepareFilters runs off the main thread, and the rows are then built on the UI thread
        // because views may only be touched there.
        new Thread(() ->
        {
            prepareFilters();

            runOnUiThread(this::updateFilterList);
        }).start();

        if (sortEnabled)
        {
            preparePicker();
        }

        // This must be read before applyDesign, which otherwise sees null and skips the styling.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null)
        {
            colorSet = (ParkColorSet) getIntent().getExtras().getSerializable("parkContent");
        }

        applyDesign();
    }

    private void preparePicker()
    {
        // Positions index ParkSortField.all(): 0 ALPHABETICAL, 1 DISTANCE, 2 VISITORS, 3 RATING.
        // The order picker uses 0 for ascending and 1 for descending.
        fieldPicker.setWrapSelectorWheel(false);
        fieldPicker.setMinValue(0);
        fieldPicker.setMaxValue(ParkSortField.all().length - 1);
        fieldPicker.setValue(0);

        String[] displayNames = new String[ParkSortField.all().length];

        for (int i = 0; i < ParkSortField.all().length; i++)
        {
            displayNames[i] = getString(ParkSortField.all()[i].getLocalization());
        }

        fieldPicker.setDisplayedValues(displayNames);

        orderPicker.setWrapSelectorWheel(false);
        orderPicker.setMinValue(0);
        orderPicker.setMaxValue(1);
        orderPicker.setValue(0);
        orderPicker.setDisplayedValues(new String[] { getString(R.string.sort_order_ascending), getString(R.string.sort_order_descending) });

        if (getIntent().getExtras() == null)
            return;

        // A saved sort is restored only if a sortField extra exists. For example, RATING with no
        // sortAscending extra restores positions 3 and 0.
        ParkSortField savedSortField = (ParkSortField) getIntent().getExtras().getSerializable("sortField");

        if (savedSortField != null)
        {
            fieldPicker.setValue(ParkSortField.indexOf(savedSortField));

            boolean savedAsc = getIntent().getExtras().getBoolean("sortAscending", true);

            orderPicker.setValue(savedAsc ? 0 : 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.park_filter, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Home finishes without setResult, so the caller receives RESULT_CANCELED with no data.
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        else if (id == R.id.filterDone)
        {
            applyFilter();
            return true;
        }
        else if (id == R.id.filterReset)
        {
            resetFilter();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reset all filters
     */
    private void resetFilter()
    {
        // Reset goes back to position 0, ALPHABETICAL, in ascending order.
        fieldPicker.setValue(0);
        orderPicker.setValue(0);

        if (PARK_FILTER != null)
        {
            // Every filter is switched back on; the active filter becomes the same object as the
            // full filter list, so later toggles affect both.
            for (List<FilterConfiguration.Filter> filters : PARK_FILTER)
            {
                for (FilterConfiguration.Filter filter : filters)
                {
                    filter.setEnabled(true);
                }
            }
            PARK_FILTER_ACTIVE = PARK_FILTER;
            updateFilterList();
        }

        // Code 3 differs from RESULT_OK (-1) and RESULT_CANCELED (0) and comes with no intent, so
        // the caller can recognise a reset.
        setResult(3);
        finish();
    }

    private void showPremium()
    {
        if (!Settings.isPremium())
        {
            DialogUtil.createPremiumErrorDialog(this, getString(R.string.plus_only_function));
        }
    }

    /**
     * Finish activity and set data
     */
    private void applyFilter()
    {
        Intent returnIntent = new Intent();
        // The Filter objects in the active lists already carry the checkbox states, so no separate
        // collection step is needed.
        returnIntent.putExtra("filterConfig", new FilterConfiguration(PARK_FILTER_ACTIVE));

        if (sortEnabled)
        {
            // The picker value is the array index, so position 2 sends VISITORS. sortAscending is
            // true only for order position 0.
            returnIntent.putExtra("sortField", ParkSortField.all()[fieldPicker.getValue()]);
            returnIntent.putExtra("sortAscending", orderPicker.getValue() == 0);
        }

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void updateFilterList()
    {
        // This stays null when PARKS was null or empty, and in that case no rows are drawn.
        if (PARK_FILTER_ACTIVE == null)
            return;

        // add views
        fillLayout(typeFilterList, PARK_FILTER_ACTIVE.get(0));
        fillLayout(suitableFilterList, PARK_FILTER_ACTIVE.get(1));
        fillLayout(weatherFilterList, PARK_FILTER_ACTIVE.get(2));
        fillLayout(openFilterList, PARK_FILTER_ACTIVE.get(3));
        fillLayout(countryFilterList, PARK_FILTER_ACTIVE.get(4));
    }

    private void fillLayout(LinearLayout list, List<FilterConfiguration.Filter> filterList)
    {
        // Clearing first keeps repeated calls, such as the one after a reset, from stacking
        // duplicate rows.
        list.removeAllViews();

        for (FilterConfiguration.Filter filter : filterList)
        {
            list.addView(buildView(filter));
        }
    }

    /**
     * Creates a row view for the given filter
     *
     * @param filter the filter
     * @return view
     */
    private View buildView(FilterConfiguration.Filter filter)
    {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cell_filter_row, null);

        ImageView filterImageView = view.findViewById(R.id.filterImageView);
        CheckBox filterCheckBox = view.findViewById(R.id.filterCheckBox);
        TextView filterTextView = view.findViewById(R.id.filterTextView);

        // Toggling is premium-only: non-premium rows get a disabled checkbox and open the premium
        // dialog when tapped.
        if (Settings.isPremium())
        {
            view.setOnClickListener(v -> filterCheckBox.setChecked(!filterCheckBox.isChecked()));
            // This writes straight into the shared Filter, which is what makes the selection
            // visible to applyFilter.
            filterCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> filter.setEnabled(isChecked));
        }
        else
        {
            filterCheckBox.setEnabled(false);
            view.setOnClickListener(v -> showPremium());
        }

        filterTextView.setText(filter.getTitle());
        // The listener is already attached, so this initial setChecked fires it with the filter's
        // own state and leaves that state unchanged.
        filterCheckBox.setChecked(filter.isEnabled());
        // A nonzero drawable id, as used by the open and closed filters, shows a built-in icon.
        // Any other filter falls back to loading its image URL through the image cache.
        if(filter.getImageDrawable() != 0)
        {
            filterImageView.setImageResource(filter.getImageDrawable());
        }
        else
        {
            cacheManager.load(filter.getImageUrl(), filterImageView, 56);
        }
        return view;
    }

    /**
     * Fills the filter list to display (constant) values
     */
    private void prepareFilters()
    {
        // Runs on the background thread; it reads PARKS and string resources but creates no views.
        if (PARKS == null || PARKS.size() == 0)
            return;

        if (PARK_FILTER == null || PARK_FILTER_ACTIVE == null)
        {
            // Sets merge parks that share a type, weather, country or suitability entry into one
            // row, as judged by Filter's equals and hashCode.
            Set<FilterConfiguration.Filter> type = new HashSet<>();
            Set<FilterConfiguration.Filter> suitable = new HashSet<>();
            Set<FilterConfiguration.Filter> weather = new HashSet<>();
            Set<FilterConfiguration.Filter> country = new HashSet<>();
            List<FilterConfiguration.Filter> open = new ArrayList<>();

            for (ParkContent content : PARKS)
            {
                type.add(new FilterConfiguration.Filter(content.getType().getId(), content.getType().getTitle(), content.getType().getImg()));
                weather.add(new FilterConfiguration.Filter(content.getWeather().getId(), content.getWeather().getTitle(), content.getWeather().getImg()));
                country.add(new FilterConfiguration.Filter(content.getCountry().getId(), content.getCountry().getTitle(), content.getCountry().getImg()));

                // Unlike the other categories, a park can list several suitability entries, and
                // each of them becomes a candidate filter.
                for (ParkForContent suitableContent : content.getForPark())
                {
                    suitable.add(new FilterConfiguration.Filter(suitableContent.getId(), suitableContent.getTitle(), suitableContent.getImg()));
                }
            }

            // The open-state filters are fixed: id 0 for open and id 1 for closed.
            FilterConfiguration.Filter opened = new FilterConfiguration.Filter(0L, getString(R.string.open), R.drawable.ic_gate_open);
            FilterConfiguration.Filter closed = new FilterConfiguration.Filter(1L, getString(R.string.closed), R.drawable.ic_gate_closed);

            open.add(opened);
            open.add(closed);

            List<List<FilterConfiguration.Filter>> filterList = new ArrayList<>();

            filterList.add(new ArrayList<>(type));
            filterList.add(new ArrayList<>(suitable));
            filterList.add(new ArrayList<>(weather));
            filterList.add(new ArrayList<>(open));
            filterList.add(new ArrayList<>(country));

            // Index 3, the open section, is left unsorted so open stays ahead of closed. The other
            // sections use Filter's natural ordering.
            Collections.sort(filterList.get(0));
            Collections.sort(filterList.get(1));
            Collections.sort(filterList.get(2));
            Collections.sort(filterList.get(4));

            PARK_FILTER = filterList;

            if (PARK_FILTER_ACTIVE == null)
            {
                // Only the outer list is copied. The five section lists and their Filter objects
                // are shared with PARK_FILTER, so a toggle changes both.
                PARK_FILTER_ACTIVE = new ArrayList<>(PARK_FILTER);
            }
        }
    }
}
