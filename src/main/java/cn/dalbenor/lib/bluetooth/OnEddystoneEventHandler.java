package cn.dalbenor.lib.bluetooth;

/**
 * Eddystone events from BT, always called on the main looper.
 */
public interface OnEddystoneEventHandler {
    /**
     * Runs on the main looper, so long work here stalls the UI.
     */
    void onEddystoneScanStatusChanged(EddystoneScanEvent e);
}
