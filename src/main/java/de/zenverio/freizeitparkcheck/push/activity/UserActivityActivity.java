/*
 * Shows the user's activity entries (admin messages, picture likes and comments, deals) as a list
 * fetched from PushEndpoint, newest first. Loading from onCreate, a push broadcast, or the "clear
 * all" menu all go through fetchActivity(0), which builds a new adapter on each successful
 * response. Tapping a row marks it read locally, then, depending on its type, sends a mark-as-read
 * request and opens the matching screen from an asynchronous lookup. The push receiver is
 * registered only between onStart and onStop.
 */
package de.zenverio.freizeitparkcheck.push.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.AdminMessageEndpoint;
import de.zenverio.freizeitparkcheck.api.FlyerEndpoint;
import de.zenverio.freizeitparkcheck.api.GalleryEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.PushEndpoint;
import de.zenverio.freizeitparkcheck.api.message.FlyerMessage;
import de.zenverio.freizeitparkcheck.api.result.AdminMessageResult;
import de.zenverio.freizeitparkcheck.api.result.LastUpdateResult;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.result.flyer.FlyersResult;
import de.zenverio.freizeitparkcheck.api.result.push.UserActivityContent;
import de.zenverio.freizeitparkcheck.api.result.push.UserActivityResult;
import de.zenverio.freizeitparkcheck.api.result.push.UserActivityType;
import de.zenverio.freizeitparkcheck.flyer.FlyerOverlayActivity;
import de.zenverio.freizeitparkcheck.gallery.GalleryActivity;
import de.zenverio.freizeitparkcheck.gallery.GalleryCommentActivity;
import de.zenverio.freizeitparkcheck.livenews.LiveNewsDetailActivity;
import de.zenverio.freizeitparkcheck.push.PushMessageType;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserActivityActivity extends  AppCompatActivity
{
	private ListView listView;
	private ProgressBar progressBar;
	/**
	 * Replaced on each successful fetch; the adapter wraps this same list, so setUnread on its
	 * items is what the rows render.
	 */
	private List<UserActivityContent> activity;
	/**
	 * Null until the first successful fetch; clickListener calls notifyDataSetChanged on it, which
	 * only happens once rows exist.
	 */
	private UserActivityAdapter adapter;

	/**
	 * Any broadcast matching PushMessageType.allFilter() reloads the whole list from offset 0, so
	 * new pushes appear while the screen is open.
	 */
	private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			fetchActivity(0);
		}
	};

	@Override
	protected void onStart() {
		// Paired with unregisterReceiver in onStop; Android throws if a receiver is unregistered
		// without being registered, so the two calls must stay matched.
		registerReceiver(pushReceiver, PushMessageType.allFilter());

		super.onStart();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(pushReceiver);

		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.user_activity);

		listView = findViewById(R.id.newsList);
		progressBar = findViewById(R.id.loadProgressbar);

		// The progress bar stays visible until this first request answers, whether it succeeds or
		// fails.
		fetchActivity(0);
	}

	// Marks the tapped entry as read and opens the content it refers to
	private final View.OnClickListener clickListener = (View v) ->
	{
		// The tag is the ViewHolder set in UserActivityAdapter.getView; its activity field holds
		// the entry currently bound to this recycled row.
		UserActivityAdapter.ViewHolder holder = (UserActivityAdapter.ViewHolder) v.getTag();

		UserActivityType type = UserActivityType.fromString(holder.activity.getType());

		// Read state changes before the type check, so even entries of an unknown type lose their
		// unread styling. notifyDataSetChanged makes the adapter rebind the row with the read view
		// type.
		holder.activity.setUnread(false);
		adapter.notifyDataSetChanged();

		// Types that fromString cannot map yield null and get no request or navigation.
		if(type == null)
			return;

		switch (type)
		{
			case AdminMessage:
				// Admin messages and deals are addressed by objectID, while picture entries use
				// containerID as the picture id.
				markAdminMessagesAsRead(holder.activity.getObjectID());
				openAdminMessage(holder.activity.getObjectID());
				break;
			case ImageLike:
				markPictureAsSeen(holder.activity.getContainerID());
				openPicture(holder.activity.getContainerID());
				break;
			// Comment and reply entries open the comment screen for the picture directly and send
			// no mark-as-read request.
			case ImageComment:
			case ImageCommentResponse:
				Intent intent = new Intent(this, GalleryCommentActivity.class);
				intent.putExtra("IMAGE_ID", holder.activity.getContainerID());
				startActivity(intent);
				break;
			case Deal:
				// Opening and marking are independent asynchronous calls, so their order here does
				// not affect the result.
				openFlyer(holder.activity.getObjectID());
				markFlyerAsRead(holder.activity.getObjectID());
				break;
		}
	};

	///////////////////////////////////////////////////////////////////////////
	// HEADER METHODS
	///////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			this.finish();
			return true;
		}
		else if (item.getItemId() == R.id.clearAll) {
			markAllAsRead();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears unread state on the server only; the list is reloaded on both response and failure,
	 * so the screen shows whatever state the server now holds.
	 */
	private void markAllAsRead() {
		PushEndpoint pushEndpoint = HttpClient.getHttpClient().create(PushEndpoint.class);
		Call<StatusResult> call = pushEndpoint.markAllAsRead();
		call.enqueue(new Callback<StatusResult>() {
			@Override
			public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
				fetchActivity(0);
			}

			@Override
			public void onFailure(Call<StatusResult> call, Throwable t) {
				fetchActivity(0);
			}
		});
	}

	/**
	 * Only offset 0 is passed by the shown callers, so the list always shows the first page the
	 * server returns.
	 */
	private void fetchActivity(int offset)
	{
		PushEndpoint pushEndpoint = HttpClient.getHttpClient().create(PushEndpoint.class);
		Call<UserActivityResult> call = pushEndpoint.getActivity(offset);
		call.enqueue(new Callback<UserActivityResult>()
		{
			@Override
			public void onResponse(Call<UserActivityResult> call, Response<UserActivityResult> response)
			{
				// Hidden for every result; on an error or empty body the previous list and adapter
				// stay in place.
				progressBar.setVisibility(View.GONE);

				if(response.isSuccessful() && response.body() != null)
				{
					activity = response.body().getMessages();

					// Sorts by time descending: with o1 at 100 and o2 at 200, Long.compare(200,
					// 100) is positive, so o2 comes first.
					activity.sort((o1, o2) -> Long.compare(o2.getTime(), o1.getTime()));
					// The read layout is passed before the unread one, matching the adapter
					// constructor's parameter order; swapping them would invert the styling.
					adapter = new UserActivityAdapter(UserActivityActivity.this, R.layout.cell_user_activity_read, R.layout.cell_user_activity, activity, clickListener);
					listView.setAdapter(adapter);
				}
			}

			@Override
			public void onFailure(Call<UserActivityResult> call, Throwable t)
			{
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Sends the request without waiting; both callbacks ignore the outcome.
	 */
	private void markPictureAsSeen(long pictureID)
	{
		GalleryEndpoint galleryEndpoint = HttpClient.getHttpClient().create(GalleryEndpoint.class);
		galleryEndpoint.markLikeAsRead(pictureID).enqueue(new Callback<StatusResult>()
		{
			@Override
			public void onResponse(Call<StatusResult> call, Response<StatusResult> response)
			{

			}

			@Override
			public void onFailure(Call<StatusResult> call, Throwable throwable)
			{

			}
		});
	}

	/**
	 * Loads the picture's gallery and hands it to GalleryActivity through the static IMAGE_LIST
	 * field rather than the intent. SELECTED_IMAGE 0 selects its first entry. A failure, an empty
	 * body or isSuccess false opens nothing.
	 */
	private void openPicture(long pictureID)
	{
		GalleryEndpoint galleryEndpoint = HttpClient.getHttpClient().create(GalleryEndpoint.class);
		Call<LastUpdateResult> call = galleryEndpoint.getImage(pictureID);
		call.enqueue(new Callback<LastUpdateResult>() {
			@Override
			public void onResponse(Call<LastUpdateResult> call, Response<LastUpdateResult> response) {
				if(response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
					GalleryActivity.IMAGE_LIST = response.body().getGallery();
					Intent intent = new Intent(UserActivityActivity.this, GalleryActivity.class);
					intent.putExtra("SELECTED_IMAGE", 0);
					startActivity(intent);
				}
			}

			@Override
			public void onFailure(Call<LastUpdateResult> call, Throwable throwable) {

			}
		});
	}

	/**
	 * Opens the overlay only when exactly one flyer comes back; zero or several results, failures
	 * and isSuccess false leave the screen unchanged.
	 */
	private void openFlyer(long flyerID)
	{
		FlyerEndpoint flyerEndpoint = HttpClient.getHttpClient().create(FlyerEndpoint.class);
		flyerEndpoint.getFlyer(flyerID).enqueue(new Callback<FlyersResult>()
		{
			@Override
			public void onResponse(Call<FlyersResult> call, Response<FlyersResult> response)
			{
				if(response.isSuccessful() && response.body() != null && response.body().isSuccess()
						&& response.body().getFlyers().size() == 1)
				{
					Intent intent = new Intent(UserActivityActivity.this, FlyerOverlayActivity.class);
					intent.putExtra("FLYER", response.body().getFlyers().get(0));
					startActivity(intent);
				}
			}

			@Override
			public void onFailure(Call<FlyersResult> call, Throwable t)
			{

			}
		});
	}

	/**
	 * Sends the request without waiting; both callbacks ignore the outcome.
	 */
	private void markFlyerAsRead(long flyerID)
	{
		FlyerEndpoint flyerEndpoint = HttpClient.getHttpClient().create(FlyerEndpoint.class);
		flyerEndpoint.setSeen(new FlyerMessage(flyerID)).enqueue(new Callback<StatusResult>()
		{
			@Override
			public void onResponse(Call<StatusResult> call, Response<StatusResult> response)
			{

			}

			@Override
			public void onFailure(Call<StatusResult> call, Throwable t)
			{

			}
		});
	}

	/**
	 * As with flyers, the detail screen opens only for exactly one returned message, passed as the
	 * "NEWS" extra.
	 */
	private void openAdminMessage(long adminMessageID)
	{
		AdminMessageEndpoint adminMessageEndpoint = HttpClient.getHttpClient().create(AdminMessageEndpoint.class);
		adminMessageEndpoint.getAdminMessage(adminMessageID).enqueue(new Callback<AdminMessageResult>()
		{
			@Override
			public void onResponse(Call<AdminMessageResult> call, Response<AdminMessageResult> response)
			{
				if(response.isSuccessful() && response.body() != null && response.body().isSuccess() && response.body().getMessages().size() == 1)
				{
					Intent intent = new Intent(UserActivityActivity.this, LiveNewsDetailActivity.class);
					intent.putExtra("NEWS", response.body().getMessages().get(0));
					startActivity(intent);
				}
			}

			@Override
			public void onFailure(Call<AdminMessageResult> call, Throwable t)
			{

			}
		});
	}

	/**
	 * Sends the request without waiting; both callbacks ignore the outcome.
	 */
	private void markAdminMessagesAsRead(long messageID)
	{
		AdminMessageEndpoint adminMessageEndpoint = HttpClient.getHttpClient().create(AdminMessageEndpoint.class);
		adminMessageEndpoint.markAsRead(messageID).enqueue(new Callback<AdminMessageResult>()
		{
			@Override
			public void onResponse(Call<AdminMessageResult> call, Response<AdminMessageResult> response) { }

			@Override
			public void onFailure(Call<AdminMessageResult> call, Throwable t) { }
		});
	}
}
