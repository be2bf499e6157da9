/*
 * Watches, on a background thread, whether this app's process is in the foreground, and asks a
 * registered callback to bring up its cover once the app has been away long enough. The thread
 * polls every 300 ms. Each poll where the app is neither foreground nor flagged as in a
 * third-party app bumps a counter, and a foreground poll or the flag resets it. startThread
 * supplies the ActivityManager and package name that the check uses. startRecentApp separately
 * brings an existing task of a given package to the front.
 */
package com.galronor.treadmill.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class WinOverlayManager implements Runnable {
    public final String TAG = this.getClass().getSimpleName();

    private ActivityManager activityManager;
    private String packageName;

    private Thread mOverlayCheckThread = null;

    private Context mContext = null;

    /**
     * Set by setIsInThird, and by run after the callback fires; while true the counter stays at 0,
     * so the callback cannot fire again until this is cleared.
     */
    private volatile boolean isThird = false;

    /**
     * Counts consecutive polls that found the app in the background.
     */
    private int isnotshow = 0;

    private  static WinOverlayManager ourInstance = null;

    public static WinOverlayManager getInstance() {
        if(ourInstance==null){
           synchronized (WinOverlayManager.class){
               if(ourInstance==null){
                   ourInstance = new WinOverlayManager();
               }
           }
        }
        return ourInstance;
    }

    private ResumeThirdCallBack mResumeThirdCallBack = null;
    private WinOverlayManager() {
    }

    /**
     * Creates the thread at most once per instance; later calls only refresh the context,
     * ActivityManager and package name.
     */
    public void startThread(Context context) {
        mContext = context.getApplicationContext();
        if (mOverlayCheckThread == null) {
            mOverlayCheckThread = new Thread(this);
            mOverlayCheckThread.start();
        }

        activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        packageName = context.getApplicationContext().getPackageName();
    }

    public void stopThread(){
    }

    @Override
    public void run() {

        // Loops for the life of the process; nothing in this class ends it.
        while (true) {
            try {
                Thread.sleep(300);
                if (isAppOnForeground(mContext) ||  isThird) {
                    isnotshow = 0;
                } else {
                    isnotshow++;
                }


                // Example: after 11 background polls in a row, about 3.3 s, isnotshow reaches 11,
                // passes this check and is reset to 0.
                if (isnotshow > 10) {
                    Log.d(TAG, "-----isAppOnForeground(mContext)--" + isAppOnForeground(mContext) + " isThird " + isThird);
                    isnotshow = 0;
                    if (mResumeThirdCallBack != null) {
                        mResumeThirdCallBack.startThirdOfCover();
                        // Set only when a callback exists; with none registered, the counter
                        // simply restarts every 11 polls.
                        isThird = true;
                    }
                }

            } catch (Exception e) {
                // An exception in one iteration is printed and polling continues.
                e.printStackTrace();
            }
        }
    }

    public void setIsInThird(boolean third) {
        Log.d(TAG, "==================11111" + third);
        isThird = third;
    }

    public interface ResumeThirdCallBack {
        void startThirdOfCover();
    }

    public void setListen(ResumeThirdCallBack resumeThirdCallBack) {
        mResumeThirdCallBack = resumeThirdCallBack;
    }


    private boolean isAppOnForeground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the process whose name equals the package name is checked; other processes of
            // the app are ignored.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public boolean startRecentApp(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();

        final ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Searches only the 20 most recent tasks, leaving out unavailable ones.
        final List<ActivityManager.RecentTaskInfo> recentTasks = am
                .getRecentTasks(20,
                        ActivityManager.RECENT_IGNORE_UNAVAILABLE);

        final Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME);
        // Resolves the launcher so its task can be skipped; if none resolves, no task is moved and
        // false is returned.
        final ActivityInfo homeInfo = intent.resolveActivityInfo(pm, 0);

        boolean retv = false;

        int numTasks = recentTasks.size();
        for (int i = 0, index = 0; i < numTasks && (index < 30); ++i) {
            final ActivityManager.RecentTaskInfo info = recentTasks.get(i);

            Intent tmpIntent = new Intent(info.baseIntent);
            if (info.origActivity != null) {
                tmpIntent.setComponent(info.origActivity);
            }

            // Don't load the current home activity.
            if (homeInfo != null) {
                // Skips tasks without a positive id and the task whose component is exactly the
                // home activity.
                if (info.id > 0
                        && (!homeInfo.packageName.equals(tmpIntent.getComponent()
                        .getPackageName()) || !homeInfo.name.equals(tmpIntent
                        .getComponent().getClassName()))) {

                    if (packagename.equals(tmpIntent.getComponent()
                            .getPackageName())) {

                        Log.d("", " info.id  " + info.id + " info.baseIntent " + info.baseIntent + " " + tmpIntent.getComponent()
                                .getPackageName());
                        // Moves the first matching task forward, with the home screen behind it,
                        // and stops searching.
                        am.moveTaskToFront(info.id, ActivityManager.MOVE_TASK_WITH_HOME);
                        retv = true;
                        break;
                    }
                }
            }
        }

        return retv;
    }


}
