/*
 * Holds one scan result for a MAC: a scanned flag and its Eddystone.
 */
package cn.dalbenor.lib.bluetooth;

public class EddystoneScanEvent {
    public boolean _isScanned;
    public String _mac;
    public Eddystone _eddystone;
}
