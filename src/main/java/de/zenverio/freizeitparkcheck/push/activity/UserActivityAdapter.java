/*
 * Binds activity entries to list rows, picking an unread or read cell layout for each entry and
 * attaching the screen's click listener to every row. Rows are recycled per view type. Each row's
 * ViewHolder caches its child views and the entry currently bound, which the click listener reads
 * back from the view tag to find what was tapped.
 */
package de.zenverio.freizeitparkcheck.push.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.push.UserActivityContent;
import de.zenverio.freizeitparkcheck.api.result.push.UserActivityType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UserActivityAdapter extends ArrayAdapter<UserActivityContent>
{
	private final Context context;
	private final int resourceRead;
	private final int resourceUnread;
	private final View.OnClickListener listener;


	public UserActivityAdapter(Context context, int resourceRead, int resourceUnread, List<UserActivityContent> objects, View.OnClickListener listener)
	{
		// getView is overridden, so the base class never inflates the resource passed here itself.
		super(context, resourceRead, objects);
		this.context = context;
		this.resourceRead = resourceRead;
		this.resourceUnread = resourceUnread;
		this.listener = listener;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Type 0 is the unread layout and 1 the read one; a null item counts as unread. Flipping an
	 * entry's unread flag changes its type, so ListView hands back a recycled view of the matching
	 * layout.
	 */
	@Override
	public int getItemViewType(int position) {
		if (getItem(position) == null)
			return 0;

		return getItem(position).isUnread() ? 0 : 1;
	}

	@Override
	public long getItemId(int i)
	{
		// Every row reports id 0, so ids cannot tell entries apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is chosen only when a row is first inflated; a recycled convertView
			// already has the layout for this position's view type.
			if (getItemViewType(position) == 0)
				convertView = inflater.inflate(resourceUnread, null);
			else
				convertView = inflater.inflate(resourceRead, null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.titleTextView = convertView.findViewById(R.id.titleTextView);
			viewHolder.messageTextView = convertView.findViewById(R.id.messageTextView);
			viewHolder.dateTextView = convertView.findViewById(R.id.dateTextView);
			viewHolder.iconImageView = convertView.findViewById(R.id.activity_icon);

			convertView.setTag(viewHolder);
		}

		UserActivityContent item = getItem(position);
		if(item == null)
			return convertView;

		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Overwritten on every bind because a recycled row is reused for other positions.
		holder.activity = item;

		holder.titleTextView.setText(item.getTitle());
		holder.messageTextView.setText(item.getMessage());

		// getTime is in seconds and Date wants milliseconds, so 1,000 seconds becomes 1,000,000
		// ms. The text uses the device's default date-time format.
		String dateString = SimpleDateFormat.getDateTimeInstance().format(new Date(item.getTime() * 1000));
		holder.dateTextView.setText(dateString);

		UserActivityType type = UserActivityType.fromString(holder.activity.getType());
		// An unmapped type leaves the icon untouched, so the cell keeps whatever icon it already
		// shows.
		if (type != null) {
			switch (type) {
				case AdminMessage:
					holder.iconImageView.setImageResource(R.drawable.ic_adminnews);
					break;
				case ImageLike:
					holder.iconImageView.setImageResource(R.drawable.full_like);
					break;
				case ImageComment:
					holder.iconImageView.setImageResource(R.drawable.ic_comment_black_24dp);
					break;
				case ImageCommentResponse:
					holder.iconImageView.setImageResource(R.drawable.ic_reply_black_48dp);
					break;
				case Deal:
					holder.iconImageView.setImageResource(R.drawable.ic_nav_deals);
			}
		}

		convertView.setOnClickListener(listener);
		convertView.setClickable(true);

		return convertView;
	}

	public class ViewHolder
	{
		TextView titleTextView;
		TextView messageTextView;
		TextView dateTextView;
		AppCompatImageView iconImageView;

		UserActivityContent activity;
	}
}
