/*
 * Shows the app's settings screen and wires its buttons and switches. When the view is created,
 * buttons are bound to open other screens, three switches are loaded from stored string settings,
 * and only then are listeners attached that save each change back. The GPS switch also controls
 * whether the geofence switch can be used, and the geofence switch rebuilds geofences on a
 * background thread. Whether the user is logged in decides between a login prompt and a logout
 * button with the user name, which comes from a cached result or a server request.
 */
package de.zenverio.freizeitparkcheck.main.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.activity.AboutActivity;
import de.zenverio.freizeitparkcheck.activity.Privacy2Activity;
import de.zenverio.freizeitparkcheck.activity.Terms2Activity;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.UserEndpoint;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.geofencing.GeoFenceUpdateClient;
import de.zenverio.freizeitparkcheck.main.MainActivity;
import de.zenverio.freizeitparkcheck.push.settings.PushSettingsActivity;
import de.zenverio.freizeitparkcheck.settings.DarkModeSettingsActivity;
import de.zenverio.freizeitparkcheck.settings.DownloadSettings;
import de.zenverio.freizeitparkcheck.settings.LicenseActivity;
import de.zenverio.freizeitparkcheck.settings.ServerEventsListActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.LoginUtil;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for settings
 * <p>
 * Settings include account, notifications, gps and privacy settings etc...
 */
public class MainSettingsFragment extends ErrorFragment {
    private TextView username;
    /**
     * Holds the user data from the download cache or a successful server response, and stays null
     * until one of them arrives.
     */
    private UserDataResult userDataResult;
    private Switch gpsEnabled;
    private Switch toWaitingTime;
    private Switch geofenceEnabled;
    /**
     * Created anew in each onViewCreated call and shared with the background threads started by
     * the geofence switch.
     */
    private GeoFenceUpdateClient geoFenceUpdateClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main_settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        geoFenceUpdateClient = new GeoFenceUpdateClient(getContext());

