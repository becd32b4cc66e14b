package cn.dalbenor.finditalarm;

import android.app.Application;

import cn.dalbenor.finditalarm.db.DB;
import cn.dalbenor.finditalarm.utils.Mp3;
import cn.dalbenor.finditalarm.utils.Settings;
import cn.dalbenor.lib.CrashHandler;
import cn.dalbenor.lib.PathHelper;
import cn.dalbenor.lib.util.ServiceHelper;

/**
 * Sets up folders, the crash log, the database, the settings and the player before the first
 * screen, then starts MainService.
 */
public class DalbenorAlarmApplication extends Application {
    private static DalbenorAlarmApplication _sharedInstance = null;

    public static DalbenorAlarmApplication sharedInstance() {
        return _sharedInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code run by the init calls below can already reach the application through
        // sharedInstance().
        _sharedInstance = this;

        PathHelper.init(this);
        CrashHandler.getInstance(this).register();
        DB.init(this);
        // Settings.init reads the tables, so it comes after DB.init.
        Settings.init(this);
        Mp3.init(this);

        // Started last, because MainService reads the saved tags from the database as soon as it
        // is created.
        ServiceHelper.ensureServiceRunning(this, MainService.class);
    }
}
