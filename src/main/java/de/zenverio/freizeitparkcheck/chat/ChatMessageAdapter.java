/*
 * Binds chat messages to two row layouts: one for messages whose user id equals Settings.USER_ID
 * and one for all the others. The adapter reads only its own list, which replaceList refills, and
 * rows are recycled through a ViewHolder stored in each row's tag. Rows from other users also show
 * the sender's name and, for translated messages, a flag and a tap target. Tapping it switches
 * between translated and original text by flipping the message's own flag. Tapping the avatar
 * opens the sender's profile.
 */
package de.zenverio.freizeitparkcheck.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.ChatContent;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.user.UserProfileActivity;
import de.zenverio.freizeitparkcheck.util.CrownUtil;
import de.zenverio.freizeitparkcheck.util.LanguageUtil;
import de.zenverio.freizeitparkcheck.util.TimeUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatMessageAdapter extends ArrayAdapter<ChatContent>
{

	private static class ViewHolder
	{
		CircleImageView avatar;
		TextView message;
		TextView time;
		TextView username;
		TextView showTranslationTextView;
		AppCompatImageView flagImageView;
		View languageHitFrame;
	}

	private final ImageCacheManager cacheManager;
	/**
	 * The same list object that is passed to the super constructor; getContent hands it to
	 * callers, who then see every later refill.
	 */
	private final List<ChatContent> messageList;

	public ChatMessageAdapter(final Context context, final List<ChatContent> objects, final ImageCacheManager cacheManager)
	{
		super(context, R.layout.col_user_gallery_image, objects);
		this.messageList = objects;
		this.cacheManager = cacheManager;
	}

	public void replaceList(final List<ChatContent> list)
	{
		// The argument must be a different list object: clearing first would empty it if it were
		// this adapter's own list.
		messageList.clear();
		messageList.addAll(list);
		notifyDataSetChanged();
	}

	public List<ChatContent> getContent()
	{
		return messageList;
	}

	@Override
	public int getCount()
	{
		return messageList.size();
	}

	@Override
	public long getItemId(final int position)
	{
		// Ids are positions, so they do not stay stable across refills.
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		ViewHolder holder;
		View row = convertView;
		final ChatContent message = messageList.get(position);

		if (row == null)
		{
			final LayoutInflater inflater = LayoutInflater.from(getContext());

			// ListView hands back only a convertView of the same view type, so a recycled row
			// always matches this message's layout.
			switch (getItemViewType(position))
			{
				case 0:
					row = inflater.inflate(R.layout.chat_message_send, parent, false);
					break;

				case 1:
					row = inflater.inflate(R.layout.chat_message_received, parent, false);
					break;
				default:
					throw new RuntimeException();
			}

			holder = new ViewHolder();
			holder.avatar = row.findViewById(R.id.avatar);
			// Sender-only views are looked up just for other users' rows; own rows leave these
			// holder fields null and never touch them below.
			if (message.getUserID() != Settings.USER_ID)
			{
				holder.username = row.findViewById(R.id.username);
				holder.flagImageView = row.findViewById(R.id.flagImageView);
				holder.showTranslationTextView = row.findViewById(R.id.translationTextView);
				holder.languageHitFrame = row.findViewById(R.id.languageHitFrame);
			}

			holder.message = row.findViewById(R.id.message);
			holder.time = row.findViewById(R.id.time);

			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) row.getTag();
		}

		if (message.getUserID() != Settings.USER_ID)
		{
			holder.username.setText(message.getUsername());
			CrownUtil.applyCrownIfPremium(getContext(), holder.username, message.isPremium(), 18);
		}

		holder.time.setText(TimeUtil.getTimeAgo(getContext(), message.getDate()));
		if (cacheManager != null)
		{
			cacheManager.load(message.getAvatar128(), holder.avatar, (success, imageData) -> {
				holder.avatar.setBorderColor(ContextCompat.getColor(getContext(), UserDataResult.getColorForGroup(message.getGroup())));
			});
		}

		// Recycled rows keep the previous message's flag, label and tap target, so they are
		// cleared before the translated case sets them again.
		if (message.getUserID() != Settings.USER_ID)
		{
			holder.flagImageView.setImageDrawable(null);
			holder.showTranslationTextView.setText("");
			holder.languageHitFrame.setVisibility(View.GONE);
		}

		if (message.getUserID() != Settings.USER_ID && message.isTranslated())
		{
			holder.languageHitFrame.setVisibility(View.VISIBLE);
			final int langResID = LanguageUtil.flagForLanguage(message.getOriginalLanguage());
			if (langResID != 0)
			{
				holder.flagImageView.setImageResource(langResID);
			}
			setTranslatedMessage(holder, message);
			// The toggle changes the message object itself, so the choice survives recycling and,
			// through ChatActivity's copy by id, a reload.
			holder.languageHitFrame.setOnClickListener(v -> {
				message.setShowTranslated(!message.isShowTranslated());
				setTranslatedMessage(holder, message);
			});
		}
		else
		{
			holder.message.setText(message.getOriginalMessage());
		}

		holder.avatar.setOnClickListener(v -> {
			final Intent i = new Intent(getContext(), UserProfileActivity.class);
			i.putExtra("USER_ID", message.getUserID());
			i.putExtra("USERNAME", message.getUsername());
			getContext().startActivity(i);
		});

		return row;
	}

	private void setTranslatedMessage(final ViewHolder holder, final ChatContent message)
	{
		if (message.isShowTranslated())
		{
			holder.message.setText(message.getMessage());
			holder.showTranslationTextView.setText(R.string.chat_translated_from);
		}
		else
		{
			holder.message.setText(message.getOriginalMessage());
			holder.showTranslationTextView.setText(R.string.chat_original_language);
		}
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(final int position)
	{
		// Type 0 selects the sent layout and 1 the received one in getView; getViewTypeCount must
		// stay at 2 to match.
		if (messageList.get(position).getUserID() == Settings.USER_ID)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}
}
