/*
 * String labels for TemperatureSensorData.sensorVersion, chosen by the matched byte layout.
 */
package cn.dalbenor.lib.tsensor_sdk;

public class TemperatureSensorVersion
{
    public final static String  JW1407V015_TSensorV104  ="JW1407V015_TSensorV104";
    public final static String  JW1407V015_TSensorV106  ="JW1407V015_TSensorV106";
}
