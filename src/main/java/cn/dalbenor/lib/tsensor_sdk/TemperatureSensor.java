/*
 * Turns BLE tag data into temperature, pressure and altitude readings for registered listeners.
 * The constructor subscribes to BT tag events. Readings come from onTagData and, for tags that are
 * not connected, from the service data on each RSSI change; both pass through dealWithSensorData.
 * That method throttles to one reading per 500 ms per MAC, accepts three byte layouts and decodes
 * 20-bit signed fields. It damps one kind of jump, keeps the last ten readings per MAC in _datas
 * and notifies each handler. Lost-scan events are forwarded as onSensorNotScannedAnymore.
 */
package cn.dalbenor.lib.tsensor_sdk;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

class TemperatureSensor implements OnTagEventHandler
{
    ArrayList<OnTemperatureSensorEventHandler> _handlers = new ArrayList<OnTemperatureSensorEventHandler>();
    /**
     * History per MAC, oldest first, capped at ten; its last entry drives both the throttle and
     * the smoothing.
     */
    HashMap<String, ArrayList<TemperatureSensorData>> _datas = new HashMap<String, ArrayList<TemperatureSensorData>>();

    TemperatureSensor()
    {
        BT.listenTagEvent(this, true);
    }

    void ListenTSensorEvent(OnTemperatureSensorEventHandler OnTemperatureSensorEvent, boolean needListen)
    {
        // Duplicate registration and removal of an absent handler are both ignored.
        if ((needListen == true) && (_handlers.contains(OnTemperatureSensorEvent) == false))
        {
            _handlers.add(OnTemperatureSensorEvent);
        } else if ((needListen == false) && (_handlers.contains(OnTemperatureSensorEvent) == true))
        {
            _handlers.remove(OnTemperatureSensorEvent);
        }
    }

    @Override
    public void onTagScanStatusChanged(TagScanEvent tagScanEvent)
    {
        // Only the event of a tag no longer being scanned is passed on; newly scanned tags produce
        // nothing here.
        if (tagScanEvent.isScanned == false)
        {
            for (OnTemperatureSensorEventHandler handler : _handlers)
            {
                handler.onSensorNotScannedAnymore(tagScanEvent.tagMac);
            }
        }
    }

    @Override
    public void onTagConnectStatusChanged(String tagMac, TagConnectStatus oldStatus, TagConnectStatus newStatus)
    {
    }

    @Override
    public void onDataSentToTag(String tagMac, byte[] data, String stringValue)
    {
    }

    @Override
    public void onTagData(String tagMac, byte[] data, String stringValue)
    {
        Tag tag = BT.getTag(tagMac);
        // Data from a MAC for which BT has no Tag is dropped.
        if (tag == null)
            return;
        dealWithSensorData(tag._mac, tag.getDeviceAdvertisingName(), tag.getRssiNew(), data);
    }

    @Override
    public void onTagRssiChanged(String tagMac, int oldRssi, int newRssi)
    {
        Tag tag = BT.getTag(tagMac);
        if (tag == null)
            return;
        // For an unconnected tag, each RSSI change re-decodes the tag's current service data, and
        // the 500 ms throttle limits repeats.
        if (BT.isTagConnected(tagMac) == false)
        {
            byte[] data = tag.getServiceData();
            dealWithSensorData(tag._mac, tag.getDeviceAdvertisingName(), tag.getRssiNew(), data);
        }
    }

    /**
     * Decodes a 20-bit two's-complement value from three bytes, with bit 0x08 of the high byte as
     * the sign. Positive example: 0x00, 0x09, 0xC4 gives 2500, which the caller divides by 100 to
     * get 25.00.
     */
    int CalculateYuanma_HP203B(byte b_high, byte b_middle, byte b_low)
    {
        int r_value = 0;

        if ((b_high & 0x08) == 0)//正数
        {
            r_value = ((b_high & 0x0f) << 16) | ((b_middle & 0xff) << 8) | (b_low & 0xff);
            return r_value;
        }

        //负数
        Integer tempInt = 0;
        // Negative case: the 20 low bits are inverted one by one, incremented and negated. For
        // 0x0F, 0xFF, 0xFF all 20 bits are set, they invert to 0, plus 1 gives 1, so the result is
        // -1. Bits above the twentieth, from the sign-extended high byte, are never read.
        tempInt = (b_high << 16) | ((b_middle & 0xff) << 8) | (b_low & 0xff);

        ArrayList<Integer> ArrayListTemp = new ArrayList<Integer>();
        for (int i = 0; i < 20; i++)
        {
            Integer t = tempInt >> i;
            ArrayListTemp.add(t & 1);
        }
        for (int i = 0; i < 20; i++)
        {
            ArrayListTemp.set(i, ArrayListTemp.get(i) == 0 ? 1 : 0);
        }

        r_value = 0;
        for (int i = 0; i < 20; i++)
        {
            r_value = r_value + (int) (Math.pow(2, i) * ArrayListTemp.get(i));
        }
        r_value = r_value + 1;

        r_value = 0 - r_value;

        return r_value;
    }

