/*
 * Groups a flat list of check-in entries by category for an ExpandableListView. The constructors
 * bucket entries into a HashMap keyed by category and copy its keys into categories. The position
 * of a key in that list is its group position, which getGroup, getChild and getChildrenCount all
 * index through. Group order therefore follows HashMap iteration order rather than input order,
 * while entries within a category keep their input order. The own flag decides whether child rows
 * show a formatted date.
 */
package de.zenverio.freizeitparkcheck.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.UserStatsContent;
import de.zenverio.freizeitparkcheck.util.ViewUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class UserCheckInAdapter<K extends UserStatsContent> extends BaseExpandableListAdapter {

    /**
     * Entries per category; filled only in the constructors and not changed afterwards, so it
     * stays aligned with categories.
     */
    private Map<String, List<K>> dataMap = new HashMap<>();

    private List<String> categories;

    private ImageCacheManager cacheManager;

    private Context context;

    private boolean own = false;

    UserCheckInAdapter(Context context, ImageCacheManager cacheManager, List<K> entries) {
        this.cacheManager = cacheManager;
        this.context = context;
        // For example, entries e1(A), e2(B), e3(A) give A -> [e1, e3] and B -> [e2], so there are
        // two groups.
        for (K entry : entries) {
            if (!dataMap.containsKey(entry.getCategory())) {
                dataMap.put(entry.getCategory(), new ArrayList<>());
            }
            Objects.requireNonNull(dataMap.get(entry.getCategory())).add(entry);
        }
        // Snapshot of the keys; a group position is an index into this list.
        categories = new ArrayList<>(dataMap.keySet());
    }


    /**
     * Same grouping as the three-argument constructor, which leaves own false.
     */
    UserCheckInAdapter(Context context, ImageCacheManager cacheManager, List<K> entries, boolean own) {
        this.cacheManager = cacheManager;
        this.context = context;
        for (K entry : entries) {
            if (!dataMap.containsKey(entry.getCategory())) {
                dataMap.put(entry.getCategory(), new ArrayList<>());
            }
            Objects.requireNonNull(dataMap.get(entry.getCategory())).add(entry);
        }
        categories = new ArrayList<>(dataMap.keySet());
        this.own = own;
    }


    public Context getContext() {
        return context;
    }

    @Override
    public int getGroupCount() {
        // Equal to categories.size(), since categories holds exactly the map's keys.
        return dataMap.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return Objects.requireNonNull(dataMap.get(categories.get(groupPosition))).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public K getChild(int groupPosition, int childPosition) {
        return Objects.requireNonNull(dataMap.get(categories.get(groupPosition))).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is consistent with hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_park_check_in_group, null);

            GroupViewHolder holder = new GroupViewHolder();
            holder.title = convertView.findViewById(R.id.parkCheckInHeader);

            convertView.setTag(holder);
        }
        GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
        String category = getGroup(groupPosition);
        // A null category leaves the header text as it was and returns the row.
        if (category == null) {
            return convertView;
        }
        // For example, a category "Rides" holding three entries is shown as "Rides (3)".
        holder.title.setText(category + " (" + getChildrenCount(groupPosition) + ")");
        ViewUtil.setScaleTextView(holder.title);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_park_check_in, null);

            ViewHolder holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.parkLogo);
            holder.parkName = convertView.findViewById(R.id.parkName);
            holder.time = convertView.findViewById(R.id.time);

            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        K entry = getChild(groupPosition, childPosition);
        if (entry == null) {
            return convertView;
        }
        ViewUtil.setScaleTextView(holder.parkName);
        ViewUtil.setScaleTextView(holder.time);
        holder.parkName.setText(entry.getTitle());

        // Medium-style date in the default locale.
        DateFormat dateFormat = DateFormat.getDateInstance();
        // Since own is fixed for the adapter's lifetime, every row takes the same branch, so a
        // recycled row never needs its time view made visible again.
        if (own) {
            holder.time.setText(dateFormat.format(entry.getDate()));
        } else {
            holder.time.setVisibility(View.GONE);
        }

        // The logo is requested through the shared cache manager on every bind, including for
        // recycled rows.
        cacheManager.load(entry.getImgUrl(), holder.image);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Protected so subclasses can work with rows built by this class.
     */
    protected class ViewHolder {

        ImageView image;
        TextView parkName;
        TextView time;

    }

    protected class GroupViewHolder {

        TextView title;

    }
}
