/*
 * Queues alarm alerts per tag (the `mac` string) and plays them out on a 100 ms fixed-rate timer.
 * On each tick, `run` may post the head of the dialog queue to the main thread for display, start
 * the next queued ring-and-vibrate task, or stop a sound whose time has run out. `appendAlert`
 * feeds both queues and replaces earlier entries for the same tag, while the timer thread and the
 * dialog's OK handler consume and clear them. `init` must run before anything else, since it sets
 * the context, vibrator and starting state and starts the timer with no initial delay. The lock on
 * this object guards the queues, and dialogs are built on the main looper.
 */
package cn.dalbenor.finditalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;

import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.data.DeviceSettingInfo;
import cn.dalbenor.finditalarm.db.DBTable_Settings;
import cn.dalbenor.finditalarm.utils.Mp3;
import cn.dalbenor.finditalarm.utils.Settings;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AlertThread
  extends TimerTask
{
  /**
   * Tick period used for both scheduling and elapsed-time arithmetic in `run`;
   * `scheduleAtFixedRate` reads it once in `init`, so changing it later would make computed
   * elapsed times disagree with the real period.
   */
  protected static long TIMER_INTERVAL_MS = 100L;
  protected Context _context;
  protected AlertSoundTask _currentSoundTask;
  protected AlertDialogTask _currentDialogTask;
  protected Timer _timer;
  /**
   * Ticks counted since the last real state change; `SetState` zeroes it, so in
   * `PlayingAlertSound` it measures how long the current sound has run.
   */
  protected long _timerCount = 0L;
  // Both queues are used by the timer thread and the main thread, always under this object's lock.
  protected ArrayList<AlertSoundTask> _alertSoundTasks = new ArrayList<>();
  protected ArrayList<AlertDialogTask> _alertDialogTasks = new ArrayList<>();
  /**
   * True from the moment a dialog is put up on the main thread until it is closed; while true,
   * `run` posts no further show attempts.
   */
  protected boolean _isShowingDialog = false;
  protected State _state;
  protected AlertDialog _dlg;
  Vibrator _vibrator;
  
  public void init(Context context)
  {
    // Repeated calls are ignored, and they must be, because scheduling the same `TimerTask` a
    // second time throws `IllegalStateException`.
    if (this._timer != null) {
      return;
    }
    this._context = context;
    this._timer = new Timer();
    this._timer.scheduleAtFixedRate(this, 0L, TIMER_INTERVAL_MS);
    this._state = State.NotPlayingAlertSound;
    this._vibrator = ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE));
  }
  
  /**
   * Checks the dialog on screen first, then searches the queue from the newest entry back, so the
   * most recent message for the tag wins; returns null when the tag has none. Called only from
   * `appendAlert`, which holds the lock.
   */
  AlertDialogTask getLatestDialogTaskForTag(String mac)
  {
    AlertDialogTask dialogTask = this._currentDialogTask;
    if ((dialogTask != null) && (dialogTask._mac != null) && (this._currentDialogTask._mac.equalsIgnoreCase(mac))) {
      return this._currentDialogTask;
    }
    for (int i = this._alertDialogTasks.size() - 1; i >= 0; i--)
    {
      dialogTask = this._alertDialogTasks.get(i);
      if (dialogTask._mac.equalsIgnoreCase(mac)) {
        return dialogTask;
      }
    }
    return null;
  }
  
  /**
   * Unless forced, an alert whose message equals (ignoring case) the latest one for the same tag
   * is dropped, so repeated reports of one event do not restart the alarm. Otherwise all queued
   * entries for this tag are removed and at most one dialog task and one sound task are added. For
   * example, with mac A showing "lost" on screen, a forced repeat adds only a sound task, while
   * "found" for A queues both.
   */
  public synchronized void appendAlert(String mac, String msg, int timeLengthSec, boolean forceAlert)
  {
    if (!forceAlert)
    {
      AlertDialogTask latestDialogTask = getLatestDialogTaskForTag(mac);
      if ((latestDialogTask != null) && (latestDialogTask._msg != null) && (latestDialogTask._msg.equalsIgnoreCase(msg))) {
        return;
      }
    }
    for (int j = 0; j < this._alertSoundTasks.size(); j++) {
      if (this._alertSoundTasks.get(j)._mac.equalsIgnoreCase(mac))
      {
        this._alertSoundTasks.remove(j);
        j--;
      }
    }
    for (int i = 0; i < this._alertDialogTasks.size(); i++) {
      if (this._alertDialogTasks.get(i)._mac.equalsIgnoreCase(mac))
      {
        this._alertDialogTasks.remove(i);
        i--;
      }
    }
    // No new dialog is queued when the identical one is already on screen.
    if ((this._currentDialogTask == null) || (!this._currentDialogTask.equals(mac, msg))) {
      this._alertDialogTasks.add(new AlertDialogTask(mac, msg));
    }
    // `forceAlert` restarts the sound even when the dialog text is unchanged.
    if ((this._currentDialogTask == null) || (!this._currentDialogTask.equals(mac, msg)) || (forceAlert)) {
      this._alertSoundTasks.add(new AlertSoundTask(mac, timeLengthSec));
    }
  }
  
  /**
   * Drops every queued alert for all tags, then closes the dialog and silences the current alarm.
   */
  synchronized void clearAlert()
  {
    if (this._alertDialogTasks != null) {
      this._alertDialogTasks.clear();
    }
    if (this._alertSoundTasks != null) {
      this._alertSoundTasks.clear();
    }
    closeDialogIfExist();
    stopAlarmSoundVibrateIfPlaying();
  }
  
  /**
   * Returns true only when it took a task off the queue and started it; returns false when a sound
   * is still active or nothing is queued. The ring comes from the tag's saved settings, falling
   * back to `Const.RingDefault`. `Const.RingMute` skips playback, but vibration still follows the
   * vibrate setting, which defaults to on. Play length is the task's seconds times 1000, so 30 s
   * becomes 30000 ms.
   */
  protected boolean startNextPendingAlarmSoundVibrateIfNotPlaying()
  {
    if (this._currentSoundTask != null) {
      return false;
    }
    if (this._alertSoundTasks.size() > 0)
    {
      this._currentSoundTask = this._alertSoundTasks.get(0);
      this._alertSoundTasks.remove(this._currentSoundTask);
      String ring = Const.RingDefault;
      DeviceSettingInfo settingInfo = DBTable_Settings.getFirst(this._currentSoundTask._mac);
      if (settingInfo != null) {
        ring = settingInfo._alertSound;
      }
      if (!ring.equals(Const.RingMute)) {
        Mp3.playRing(ring, this._currentSoundTask._timeLength_sec * 1000, true);
      }
      if (Settings.get(Const.KEY_VIBRATE, true))
      {
        // vibration pattern repeats from index 10 until cancelled
        long[] pattern = { 0L, 300L, 300L, 300L, 300L, 600L, 600L, 300L, 300L, 300L, 300L, 600L, 600L, 300L, 300L, 300L, 300L, 600L, 600L, 300L, 300L, 300L, 300L, 600L, 600L };
        // This repeating pattern is ended only by the `cancel` call in
        // `stopAlarmSoundVibrateIfPlaying`.
        this._vibrator.vibrate(pattern, 10);
      }
      return true;
    }
    return false;
  }
  
  /**
   * Sets `_state` directly rather than through `SetState`, so `_timerCount` is not reset here; it
   * is zeroed when the next sound starts and `SetState` switches to `PlayingAlertSound`.
   */
  public void stopAlarmSoundVibrateIfPlaying()
  {
    Mp3.stop();
    this._vibrator.cancel();
    this._currentSoundTask = null;
    this._state = State.NotPlayingAlertSound;
  }
  
  /**
   * Only an actual change resets the tick counter; setting the current state again keeps elapsed
   * time running.
   */
  protected void SetState(State state)
  {
    if (state == this._state) {
      return;
    }
    this._state = state;
    this._timerCount = 0L;
  }
  
  /**
   * Dismiss is skipped when the dialog has no attached window, but the references are dropped
   * either way so the next queued dialog can be shown.
   */
  public void closeDialogIfExist()
  {
    if (this._dlg != null)
    {
      if ((this._dlg.getWindow() != null) && (this._dlg.getWindow().getWindowManager() != null)) {
        this._dlg.dismiss();
      }
      this._dlg = null;
      this._currentDialogTask = null;
    }
    this._isShowingDialog = false;
  }
  
  /**
   * Only the head of the queue is tried, and only while no dialog task is current; the task leaves
   * the queue only when the main thread actually shows it.
   */
  public synchronized void showNextPendingAlertDialogIfNoDialogIsShownAndAppIsInForeground()
  {
    if ((this._currentDialogTask == null) && (this._alertDialogTasks.size() > 0)) {
      showAlertDialogIfAppIsInForeground(this._alertDialogTasks.get(0));
    }
  }
  
  protected void showAlertDialogIfAppIsInForeground(final AlertDialogTask dlgTask)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      public void run()
      {
        Activity activity = ActivityMgr.getInstance().currentActivity();
        // With no current activity, the task stays queued and is tried again on a later tick.
        // A dialog already shown by an earlier post (ticks post every 100 ms) is not shown again.
        if ((activity == null) || (AlertThread.this._currentDialogTask != null)) {
          return;
        }
        AlertThread.this._isShowingDialog = true;
        synchronized (AlertThread.this) {
          // Removed under the lock because `appendAlert` and the timer thread change the same
          // list.
          AlertThread.this._alertDialogTasks.remove(dlgTask);
        }
        AlertThread.this._currentDialogTask = dlgTask;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // Acknowledging one dialog clears every pending alert, not just this tag's.
            AlertThread.this.clearAlert();
            AlertThread.this._isShowingDialog = false;
            AlertThread.this._currentDialogTask = null;
            AlertThread.this.SetState(AlertThread.State.NotPlayingAlertSound);
          }
        };
        // Not cancelable, so back presses and outside taps cannot close it; the OK button is the
        // user's way to end the alert.
        AlertThread.this._dlg = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_info).setTitle(dlgTask._msg).setMessage(AlertThread.this._context.getString(R.string.alert_stopAlarm_body)).setPositiveButton(AlertThread.this._context.getString(R.string.ok), okListener).setCancelable(false).create();
        AlertThread.this._dlg.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
          {
            // swallow the search key
            return keyCode == KeyEvent.KEYCODE_SEARCH;
          }
        });
        AlertThread.this._dlg.show();
      }
    });
  }
  
  /**
   * Each tick makes at most one state transition, and the early returns skip the counter increment
   * so a fresh state starts counting from zero.
   */
  public synchronized void run()
  {
    // Elapsed time since the last state change, in milliseconds. For example, 50 ticks × 100 ms
    // gives 5000 ms, which ends a 5 s sound task. A negative length ("always") never ends by time.
    long elapsedMs = this._timerCount * TIMER_INTERVAL_MS;
    if (!this._isShowingDialog) {
      showNextPendingAlertDialogIfNoDialogIsShownAndAppIsInForeground();
    }
    if (this._state == State.NotPlayingAlertSound)
    {
      if (startNextPendingAlarmSoundVibrateIfNotPlaying()) {
        SetState(State.PlayingAlertSound);
        return;
      }
    }
    else if ((this._state == State.PlayingAlertSound) && 
      (this._currentSoundTask != null) && (this._currentSoundTask._timeLength_sec >= 0) &&
      (elapsedMs >= 1000 * this._currentSoundTask._timeLength_sec))
    {
      stopAlarmSoundVibrateIfPlaying();
      SetState(State.NotPlayingAlertSound);
      return;
    }
    this._timerCount += 1L;
  }
  
  /**
   * Sound job for one tag, with a length in seconds; for a negative length, `run` never ends it by
   * time.
   */
  class AlertSoundTask
  {
    String _mac;
    int _timeLength_sec;
    
    public AlertSoundTask(String mac, int timeLengthSec)
    {
      this._mac = mac;
      this._timeLength_sec = timeLengthSec;
    }
    
    /**
     * Tags are compared ignoring case, and the lengths must match exactly.
     */
    public boolean equals(AlertSoundTask other)
    {
      if (other == null) {
        return false;
      }
      if ((this._mac == null) && (other._mac != null)) {
        return false;
      }
      return (this._mac.equalsIgnoreCase(other._mac)) && (this._timeLength_sec == other._timeLength_sec);
    }
    
    public boolean equals(String mac, String msg)
    {
      return equals(new AlertDialogTask(mac, msg));
    }
  }
  
  /**
   * Dialog job for one tag; `_msg` becomes the dialog's title.
   */
  class AlertDialogTask
  {
    String _mac;
    String _msg;
    
    public AlertDialogTask(String mac, String msg)
    {
      this._mac = mac;
      this._msg = msg;
    }
    
    /**
     * Both tag and message compare ignoring case, so "Lost" and "lost" count as the same alert.
     */
    public boolean equals(AlertDialogTask other)
    {
      if (other == null) {
        return false;
      }
      if ((this._mac == null) && (other._mac != null)) {
        return false;
      }
      if ((this._msg == null) && (other._msg != null)) {
        return false;
      }
      return (this._mac.equalsIgnoreCase(other._mac)) && (this._msg.equalsIgnoreCase(other._msg));
    }
    
    public boolean equals(String mac, String msg)
    {
      return equals(new AlertDialogTask(mac, msg));
    }
  }
  
  /**
   * `PlayingAlertSound` lasts from the start of a sound until its time runs out.
   */
  enum State
  {
    NotPlayingAlertSound,  PlayingAlertSound;
  }
}
