/*
 * Renders one highlighted park as a page: name, country and type images, rating, check-in mark,
 * user count and distance, tinted with colors from the park record. newInstance keeps the record
 * and the image cache in fields and also serializes the record into the arguments. A fragment the
 * system recreates can then restore the record in onCreateView, but not the cache, which is built
 * anew. A tap opens the park detail screen with the full record attached.
 */
package de.zenverio.freizeitparkcheck.parks;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.park.ParkContent;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.ViewUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.Locale;

public class PremiumParkPageFragment extends Fragment {

    private static final String PARK_CONTENT_KEY = "IMAGE_CONTENT_KEY";

    private ParkContent parkContent;
    private ImageCacheManager cacheManager;

    /**
     * Fields set here are lost when the system recreates the fragment through its no-argument
     * constructor; only the arguments bundle survives that.
     */
    public static PremiumParkPageFragment newInstance(ParkContent parkContent, ImageCacheManager cacheManager) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARK_CONTENT_KEY, parkContent);

        PremiumParkPageFragment premiumParkPageFragment = new PremiumParkPageFragment();
        premiumParkPageFragment.parkContent = parkContent;
        premiumParkPageFragment.cacheManager = cacheManager;
        premiumParkPageFragment.setArguments(bundle);
        return premiumParkPageFragment;
    }

    /**
     * Recolors a view's background with the park's background color and keeps its shape. mutate
     * gives this view its own drawable state, so other views sharing the same drawable keep their
     * color. Drawables of any other type keep their color but are still set back on the view.
     */
    private void updateDrawable(View v){
        Drawable mDrawable = v.getBackground().mutate();

        if(mDrawable instanceof ShapeDrawable){
            // cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable)mDrawable;
            shapeDrawable.getPaint().setColor(Color.parseColor(parkContent.getAppColorBackground()));
        }else if(mDrawable instanceof GradientDrawable){
            // cast to 'GradientDrawable'
            GradientDrawable gradientDrawable = (GradientDrawable)mDrawable;
            gradientDrawable.setColor(Color.parseColor(parkContent.getAppColorBackground()));
        }else if(mDrawable instanceof ColorDrawable){
            ColorDrawable colorDrawable = (ColorDrawable)mDrawable;
            colorDrawable.setColor(Color.parseColor(parkContent.getAppColorBackground()));
        }

        v.setBackground(mDrawable);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fields set by newInstance come first; the arguments bundle is the fallback after
        // recreation.
        if (parkContent == null && getArguments() != null) {
            parkContent = (ParkContent) getArguments().getSerializable(PARK_CONTENT_KEY);
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_premium_park, container, false);

        ImageView parkLogoImageView = rootView.findViewById(R.id.parkLogo);
        ImageView countryImageView = rootView.findViewById(R.id.countryLogo);
        ImageView parkTypeImageView = rootView.findViewById(R.id.parkTypeLogo);
        ImageView checkedImageView = rootView.findViewById(R.id.checked);
        RatingBar ratingBar = rootView.findViewById(R.id.ratingBar);
        View cell = rootView.findViewById(R.id.parkCell);
        TextView distanceTextView = rootView.findViewById(R.id.distanceTextView);
        TextView userInParkTextView = rootView.findViewById(R.id.parkUserCountTextView);
        TextView parkNameTextView = rootView.findViewById(R.id.parkName);
        ProgressBar progressBar = rootView.findViewById(R.id.progressBar);

        // Without a record, the inflated layout is returned empty, with no click listener and no
        // images.
        if (parkContent == null) {
            return rootView;
        }

        // Color.parseColor throws IllegalArgumentException on a string it cannot read, so the
        // record's color strings must use a format it accepts, such as "#RRGGBB".
        if(DesignUtil.isDarkModeEnabled(getContext())){
            cell.setBackgroundColor(Color.parseColor(parkContent.getAppColorDarkBackground()));
        }else{
            cell.setBackgroundColor(Color.parseColor(parkContent.getAppColorBackground()));
        }

        progressBar.setVisibility(View.VISIBLE);

        parkNameTextView.setText(parkContent.getTitle());
        parkNameTextView.setTextColor(Color.parseColor(parkContent.getAppColorTintHeader()));
        ViewUtil.setScaleTextView(parkNameTextView, 12, 18);

        progressBar.setBackgroundColor(Color.parseColor(parkContent.getAppColorTintHeader()));

        // INVISIBLE rather than GONE keeps the mark's space in the layout, so nearby views do not
        // shift.
        if (parkContent.isCheckIn()) {
            checkedImageView.setVisibility(View.VISIBLE);
        } else {
            checkedImageView.setVisibility(View.INVISIBLE);
        }

        ratingBar.setRating((float) parkContent.getTotalRate());
        userInParkTextView.setText(String.valueOf(parkContent.getUserCount()));

        // For highlighted parks, updateDrawable recolors the cell's current background drawable
        // with getAppColorBackground.
        if (parkContent.isHighlighted()) {
            updateDrawable(cell);
        }

        // Same rule as the park list: a zero in either stored coordinate means no known position;
        // otherwise meters are shown as kilometres with one decimal and a German comma.
        if (GeofencesService.LAST_LOCATION_LAT != 0 && GeofencesService.LAST_LOCATION_LON != 0) {
            distanceTextView.setText(String.format(Locale.GERMAN, "%.1f km", ((double) parkContent.getDistance() / 1000)).trim());
        } else {
            distanceTextView.setText("? km");
        }

        rootView.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), ParkDetailActivity.class);
            intent.putExtra("park", parkContent.getId());
            intent.putExtra("parkName", parkContent.getTitle());
            intent.putExtra("parkContent", parkContent);

            // getContext returns null once the fragment is detached, so a late tap starts nothing.
            if (getContext() != null) {
                getContext().startActivity(intent);
            }
        });

        // ----------- set images -------------

        if (parkContent == null) {
            return rootView;
        }

        // After recreation the cache handed to newInstance is gone, so a new one is built from the
        // current context.
        if (cacheManager == null) {
            cacheManager = new ImageCacheManager(getContext());
        }

        // The spinner is hidden when the logo load finishes, whether it succeeded or not.
        cacheManager.load(parkContent.getImgUrl(), parkLogoImageView, (success, imageData) -> progressBar.setVisibility(View.GONE));
        cacheManager.load(parkContent.getCountry().getImg(), countryImageView);
        cacheManager.load(parkContent.getType().getImg(), parkTypeImageView);

        return rootView;
    }
}
