/*
 * Keeps a registry of tags keyed by MAC address and updates it from scan and connection callbacks.
 * Each callback looks up or creates the tag, updates its device, gatt, RSSI or status, and the tag
 * or this class posts an event to the main looper for the registered handlers. A 3000 ms timer
 * marks disconnected tags as out of range when they have not been scanned within the configured
 * timeout. The query methods give callers snapshots for RSSI reads and reconnects, and the lookup
 * methods walk from service to characteristic to descriptor.
 */
package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

class TagMgr {

    /**
     * Read by the scan callbacks, the timer thread and the query methods.
     */
    volatile Tags _tags = new Tags();
    BTClass _bt;

    TagMgr(BTClass bt){
        _bt = bt;

        // Each manager starts its own timer here, so it runs for as long as the manager lives.
        startTimer_removeNotScannedTags();
    }

    /**
     * Drops every Disconnected tag, including tags whose _needConnect is set, so they will no
     * longer be reconnected.
     */
    public void clearScannedButDisconnectedTags(){
        _tags.removeTags(TagConnectStatus.Disconnected);
    }

    /**
     * Requires a device, an open gatt and more than 3000 ms in Connected; e.g. a tag that
     * connected at t=10000 first qualifies at t=10001+3000.
     */
    ArrayList<Tag> getConnectedTagsWhoNeedReadRssi() {
        ArrayList<Tag> ret = new ArrayList<>();

        List<Tag> tags = _tags.getAll();
        for (Tag tag : tags) {
            if (tag._device != null && tag._gatt !=null && tag._device!=null &&
                    tag.getConnectStatus() == TagConnectStatus.Connected && tag.getTimeLength_ofCurrentConnectStatus_ms() > 3000) {
                ret.add(tag);
            }
        }

        return ret;
    }
    /**
     * Only Connected is excluded, so tags still Connecting or Disconnecting are returned as well.
     */
    ArrayList<Tag> getTagsWhoNeedConnectButDisconnectedNow(){
        ArrayList<Tag> ret = new ArrayList<>();

        List<Tag> tags = _tags.getAll();
        for(Tag tag : tags){
            TagConnectStatus tagConnectStatus = tag.getConnectStatus();

            if(tag._needConnect && tagConnectStatus != TagConnectStatus.Connected){
                ret.add(tag);
            }
        }

        return ret;
    }
    ArrayList<Tag> getTagsWhoAreDisconnectedNow(){
        ArrayList<Tag> ret = new ArrayList<>();

        List<Tag> tags = _tags.getAll();
        for(Tag tag : tags){
            TagConnectStatus connectionStatus = tag.getConnectStatus();
            if(connectionStatus == TagConnectStatus.Disconnected){
                ret.add(tag);
            }
        }

        return ret;
    }

