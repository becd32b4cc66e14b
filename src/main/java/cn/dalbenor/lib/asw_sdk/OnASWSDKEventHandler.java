package cn.dalbenor.lib.asw_sdk;

/**
 * Events of the registered ASW device, given to handlers added through ASW_SDK.listenModuleEvent.
 */
public interface OnASWSDKEventHandler {
    /**
     * Every event carries the device's MAC, so a handler can ignore devices it does not track.
     */
    void onDeviceRegistered(String mac);

    void onDeviceConnected(String mac);

    void onDeviceDisconnected(String mac);

    void onDeviceVibrating(String mac);

    void onDeviceTurningOff(String mac);

    void onDeviceFirmwareVersion(String mac, String version);

    void onDeviceRssiChanged(String mac, int rssi);
}
