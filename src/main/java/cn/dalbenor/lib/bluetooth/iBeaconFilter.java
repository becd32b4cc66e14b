/*
 * Decides whether an iBeacon falls within a configured UUID and major/minor ranges. It can be
 * built empty, which matches any beacon, or copied from a configuration setting. match applies
 * each check in turn and stops at the first failure.
 */
package cn.dalbenor.lib.bluetooth;

import cn.dalbenor.lib.bluetooth.ibeacon_configure.iBeaconConfigParamSetting;

public class iBeaconFilter{

    public String _uuid=null;
    public long _majorMin = -1;
    public long _majorMax = -1;
    public long _minorMin = -1;
    public long _minorMax = -1;

    public iBeaconFilter(){
    }

    /**
     * Copies the five fields as they are, so -1 in the setting also means no bound here.
     */
    public iBeaconFilter(iBeaconConfigParamSetting param){
        _uuid = param._uuid;
        _majorMin = param._majorMin;
        _majorMax = param._majorMax;
        _minorMin = param._minorMin;
        _minorMax = param._minorMax;
    }

    // a null uuid or a -1 bound means "no restriction"
    public boolean match(iBeacon beacon) {
        if ( beacon == null)
            return false;

        if (_uuid != null && !UUIDHelper.equalUUID(beacon._uuid, _uuid))
            return false;

        // Bounds are inclusive; e.g. with min 10 and max 20, majors 10 and 20 pass and 21 fails.
        if (_majorMin != -1 && beacon._major < _majorMin)
            return false;

        if (_majorMax != -1 && beacon._major > _majorMax)
            return false;

        if (_minorMin != -1 && beacon._minor < _minorMin)
            return false;

        if (_minorMax != -1 && beacon._minor > _minorMax)
            return false;

        return true;
    }

    /**
     * Two filters are equal when their UUIDs match case-insensitively after UUIDHelper.formatShort
     * and all four bounds are identical.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        iBeaconFilter filter = (iBeaconFilter) o;
        if (!(UUIDHelper.formatShort(_uuid).equalsIgnoreCase(UUIDHelper.formatShort(filter._uuid)) &&
                _majorMin == filter._majorMin &&
                _majorMax == filter._majorMax &&
                _minorMin == filter._minorMin &&
                _minorMax == filter._minorMax))
        {
            return false;
        }

        return true;
    }
}
