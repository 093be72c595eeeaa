package de.zenverio.freizeitparkcheck.geofencing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import de.zenverio.freizeitparkcheck.api.CheckInEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.settings.Settings;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckinAlarmReceiver extends BroadcastReceiver {

    public static void setAlarm(Context c) {
        Intent intent = new Intent(c, CheckinAlarmReceiver.class);
        // The FLAG_NO_CREATE lookup returns a PendingIntent only while one with request code 0 for
        // this receiver already exists, so a pending check-in is never rescheduled or pushed back.
        boolean isWorking = (PendingIntent.getBroadcast(c, 0, intent , PendingIntent.FLAG_NO_CREATE) != null);
        if(isWorking) return;

        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(c, 0, intent, 0);
        // Fires once, 15 minutes (900000 ms) from now, waking the device; it is not a repeating
        // alarm.
        am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(1000 * 60 * 15), pi);
    }

    public static void resetAlarm(Context c) {

        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(c, CheckinAlarmReceiver.class);
        // Uses the same request code 0 and intent as setAlarm, so this replaces any pending
        // check-in alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(c, 0, i, 0);
        // Retry fires after 60000 ms, unlike the 15 minute delay used by setAlarm.
        am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(1000 * 60), pi);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The one-shot alarm has fired: its PendingIntent goes, so the next setAlarm schedules anew.
        PendingIntent.getBroadcast(context, 0, new Intent(context, CheckinAlarmReceiver.class), 0).cancel();
        // Logged-out users get no check-in and no further alarm.
        if(!Settings.isLoggedIn(context)) return;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "FRC:parkService");

        //acquire the Lock for at most a Minute
        wakeLock.acquire(60 * 1000);

        // Leaving a park ends the check-in chain: no request is sent and no new alarm is set here.
        if(!GeofencesService.IN_PARK) {
            wakeLock.release();
            return;
        }

        CheckInEndpoint checkInEndpoint = HttpClient.getHttpClient().create(CheckInEndpoint.class);
        // Keeps the broadcast, and with it the process, alive until the request has finished.
        final PendingResult pendingResult = goAsync();

        // The call is asynchronous, so the wake lock must be released and the broadcast finished
        // in both callbacks, not after enqueue.
        checkInEndpoint.checkInPark(GeofencesService.PARK_ID).enqueue(new Callback<StatusResult>() {
            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                // A response of any status, including an error code, counts as done and schedules
                // no retry.
                wakeLock.release();
                pendingResult.finish();
            }

            @Override
            public void onFailure(Call<StatusResult> call, Throwable t) {
                //try again in one minute
                resetAlarm(context);
                wakeLock.release();
                pendingResult.finish();
            }
        });
    }
}
