package cn.dalbenor.finditalarm.activity.record_video;

import android.Manifest;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.activity.Activity_base;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.utils.PermissionUtils;
import cn.dalbenor.finditalarm.utils.Utils;
import cn.dalbenor.lib.PathHelper;

import java.io.IOException;

/**
 * Records a video with the back camera into the video folder. The on-screen button and the tag's
 * button start and stop the recording; the elapsed time is shown meanwhile.
 */
public class Activity_recordVideo extends Activity_base implements SurfaceHolder.Callback, View.OnClickListener
{
	SurfaceHolder _surfaceHolder;
	Camera _camera;
	boolean _isSurfaceCreated=false;
	MediaRecorder _mediaRecorder;
	Button _bnRecordVideo;
	TextView _tvTime;
	int _seconds;
	Handler _handler = new Handler(Looper.getMainLooper());

	String[] _videoPermissions = new String[]{
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
	};

	final int PERMISSION_REQUEST_CODE_VIDEO = 100;

	// null when opened without a tag: then the button of any saved tag starts and stops recording.
	String _tagMac;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// This only opens the prompt. The camera is opened later, by surfaceCreated or, once the
		// prompt is answered, by onResume.
		PermissionUtils.checkAndRequestMorePermissions(this, _videoPermissions, PERMISSION_REQUEST_CODE_VIDEO);
		super.onCreate(savedInstanceState);
		_tagMac = getIntent().getStringExtra(Const.KEY_DEVICES_MAC);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_camera);
		initView();
	}

	/**
	 * Find-phone is disabled while the video screen is shown
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// The tag's button drives recording on this screen, so it must not also ring the phone.
		if(MainService.sharedInstance()!=null)
			MainService.sharedInstance().EnableFindPhone(false);
		// The camera released in onPause is opened again while the surface is still there (the
		// screen was only covered, e.g. by the permission prompt); a new surface opens it in
		// surfaceCreated.
		if(_isSurfaceCreated && _camera==null && !startPreview())
		{
			Utils.showToast(this, getResources().getString(R.string.camera_is_occupied));
			finish();
		}
	}

	/**
	 * Find-phone is turned back on; a running recording is ended and the camera released.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if(MainService.sharedInstance()!=null)
			MainService.sharedInstance().EnableFindPhone(true);

		// Recording ends before the camera is released, because the recorder holds the camera
		// while it records.
		stopRecord();
		stopPreview();
	}

	void initView()
	{
		findViewById(R.id.iv_back).setOnClickListener(this);
		// Switching camera, flash and taking photos belong to the selfie screen.
		findViewById(R.id.iv_selectCamera).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_selectFlashLight).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_takePhoto).setVisibility(View.INVISIBLE);

		SurfaceView svCameraPreview = (SurfaceView) findViewById(R.id.surfaceView);
		_surfaceHolder = svCameraPreview.getHolder();
		_surfaceHolder.addCallback(this);
		_surfaceHolder.setKeepScreenOn(true);

		_bnRecordVideo = (Button) findViewById(R.id.btn_recordVideo);
		_bnRecordVideo.setBackgroundResource(R.drawable.btn_record_video_start);
		_bnRecordVideo.setOnClickListener(this);
		_tvTime = (TextView) findViewById(R.id.tv_time);
		_tvTime.setText("00:00");
	}

	boolean startPreview()
	{
		try
		{
			// Opens the first back-facing camera; null when there is none.
			_camera = Camera.open();
			// Turns the preview 90 degrees for the portrait screen. setOrientationHint(90) in
			// startRecord matches this for the file.
			_camera.setDisplayOrientation(90);
			_camera.setPreviewDisplay(_surfaceHolder);
			_camera.startPreview();
		} catch (Exception e)
		{
			// Releases a camera that was opened before the failure. If Camera.open gave null, the
			// call on it throws and also lands here.
			stopPreview();
			return false;
		}
		return true;
	}

	void stopPreview()
	{
		if(_camera!=null)
		{
			_camera.stopPreview();
			_camera.release();
			_camera=null;
		}
	}

	public void surfaceCreated(SurfaceHolder surfaceholder)
	{
		_surfaceHolder=surfaceholder;
		_isSurfaceCreated=true;
		// The prompt from onCreate is still open: onResume opens the camera once it is answered.
		if(!PermissionUtils.checkPermission(this, Manifest.permission.CAMERA))
			return;
		if(!startPreview())
		{
			Utils.showToast(this, getResources().getString(R.string.camera_is_occupied));
			finish();
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
	{
		_surfaceHolder=surfaceholder;
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder)
	{
		// Recorder and camera draw into this surface, so both are released before it goes away.
		stopRecord();
		stopPreview();
		_isSurfaceCreated=false;
	}

	boolean isRecording()
	{
		// A recorder exists only between a successful startRecord and stopRecord. A failed start
		// releases it at once.
		return _mediaRecorder!=null;
	}

	void startRecord()
	{
		// The file is named by the start time in milliseconds, so each recording gets a new file.
		String path = PathHelper.getRecordedVideoFolderPath() + "/" + System.currentTimeMillis() + ".mp4";
		try
		{
			// The recorder takes the camera over while recording; stopRecord gives it back.
			_camera.unlock();
			_mediaRecorder = new MediaRecorder();
			_mediaRecorder.setCamera(_camera);
			// Both sources are set before setProfile, which needs them to choose the format and
			// encoders.
			_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			_mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			_mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
			_mediaRecorder.setOrientationHint(90);
			_mediaRecorder.setOutputFile(path);
			_mediaRecorder.setPreviewDisplay(_surfaceHolder.getSurface());
			_mediaRecorder.prepare();
			_mediaRecorder.start();
		} catch (IOException | RuntimeException e)
		{
			Log.d("DalbenorLog", "Activity_recordVideo: start recording failed: " + e);
			// Frees a half-built recorder and locks the camera back, so the preview keeps working.
			releaseRecorder();
			return;
		}
		Log.d("DalbenorLog", "Activity_recordVideo: recording " + path);
		// The timer runs only after a successful start.
		_seconds = 0;
		_tvTime.setText("00:00");
		_handler.postDelayed(_tick, 1000);
		_bnRecordVideo.setBackgroundResource(R.drawable.btn_record_video_stop);
	}

	void stopRecord()
	{
		if(!isRecording())
			return;
		// Removed first, so the shown time stops together with the recording.
		_handler.removeCallbacks(_tick);
		try
		{
			_mediaRecorder.stop();
		} catch (RuntimeException e)
		{
			// Thrown when no frame was recorded yet, e.g. stopped right after starting.
			Log.d("DalbenorLog", "Activity_recordVideo: stop recording failed: " + e);
		}
		// Runs whether or not stop succeeded, so the camera always comes back to the preview.
		releaseRecorder();
		_bnRecordVideo.setBackgroundResource(R.drawable.btn_record_video_start);
	}

	void releaseRecorder()
	{
		if(_mediaRecorder!=null)
		{
			_mediaRecorder.release();
			_mediaRecorder=null;
		}
		if(_camera!=null)
			_camera.lock();
	}

	// Shows the elapsed recording time as mm:ss, once a second.
	Runnable _tick = new Runnable()
	{
		@Override
		public void run()
		{
			_seconds++;
			// For example, 125 seconds shows 02:05.
			_tvTime.setText(String.format("%02d:%02d", _seconds / 60, _seconds % 60));
			// Reposts itself until stopRecord removes it.
			_handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.btn_recordVideo:
				if(isRecording())
					stopRecord();
				else
					startRecord();
				break;
			case R.id.iv_back:
				finish();
				break;
			default:
				break;
		}
	}

	long _tmLastTagData=0;
	@Override
	public void onTagData(String macAddr, byte[] rawData, String text)
	{
		super.onTagData(macAddr, rawData, text);
		// With a tag given, only that tag's button counts, and its address is compared ignoring
		// case.
		boolean isMyTag = _tagMac==null ? DBTable_MyTags.exist(macAddr) : macAddr.equalsIgnoreCase(_tagMac);
		if(isMyTag && text.equals("Alert=True"))
		{
			// Alerts within 500 ms of the last accepted one are dropped, so one press of the tag's
			// button toggles the recording only once.
			long tm=System.currentTimeMillis();
			if(tm-_tmLastTagData>500)
			{
				// Goes through onClick, so the tag's button and the screen button take the same
				// path.
				_bnRecordVideo.performClick();
				// Only an accepted press moves the window, so a steady stream of alerts toggles at
				// most once every 500 ms.
				_tmLastTagData=System.currentTimeMillis();
			}
		}
	}
}
