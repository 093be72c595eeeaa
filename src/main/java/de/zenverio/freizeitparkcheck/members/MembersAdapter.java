/*
 * Binds each user record to a row with avatar, name and a relative "last active" line, and opens
 * that user's profile on tap. getView inflates the row layout only when no recycled view is handed
 * in, and keeps the child views in a ViewHolder stored as the view's tag, so later calls only
 * rebind data. Avatars load through the shared image cache, and its callback tints the avatar
 * border by the user's group once loading succeeds. Taps do nothing while the user is logged out.
 */
package de.zenverio.freizeitparkcheck.members;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.user.UserProfileActivity;
import de.zenverio.freizeitparkcheck.util.CrownUtil;
import de.zenverio.freizeitparkcheck.util.TimeUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MembersAdapter extends ArrayAdapter<UserDataResult> {

    private ImageCacheManager cacheManager;
    private String textTime;

    /**
     * textTime is a format pattern whose placeholder receives the relative time text; cacheManager
     * may be null, and then no avatars are loaded.
     */
    public MembersAdapter(Context c, int resource, List<UserDataResult> items, String textTime, ImageCacheManager cacheManager) {
        super(c, resource, items);
        context = c;
        this.cacheManager = cacheManager;
        this.textTime = textTime;
    }

    private Context context;

    public long getItemId(int i) {
        return 0;
    }

    /**
     * A recycled row arrives with convertView already tagged with its ViewHolder; only a null
     * convertView is inflated and given a new holder.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_user_list_item, null);

            ViewHolder holder = new ViewHolder();
            holder.avatar = convertView.findViewById(R.id.userAvatarImageView);
            holder.username = convertView.findViewById(R.id.usernameTextView);
            holder.time = convertView.findViewById(R.id.timeTextView);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        UserDataResult entry = getItem(position);

        holder.username.setText(entry.getUsername());
        CrownUtil.applyCrownIfPremium(context, holder.username, entry.isPremium(), 14);
        // String.format puts TimeUtil's relative text for the last activity into the caller's
        // pattern, e.g. a pattern "active %s" with "5 min" gives "active 5 min".
        holder.time.setText(String.format(textTime, TimeUtil.getTimeAgo(getContext(), entry.getLastActivity())));

        if (cacheManager != null) {
            cacheManager.load(entry.getAvatar(), holder.avatar, (success, imageData) -> {
                if (success) {
                    // The border is only recolored after a successful load, using the color
                    // resource that UserDataResult maps to the user's group.
                    holder.avatar.setBorderColor(ContextCompat.getColor(getContext(), UserDataResult.getColorForGroup(entry.getGroup())));
                }
            });
        }

        convertView.setOnClickListener(v -> {
            if (context != null && !Settings.isLoggedIn(context)) {
                return;
            }

            // The profile screen is identified by the user ID extra, and the name goes along as a
            // second extra.
            Intent intent = new Intent(context, UserProfileActivity.class);
            intent.putExtra("USER_ID", entry.getUserID());
            intent.putExtra("USERNAME", entry.getUsername());

            context.startActivity(intent);
        });

        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    private class ViewHolder {
        CircleImageView avatar;
        TextView time;
        TextView username;
    }
}
