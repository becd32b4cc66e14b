// Stand-in for Google Play services' Maps (play-services-maps), which runs only inside Google Play
// services; these machines lack it. Only the members that the app calls are here, drawing nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain fragment, usable from a layout as
 * &lt;fragment android:name="com.google.android.gms.maps.MapFragment" .../&gt;; its view is an
 * empty FrameLayout.
 */
public class MapFragment extends Fragment {
    private GoogleMap _map;
    private final List<OnMapReadyCallback> _waiting = new ArrayList<OnMapReadyCallback>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        _map = new GoogleMap(view);
        for (OnMapReadyCallback callback : _waiting) {
            postMapReady(callback);
        }
        _waiting.clear();
        return view;
    }

    /**
     * Hands the map to the callback on the main thread, as the real one does, once the fragment's
     * view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Any thread works here; the real getMapAsync throws off the main thread.
        if (_map == null) {
            _waiting.add(callback);
        } else {
            postMapReady(callback);
        }
    }

    private void postMapReady(final OnMapReadyCallback callback) {
        final GoogleMap map = _map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
