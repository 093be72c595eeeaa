/*
 * Base class for list fragments that can show an error overlay. Each view creation builds a new
 * image cache bound to the activity, for subclasses to pass to their adapters, and
 * showErrorMessage blurs the screen under the error layout.
 */
package de.zenverio.freizeitparkcheck.main.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.util.BlurViewUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

public abstract class ErrorFragment extends Fragment {

    protected ImageCacheManager cacheManager;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.cacheManager = new ImageCacheManager(getActivity());
    }

    public void showErrorMessage() {
        // Returns silently once the fragment is detached, because there is no activity to draw the
        // overlay on.
        if (getActivity() == null)
            return;

        BlurViewUtil.showBlurView(getActivity(), R.layout.error_layout);
    }
}
