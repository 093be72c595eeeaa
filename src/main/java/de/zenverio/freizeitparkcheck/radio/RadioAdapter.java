/*
 * Fills list rows with radio schedule entries: title, description, colour swatch, start time and
 * duration. Recycled rows keep their looked-up views in a ViewHolder stored as the row's tag, so
 * findViewById runs only when a row is first inflated.
 */
package de.zenverio.freizeitparkcheck.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.RadioContent;

import java.util.List;

public class RadioAdapter extends ArrayAdapter<RadioContent> {

    private final Context context;

    /**
     * Holds the five row views so that a recycled row does not need a new lookup.
     */
    private class ViewHolder {
        TextView scheduleTitle;
        TextView scheduleDetail;
        TextView scheduleColor;
        TextView scheduleTime;
        TextView scheduleDuration;
    }

    public RadioAdapter(Context ctx, int resource, List<RadioContent> radioSchedule) {
        super(ctx, resource, radioSchedule);
        context = ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        // A new row is inflated only when the list supplies no view to recycle. Otherwise the
        // holder comes from the tag set here.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.cell_radio, null);

            holder = new ViewHolder();
            holder.scheduleColor = rowView.findViewById(R.id.scheduleColor);
            holder.scheduleTitle = rowView.findViewById(R.id.scheduleTitle);
            holder.scheduleDetail = rowView.findViewById(R.id.scheduleDetail);
            holder.scheduleTime = rowView.findViewById(R.id.scheduleTime);
            holder.scheduleDuration = rowView.findViewById(R.id.scheduleDuration);
            rowView.setTag(holder);

        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        RadioContent schedule = getItem(position);
        holder.scheduleTitle.setText(schedule.getTitle());
        holder.scheduleDetail.setText(schedule.getDescription());
        holder.scheduleColor.setBackgroundColor(schedule.getColor());
        holder.scheduleTime.setText(schedule.getTime());

        int duration = schedule.getDuration();
        // The duration is in seconds and is shown as hours:minutes, with leftover seconds dropped.
        // For example, 5400 gives "01:30" and 3599 gives "00:59".
        holder.scheduleDuration.setText(String.format("%02d:%02d", (duration / 3600), ((duration % 3600) / 60)));

        return rowView;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
