/*
 * Drives the main screen's header. When GeofencesService.IN_PARK is set it shows the current park,
 * fetched by GeofencesService.PARK_ID, together with its action icons. Otherwise it asks for a
 * single location fix, queries the server for parks near that fix, shows the closest one and lists
 * a few others. initContent chooses between these two states; it runs once after the view is built
 * and again each time the registered receiver gets a broadcast. Location callbacks store the fix
 * in a static field and in GeofencesService, then start the nearby request, whose response stores
 * the geofences, picks the closest park and redraws through applyNearestPark on the UI thread.
 */
package de.zenverio.freizeitparkcheck.main.fragments.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.result.park.ParkLocationContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkLocationResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkResult;
import de.zenverio.freizeitparkcheck.geofencing.GeoFenceUpdateClient;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.main.fragments.ErrorFragment;
import de.zenverio.freizeitparkcheck.members.MembersListActivity;
import de.zenverio.freizeitparkcheck.parks.NearParkActivity;
import de.zenverio.freizeitparkcheck.parks.ParkDetailActivity;
import de.zenverio.freizeitparkcheck.parks.attractions.ParkAttractionsListActivity;
import de.zenverio.freizeitparkcheck.parks.rating.ParkRatingActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.user.UserGalleryActivity;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainHeaderFragment extends ErrorFragment implements LocationListener {

    private LocationManager locationManager;
    private TextView currentParkTitleTextView;
    private RelativeLayout currentParkView;
    private ImageView currentParkLogoImageView;
    /**
     * Filled only by a fetchCurrentPark response; while it is null, the park icon handlers (except
     * camera and waiting times) return without doing anything.
     */
    private ParkResult currentPark;
    /**
     * Smallest getDistance value from the last nearby response. It is divided by 1000 and shown as
     * km, so it is handled as meters.
     */
    private double distanceToNextPark;
    private TextView currentParkSubTitleTextView;

    /**
     * Kept across initContent runs, so a redraw outside a park can show the cached nearest park
     * before a new fix arrives.
     */
    private ParkLocationContent nextPark;
    private TextView nextParkDistanceTextView,nextParkNameTextView;
    private ImageView currentParkUsersImageView,
            currentParkImagesImageView,
            currentParkCameraImageView,
            currentParkWaitingImageView,
            currentParkRatingImageView,
            currentParkAttractionImageView;

    /**
     * Static, so the last fix outlives this fragment's view; loadNearestParks needs it for its
     * distances and shows nothing while it is null.
     */
    private static Location lastLocation;
    private LinearLayout nearestParksLayout;
    private GeoFenceUpdateClient geoFenceUpdateClient;


    /**
     * Opens the detail screen for the current park inside a park, or for the nearest park outside
     * one. The first guard covers being outside a park with no nearest park yet; the second covers
     * being inside a park while fetchCurrentPark has not answered.
     */
    private final View.OnClickListener currentParkOnClickListener = view -> {
        if(!(GeofencesService.IN_PARK || nextPark != null)){
            return;
        }

        if(GeofencesService.IN_PARK && currentPark == null){
            return;
        }

        Intent intent = new Intent(getContext(), ParkDetailActivity.class);
        intent.putExtra("park", GeofencesService.IN_PARK ? currentPark.getId() : nextPark.getParkID());
        intent.putExtra("parkName", GeofencesService.IN_PARK ? currentPark.getTitle() : nextPark.getTitle());
        startActivity(intent);
    };

    /**
     * Matches broadcasts with action PARK_TRANSITION and category PARK_UPDATE. Any
     * IllegalArgumentException from registering is swallowed, which leaves the header without
     * broadcast-driven redraws.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory("PARK_UPDATE");
        filter.addAction("PARK_TRANSITION");
        try {
            Objects.requireNonNull(getContext()).registerReceiver(broadcastReceiver, filter);
        } catch (IllegalArgumentException ignored){
            //nop
        }
    }

    /**
     * Every view is bound before initContent, because initContent writes to them straight away.
     * The geofence reload comes last and runs on its own thread.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.nearestParksLayout = view.findViewById(R.id.nearestParksLayout);
        locationManager = (LocationManager) Objects.requireNonNull(getContext()).getSystemService(Context.LOCATION_SERVICE);
        geoFenceUpdateClient = new GeoFenceUpdateClient(Objects.requireNonNull(getContext()).getApplicationContext());

        currentParkTitleTextView = view.findViewById(R.id.currentParkTitleText);
        currentParkSubTitleTextView = view.findViewById(R.id.currentParkSubTitleText);

        nextParkDistanceTextView = view.findViewById(R.id.nextParkDistanceTextView);
        nextParkNameTextView = view.findViewById(R.id.nextParkNameTextView);

        currentParkLogoImageView = view.findViewById(R.id.currentParkImageView);
        currentParkView = view.findViewById(R.id.currentParkLayout);

        ImageView gpsImageView = view.findViewById(R.id.currentParkGpsImageView);
        gpsImageView.setOnClickListener(this::currentParkGpsImageViewClick);

        currentParkUsersImageView = view.findViewById(R.id.currentParkUsersImageView);
        currentParkUsersImageView.setOnClickListener(this::currentParkUsersImageViewClick);
        currentParkImagesImageView = view.findViewById(R.id.currentParkImagesImageView);
        currentParkImagesImageView.setOnClickListener(this::currentParkImagesImageViewClick);
        currentParkCameraImageView = view.findViewById(R.id.currentParkCameraImageView);
        currentParkCameraImageView.setOnClickListener(this::currentParkCameraImageViewClick);
        currentParkWaitingImageView = view.findViewById(R.id.currentParkWaitingImageView);
        currentParkWaitingImageView.setOnClickListener(this::currentParkWaitingImageViewClick);
        currentParkRatingImageView = view.findViewById(R.id.currentParkRatingImageView);
        currentParkRatingImageView.setOnClickListener(this::currentParkRatingImageViewClick);

        Button backgroundPermission = view.findViewById(R.id.backgroundLocalisation);
        backgroundPermission.setOnClickListener(this::clickOnBackgroundLocation);
        // The background-location button appears only on Android Q or later, and only while that
        // permission is missing; older versions have no separate background permission.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
            backgroundPermission.setVisibility(View.VISIBLE);
        }
        else{
            backgroundPermission.setVisibility(View.GONE);
        }
        currentParkAttractionImageView = view.findViewById(R.id.currentParkAttractionImageView);
        currentParkAttractionImageView.setOnClickListener(this::currentParkAttractionImageViewClick);

        initContent();

        // Clears the geofences and then reloads them, off the main thread.
        new Thread(() -> {
            geoFenceUpdateClient.clearGeofences();
            geoFenceUpdateClient.loadGeofences();
        }).start();
    }

    /**
     * Inside a park, the nearby list is cleared and the park is fetched. Outside a park, a
     * location fix is requested. Both register the receiver, so broadcasts and new fixes can
     * redraw the header later.
     */
    private void initContent(){
        if (GeofencesService.IN_PARK) {
            nearestParksLayout.removeAllViews();
            nextParkDistanceTextView.setText("");
            nextParkNameTextView.setText("");
            setImageButtonsVisible(true);
            fetchCurrentPark();
            enableHeaderClicking(currentParkOnClickListener);
            registerReceiver();
        } else {
            // Reuses a nearest park from an earlier request, so the header stays clickable.
            // Without one, the listeners on the logo, title and subtitle are removed.
            if(nextPark != null)
                applyNearestPark();
            else
                disableHeaderClicking();

            registerReceiver();
            // Requests one fix; its arrival reaches onLocationChanged, which refreshes the nearest
            // park.
            requestLocationUpdate();

            setImageButtonsVisible(false);
            currentParkTitleTextView.setText(R.string.mainheader_no_park_detected);
            currentParkLogoImageView.setImageResource(R.drawable.ic_icon);
            currentParkSubTitleTextView.setText(R.string.mainheader_next_parks);

            loadNearestParks();

        }
    }

    /**
     * Removes the rows first, so every early return leaves the list empty rather than stale.
     */
    private void loadNearestParks(){
        if(nearestParksLayout == null){
            return;
        }

        nearestParksLayout.removeAllViews();
        if (getContext() == null) {
            return;
        }

        List<ParkLocationContent> contentList = GeofencesService.getGeofences(getContext());
        // Needs a stored fix and a non-empty geofence list, and shows nothing inside a park.
        if(lastLocation == null || contentList == null || contentList.size() == 0 || GeofencesService.IN_PARK){
            return;
        }

        // i runs from 1 to 4, so the list entry at index 0 is never shown here. Indices 1 to 3
        // become park rows and index 4 becomes the "more parks" row. For example, a list of 3
        // entries gives rows for indices 1 and 2 with no "more" row; a list of 10 gives three park
        // rows plus the "more" row.
        for(int i = 1; i < 5 && i < contentList.size(); i++){
            LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return;
            }
            View convertView = inflater.inflate(R.layout.cell_nearest_parks, nearestParksLayout, false);
            TextView titleTextView = convertView.findViewById(R.id.nameTextView);
            TextView distanceTextView = convertView.findViewById(R.id.distanceTextView);

            if(i < 4 && i < contentList.size()){
                ParkLocationContent content = contentList.get(i);

                titleTextView.setText(content.getTitle());
                // Measures from the stored fix, not from the server's getDistance. Locale.GERMAN
                // makes the decimal separator a comma, so 1234 becomes "1,2 km".
                double distance = GeoFenceUpdateClient.distFrom(content.getLat(), content.getLng(), lastLocation.getLatitude(), lastLocation.getLongitude());
                distanceTextView.setText(String.format(Locale.GERMAN, "%.1f km", distance / 1000).trim());

                convertView.setOnClickListener(v -> {
                    Intent intent = new Intent(getContext(), ParkDetailActivity.class);
                    intent.putExtra("park", content.getParkID());
                    intent.putExtra("parkName", content.getTitle());
                    Objects.requireNonNull(getContext()).startActivity(intent);
                });
                nearestParksLayout.addView(convertView);
            }
            else{
                titleTextView.setText(R.string.mainhder_more_parks_near);
                distanceTextView.setText("");

                convertView.setOnClickListener(view -> {
                    // Checked again at click time, because the state may change after the row was
                    // built.
                    if (lastLocation == null || GeofencesService.IN_PARK) {
                        return;
                    }

                    //"Mehr Parks"-Aktion
                    Intent intent = new Intent(getContext(), NearParkActivity.class);
                    intent.putExtra("lat", lastLocation.getLatitude());
                    intent.putExtra("lng", lastLocation.getLongitude());
                    getContext().startActivity(intent);
                });
                nearestParksLayout.addView(convertView);
            }
        }
    }

    /**
     * Sets the listener on the whole current-park layout.
     */
    private void enableHeaderClicking(View.OnClickListener onClickListener) {
        currentParkView.setOnClickListener(onClickListener);
    }

    /**
     * INVISIBLE rather than GONE keeps the icons' space reserved, so the header layout does not
     * shift between the two states.
     */
    private void setImageButtonsVisible(boolean visible){
        currentParkUsersImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        currentParkImagesImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        currentParkCameraImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        currentParkWaitingImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        currentParkRatingImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        currentParkAttractionImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Asynchronous request for the park whose id GeofencesService.PARK_ID holds at the moment of
     * the call.
     */
    private void fetchCurrentPark() {
        Call<ParkResult> call = HttpClient.getHttpClient().create(ParkEndpoint.class)
                .getPark(GeofencesService.PARK_ID);
        call.enqueue(new Callback<ParkResult>() {
            @Override
            public void onResponse(@NonNull Call<ParkResult> call, @NonNull Response<ParkResult> response) {
                // A null activity means the fragment is detached, so the response is dropped and
                // no views are touched.
                if (getActivity() == null) {
                    return;
                }
                currentPark = response.body();
                if (currentPark == null) {
                    return;
                }
                currentParkTitleTextView.setText(currentPark.getTitle());
                SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.GERMANY);
                String timeString = null;
                // Without an entry time, timeString stays null and is passed as null into the
                // ParkEntered string.
                if (GeofencesService.getParkEntered() != null) {
                    timeString = format.format(GeofencesService.getParkEntered());
                }
                currentParkSubTitleTextView.setText(getString(R.string.ParkEntered, timeString));
                // The logo is loaded only when the inherited cacheManager is set; otherwise the
                // previous image stays.
                if (cacheManager != null) {
                    cacheManager.load(currentPark.getImgUrl(), currentParkLogoImageView);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ParkResult> call, @NonNull Throwable t) {
                // Every failure of this request, of any kind, is shown as the timeout error view.
                SocketTimeOutView.showErrorMessage(getActivity());
            }
        });
    }

    /**
     * Clears the listeners on the logo, title and subtitle views; the layout listener set by
     * enableHeaderClicking is left as it is.
     */
    private void disableHeaderClicking() {
        currentParkLogoImageView.setOnClickListener(null);
        currentParkLogoImageView.setClickable(false);

        currentParkTitleTextView.setOnClickListener(null);
        currentParkTitleTextView.setClickable(false);

        currentParkSubTitleTextView.setOnClickListener(null);
        currentParkSubTitleTextView.setClickable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_header, container, false);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Posted to the UI thread because initContent changes views and registers the
            // receiver.
            Objects.requireNonNull(getActivity()).runOnUiThread(MainHeaderFragment.this::initContent);
        }
    };

    /**
     * Sends the fix to the server and handles the answer asynchronously.
     */
    private void getNearestPark(Location loc) {
        Callback<ParkLocationResult> callback = new Callback<ParkLocationResult>() {

            @Override
            public void onResponse(@NonNull Call<ParkLocationResult> call, @NonNull Response<ParkLocationResult> response) {
                ParkLocationResult result = response.body();
                if (result == null) {
                    return;
                }
                if (getContext() == null) {
                    return;
                }

                // The whole answer is stored as geofences first, so loadNearestParks reads the
                // same list.
                GeofencesService.setGeofences(result.getLocations(), getContext());

                ParkLocationContent nextPark = null;
                // Starting at Double.MAX_VALUE means an empty answer leaves nextPark null, and
                // applyNearestPark then skips the distance and name texts.
                double distance = Double.MAX_VALUE;

                // A linear scan for the smallest getDistance; the first entry wins a tie. For
                // distances 5200, 800 and 3000, the park at 800 is chosen and shown as "0,8 km".
                for (ParkLocationContent content : result.getLocations()) {
                    if (distance > content.getDistance()) {
                        distance = content.getDistance();
                        nextPark = content;
                    }
                }

                // The local variable has the same name as the field, so the field is written
                // through the qualified form.
                MainHeaderFragment.this.nextPark = nextPark;
                distanceToNextPark = distance;
                applyNearestPark();
            }

            @Override
            public void onFailure(@NonNull Call<ParkLocationResult> call, @NonNull Throwable t) {
                // A failed lookup is reported only outside a park, where the next-park line is in
                // use.
                if (!GeofencesService.IN_PARK) {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> nextParkNameTextView.setText(R.string.ortung_fehlgeschlagen));
                }
            }
        };
        Call<ParkLocationResult> call = HttpClient.getHttpClient().create(ParkEndpoint.class).getParksNear(loc.getLatitude(), loc.getLongitude());
        call.enqueue(callback);
    }

    /**
     * Receives the single update requested in requestLocationUpdate, on the main looper given
     * there.
     */
    @Override
    public void onLocationChanged(Location location) {          // GPS funktioniert
        lastLocation = location;
        // Also copied into GeofencesService's static fields, so code outside this fragment can
        // read the last position.
        GeofencesService.LAST_LOCATION_LAT = location.getLatitude();
        GeofencesService.LAST_LOCATION_LON = location.getLongitude();

        // Inside a park, the fix is stored but no nearby request is sent.
        if (!GeofencesService.IN_PARK) {
            getNearestPark(location);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering throws IllegalArgumentException when the receiver was never registered,
        // for example when registering it failed. That exception is ignored here.
        try{
            Objects.requireNonNull(getContext()).unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ignored){
            //nop
        }


        super.onDestroyView();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only OUT_OF_SERVICE is reported; other status values change nothing.
        if (!GeofencesService.IN_PARK && status == LocationProvider.OUT_OF_SERVICE) {
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> nextParkNameTextView.setText(R.string.ortung_fehlgeschlagen));
        }
    }

    @Override
    public void onProviderEnabled(String provider) {                    // GPS ES KÄM AN
    }

    @Override
    public void onProviderDisabled(String provider) {                   // GPS WIRD AUS
        // Unlike onStatusChanged, this checks for a detached fragment instead of throwing.
        if (!GeofencesService.IN_PARK && getActivity() != null) {
            getActivity().runOnUiThread(() -> nextParkNameTextView.setText(R.string.ortung_fehlgeschlagen));
        }
    }

    public void currentParkUsersImageViewClick(View view) {
        if (currentPark == null) {
            return;
        }
        // The member list goes to MembersListActivity through its static MEMBERS field, set before
        // the start, not through an intent extra.
        MembersListActivity.MEMBERS = currentPark.getUsers();

        Intent membersIntent = new Intent(getContext(), MembersListActivity.class);
        startActivity(membersIntent);
    }

    public void currentParkImagesImageViewClick(View view) {
        if (currentPark == null) {
            return;
        }
        Intent galleryIntent = new Intent(getContext(), UserGalleryActivity.class);
        // Images go to UserGalleryActivity through its static IMAGE_LIST field, written before
        // startActivity.
        UserGalleryActivity.IMAGE_LIST = currentPark.getImages();

        startActivity(galleryIntent);
    }

    /**
     * Needs no current park. It resets the static gallery state to an empty list in profile mode,
     * then asks the gallery to open the camera.
     */
    public void currentParkCameraImageViewClick(View view) {
        UserGalleryActivity.IMAGE_LIST = new ArrayList<>();
        UserGalleryActivity.USER_PROFILE = true;
        Intent cameraIntent = new Intent(getContext(), UserGalleryActivity.class);
        cameraIntent.putExtra("showCamera", true);

        startActivity(cameraIntent);
    }

    /**
     * Starts even when no park is loaded yet, just without the "park" extra. The attraction icon
     * opens the same activity with the key "parkId" instead.
     */
    public void currentParkWaitingImageViewClick(View view) {
        Intent waitingTimesIntent = new Intent(getContext(), ParkAttractionsListActivity.class);
        if(currentPark != null) {
            waitingTimesIntent.putExtra("park", currentPark.getId());
        }
        startActivity(waitingTimesIntent);
    }

    public void currentParkRatingImageViewClick(View view) {
        if (currentPark == null) {
            return;
        }
        Intent intent = new Intent(getContext(), ParkRatingActivity.class);
        intent.putExtra("ratingType", ParkRatingActivity.RatingType.Park);
        // Passes the park object itself, so ParkResult has to be Serializable or Parcelable for
        // this putExtra overload.
        intent.putExtra("ratingObject", currentPark);
        startActivity(intent);
    }

    public void currentParkAttractionImageViewClick(View view) {
        if(currentPark == null){
            return;
        }

        Intent intent = new Intent(getContext(), ParkAttractionsListActivity.class);
        intent.putExtra("parkId", currentPark.getId());
        startActivity(intent);
    }

    /**
     * Runs on a new thread; requestLocationUpdate gives the main looper, so the location callbacks
     * still arrive on the main thread.
     */
    public void currentParkGpsImageViewClick(View view) {
        new Thread(() -> {
            requestLocationUpdate();
            geoFenceUpdateClient.clearGeofences();
            geoFenceUpdateClient.loadGeofences();
        }).start();
    }

    public void clickOnBackgroundLocation(View view) {
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Asked through the fragment, so the result comes to this fragment's
                // onRequestPermissionsResult; the request code 1 must match its check.
                requestPermissions(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1);
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1){
            // An empty grantResults array, which happens when the request is interrupted, counts
            // as a denial. GeofencesService is started only on a grant.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Objects.requireNonNull(getContext()).startService(new Intent(getContext(), GeofencesService.class));
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdate() {
        // The setting is stored as text with "true" as default; parseBoolean treats anything other
        // than "true" (in any case) as false and skips the request.
        String updateGps = Settings.getInstance().getSettings(getContext(), "ENABLE_GPS", "true");
        if (!Boolean.parseBoolean(updateGps)) {
            return;
        }
        // Gives up only when both the fine and the coarse permission are missing; either one is
        // enough for a coarse fix.
        if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(Objects.requireNonNull(getContext()),
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Coarse accuracy with medium power lets the manager choose a provider.
        // requestSingleUpdate delivers one fix and then stops.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        //schickt einen request los
        if(locationManager != null)
            locationManager.requestSingleUpdate(criteria, this, Looper.getMainLooper());
    }

    /**
     * Does nothing inside a park. Outside one it always enables header clicks; the listener itself
     * ignores clicks while nextPark is null.
     */
    private void applyNearestPark() {
        if(!GeofencesService.IN_PARK) {
            // Network callbacks and initContent both call this, so the UI work is posted to the
            // activity's UI thread. When already on that thread, it runs at once.
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                enableHeaderClicking(currentParkOnClickListener);
                if (nextPark != null) {
                    nextParkDistanceTextView.setText(String.format(Locale.GERMAN, "%.1f km", distanceToNextPark / 1000).trim());
                    nextParkNameTextView.setText(nextPark.getTitle());
                }
                loadNearestParks();
            });
        }
    }

}
