/*
 * Holds the relative paths of the server API and the one shared Retrofit instance that every
 * endpoint interface in this package is built from. getHttpClient lazily builds a client whose
 * interceptor stamps User-Agent, Accept-Language and Accept headers on each request. addBasicAuth
 * replaces that instance with one that also sends an Authorization header, and clear discards it
 * and rebuilds the header-only client. Endpoint proxies keep the Retrofit instance they were
 * created from, so they must be created again after addBasicAuth or clear for the new headers to
 * apply.
 */
package de.zenverio.freizeitparkcheck.api;

import android.util.Base64;

import de.zenverio.freizeitparkcheck.settings.Credentials;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class HttpClient
{
    // URLS und API
    public static final  String  BASE_URL                     = System.getProperty("api.url", "https://www.ride-tracker.example/api/");
    /**
     * Sent as User-Agent by both interceptors, so the server sees the same identifier with or
     * without credentials.
     */
    public static final  String  USER_AGENT                   = "Freizeitparkcheck-App/1.0";
    /**
     * Sent as Accept on every request; it matches the JSON that the Jackson converter factory
     * decodes.
     */
    public static final  String  ACCEPT                       = "application/json";

    // API Endpoints
    public static final  String  API_LOGIN                    = "login.php";
    public static final  String  API_AUTO_LOGIN               = "auto-login.php";
    public static final  String  API_TERMS                    = "terms.php";
    public static final  String  API_PRIVACY                  = "privacy.php";

    public static final  String  API_PARKS                    = "parks.php";
    public static final  String  API_PARK                     = "park.php";
    public static final  String  API_PARK_USERS               = "park-users.php";
    public static final  String  API_PARK_SHOWS               = "park-show.php";
    public static final  String  API_PARK_EVENTS              = "park-event.php";
    public static final  String  API_PARK_RATING              = "park-rating.php";
    public static final  String  API_PARK_IMAGES              = "park-images.php";
    public static final  String  API_PARK_LOCATION            = "park-location.php";

    public static final  String  API_ATTRACTION              = "attraction-details.php";
    public static final  String  API_ATTRACTION_RATING       = "attraction-rating.php";

    public static final  String  API_GEOFENCES               = "geofences.php";
    public static final  String  API_LOCATION                = "location.php";
    public static final  String  API_USER_CHECK              = "user-check.php";
    public static final  String  API_USER_PARK_CHECK_IN      = "user-park-check.php";
    public static final  String  API_USER_ATTRACTION_CHECK_IN= "user-attraction-check.php";

    public static final  String  API_TRIAL                   = "trial.php";
    public static final  String  API_PREMIUM                 = "premium.php";
    public static final  String  API_SUBSCRIPTION            = "subscription-android.php";
    public static final  String  API_STATUS                  = "status.php";

    public static final  String  API_USER                    = "user.php";
    public static final  String  API_USER_ACTIVITY           = "activity.php";
    public static final  String  API_USER_AVATAR             = "user-avatar.php";
    public static final  String  API_USER_IMAGES             = "user-images.php";
    public static final  String  API_HIGHSCORE               = "highscore.php";
    public static final  String  API_HIGHSCORE_PARK          = "highscore-park.php";
    public static final  String  API_HIGHSCORE_ATTRACTION    = "highscore-attraction.php";
    public static final  String  API_TOP_PARKS               = "top-parks.php";

    public static final  String  API_REGISTER                = "register.php";
    public static final  String  API_GALLERY                 = "gallery.php";
    public static final  String  API_RATE                    = "rate.php";
    public static final  String  API_NEWEST_IMAGES           = "newest-images.php";
    public static final  String  API_COMMENT                 = "comment.php";

    public static final  String  API_PARK_ATTRACTION         = "attraction.php";
    public static final  String  API_TOP_WAITING_TIME        = "top-waiting-time.php";

    public static final  String  API_MEMBERS                 = "members.php";
    public static final  String  API_BANNER                  = "banner.php";
    public static final  String  API_RANDOM_ATTRACTION       = "rand-attraction.php";

    public static final  String  API_CHAT                    = "chat.php";
    public static final  String  API_G_FORCE                 = "g-force.php";

    /**
     * Shared by CheckInEndpoint and ParkEndpoint, whose check-in and check-out calls differ only
     * in their query parameters.
     */
    public static final  String  API_CHECK_IN                = "park-check-in.php";
    public static final  String  API_FLYERS                  = "flyers.php";
    public static final  String  API_FLYER                   = "flyer.php";

    /**
     * Unlike the .php paths these end in a slash. Retrofit resolves every path relative to
     * BASE_URL, which must itself end in a slash or Retrofit.Builder.baseUrl throws.
     */
    public static final String API_PUSH_DEVICE               = "push-android-device/";
    public static final String API_PUSH_NOTIFICATION         = "push-notification/";

    public static final String API_ADMIN_MESSAGE             = "admin-message/";
    public static final String API_UNREAD_CONTENT            = "unread-content/";

    public static final String SERVER_MESSAGES               = "server-events.json";

    /**
     * Cached client shared by all callers; null means it has not been built yet or clear is
     * rebuilding it. Going through getHttpClient guarantees a non-null value.
     */
    public static Retrofit retrofit;

    /**
     * Erzeugt einen öffnetlichen HTTPClient
     * @return HTTPClient
     */
    public static Retrofit getHttpClient() {
        OkHttpClient.Builder client;

        // Builds only on the first call or after clear. Later calls return the cached instance as
        // it stands, so a client installed by addBasicAuth keeps being returned.
        if (retrofit == null) {
            // Erzeuge den Client
            client = new OkHttpClient.Builder();
            // 10 seconds to connect, but 2 minutes for reads and writes, so slow responses and
            // large request bodies such as the gallery upload are not cut off.
            client.connectTimeout(10, TimeUnit.SECONDS);
            client.readTimeout(2, TimeUnit.MINUTES);
            client.writeTimeout(2, TimeUnit.MINUTES);

            client.addInterceptor(chain -> {
                Request request = chain.request();

                // header() replaces any value of the same name, so these override headers set on
                // an endpoint. Method and body are carried over, so POST and PUT payloads survive
                // the rebuild.
                request = request.newBuilder()
                        .header("User-Agent", USER_AGENT)
                        .header("Accept-Language", getLanguageCode())
                        .header("Accept", ACCEPT)
                        .method(request.method(), request.body()).build();

                return chain.proceed(request);
            });

            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client.build())
                    .addConverterFactory(JacksonConverterFactory.create())
                    .build();
        }

        return retrofit;
    }
    /**
     * Read on every request rather than when the client is built, so a locale change applies to
     * the next call. On a German device this sends "de".
     */
    private static String getLanguageCode()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Setzt alle Infos zurück
     */
    public static void clear()
    {
        // Dropping the instance makes getHttpClient rebuild the client without the Authorization
        // header that addBasicAuth added.
        retrofit= null;
        getHttpClient();
    }

    /**
     * Baut ein HTTPClient auf
     * @param credentials Basis für Authorization
     */
    public static void addBasicAuth(final Credentials credentials)
    {
        // A fresh builder with the same timeouts as getHttpClient; the previous client and its
        // interceptor are not reused.
        final OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.connectTimeout(10, TimeUnit.SECONDS);
        client.readTimeout(2, TimeUnit.MINUTES);
        client.writeTimeout(2, TimeUnit.MINUTES);

        // Computed once, so every request sends the same string. NO_WRAP keeps Base64 from
        // inserting line breaks, which a header value cannot contain. Changing credentials needs
        // another call to this method.
        final String basic = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        client.addInterceptor(chain -> {
            Request request = chain.request();

            request = request.newBuilder()
                    .header("Authorization", basic)
                    .header("Accept-Language", getLanguageCode())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", ACCEPT)
                    .method(request.method(), request.body()).build();

            return chain.proceed(request);
        });

        // Overwrites the shared instance unconditionally, without the null check in getHttpClient.
        // Later getHttpClient calls return this authenticated client until clear runs.
        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client.build())
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
    }
}
