package cn.dalbenor.finditalarm;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's live activities in creation order and how many of them are resumed, so code
 * outside the screens (AlertThread) can find the one in the foreground.
 */
public class ActivityMgr {
    private static ActivityMgr _instance = null;
    private List<Activity> _activities = new ArrayList<Activity>();
    private int _activeCount = 0;

    public static ActivityMgr getInstance() {
        if (_instance == null) {
            _instance = new ActivityMgr();
        }
        return _instance;
    }

    public void addActivity(Activity activity) {
        _activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        _activities.remove(activity);
    }

    // +1 on resume, -1 on pause
    public void changeActivityActiveCount(int change) {
        _activeCount += change;
    }

    /**
     * The newest live activity while at least one activity is resumed, else null (the app is in
     * the background).
     */
    public Activity currentActivity() {
        // A count of zero or less means no screen is resumed, so null comes back even while
        // activities are still alive.
        if (_activeCount <= 0) {
            return null;
        }
        // Walks from the newest entry back and skips activities that are finishing but have not
        // yet been removed.
        for (int i = _activities.size() - 1; i >= 0; i--) {
            Activity activity = _activities.get(i);
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }
}
