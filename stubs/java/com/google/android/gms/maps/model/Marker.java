// Stand-in for Google Play services' Maps (play-services-maps), which runs only inside Google Play
// services; these machines lack it. Only the members that the app calls are here, drawing nothing.
package com.google.android.gms.maps.model;

/** A marker added to a GoogleMap; its getters are those of the real one. */
public final class Marker {
    private final LatLng _position;
    private final String _title;
    private final String _snippet;

    /** Made by GoogleMap.addMarker (public only because the map lives in another package). */
    public Marker(MarkerOptions options) {
        _position = options._position;
        _title = options._title;
        _snippet = options._snippet;
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getTitle() {
        return _title;
    }

    public String getSnippet() {
        return _snippet;
    }
}
