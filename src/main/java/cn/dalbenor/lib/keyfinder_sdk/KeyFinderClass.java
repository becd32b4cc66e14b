/*
 * Bridges the BT layer to key-finder listeners. init configures scanning for tags named "JW-ALARM"
 * and registers this object for BT tag events, which are then passed on to every registered
 * OnKeyFinderSDKEventHandler. Commands to a tag are plain strings queued through
 * BT.appendDataToSend, and the tag's button press comes back as the same "Alert=True" text.
 */
package cn.dalbenor.lib.keyfinder_sdk;

import android.content.Context;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class KeyFinderClass implements OnTagEventHandler
{
    Context _context;
    /**
     * A copy-on-write list lets a handler register or unregister from inside a callback without
     * disturbing the loop in progress.
     */
    List<OnKeyFinderSDKEventHandler> _handlers = new CopyOnWriteArrayList<OnKeyFinderSDKEventHandler>();

    void init(Context context)
    {
        _context = context;
        BT.init(context, true, 5000);
        BT.addScanFilter_tagNameEqual("JW-ALARM");
        BT.setTimeLengthToScan(1039228928L);
        BT.listenTagEvent(this, true);
        BT.setScanPeriodTimeLength(10000, 10000);
    }

    void listenEvent(OnKeyFinderSDKEventHandler eventHandler, boolean needListen)
    {
        // Adding a handler that is already registered, or removing one that is absent, does
        // nothing, so each handler is notified at most once per event.
        if ((_handlers.contains(eventHandler) == false) && (needListen == true))
        {
            _handlers.add(eventHandler);
        } else if ((_handlers.contains(eventHandler) == true) && (needListen == false))
        {
            _handlers.remove(eventHandler);
        }
    }

    void keepConnectionWith(String tagMac)
    {
        BT.setNeedConnect(tagMac, true);
    }

    void disconnect(String mac)
    {
        BT.setNeedConnect(mac, false);
    }

    void sendCmd_alert(String tagMac)
    {
        BT.appendDataToSend(tagMac, "Alert=True");
    }

    void sendCmd_turnOff(String tagMac)
    {
        BT.appendDataToSend(tagMac, "Sleep");
    }

    @Override
    public void onTagScanStatusChanged(TagScanEvent tagScanEvent)
    {
        for (OnKeyFinderSDKEventHandler handler : _handlers)
        {
            handler.onDeviceScanStatusChanged(tagScanEvent);
        }
    }

    @Override
    public void onTagConnectStatusChanged(String tagMac, TagConnectStatus oldStatus, TagConnectStatus newStatus)
    {
        for (OnKeyFinderSDKEventHandler handler : _handlers)
        {
            handler.onDeviceConnectionStatusChanged(tagMac, oldStatus, newStatus);
        }
    }

    @Override
    public void onDataSentToTag(String tagMac, byte[] data, String stringValue)
    {
    }

    @Override
    public void onTagData(String tagMac, byte[] data, String stringValue)
    {
        // Only this text, in any letter case, counts as a button click; any other data from the
        // tag is ignored.
        if (stringValue.equalsIgnoreCase("Alert=True"))
        {
            for (OnKeyFinderSDKEventHandler handler : _handlers)
            {
                handler.onDeviceButtonClicked(tagMac);
            }
        }
    }

    @Override
    public void onTagRssiChanged(String tagMac, int oldRssi, int newRssi)
    {
        // The grid is computed from the new RSSI, with -40 and -97.0f passed as the other
        // arguments; handlers receive both the grid and the raw value.
        int signalGrid = BT.calculateSignalGrid(-40, -97.0f, newRssi);
        for (OnKeyFinderSDKEventHandler handler : _handlers)
        {
            handler.onDeviceSignalStrengthChanged(tagMac, signalGrid, newRssi);
        }
    }
}
