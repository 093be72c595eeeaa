package de.zenverio.freizeitparkcheck.radio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the web radio stream while started; serviceIsRunning lets other components check the state
 * without binding.
 */
public class WebRadioService extends Service {

    private static final String TAG = null;
    public static boolean serviceIsRunning;
    MediaPlayer mediaPlayer;
    private boolean prepared;

    public void onLowMemory() {

    }

    /**
     * Not used
     */
    public void onStop() {

    }

    /**
     * Not used
     */
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // The player is released here, so the service can't be restarted on this instance without
        // onCreate running again.
        if (prepared)
            mediaPlayer.stop();
        mediaPlayer.release();
        serviceIsRunning = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The stream is prepared in the background, so a slow or unreachable network neither
        // blocks the main thread nor leaves the player null; playback starts once it is prepared.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(this, Uri.parse("https://webradio.stream.example/live"));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mediaPlayer.setOnPreparedListener(mp -> {
            Log.d("********* onPrepared", "Reached ");
            prepared = true;
            mp.start();
        });

        mediaPlayer.setOnTimedMetaDataAvailableListener((mp, data) -> {
            Log.d("********* TimedMetadata", "Got data: " + data.getMetaData().length);
        });

        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            Log.d("********* InfoListener", "Got data: ");
            return false;
        });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public IBinder onUnBind(Intent intent) {
        return null;
    }

    /**
     * Every start command calls start once the stream is prepared and sends the "WebRadio"
     * broadcast, even if already playing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (prepared)
            mediaPlayer.start();
        serviceIsRunning = true;
        // provide information about running service
        Intent serviceIntent = new Intent("WebRadio");
        serviceIntent.putExtra("message", "isPlaying");
        LocalBroadcastManager.getInstance(this).sendBroadcast(serviceIntent);

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


}
