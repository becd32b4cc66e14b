// Stand-in for Google Play services' Maps (play-services-maps), which runs only inside Google Play
// services; these machines lack it. Only the members that the app calls are here, drawing nothing.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng _position;
    String _title;
    String _snippet;

    public MarkerOptions() {}

    public MarkerOptions position(LatLng latLng) {
        _position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        // The icon is dropped; the real MarkerOptions keeps it.
        return this;
    }
}
