/*
 * Lets a user report an attraction's current waiting time. It reads the attraction and an optional
 * park color set from the launching intent, then prefills a minute counter and two mutually
 * exclusive closed/disruption switches. On save it posts the chosen value to the park endpoint.
 * Waiting times travel in seconds, with -120 for closed and -60 for disruption, so the counter
 * works in minutes and converts back on save. When the attraction carries a previous reporter,
 * that user's avatar, name and report age are shown, with a link to their profile.
 */
package de.zenverio.freizeitparkcheck.parks.waitingtimes;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.message.ParkAttractionMessage;
import de.zenverio.freizeitparkcheck.api.result.AttractionContent;
import de.zenverio.freizeitparkcheck.api.result.AttractionUpdateResult;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.user.UserProfileActivity;
import de.zenverio.freizeitparkcheck.util.CrownUtil;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.TimeUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ParkWaitingTimeEditActivity extends AppCompatActivity {

	AttractionContent attraction = null;
	/**
	 * Counter value in whole minutes; it is converted to seconds only when the message is built in
	 * onSaveClick.
	 */
	int minutes = 0;
	/**
	 * True while a save request is in flight. It is set before enqueueing and cleared in both
	 * callbacks, so extra taps on save do nothing meanwhile.
	 */
	boolean send = false;
	TextView timeText, username, time;
	Button decrement, increment;
	Switch closeSwitch, disruption;

	ImageView imageView;
	private ParkColorSet colorSet;

	/**
	 * Runs only for a highlighted color set; otherwise the layout keeps its default theme. It
	 * picks the dark or light background string from the set by the current dark-mode state,
	 * parses it with Color.parseColor, then styles the buttons inside contentLayout.
	 */
	private void applyDesign() {
		if (colorSet != null && colorSet.isHighlighted()) {
			DesignUtil.applyDesign(this, colorSet);
			View view = findViewById(R.id.contentLayout);
			if (DesignUtil.isDarkModeEnabled(this)) {
				view.setBackgroundColor(Color.parseColor(colorSet.getAppColorDarkBackground()));
			} else {
				view.setBackgroundColor(Color.parseColor(colorSet.getAppColorBackground()));
			}
			DesignUtil.styleButtons((ViewGroup) view, colorSet, this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_park_attraction_edit);
		setSupportActionBar(findViewById(R.id.toolbar));

		// The color set is optional; without it applyDesign does nothing.
		if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null) {
			this.colorSet = (ParkColorSet) getIntent().getExtras().getSerializable("parkContent");
		}
		applyDesign();

		if (getSupportActionBar() == null) {
			onBackPressed();
			return;
		}

		ImageCacheManager imageCacheManager = new ImageCacheManager(this);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.wartezeit_bearbeiten);

		Intent intent = getIntent();
		if (intent.getSerializableExtra("attraction") == null) {
			return;
		}
		attraction = (AttractionContent) intent.getSerializableExtra("attraction");

		// Users outside the TEAM group may only edit attractions whose park ID equals
		// GeofencesService.PARK_ID; anyone else is sent back.
		if (attraction == null || (Settings.GROUP != UserDataResult.UserGroup.TEAM && attraction.getParkID() != GeofencesService.PARK_ID)) {
			onBackPressed();
			return;
		}

		closeSwitch = findViewById(R.id.closedSwitch);
		disruption = findViewById(R.id.disruptionSwitch);
		username = findViewById(R.id.usernameTextView);
		time = findViewById(R.id.timeTextView);
		decrement = findViewById(R.id.waitingTimeMinus);
		increment = findViewById(R.id.waitingTimePlus);
		imageView = findViewById(R.id.userAvatarImageView);
		timeText = findViewById(R.id.waitingTimeTextView);

		// The switches are prefilled before their listeners are attached below, so this initial
		// state does not run the enable/disable logic.
		closeSwitch.setChecked(attraction.getWaitingTime() == -120);
		disruption.setChecked(attraction.getWaitingTime() == -60);
		if (attraction.getWaitingTime() == -120 || attraction.getWaitingTime() == -60) {
			decrement.setEnabled(false);
			increment.setEnabled(false);
		} else {
			// Any other value is seconds truncated to whole minutes, e.g. 930 becomes 15; -180
			// leaves the counter at 0.
			if (attraction.getWaitingTime() != -180) {
				minutes = (int) attraction.getWaitingTime() / 60;
			}
			timeText.setText(String.format(getString(R.string.x_minutes), minutes));
		}

		disruption.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				// The other switch is unchecked first because its own listener re-enables the
				// buttons. Disabling them afterwards lets this switch's state win.
				closeSwitch.setChecked(false);
				decrement.setEnabled(false);
				increment.setEnabled(false);
			} else {
				decrement.setEnabled(true);
				increment.setEnabled(true);
			}
		});

		closeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				disruption.setChecked(false);
				decrement.setEnabled(false);
				increment.setEnabled(false);
			} else {
				decrement.setEnabled(true);
				increment.setEnabled(true);
			}
		});

		// The previous-reporter block stays hidden unless there is a positive user ID, a positive
		// time and a non-empty username.
		if (attraction.getWaitingTimeUserID() > 0 && attraction.getTime() > 0 && attraction.getUsername() != null && !attraction.getUsername().isEmpty()) {
			imageCacheManager.load(attraction.getAvatar(), imageView);

			username.setText(attraction.getUsername());
			CrownUtil.applyCrownIfPremium(ParkWaitingTimeEditActivity.this, username, attraction.isPremium(), 14);

			time.setText(TimeUtil.getTimeAgo(ParkWaitingTimeEditActivity.this, attraction.getDate()));

			((RelativeLayout) username.getParent()).setOnClickListener(v -> {
				Intent profileIntent = new Intent(ParkWaitingTimeEditActivity.this, UserProfileActivity.class);
				profileIntent.putExtra("USER_ID", attraction.getWaitingTimeUserID());
				profileIntent.putExtra("USERNAME", attraction.getUsername());
				startActivity(profileIntent);
			});

			findViewById(R.id.userUpdateLayout).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Steps the counter by 5 minutes, upward only while below 180 and downward only while above 0.
	 * From 175, a plus press gives 180, and further plus presses leave it there.
	 */
	private void setNewTimeText(boolean plus) {
		if (plus && minutes < 180) {
			minutes += 5;
		} else if (!plus && minutes > 0) {
			minutes -= 5;
		}
		timeText.setText(String.format(getString(R.string.x_minutes), minutes));
	}

	public void onSaveClick(final View view) {
		if (send) {
			return;
		}
		send = true;

		// Closed takes precedence over disruption; otherwise the counter is sent as seconds, e.g.
		// 15 minutes sends 900.
		Call<AttractionUpdateResult> call = HttpClient.getHttpClient().create(ParkEndpoint.class).setWaitingTime(attraction.getParkID(), new ParkAttractionMessage(closeSwitch.isChecked() ? -120 : disruption.isChecked() ? -60 : (minutes * 60), attraction.getId()));
		call.enqueue(new Callback<AttractionUpdateResult>() {
			@Override
			public void onResponse(Call<AttractionUpdateResult> call, Response<AttractionUpdateResult> response) {
				// Any HTTP response, including an error status, closes the screen. Only a
				// transport failure keeps it open with an error view.
				send = false;
				onBackPressed();
			}

			@Override
			public void onFailure(Call<AttractionUpdateResult> call, Throwable t) {
				SocketTimeOutView.showErrorMessage(ParkWaitingTimeEditActivity.this);
				send = false;
			}
		});
	}

	public void decrementOnClick(View v) {
		setNewTimeText(false);
	}

	public void incrementOnClick(View v) {
		setNewTimeText(true);
	}
}
