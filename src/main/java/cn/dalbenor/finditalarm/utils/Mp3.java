package cn.dalbenor.finditalarm.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Static player shared by all callers; only one ring plays at a time, and init must run before any
 * play call.
 */
public class Mp3 {

	private static MediaPlayer  mMediaPlayer;
	private static Context mContext;
	private static Handler _handler= new Handler(Looper.getMainLooper());

	public static void init(Context context)
	{
		mContext = context;
	}
	// playRing: 初始化 MediaPlayer 对象，指定铃声文件
	// delayTimeInMilliSeconds 0: 关闭时长限制
	// delayTimeInMilliSeconds x(x>0) : 播放x毫秒后关闭
	// loopPlay
	//	true : 循环播放，直到退出
	//	false : 只播放一次
	public static void playRing(String ringName, long delayTimeInMilliSeconds, boolean loopPlay)
	{
		int resId = Utils.getRingResId(ringName);
		Mp3.play(resId, delayTimeInMilliSeconds, loopPlay);
	}
	public static void playRing(String ringName, boolean loopPlay)
	{
		int resId = Utils.getRingResId(ringName);
		Mp3.play(resId, loopPlay);
	}

	public static void play(int resid, boolean loopPlay) {
		// Stops any current ring first so a new ring never overlaps an old player.
		stop();
		try {
			mMediaPlayer = new MediaPlayer();
			Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + resid);
			mMediaPlayer.setDataSource(mContext, uri);
			mMediaPlayer.prepare();
			mMediaPlayer.setLooping(loopPlay);// 是否循环播放
			mMediaPlayer.start();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void play(int resid, long delayTimeInMilliSeconds, boolean loopPlay) {
		play(resid, loopPlay);
		// A delay of 0 or less means no time limit; the ring ends only on stop or, if not looping,
		// at its end.
		if(delayTimeInMilliSeconds>0)	{
			_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					stop();
				}
			}, delayTimeInMilliSeconds );
		}
	}

	public static void stop(){
		_handler.removeCallbacksAndMessages(null); // a stopped ring's time limit must not cut the next one
		if (Mp3.mMediaPlayer != null)
		{
			try {
				// reset throws if the player is in an illegal state; the player is released and
				// the reference cleared either way so the next play starts fresh.
				Mp3.mMediaPlayer.reset();
			}
			catch (IllegalStateException err) {
				err.printStackTrace();
			}
			Mp3.mMediaPlayer.release();
			Mp3.mMediaPlayer = null;
		}
	}

}
