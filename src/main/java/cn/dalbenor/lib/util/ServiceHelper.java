/*
 * Checks whether a service class is running by matching its class name against the system's
 * running-service list, and starts the service when no match is found.
 */
package cn.dalbenor.lib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

public class ServiceHelper {
	public static boolean isServiceRunning(Context context, Class<?> cls){
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for(ActivityManager.RunningServiceInfo service :
				manager.getRunningServices(50)){
			if(service.service.getClassName().equals(cls.getName())){
				return true;
			}
		}
		return false;
	}

	public static void ensureServiceRunning(Context context, Class<?> cls){
		if (!ServiceHelper.isServiceRunning(context, cls)) {
			context.startService(new Intent(context, cls));
		}
	}
}
