// Stand-in for Google Play services' Maps (play-services-maps), which runs only inside Google Play
// services; these machines lack it. Only the members that the app calls are here, drawing nothing.
package com.google.android.gms.maps;

/**
 * The map's controls and gestures. The stand-in draws no controls, so the settings have no effect.
 */
public final class UiSettings {

    UiSettings() {}

    public void setCompassEnabled(boolean enabled) {}

    public void setZoomControlsEnabled(boolean enabled) {}

    public void setMyLocationButtonEnabled(boolean enabled) {}

    public void setIndoorLevelPickerEnabled(boolean enabled) {}

    public void setRotateGesturesEnabled(boolean enabled) {}
}
