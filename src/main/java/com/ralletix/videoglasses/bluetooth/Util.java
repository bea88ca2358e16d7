/*
 * Checks whether a service is running by scanning each entry ActivityManager returns and comparing
 * its component's class name exactly. The name given must therefore be the fully qualified class
 * name.
 */
package com.ralletix.videoglasses.bluetooth;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Util {

    /**
     * True when a service with the given class name is among the running services.
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many entries as the system will return.
        List<ActivityManager.RunningServiceInfo> services = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
