/*
 * Receives Firebase Cloud Messaging pushes, turns them into status-bar notifications and app
 * broadcasts, and reports the device's push token to the server. onMessageReceived decodes the
 * payload into a PushMessage and drops it when the user is logged out, the message is silent or
 * its type is unknown; otherwise it calls sendNotification and broadcasts it under the type's
 * action. Each notification stores its type, object and container ids in its extras, and
 * notificationsOfType and the cancel helpers read them back later. PUSH_TOKEN is static state:
 * onCreate loads it from settings and sendTokenToServer overwrites it.
 */
package de.zenverio.freizeitparkcheck.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.PushEndpoint;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.main.MainActivity;
import de.zenverio.freizeitparkcheck.settings.Credentials;
import de.zenverio.freizeitparkcheck.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Allows us to receive push messages from firebase cloud messaging and finally display them
 */
public class FCMPushClientService extends FirebaseMessagingService {
    /**
     * Holds the last token the server accepted, or the stored one loaded in onCreate. It is null
     * until onCreate runs and is sent along with each new token in the registration request.
     */
    public static String PUSH_TOKEN = null;

    public static final String PUSH_CHAT_MESSAGE = "CHAT_MESSAGE";

    /**
     * Registers a new device token on the server.
     */
    public static void fetchTokenAndRegister() {
        // The token arrives in the completion listener, so this returns before registration
        // starts. A failed fetch is only logged and nothing is sent.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w("PUSH", "Fetching FCM registration token failed", task.getException());
                return;
            }

            // Get new FCM registration token
            String token = task.getResult();
            Log.d("PUSH", String.format("New Push Token: %s", token));

