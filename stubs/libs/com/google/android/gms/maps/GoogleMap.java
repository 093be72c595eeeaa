// Stand-in for Google Maps' GoogleMap: keeps markers, polygons and camera region, calls the listeners; draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Polygon> polygons = new CopyOnWriteArrayList<>();
    private LatLngBounds visible = new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 180));
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private boolean idlePending;

    GoogleMap() {
    }

    /**
     * Always true here; the Maps SDK returns false when the style fails to parse.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    /**
     * No permission check here; the Maps SDK throws SecurityException without a location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /** Nothing taps this map, so the listener is not kept. */
    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        visible = update.bounds;
        cameraIdle();
    }

    /**
     * Like the SDK, the camera is reported idle once it has settled, later on the main thread: once
     * for the moves made (and the layout done) before that report runs. It settles at once here, so
     * the report comes before the answers already waiting on the main thread.
     */
    void cameraIdle() {
        if (idlePending) {
            return;
        }
        idlePending = true;
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
            idlePending = false;
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(visible));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon();
        polygons.add(polygon);
        return polygon;
    }

    public void clear() {
        markers.clear();
        polygons.clear();
    }

    /** The markers on the map (a user's view of it). */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** The polygons on the map (a user's view of it). */
    public List<Polygon> getPolygons() {
        return polygons;
    }

    /** A tap on the info window of the given marker. */
    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
