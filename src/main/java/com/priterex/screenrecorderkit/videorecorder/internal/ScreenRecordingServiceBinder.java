package com.priterex.screenrecorderkit.videorecorder.internal;

import android.os.Binder;

/**
 * Local binder: clients in the same process reach the service through it.
 */
public class ScreenRecordingServiceBinder extends Binder
{
    private final ScreenRecordingService mService;

    ScreenRecordingServiceBinder(ScreenRecordingService service)
    {
        mService = service;
    }

    public ScreenRecordingService getService()
    {
        return mService;
    }
}
