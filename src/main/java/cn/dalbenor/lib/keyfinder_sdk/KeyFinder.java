/*
 * Static entry point that forwards every call to one shared KeyFinderClass. init builds it on the
 * first call only, and the other methods dereference it, so init must run before them.
 */
package cn.dalbenor.lib.keyfinder_sdk;

import android.content.Context;

public class KeyFinder
{
    static KeyFinderClass _keyfinder;

    public static void init(Context context)
    {
        // Later init calls are ignored and keep the first context.
        if (_keyfinder == null)
        {
            _keyfinder = new KeyFinderClass();
            _keyfinder.init(context);
        }
    }

    public static void listenEvent(OnKeyFinderSDKEventHandler eventHandler, boolean needListen)
    {
        _keyfinder.listenEvent(eventHandler, needListen);
    }

    public static void keepConnectionWith(String tagMac)
    {
        _keyfinder.keepConnectionWith(tagMac);
    }

    public static void disconnect(String tagMac)
    {
        _keyfinder.disconnect(tagMac);
    }

    public static void sendCmd_alert(String tagMac)
    {
        _keyfinder.sendCmd_alert(tagMac);
    }

    public static void sendCmd_turnOff(String tagMac)
    {
        _keyfinder.sendCmd_turnOff(tagMac);
    }
}
