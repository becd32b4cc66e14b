/*
 * Drives one vibrating Bluetooth device through the BT library. It picks a device to register by
 * signal strength, keeps it connected while working, sends it short byte commands and turns its
 * replies into events for registered handlers. initModule must run first: it initializes BT,
 * filters scans by device name and subscribes this object to tag events. startRegisterDevice opens
 * a ten-minute scan, and the first scanned tag that is strong enough is kept in
 * _registerDeviceMac. startWork, the command methods and the event filters all depend on that
 * value, while _status only decides whether scan events may register a device.
 */
package cn.dalbenor.lib.asw_sdk;

import android.content.Context;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.util.ArrayList;

public class ASW_SDK implements OnTagEventHandler {
    /**
     * Minimum newest RSSI, in dBm, for a scanned tag to be registered; with -50 a tag at -45
     * qualifies and one at -60 does not.
     */
    int _registerDeviceRssiThrehold = -50;
    /**
     * Null until a device is registered; while null, startWork fails, commands are refused and
     * every tag event is ignored.
     */
    String _registerDeviceMac = null;

    StatusMachine _status = StatusMachine.None;

    /**
     * Handlers are notified in the order they were added.
     */
    ArrayList<OnASWSDKEventHandler> _ASWSDKEventHandlers = new ArrayList<OnASWSDKEventHandler>();

    public void initModule(Context context) {
        // Tags not seen for 4000 ms are handled by BT's not-scanned timeout; if init is refused,
        // the filter and listener calls below do nothing.
        BT.init(context, true, 4000);
        BT.addScanFilter_tagNameEqual("ASnore-W");
        BT.listenTagEvent(this, true);

        _status = StatusMachine.None;
    }

    public void set_registerDeviceRssiThrehold(int rssiThreshold) {
        _registerDeviceRssiThrehold = rssiThreshold;
    }

    public int get_registerDeviceRssiThrehold() {
        return _registerDeviceRssiThrehold;
    }

    public void listenModuleEvent(OnASWSDKEventHandler e, boolean listen) {
        if (e == null) { return; }

        if (listen) {
            // Duplicates are detected by identity, so a handler added twice is notified only once.
            for (OnASWSDKEventHandler o : _ASWSDKEventHandlers) {
                if (o == e) {
                    return;
                }
            }

            _ASWSDKEventHandlers.add(e);
        } else {
            _ASWSDKEventHandlers.remove(e);
        }
    }

    // 寻找要注册的设备，时间为 10分钟
    public void startRegisterDevice() {
        // Clearing the previous device means events from it are ignored from now on, until a new
        // one is registered.
        _registerDeviceMac = null;

        // 10 * 60 * 1000 = 600000 ms of scanning; registration finishes in onTagScanStatusChanged,
        // not here.
        BT.setTimeLengthToScan(10 * 60 * 1000L);

        _status = StatusMachine.Registering;
    }

    public void stopRegisterDevice() {
        // A scan length of 0 stops scanning.
        BT.setTimeLengthToScan(0);

        _status = StatusMachine.None;
    }

    public boolean startWork() {
        // Requires a completed registration; returns false without touching BT otherwise.
        if (_registerDeviceMac == null) {
            return false;
        }

        BT.setNeedConnect(_registerDeviceMac, true);

        _status = StatusMachine.Working;

        return true;
    }

    public void stopWork() {
        if (_registerDeviceMac != null) {
            BT.setNeedConnect(_registerDeviceMac, false);
        }

        _status = StatusMachine.None;
    }

    /**
     * Each duration is sent as two bytes, high byte then low byte, so it encodes exactly only in
     * 0..65535; for example 1000 ms becomes 3, 232.
     */
    public boolean startVibrate(int time_ms, int time2_ms, int time3_ms) {
        // Commands are sent only while the registered tag reports Connected; otherwise nothing is
        // queued and false is returned.
        if (!isDeviceConnected()) {
            return false;
        }

        byte[] buf = {(byte)(time_ms / 256), (byte)(time_ms % 256),
                      (byte)(time2_ms / 256), (byte)(time2_ms % 256),
                      (byte)(time3_ms / 256), (byte)(time3_ms % 256)};
        BT.appendDataToSend(_registerDeviceMac, buf);
        return true;
    }

    public boolean stopVibrate() {
        if (!isDeviceConnected()) {
            return false;
        }

        // Six zero bytes are the same frame as startVibrate with all three durations at zero.
        BT.appendDataToSend(_registerDeviceMac, new byte[]{(byte)(0), (byte)(0),
                                                           (byte)(0), (byte)(0),
                                                           (byte)(0), (byte)(0)});
        return true;
    }