        // The dark mode entry is hidden below Android 10 (API 29), though its click listener is
        // still attached further down.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            view.findViewById(R.id.darkModeButton).setVisibility(View.GONE);
        }

        view.findViewById(R.id.licenseButton).setOnClickListener(v -> startActivity(new Intent(getContext(), LicenseActivity.class)));
        view.findViewById(R.id.privacyButton).setOnClickListener(v -> startActivity(new Intent(getContext(), Privacy2Activity.class)));
        // If a host activity exists and LoginUtil.requireLogin returns false, the push settings
        // screen is not opened; with no activity, the login check is skipped.
        view.findViewById(R.id.pushButton).setOnClickListener(v -> {
            if (getActivity() != null) {
                if (!LoginUtil.requireLogin(getActivity()))
                    return;
            }
            startActivity(new Intent(getContext(), PushSettingsActivity.class));
        });
        view.findViewById(R.id.darkModeButton).setOnClickListener(v -> startActivity(new Intent(getContext(), DarkModeSettingsActivity.class)));
        view.findViewById(R.id.termsButton).setOnClickListener(v -> startActivity(new Intent(getContext(), Terms2Activity.class)));
        view.findViewById(R.id.aboutButton).setOnClickListener(v ->startActivity(new Intent(getContext(), AboutActivity.class)));
        view.findViewById(R.id.faqButton).setOnClickListener(v -> startActivity(new Intent(
                Intent.ACTION_VIEW, Uri.parse("https://www.parkforum.example/index.php?thread/3632-app-faq/")
        )));
        view.findViewById(R.id.statusButton).setOnClickListener(v -> startActivity(new Intent(getContext(), ServerEventsListActivity.class)));

        username = view.findViewById(R.id.login_as);
        gpsEnabled = view.findViewById(R.id.switch_no_gps);
        geofenceEnabled = view.findViewById(R.id.switch_no_geofence);
        toWaitingTime = view.findViewById(R.id.switch_to_waiting_time);

        // The switches must get their stored state before the listeners below are attached, so
        // this initial setChecked does not save values again or start a geofence thread.
        initSettings();

        gpsEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Values are stored as the strings "true" or "false" and read back with
            // Boolean.parseBoolean in initSettings.
            Settings.getInstance().saveSettings(getContext(), "ENABLE_GPS", String.valueOf(buttonView.isChecked()));
            if (!buttonView.isChecked()) {
                // Unchecking the geofence switch here fires its own listener, so turning GPS off
                // also saves ENABLE_GEOFENCES as false and clears the registered geofences.
                geofenceEnabled.setChecked(false);
                geofenceEnabled.setEnabled(false);
            } else {
                geofenceEnabled.setEnabled(true);
            }
        });

        toWaitingTime.setOnCheckedChangeListener((buttonView, isChecked) -> Settings.getInstance().saveSettings(getContext(), "TO_WAITING_TIME", String.valueOf(buttonView.isChecked())));
        geofenceEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Settings.getInstance().saveSettings(getContext(), "ENABLE_GEOFENCES", String.valueOf(buttonView.isChecked()));

            // Each toggle starts a new thread that first clears all geofences and reloads them
            // only if the switch is still checked when the thread runs, so turning it off leaves
            // none registered.
            new Thread(() -> {
                geoFenceUpdateClient.clearGeofences();

                if (!buttonView.isChecked()) {
                    return;
                }

                geoFenceUpdateClient.loadGeofences();
            }).start();
        });

        if (!Settings.isLoggedIn(getContext())) {
            view.findViewById(R.id.logout).setVisibility(View.GONE);
            username.setText(R.string.nicht_angemeldet);
            // One listener is shared by the avatar, the text and the name label, so tapping any of
            // them starts the login flow.
            View.OnClickListener listener = v -> {
                if (getActivity() == null)
                    return;
                LoginUtil.requireLogin(getActivity());
            };
            view.findViewById(R.id.imageView2).setOnClickListener(listener);
            view.findViewById(R.id.text5).setOnClickListener(listener);
            view.findViewById(R.id.login_as).setOnClickListener(listener);
        } else {
            view.findViewById(R.id.logout).setVisibility(View.VISIBLE);
            // The cast requires this fragment to be hosted by MainActivity; any other context
            // throws ClassCastException when logout is tapped.
            view.findViewById(R.id.logout).setOnClickListener(v -> ((MainActivity) Objects.requireNonNull(getContext())).logout());
            loadUserData();
        }

        // Asks the host activity to rebuild its options menu for this screen.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    private void loadUserData() {
        // A UserDataResult already stored under "userDataResult" is used without a network
        // request; any other value, including null, falls through to the server call.
        Object userDataResultObj = DownloadSettings.getInstance().get("userDataResult");
        if (userDataResultObj instanceof UserDataResult) {
            this.userDataResult = (UserDataResult) userDataResultObj;
            showUserName();
        } else {
            HttpClient.getHttpClient().create(UserEndpoint.class).getUser().enqueue(new Callback<UserDataResult>() {
                @Override
                public void onResponse(Call<UserDataResult> call, Response<UserDataResult> response) {
                    // A missing body or a result whose isSuccess is false is ignored without an
                    // error message, so the label keeps its text without a name.
                    if (response.body() == null)
                        return;
                    if (!response.body().isSuccess())
                        return;
                    MainSettingsFragment.this.userDataResult = response.body();
                    showUserName();
                }

                @Override
                public void onFailure(Call<UserDataResult> call, Throwable t) {
                    // Only transport failures reach this method and show the ErrorFragment error
                    // message.
                    showErrorMessage();
                }
            });
        }
    }

    private void showUserName() {
        if (userDataResult == null)
            return;
        // The name is appended to the label's current text, for example the user name abc adds "
        // 'abc'", so each call adds the name once more.
        this.username.append(" '" + userDataResult.getUsername() + "'");
    }

    private void initSettings() {
        // Without a context the switches keep their layout defaults.
        if (getContext() == null)
            return;

        // The defaults apply when nothing is stored: GPS on, waiting time off, geofences on; a
        // stored value other than "true" reads as false.
        gpsEnabled.setChecked(Boolean.parseBoolean(Settings.getInstance().getSettings(getContext(), "ENABLE_GPS", "true")));
        toWaitingTime.setChecked(Boolean.parseBoolean(Settings.getInstance().getSettings(getContext(), "TO_WAITING_TIME", "false")));
        geofenceEnabled.setChecked(Boolean.parseBoolean(Settings.getInstance().getSettings(getContext(), "ENABLE_GEOFENCES", "true")));
        // As the GPS switch's listener does, geofences can only be switched while GPS is on.
        geofenceEnabled.setEnabled(gpsEnabled.isChecked());
    }
}
