/*
 * Plays the station's web radio by starting and stopping WebRadioService and lists the station's
 * programme schedule. onCreateView registers a local broadcast receiver for "WebRadio" messages,
 * and onDestroy unregisters it. onViewCreated wires the buttons, reflects a service that is
 * already running, and starts a background task. That task downloads the schedule as a JSON array,
 * turns each object into a sorted RadioContent, and binds the list on the UI thread. The play
 * state in radioIsPlaying is changed by the button and set to true when the service reports
 * "isPlaying".
 */
package de.zenverio.freizeitparkcheck.main.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.RadioContent;
import de.zenverio.freizeitparkcheck.radio.RadioAdapter;
import de.zenverio.freizeitparkcheck.radio.WebRadioService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is for the radio
 */

public class MainRadioFragment extends ErrorFragment {
    /**
     * Flipped by the play/pause button; starts false and becomes true when the service is already
     * running or reports playing.
     */
    private boolean radioIsPlaying = false;

    private ListView listView;
    private TextView radioStatusText;
    private ImageView startStopButton;
    /**
     * Replaced with a new empty list each time the view is created; the schedule task keeps the
     * list current at its start.
     */
    List<RadioContent> radioSchedule;
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        radioSchedule = new ArrayList<>();
        // Throws NullPointerException when the fragment has no context.
        Objects.requireNonNull(getContext()).getResources();

        // Paired with unregisterReceiver in onDestroy.
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity())).registerReceiver(
                mMessageReceiver, new IntentFilter("WebRadio"));

        return inflater.inflate(R.layout.fragment_radio_header, container, false);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity())).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startStopButton = view.findViewById(R.id.playPauseButton);
        radioStatusText = view.findViewById(R.id.RadioStatusText);
        listView = view.findViewById(R.id.radioScheduleList);
        startStopButton.setOnClickListener(this::playPauseButtonPressed);
        TextView startInLautFM = view.findViewById(R.id.startInLautFM);
        startInLautFM.setOnClickListener(this::startInLautFMButtonPressed);
        new JsonTask().execute(System.getProperty("radio.schedule.url", "https://api.laut.fm/station/freizeitparkcheck/schedule"));

        // Shows pause and the active status when the service was started before this view existed.
        if(WebRadioService.serviceIsRunning) {
            startStopButton.setImageResource(android.R.drawable.ic_media_pause);
            radioStatusText.setText(getString(R.string.radioStatusAktiv));
            radioIsPlaying = true;
        }
        // showing options
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Only an "isPlaying" message changes the UI; any other message is just logged.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
             String radioStatus = intent.getStringExtra("message");
             Log.d("receiver", "Got message: " + radioStatus);

             if("isPlaying".equals(radioStatus)) {
                 startStopButton.setImageResource(android.R.drawable.ic_media_pause);
                 radioStatusText.setText(getString(R.string.radioStatusAktiv));
                 radioIsPlaying = true;
             }
         }
    };

    public void startInLautFMButtonPressed(View view){
        // Opens the station page in whatever app handles ACTION_VIEW for the link.
        Intent goToLautFMIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://laut.fm/freizeitparkcheck"));
        startActivity(goToLautFMIntent);
    }

    public void playPauseButtonPressed(View view){
        Intent intent = new Intent(getActivity(), WebRadioService.class);
        // StartStopButton
        if(!radioIsPlaying){
            startStopButton.setImageResource(android.R.drawable.stat_notify_sync);
            radioStatusText.setText(getString(R.string.radioStatusVerbinden));
            Objects.requireNonNull(getActivity()).startService(intent);
            radioIsPlaying = true;
        }
        else {
            Objects.requireNonNull(getActivity()).stopService(intent);
            startStopButton.setImageResource(android.R.drawable.ic_media_play);
            radioStatusText.setText(getString(R.string.radioStatusGetrennt));
            radioIsPlaying = false;
        }
    }

    /**
     * Downloads and parses on a worker thread and binds the list in onPostExecute on the UI
     * thread.
     */
    private class JsonTask extends AsyncTask<String, String, String> {
        // The list of the view this task was started for; a task still running when the view is
        // recreated never fills the new view's list.
        private final List<RadioContent> radioSchedule = MainRadioFragment.this.radioSchedule;

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(System.getProperty("radio.schedule.url", "https://api.laut.fm/station/freizeitparkcheck/schedule"));
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with "\n" because readLine strips the line endings.
                    buffer.append(line + "\n");
                    Log.d("Response: ", "> " + line);
                }

                // The body must be a top-level JSON array; each object is handed to
                // RadioContent.setData.
                JSONArray jArray = new JSONArray(buffer.toString());
                JSONObject jRadioSchedule;
                RadioContent jRadioContent;

                for (int i = 0; i < jArray.length(); i++) {
                    jRadioSchedule = jArray.getJSONObject(i);
                    jRadioContent = new RadioContent();
                    jRadioContent.setData(jRadioSchedule);
                    radioSchedule.add(jRadioContent);
                }

                // Sorted by RadioContent's own natural order.
                Collections.sort(radioSchedule);

                return buffer.toString();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on error, so the connection and reader are released either
                // way.
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Null after an IO or JSON error; entries added before the error remain in the list.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Skips binding once the fragment is detached; otherwise the list is bound even after
            // an error, possibly empty.
            if(getContext() == null){
                return;
            }
            RadioAdapter radioAdapter = new RadioAdapter(getContext(), R.layout.cell_radio, radioSchedule);
            listView.setAdapter(radioAdapter);
        }
    }
}
