/*
 * Adapts the generic check-in adapter to park statistics entries. Each child row is built by the
 * parent class and then gets a click handler. The handler opens ParkDetailActivity for that row's
 * park, passing the park ID and title as extras.
 */
package de.zenverio.freizeitparkcheck.user;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import de.zenverio.freizeitparkcheck.api.result.UserParkStatsContent;
import de.zenverio.freizeitparkcheck.parks.ParkDetailActivity;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.List;

public class UserParkCheckInAdapter extends UserCheckInAdapter<UserParkStatsContent> {
    UserParkCheckInAdapter(Context context, ImageCacheManager cacheManager, List<UserParkStatsContent> list) {
        super(context, cacheManager, list);
    }

    UserParkCheckInAdapter(Context context, ImageCacheManager cacheManager, List<UserParkStatsContent> list, boolean own) {
        super(context, cacheManager, list, own);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The row comes from the superclass. The listener is set again on every call because a
        // recycled convertView still carries the handler of whichever park it showed before.
        // setOnClickListener replaces that handler.
        View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        // The entry is captured here, outside the lambda, so a click opens the park that was bound
        // at this position.
        UserParkStatsContent parkStatsContent = getChild(groupPosition, childPosition);
        view.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ParkDetailActivity.class);
            intent.putExtra("park", parkStatsContent.getParkID());
            intent.putExtra("parkName", parkStatsContent.getTitle());
            getContext().startActivity(intent);
        });
        return view;
    }
}
