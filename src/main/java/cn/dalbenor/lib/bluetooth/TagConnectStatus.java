/*
 * The four connection states of a tag; two of them are states in progress.
 */
package cn.dalbenor.lib.bluetooth;

public enum TagConnectStatus {
    Connected,
    Connecting,
    Disconnected,
    Disconnecting,
}
