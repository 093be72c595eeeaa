/*
 * Fills highscore list rows from a list of HighscoreContent. Each row's views are looked up once,
 * kept in a ViewHolder stored as the view's tag, and reused when a recycled view comes back. The
 * avatar is loaded only when an ImageCacheManager was given, and tapping a row opens that user's
 * profile only while someone is logged in.
 */
package de.zenverio.freizeitparkcheck.highscore;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.HighscoreContent;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.user.UserProfileActivity;
import de.zenverio.freizeitparkcheck.util.CrownUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * List adapter showing one highscore row: position, avatar, username with a crown for premium
 * users, and the counter.
 */
public class HighscoreAdapter extends ArrayAdapter<HighscoreContent> {

    /**
     * May be null, in which case getView skips avatar loading.
     */
    private ImageCacheManager cacheManager;
    private Context context;
    private int resource;
    /**
     * The list passed to the constructor, returned as is by getData.
     */
    private List<HighscoreContent> data;

    public HighscoreAdapter(Context c, int resource, List<HighscoreContent> items, ImageCacheManager cacheManager) {
        super(c, resource, items);
        this.context = c;
        this.resource = resource;
        this.data = items;
        this.cacheManager = cacheManager;
    }

    public List<HighscoreContent> getData() {
        return data;
    }

    /**
     * Every position reports id 0, so rows cannot be told apart by id.
     */
    public long getItemId(int i) {
        return 0;
    }

    /**
     * The row is inflated without a parent, because MainFragment calls this with a null parent.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row is inflated and has its four child views looked up; a recycled row
        // brings its holder along in the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, null);

            ViewHolder holder = new ViewHolder();
            holder.position = convertView.findViewById(R.id.positionTextView);
            holder.avatar = convertView.findViewById(R.id.userAvatarImageView);
            holder.username = convertView.findViewById(R.id.usernameTextView);
            holder.counter = convertView.findViewById(R.id.counterTextView);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        HighscoreContent entry = getItem(position);

        holder.position.setText(String.valueOf(entry.getPosition()));
        holder.username.setText(entry.getUserName());
        // Runs after setText so the crown is applied to the current name; 14 is handed to
        // CrownUtil unchanged.
        CrownUtil.applyCrownIfPremium(context, holder.username, entry.isPremium(), 14);
        holder.counter.setText(String.valueOf(entry.getCounter()));

        if (cacheManager != null) {
            cacheManager.load(entry.getAvatar(), holder.avatar);
        }

        // A new listener is set on every bind, replacing the one of the row's previous entry, so a
        // recycled row opens the user it now shows. The login check runs at tap time, so logging
        // in after the list was built takes effect without rebuilding it.
        convertView.setOnClickListener(v -> {
            if (!Settings.isLoggedIn(context)) {
                return;
            }

            // The profile screen gets the user id and name as the USER_ID and USERNAME extras.
            Intent intent = new Intent(context, UserProfileActivity.class);
            intent.putExtra("USER_ID", entry.getUserID());
            intent.putExtra("USERNAME", entry.getUserName());

            context.startActivity(intent);
        });

        return convertView;
    }

    private class ViewHolder {
        TextView position;
        CircleImageView avatar;
        TextView username;
        TextView counter;
    }
}
