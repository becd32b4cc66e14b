package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import cn.dalbenor.lib.ConvertEx;

import java.util.ArrayList;

/**
 * A scanned BLE device keyed by MAC, holding its latest advertisement, RSSI pair and connection
 * state; listeners are always notified on the main looper.
 */
public class Tag implements Comparable<Tag> {
    public String _mac = null;
    public byte   _batteryLevel = 0;
    public byte _rssiAtOneMeter = 60;                                           // the default RSSI at one meter

    private byte[]  _scannedData = null;
    private ArrayList<ArrayList<Byte>> _sannedData_items = new ArrayList<>();
    private int  _rssiOld = -255;                                       // the last value of RSSI
    private int  _rssiNew = -255;                                       // current value of RSSI
    private volatile TagConnectStatus _currentConnectStatus = TagConnectStatus.Disconnected;
    private volatile TagConnectStatus _oldConnectStatus     = TagConnectStatus.Disconnected;

    public volatile boolean _needConnect = false;                              // if this tag is auto connected or not
    public long _timeOfCurrentConnectStatus = 0;
    long _timeTickWhenUpdateRssi=0;                                     // get system time tick when update rssi every time.
    boolean _isTagInScanningRange=false;

    protected BluetoothDevice _device = null;
    protected BluetoothGatt _gatt=null;

    public long _timeOfLastScannedInMS   = System.currentTimeMillis();


    public boolean isTagInScanningRange() {
        return _isTagInScanningRange;
    }

    public Tag(String mac) {
        _mac = mac;
    }

    void set_scannedData(byte[] v) {
        _scannedData = v;

        parseScannedData();
    }

    // after updating rssi, fire a event to inform rssi value changed
    public void updateRssi_raiseEventIfChanged(int rssi) {
        _timeTickWhenUpdateRssi = System.currentTimeMillis();

        int rssiNow = rssi;
        if(BT.isRssiSmootherEnabled())
            rssiNow = BT._bt._rssiSmoother.smooth(_mac, rssi);

        // now update
        _rssiOld = _rssiNew;
        _rssiNew = rssiNow;

        // Listeners fire only on a real change; a repeated identical reading raises no event.
        if(_rssiNew != _rssiOld){
            // The pair is taken when the event is posted, so a later update cannot overwrite it.
            final int oldRssi = _rssiOld, newRssi = _rssiNew;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (OnTagEventHandler callbacks : BT.getTagEventHandlers())
                        callbacks.onTagRssiChanged(_mac, oldRssi, newRssi);
                }
            });
        }
    }

    public long getTime_ofCurrentConnectStatus(){ return _timeOfCurrentConnectStatus; }
    public long getTimeLength_ofCurrentConnectStatus_ms(){
        return System.currentTimeMillis() - _timeOfCurrentConnectStatus;
    }

    public boolean isScannedNow() {
        // -255 is the initial "never scanned" marker; any reported RSSI replaces it.
        return _rssiNew != -255;
    }
    public int getRssiOld(){
        return _rssiOld;
    }
    public int getRssiNew(){
        return _rssiNew;
    }

    public void OnDisconnected(){
        _timeTickWhenUpdateRssi=0;

        // close gatt after 100 ms, because some devices will disconnected twice (连续发生2次STATE_DISCONNECTED)
        //    close gatt right now will cause the second STATE_DISCONNECTED event not being able to be processed
        Handler handler = new Handler(Looper.getMainLooper());
        // The delay lets a second STATE_DISCONNECTED still reach the gatt before it is closed.
        handler.postDelayed(new Runnable() {
            public void run() {
                // a new connection may have been started meanwhile; keep its gatt open
                if(_gatt!=null && getConnectStatus() != TagConnectStatus.Connecting) {
                    _gatt.close();

                    _gatt = null;
                }
            }
        }, 100);

        // Status changes right away, ahead of the delayed close, so listeners see Disconnected
        // before the gatt is released.
        updateConnectStatus_raiseEventifChanged(TagConnectStatus.Disconnected);
    }

    // if the connect status was changed from the previous status, an event will be fired
    // before fire the event, this function will return immediately. so the event will be succeed to be processed by following statement
    // 状态变了才发event，否则不发
    public TagConnectStatus updateConnectStatus_raiseEventifChanged(TagConnectStatus status){
        if(status == _currentConnectStatus)
            return _currentConnectStatus;

        _oldConnectStatus = _currentConnectStatus;
        _currentConnectStatus = status;
        _timeOfCurrentConnectStatus = System.currentTimeMillis();

        // The pair is taken when the event is posted, so two quick changes each report their own pair.
        final TagConnectStatus oldStatus = _oldConnectStatus, newStatus = _currentConnectStatus;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnTagEventHandler callbacks : BT.getTagEventHandlers())
                    callbacks.onTagConnectStatusChanged(_mac, oldStatus, newStatus);
            }
        });

        return _oldConnectStatus;
    }

    // ---------------------------------------------------------------------------------------------
    public String getDeviceAdvertisingName() {
        if(_device == null) return "";

        String name = _device.getName();
        if(name == null) return "";

        return name;
    }

    /**
     * Splits the advertisement into AD structures of [length][type][data...], each item keeping
     * its length byte. Example: 02 01 06 03 03 AA FE gives items [02 01 06] and [03 03 AA FE]. A
     * zero length ends parsing, as does a length that would run past the array, so a truncated
     * last structure is dropped.
     */
    void parseScannedData(){
        synchronized (_sannedData_items) {
            _sannedData_items.clear();
            int index = 0;
            while(index < _scannedData.length){
                int length = _scannedData[index] & 0xFF; // util 0 end

                if(length==0)
                    break;

                if(length >= _scannedData.length - index)
                    break;

                ArrayList<Byte> item = new ArrayList<>();
                // length counts type plus data, so the item takes length+1 bytes including the
                // length byte itself.
                for(int i=0; i<length+1; i++){
                    item.add(_scannedData[index]);
                    index++;
                }

                _sannedData_items.add(item);
            }
        }
    }

    /**
     * Returns the first AD structure of type 0x16 (service data), with its length and type bytes
     * still at the front; byteList stays null when none is found.
     */
    public byte[] getServiceData(){
        ArrayList<Byte> byteList = null;

        synchronized(_sannedData_items) {
            for (ArrayList<Byte> item : _sannedData_items) {
                if(item.size() >= 2) {
                    byte type = item.get(1);
                    if (type == (byte) 0x16) {
                        byteList = item;
                        break;
                    }
                }
            }
        }

        return ConvertEx.ByteList_To_byteArray(byteList);
    }

    public TagConnectStatus getConnectStatus(){ return _currentConnectStatus; }
    public TagConnectStatus getConnectStatusOld(){ return _oldConnectStatus; }

    @Override
    public int compareTo(Tag tag) {
        // Orders by current RSSI ascending, so the weakest signal sorts first; -255 (not scanned)
        // sorts before any real reading.
        return getRssiNew() - tag.getRssiNew();
    }
}
