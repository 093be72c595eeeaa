/*
 * Pages through images held in the static IMAGE_LIST, which callers fill before starting this
 * activity. Each page is a GalleryImagePageFragment built from one list entry and the shared
 * cacheManager. The "SELECTED_IMAGE" extra picks the starting page, and an optional ParkColorSet
 * under "parkContent" applies a park design when it is highlighted. IMAGE_LIST is cleared in
 * onDestroy unless instance state was saved, so an activity recreated after saving its state still
 * finds its images.
 */
package de.zenverio.freizeitparkcheck.gallery;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.ImageContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.transformer.ZoomOutPageTransformer;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class GalleryActivity extends FragmentActivity {
    /**
     * Static list shared with callers; it is replaced by an empty list in onDestroy unless
     * instance state was saved.
     */
    public static List<ImageContent> IMAGE_LIST = new ArrayList<>();

    private ImageCacheManager cacheManager;
    private ParkColorSet colorSet;

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            // With this behavior only the visible page is resumed, and off-screen pages stay at
            // most started.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // After destruction it returns an empty placeholder instead of reading IMAGE_LIST,
            // which onDestroy may already have emptied.
            if(isDestroyed()) {
                return new Fragment();
            } else {
                return GalleryImagePageFragment.newInstance(IMAGE_LIST.get(position), cacheManager);
            }
        }

        @Override
        public int getCount() {
            // The count is read live from the static list, so it follows whatever list the field
            // currently refers to.
            return IMAGE_LIST.size();
        }
    }

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next images.
     */
    ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    PagerAdapter mPagerAdapter;

    /**
     * Start page, 0 when no "SELECTED_IMAGE" extra is given.
     */
    int selected = 0;
    /**
     * Set once state is saved, telling onDestroy to keep IMAGE_LIST for the recreated activity.
     */
    boolean saveInstance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onBackPressed does not leave onCreate, so the setup below still runs, and the pager
        // reports zero pages for the empty list.
        if(IMAGE_LIST.size() <= 0) {
            this.onBackPressed();
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected = extras.getInt("SELECTED_IMAGE");
        }
        cacheManager = new ImageCacheManager(this);
        saveInstance = false;
        setContentView(R.layout.activity_gallery);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.pager);
        // The true argument reverses the pages' drawing order for the zoom-out transformer.
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // This must come after setAdapter; for example, SELECTED_IMAGE 3 opens the fourth image of
        // IMAGE_LIST.
        mPager.setCurrentItem(selected);

        if(extras != null && extras.getSerializable("parkContent") != null) {
            this.colorSet = (ParkColorSet) extras.getSerializable("parkContent");
        }

        applyDesign();
    }

    private void applyDesign() {
        // The design is applied only when a color set arrived and is marked highlighted; otherwise
        // the default theme stays.
        if(colorSet != null && colorSet.isHighlighted()) {
            DesignUtil.applyDesign(this, colorSet);
        }
    }

    @Override
    protected void onDestroy() {
        // When state was saved the list is kept, because a recreated instance will read it again.
        if(!saveInstance) {
            IMAGE_LIST = new ArrayList<>();
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@Nonnull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Once set, the flag stays true for this instance, so any later destroy of the same
        // instance keeps the list too.
        saveInstance = true;
    }
}
