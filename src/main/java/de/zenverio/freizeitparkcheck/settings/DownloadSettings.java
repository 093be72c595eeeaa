/*
 * A process-wide singleton cache of objects keyed by string, with each entry stamped with the time
 * it was added. get drops and hides any entry older than five hours. downloadUserData fetches the
 * user profile and caches it under "userDataResult". It then copies its fields into static fields
 * of Settings before notifying the listener.
 */
package de.zenverio.freizeitparkcheck.settings;

import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.UserEndpoint;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.events.CompleteListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownloadSettings {
    /**
     * The two maps are kept in step: add, remove and clearCache each update both.
     */
    private final Map<String, Object> cacheObject = new HashMap<>();
    private final Map<String, Date> lastUpdate = new HashMap<>();

    private static DownloadSettings ourInstance = new DownloadSettings();

    public static DownloadSettings getInstance() {
        return ourInstance;
    }

    private DownloadSettings() {

    }

    public void add(String key, Object object) {
        cacheObject.remove(key);
        cacheObject.put(key, object);
        lastUpdate.put(key, new Date());
    }

    public void clearCache() {
        cacheObject.clear();
        lastUpdate.clear();
    }

    public void remove(String key) {
        cacheObject.remove(key);
        lastUpdate.remove(key);
    }

    public Object get(String key) {
        Date lastUpdate = this.lastUpdate.get(key);
        // Ages are compared in whole seconds, and an entry expires once its age exceeds 18000. For
        // example, an entry added at 10:00:00 is still returned at 15:00:00 but removed at
        // 15:00:01. A key that was never added also returns null.
        if (lastUpdate == null || (((new Date()).getTime() / 1000) - (lastUpdate.getTime() / 1000) > 5*60*60)) { // Maximum cache is five hour
            remove(key);
            return null;
        }

        return cacheObject.get(key);
    }

    public void downloadUserData(CompleteListener listener) {
        HttpClient.getHttpClient().create(UserEndpoint.class).getUser().enqueue(new Callback<UserDataResult>() {
            @Override
            public void onResponse(Call<UserDataResult> call, Response<UserDataResult> response) {
                UserDataResult result = response.body();
                if (result == null) {
                    // An empty body, as with an error status, is reported to the listener as a
                    // NullPointerException, and neither the cache nor Settings changes.
                    listener.onError(new NullPointerException());
                    return;
                }

                DownloadSettings.getInstance().add("userDataResult", result);
                Settings.USER_ID = result.getUserID();
                Settings.USERNAME = result.getUsername();
                Settings.GROUP = result.getGroup();
                Settings.PREMIUM = result.isPremium();
                Settings.CAN_ACTIVATE_TRIAL = result.isTrialAvailable();

                // A lifetime premium clears the expiry date, so PREMIUM_UNTIL is null exactly when
                // PREMIUM_LIFETIME is true.
                if (result.isLifetime()) {
                    Settings.PREMIUM_UNTIL = null;
                    Settings.PREMIUM_LIFETIME = true;
                } else {
                    Settings.PREMIUM_UNTIL = result.getPremiumExpire();
                    Settings.PREMIUM_LIFETIME = false;
                }

                listener.onComplete();
            }

            @Override
            public void onFailure(Call<UserDataResult> call, Throwable t) {
                listener.onError(t);
            }
        });
    }
}
