/*
 * Static wrapper over the system AudioManager; init must run first to fetch the service that
 * setMusicVolume then uses to scale a fraction onto the music stream's range.
 */
package cn.dalbenor.lib;

import android.content.Context;
import android.media.AudioManager;

public class AudioMgr {
    static AudioManager _mgr;
    static Context      _context;

    public static void init(Context context) {
        _context = context;
        _mgr     = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void setMusicVolume(double percent) { 
        int maxVolume    = _mgr.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
        // The cast truncates: a maximum of 15 and a percent of 0.5 give volume 7.
        int currentVol   = (int) (maxVolume * percent);
        _mgr.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, AudioManager.FLAG_ALLOW_RINGER_MODES);
    }
}