    public boolean turnOffDeivce() {
        if (!isDeviceConnected()) {
            return false;
        }

        // A single zero byte, distinguished from the six-byte vibrate frame by its length; the
        // device's "O" reply arrives in onTagData.
        byte[] buf = {(byte)0};
        BT.appendDataToSend(_registerDeviceMac, buf);
        return true;
    }

    public boolean getDeviceFirmwareVersion() {
        if (!isDeviceConnected()) {
            return false;
        }

        // Sends the ASCII text "Ver=?"; the answer comes back as a "Ver=..." string handled in
        // onTagData.
        byte[] buf = {"V".getBytes()[0], "e".getBytes()[0], "r".getBytes()[0], "=".getBytes()[0], "?".getBytes()[0]};
        BT.appendDataToSend(_registerDeviceMac, buf);
        return true;
    }

    public boolean isDeviceConnected() {
        if (_registerDeviceMac == null) {
            return false;
        }

        Tag t = BT.getTag(_registerDeviceMac);
        // An unknown tag and any status other than Connected both count as not connected.
        if (t != null && t.getConnectStatus() == TagConnectStatus.Connected) {
            return true;
        }

        return false;
    }

    /**
     * Only acts while registering, and only on events where the tag was scanned.
     */
    @Override
    // tag 扫描状态变更
    public void onTagScanStatusChanged(TagScanEvent e) {
        if (_status == StatusMachine.Registering && e.isScanned) {
            if (e.tag.getRssiNew() >= _registerDeviceRssiThrehold) {
                // The first tag to pass the threshold wins; stopRegisterDevice then sets _status
                // to None, so later scan events cannot replace it.
                _registerDeviceMac = e.tagMac;

                stopRegisterDevice();

                for (OnASWSDKEventHandler h : _ASWSDKEventHandlers) {
                    h.onDeviceRegistered(_registerDeviceMac);
                }
            }
        }
    }

    @Override
    // tag 链接状态变更
    public void onTagConnectStatusChanged(String mac, TagConnectStatus oldStatus, TagConnectStatus newStatus) {
        // equalsIgnoreCase(null) is false, so while nothing is registered every event is dropped
        // here.
        if (!mac.equalsIgnoreCase(_registerDeviceMac)) { return; }

        for (OnASWSDKEventHandler h : _ASWSDKEventHandlers) {
            // Only Connected and Disconnected are forwarded; any other status reaches no handler.
            if (newStatus == TagConnectStatus.Connected) {
                h.onDeviceConnected(_registerDeviceMac);
            } else if (newStatus == TagConnectStatus.Disconnected) {
                h.onDeviceDisconnected(_registerDeviceMac);
            }
        }
    }

    @Override
    // 收到 tag 发送的 string 数据
    public void onTagData(String mac, byte[] bytes, String string) {
        if (!mac.equalsIgnoreCase(_registerDeviceMac)) { return; }

        if (string.equals("V")) {
            for (OnASWSDKEventHandler h : _ASWSDKEventHandlers) {
                h.onDeviceVibrating(_registerDeviceMac);
            }
        } else if (string.equals("O")) {
            // Before handlers hear that the device is turning off, the tag is marked as no longer
            // needing a connection.
            BT.setNeedConnect(_registerDeviceMac, false);

            for (OnASWSDKEventHandler h : _ASWSDKEventHandlers) {
                h.onDeviceTurningOff(_registerDeviceMac);
            }
        } else if (string.startsWith("Ver=")) {
            // Strips the prefix, so "Ver=1.2" yields "1.2".
            String version = string.substring("Ver=".length());

            for (OnASWSDKEventHandler h : _ASWSDKEventHandlers) {
                h.onDeviceFirmwareVersion(_registerDeviceMac, version);
            }
        }
    }

    // tag 信号强度变更事件
    @Override
    public void onTagRssiChanged(String mac, int oldRssi, int newRssi) {
        // Only the new RSSI is passed on; the old value is dropped.
        if (!mac.equalsIgnoreCase(_registerDeviceMac)) { return; }

        for (OnASWSDKEventHandler h : _ASWSDKEventHandlers) {
            h.onDeviceRssiChanged(_registerDeviceMac, newRssi);
        }
    }

    @Override
    // 发送数据到 tag 事件
    public void onDataSentToTag(String mac, byte[] bytes, String string) {
    }
}
