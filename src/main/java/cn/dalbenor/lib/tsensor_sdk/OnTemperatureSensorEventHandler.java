package cn.dalbenor.lib.tsensor_sdk;

/**
 * Events given to handlers added through TemperatureSensorMgr.ListenTSensorEvent.
 */
public interface OnTemperatureSensorEventHandler {
    /**
     * Only the MAC is given, since no reading came with the loss.
     */
    void onSensorNotScannedAnymore(String mac);

    void onSensorData(TemperatureSensorData data);
}
