/*
 * Stages of a firmware check and update, reported to DfuEventHandler with a percentage.
 */
package cn.dalbenor.lib.bluetooth.dfu;

public enum DfuStatus
{
    Stopped_NoNewVersion,
    FileDownloaded,
    Connecting,
    ProcessStarting,
    EnablingDfuMode,
    UploadingProgressChanged,
    ValidatingFirmware,
    Disconnecting,
    DfuCompleted,
    DfuAborted,
    DfuFailed;
}