    void dealWithSensorData(String tagMac, String tagName, int rssi, byte[] data)
    {
        // Null data is ignored before any history entry is created.
        if (data == null)
            return;

        //初始化数据列表
        if (_datas.containsKey(tagMac) == false)
        {
            _datas.put(tagMac, new ArrayList<TemperatureSensorData>());
        }
        ArrayList<TemperatureSensorData> sensorDatas = _datas.get(tagMac);

        //过滤数据
        TemperatureSensorData lastData = null;
        if (sensorDatas.size() > 0)
        {
            lastData = sensorDatas.get(sensorDatas.size() - 1);
            if (lastData != null)
            {
                // The gap is measured from the last stored reading, because packets rejected here
                // are never stored.
                long timeFromLastUpdate_ms = new Date(System.currentTimeMillis()).getTime() - lastData.date.getTime();
                if (timeFromLastUpdate_ms < 500)//500ms内不接受新数据，去除连续小于500ms的广播
                    return;
            }
        }

        TemperatureSensorData newData = new TemperatureSensorData();

        //识别三种广播格式，之后依次为温度、压力、海拔(各3字节)和电量(1字节)
        int startBytePosition = 0;
        // Each accepted layout leaves exactly ten bytes after its fixed prefix (14-4, 15-5, 13-3),
        // so startBytePosition + 9 is always the last byte; any other length or prefix is dropped.
        if (data.length == 14 && data[0] == 0x0D && data[1] == 0x16 && data[2] == 0x05 && data[3] == 0x18)
        {
            newData.sensorVersion = TemperatureSensorVersion.JW1407V015_TSensorV104;
            startBytePosition = 4;
        } else if (data.length == 15 && data[0] == 0x0E && data[1] == 0x16 && data[2] == 0x05 && data[3] == 0x18 && data[4] == 0x00)
        {
            newData.sensorVersion = TemperatureSensorVersion.JW1407V015_TSensorV106;
            startBytePosition = 5;
        } else if (data.length == 13 && data[0] == 0x4D && data[1] == 0x44 && data[2] == 0x00)
        {
            newData.sensorVersion = TemperatureSensorVersion.JW1407V015_TSensorV106;
            startBytePosition = 3;
        } else
        {
            return;//其他的广播数据，全部不接受
        }

        //计算温度压力海拔
        float temperature = ((float) CalculateYuanma_HP203B(data[startBytePosition], data[startBytePosition + 1], data[startBytePosition + 2])) / 100;
        float pressure = ((float) CalculateYuanma_HP203B(data[startBytePosition + 3], data[startBytePosition + 4], data[startBytePosition + 5])) / 100;
        float altitude = ((float) CalculateYuanma_HP203B(data[startBytePosition + 6], data[startBytePosition + 7], data[startBytePosition + 8])) / 100;
        // Battery is read as an unsigned byte, 0 to 255, with no scaling.
        int battery_percentage = (data[startBytePosition + 9]) & 0xff;

        newData.mac = tagMac;
        newData.name = tagName;
        newData.temperature = temperature;
        newData.pressure = pressure;
        newData.altitude = altitude;
        // None of these layouts carries humidity, so it is marked with Invalid_Value.
        newData.humidity = TemperatureSensorData.Invalid_Value;
        newData.battery = battery_percentage;
        newData.rssi = rssi;
        newData.date = new Date(System.currentTimeMillis());

        //过滤数据，防止数据剧烈跳动
        if (lastData != null)
        {
            // Smoothing applies only when the last reading is within 1 degree of -10, the new one
            // is within 1 degree of 0, and the stored history never rises.
            if ((Math.abs(lastData.temperature - (-10f)) < 1.0f) && (Math.abs(newData.temperature - 0f) < 1.0f))
            {
                boolean decreasing = true;
                // With a single stored reading the loop runs zero times and decreasing stays true.
                for (int i = 0; i < sensorDatas.size() - 1; i++)
                {
                    if (sensorDatas.get(i + 1).temperature > sensorDatas.get(i).temperature)
                    {
                        decreasing = false;
                        break;
                    }
                }

                if (decreasing == true)
                {
                    // Example: last -10.0 and new 0.2 give -9.0 + 0.02 = -8.98, so the stored
                    // value moves only a tenth of the way.
                    newData.temperature = lastData.temperature * 0.9f + newData.temperature * 0.1f;
                }
            }
        }

        //添加最新的一条数据
        sensorDatas.add(newData);

        //只留下最新的10条数据
        if (sensorDatas.size() > 10)
        {
            // Each call adds one entry, so removing one oldest entry keeps the list at ten.
            sensorDatas.remove(0);
        }

        //发送数据给客户
        for (OnTemperatureSensorEventHandler handler : _handlers)
        {
            handler.onSensorData(newData);
        }
    }
}
