package cn.dalbenor.lib.bluetooth;

public class iBeacon {
    public String _mac;
    public String _name;
    public String _uuid;
    public int _major;
    public int _minor;
    public int _txPower;
    /**
     * -255 means no reading yet, lower than any real RSSI.
     */
    public int _rssiNew = -255;
    public int _rssiOld = -255;

    // a new beacon counts as scanned when it is created
    long _miliSecTimeOfLatestScaned = System.currentTimeMillis();
}