    /**
     * Null until the first start; the null check keeps a second call from starting another timer.
     */
    Timer _timerDetectTagNotScanedAnyMore_and_decreaseRssiIfRssiNotUpdate;
    void startTimer_removeNotScannedTags() {
        if (_timerDetectTagNotScanedAnyMore_and_decreaseRssiIfRssiNotUpdate == null) {
            _timerDetectTagNotScanedAnyMore_and_decreaseRssiIfRssiNotUpdate = new Timer();
            // Runs every 3000 ms from time 0 on the timer's own thread. A stale disconnected tag
            // is reported once, when it leaves the range; it is kept, so a tag that needs
            // connecting is still connected when it comes back.
            _timerDetectTagNotScanedAnyMore_and_decreaseRssiIfRssiNotUpdate.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Iterates a copied list, so tags added or removed meanwhile do not disturb
                    // this pass.
                    List<Tag> tags = _tags.getAll();
                    for (Tag tag : tags) {

                        // disconnected tags not scanned within the timeout are reported as out of range
                        if (tag._isTagInScanningRange && TagConnectStatus.Disconnected == tag.getConnectStatus() &&
                                (System.currentTimeMillis() - tag._timeOfLastScannedInMS) >= _bt._tag_beacon_notScanned_timeout_ms) {
                            // The MAC is copied now because the posted event runs later on the
                            // main thread.
                            final String tagAddress = tag._mac;
                            // Cleared on the timer thread, so the next tick does not report the
                            // same tag again; a new scan sets it back to true.
                            tag._isTagInScanningRange = false;

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    TagScanEvent tagScanEvent = new TagScanEvent();
                                    tagScanEvent.isScanned = false;
                                    tagScanEvent.tagMac = tagAddress;
                                    tagScanEvent.tag = null;

                                    List<OnTagEventHandler> callbacks = _bt.getTagEventHandlers();
                                    for (OnTagEventHandler callback : callbacks)
                                        callback.onTagScanStatusChanged(tagScanEvent);
                                }
                            });
                        }
                    }
                }
            }, 0, 3000);
        }
    }

    /**
     * Creates the tag on first sight. The event carries the Tag object itself, so handlers see its
     * fields as they are when the event runs, not when it was posted.
     */
    public void onTagScanned(String mac, BluetoothDevice device, int rssi, byte[] scanData) {
        Tag tag = _tags.get_createNewInstanceIfNotExist(mac);

        tag._mac = mac;

        tag._device = device;
        tag.set_scannedData(scanData);

        // This is the time the timer compares against the not-scanned timeout.
        tag._timeOfLastScannedInMS = System.currentTimeMillis();

        // 2. get RSSI and update that value, raise event if rssi changed
        tag.updateRssi_raiseEventIfChanged(rssi); // 必须执行代码，因为要设置时间戳_timeTickWhenUpdateRssi

        tag._isTagInScanningRange=true;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TagScanEvent tagScanEvent = new TagScanEvent();
                tagScanEvent.isScanned = true;
                tagScanEvent.tagMac = mac;
                tagScanEvent.tag = tag;

                List<OnTagEventHandler> callbacks = _bt.getTagEventHandlers();
                for (OnTagEventHandler callback : callbacks)
                    callback.onTagScanStatusChanged(tagScanEvent);
            }
        });
    }

    /**
     * Unknown MACs are ignored. Storing the gatt while Connecting also stops a pending delayed
     * close from a previous disconnect from closing it.
     */
    public void onTagConnecting(String mac, BluetoothGatt gatt) {
        Tag tag = _tags.get(mac);

        if (tag != null) {
            tag._gatt = gatt;
            tag.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Connecting);
        }
    }

    // ---------------------------------------------------------------------------------------------

    public void onTagConnected(String mac, BluetoothGatt gatt) {

        // Unknown MACs are ignored; the gatt is replaced with the one from this callback.
        Tag tag = _tags.get(mac);
        if(tag != null) {
            tag._gatt = gatt;
            tag.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Connected);
        }
    }

    public void onTagDisconnecting(String mac, BluetoothGatt gatt) {
        // Unknown MACs are ignored; the status event fires only if the status actually changes.
        Tag tag = _tags.get(mac);
        if (tag != null) {
            tag._gatt = gatt;
            tag.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Disconnecting);
        }
    }

    public void onTagDisconnected(String mac){

        // The tag schedules its gatt close 100 ms later and raises the Disconnected event; unknown
        // MACs are ignored.
        Tag tag = _tags.get(mac);
        if(tag != null)
            tag.OnDisconnected();
    }

    // ---------------------------------------------------------------------------------------------
    public TagConnectStatus getTagConnectStatus(String tagMac) {
        // A MAC that is not registered reports Disconnected rather than null.
        Tag tag = _tags.get(tagMac);
        if(tag != null)
            return tag.getConnectStatus();
        else
            return TagConnectStatus.Disconnected;
    }

    /**
     * Returns null when the tag is unknown; any exception, including the one from calling
     * getService on a null _gatt, is swallowed and also yields null.
     */
    public BluetoothGattService getTagService(String tagMac, UUID uuidService){
        BluetoothGattService service = null;

        Tag tag = _tags.get(tagMac);
        if(tag != null) {
            try {
                service = tag._gatt.getService(uuidService);
            }
            catch (Exception e) {
            }
        }

        return service;
    }


    /**
     * Null if the tag, service or characteristic is missing, since each level returns null on
     * failure.
     */
    public BluetoothGattCharacteristic getTagCharacteristic(String tagMac,
                                                            UUID uuidService, UUID uuidCharacteristic){
        BluetoothGattCharacteristic characteristic = null;

        BluetoothGattService service = getTagService(tagMac, uuidService);
        if(service != null) {
            try {
                characteristic = service.getCharacteristic(uuidCharacteristic);
            } catch (Exception e) {
            }
        }

        return characteristic;
    }

    /**
     * Builds on getTagCharacteristic, so a missing tag, service, characteristic or descriptor all
     * give null.
     */
    public BluetoothGattDescriptor getTagDescriptor(String tagMac,
                                                    UUID uuidService, UUID uuidCharacteristic, UUID descriptor){
        BluetoothGattDescriptor descrip = null;

        BluetoothGattCharacteristic characteristic = getTagCharacteristic(tagMac, uuidService, uuidCharacteristic);
        if(characteristic != null) {
            try {
                descrip = characteristic.getDescriptor(descriptor);
            } catch (Exception e) {
            }
        }

        return descrip;
    }

    // ---------------------------------------------------------------------------------------------
    public boolean setTag(Tag tag){
        if(tag == null || tag._mac == null || tag._mac.isEmpty())
            return false;

        _tags.add_or_update(tag);
        return true;
    }
    /**
     * Returns the removed tag, or null if none was registered under that MAC.
     */
    public Tag removeTag(String mac){
        return _tags.remove(mac);
    }
    public Tag getTag(String mac){
        return _tags.get(mac);
    }
}
