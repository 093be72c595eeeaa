/*
 * Lists parks with the number of users currently in each, one cell_park_user row per
 * UserLocationContent. Rows are recycled through a ViewHolder stored in the view's tag. Tapping a
 * park that has users opens ParkDetailActivity with the park's id and name.
 */
package de.zenverio.freizeitparkcheck.main;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.UserLocationContent;
import de.zenverio.freizeitparkcheck.parks.ParkDetailActivity;

import java.util.List;
import java.util.Objects;

/**
 * Customized ArrayAdapter to display the currently online users by each park
 */

public class ParkUserAdapter extends ArrayAdapter<UserLocationContent> {

    private Context context;

    public ParkUserAdapter(Context c, int resource, List<UserLocationContent> parkUser) {
        super(c, resource, parkUser);
        this.context = c;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final ViewHolder holder;

        if (row == null) {
            // requireNonNull turns a missing inflater service into an immediate
            // NullPointerException.
            LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // Inflating against the parent without attaching it keeps the row's layout parameters
            // from the XML.
            row = inflater.inflate(R.layout.cell_park_user, parent, false);

            holder = new ViewHolder();
            holder.parkTitleTextView = row.findViewById(R.id.parkName);
            holder.userCountTextView = row.findViewById(R.id.userCount);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final UserLocationContent userLocationContent = getItem(position);
        // A null item returns the row unbound, so a recycled row keeps whatever it showed before.
        if (userLocationContent == null)
            return row;

        holder.parkTitleTextView.setText(userLocationContent.getTitle());

        // Only parks with at least one user show a count and open the park detail. A recycled row
        // gets its count view shown or hidden and its click target set or cleared for each park.
        if (userLocationContent.getCount() > 0) {
            holder.userCountTextView.setText(String.valueOf(userLocationContent.getCount()));
            holder.userCountTextView.setVisibility(View.VISIBLE);
            row.setOnClickListener(view -> {
                Intent resultIntent = new Intent(context, ParkDetailActivity.class);
                resultIntent.putExtra("park", userLocationContent.getParkID());
                resultIntent.putExtra("parkName", userLocationContent.getTitle());

                context.startActivity(resultIntent);
            });
        } else {
            holder.userCountTextView.setVisibility(View.GONE);
            row.setOnClickListener(null);
        }


        return row;
    }

    private class ViewHolder {
        TextView parkTitleTextView;
        TextView userCountTextView;

    }
}
