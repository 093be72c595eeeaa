/*
 * Keeps the app's settings and login credentials in one private SharedPreferences file named
 * "settings", reached through the single instance from getInstance. The saveSettings and
 * getSettings overloads write and read strings, longs and dates, with dates stored as text in
 * day.month.year hour:minute form. Credentials are cached in memory. create and update change both
 * the cache and the stored API_KEY and TOKEN entries, then pass the credentials to
 * HttpClient.addBasicAuth. getCredentials rebuilds the cache from storage when it is empty, and
 * clear empties the cache, removes the stored entries and calls HttpClient.clear. Static fields
 * hold the user and premium state that isPremium reads.
 */
package de.zenverio.freizeitparkcheck.settings;

import android.content.Context;
import android.content.SharedPreferences;

import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Settings {
    /**
     * Created eagerly when the class loads; the private constructor leaves this as the only
     * instance.
     */
    private static final Settings ourInstance = new Settings();
    private static final String DATE_FORMAT = "dd.MM.yyyy HH:mm";
    public static final String RUN_SETUP = "RUN_SETUP";
    public static final String RUN_COUNT = "RUN_COUNT_210";
    public static final String MAP_TYPE = "MAP_TYPE";
    public static final String ENABLE_GPS = "ENABLE_GPS";
    public static final String ENABLE_GEOFENCES = "ENABLE_GEOFENCES";
    public static final String PARK_ENTERED = "PARK_ENTERED";
    public static final String PARK_ID = "PARK_ID";
    public static final String TO_WAITING_TIME = "TO_WAITING_TIME";
    public static final String PUSH_TOKEN = "PUSH_TOKEN";
    public static final String SHOW_GFORCE_HELP = "SHOW_GFORCE_HELP";
    public static final String DESIGN_TYPE = "DESIGN_TYPE";
    public static final String LAST_IMAGE_UPDATE = "LAST_IMAGE_UPDATE";
    /**
     * This class never assigns these public static fields, so they keep these defaults until other
     * code sets them, and they are not persisted.
     */
    public static long USER_ID = 0;
    public static String USERNAME = "";
    public static boolean PREMIUM = false;
    public static boolean PREMIUM_LIFETIME = false;
    public static Date PREMIUM_UNTIL = null;
    public static boolean CAN_ACTIVATE_TRIAL = false;
    public static UserDataResult.UserGroup GROUP = UserDataResult.UserGroup.DEFAULT;

    /**
     * Returns false whenever PREMIUM is false. Otherwise a lifetime flag wins, and if it is not
     * set the result depends on the clock: with PREMIUM_UNTIL set to yesterday the result is
     * false.
     */
    public static boolean isPremium(){
        if(PREMIUM){
            return PREMIUM_LIFETIME || new Date().before(PREMIUM_UNTIL);
        }
        return false;
    }

    public void saveSettings(Context context, String preferenceName, String value){
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(preferenceName, value);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so a following read in this process already sees the value.
        editor.apply();
    }

    public void saveSettings(Context context, String preferenceName, long value){
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(preferenceName, value);
        editor.apply();
    }

    /**
     * A null date removes the key, so the Date getter later returns null for it rather than a
     * stale value.
     */
    public void saveSettings(Context context, String preferenceName, Date date){
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if(date != null) {
            // Seconds and milliseconds are lost: 14:05:59 is stored as "…14:05" and reads back as
            // 14:05:00, using the default locale and time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
            editor.putString(preferenceName, simpleDateFormat.format(date));
        }else{
            editor.remove(preferenceName);
        }
        editor.apply();
    }

    public static Settings getInstance() {
        return ourInstance;
    }
    /**
     * Memory cache of the login data; null means it has not been loaded or was cleared.
     */
    private Credentials credentials = null;
    /**
     * Name of the preferences file that every read and write in this class uses.
     */
    private final String PREFERENCES = "settings";

    private Settings() {

    }

    /**
     * Builds the in-memory credentials from the arguments and stores them, replacing any stored
     * before.
     */
    public Credentials create(Context context, String TOKEN, String API_KEY){
        // The Credentials constructor takes the API key first and then the token, the reverse of
        // this method's parameter order.
        this.credentials = new Credentials(
                API_KEY,
                TOKEN
        );
        saveSettings(context, "API_KEY", API_KEY);
        saveSettings(context, "TOKEN", TOKEN);
        HttpClient.addBasicAuth(credentials);
        return credentials;
    }

    /**
     * Changes nothing and returns null when no credentials are cached yet, so create or
     * getCredentials must have run first in this process.
     */
    public Credentials update(Context context, String TOKEN){
        if(credentials == null)
            return null;
        this.credentials.setToken(TOKEN);
        saveSettings(context, "TOKEN", TOKEN);
        HttpClient.addBasicAuth(credentials);
        return credentials;
    }

    public Credentials update(Context context, String TOKEN, String API_KEY){
        if(credentials == null)
            return null;
        this.credentials.setApiKey(API_KEY);
        this.credentials.setToken(TOKEN);
        saveSettings(context, "API_KEY", API_KEY);
        saveSettings(context, "TOKEN", TOKEN);
        HttpClient.addBasicAuth(credentials);
        return credentials;
    }

    /**
     * putLong unboxes imageUpdate, so it must not be null.
     */
    public void update(Context context, Long imageUpdate) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(LAST_IMAGE_UPDATE, imageUpdate);
        editor.apply();
    }

    /**
     * Missing entries become empty strings, so this never returns null. A freshly built object is
     * not passed to HttpClient here.
     */
    public Credentials getCredentials(Context context) {
        if(credentials == null){
            credentials = new Credentials(
                    getSettings(context, "API_KEY", ""),
                    getSettings(context, "TOKEN", "")
            );
        }
        return credentials;
    }

    public static boolean isLoggedIn(Context context){
        Credentials credentials =  Settings.getInstance().getCredentials(context);
        // Logged in only when both stored values are non-empty, e.g. an API key present with an
        // empty token counts as logged out.
        return !(credentials == null
                || credentials.getAPI_KEY().isEmpty()
                || credentials.getTOKEN().isEmpty());
    }

    /**
     * Removes only login and location-related keys; entries such as RUN_SETUP, MAP_TYPE, PARK_ID
     * and PUSH_TOKEN survive.
     */
    public void clear(Context context){
        credentials = null;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("API_KEY");
        editor.remove("TOKEN");
        editor.remove(ENABLE_GPS);
        editor.remove(ENABLE_GEOFENCES);
        editor.remove(PARK_ENTERED);
        editor.apply();
        HttpClient.clear();

    }

    public String getSettings(Context context, String row, String default_value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        try {
            // getString throws if the key was stored with another type, such as a long; that case
            // falls back to default_value.
            return preferences.getString(row, default_value);
        }catch (Exception e){
            e.printStackTrace();
            return default_value;
        }
    }

    /**
     * Returns null when the key is absent, holds a non-string value, or does not parse in
     * DATE_FORMAT.
     */
    public Date getSettings(Context context, String row) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
            String dateString = preferences.getString(row, null);
            if (dateString != null) {
                return simpleDateFormat.parse(dateString);
            }
            return null;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public Long getSettings(Context context, String row, Long default_value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        try {
            // default_value is unboxed for getLong. A value stored under a different type is
            // caught and yields default_value.
            return preferences.getLong(row, default_value);
        }catch (Exception e){
            e.printStackTrace();
            return default_value;
        }
    }

}
