/*
 * Static helpers for permissions, the app's recordings folder, the display's raw size and the
 * current orientation.
 */
package com.priterex.screenrecorderkit.videorecorder.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.io.File;

public class Helper
{
    /**
     * True only when every permission is granted.
     */
    public static boolean hasPermissions(Context context, String[] permissions)
    {
        // An empty array returns true.
        for (String permission : permissions)
        {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The app's recordings folder, made if missing. With clear, the recordings in it are deleted
     * first.
     */
    public static String getRecordingsFolder(Context context, boolean clear)
    {
        // The folder is Recordings under the app's internal files directory.
        File folder = new File(context.getFilesDir(), "Recordings");
        // Only entries directly inside are deleted, and a subfolder that is not empty survives
        // because delete fails on it.
        if (clear && folder.isDirectory())
        {
            for (File file : folder.listFiles())
            {
                file.delete();
            }
        }
        // mkdirs does nothing when the folder already exists.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * The whole display's size, system bars included.
     */
    public static Point getRawScreenSize(Context context)
    {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Point point = new Point();
        displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRealSize(point);
        return point;
    }

    public static boolean isLandscape(Context context)
    {
        // Portrait and undefined orientations both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
