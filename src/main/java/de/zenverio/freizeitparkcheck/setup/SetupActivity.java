/*
 * Runs a three-page first-start setup in a pager that the user cannot swipe. Each page fragment
 * calls pageNDone on this activity to move to the next page. The last page stores RUN_SETUP as the
 * long 0, starts MainActivity and finishes this activity.
 */
package de.zenverio.freizeitparkcheck.setup;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.main.MainActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.setup.fragments.SetupPage1Fragment;
import de.zenverio.freizeitparkcheck.setup.fragments.SetupPage2Fragment;
import de.zenverio.freizeitparkcheck.setup.fragments.SetupPage3Fragment;
import de.zenverio.freizeitparkcheck.transformer.ZoomOutPageTransformer;

public class SetupActivity extends AppCompatActivity {

    NonScrollViewPager mPager;
    PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        mPager = findViewById(R.id.pager);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // With swiping off, pages change only through the pageNDone calls made by the fragments'
        // buttons.
        mPager.setPagingEnabled(false);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
    }

    public void page1Done(){
        mPager.setCurrentItem(1, true);
    }

    public void page2Done(){
        mPager.setCurrentItem(2, true);
    }

    public void page3Done(){
        // Saved through the long overload, so it must be read back with the long getter; the
        // string getter would fall back to its default.
        Settings.getInstance().saveSettings(this, Settings.RUN_SETUP, 0L);
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes setup from the back stack, so pressing back in MainActivity does not
        // reopen it.
        finish();
    }


    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            // Only the visible page is moved to the resumed state; neighbouring pages stop at
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // After the activity is destroyed, an empty placeholder fragment is returned instead
            // of a setup page.
            if(isDestroyed()){
                return new Fragment();
            }
            switch (position){
                case 0:
                    return new SetupPage1Fragment();
                case 1:
                    return new SetupPage2Fragment();
                case 2:
                    return new SetupPage3Fragment();
            }
            // Unreachable while getCount returns 3, since positions stay within 0 to 2.
            return new Fragment();
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
