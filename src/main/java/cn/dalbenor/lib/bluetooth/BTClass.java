/*
 * Acts as the central Bluetooth LE controller. Legacy LE scan results are sorted into iBeacon,
 * Eddystone or named-tag advertisements, filtered, and passed to the three managers. For tags it
 * also drives a GATT client: doConnectTagOnce opens the connection, OnGattCallback discovers
 * services and turns on notifications on the UART TX characteristic, then reports connected or
 * disconnected to TagMgr. Notifications and finished RX writes are posted to the main thread as
 * tag events. init must succeed first, because scanning, scan timing and connecting use _adapter
 * and _btThread. Filters, handler lists and managers are shared between the public methods and the
 * Bluetooth callbacks.
 */
package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.dalbenor.lib.ConvertEx;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class BTClass
{
    /**
     * Set by init and later used for the system service lookup, the Toast, connectGatt and
     * openGattServer.
     */
    Context _context;
    BluetoothAdapter _adapter;
    BluetoothManager _bluetoothManager;
    /**
     * Handler lists filled by the listen methods; raiseRXEvent and raiseTXEvent walk
     * _tagEvtHandlers on the main thread.
     */
    protected List<OnTagEventHandler> _tagEvtHandlers = new ArrayList<>();
    List<OniBeaconEventHandler> _beaconEvtHandlers = new ArrayList<>();
    List<OnEddystoneEventHandler> _eddystoneEvtHandlers = new ArrayList<>();
    /**
     * Each manager is built with this instance at construction, so it exists before init runs.
     */
    volatile TagMgr _tagMgr = new TagMgr(this);
    volatile iBeaconMgr _beaconMgr = new iBeaconMgr(this);
    volatile EddystoneMgr _eddystoneMgr = new EddystoneMgr(this);
    /**
     * Minimum RSSI in dBm checked first in onLeScan; with the default -99 an advertisement at -100
     * is dropped before any parsing.
     */
    int _scanFilter_rssi = -99;
    String _tagDefaultDisplayName = "JW-ALARM";
    /**
     * Allow list of advertised tag names: when it is non-empty, only names in it reach TagMgr.
     */
    volatile ArrayList<String> _scanFilter_tagNameEqual = new ArrayList<>();
    /**
     * Deny list of tag names; a name found here is dropped even if the allow list also holds it.
     */
    volatile ArrayList<String> _scanFilter_tagNameNotEqual = new ArrayList<>();
    /**
     * Every filter here must match a beacon for it to be passed on; an empty list lets all beacons
     * through.
     */
    volatile ArrayList<iBeaconFilter> _scanFilter_beaconFilter = new ArrayList<>();
    /**
     * True only after startLeScan reported success, so startScan and stopScan don't repeat the
     * platform call.
     */
    boolean _isScanning = false;
    RssiSmoother _rssiSmoother = new RssiSmoother();
    public int _tag_beacon_notScanned_timeout_ms = 3000;

    /**
     * Null names are ignored and a name already present is not added again, so the list holds each
     * name once.
     */
    public void addScanFilter_tagNameEqual(String tagName)
    {
        if(tagName==null)
            return;
        if (!_scanFilter_tagNameEqual.contains(tagName))
            _scanFilter_tagNameEqual.add(tagName);
    }

    /**
     * Duplicate detection relies on iBeaconFilter equality through contains.
     */
    public void addScanFilter_beaconFilter(iBeaconFilter filter)
    {
        if(filter==null)
            return;
        if (!_scanFilter_beaconFilter.contains(filter))
            _scanFilter_beaconFilter.add(filter);
    }

    /**
     * With the list empty, onBeaconScanned accepts every beacon that passes the RSSI check.
     */
    public void clearBeaconScanFilter()
    {
        _scanFilter_beaconFilter.clear();
    }

    /**
     * Removing a name that is not in the list leaves it unchanged.
     */
    public void removeScanFilter_tagNameEqual(String tagName)
    {
        _scanFilter_tagNameEqual.remove(tagName);
    }
    public void removeScanFilter_beaconFilter(iBeaconFilter filter)
    {
        _scanFilter_beaconFilter.remove(filter);
    }

    public void addScanFilter_tagNameNotEqual(String tagName)
    {
        if(tagName==null)
            return;
        if (!_scanFilter_tagNameNotEqual.contains(tagName))
            _scanFilter_tagNameNotEqual.add(tagName);
    }

    public void setScanFilter_rssi(int val)
    {
        _scanFilter_rssi = val;
    }

    /**
     * Delegates to the worker thread, so it needs a successful init first.
     */
    public void forceScanNow() {
        _btThread.forceScanNow();
    }

    /**
     * Overwrites the remaining scan time. A negative value makes appendTimeLengthToScan refuse
     * later additions: set -1, append 5000, and it stays -1.
     */
    public void setTimeLengthToScan(long val)
    {
        _btThread._timeRemainedForScanning = val;
    }

    /**
     * Adds only positive amounts and only while the remaining time is not negative; for example,
     * 2000 remaining plus 3000 gives 5000.
     */
    public void appendTimeLengthToScan(long val)
    {
        if(val>0 && _btThread._timeRemainedForScanning>=0)
            _btThread._timeRemainedForScanning += val;
    }

    /**
     * Both values are written straight into the worker thread with no range check.
     */
    public void setScanPeriodTimeLength(long scanningPeriodLength_ms, long scanningIntervalLength_ms)
    {
        _btThread.m_scanningPeriodLength_ms = scanningPeriodLength_ms;
        _btThread.m_scanningIntervalLength_ms = scanningIntervalLength_ms;
    }

    public long getScanPeriodTimeLength_ms()
    {
        return _btThread.m_scanningPeriodLength_ms;
    }

    public long getScanIntervalTimeLength_ms()
    {
        return _btThread.m_scanningIntervalLength_ms;
    }

    public void setTagDefaultDisplayName(String name)
    {
        _tagDefaultDisplayName = name;
    }
    public String getTagDefaultDisplayName()
    {
        return _tagDefaultDisplayName;
    }

    public ArrayList<Tag> getTagsWhoNeedConnectButDisconnectedNow()
    {
        return _tagMgr.getTagsWhoNeedConnectButDisconnectedNow();
    }

    public void removeScanFilter_tagNameNotEqual(String tagName)
    {
        _scanFilter_tagNameNotEqual.remove(tagName);
    }

    /**
     * Worker thread created by init; a non-null value is what marks init as already done.
     */
    private BTThread _btThread;
    /**
     * Calling this again after a successful init returns true without doing the work a second
     * time; a refused init is tried again. The worker thread is created at most once.
     */
    public boolean init(Context context, boolean connectAutomaticallyIfNecessary)
    {
        if( _btThread!=null )
            return true;
        try{
            // Stored before the key check so that the Toast below has a context to show in.
            _context = context;

            /*
                Without the key the library stops working after 2020.
            */
            if(!ConvertEx.KEY.equals("YOUR-LICENSE-KEY"))
            {
                // Uses the current year from the default calendar; returning false here leaves
                // _btThread null, so a later init call runs the whole check again.
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                if (year > 2020) {
                    Toast.makeText(_context, "DalbenorLib expired!!!", Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            // A missing manager or adapter, as on a device without Bluetooth, ends init with false
            // and no worker thread.
            _bluetoothManager = (BluetoothManager) _context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if(_bluetoothManager==null)
                return false;

            _adapter = _bluetoothManager.getAdapter();
            if(_adapter==null)
                return false;

            if( _btThread==null )
            {
                // The thread is created only once an adapter exists, and it gets this instance so
                // it can call back into scanning.
                _btThread = new BTThread();
                _btThread.init(this);
            }
            return true;
        }
        catch (Exception ex)
        {
            String excMsg = ex.getMessage();
            Log.d("DalbenorLog", excMsg);
            return false;
        }
    }

    /**
     * Registers the handler when listenOrNot is true and it is not already listed; otherwise
     * removes it, which does nothing for an unknown handler.
     */
    public void listenEddystoneEvent(OnEddystoneEventHandler handler, boolean listenOrNot)
    {
        if (listenOrNot)
        {
            if (!_eddystoneEvtHandlers.contains(handler))
                _eddystoneEvtHandlers.add(handler);
        }
        else
            _eddystoneEvtHandlers.remove(handler);
    }

    public void listenTagEvent(OnTagEventHandler handler, boolean listenOrNot)
    {
        if (listenOrNot)
        {
            if (!_tagEvtHandlers.contains(handler))
                _tagEvtHandlers.add(handler);
        }
        else
            _tagEvtHandlers.remove(handler);
    }

    /**
     * Returns the live list itself, so callers see later registrations and removals.
     */
    List<OnTagEventHandler> getTagEventHandlers()
    {
        return _tagEvtHandlers;
    }
    List<OnEddystoneEventHandler> getEddystoneEventHandlers()
    {
        return _eddystoneEvtHandlers;
    }

    public void listenBeaconEvent(OniBeaconEventHandler handler, boolean listenOrNot)
    {
        if (listenOrNot)
        {
            if (!_beaconEvtHandlers.contains(handler))
                _beaconEvtHandlers.add(handler);
        }
        else
            _beaconEvtHandlers.remove(handler);
    }

    List<OniBeaconEventHandler> getBeaconEventHandler()
    {
        return _beaconEvtHandlers;
    }

    /**
     * Blocks the calling thread, asking the adapter to disable and sleeping one second per round
     * until it reports disabled. Returns false with no adapter or when the sleep or a call throws.
     */
    public boolean turnOffBluetooth_waitResult()
    {
        if(_adapter == null)
            return false;
        try {
            while (_adapter.isEnabled()) {
                _adapter.disable();
                Thread.sleep(1000);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Checks run in order: RSSI threshold, iBeacon parse, Eddystone parse, then tag handling. The
     * first parser that returns an object ends processing, so a record read as an iBeacon never
     * reaches the tag path.
     */
    BluetoothAdapter.LeScanCallback OnLeScanCallback =  new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(rssi < _scanFilter_rssi)
                return;
            iBeacon beacon = iBeaconHelper.fromScanData(device, rssi, scanRecord);
            if(beacon!=null){
                onBeaconScanned(beacon);
                return;
            }
            Eddystone eddyStone = Eddystone.fromScanData(device, rssi, scanRecord);
            if(eddyStone!=null){
                onEddystoneScanned(eddyStone);
                return;
            }
            onTagScanned(device, rssi, scanRecord);
        }};

    /**
     * Tags need a device, a scan record, and a non-empty name and MAC; anything else is dropped
     * quietly.
     */
    void onTagScanned(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        if(device==null || scanRecord==null)
            return;
        String nameOfBLE = device.getName();
        String macOfBLE = device.getAddress();
        if( nameOfBLE==null || nameOfBLE.isEmpty() || macOfBLE ==null || macOfBLE.isEmpty() )
            return;

        // Trace: allow ["A"] and deny [] accept "A" and drop "B". With the allow list empty, every
        // name not in the deny list is accepted. A name in both lists is dropped, because the deny
        // test runs first.
        boolean contains_inScanFilterNameEqualList = ( _scanFilter_tagNameEqual.size()>0 && _scanFilter_tagNameEqual.contains(nameOfBLE) );
        boolean contains_inScanFilterNameNotEqualList = ( _scanFilter_tagNameNotEqual.size()>0 && _scanFilter_tagNameNotEqual.contains(nameOfBLE) );
        boolean filterListIsNotEmpty = _scanFilter_tagNameEqual.size()>0;

        if( contains_inScanFilterNameNotEqualList)
            return; // 无效的TAG!
        else if(contains_inScanFilterNameEqualList || !filterListIsNotEmpty )
            _tagMgr.onTagScanned(macOfBLE, device, rssi, scanRecord);
    }

    void onEddystoneScanned(Eddystone eddyStone)
    {
        if( _eddystoneMgr!=null)
            _eddystoneMgr.onEddystoneScanned(eddyStone);
    }

    /**
     * The loop stops at the first filter that fails; with no filters is_match stays true and the
     * beacon is forwarded.
     */
    void onBeaconScanned(iBeacon beacon)
    {
        boolean is_match = true;
        for(iBeaconFilter filter: _scanFilter_beaconFilter)
        {
            if(!filter.match(beacon))
            {
                is_match = false;
                break;
            }
        }
        if(is_match && _beaconMgr!=null)
            _beaconMgr.OnBeaconScanned(beacon);
    }

    /**
     * _isScanning is set only when startLeScan succeeded, so a failed start can be tried again by
     * calling this later.
     */
    public void startScan()
    {
        if(!_isScanning && _adapter!=null )
        {
            if(_adapter.startLeScan(OnLeScanCallback))
            {
                _isScanning = true;
            }
        }
    }

    /**
     * The stop request is skipped unless a start was recorded, and the flag is cleared right after
     * the call.
     */
    public void stopScan()
    {
        if(_isScanning && _adapter!=null )
        {
            _adapter.stopLeScan(OnLeScanCallback);
            _isScanning = false;
        }
    }

    public boolean isBluetoothEnabled()
    {
        return _adapter!=null && _adapter.isEnabled();
    }

    public boolean isScanning()
    {
        return _isScanning;
    }

    /**
     * Decodes the bytes as UTF-8 on the calling callback thread. It then posts to a new
     * main-looper Handler so tag handlers run on the main thread with both raw bytes and text. An
     * encoding exception is only printed.
     */
    void raiseRXEvent(final String tagMac, final byte[] data_bytes)
    {
        if(data_bytes==null)
            return;
        try {
            final String data_string = new String(data_bytes, "UTF-8");
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for(OnTagEventHandler handler : _tagEvtHandlers)
                        handler.onTagData(tagMac, data_bytes, data_string);
                }
            });
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the enable flag and coefficient list to the smoother when it exists.
     */
    void enableRssiSmoother(boolean isEnable, float[] newCoeList)
    {
        if(_rssiSmoother!=null)
            _rssiSmoother.enable(isEnable, newCoeList);
    }

    /**
     * Same posting pattern as raiseRXEvent, but it calls onDataSentToTag after a write to the
     * tag's RX characteristic has completed.
     */
    void raiseTXEvent(final String tagMac, final byte[] data_bytes)
    {
        if(data_bytes==null)
            return;
        try {
            final String data_string = new String(data_bytes, "UTF-8");
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for(OnTagEventHandler handler : _tagEvtHandlers)
                        handler.onDataSentToTag(tagMac, data_bytes, data_string);
                }
            });
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the tag or creates and registers a new one, so a MAC that was never scanned can still
     * be marked.
     */
    public void setNeedConnect(String tagMac, boolean needConnect)
    {
        Tag currTag = null;
        if( _tagMgr.getTag(tagMac) != null )
            currTag = _tagMgr.getTag(tagMac);
        else
        {
            currTag = new Tag(tagMac);
            _tagMgr.setTag(currTag);
        }
        currTag._needConnect = needConnect;
        // Asking to connect a tag that isn't connected extends scanning by ten scan periods; a
        // 2000 ms period adds 20000 ms, if the remaining time is not negative.
        if( needConnect && currTag.getConnectStatus()!=TagConnectStatus.Connected )
            appendTimeLengthToScan(getScanPeriodTimeLength_ms()*10);

        if( !needConnect)
        {
            currTag.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Disconnecting);
            disconnectTag(tagMac);
        }
    }

    public Tag removeTag(String tagMac) {
        return _tagMgr.removeTag(tagMac);
    }

    /**
     * Makes a single connection attempt. It uses the device kept from scanning, or resolves one
     * from the stored MAC when none is kept. Failures are logged, never thrown.
     */
    void doConnectTagOnce(String macOfBLE)
    {
        Tag tag = _tagMgr.getTag(macOfBLE);
        if(_adapter==null || tag==null)
            return;
        try{
            BluetoothDevice device = tag._device;
            if( device==null )
                device = _adapter.getRemoteDevice(tag._mac);
            if(device==null )
                return;

            if (tag._gatt != null)
            {
                // Close the previous gatt before connecting again
                tag._gatt.close();
                tag._gatt = null;
          }

            // autoConnect is false, so this is a direct attempt; its result comes back through
            // OnGattCallback.onConnectionStateChange.
            BluetoothGatt gatt = device.connectGatt(_context, false, OnGattCallback);

            if(gatt != null)
            {
                // TagMgr hears of the connecting state before the new gatt and device are kept on
                // the tag.
                _tagMgr.onTagConnecting(macOfBLE, gatt);
                tag._gatt = gatt;
                tag._device = device;
            }
            else
            {
                Log.w("DalbenorLog", "BT\u8fde\u63a5\u5931\u8d25XXX\uff0c\u56e0\u4e3a\u8fd8\u6ca1\u6709\u626b\u63cf\u5230\u8fc7\u6b64\u8bbe\u5907\uff0c\u6ca1\u6709\u5bf9\u5e94\u7684gatt\uff0cSDK\u91cc\u81ea\u52a8\u7533\u8bf7\u4e00\u4e2a\u626b\u63cf\u5468\u671f => " + tag._mac);
                // When no gatt object was returned, one scanning period length is passed to
                // BT.appendTimeLengthToScan.
                BT.appendTimeLengthToScan( _btThread.m_scanningPeriodLength_ms );
            }
        }
        catch (Exception ex)
        {
            String excMsg = ex.getMessage();
            Log.d("DalbenorLog", excMsg);
        }
    }

    /**
     * Clears _needConnect, marks the tag Disconnecting, and asks any gatt to disconnect. It then
     * calls tag.OnDisconnected at once without waiting for the STATE_DISCONNECTED callback. The
     * gatt is not closed here; doConnectTagOnce closes it before the next attempt.
     */
    public void disconnectTag(String tagMac)
    {
        Tag tag = _tagMgr.getTag(tagMac);
        if( tag == null)
            return;
        tag._needConnect = false;
        tag.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Disconnecting);
        if( tag._gatt!=null )
            tag._gatt.disconnect();

        tag.OnDisconnected();

        Log.d("DalbenorLog", "tag\u65ad\u5f00\u4e86\uff0cBTClass.disconnectTag");
    }

    /**
     * Every callback has an empty body, so the phone-side server does nothing in response to
     * requests or connection changes.
     */
    BluetoothGattServerCallback OnGattServerCallback = new BluetoothGattServerCallback()
    {
        @Override
        public void onServiceAdded(int status, BluetoothGattService service)
        {
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device,
                                                int requestId,
                                                int offset,
                                                BluetoothGattCharacteristic characteristic)
        {
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device,
                                                 int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite,
                                                 boolean responseNeeded,
                                                 int offset,
                                                 byte[] value)
        {
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device,
                                            int requestId,
                                            int offset,
                                            BluetoothGattDescriptor descriptor)
        {
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device,
                                             int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite,
                                             boolean responseNeeded,
                                             int offset,
                                             byte[] value)
        {
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute)
        {
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
        {
        }
    };
    
    /**
     * Phone-side GATT server, opened once by addServiceToMobileGatt.
     */
    BluetoothGattServer _gattMobile;
    /**
     * Once _gattMobile is set, later calls return true without rebuilding the service; exceptions
     * are logged and give false.
     */
    boolean addServiceToMobileGatt()
    {
        try
        {
            if(_gattMobile==null)
            {
                _gattMobile = _bluetoothManager.openGattServer(_context, OnGattServerCallback);
                if (_gattMobile == null)
                {
                    Log.d("DalbenorLog", "open Gatt Server failed! XXX");
                    return false;
                }

                // Creates a new service of a GATT server.
                Thread.sleep(100);
                // Builds a primary UART service with one RX characteristic that allows
                // write-without-response and notify, with read and write permissions.
                BluetoothGattService mobileUartSvc = new BluetoothGattService(UUIDs.SVC_UART(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic mobileUartChar = new BluetoothGattCharacteristic(
                        UUIDs.CHAR_RX(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE
                        );
                if (!mobileUartSvc.addCharacteristic(mobileUartChar))
                {
                    Log.d("DalbenorLog","\u5931\u8d25\u4e86 ==> mobileUartSvc.addCharacteristic(mobileUartChar)");
                    return false;
                }

                if (!_gattMobile.addService(mobileUartSvc))
                {
                    Log.d("DalbenorLog","\u5931\u8d25\u4e86 ==> _gattMobile.addService(mobileUartSvc)");
                    return false;
                }
            }
            return true;
        }
        catch (Exception e)
        {
            Log.d("DalbenorLog","\u51fa\u73b0\u5f02\u5e38\uff1a\u7ed9\u624b\u673aGatt\u6dfb\u52a0Uart\u670d\u52a1\u65f6");
            return false;
        }
    }

    /**
     * Needs the tag to have a gatt; a null gatt or a missing descriptor throws and gives false.
     * Looks up the UART service and TX characteristic, turns on local notification, then writes
     * the CCCD enable value. The result only says whether the descriptor write was started.
     */
    boolean enableTagTXNotification(String macOfBLE)
    {
        try{
            Tag tag = _tagMgr.getTag(macOfBLE);
            if(tag==null)
                return false;

            BluetoothGattService _uartService = tag._gatt.getService(UUIDs.SVC_UART());
            if (_uartService == null) {
                return false;
            }
            BluetoothGattCharacteristic txChar = _uartService.getCharacteristic(UUIDs.CHAR_TX());
            if (txChar == null) {
                return false;
            }

            tag._gatt.setCharacteristicNotification(txChar, true);
            BluetoothGattDescriptor descriptor = txChar.getDescriptor(UUIDs.CCCD());
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return tag._gatt.writeDescriptor(descriptor);
        }
        catch (Exception ex)
        {
            return  false;
        }
    }

    BluetoothGattCallback OnGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A connected state starts service discovery, which continues in onServicesDiscovered.
            // A disconnected state is reported to TagMgr. Other states, and the status argument,
            // are ignored.
            String macOfBLE = gatt.getDevice().getAddress();
            if (newState == BluetoothGatt.STATE_CONNECTED)
            {
                boolean execResult = gatt.discoverServices();
                if(!execResult)
                    Log.d("DalbenorLog", "\u5931\u8d25\uff1a\u6267\u884c\u53d1\u73b0Tag\u7684\u670d\u52a1\uff0c\u5931\u8d25\u4e86XXX");
            }
            else if (newState == BluetoothGatt.STATE_DISCONNECTED)
            {
                _tagMgr.onTagDisconnected(macOfBLE);
                Log.d("DalbenorLog", "tag\u65ad\u5f00\u4e86\uff0cBTClass.onConnectionStateChange");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            String macOfBLE = gatt.getDevice().getAddress();
            // Callbacks for MACs that TagMgr does not know are ignored; for known tags the gatt is
            // stored before the status is checked.
            Tag tag = _tagMgr.getTag(gatt.getDevice().getAddress());
            if( tag==null )
                return;
            tag._gatt = gatt;

            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                Log.d("DalbenorLog", "Tag\u65ad\u5f00\u4e86\uff0conServicesDiscovered\u5931\u8d25");
                _tagMgr.onTagDisconnected(macOfBLE);
                return;
            }

            // The tag is reported connected as soon as the notification descriptor write is
            // started, not when it is confirmed; failing to start it counts as a disconnect.
            if(enableTagTXNotification(macOfBLE))
                _tagMgr.onTagConnected(macOfBLE, gatt);
            else{
                _tagMgr.onTagDisconnected(macOfBLE);
                Log.d("DalbenorLog", "Tag\u65ad\u5f00\u4e86\uff0conServicesDiscovered\u5931\u8d25");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String macOfBLE = gatt.getDevice().getAddress();

            // Notifications on the tag's TX characteristic are what the phone receives, so they
            // become RX events; other characteristics are ignored.
            if(characteristic.getUuid().equals(UUIDs.CHAR_TX()))
                raiseRXEvent(macOfBLE, characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String macOfBLE = gatt.getDevice().getAddress();

            // A successful read of the TX characteristic is delivered the same way as a
            // notification; failed reads are only logged.
            if(status== BluetoothGatt.GATT_SUCCESS) {
                if( characteristic.getUuid().equals( UUIDs.CHAR_TX() ) )
                    raiseRXEvent(gatt.getDevice().getAddress(), characteristic.getValue());
            }
            else
                Log.d("DalbenorLog","\u5931\u8d25\uff1a\u624b\u673a\u4e3b\u52a8\u8bfb\u53d6Tag\u6570\u636e\u5931\u8d25\uff1aTag("+macOfBLE+")");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Insufficient authentication is dropped without an event. A successful write to RX
            // raises a TX event with the value that was written, and any other status is ignored.
            if( status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
            {
                return;
            }
            else if(status == BluetoothGatt.GATT_SUCCESS)
            {

                if( characteristic.getUuid().toString().equals( UUIDs.CHAR_RX().toString() ) )
                {
                    String macOfBLE = gatt.getDevice().getAddress();
                    raiseTXEvent(macOfBLE, characteristic.getValue());
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI is passed to the tag whatever the status, as long as TagMgr knows the MAC.
            String macOfBLE = gatt.getDevice().getAddress();
            Tag tag = _tagMgr.getTag(macOfBLE);
            if(tag!=null)
                tag.updateRssi_raiseEventIfChanged(rssi);
        }
    };

    public Tag getTag(String tagMac) {
        return _tagMgr.getTag(tagMac);
    }

    /**
     * Posts the send onto the main looper and discards its boolean result, so failures only show
     * up in the log.
     */
    public void sendStringToTag_inMainThread(final String tagMac, final String data)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendStringToTag(tagMac, data);
            }
        });
    }
    /**
     * Encodes as UTF-8 before sending; a null string throws inside the try and gives false.
     */
    boolean sendStringToTag(String tagMac, String data)
    {
        try{
            return sendBytesToTag(tagMac, data.getBytes("UTF-8"));
        } catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    public void sendBytesToTag_inMainThread(final String tagMac, final byte[] data)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendBytesToTag(tagMac, data);
            }
        });
    }
    /**
     * Needs a tag with a gatt; a null gatt throws and gives false. Writes the data to the tag's RX
     * characteristic and returns whether the write was started. Completion comes later through
     * onCharacteristicWrite, which raises the TX event.
     */
    boolean sendBytesToTag(String tagMac, final byte[] data) {
        try{
            Tag tag = _tagMgr.getTag(tagMac);
            if(tag==null )
            {
                Log.d("DalbenorLog", "\u627e\u4e0d\u5230Tag\uff0c\u6240\u4ee5\u53d1\u9001\u6570\u636e\u5931\u8d25\uff01");
                return false;
            }

            BluetoothGattService uartService = tag._gatt.getService(UUIDs.SVC_UART());
            if(uartService==null ){
                Log.d("DalbenorLog", "Tag\u4e0d\u652f\u6301Uart\u670d\u52a1\uff0c\u53d1\u9001\u6570\u636e\u5931\u8d25");
                return false;
            }
            BluetoothGattCharacteristic rxChar = uartService.getCharacteristic(UUIDs.CHAR_RX());
            if(rxChar==null ){
                Log.d("DalbenorLog", "Tag\u4e0d\u652f\u6301CHAR_RX\uff0c\u53d1\u9001\u6570\u636e\u5931\u8d25");
                return false;
            }

            rxChar.setValue(data);
            boolean writeResult = tag._gatt.writeCharacteristic(rxChar);
            if( !writeResult )
                Log.d("DalbenorLog", "\u53d1\u9001\u6570\u636e\u5199\u5165Chara\u65f6\u5931\u8d25\u4e86");

            return writeResult;
        }
        catch(Exception ex)
        {
            String debugStr = ex.getMessage();
            Log.d("DalbenorLog", "sendBytesToTag: \u5f02\u5e38 ==> " + debugStr);
            return false;
        }
    }
}
