// Stand-in for Google Play services' Maps (play-services-maps), which runs only inside Google Play
// services; these machines lack it. Only the members that the app calls are here, drawing nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move made by CameraUpdateFactory: a new target, a new zoom, or bounds to frame
 * (null where the move leaves that part as it is).
 */
public final class CameraUpdate {
    final LatLng _target;
    final Float _zoom;
    final LatLngBounds _bounds;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
        _target = target;
        _zoom = zoom;
        _bounds = bounds;
    }
}
