/*
 * Shows the shared chat as a list, reloads it from the server and lets the user post messages.
 * Reloads start from onResume and from each chat push broadcast, which is received only between
 * onStart and onStop; a post also returns the full chat. Each successful response replaces
 * messageList, and showContent then copies it into the adapter and decides where to scroll. The
 * scroll listener, the newest-id check and an optional CHAT_MSG extra together decide whether to
 * follow the newest message or to jump once to one given message. The showDialog flag keeps failed
 * requests from stacking error dialogs.
 */
package de.zenverio.freizeitparkcheck.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.annimon.stream.Stream;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.ChatEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.message.ChatMessage;
import de.zenverio.freizeitparkcheck.api.result.ChatContent;
import de.zenverio.freizeitparkcheck.api.result.ChatResult;
import de.zenverio.freizeitparkcheck.events.OnlyCompleteListener;
import de.zenverio.freizeitparkcheck.push.FCMPushClientService;
import de.zenverio.freizeitparkcheck.push.PushMessageType;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatActivity extends AppCompatActivity
{
	private EditText message;
	private List<ChatContent> messageList = new ArrayList<>();
	private ChatMessageAdapter adapter;
	private Button button;
	private ChatEndpoint endpoint;
	private ProgressBar progressBar;
	private ListView chat;

	/**
	 * Id of the message to jump to once, taken from the CHAT_MSG extra; -1 means none, and
	 * showContent resets it to -1 after one use.
	 */
	private long chatMsgId = -1L;
	private long lastChatID = 0;
	/**
	 * True while the last row is visible; it starts true so that a first load with messages can
	 * scroll to the end.
	 */
	private boolean lastItemSelected = true;
	private long newLastChatID = 0;

	/**
	 * Set while an error dialog is showing and cleared when it completes, so only one dialog
	 * appears at a time.
	 */
	private boolean showDialog = false;

	private final BroadcastReceiver pushReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			loadChatMessage();
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getIntent().getExtras() != null)
		{
			chatMsgId = getIntent().getExtras().getLong("CHAT_MSG", -1L);
		}

		if (getSupportActionBar() == null)
		{
			onBackPressed();
			return;
		}

		// Enable the home button in the action bar.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.chat);


		chat = findViewById(R.id.chat);
		final ImageCacheManager cacheManager = new ImageCacheManager(this);
		adapter = new ChatMessageAdapter(this, messageList, cacheManager);
		message = findViewById(R.id.message);
		progressBar = findViewById(R.id.progress);
		button = findViewById(R.id.button2);

		chat.setAdapter(adapter);

		chat.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// True when the last row is on screen, e.g. first row 10 plus 5 visible rows
				// against 15 in total; an empty list also counts as true.
				lastItemSelected = ((firstVisibleItem + visibleItemCount) >= totalItemCount);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		loadChatMessage();
	}

	@Override
	protected void onStart()
	{
		registerReceiver(pushReceiver, new IntentFilter(PushMessageType.CHAT.getIntent()));
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		unregisterReceiver(pushReceiver);
		super.onStop();
	}

	public void loadChatMessage()
	{
		endpoint = HttpClient.getHttpClient().create(ChatEndpoint.class);
		endpoint.getMessages().enqueue(new Callback<ChatResult>()
		{
			@Override
			public void onResponse(final Call<ChatResult> call, final Response<ChatResult> response)
			{
				ChatResult result = response.body();
				List<ChatContent> list;

				// An error status leaves the body null: the shown list stays.
				if (result == null)
				{
					Toast.makeText(ChatActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
					return;
				}
				else
				{
					list = result.getChat();
				}

				// Carries each message's translation toggle over by id, so a reload keeps the
				// choice the user made for rows already shown.
				for (ChatContent loaded : list)
				{
					for (ChatContent local : messageList)
					{
						if (local.getId() == loaded.getId())
						{
							loaded.setShowTranslated(local.isShowTranslated());
							break;
						}
					}
				}

				// The adapter keeps its own list, so this reassignment changes no shown row until
				// showContent copies the new list in.
				messageList = list;

				runOnUiThread(ChatActivity.this::showContent);
			}

			@Override
			public void onFailure(final Call<ChatResult> call, final Throwable t)
			{
				if (!showDialog)
				{
					showDialog = true;
					SocketTimeOutView.showErrorMessage(ChatActivity.this, new OnlyCompleteListener()
					{
						@Override
						public void onComplete()
						{
							showDialog = false;
						}
					});
				}
			}
		});
	}

	private void showContent()
	{
		// Must run before replaceList, because afterwards the adapter's list already holds the new
		// messages and the ids would match.
		boolean newChat = isNewMessage(messageList, adapter.getContent());

		adapter.replaceList(messageList);

		// Follows new messages only when the user is already at the bottom and no target message
		// is pending; a chatMsgId of 0 takes neither branch.
		if (lastItemSelected && newChat && chatMsgId == -1)
		{
			chat.smoothScrollToPosition(adapter.getCount());
		}
		else if (chatMsgId > 0)
		{
			boolean found = false;
			for (int i = 0; i < messageList.size(); i++)
			{
				if (messageList.get(i).getId() == chatMsgId)
				{
					chat.smoothScrollToPosition(i);
					found = true;
					break;
				}
			}

			// An id that is no longer in the list falls back to the top row.
			if (!found)
				chat.smoothScrollToPosition(0);

			chatMsgId = -1;
		}

		FCMPushClientService.cancelChatNotifications(ChatActivity.this);
	}

	private void postMessage(final String msg)
	{
		progressBar.setVisibility(View.VISIBLE);
		// The send button stays hidden until either callback restores it, which blocks a second
		// post while one is running.
		button.setVisibility(View.INVISIBLE);

		endpoint = HttpClient.getHttpClient().create(ChatEndpoint.class);
		endpoint.postMessage(new ChatMessage(msg)).enqueue(new Callback<ChatResult>()
		{
			@Override
			public void onResponse(final Call<ChatResult> call, final Response<ChatResult> response)
			{
				progressBar.setVisibility(View.INVISIBLE);
				button.setVisibility(View.VISIBLE);

				// An error status leaves the body null: the text and the shown list stay.
				ChatResult result = response.body();
				if (result == null)
				{
					Toast.makeText(ChatActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
					return;
				}
				message.setText("");
				messageList = result.getChat();

				runOnUiThread(ChatActivity.this::showContent);
			}

			@Override
			public void onFailure(final Call<ChatResult> call, final Throwable t)
			{
				progressBar.setVisibility(View.INVISIBLE);
				button.setVisibility(View.VISIBLE);

				if (!showDialog)
				{
					showDialog = true;
					SocketTimeOutView.showErrorMessage(ChatActivity.this, new OnlyCompleteListener()
					{
						@Override
						public void onComplete()
						{
							showDialog = false;
						}
					});
				}
				// Reloads after a failed post so the list shows whatever the server holds.
				loadChatMessage();
			}
		});
	}

	/**
	 * Compares the highest id of each list, e.g. 41 shown against 42 loaded gives true; two empty
	 * lists both give 0 and so false.
	 */
	private boolean isNewMessage(final List<ChatContent> newChatList, final List<ChatContent> oldChatList)
	{
		newLastChatID = 0;
		lastChatID = 0;
		Stream.of(oldChatList).distinct().forEach(message -> {
			if (message.getId() > lastChatID)
				lastChatID = message.getId();
		});

		Stream.of(newChatList).distinct().forEach(message -> {
			if (message.getId() > newLastChatID)
				newLastChatID = message.getId();
		});
		return this.newLastChatID != this.lastChatID;
	}

	public void submitMessage(@SuppressWarnings("unused") final View view)
	{
		if (message.getText().toString().length() <= 0)
		{
			Toast.makeText(this, R.string.empty_filed, Toast.LENGTH_LONG).show();
			return;
		}

		String s = message.getText().toString();
		// Sends at most 255 characters, e.g. a 300-character text is cut to its first 255.
		if (s.length() > 255)
		{
			s = s.substring(0, 255);
		}
		postMessage(s);
	}
}
