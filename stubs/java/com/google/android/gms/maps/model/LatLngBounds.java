// Stand-in for Google Play services' Maps (play-services-maps), which runs only inside Google Play
// services; these machines lack it. Only the members that the app calls are here, drawing nothing.
package com.google.android.gms.maps.model;

/** The smallest latitude/longitude box around the points given to its Builder. */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {
        private double _south = Double.POSITIVE_INFINITY;
        private double _north = Double.NEGATIVE_INFINITY;
        private double _west = Double.POSITIVE_INFINITY;
        private double _east = Double.NEGATIVE_INFINITY;

        public Builder() {}

        public Builder include(LatLng point) {
            // Plain min/max; the real Builder may span the 180° meridian instead.
            _south = Math.min(_south, point.latitude);
            _north = Math.max(_north, point.latitude);
            _west = Math.min(_west, point.longitude);
            _east = Math.max(_east, point.longitude);
            return this;
        }

        /** As the real one, refuses to build without any point included. */
        public LatLngBounds build() {
            if (_south > _north) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(_south, _west), new LatLng(_north, _east));
        }
    }
}
