/*
 * Callbacks that KeyFinderClass delivers to each registered listener: scan status, connection
 * changes, a signal grid with the raw RSSI, and a tag's button press.
 */
package cn.dalbenor.lib.keyfinder_sdk;

import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

public interface OnKeyFinderSDKEventHandler
{
    public void onDeviceScanStatusChanged(TagScanEvent tagScanEvent);

    public void onDeviceConnectionStatusChanged(String tagMac, TagConnectStatus oldStatus, TagConnectStatus newStatus);

    public void onDeviceSignalStrengthChanged(String tagMac, int signalGrid, int rssi);

    public void onDeviceButtonClicked(String tagMac);
}
