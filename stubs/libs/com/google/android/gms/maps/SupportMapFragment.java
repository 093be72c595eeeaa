// Stand-in for Google Maps' SupportMapFragment: an empty view; calls onMapReady once attached, then reports the camera idle once laid out.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private boolean laidOut;

    /**
     * No thread check here; the Maps SDK throws IllegalStateException when called off the main
     * thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (isAdded()) {
            deliver();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        deliver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    private void deliver() {
        // Like the SDK, the callback comes later on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            List<OnMapReadyCallback> ready = new ArrayList<>(callbacks);
            callbacks.clear();
            for (OnMapReadyCallback callback : ready) {
                callback.onMapReady(map);
            }
            // The map is laid out once, when it is first ready: its camera is idle and it has a visible region.
            if (!ready.isEmpty() && !laidOut) {
                laidOut = true;
                map.cameraIdle();
            }
        });
    }
}
