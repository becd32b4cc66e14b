/*
 * Plays one recorded file whose path arrives as the recordFilePath intent extra, and starts
 * playback by itself by simulating a tap on the play button when that path is non-empty. A
 * MediaPlayer and a one-second Timer run together, and the timer's presence serves as the playing
 * flag. The timer counts elapsed minutes and seconds on its own thread and posts each display
 * update to the main thread. stopPlay tears both down on completion, on a second tap, or when the
 * activity is destroyed.
 */
package cn.dalbenor.finditalarm.activity.record_audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.activity.Activity_base;

import java.util.Timer;
import java.util.TimerTask;

public class Activity_audioPlay extends Activity_base implements View.OnClickListener {
    public Context mContext = this;
	MediaPlayer mMediaPlayer;
	Timer mTimer;
	int mMinute, mSecond;

	RelativeLayout rlBack;
	TextView tvTitle, tvTimer;
	ImageView ivPlay;
	
	String _mediafilePath;

	Handler mHandler = new Handler(Looper.getMainLooper());
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		
		initView();
		if(getIntent().hasExtra("recordFilePath")) {
			_mediafilePath = getIntent().getStringExtra("recordFilePath");
			if(!_mediafilePath.equals("")) {
				// performClick goes through onClick, and since mTimer is still null here it takes
				// the start branch.
				ivPlay.performClick();
			}
		}
		
	}
	
	void initView() {
		rlBack = (RelativeLayout)findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.play_audio_play));
		tvTimer = (TextView) findViewById(R.id.tvTimer);
		ivPlay = (ImageView) findViewById(R.id.iv_record);
		ivPlay.setOnClickListener(this);
		
		ivPlay.setVisibility(View.INVISIBLE);
		findViewById(R.id.rl_list).setVisibility(View.INVISIBLE);
	}

	boolean isPlaying() {
		return mTimer != null;
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		switch (id) {
		case R.id.iv_record:
			if (isPlaying()==false) {
				startPlay(_mediafilePath);
			}
			else {
	            stopPlay();
			}
			break;
			
        case R.id.rl_back:
            finish();
            break;

		default:
			break;
		}
	}

	void startPlay(String filePath) {
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(filePath);
			
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The completion callback posts stopPlay to the main looper so the timer, the
					// player and the button image are changed on the UI thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							stopPlay();
						}	
					});
				}
			});
			
			// prepare blocks until the file is ready. If it or setDataSource throws, startTimer is
			// never reached and isPlaying stays false.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			startTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void stopPlay() {
		if (mMediaPlayer != null) {
			try {
				// Cancelling the timer nulls mTimer, so isPlaying reports false from this point
				// on.
				stopTimer();
				mMediaPlayer.release();
				mMediaPlayer = null;
				ivPlay.setImageResource(R.drawable.btn_record_video_start);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	void startTimer() {
		mMinute = 0;
		mSecond = 0;
		mTimer = new Timer();
		tvTimer.setText("00:00");
		// With no initial delay the first tick runs at once, so 00:00 is replaced by 00:01 almost
		// immediately. After the 60th tick mSecond wraps to 0 and the display reads 01:00.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 当前播放所用时间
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
						ivPlay.setImageResource(R.drawable.btn_record_video_start);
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
		stopPlay();
		super.onDestroy();
	}
}
