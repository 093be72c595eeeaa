// Stand-in for Google Maps' Marker: keeps its options, tag and info window state.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public String getTitle() {
        return options.title;
    }

    /**
     * The alpha is ignored in this stub, unlike Google Maps, where it changes the marker's
     * opacity.
     */
    public void setAlpha(float alpha) {
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setVisible(boolean visible) {
    }

    public void remove() {
        owner.remove(this);
    }
}
