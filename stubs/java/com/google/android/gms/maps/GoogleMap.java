// Stand-in for Google Play services' Maps (play-services-maps), which runs only inside Google Play
// services; these machines lack it. Only the members that the app calls are here, drawing nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of one MapFragment. It keeps the markers added and the camera that moveCamera and
 * animateCamera set; the getters for them (not in the real API) let tests read what is shown.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View _view;
    private final UiSettings _uiSettings = new UiSettings();
    private final List<Marker> _markers = new ArrayList<Marker>();
    private LatLng _cameraTarget;
    private float _cameraZoom;
    private LatLngBounds _cameraBounds;
    private OnMapLoadedCallback _onMapLoadedCallback;

    GoogleMap(View view) {
        _view = view;
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    /**
     * Ignored; the real map keeps the type.
     */
    public void setMapType(int type) {}

    /**
     * Ignored, so no info window is ever built; the real map asks the adapter when a window opens.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {}

    /**
     * The callback runs once, after the map's view has been laid out (View.post runs it after the
     * first layout pass, or at once on the main looper when the view is already shown).
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        _onMapLoadedCallback = callback;
        if (callback == null) return;
        _view.post(new Runnable() {
            @Override
            public void run() {
                // A callback replaced before the map loaded is not called.
                if (_onMapLoadedCallback == callback) {
                    _onMapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        _markers.add(marker);
        return marker;
    }

    public void clear() {
        _markers.clear();
    }

    /**
     * Never throws; the real map rejects a bounds update before layout.
     */
    public void moveCamera(CameraUpdate update) {
        if (update._target != null) {
            _cameraTarget = update._target;
            _cameraBounds = update._bounds;
        }
        if (update._zoom != null) _cameraZoom = update._zoom;
    }

    /** The stand-in does not animate: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The markers on the map, in the order added (stand-in only, for tests). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(_markers);
    }

    /** Where the camera points, or null before any move (stand-in only, for tests). */
    public LatLng getCameraTarget() {
        return _cameraTarget;
    }

    /** The zoom last set by a zoom move, 0 before any (stand-in only, for tests). */
    public float getCameraZoom() {
        return _cameraZoom;
    }

    /** The bounds the camera frames, or null when it was last moved to a point (stand-in only, for tests). */
    public LatLngBounds getCameraBounds() {
        return _cameraBounds;
    }
}
