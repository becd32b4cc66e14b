package cn.dalbenor.lib.bluetooth;

/**
 * iBeacon events from BT, always called on the main looper.
 */
public interface OniBeaconEventHandler {
    void onBeaconScanned(String mac, iBeacon beacon);

    /**
     * Only the MAC is given, since the beacon was not seen.
     */
    void onBeaconNotScanned(String mac);
}