            sendTokenToServer(token);
        });
    }

    public static void sendTokenToServer(final String token) {
        // notify server of current token
        HttpClient.getHttpClient().create(PushEndpoint.class).registerToken(token, PUSH_TOKEN).enqueue(new Callback<StatusResult>() {
            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // PUSH_TOKEN is updated only when the server accepts the token; on a rejection
                    // or a network failure it keeps its earlier value.
                    PUSH_TOKEN = token;
                    Log.d("PUSH", "Sending token to server succeeded");
                } else {
                    Log.d("PUSH", "Sending token to server failed");
                }
            }

            @Override
            public void onFailure(Call<StatusResult> call, Throwable t) {
                Log.d("PUSH", "Sending token to server failed");
            }
        });
    }

    /**
     * Collects the currently shown notifications whose MSG_TYPE extra, written by
     * sendNotification, resolves to the given type. Notifications without extras or without that
     * key are skipped, and the list is empty when nothing matches.
     */
    public static List<StatusBarNotification> notificationsOfType(Context ctx, PushMessageType type){
        List<StatusBarNotification> notifications = new ArrayList<>();

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification : activeNotifications) {
            Bundle extras = notification.getNotification().extras;
            if(extras != null) {
                String notificationType = extras.getString("MSG_TYPE");
                if (notificationType != null) {
                    // The lookup ignores case, and an unknown name yields null, so it matches only
                    // when type itself is null.
                    if(PushMessageType.fromJsonName(notificationType) == type){
                        notifications.add(notification);
                    }
                }
            }
        }

        return notifications;
    }

    public static void cancelCommentNotifications(Context ctx, long imageId){
        // Both comment kinds are gathered and then filtered by their CONTAINER extra, so every
        // comment notification for this image is removed whatever its kind.
        List<StatusBarNotification> notifications = notificationsOfType(ctx, PushMessageType.IMAGE_COMMENT);
        notifications.addAll(notificationsOfType(ctx, PushMessageType.IMAGE_COMMENT_ANSWER));
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null){
            return;
        }

        for (StatusBarNotification notification : notifications) {
            if(notification.getNotification().extras.getLong("CONTAINER", 0) == imageId) {
                notificationManager.cancel(notification.getId());
            }
        }
    }

    public static void cancelChatNotifications(Context ctx){
        List<StatusBarNotification> notifications = notificationsOfType(ctx, PushMessageType.CHAT);
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null){
            return;
        }

        for (StatusBarNotification notification : notifications) {
            notificationManager.cancel(notification.getId());
        }
    }

    /**
     * Cancels active notifications associated with the given object and container
     * @param ctx  context to access the notification service from
     * @param objectId id of the associated object
     * @param containerId id of the containing object (can be 0)
     */
    public static void cancelNotifications(Context ctx, PushMessageType type, long objectId, long containerId){
        // Rebuilds the id that sendNotification posts under. notify uses message.hashCode(), which
        // hashes only type, objectId and containerId, so a throwaway message with those three
        // values gives the same id. For chat, containerId must be 0, because sendNotification
        // forces it to 0.
        PushMessage tmpMessage = new PushMessage(type, objectId, containerId);
        int id = tmpMessage.hashCode();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm != null) {
            nm.cancel(id);
        }
    }

    public static void sendNotification(Context ctx, PushMessage message){
        Log.d("PUSH", "Attempting to send a notification");

        // Clears the sign bit of the clock's low 32 bits to get a non-negative int; for example,
        // 0x90000001 becomes 0x10000001. The value is used only as the PendingIntent request code
        // and in the final log line, while the notification is posted under message.hashCode().
        final int id = (int) (System.currentTimeMillis() & 0xFFFFFFFFL) & 0x7FFFFFFF;

        // With the container fixed at 0, a chat notification's id depends only on type and
        // objectId.
        if(message.getType() == PushMessageType.CHAT){
            message.setContainerId(0);
        }

        String content = message.getMessage();
        List<String> chatMessages = new ArrayList<>();
        int chatElements = 0;

        // Chat specific
        if(message.getType() == PushMessageType.CHAT){
            // Messages are merged only when exactly one chat notification is showing. With none or
            // several, the new message starts a fresh list and the count becomes 1.
            List<StatusBarNotification> notifications = notificationsOfType(ctx, PushMessageType.CHAT);
            long obj = -1;
            if(notifications.size() == 1){
                chatElements = notifications.get(0).getNotification().extras.getInt("CHAT_COUNT", 0);
                // obj stays -1 unless a single chat notification is found. A stored OBJECT above 0
                // is copied into the message below, so the new notification hashes to the old id
                // and replaces it.
                obj = notifications.get(0).getNotification().extras.getLong("OBJECT", 0);
                chatMessages = notifications.get(0).getNotification().extras.getStringArrayList("CHAT_MESSAGES");
                if(chatMessages == null){
                    chatMessages = new ArrayList<>();
                }
            }

            chatMessages.add(message.getMessage());
            // only display the last 3 chat messages in the notification
            while(chatMessages.size() > 3){
                chatMessages.remove(0);
            }

            StringBuilder sb = new StringBuilder();
            // Renders the newest message first. For example, stored [a, b, c] plus new d is
            // trimmed to [b, c, d], and the content becomes <p>d</p><p>c</p><p>b</p>, which the
            // HTML flag shows as separate lines.
            for (int i = chatMessages.size()-1; i >= 0; i--) {
                sb.append("<p>").append(chatMessages.get(i)).append("</p>");
            }
            content = sb.toString();
            // Counts every chat message merged so far, not only the three shown. With the title
            // rule below, the second message gives the title plus " (2)".
            chatElements++;

            if(obj > 0){
                message.setObjectId(obj);
            }
        }
        // End Chat specific

        Intent intent = new Intent(ctx.getApplicationContext(), MainActivity.class);
        intent.setAction("PUSH_MSG");
        // MainActivity receives the whole PushMessage as a Serializable extra under PUSH_DATA.
        intent.putExtra("PUSH_DATA", message);

        TaskStackBuilder pendingIntentBuilder = TaskStackBuilder.create(ctx);
        pendingIntentBuilder.addParentStack(MainActivity.class).addNextIntent(intent);
        // Each call passes its own clock-derived request code, so an earlier notification's
        // PendingIntent keeps its own extras. FLAG_UPDATE_CURRENT matters only when a request code
        // repeats.
        PendingIntent pendingIntent = pendingIntentBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create the (mandatory) notification channel when running on Android 8.0 or
        // higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once. Later calls find it by id and skip this block, so
            // editing its lights or vibration here does not reach devices where the channel
            // already exists.
            if(notificationManager.getNotificationChannel("fpc_push_notify") == null) {
                NotificationChannel channel;

                channel = new NotificationChannel("fpc_push_notify",
                        ctx.getString(R.string.push_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT);

                // Configure the channel.
                channel.setDescription(ctx.getString(R.string.push_channel_name));
                channel.enableLights(true);
                channel.setLightColor(Color.CYAN);
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                notificationManager.createNotificationChannel(channel);
            }
        }


        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "fpc_push_notify");

        // show the number of received chat messages in the title
        String title = message.getTitle() + (chatElements > 1 ? " (" + chatElements + ")" : "");
        builder.setSmallIcon(getNotificationIcon())
               .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(content, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH)))
                .setContentIntent(pendingIntent)
                .setContentText(Html.fromHtml(content, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH))
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("fpc_push_notify");
        }

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The extras are written into the built Notification's bundle after build().
        // getActiveNotifications later returns them to notificationsOfType and the cancel helpers.
        Notification notification = builder.build();
        // save message info without re-fetching it from the server
        notification.extras.putString("MSG_TYPE", message.getType().getJsonName());
        notification.extras.putLong("OBJECT", message.getObjectId());
        notification.extras.putLong("CONTAINER", message.getContainerId());
        // save chat specific data to update last message in the next call
        if(message.getType() == PushMessageType.CHAT) {
            notification.extras.putInt("CHAT_COUNT", chatElements);
            notification.extras.putStringArrayList("CHAT_MESSAGES", (ArrayList<String>) chatMessages);
        }
        // Posting under the id of a notification that is still visible replaces it. This is how
        // merged chat messages, and repeated pushes with the same type, object and container,
        // collapse into one entry.
        nm.notify(message.hashCode(), notification);
        Log.d("PUSH", "Message sent with ID: "+id);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Restores the last saved token, defaulting to the empty string.
        PUSH_TOKEN = Settings.getInstance().getSettings(this, Settings.PUSH_TOKEN, "");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Tokens issued while logged out are neither saved nor sent.
        if(!Settings.isLoggedIn(this)){
            return;
        }

        Log.d("PUSH", String.format("New Push Token: %s", token));

        // save token to settings
        Settings.getInstance().saveSettings(this, Settings.PUSH_TOKEN, token);

        // The token is saved before the request, so it survives a failed registration even though
        // PUSH_TOKEN then keeps its old value.
        sendTokenToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if(!Settings.isLoggedIn(this)){
            return;
        }

        Log.d("PUSH", String.format("Message received: %s", remoteMessage.getData().toString()));

        // refuse if user is not logged in
        Credentials credentials = Settings.getInstance().getCredentials(this);
        // The login flag is not enough: a null credentials object, or an empty key or token, also
        // discards the push.
        if(credentials == null || credentials.getAPI_KEY().isEmpty() || credentials.getTOKEN().isEmpty()){
            Log.d("PUSH", "Not Logged in. Discarding message.");
            return;
        }

        // decode push
        PushMessage pushMessage = new PushMessage(remoteMessage.getData());

        // only silent push, do not display it
        if(pushMessage.isSilentMessage()){
            Log.d("PUSH", String.format("Silent Message decoded: %s", pushMessage.toString()));
            return;
        }

        Log.d("PUSH", String.format("Message decoded: %s", pushMessage.toString()));

        // A payload without a known type can be neither routed nor broadcast, so it is not shown.
        if(pushMessage.getType() == null){
            return;
        }

        // The broadcast action comes from the type, so both comment types share one action.
        // Receivers must read the message extra to tell them apart.
        Intent intent = new Intent(pushMessage.getType().getIntent());
        intent.putExtra("message", pushMessage);

        sendNotification(this, pushMessage);
        sendBroadcast(intent);
    }

    private static int getNotificationIcon() {
        return R.drawable.notify;
    }

}
