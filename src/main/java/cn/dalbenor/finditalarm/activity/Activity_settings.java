/*
 * Edits the stored settings of one tag, identified by the MAC and name that arrive as intent
 * extras. onCreate reads the extras, binds the views, then reloadSettings copies the stored values
 * into them. The alarm-duration buttons and the range seek bar write straight back into the
 * DBTable_Settings row found by _tagMac, through onBnClick_AlarmTimeLen and the seek bar listener.
 * The delete and turn-off actions confirm through dialogs, act on the BT layer and the tag tables,
 * then close the screen two seconds later with result code 66. onTagData reacts to the tag's
 * "ParamSaveOK" and "ParamSaveFailed" replies.
 */
package cn.dalbenor.finditalarm.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.data.DeviceInfo;
import cn.dalbenor.finditalarm.data.DeviceSettingInfo;
import cn.dalbenor.finditalarm.db.DBTable_Lost;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.db.DBTable_Settings;
import cn.dalbenor.finditalarm.utils.GetDeviceSettingInfoUtils;
import cn.dalbenor.finditalarm.utils.Utils;
import cn.dalbenor.finditalarm.widget.Dialog_MessageBox;
import cn.dalbenor.finditalarm.widget.Dialog_selectRing;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;

import java.io.File;

public class Activity_settings extends Activity_base implements View.OnClickListener {
    Dialog_MessageBox _dlgDeleteTag;
    Dialog_MessageBox _dlgTurnOffTag;
    Button _bnAlertTimeLen_10seconds;
    Button _bnAlertTimeLen_2minuts;
    Button _bnAlertTimeLen_always;

