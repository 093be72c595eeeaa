package de.zenverio.freizeitparkcheck.geofencing;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.UserEndpoint;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.main.MainActivity;
import de.zenverio.freizeitparkcheck.settings.Credentials;
import de.zenverio.freizeitparkcheck.settings.Settings;

import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class can be called whenever an Update of the Loaction is called. It encapsulates the
 * functionality that calculates the status of the person being inside of a park and also
 * handles notification and submission to the server.
 */
public class GeoFenceTransitionIntentService extends IntentService {

    public GeoFenceTransitionIntentService() {
        super("GeoFenceTransitionIntentService");
    }

    private static String getGeofenceTransitionDetails(
            GeofencingEvent event) {

        // We already have the name of the park in the ID string!
        Geofence fence = event.getTriggeringGeofences().get(0);
        // The request id is built as "title;parkId", so the park title is all before the last ';',
        // even a title containing ';'.
        return fence.getRequestId().substring(0, fence.getRequestId().lastIndexOf(';'));
    }

    /**
     * Shows the enter or leave notification, reports the change to the server, and updates the
     * shared park state and stored PARK_ID, then broadcasts PARK_TRANSITION. Returns early without
     * any of this when no credentials are stored.
     */
    public static void handleTransition(Context ctx, long parkId, boolean enterstatus, String name) {
        Log.d("GEOFENCE", "Transition started");
        Settings s = Settings.getInstance();

        Credentials cred = s.getCredentials(ctx);
        if (cred == null) {
            //not logged in user, no notification
            return;
        }
        //configure http client
        HttpClient.addBasicAuth(cred);
        String status = "";
        String details = "";
        if (enterstatus) {
            status = ctx.getString(R.string.geofence_welcome);
            details = ctx.getString(R.string.geofence_enter_message, name);
        } else {
            status = ctx.getString(R.string.geofence_goodby);
            details = ctx.getString(R.string.geofence_exit_message, name);
        }

        // Re-entering the park already held in PARK_ID skips the notification but still reports to
        // the server below.
        if(enterstatus && GeofencesService.PARK_ID == parkId) {
            //we are already in this fence, thus we either lost the signal for a couple seconds/minutes, or our app crashed
            //do nothing, if we would send a message, the user would be annoyed
        }else {
            Log.d("GEOFENCE", "Begin Notification");
            sendNotification(ctx, status, details);
        }
        Log.d("GEOFENCE", "Send to server");

        // Sent before IN_PARK and PARK_ID are updated, so sendToServer sees the previous state.
        sendToServer(ctx, parkId, enterstatus);
        GeofencesService.IN_PARK = enterstatus;
        if (GeofencesService.IN_PARK){
            GeofencesService.PARK_ID = parkId;
            //if the last saved ID is different from the current ID, we have entered a new park or entered this one the first time without geofences
            long lastID = Settings.getInstance().getSettings(ctx,Settings.PARK_ID,-1L);
            if(lastID != parkId){
                //save
                GeofencesService.setParkEntered(ctx, new Date());
            }
        }else {
            GeofencesService.PARK_ID = -1;
            GeofencesService.setParkEntered(ctx, null);
        }
        // Ensures an entry time exists after any transition, including right after an exit cleared
        // it.
        if(GeofencesService.getParkEntered() == null) {
            GeofencesService.setParkEntered(ctx,new Date());
        }
        //we also save the park id for later
        Settings.getInstance().saveSettings(ctx, Settings.PARK_ID, GeofencesService.PARK_ID);

        Intent intent = new Intent();
        intent.addCategory("PARK_UPDATE");
        intent.setAction("PARK_TRANSITION");
        ctx.sendBroadcast(intent);
    }


