package cn.dalbenor.lib;

import android.location.Location;

/**
 * Gets each new fix from GPS, as received (WGS-84) and converted for maps in China (GCJ-02).
 */
public interface OnGPSEventHandler {
    /**
     * Both describe the same fix; in China their coordinates lie hundreds of metres apart, so
     * don't mix them.
     */
    void onLocationChanged(Location wgs84, Location gcj02);
}
