// Stand-in for Google Play services' Maps (play-services-maps), which runs only inside Google Play
// services; these machines lack it. Only the members that the app calls are here, drawing nothing.
package com.google.android.gms.maps.model;

/** A marker's icon; the stand-in draws no icons, so it holds nothing. */
public final class BitmapDescriptor {
    BitmapDescriptor() {}
}
