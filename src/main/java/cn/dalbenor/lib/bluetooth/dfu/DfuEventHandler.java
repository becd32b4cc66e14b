package cn.dalbenor.lib.bluetooth.dfu;

/**
 * Gets the steps of Dfu.start; progress is a percentage.
 */
public interface DfuEventHandler {
    /**
     * progress runs 0..100 within the step that status names.
     */
    void onDfuProgress(String mac, DfuStatus status, int progress);
}