    SeekBar _distanceBar;
    Dialog_selectRing _ringDlg;
    Context mContext = this;
    /**
     * Key for every DB lookup and BT call on this screen; stays empty when the intent carries no
     * MAC extra.
     */
    String _tagMac = "";
    String _tagName = "";
    TextView tv_ringing;
    RelativeLayout rl_ringing;
    TextView tv_scope_lost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        _tagMac = getIntent().hasExtra(Const.KEY_DEVICES_MAC) ? getIntent().getStringExtra(Const.KEY_DEVICES_MAC) : "";
        _tagName = getIntent().hasExtra(Const.KEY_DEVICES_NAME) ? getIntent().getStringExtra(Const.KEY_DEVICES_NAME) : "";
        // initView must run first, because reloadSettings writes into the buttons, bar and labels
        // that initView looks up.
        initView();
        reloadSettings();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    void initView() {
        tv_ringing = (TextView) findViewById(R.id.tv_ringing);
        rl_ringing = (RelativeLayout) findViewById(R.id.rl_ringing);
        rl_ringing.setOnClickListener(this);
        _bnAlertTimeLen_10seconds = (Button) findViewById(R.id.btn_alarm_time_ten_seconds);
        _bnAlertTimeLen_10seconds.setOnClickListener(this);
        _bnAlertTimeLen_always = (Button) findViewById(R.id.btn_alarm_always);
        _bnAlertTimeLen_always.setOnClickListener(this);
        _bnAlertTimeLen_2minuts = (Button) findViewById(R.id.btn_alarm_two_mintues);
        _bnAlertTimeLen_2minuts.setOnClickListener(this);

        tv_scope_lost = (TextView) findViewById(R.id.tv_scope_lost);
        _distanceBar = (SeekBar) findViewById(R.id.seekbar);
        // The bar runs from 0 to 15 meters, but onProgressChanged pushes anything below 2 back up,
        // so the usable range is 2 to 15.
        _distanceBar.setMax(15);
        _distanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The range is saved only when the finger is lifted, not on every step; with no
                // settings row for this MAC the change is dropped.
                int progress = seekBar.getProgress();
                DeviceSettingInfo deviceSettingInfo = DBTable_Settings.getFirst(_tagMac);
                if (null != deviceSettingInfo) {
                    deviceSettingInfo._presetRangeByMeter = progress;
                    DBTable_Settings.update(deviceSettingInfo);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label is set before the clamp. When progress is 1, setProgress(2) calls this
                // method again with 2, which rewrites the label to 2 meters.
                tv_scope_lost.setText(progress + mContext.getResources().getString(R.string.meter));
                // Keep the range at 2 meters or more
                if (progress < 2) {
                    seekBar.setProgress(2);
                }
            }
        });

        findViewById(R.id.rl_left).setOnClickListener(this);
        findViewById(R.id.rl_del_this_tag).setOnClickListener(this);
        findViewById(R.id.rl_turnoff_this_tag).setOnClickListener(this);
    }

    @Override
    public void onTagData(String mac, byte[] data, String commandType) {
        super.onTagData(mac, data, commandType);
        // The do/while(false) lets each matching branch break out, so at most one reply is
        // handled.
        do {
            if (commandType.equalsIgnoreCase("ParamSaveOK")) {
                Toast.makeText(this, "Parameters are saved in the tag.", Toast.LENGTH_SHORT).show();
                // On a successful save the tag is told to reboot and the screen closes; on failure
                // the screen stays open so the user can retry.
                BT.appendDataToSend(_tagMac, "Reboot");
                finish();
                break;
            }
            if (commandType.equalsIgnoreCase("ParamSaveFailed")) {
                Toast.makeText(this, "Failed to save, please try again !", Toast.LENGTH_SHORT).show();
                break;
            }
        } while (false);
    }

    void reloadSettings() {
        // Maps the stored seconds to a button: 10 selects ten seconds, 120 selects two minutes,
        // and any other value, for example -1 or 30, selects always.
        int alertTimeBySeconds = GetDeviceSettingInfoUtils.getAlertTimeSet(_tagMac);
        int selectedId = (10 == alertTimeBySeconds) ? R.id.btn_alarm_time_ten_seconds :
                (120 == alertTimeBySeconds) ? R.id.btn_alarm_two_mintues : R.id.btn_alarm_always;
        // This also writes the value back to the database, so an unmatched stored value such as 30
        // is saved as -1.
        onBnClick_AlarmTimeLen(selectedId);

        int presetDistanceByMeter = GetDeviceSettingInfoUtils.getPresetDistanceSet(_tagMac);
        tv_scope_lost.setText(presetDistanceByMeter + mContext.getResources().getString(R.string.meter));
        // setProgress runs the listener's onProgressChanged when the value changes, which can lift
        // a stored value under 2 to 2 on screen; nothing is saved here, since saving only happens
        // in onStopTrackingTouch.
        _distanceBar.setProgress(presetDistanceByMeter);

        String selectedRingName = GetDeviceSettingInfoUtils.getSelectedRingSet(_tagMac);
        tv_ringing.setText(selectedRingName);

    }


    /**
     * Resets all three buttons to their normal look, then highlights the one for resId and stores
     * -1 (always), 10 or 120 seconds. An unknown id leaves every button unselected and saves
     * nothing.
     */
    void onBnClick_AlarmTimeLen(int resId) {
        _bnAlertTimeLen_10seconds.setBackgroundResource(R.drawable.btn_alert_time_10s_normal);
        _bnAlertTimeLen_2minuts.setBackgroundResource(R.drawable.btn_alert_time_2min_normal);
        _bnAlertTimeLen_always.setBackgroundResource(R.drawable.btn_alert_time_always_normal);
        _bnAlertTimeLen_10seconds.setTextColor(mContext.getResources().getColor(R.color.color_000000));
        _bnAlertTimeLen_2minuts.setTextColor(mContext.getResources().getColor(R.color.color_000000));
        _bnAlertTimeLen_always.setTextColor(mContext.getResources().getColor(R.color.color_000000));
        DeviceSettingInfo deviceSettingInfo = DBTable_Settings.getFirst(_tagMac);
        switch (resId) {
            case R.id.btn_alarm_always:
                _bnAlertTimeLen_always.setBackgroundResource(R.drawable.btn_alert_time_always_selected);
                _bnAlertTimeLen_always.setTextColor(mContext.getResources().getColor(R.color.color_FFFFFF));
                if (null != deviceSettingInfo) {
                    deviceSettingInfo._alertTimeBySeconds = -1;
                    DBTable_Settings.update(deviceSettingInfo);
                }
                break;
            case R.id.btn_alarm_time_ten_seconds:
                _bnAlertTimeLen_10seconds.setBackgroundResource(R.drawable.btn_alert_time_10s_selected);
                _bnAlertTimeLen_10seconds.setTextColor(mContext.getResources().getColor(R.color.color_FFFFFF));
                if (null != deviceSettingInfo) {
                    deviceSettingInfo._alertTimeBySeconds = 10;
                    DBTable_Settings.update(deviceSettingInfo);
                }
                break;
            case R.id.btn_alarm_two_mintues:
                _bnAlertTimeLen_2minuts.setBackgroundResource(R.drawable.btn_alert_time_2min_selected);
                _bnAlertTimeLen_2minuts.setTextColor(mContext.getResources().getColor(R.color.color_FFFFFF));
                if (null != deviceSettingInfo) {
                    deviceSettingInfo._alertTimeBySeconds = 120;
                    DBTable_Settings.update(deviceSettingInfo);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Without a settings row for this MAC every click is ignored, the back area included.
        DeviceSettingInfo deviceSettingInfo = DBTable_Settings.getFirst(_tagMac);
        if (null == deviceSettingInfo) {
            return;
        }
        switch (v.getId()) {
            case R.id.rl_left: {
                finish();
                break;
            }

            case R.id.btn_alarm_time_ten_seconds: {
                onBnClick_AlarmTimeLen(R.id.btn_alarm_time_ten_seconds);
                break;
            }
            case R.id.btn_alarm_two_mintues: {
                onBnClick_AlarmTimeLen(R.id.btn_alarm_two_mintues);
                break;
            }
            case R.id.btn_alarm_always: {
                onBnClick_AlarmTimeLen(R.id.btn_alarm_always);
                break;
            }
            case R.id.rl_ringing: {
                showDlg_SelectRing();
                break;
            }
            case R.id.rl_del_this_tag: {
                showDlg_deleteThisTag();
                break;
            }
            case R.id.rl_turnoff_this_tag: {
                showDlg_turnOffThisTag();
                break;
            }
        }
    }

    /**
     * Any earlier ring dialog is dismissed first, so only one is open at a time.
     */
    private void showDlg_SelectRing() {
        if (null != _ringDlg) {
            _ringDlg.dismiss();
            _ringDlg = null;
        }
        _ringDlg = new Dialog_selectRing(mContext, R.style.public_dialog_style, _tagMac);
        // Passes the ring-name label to the dialog along with the MAC.
        _ringDlg.set_tvRingName(tv_ringing);
        // The cast holds because mContext is this activity.
        Activity ac = (Activity) mContext;
        _ringDlg.settingDialogPostion(ac);
        _ringDlg.show();
    }

    void showDlg_deleteThisTag() {
        String msg = String.format(getString(R.string.delete_this_tag_confirm_dialog_title), _tagName);
        if (null != _dlgDeleteTag) {
            _dlgDeleteTag.dismiss();
            _dlgDeleteTag = null;
        }
        // On OK the tag stops reconnecting, is removed from BT and is deleted from MyTags. When
        // the dialog's checkbox is ticked, its lost records, its settings row and its cropped
        // photo <CropPhoto dir>/<mac>.jpg are removed as well.
        _dlgDeleteTag = new Dialog_MessageBox(this, new Dialog_MessageBox.OnDialogOKClickListener() {
            @Override
            public void dialogCloseListener(boolean isDeleteTagData) {
                BT.setNeedConnect(_tagMac, false);
                BT.removeTag(_tagMac);
                DBTable_MyTags.delete(_tagMac);
                if (isDeleteTagData) {
                    DBTable_Lost.delete(_tagMac);
                    DBTable_Settings.delete(_tagMac);
                    try {
                        String mUrl = Utils.getFilePath(Activity_settings.this, "CropPhoto") + "/" + _tagMac + ".jpg";
                        File file = new File(mUrl);
                        if (file.exists()) {
                            if (file.isFile()) {
                                file.delete();
                            }
                        }
                    } catch (Exception e) {
                    }

                }
                String info = String.format(getString(R.string.tag_is_deleted), _tagName);
                Utils.showToast(mContext, info);
                // The two-second delay leaves the toast visible; setResult(66) is then returned to
                // an activity that started this one for a result.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setResult(66);
                        finish();
                    }
                }, 2000);
            }
        }, R.style.my_dialog);
        _dlgDeleteTag.setDialogWidth(Utils.getDialogWidth7_8(this));
        _dlgDeleteTag.ShowCheckBoxToDeleteData(true);
        _dlgDeleteTag.setShowMsg(getString(R.string.settings_delete_this_tag), msg);
        _dlgDeleteTag.setMessageBoxIcon(R.drawable.ic_warning);
        _dlgDeleteTag.show();
    }

    void showDlg_turnOffThisTag() {
        String msg = String.format(getString(R.string.turnoff_this_tag_confirm_dialog_title), _tagName);
        Tag tag = BT.getTag(_tagMac);
        // Connecting and connected states both count; only a missing tag or Disconnected blocks
        // turning it off.
        boolean isConnected = ((null != tag) && (tag.getConnectStatus() != TagConnectStatus.Disconnected));
        if (!isConnected) {
            Utils.showToast(this, getString(R.string.tag_not_connected));
            return;
        }
        if (null != _dlgTurnOffTag) {
            _dlgTurnOffTag.dismiss();
            _dlgTurnOffTag = null;
        }
        _dlgTurnOffTag = new Dialog_MessageBox(this, new Dialog_MessageBox.OnDialogOKClickListener() {
            @Override
            public void dialogCloseListener(boolean isDeleteTagData) {
                // Sends "Sleep" to the tag, then waits 500 ms on the current thread before showing
                // the notice and scheduling the two-second close.
                BT.appendDataToSend(_tagMac, "Sleep");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Utils.showToast(mContext, getString(R.string.have_turned_off_tag_notice));
                DeviceInfo deviceInfo = DBTable_MyTags.getFirst(_tagMac);
                if (null != deviceInfo) {
                    DBTable_MyTags.update(deviceInfo);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setResult(66);
                        finish();
                    }
                }, 2000);
            }
        }, R.style.my_dialog);
        _dlgTurnOffTag.setDialogWidth(Utils.getDialogWidth7_8(this));
        _dlgTurnOffTag.setShowMsg(getString(R.string.turnoff_main_msg), msg);
        _dlgTurnOffTag.setMessageBoxIcon(R.drawable.ic_warning);
        _dlgTurnOffTag.show();
    }
}
