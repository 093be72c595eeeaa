/*
 * Specializes the grouped check-in adapter for attractions by making each child row open
 * AttractionDetailActivity with that attraction's id and title. Both constructors pass straight
 * through. The four-argument one sets the own flag, which decides whether check-in dates are
 * shown.
 */
package de.zenverio.freizeitparkcheck.user;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import de.zenverio.freizeitparkcheck.api.result.UserAttractionStatsContent;
import de.zenverio.freizeitparkcheck.parks.attractions.AttractionDetailActivity;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.List;

public class UserAttractionCheckInAdapter extends UserCheckInAdapter<UserAttractionStatsContent> {


    UserAttractionCheckInAdapter(Context context, ImageCacheManager cacheManager, List<UserAttractionStatsContent> attractions) {
        super(context, cacheManager, attractions);

    }

    UserAttractionCheckInAdapter(Context context, ImageCacheManager cacheManager, List<UserAttractionStatsContent> attractions, boolean own) {
        super(context, cacheManager, attractions, own);

    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The base class inflates and binds the row. The click listener is replaced on every call
        // because recycled rows move between children, and each listener captures the child it was
        // bound for.
        final View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        final UserAttractionStatsContent child = getChild(groupPosition, childPosition);
        view.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), AttractionDetailActivity.class);
            intent.putExtra("attraction", child.getAttractionID());
            intent.putExtra("attractionName", child.getTitle());
            getContext().startActivity(intent);
        });
        return view;
    }
}
