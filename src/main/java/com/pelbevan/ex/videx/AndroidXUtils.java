/*
 * Pins or releases an activity's screen orientation. The two fixed locks request landscape or
 * portrait outright. lockOrientation reads the configuration orientation and the display rotation
 * together, so it can pick a plain or reversed value that keeps the screen as it is now.
 * unlockOrientation undoes any of these by requesting the orientation declared for the activity in
 * its manifest. All methods act only through setRequestedOrientation on the activity passed in.
 */
package com.pelbevan.ex.videx;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

public class AndroidXUtils
{
    private AndroidXUtils()
    {
    }

    public static void lockOrientationLandscape(Activity activity)
    {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public static void lockOrientationPortrait(Activity activity)
    {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Freezes the orientation now on screen. For example, a phone held upside down reports
     * rotation 180 with a portrait configuration, so reverse portrait is requested.
     */
    public static void lockOrientation(Activity activity)
    {
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int sdk = Build.VERSION.SDK_INT;
        // Rotations 0 and 90 keep the normal variant of the current configuration, while 180 and
        // 270 choose the reversed one. If the configuration is neither portrait nor landscape,
        // nothing is requested and the orientation stays free.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
        {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
            {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
        {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
            {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
    }

    public static void unlockOrientation(Activity activity)
    {
        // Restores the manifest value rather than forcing unspecified, so an activity that
        // declares a fixed orientation keeps it after unlocking.
        activity.setRequestedOrientation(getManifestOrientation(activity));
    }


    private static int getManifestOrientation(Activity activity)
    {
        try
        {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES)
                    .screenOrientation;
        } catch (PackageManager.NameNotFoundException e)
        {
            // If the package manager cannot resolve this activity, unspecified lets the system
            // choose freely.
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }
}
