package cn.dalbenor.lib.bluetooth.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that Dfu starts; tapping its notification opens NotificationActivity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Must be an Activity declared in the manifest, or tapping the notification starts
        // nothing.
        return NotificationActivity.class;
    }
}
