package cn.dalbenor.lib.bluetooth;

/**
 * Tag events from BT, always called on the main looper.
 */
public interface OnTagEventHandler {
    /**
     * Old and new values come together, so a handler can spot a threshold crossing without keeping
     * state.
     */
    void onTagRssiChanged(String mac, int oldRssi, int newRssi);

    /**
     * oldStatus lets a handler react only to Connected -> Disconnected and not to every
     * Disconnected.
     */
    void onTagConnectStatusChanged(String mac, TagConnectStatus oldStatus, TagConnectStatus newStatus);

    void onTagScanStatusChanged(TagScanEvent tagScanEvent);

    // data received from the tag (its TX characteristic)
    void onTagData(String mac, byte[] data, String text);

    // data written to the tag (its RX characteristic)
    void onDataSentToTag(String mac, byte[] data, String text);
}
