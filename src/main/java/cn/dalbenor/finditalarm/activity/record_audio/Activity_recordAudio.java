/*
 * Records microphone audio into the recorded-audio folder through the Util_mediaRecord instance,
 * toggled either by the record button or by a tag's alert message. Starting saves to <tick>.wav
 * and runs a one-second Timer whose presence is the recording flag and whose counts drive the
 * on-screen clock. Stopping cancels the timer, stops the recorder and renames the file so that the
 * stop time and the duration are encoded in its name, which Activity_audioList parses. The
 * MainService find-phone feature is switched off while this screen is in the foreground and
 * switched back on when it pauses.
 */
package cn.dalbenor.finditalarm.activity.record_audio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.activity.Activity_base;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.utils.PermissionUtils;
import cn.dalbenor.finditalarm.utils.Utils;
import cn.dalbenor.lib.PathHelper;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_recordAudio extends Activity_base implements View.OnClickListener {
    public Context mContext = this;
	Util_mediaRecord mExtAudioRecorder;
	Timer mTimer;
	int mMinute, mSecond;

	RelativeLayout rlBack, rlList;
	TextView tvTitle, tvTimer;
	ImageView ivRecord;
	
	String _tagMac, _tagName;
	long _tickWhenStartRecord = -1;

	Handler mHandler = new Handler(Looper.getMainLooper());
	
	
	String[] _recordAudioPermissions = {
			Manifest.permission.RECORD_AUDIO ,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			};
	final int PERMISSION_REQUEST_CODE_RECORD_AUDIO = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		PermissionUtils.checkAndRequestMorePermissions(this, _recordAudioPermissions, PERMISSION_REQUEST_CODE_RECORD_AUDIO);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		
		// Without the extras (opened from the tag list) _tagMac is null, and onTagData then accepts
		// the button of any saved tag.
		_tagMac = getIntent().hasExtra(Const.KEY_DEVICES_MAC) ? getIntent().getStringExtra(Const.KEY_DEVICES_MAC) : null;
		_tagName = getIntent().hasExtra(Const.KEY_DEVICES_NAME) ? getIntent().getStringExtra(Const.KEY_DEVICES_NAME) : "LOVE";
		
		initView();
		mExtAudioRecorder = Util_mediaRecord.getIntance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The service may not be running, so the instance is checked before use; onPause reverses
		// this.
		if(MainService.sharedInstance() != null) {
			MainService.sharedInstance().EnableFindPhone(false);
		}	
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(MainService.sharedInstance() != null) {
			MainService.sharedInstance().EnableFindPhone(true);
		}
	}
	
	void initView() {
		rlBack = (RelativeLayout)findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.record_audio_activity_title));
		tvTimer = (TextView) findViewById(R.id.tvTimer);
		ivRecord = (ImageView) findViewById(R.id.iv_record);
		ivRecord.setOnClickListener(this);
		rlList = (RelativeLayout)findViewById(R.id.rl_list);
		rlList.setOnClickListener(this);
		
	}

	boolean isRecording() {
		return mTimer != null;
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		switch (id) {
		case R.id.iv_record:
			if (isRecording()==false)
				startRecord();
			else
				stopRecord();

			// The icon follows the state after the toggle, read back through isRecording, not
			// which branch ran.
			if (isRecording()==true)
				ivRecord.setImageResource(R.drawable.btn_record_video_stop);
			else
				ivRecord.setImageResource(R.drawable.btn_record_video_start);
			break;
			
        case R.id.rl_back:
            finish();
            break;

        case R.id.rl_list:
        	startActivity(new Intent(mContext, Activity_audioList.class));
			break;
			
		default:
			break;
		}
	}

	void startRecord() {

		String recordDir = PathHelper.getRecordedAudioFolderPath();
		File file = new File(recordDir);
		if(!file.isDirectory()) {
			file.mkdirs();
		}

		// The same tick names the new file and is used by stopRecord to find it for renaming, so
		// it must not change between start and stop. For tick 12345 the file is 12345.wav.
		_tickWhenStartRecord = System.currentTimeMillis();
		startTimer();

		String filePath = recordDir + "/"
				+ _tickWhenStartRecord + ".wav";

		mExtAudioRecorder.start(filePath);
	}

	void stopRecord() {
		stopTimer();
		mExtAudioRecorder.stop();

		String strForFile = "" + _tickWhenStartRecord;
		// recordTime is taken when recording stops, not when it starts.
		String recordTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format( new Date(System.currentTimeMillis()));
		// Minutes and seconds are not zero-padded, so 1 min 5 s gives 1:5 and the final name is
		// 12345&&<stop time>@@1:5.wav.
		String timer = String.format("%d:%d", mMinute, mSecond);
		String newFilename = strForFile + "&&" + recordTime + "@@"+ timer + ".wav";

		Utils.renameFile(PathHelper.getRecordedAudioFolderPath(), _tickWhenStartRecord + ".wav", newFilename);
	}
	
	void startTimer() {
		mMinute = 0;
		mSecond = 0;
		mTimer = new Timer();
		tvTimer.setText("00:00");
		// The first tick runs at once, so the clock shows 00:01 right after start, and at 60
		// seconds it wraps to 01:00.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 当前录音所用时间
				mSecond++;
				if(mSecond == 60) {
					mSecond = 0;
					mMinute++;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						tvTimer.setText(String.format("%02d:%02d", 
								mMinute, 
								mSecond));
					}
				});
			}
		}, 0, 1000);
	}

	
	void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	protected void onDestroy() {
		stopRecord();
		super.onDestroy();
	}


	/**
	 * Time of the last tag alert that toggled recording. Because it starts at 0, the first alert
	 * always gets through.
	 */
	long _tmLastTagData = 0;

	@Override
	public void onTagData(String tagMac, byte[] data, String alarmStr) {
		super.onTagData(tagMac, data, alarmStr);
		// When a MAC was given, only that tag matches, compared ignoring case. In either case only
		// the Alert=True message counts.
		if((_tagMac == null ? DBTable_MyTags.exist(tagMac) : tagMac.equalsIgnoreCase(_tagMac)) && alarmStr.equals("Alert=True")) {
			// Alerts within 500 ms of the last accepted one are dropped. For example, alerts at T,
			// T+300 and T+600 ms toggle recording only at T and T+600.
			if (System.currentTimeMillis()-_tmLastTagData>500) {
				// performClick runs the same toggle as a tap on the record button.
				ivRecord.performClick();
				_tmLastTagData = System.currentTimeMillis();
			}
		}
	}
}
