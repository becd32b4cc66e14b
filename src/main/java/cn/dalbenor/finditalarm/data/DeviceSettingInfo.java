/*
 * Per-device settings keyed by MAC: range, alert length, vibration, sound and the alarm on
 * connect.
 */
package cn.dalbenor.finditalarm.data;

public class DeviceSettingInfo {
	public String _mac;
	public int _presetRangeByMeter;
	public int _alertTimeBySeconds;
	public boolean _needVibrateWhenAlarm;
	public String _alertSound;
	public boolean _phoneNeedAlarmWhenConnected;
}
