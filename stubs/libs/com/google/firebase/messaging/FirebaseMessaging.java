// Stand-in for Firebase Messaging's FirebaseMessaging: the token is a random id kept for this install.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        try {
            // Like Firebase, which takes the application from its init provider, no context is passed in.
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            SharedPreferences prefs = app.getSharedPreferences("firebase_messaging", 0);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).apply();
            }
            return new Task<>(token, null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }
}
