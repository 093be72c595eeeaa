// Stand-in for Google Maps' Polygon: keeps its visibility.
package com.google.android.gms.maps.model;

public final class Polygon {
    private boolean visible = true;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
