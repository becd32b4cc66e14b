package cn.dalbenor.finditalarm;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import cn.dalbenor.finditalarm.activity.Activity_tagList;

/**
 * Starts the app on Robolectric the way Android does: Robolectric has already created
 * DalbenorAlarmApplication, whose onCreate asked for MainService; this creates that service from the
 * recorded intent, then opens the launcher screen.
 */
public final class AppStart
{
    /**
     * Only static helpers, so no instances.
     */
    private AppStart() {}

    public static ServiceController<MainService> startMainService()
    {
        // Robolectric records a started service but does not create it, so the intent is taken
        // from the application.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
    }

    public static ActivityController<Activity_tagList> launch()
    {
        // The manifest gives the launcher intent, so the screen gets what Android would send it.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(Activity_tagList.class, intent).setup();
    }
}
