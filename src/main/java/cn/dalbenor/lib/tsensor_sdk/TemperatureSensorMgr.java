package cn.dalbenor.lib.tsensor_sdk;

import android.content.Context;

import cn.dalbenor.lib.bluetooth.BT;

public final class TemperatureSensorMgr
{
    static TemperatureSensor _TSensor;
    static boolean           _isInited = false;

    /**
     * This applies the T-Sensor scan settings only on the first call, and it scans for three
     * periods.
     */
    public static void Init(Context context)
    {
        if (_isInited == false)
        {
            BT.init(context, true, 5 * 60 * 1000);
            BT.setScanPeriodTimeLength(12 * 1000, 20 * 1000);
            BT.addScanFilter_tagNameEqual("T-Sensor");
            BT.setTimeLengthToScan(BT.getScanPeriodTimeLength_ms() * 3);
            if (_TSensor == null)
            {
                _TSensor = new TemperatureSensor();
            }
            // A sensor made before Init (by ListenTSensorEvent) could not listen to BT yet.
            BT.listenTagEvent(_TSensor, true);
            _isInited = true;
        }
    }

    public static void setNeedScanForTimeLength(long howLong_ms)
    {
        BT.setTimeLengthToScan(howLong_ms);
    }

    public static void setNeedConnect(String tagMac, boolean needConnect)
    {
        BT.setNeedConnect(tagMac, needConnect);
    }

    public static void ListenTSensorEvent(OnTemperatureSensorEventHandler onTemperatureSensorEvent, boolean needListen)
    {
        // A listener can register before Init; Init then sets up BT and hooks the sensor to it.
        if (_TSensor == null)
        {
            _TSensor = new TemperatureSensor();
        }
        _TSensor.ListenTSensorEvent(onTemperatureSensorEvent, needListen);
    }
}
