/*
 * Reads one setting per call for a tag from DBTable_Settings, taking the first stored record for
 * the tag id and returning a fixed default when none exists.
 */
package cn.dalbenor.finditalarm.utils;

import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.data.DeviceSettingInfo;
import cn.dalbenor.finditalarm.db.DBTable_Settings;

public class GetDeviceSettingInfoUtils
{
    /**
     * Each getter runs its own getFirst lookup, so reading all five settings queries five times;
     * with no record the phone alarm counts as enabled.
     */
    public static boolean getPhnoeAlarmSet(String tagId)
    {
        DeviceSettingInfo tagSettingInfo = DBTable_Settings.getFirst(tagId);
        if(null != tagSettingInfo) {
            return tagSettingInfo._phoneNeedAlarmWhenConnected;
        } else {
            return true;
        }
    }

    public static boolean getVibrateSet(String tagId)
    {
        DeviceSettingInfo tagSettingInfo = DBTable_Settings.getFirst(tagId);
        if(null != tagSettingInfo) {
            return tagSettingInfo._needVibrateWhenAlarm;
        } else {
            // Vibration also defaults to on.
            return true;
        }
    }

    public static int getAlertTimeSet(String tagId)
    {
        DeviceSettingInfo tagSettingInfo = DBTable_Settings.getFirst(tagId);
        if(null != tagSettingInfo) {
            return tagSettingInfo._alertTimeBySeconds;
        } else {
            // Default alert time is 10 seconds.
            return 10;
        }
    }

    public static int getPresetDistanceSet(String tagId)
    {
        DeviceSettingInfo tagSettingInfo = DBTable_Settings.getFirst(tagId);
        if(null != tagSettingInfo) {
            return tagSettingInfo._presetRangeByMeter;
        } else {
            // Default preset range is 15 metres.
            return 15;
        }
    }

    public static String getSelectedRingSet(String tagId)
    {
        DeviceSettingInfo tagSettingInfo = DBTable_Settings.getFirst(tagId);
        if(null != tagSettingInfo) {
            return tagSettingInfo._alertSound;
        } else {
            // Default sound is Const.Ring01.
            return Const.Ring01;
        }
    }
}
