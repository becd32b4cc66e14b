/*
 * Base activity for the screens shown here. It fixes portrait orientation and the status-bar
 * colour, registers the activity with ActivityMgr and for tag events from BT, and tells
 * MainService which activity is current. Each resume raises ActivityMgr's active count by one and
 * each pause lowers it by one, so the count stays balanced across the lifecycle. The tag-event
 * callbacks are empty, so a subclass overrides only the events it needs.
 */
package cn.dalbenor.finditalarm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.dalbenor.finditalarm.ActivityMgr;
import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.utils.statusBarUtil;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

public class Activity_base extends Activity implements OnTagEventHandler {
    public Context mContext;

    /**
     * Points at the activity that was last resumed, and is set back to null on pause.
     */
    static public Activity _currentActivity=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        statusBarUtil.setStatusBarColor(this, R.color.theme_color_heavy);
        super.onCreate(savedInstanceState);
        mContext=this;
        ActivityMgr.getInstance().addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BT.listenTagEvent(this,true);
    }

    @Override
    protected void onDestroy() {
        // Undoes the listenTagEvent registration made in onCreate, before the activity is torn
        // down.
        BT.listenTagEvent(this,false);
        super.onDestroy();
        ActivityMgr.getInstance().removeActivity(this);
        MainService.setCurrentActivity(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MainService.setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        _currentActivity=this;

        // MainService.sharedInstance() can be null, so each service call is guarded separately.
        if(MainService.sharedInstance()!=null)
            MainService.sharedInstance().ensureLocateServiceRunning();

        ActivityMgr.getInstance().changeActivityActiveCount(1);

        if(MainService.sharedInstance()!=null)
            MainService.sharedInstance().showPendingAlert();
    }

    @Override
    protected void onPause() {
        super.onPause();
        _currentActivity=null;
        ActivityMgr.getInstance().changeActivityActiveCount(-1);
    }

    public void onTagRssiChanged(String tagMac, int oldRssi, int newRssi) {}

    @Override
    public void onTagConnectStatusChanged(String tagMac, TagConnectStatus oldStatus, TagConnectStatus newStatus){}

    @Override
    public void onDataSentToTag(String tagMac,byte[] data,String text){}

    @Override
    public void onTagData(String tagMac, byte[] data, String text){}

    @Override
    public void onTagScanStatusChanged(TagScanEvent tagScanEvent){}

}
