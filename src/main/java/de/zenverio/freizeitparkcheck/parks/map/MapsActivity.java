/*
 * Shows parks and their attractions on a Google map, fed by a server endpoint that returns every
 * park and a per-park endpoint that returns its attractions. Once the map is ready, the park list
 * is fetched; each park gets an icon marker and, if it has location points, a border polygon. Each
 * camera idle re-measures the viewport to decide whether borders and attraction markers are shown,
 * and loads attractions for parks with a point in view. Results from a filter screen narrow which
 * park markers are drawn. Park and attraction data live in static fields shared across instances,
 * and marker and polygon work runs on background threads that post their map calls to the UI
 * thread; nearly every step returns early while mMap is null.
 */
package de.zenverio.freizeitparkcheck.parks.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.result.AttractionContent;
import de.zenverio.freizeitparkcheck.api.result.LocationContent;
import de.zenverio.freizeitparkcheck.api.result.ObjectContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkAttractionResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.api.result.park.ParkContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParksResult;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.parks.ParkDetailActivity;
import de.zenverio.freizeitparkcheck.parks.attractions.AttractionDetailActivity;
import de.zenverio.freizeitparkcheck.parks.filter.FilterConfiguration;
import de.zenverio.freizeitparkcheck.parks.filter.FilterConfiguration.Filter;
import de.zenverio.freizeitparkcheck.parks.filter.ParkSortFilterActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.DisplayUtil;
import de.zenverio.freizeitparkcheck.util.MarkerRenderUtil;
import de.zenverio.freizeitparkcheck.util.WaitingTimeUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered as the map-ready callback, the camera-idle listener and the receiver of a single
 * location fix from requestLocationUpdate.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, LocationListener {

    /**
     * distanceFrom multiplies by this radius and by METER_CONVERSION, which is meters per mile, so
     * its result is in meters.
     */
    private static final double EARTH_RADIUS = 3958.75; // in miles

    private static final int METER_CONVERSION = 1609;

    /**
     * Shared by park and attraction marker callbacks; it guards parksLoaded and the posting of
     * marker runnables, but the posted runnables themselves run later on the UI thread, outside
     * the lock.
     */
    private static final Object __LOCK = new Object();
    /**
     * Both thresholds are meters and are compared with the viewport's side lengths; a side shorter
     * than the threshold is enough to switch the feature on.
     */
    private static final double MAX_MAP_ATTRACTIONS_VISIBLE_SIZE = 1800;
    private static final double MAX_MAP_PARK_BORDER_VISIBLE_SIZE = 10000;
    /**
     * Read by onMapReady to fit the camera to a park outline when the intent carries coordinates,
     * and reset to null in onDestroy.
     */
    public static List<LocationContent> POLYGON;

    /**
     * Null means no filter has been applied, in which case addParkMarkers draws every park in
     * parkList.
     */
    private static List<ParkContent> parkListFiltered;
    private static FilterConfiguration filterConfiguration;
    /**
     * Static, so the fetched parks outlive this activity; onDestroy clears attractionMap but
     * leaves this list in place.
     */
    private static List<ParkContent> parkList = new ArrayList<>();
    /**
     * Attractions per park as last fetched; a missing key means that park's attractions have not
     * been loaded yet.
     */
    private static java.util.Map<ParkContent, List<AttractionContent>> attractionMap = new HashMap();

    /**
     * Marker and polygon maps are per instance, because their objects belong to this activity's
     * map and are removed in onDestroy.
     */
    private java.util.Map<ParkContent, Marker> parkMarkers = new HashMap<>();
    private java.util.Map<AttractionContent, Marker> attractionMarkers = new HashMap<>();
    private java.util.Map<ParkContent, Polygon> polygonMap = new HashMap<>();
    /**
     * Null until the first camera idle; both visibility checks return false while it is null.
     */
    private LatLngBounds visibleBounds;

    private Marker selectedMarker;

    /**
     * Lets the marker whose id matches the intent's parkId or attractionId be selected once; it is
     * cleared at the first match.
     */
    private boolean firstLoad = true;

    private SupportMapFragment mapFragment;
    private GoogleMap mMap;

    private ParkColorSet colorSet;

    private ImageCacheManager cacheManager;

    /**
     * Counts park icon loads that have finished, successful or not, so addMarkerFor can tell when
     * to hide the loading overlay.
     */
    private long parksLoaded = 0;

    /**
     * Time in milliseconds of the last attraction fetch per park, used by fetchAttractions to skip
     * fetches within five minutes.
     */
    private java.util.Map<ParkContent, Long> attractionRefreshMap = new HashMap<>();

    private LocationManager locationManager;

    /**
     * calculate distance between two locations, by lng and lat
     *
     * @param lat1
     * @param lng1
     * @param lat2
     * @param lng2
     * @return distance in meters
     */
    private static double distanceFrom(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula. Example: two points 0.01 degrees of latitude apart give dLat of about
        // 0.0001745 rad, va2 about the same value, and 3958.75 * 0.0001745 * 1609 is about 1112
        // meters.
        double dLat = Math.toRadians((lat2 - lat1));
        double dLng = Math.toRadians((lng2 - lng1));
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double va1 = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double va2 = 2 * Math.atan2(Math.sqrt(va1), Math.sqrt(1 - va1));
        // The result is cast through float before being returned as a double, so only about seven
        // significant digits survive.
        return (float) (EARTH_RADIUS * va2 * METER_CONVERSION);
    }

    /**
     * apply the design to the current view
     */
    private void applyDesign() {

        // Without a color set, or with one that is not highlighted, the default theme from the
        // layout stays unchanged.
        if (colorSet == null) {
            return;
        }

        if (!colorSet.isHighlighted()) {
            return;
        }

        DesignUtil.applyDesign(this, colorSet);

        View mapTypeSelector = findViewById(R.id.mapType);

        // The map type selector is recolored separately, using the dark or light background color
        // of the set to match the current mode.
        if (DesignUtil.isDarkModeEnabled(this)) {
            mapTypeSelector.setBackgroundColor(Color.parseColor(colorSet.getAppColorDarkBackground()));
        } else {
            mapTypeSelector.setBackgroundColor(Color.parseColor(colorSet.getAppColorBackground()));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        cacheManager = new ImageCacheManager(this);

        // The fragment's lifecycle calls are forwarded by hand here and in onResume, onPause,
        // onLowMemory and onDestroy.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        mapFragment.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true); // for back button

        // onMapReady runs later, and most of the work waits for it because it is where mMap is
        // first assigned.
        mapFragment.getMapAsync(this);


        RadioGroup mapSelector = findViewById(R.id.mapType);
        // Changes the map type from the radio group; the chosen type is also saved so readMapType
        // restores it next time.
        mapSelector.setOnCheckedChangeListener((group, checkedId) -> {

            RadioButton button = findViewById(checkedId);

            // Checks made before the map is ready are ignored; onMapReady checks the saved button
            // again once mMap exists, which re-runs this listener.
            if (mMap == null) {
                return;
            }

            // The button is matched by its label against the string resources; any label other
            // than hybrid or satellite selects the normal map.
            if (button.getText().equals(getString(R.string.mapStyle_Hybride))) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                saveMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else if (button.getText().equals(getString(R.string.mapStyle_Satellite))) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                saveMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                saveMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });

        // A color set passed under "parkContent" drives applyDesign and is forwarded to the filter
        // screen by openFilter.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null) {
            colorSet = (ParkColorSet) getIntent().getExtras().getSerializable("parkContent");
        }

        // apply design
        applyDesign();

    }

    /**
     * loading done
     */
    private void loadingDone() {
        // Posted to the UI thread because addMarkerFor calls this from background threads and from
        // image callbacks.
        runOnUiThread(() -> {
            findViewById(R.id.loadingOverlay).setVisibility(View.GONE);
        });
    }

    /**
     * load parks from server
     */
    private void loadParks() {
        fetchParks();
    }

    /**
     * we need to request the current position whenever we don't have any
     * position.
     */
    private void requestLocationUpdate() {
        // The setting is stored as a string and parsed; when it is missing the default "true"
        // allows location use.
        boolean gpsAllowed = Boolean.parseBoolean(Settings.getInstance().getSettings(this, "ENABLE_GPS", "true"));

        if (!gpsAllowed) {
            return;
        }

        // Without either location permission the method gives up silently; showOwnPosition is what
        // asks for permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        // An exception from a provider query leaves that provider counted as disabled.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }


        if (!gpsEnabled && !networkEnabled) {
            return;
        }


        // A single coarse, medium-power fix is requested and delivered to onLocationChanged on the
        // main looper.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        locationManager.requestSingleUpdate(criteria, this, Looper.getMainLooper());
    }


    @Override
    public void onResume() {
        super.onResume();
        mapFragment.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapFragment.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapFragment.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapFragment.onDestroy();

        selectedMarker = null;

        // The static attraction cache is emptied so a new instance fetches attractions again; the
        // static park list is kept.
        attractionMap.clear();
        polygonMap.clear();

        // Clears any outline set for this visit so a later opening does not fit the camera to the
        // same park.
        POLYGON = null;

        // Markers are removed from the map before their maps are cleared and the map itself is
        // cleared.
        for (Marker marker : attractionMarkers.values()) {
            marker.remove();
        }
        for (Marker marker : parkMarkers.values()) {
            marker.remove();
        }
        parkMarkers.clear();
        attractionMarkers.clear();
        // A location fix still pending would otherwise reach this destroyed activity.
        locationManager.removeUpdates(this);
        if (mMap != null) {
            mMap.clear();
        }
        // With mMap null, background callbacks that are still in flight stop at their mMap checks
        // instead of drawing.
        mMap = null;

        mapFragment = null;
        System.gc();
    }

    /**
     * select a new marker
     *
     * @param marker
     */
    private void selectMarker(Marker marker) {
        // Selecting the current marker again does nothing, so its info window is not reopened.
        if (selectedMarker == marker) {
            return;
        }

        // Only the info window of the previous marker is hidden; its alpha is left as it was.
        deselectMarker();

        this.selectedMarker = marker;
        this.selectedMarker.setAlpha(1.0f);
        this.selectedMarker.showInfoWindow();
    }

    /**
     * deselect the current selected marker
     */
    private void deselectMarker() {
        if (this.selectedMarker != null) {
            this.selectedMarker.hideInfoWindow();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The custom style comes from a raw JSON resource and applies to the normal map type.
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));

        // May start a permission request; the result comes back in onRequestPermissionsResult.
        showOwnPosition();

        // Starts the asynchronous park fetch; markers, polygons and attraction loading follow from
        // its response.
        loadParks();

        // Reads the stored type, with satellite as the default when nothing has been saved.
        final int mapType = readMapType();

        final RadioGroup mapSelector = findViewById(R.id.mapType);

        // Checking a button fires the radio group listener, which now sees mMap and sets and saves
        // the same type.
        switch (mapType) {
            case GoogleMap.MAP_TYPE_HYBRID:
                mapSelector.check(R.id.mapHybrid);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mapSelector.check(R.id.mapSatellite);
                break;
            default:
                mapSelector.check(R.id.mapNormal);
                break;
        }

        mMap.setMapType(mapType);

        mMap.setOnCameraIdleListener(this);

        // Tapping empty map hides the open info window.
        mMap.setOnMapClickListener(latLng -> deselectMarker());

        // Info window taps are routed by marker tag: park markers carry a ParkContent and
        // attraction markers an AttractionContent; the untagged marker for an intent position is
        // ignored.
        mMap.setOnInfoWindowClickListener(marker -> {
            final Object obj = marker.getTag();

            if (obj instanceof ParkContent) {
                final ParkContent content = (ParkContent) obj;

                Intent intent = new Intent(MapsActivity.this, ParkDetailActivity.class);
                intent.putExtra("parkName", content.getTitle());
                intent.putExtra("park", content.getId());
                startActivity(intent);
            } else if (obj instanceof AttractionContent) {
                final AttractionContent content = (AttractionContent) obj;

                Intent intent = new Intent(MapsActivity.this, AttractionDetailActivity.class);
                intent.putExtra("attractionName", content.getTitle());
                intent.putExtra("attraction", content.getId());
                startActivity(intent);
            }
        });

        // Missing extras read as 0, so a target of exactly (0, 0) is treated as no target.
        double lng = getIntent().getDoubleExtra("lng", 0);
        double lat = getIntent().getDoubleExtra("lat", 0);


        if (lat == 0 && lng == 0) {
            // The last fix stored in GeofencesService is used at zoom 18 when both its coordinates
            // are nonzero; otherwise one fresh fix is requested.
            if (GeofencesService.LAST_LOCATION_LAT != 0 && GeofencesService.LAST_LOCATION_LON != 0) {
                LatLng lastPosition = new LatLng(GeofencesService.LAST_LOCATION_LAT, GeofencesService.LAST_LOCATION_LON);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPosition, 18));
            } else {
                requestLocationUpdate();
            }
        } else {
            LatLng intentPosition = new LatLng(lat, lng);

            // get the polygon of the park, and center the map to the corresponding park polygon
            if (POLYGON != null && POLYGON.size() > 0) {

                // convert polygon region to LatLong
                List<LatLng> points = new ArrayList<>();
                // The park outline is turned into LatLng points so that a bounds box around all of
                // them can be built.
                for (LocationContent content : POLYGON) {
                    points.add(new LatLng(content.getLat(), content.getLng()));
                }

                // center LatLongBounds
                LatLngBounds bounds = null;
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (final LatLng location : points) {
                    builder.include(location);
                }

                bounds = builder.build();

                // Fits the whole outline on screen with 70 pixels of padding on each side.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 70));

            } else {
                // Without an outline, the given position gets a plain marker with no tag, and the
                // camera zooms to it.
                mMap.addMarker(new MarkerOptions().position(intentPosition));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(intentPosition, 18));
            }
        }
    }

    @Override
    public void onCameraIdle() {
        // Caches the viewport for the visibility checks and for isParkVisible, which runs on a
        // background thread in loadRegion.
        this.visibleBounds = mMap.getProjection().getVisibleRegion().latLngBounds;

        // Borders follow the wider 10000 meter threshold, so they can show while attractions stay
        // hidden.
        showPolygons(shouldShowParkBorders());

        // When zoomed out, attraction markers are only hidden, not removed, so zooming back in can
        // show them again.
        if (!shouldShowAttractions()) {
            hideAttractionMarker();
            return;
        } else {
            loadRegion();
        }
    }


    /**
     * should we show the attractions, based on the current map viewport.
     *
     * @return
     */
    private boolean shouldShowAttractions() {
        // Before the first camera idle there is no viewport; that idle shows what belongs.
        if (this.visibleBounds == null) {
            return false;
        }
        // Width is measured along the north edge from east to west, height along the east edge
        // from north to south.
        double distWidth = distanceFrom(this.visibleBounds.northeast.latitude, this.visibleBounds.northeast.longitude, this.visibleBounds.northeast.latitude, this.visibleBounds.southwest.longitude);
        double distHeight = distanceFrom(this.visibleBounds.northeast.latitude, this.visibleBounds.northeast.longitude, this.visibleBounds.southwest.latitude, this.visibleBounds.northeast.longitude);

        // Either side is enough: a viewport 0.01 degrees tall is about 1112 meters high and shows
        // attractions even if it is much wider than 1800 meters.
        if (distHeight < MAX_MAP_ATTRACTIONS_VISIBLE_SIZE || distWidth < MAX_MAP_ATTRACTIONS_VISIBLE_SIZE) {
            return true;
        }

        return false;
    }

    /**
     * should we show the park borders.
     *
     * @return
     */
    private boolean shouldShowParkBorders() {
        // The same measurement as shouldShowAttractions, but against the 10000 meter border
        // threshold.
        if (this.visibleBounds == null) {
            return false;
        }
        double distWidth = distanceFrom(this.visibleBounds.northeast.latitude, this.visibleBounds.northeast.longitude, this.visibleBounds.northeast.latitude, this.visibleBounds.southwest.longitude);
        double distHeight = distanceFrom(this.visibleBounds.northeast.latitude, this.visibleBounds.northeast.longitude, this.visibleBounds.southwest.latitude, this.visibleBounds.northeast.longitude);

        if (distHeight < MAX_MAP_PARK_BORDER_VISIBLE_SIZE || distWidth < MAX_MAP_PARK_BORDER_VISIBLE_SIZE) {
            return true;
        }

        return false;
    }

    /**
     * add polygon markers
     */
    private void addPolygons() {
        // Runs off the UI thread because drawPolygon pauses 25 milliseconds per park; each polygon
        // reaches the map through a runnable posted to the UI thread.
        new Thread(() -> {
            for (ParkContent content : parkList) {
                drawPolygon(content);
            }
        }).start();
    }

    /**
     * show or hide polygons
     *
     * @param show
     */
    private void showPolygons(boolean show) {
        if(mMap == null) {
            return;
        }

        // Nothing has been drawn yet, for example while addPolygons is still running.
        if (polygonMap.size() == 0) {
            return;
        }

        // The first polygon's visibility stands for all of them; when it already matches, the loop
        // over every polygon is skipped.
        final Polygon polygon = polygonMap.values().iterator().next();
        if (polygon.isVisible() == show) {
            return;
        }

        for (final Polygon p : polygonMap.values()) {
            p.setVisible(show);
        }
    }

    /**
     * hide all attraction markers
     */
    private void hideAttractionMarker() {
        // Runs on the UI thread from onCameraIdle; attraction markers stay on the map, only
        // hidden.
        for (Marker marker : attractionMarkers.values()) {
            if(mMap == null) {
                return;
            }

            marker.setVisible(false);
        }
    }

    /**
     * show attraction marker for given park
     *
     * @param park
     */
    private void showAttractionMarker(ParkContent park) {
        // Without fetched attractions for the park there is nothing to show.
        List<AttractionContent> attractionContent = attractionMap.get(park);
        if (attractionContent == null) {
            return;
        }

        if(mMap == null) {
            return;
        }

        for (AttractionContent content : attractionContent) {
            if(mMap == null) {
                return;
            }

            // Only attractions whose icon has loaded have a marker; the rest are skipped here.
            final Marker marker = attractionMarkers.get(content);
            if (marker != null) {
                // Posted to the UI thread because fetchAttractions can reach this from loadRegion
                // on a background thread.
                runOnUiThread(() -> {
                    marker.setVisible(true);
                });
            }
        }
    }

    /**
     * show own position to the user
     */
    void showOwnPosition() {
        // The permission request uses code 1, which onRequestPermissionsResult checks for.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            // The my-location layer stays off until permission is granted and this method runs
            // again.
            mMap.setMyLocationEnabled(false);
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, fine location as listed in the request, decides whether the
        // my-location layer is turned on.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showOwnPosition();
            } else {
                Toast.makeText(this, R.string.no_location_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * @param polygon
     * @return true or false
     */
    public boolean isClockwise(final List<LatLng> polygon) {
        // An empty list counts as not clockwise, so drawPolygon does not reverse it.
        if (polygon.size() == 0) {
            return false;
        }

        // Sums (change in latitude) times (sum of longitudes) over each edge, starting with the
        // edge from the last point back to the first.
        double sum = 0.0;
        LatLng p1 = polygon.get(polygon.size() - 1);

        for (final LatLng p2 : polygon) {
            // Example with (lat, lng) points (0,0), (0,1), (1,1), (1,0): only the edge (0,1) to
            // (1,1) adds anything, 1 * 2, so the sum is 2 and the result is false; the reverse
            // order gives -2 and true.
            sum += (p2.latitude - p1.latitude) * (p2.longitude + p1.longitude);
            p1 = p2;
        }
        // A sum of exactly zero, as for collinear points, counts as clockwise.
        return sum <= 0.0;
    }

    /**
     * draw polygon for given park
     *
     * @param park
     */
    private void drawPolygon(final ParkContent park) {
        if (mMap == null) {
            return;
        }

        // Parks without location points get no polygon, and so no entry in polygonMap.
        if (park.getLocation() == null || park.getLocation().size() == 0) {
            return;
        }

        List<LatLng> polygon = new ArrayList<>();

        for (LocationContent content : park.getLocation()) {
            polygon.add(new LatLng(content.getLat(), content.getLng()));
        }

        // For a non-degenerate ring, one reverse flips the sign of the sum. A zero-area ring stays
        // "clockwise" after reversing, so it is reversed once only.
        if (isClockwise(polygon)) {
            Collections.reverse(polygon);
        }

        final PolygonOptions options = new PolygonOptions();

        options.addAll(polygon);
        // Colors are ARGB ints: black fill with alpha 0x0A, almost fully transparent, and an
        // opaque blue stroke 5 pixels wide.
        options.fillColor(0x0A000000);
        options.strokeColor(0xFF349DDC);
        options.strokeWidth(5);

        // Map objects must be created on the UI thread; polygonMap is also written there, so
        // showPolygons reads it on the same thread.
        runOnUiThread(() -> {
            if (mMap == null) {
                return;
            }

            final Polygon mapPolygon = mMap.addPolygon(options);
            // Visibility is set from the viewport at the moment the polygon is added; later camera
            // idles change it through showPolygons.
            mapPolygon.setVisible(shouldShowParkBorders());

            polygonMap.put(park, mapPolygon);
        });

        try {
            // Spreads polygon creation out: with 200 parks with outlines the loop in addPolygons
            // takes about 5 seconds.
            Thread.sleep(25);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * read the map type
     *
     * @return
     */
    private int readMapType() {
        // Stored as a long and narrowed to int; an unsaved value gives satellite.
        return Settings.getInstance().getSettings(this, "MAP_TYPE", (long) GoogleMap.MAP_TYPE_SATELLITE).intValue();
    }

    /**
     * save the map type
     *
     * @param mapType
     */
    private void saveMapType(int mapType) {
        Settings.getInstance().saveSettings(this, "MAP_TYPE", mapType);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores the fix in GeofencesService's static fields, where onMapReady looks first on the
        // next opening.
        GeofencesService.LAST_LOCATION_LAT = location.getLatitude();
        GeofencesService.LAST_LOCATION_LON = location.getLongitude();

        // Moves to the fix at zoom 18, the same zoom onMapReady uses.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18));
    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    /**
     * fetch all parks
     */
    private void fetchParks() {
        // Asynchronous Retrofit call; on Android its callbacks run on the main thread.
        final Call<ParksResult> call = HttpClient.getHttpClient().create(ParkEndpoint.class).getParks();

        call.enqueue(new Callback<ParksResult>() {
            @Override
            public void onResponse(Call<ParksResult> call, Response<ParksResult> response) {
                // A null body, as returned for an error status, leaves the map without parks and
                // the loading overlay visible.
                if (response.body() == null) {
                    return;
                }

                // A response arriving after onDestroy has cleared mMap is dropped.
                if(mMap == null) {
                    return;
                }

                // Replaces the static list shared by every instance; filterParks and loadRegion
                // read it later.
                parkList = response.body().getParks();

                addParkMarkers();
                // Polygons are drawn in the background; loadRegion then runs on its own thread so
                // a viewport already known gets its attractions without waiting for the next
                // camera idle.
                addPolygons();

                // now load all existing regions.
                new Thread(() -> loadRegion()).start();
            }

            @Override
            public void onFailure(Call<ParksResult> call, Throwable t) {
            }
        });
    }

    /**
     * is the park visible
     * @param content
     * @return
     */
    private boolean isParkVisible(ParkContent content) {
        // A park counts as visible when any of its outline points lies in the viewport; a viewport
        // fully inside a park with no vertex in view does not count.
        for(LocationContent loc : content.getLocation()) {
            if(this.visibleBounds.contains(new LatLng(loc.getLat(), loc.getLng()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * load park region
     */
    private void loadRegion() {
        // The map may have been torn down before this background run started.
        if(mMap == null) {
            return;
        }

        // Zoomed out past the attraction threshold, no attraction requests are made.
        if (!shouldShowAttractions()) {
            return;
        }

        List<ParkContent> visibleParks = new ArrayList<>();

        // Iterates the full park list, not the filtered one, so attractions load for visible parks
        // that the filter hides.
        for(ParkContent park : parkList) {
            if(isParkVisible(park)) {
                visibleParks.add(park);
            }
        }

        // now fetch all attractions
        for (ParkContent park : visibleParks) {
            // Each visible park gets its own request, or a reuse of cached markers within the
            // refresh window.
            fetchAttractions(park);
        }
    }

    /**
     * add attraction markers for given park
     *
     * @param park
     */
    private void addAttractionMarkers(ParkContent park) {
        // Without a fetched list there is nothing to add; fetchAttractions stores the list before
        // calling this.
        List<AttractionContent> attractionContent = attractionMap.get(park);
        if (attractionContent == null) {
            return;
        }

        for (AttractionContent content : attractionContent) {
            if(mMap == null) {
                return;
            }

            // Each attraction is rebuilt from scratch, which replaces its old marker after a
            // refresh.
            addAttractionMarker(content);
        }
    }

    /**
     * add attraction marker for given attraction
     *
     * @param attraction
     */
    private void addAttractionMarker(final AttractionContent attraction) {
        // An existing marker for the same attraction is removed first, so a refresh does not leave
        // duplicates.
        Marker marker = attractionMarkers.get(attraction);

        if (marker != null) {
            marker.remove();
            attractionMarkers.remove(attraction);
        }

        // The snippet shows the waiting time text, the title the attraction name.
        final MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(attraction.getLat(), attraction.getLng()))
                .title(attraction.getTitle()).snippet(WaitingTimeUtil.waitingTimeString(this, attraction));

        // The icon is looked up by attraction type at 36 dp; if the load fails, no marker is
        // created for this attraction.
        cacheManager.load(attraction.getAttractionType(),
                null,
                (success, imageData) -> {
                    if (success) {
                        new Thread(() -> {
                            // The marker color follows the waiting time; the bitmap is rendered at
                            // 48 dp off the UI thread.
                            final int color = WaitingTimeUtil.colorForTimeMap(getApplicationContext(),
                                    attraction.getWaitingTime());
                            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(MarkerRenderUtil.renderMarker(imageData,
                                    color,
                                    DisplayUtil.dpToPx(48), true));

                            markerOptions.icon(descriptor);

                            synchronized(__LOCK) {
                                runOnUiThread(() -> {
                                    if (mMap == null) {
                                        return;
                                    }

                                    final Marker addedMarker = mMap.addMarker(markerOptions);
                                    addedMarker.setTag(attraction);
                                    // New markers are shown only if the current viewport is small
                                    // enough for attractions.
                                    addedMarker.setVisible(shouldShowAttractions());
                                    attractionMarkers.put(attraction, addedMarker);

                                    // getLong returns 0 when "attractionId" is missing, so only an
                                    // attraction with id 0 could match in that case.
                                    if (firstLoad && getIntent().getExtras() != null && attraction.getId() == getIntent().getExtras().getLong("attractionId")) {
                                        // select marker
                                        selectMarker(addedMarker);
                                        firstLoad = false;
                                    }
                                });
                            }
                        }).start();
                    }
                }, DisplayUtil.dpToPx(36));
    }

    /**
     * add park markers
     */
    private void addParkMarkers() {
        // With no parks there is nothing to draw, and the loading overlay stays as it is.
        if (parkList == null || parkList.size() == 0) {
            return;
        }

        // Once a filter has been applied, only its parks get markers; otherwise every park does.
        final List<ParkContent> loopList = parkListFiltered != null  ? parkListFiltered : parkList;

        new Thread(() -> {
            // Reset on the worker thread before any icon callback counts up, so the total counted
            // starts at zero for this pass.
            parksLoaded = 0;

            for (final ParkContent element : loopList) {
                // Each call starts its own icon load; markers appear in whatever order the loads
                // finish.
                addMarkerFor(element);
            }

        }).start();
    }

    /**
     * rebuild all existing park markers
     */
    private void rebuildParkMarkers() {
        // Reset here too so counts from an earlier pass cannot end the overlay early.
        parksLoaded = 0;

        runOnUiThread(() -> {
            // The overlay stays up until addMarkerFor has counted every park of the new pass.
            findViewById(R.id.loadingOverlay).setVisibility(View.VISIBLE);
        });

        // Old markers are removed before new ones are added; addMarkerFor would replace them one
        // at a time anyway.
        clearParkMarkers();
        addParkMarkers();
    }

    /**
     * clear all existing park markers
     */
    private void clearParkMarkers() {
        for(Marker marker : parkMarkers.values()) {
            marker.remove();
        }

        parkMarkers.clear();
    }

    /**
     * add marker for the given park
     *
     * @param park
     */
    private void addMarkerFor(final ParkContent park) {
        // Removes a marker left for the same park so each park has at most one marker.
        Marker marker = parkMarkers.get(park);

        if (marker != null) {
            marker.remove();
            parkMarkers.remove(park);
        }

        // The marker sits at the park's map position, separate from its outline points, with the
        // park type's title as snippet.
        final MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(park.getMapLat(), park.getMapLng()))
                .title(park.getTitle()).snippet(park.getType().getTitle());

        // The park image is loaded by URL at 48 dp and rendered into a 64 dp marker with a fixed
        // blue frame.
        cacheManager.load(park.getImgUrl(),
                null,
                (success, imageData) -> {

                    if (success) {
                        new Thread(() -> {
                            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(MarkerRenderUtil.renderMarker(imageData,
                                    0xFF349DDC,
                                    DisplayUtil.dpToPx(64), false));
                            markerOptions.icon(descriptor);

                            synchronized(__LOCK) {
                                // Counted under the lock because several icon threads can finish
                                // at once.
                                parksLoaded++;

                                runOnUiThread(() -> {
                                    if (mMap == null) {
                                        return;
                                    }

                                    final Marker addedMarker = mMap.addMarker(markerOptions);
                                    addedMarker.setTag(park);
                                    parkMarkers.put(park, addedMarker);

                                    // getLong returns 0 when "parkId" is missing, so only a park
                                    // with id 0 could match in that case.
                                    if (firstLoad && getIntent().getExtras() != null && park.getId() == getIntent().getExtras().getLong("parkId")) {
                                        // select marker
                                        selectMarker(addedMarker);
                                        firstLoad = false;
                                    }
                                });

                                // Done when the count reaches the filtered list's size or the full
                                // list's size. Example: with 5 of 120 parks filtered, the overlay
                                // hides after the fifth icon.
                                if ((parkListFiltered != null && parksLoaded == parkListFiltered.size()) || parksLoaded == parkList.size()) {
                                    loadingDone();
                                }
                            }
                        }).start();
                    } else {
                        // A failed icon still counts as finished so the overlay can close. This
                        // branch runs outside the lock.
                        parksLoaded++;

                        if ((parkListFiltered != null && parksLoaded == parkListFiltered.size()) || parksLoaded == parkList.size()) {
                            loadingDone();
                        }
                    }

                }, DisplayUtil.dpToPx(48));
    }

    /**
     * fetch all attractions for given park
     *
     * @param park
     */
    private void fetchAttractions(final ParkContent park) {

        // Parks fetched within the last five minutes reuse their existing markers instead of
        // making a new request.
        if (attractionMap.containsKey(park)) {

            final Long lastRefresh = attractionRefreshMap.get(park);

            // refresh at most every 5 minutes
            if(lastRefresh != null && System.currentTimeMillis() - lastRefresh < 60000*5) {
                showAttractionMarker(park);
                return;
            }
        }

        // A new request is made for parks never fetched, or fetched at least five minutes ago.
        final Call<ParkAttractionResult> call = HttpClient.getHttpClient().create(ParkEndpoint.class).getAttraction(park.getId());
        call.enqueue(new Callback<ParkAttractionResult>() {
            @Override
            public void onResponse(Call<ParkAttractionResult> call, Response<ParkAttractionResult> response) {
                if (response.body() == null) {
                    return;
                }

                final List<AttractionContent> attractionList = response.body().getAttractions();
                // Stamped only on a response with a body, so a failed request lets the next camera
                // idle try again.
                attractionRefreshMap.put(park, Long.valueOf(System.currentTimeMillis()));

                // Overwrites the previous list; addAttractionMarkers then replaces each
                // attraction's marker.
                attractionMap.put(park, attractionList);

                // now add attraction marker
                addAttractionMarkers(park);
            }

            @Override
            public void onFailure(Call<ParkAttractionResult> call, Throwable t) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the filter screen started by openFilter.
        if(requestCode == 1) {
            if(resultCode == Activity.RESULT_OK) {
                // The returned configuration is stored statically, where filterParks and the next
                // openFilter read it.
                MapsActivity.filterConfiguration = (FilterConfiguration) data.getSerializableExtra("filterConfig");
                // Filtering runs on a background thread; filterParks posts the marker rebuild back
                // to the UI thread.
                new Thread(() -> filterParks()).start();
            }

            // Result code 3 from the filter screen means reset all filters.
            if(resultCode == 3) {
                // reset filters
                resetFilters();
            }
        }
    }

    /**
     * reset filters
     */
    private void resetFilters() {
        // The filtered list becomes the full list itself, so later reads of parkListFiltered see
        // the same object as parkList. Without a configuration, openFilter shows every filter on.
        MapsActivity.filterConfiguration = null;
        parkListFiltered = parkList;
        // Draws markers for every park again and shows the loading overlay until they are done.
        rebuildParkMarkers();
    }

    /**
     * check if a filter contains given object
     *
     * @param filters
     * @param obj
     * @param <T>
     * @return
     */
    private <T extends ObjectContent> boolean filterContains(List<Filter> filters, T obj) {
        // True when any enabled filter has the object's id; disabled filters never match.
        for(Filter filter : filters) {
            if(filter.getIdentifier() == obj.getId() && filter.isEnabled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * check if a filter list contains given object
     *
     * @param filters
     * @param objs
     * @return
     */
    private boolean filterContains(List<Filter> filters, List<? extends ObjectContent> objs) {
        // True when any enabled filter matches any object in the list; an empty list never
        // matches.
        for(Filter filter : filters) {
            if(!filter.isEnabled()) {
                continue;
            }

            for(ObjectContent content : objs) {
                if(content.getId() == filter.getIdentifier()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * filter parks
     */
    private void filterParks() {
        // Without a configuration there is nothing to filter, and the current markers stay as they
        // are.
        if(filterConfiguration == null) {
            return;
        }

        // Filter groups are read by position 0 to 4; a park must pass every group to be kept.
        List<ParkContent> filteredList = new ArrayList<>();

        // now we need to check everything.
        for(ParkContent park : parkList) {
            // 0 Type
            if(!filterContains(filterConfiguration.getFilters().get(0), park.getType())) {
                // Parks whose type has no enabled filter are dropped.
                continue;
            }

            // 1 ForPark
            if(!filterContains(filterConfiguration.getFilters().get(1), park.getForPark())) {
                // Parks are dropped unless one of their getForPark entries has an enabled filter.
                continue;
            }

            // 2 Option contains Weather Conditions?
            if(!filterContains(filterConfiguration.getFilters().get(2), park.getWeather())) {
                // Parks are dropped unless one of their weather entries has an enabled filter.
                continue;
            }

            // 3 Option contains Open and Closed?
            if((!filterConfiguration.getFilters().get(3).get(0).isEnabled() && !filterConfiguration.getFilters().get(3).get(1).isEnabled())
                || (park.isOpen() && !filterConfiguration.getFilters().get(3).get(0).isEnabled())
                || (!park.isOpen() && !filterConfiguration.getFilters().get(3).get(1).isEnabled())) {
                // Entry 0 of group 3 allows open parks and entry 1 closed parks. Example: an open
                // park with entry 0 disabled is dropped, whatever entry 1 says.
                continue;
            }

            // 4 Options contains Country?
            if(!filterContains(filterConfiguration.getFilters().get(4), park.getCountry())) {
                // Parks whose country has no enabled filter are dropped.
                continue;
            }

            filteredList.add(park);
        }

        // assign new list
        parkListFiltered = filteredList;

        // rebuild markers
        runOnUiThread(() -> rebuildParkMarkers());
    }

    /**
     * open filter (hook for buttons)
     */
    public void openFilter() {
        // The filter screen is opened only once parks have been loaded.
        if(parkList == null || parkList.size() == 0) {
            return;
        }

        if(ParkSortFilterActivity.PARKS != null) {
            // When the shared park list of the filter screen has a different size, its stored
            // filter state is cleared and it is given this park list.
            if(ParkSortFilterActivity.PARKS.size() != parkList.size()) {
                // we need to reset stuff
                ParkSortFilterActivity.PARK_FILTER_ACTIVE = null;
                ParkSortFilterActivity.PARK_FILTER = null;
                ParkSortFilterActivity.PARKS = parkList;
            }
        }

        if(filterConfiguration != null) {
            // The active groups are handed over, so the filter screen starts from the last applied
            // configuration.
            ParkSortFilterActivity.PARK_FILTER_ACTIVE = filterConfiguration.getFilters();
        } else {
            // With no configuration, every filter already in the shared groups is switched back
            // on, matching a reset.
            if(ParkSortFilterActivity.PARK_FILTER_ACTIVE != null) {
                // reset everything
                for(List<Filter> filters : ParkSortFilterActivity.PARK_FILTER_ACTIVE) {
                    for(Filter filter : filters) {
                        filter.setEnabled(true);
                    }
                }
            }
        }

        Intent intent = new Intent(MapsActivity.this, ParkSortFilterActivity.class);
        // The map only filters, so the sort options of the filter screen are turned off.
        intent.putExtra("sortEnabled", false);


        // The color set is forwarded only when highlighted, the same condition applyDesign uses.
        if (colorSet != null && colorSet.isHighlighted()) {
            intent.putExtra("parkContent", colorSet);
        }

        // The result returns to onActivityResult with request code 1.
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The home button closes the map and returns to the previous screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // The filter menu item opens the filter screen through openFilter.
        if (id == R.id.filterMenu) {
            openFilter();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
