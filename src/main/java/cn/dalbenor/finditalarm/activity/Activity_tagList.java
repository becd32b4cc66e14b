/*
 * Main screen listing the user's saved tags from DBTable_MyTags. onCreate lets only the task-root
 * instance live, builds the list, and picks a map provider from the SIM card when none is stored.
 * onStart requests location permission; once it is granted, every saved tag is marked for BT
 * connection. onResume reloads the list, and connection changes redraw it. Taps open the about,
 * add-tag, photo, video, audio and tag-detail screens, and Back offers to exit the whole app or
 * leave it running in the background.
 */
package cn.dalbenor.finditalarm.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import cn.dalbenor.finditalarm.DalbenorAlarmApplication;
import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.activity.record_audio.Activity_recordAudio;
import cn.dalbenor.finditalarm.activity.record_video.Activity_recordVideo;
import cn.dalbenor.finditalarm.adpter.Adapter_tagList;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.utils.PermissionUtils;
import cn.dalbenor.finditalarm.utils.Settings;
import cn.dalbenor.finditalarm.utils.Utils;
import cn.dalbenor.finditalarm.widget.Dialog_Exit_Confirm;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;

import java.util.List;

public class Activity_tagList extends Activity_base implements View.OnClickListener, AdapterView.OnItemClickListener {
    ListView _lvDevices;
    Adapter_tagList _deviceListAdapter = null;
    Context mContext = this;
    Dialog_Exit_Confirm _dlgExit;
    int adapterTimeSinceLastRefresh;
    BroadcastReceiver _broadcastReceiver;
    RelativeLayout _rlSelfie;
    RelativeLayout _rlVideo;
    RelativeLayout _rlRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only run as the root of the task
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_tag_list);
        initView();

        // "UnknownMap" marks that no provider is stored; only then does the SIM check choose one,
        // so an earlier choice is kept.
        String map = Settings.get(Const.KEY_MAP_CHOOSE, "UnknownMap");
        if (map.equals("UnknownMap"))
            selectMapAutomaticallyBySimCard();
    }

    void selectMapAutomaticallyBySimCard() {
        boolean isChinaSimCard = Utils.isChinaSimCard(this);
        if (isChinaSimCard) {
            Settings.set(Const.KEY_MAP_CHOOSE, "GaodeMap");
        } else {
            Settings.set(Const.KEY_MAP_CHOOSE, "GoogleMap");
        }
    }

    void initView() {
        findViewById(R.id.rl_left).setOnClickListener(this);
        findViewById(R.id.rl_right).setOnClickListener(this);
        _rlSelfie = (RelativeLayout) findViewById(R.id.rl_tagList_selfie);
        _rlVideo = (RelativeLayout) findViewById(R.id.rl_tagList_recordVideo);
        _rlRecord = (RelativeLayout) findViewById(R.id.rl_tagList_recordAudio);
        _rlSelfie.setOnClickListener(this);
        _rlVideo.setOnClickListener(this);
        _rlRecord.setOnClickListener(this);

        List<DeviceInfo> devices = DBTable_MyTags.getAll();
        _lvDevices = (ListView) findViewById(R.id.lv_devices);
        _deviceListAdapter = new Adapter_tagList(devices, mContext);
        _lvDevices.setAdapter(_deviceListAdapter);
        _lvDevices.setOnItemClickListener(this);
    }

    String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Request code matched in onRequestPermissionsResult to recognise this location request.
     */
    static final int locationRequestCode = 53;

    @Override
    protected void onStart() {
        super.onStart();
        // Called on every start, so coming back to the screen checks the permissions again.
        PermissionUtils.checkAndRequestMorePermissions(this, locationPermissions, locationRequestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != _broadcastReceiver) {
            unregisterReceiver(_broadcastReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces the adapter's list with fresh database contents, so tags added or deleted on
        // other screens show up; notifyDataSetInvalidated makes the ListView rebuild its rows.
        _deviceListAdapter.mDeviceInfoList = DBTable_MyTags.getAll();
        _deviceListAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == locationRequestCode) {
            // Only the first permission, coarse location, decides which explanation to show.
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, locationPermissions[0]);
            // Only the first result is checked. An empty grantResults also reaches the else
            // branch, which marks every saved tag for connection.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // After a denial, a true rationale means the user can still be asked, so an
                // explanation is shown. False means the system will not ask again, so the user is
                // offered the permission settings.
                if (shouldShowRequestPermissionRationale) {

                    String msg = getString(R.string.need_set_permissions_main_hint);
                    String title = getString(R.string.location_permission_denied);
                    Utils.showMessageBox(this, msg, title, R.drawable.ic_warning);
                } else { // offer to open the permission settings
                    String message = getString(R.string.can_not_connect);
                    Utils.showSettingPermissionMessageBox(mContext, permissions, message);
                }
            } else {
                List<DeviceInfo> devices = DBTable_MyTags.getAll();
                for (DeviceInfo dev : devices) {
                    BT.setNeedConnect(dev._mac, true);
                }
            }
        }

    }

    @Override
    public void onTagConnectStatusChanged(String mac, TagConnectStatus oldStatus, TagConnectStatus newStatus) {
        super.onTagConnectStatusChanged(mac, oldStatus, newStatus);
        // Redraws only for MACs in the saved list; connection events from other tags are ignored.
        boolean isExist = DBTable_MyTags.exist(mac);
        if (isExist) {
            _deviceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each Back press replaces any open exit dialog with a new one; super.onKeyDown is not
        // called, and false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_dlgExit != null) {
                _dlgExit.dismiss();
                _dlgExit = null;
            }
            _dlgExit = new Dialog_Exit_Confirm(this, R.style.my_dialog, new Dialog_Exit_Confirm.OnDialogBtnClickListener() {
                @Override
                public void dialogExitClick() {
                    // Exit stops MainService through the application context, then ends the
                    // process with System.exit(0). Run-in-background only finishes this activity
                    // and leaves MainService alone.
                    DalbenorAlarmApplication app = DalbenorAlarmApplication.sharedInstance();
                    app.stopService(new Intent(app, MainService.class));
                    finish();
                    System.exit(0);
                }

                @Override
                public void dialogRunInBackgroundClick() {
                    finish();
                }
            });
            _dlgExit.setDialogWidth(Utils.getDialogWidth7_8(this));
            _dlgExit.show();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // One Intent per click; setFlags sets FLAG_ACTIVITY_SINGLE_TOP as the only flag for each
        // target screen.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.rl_left: {
                intent.setClass(mContext, Activity_about.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }
            case R.id.rl_right: {
                intent.setClass(mContext, Activity_addTag.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }
            case R.id.rl_tagList_selfie: {
                intent.setClass(mContext, Activity_takePhoto.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }
            case R.id.rl_tagList_recordVideo: {
                intent.setClass(mContext, Activity_recordVideo.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }
            case R.id.rl_tagList_recordAudio: {

                intent.setClass(mContext, Activity_recordAudio.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Any exception from the adapter cast or the lookup is ignored, so a bad tap does nothing.
        try {

            Adapter_tagList adapter = ((Adapter_tagList) parent.getAdapter());
            DeviceInfo dev = (DeviceInfo) adapter.getItem(pos);
            if (null != dev) {
                Intent intent = new Intent(mContext, Activity_tagDetail.class);
                // The MAC and name go under the same keys that Activity_settings reads in its
                // onCreate.
                intent.putExtra(Const.KEY_DEVICES_MAC, dev._mac);
                intent.putExtra(Const.KEY_DEVICES_NAME, dev._name);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        } catch (Exception e) {

        }
    }

}
