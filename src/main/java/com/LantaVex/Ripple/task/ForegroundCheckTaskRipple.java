/*
 * Reports on a background thread whether the app's own process is in the foreground, by scanning
 * the running processes that the ActivityManager lists.
 */
package com.LantaVex.Ripple.task;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

public class ForegroundCheckTaskRipple extends AsyncTask<Context, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Context... params) {
        // Only the first context passed to execute is used, and it is reduced to its application
        // context.
        final Context context = params[0].getApplicationContext();
        return isAppOnForeground(context);
    }

    private boolean isAppOnForeground(Context context) {

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // With no process list the foreground state cannot be read, and it is reported as false.
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (RunningAppProcessInfo appProcess : appProcesses) {
            // A match needs both foreground importance and a process name equal to the package
            // name, so separate processes with suffixed names such as "pkg:remote" never count.
            if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

}
