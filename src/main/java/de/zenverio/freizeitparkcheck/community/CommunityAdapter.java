/*
 * Binds CommunityContent items to list cells built from cell_community, filling each cell with the
 * item's title, comment and image resource. A ViewHolder cached in the view tag lets recycled
 * cells skip repeated view lookups. Tapping a cell has two outcomes: items flagged as own forum
 * call back into the MainCommunityFragment given to the constructor, and all others open the
 * item's URL through an ACTION_VIEW intent.
 */
package de.zenverio.freizeitparkcheck.community;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.CommunityContent;
import de.zenverio.freizeitparkcheck.main.fragments.MainCommunityFragment;

import java.util.List;

public class CommunityAdapter extends ArrayAdapter<CommunityContent> {
    private Context context;
    private MainCommunityFragment mainFragment;

    /**
     * Holds the three child views found at inflation time; it is stored as the cell's tag so each
     * rebind reads it back instead of searching the layout again.
     */
    private class ViewHolder {
        TextView communityTitleTextView;
        TextView communityCommentTextView;
        ImageView communityImageView;
    }

    public CommunityAdapter(Context c, int textViewResourceId, List<CommunityContent> communityList, MainCommunityFragment frag) {
        super(c, textViewResourceId, communityList);
        this.context = c;
        this.mainFragment = frag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation and holder setup happen only for a fresh cell; a recycled convertView already
        // carries its holder in the tag read below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_community, null);
            ViewHolder holder = new ViewHolder();
            holder.communityTitleTextView = convertView.findViewById(R.id.communityName);
            holder.communityCommentTextView = convertView.findViewById(R.id.communityComment);
            holder.communityImageView = convertView.findViewById(R.id.communityImageView);
            convertView.setTag(holder);
        }


        ViewHolder holder = (ViewHolder) convertView.getTag();

        final CommunityContent community = this.getItem(position);

        // A null item returns the cell untouched, so a recycled cell keeps the previous row's
        // texts and click listener.
        if (community == null) {
            return convertView;
        }
        holder.communityTitleTextView.setText(community.getTitle());
        holder.communityCommentTextView.setText(community.getComment());
        holder.communityImageView.setImageResource(community.getImageID());

        // The listener is replaced on every bind so it captures the item now shown, not the one
        // the recycled cell held before.
        convertView.setOnClickListener(view -> {
            if(community.isOwnForum()) {
                mainFragment.callMainBoardFragment();
            } else {
                Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(community.getUrl()));
                context.startActivity(intentWeb);
            }
        });

        return convertView;
    }

    /**
     * Every position reports id 0, so item ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int id) {
        return 0;
    }
}
