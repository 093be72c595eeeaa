/*
 * Shows one attraction as a pager page with its title, image, park logo and type and audience
 * icons, and opens AttractionDetailActivity when the page is tapped. newInstance stores the
 * attraction both in a field and in the argument bundle. When the framework recreates the fragment
 * through the empty constructor, the fields are null. onCreateView then reads the attraction back
 * from the arguments and builds its own ImageCacheManager.
 */
package de.zenverio.freizeitparkcheck.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.AttractionContent;
import de.zenverio.freizeitparkcheck.parks.attractions.AttractionDetailActivity;
import de.zenverio.freizeitparkcheck.util.DisplayUtil;
import de.zenverio.freizeitparkcheck.util.ViewUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

/**
 * Fragment that is responsible for a single page showing one attraction
 */
public class RandomAttractionPageFragment extends Fragment {

    private static final String ATTRACTION_CONTENT_KEY = "IMAGE_CONTENT_KEY";
    private AttractionContent attractionContent;
    private ImageCacheManager cacheManager;

    /**
     * The framework needs this public no-argument constructor to recreate the fragment; callers
     * use newInstance instead.
     */
    public RandomAttractionPageFragment() {

    }

    public static RandomAttractionPageFragment newInstance(AttractionContent attractionContent, ImageCacheManager cacheManager) {
        Bundle bundle = new Bundle();
        // The bundle copy lets the attraction survive recreation, which loses the field set below.
        bundle.putSerializable(ATTRACTION_CONTENT_KEY, attractionContent);

        RandomAttractionPageFragment pageFragment = new RandomAttractionPageFragment();
        pageFragment.attractionContent = attractionContent;
        pageFragment.cacheManager = cacheManager;
        pageFragment.setArguments(bundle);

        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The attraction is read back from the arguments only when the field is empty, as after
        // recreation.
        if (attractionContent == null && getArguments() != null)
            attractionContent = (AttractionContent) getArguments().getSerializable(ATTRACTION_CONTENT_KEY);

        ViewGroup result = (ViewGroup) inflater.inflate(R.layout.random_attraction_pager, container, false);
        ImageView imageView = result.findViewById(R.id.attractionImageView);
        ImageView parkLogo = result.findViewById(R.id.park_logo);
        ImageView typeImageView = result.findViewById(R.id.attractionTypeImageView);
        ImageView publikumImageView = result.findViewById(R.id.publikumImageType);

        TextView parkName = result.findViewById(R.id.parkName);

        // Without an attraction the page stays an unbound layout with no click handler.
        if (attractionContent == null)
            return result;

        parkName.setText(attractionContent.getTitle());
        ViewUtil.setScaleTextView(parkName, 12, 18);

        result.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), AttractionDetailActivity.class);
            intent.putExtra("attraction", attractionContent.getId());
            intent.putExtra("attractionName", attractionContent.getTitle());

            // getContext is null once the fragment is detached, so a late tap does nothing.
            if (getContext() != null)
                getContext().startActivity(intent);

        });

        if (attractionContent == null) {
            return result;
        }

        // After recreation the cache manager passed to newInstance is gone, so this page makes a
        // fresh one.
        if (cacheManager == null)
            cacheManager = new ImageCacheManager(getContext());

        // Each image is loaded with a size taken from its view's width passed through
        // DisplayUtil.dpToPx.
        cacheManager.load(attractionContent.getImage(), imageView, DisplayUtil.dpToPx(imageView.getWidth()));
        cacheManager.load(attractionContent.getParkImage(), parkLogo, DisplayUtil.dpToPx(parkLogo.getWidth()));
        cacheManager.load(attractionContent.getAttractionType(), typeImageView, DisplayUtil.dpToPx(typeImageView.getWidth()));
        cacheManager.load(attractionContent.getAttractionPublikum(), publikumImageView, DisplayUtil.dpToPx(publikumImageView.getWidth()));

        return result;
    }
}
