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

/**
 * Plays the web radio stream while started; serviceIsRunning lets other components check the state
 * without binding.
 */
public class WebRadioService extends Service {

    private static final String TAG = null;
    public static boolean serviceIsRunning;
    MediaPlayer mediaPlayer;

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
        mediaPlayer.stop();
        mediaPlayer.release();
        serviceIsRunning = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // MediaPlayer.create prepares the stream synchronously on the main thread and returns null
        // if that fails.
        mediaPlayer = MediaPlayer.create(this, Uri.parse("https://webradio.stream.example/live"));
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnPreparedListener(mp -> {
            Log.d("********* onPrepared", "Reached ");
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

    public IBinder onUnBind(Intent arg0) {
        return null;
    }

    /**
     * Every start command calls start and sends the "WebRadio" broadcast, even if already playing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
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