    public static void sendNotification(Context ctx, String status, String details) {
        Log.d("GEOFENCE","Attempting to send a notification");
        if(isForeground(ctx)) {
            Log.d("GEOFENCE","App is already in Foreground. Aborting");
            return;
        }
        Log.d("GEOFENCE","App is in background. Proceed.");
        // The mask keeps the low 32 bits of the timestamp and the second clears the sign bit,
        // giving a non-negative request code that differs between notifications.
        int msgID = (int) (System.currentTimeMillis() & 0xffffffff);
        msgID = msgID & 0x7fffffff;

        // Create an explicit content Intent that starts the main Activity.
        Intent notificationIntent =
                new Intent(ctx.getApplicationContext(), MainActivity.class);

        // Construct a task stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

        // Add the main Activity to the task stack as the parent.
        stackBuilder.addParentStack(MainActivity.class);

        // Push the content Intent onto the stack.
        stackBuilder.addNextIntent(notificationIntent);

        // Get a PendingIntent containing the entire back stack.
        PendingIntent notificationPendingIntent =
                stackBuilder.getPendingIntent(msgID, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "fpc_notify";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager nM = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once; later changes to its settings here do not affect
            // an existing channel.
            if(nM.getNotificationChannel(channelId) == null) {
                //create the channel
                CharSequence name = ctx.getString(R.string.geofence_channel_name);
                String desc = "Freizeitparkcheck Geofence Channel";
                int imp = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channelId,
                        name, imp);
                channel.setDescription(desc);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                nM.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx,channelId);
        builder.setSmallIcon(getNotificationIcon()).setContentTitle(status)
                .setContentText(details).setContentIntent(notificationPendingIntent).setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed notification id 0 makes each notification replace the previous one; msgID only
        // separates the PendingIntents.
        notificationManager.notify(0, builder.build());
        Log.d("GEOFENCE","Message sent with ID: "+ msgID);

    }

    /**
     * Reports entering or leaving a park to the server.
     */
    public static void sendToServer(Context ctx, long parkId, boolean status) {
        // Both calls are fire-and-forget: the empty callbacks ignore results and failures.
        if(!Settings.isLoggedIn(ctx)){
            return;
        }

        UserEndpoint userEndpoint = HttpClient.getHttpClient().create(UserEndpoint.class);

        Callback<StatusResult> cb = new Callback<StatusResult>() {
            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {

            }

            @Override
            public void onFailure(Call<StatusResult> call, Throwable t) {

            }
        };
        if (status) {
            userEndpoint.setInPark(parkId).enqueue(cb);
            // Schedules the periodic check-in; setAlarm does nothing if one is already pending.
            CheckinAlarmReceiver.setAlarm(ctx);
        } else {
            userEndpoint.removeFromParks().enqueue(cb);
        }

    }

    public static boolean isForeground(Context ctx){
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // A process that is not in the foreground is in the background, even while its own tasks,
        // the only ones newer Android lists, exist.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(process);
        if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return false;
        // Takes the top activity of the most recent task to decide whether this app is on screen;
        // without any task of the app it is in the background.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks.isEmpty()) return false;
        ComponentName cn = tasks.get(0).topActivity;
        String forPack = cn.getPackageName();
        PackageManager pM = ctx.getPackageManager();
        try {
            ApplicationInfo ai = pM.getPackageInfo(forPack, 0  ).applicationInfo;
            return ai.packageName.equals("de.zenverio.freizeitparkcheck");
        } catch(PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // The first triggering Geofence identifies the park
        List<Geofence> lg = event.getTriggeringGeofences();
        // Events without a triggering geofence, or error events without a list, are ignored, so
        // the get(0) calls below are only reached with at least one fence.
        if (lg == null || lg.size() == 0) {
            return;
        }

        String details = getGeofenceTransitionDetails(event);
        // Any transition other than ENTER, such as EXIT or DWELL, is handled as leaving the park.
        boolean status = event.getGeofenceTransition() ==
                Geofence.GEOFENCE_TRANSITION_ENTER;
        //get the park id
        long parkId = Long.parseLong(lg.get(0).getRequestId()
                .substring(lg.get(0).getRequestId().lastIndexOf(';') + 1));

        handleTransition(this,parkId,status,details);
    }

    private static int getNotificationIcon() {
        return R.drawable.notify;
    }
}
