package cn.dalbenor.lib.bluetooth.ibeacon_configure;

/**
 * The iBeacon values an iBeaconFilter is built from; a null uuid or a -1 bound means "no restriction".
 */
public class iBeaconConfigParamSetting {
    public String _uuid = null;
    /**
     * Each bound stands alone: -1 on one side leaves only that side open.
     */
    public long _majorMin = -1;
    public long _majorMax = -1;
    public long _minorMin = -1;
    public long _minorMax = -1;
}
