/*
 * Holds one decoded sensor reading, which is sent to listeners and kept in per-MAC histories.
 * equals compares version, MAC and name by value and the numeric fields exactly. date counts only
 * when this object's date is null and the other's is not.
 */
package cn.dalbenor.lib.tsensor_sdk;

import java.io.Serializable;
import java.util.Date;

public class TemperatureSensorData implements Serializable
{
    /**
     * Marks a field the sensor did not report, as humidity is for every layout TemperatureSensor
     * decodes.
     */
    static public final int           Invalid_Value = -9999;

    public String                   sensorVersion;
    public String                   mac;
    public String                   name;
    public Date                     date;
    public float                    temperature;
    public float                    pressure;
    public float                    altitude;
    public float                    humidity;
    public int                      battery;
    public int                      rssi;

    @Override
    public boolean equals(Object o)
    {
        TemperatureSensorData other = (TemperatureSensorData) o;
        if (other == null)
            return false;
        if (sensorVersion == null && other.sensorVersion != null)
            return false;
        if (mac == null && other.mac != null)
            return false;
        if (name == null && other.name != null)
            return false;
        if (date == null && other.date != null)
            return false;
        // Null-on-this-side cases were settled above; a non-null field against a null one fails
        // through equals here.
        if (sensorVersion != null && sensorVersion.equals(other.sensorVersion) == false)
            return false;
        if (mac != null && mac.equals(other.mac) == false)
            return false;
        if (name != null && name.equals(other.name) == false)
            return false;
        if (temperature != other.temperature)
            return false;
        if (pressure != other.pressure)
            return false;
        if (altitude != other.altitude)
            return false;
        if (humidity != other.humidity)
            return false;
        if (battery != other.battery)
            return false;
        if (rssi != other.rssi)
            return false;
        return true;
    }
}
