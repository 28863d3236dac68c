/*
 * Drives a screen recording held in ScreenRecordingService from the client side. startRecording
 * stores the capture permission result and binds to the service. When the bind completes, the
 * connection callback takes the service from its binder, registers the client listener plus this
 * controller, and starts recording into a file named by the current time. Pause, resume, stop,
 * discard and flush are forwarded to the bound service while it is held. When the service reports
 * that its task has ended, the controller unbinds and drops its reference.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IServiceTaskStatusListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

public class ScreenRecorderController implements IServiceTaskStatusListener
{
    private final String TAG = "RecorderController";

    private IVideoRecorderListener  mListener;
    /**
     * Null until the bind completes, and again after unbinding or disconnection; every control
     * method tests it first.
     */
    private ScreenRecordingService  mService;
    private VideoRecorderSettings   mSettings;
    private Context                 mContext;
    /**
     * Kept between startRecording and onServiceConnected, because binding completes asynchronously
     * and the service needs this intent to start capture.
     */
    private Intent                  mCapturePermissionResult;
    private String                  mRecordingPath;

    public ScreenRecorderController(Context context, VideoRecorderSettings settings, IVideoRecorderListener listener)
    {
        mContext = context;
        mSettings = settings;
        mListener = listener;
    }

    /**
     * Starts recording. The client app should call this only after obtaining capture permission.
     */
    public void startRecording(Intent resultData)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(mContext, ScreenRecordingService.class);
            // From Android Q the service is also started as a foreground service before binding.
            mContext.startForegroundService(intent);
        }
        mCapturePermissionResult = resultData;
        // Control methods called before the connection callback runs find mService null and report
        // a failure.
        bindService();
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Log.d(TAG, "On recording service connected!" + Application.getProcessName() + " " + componentName + " Binder : " + iBinder.getClass() + " Context : " + mContext.getClass());
            }
            try {
                Log.e(TAG, "Interface descriptor : " + iBinder.getInterfaceDescriptor());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The cast expects the service's own local binder object, so the service has to run in
            // the caller's process.
            ScreenRecordingServiceBinder serviceBinder = (ScreenRecordingServiceBinder)iBinder;
            mService = serviceBinder.getService();
            // The file name is System.currentTimeMillis() with .mp4 appended, placed inside the
            // recordings folder.
            String recordingPath = Helper.getRecordingsFolder(mContext, false) + "/" + System.currentTimeMillis() + ".mp4";
            // Passing this controller lets the service call onServiceTaskEnded, which is what
            // triggers the unbind.
            mService.setListeners(mListener, ScreenRecorderController.this);
            // The result code is always Activity.RESULT_OK; the intent stored by startRecording
            // supplies the capture grant.
            mService.startRecording(Activity.RESULT_OK, mSettings, mCapturePermissionResult, recordingPath);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "On recording service disconnected!");
            // Clearing the reference makes later control calls report a failure until a new bind
            // completes.
            mService= null;
        }
    };

    /**
     * Called during the recording session to pause any on going recording.
     */
    public void pauseRecording()
    {
        if (mService != null) {
            mService.pauseRecording();
        } else {
            if (mListener != null)
            {
                mListener.onRecordingFailed(Error.UNKNOWN, "Recording service unavailable");
            }
        }
    }

    /**
     * Called during the recording session to resume any on paused recording.
     */
    public void resumeRecording()
    {
        if (mService != null) {
            mService.resumeRecording();
        } else {
            if (mListener != null)
            {
                mListener.onRecordingFailed(Error.UNKNOWN, "Recording service unavailable");
            }
        }
    }

    /**
     * Stops the recording session.
     */
    public void stopRecording()
    {
        if (mService != null) {
            mService.stopRecording();
        } else {
            Log.d(TAG, "Screen recording service is null. This means you don't have any active recording yet!");

            if (mListener != null)
            {
                mListener.onRecordingFailed(Error.UNKNOWN, "Screen recording service is null. This means you don't have any active recording yet!");
            }
        }
    }

    /**
     * In case the recording session was not required, this method needs to get called to discard the same.
     */
    public void discardRecording()
    {
        if (mService != null) {
            mService.discardRecording();
        } else {
            Log.d(TAG, "Screen recording service is null. This means you don't have any active recording yet!");

            if (mListener != null)
            {
                mListener.onRecordingFailed(Error.UNKNOWN, "Screen recording service is null. This means you don't have any active recording yet!");
            }
        }
    }

    /**
     * Asks the recording service, if bound, to flush.
     */
    public void flush()
    {
        // Unlike the other controls, flush does nothing and reports nothing when no service is
        // held.
        if (mService != null) {
            mService.flush();
        }
    }

    @Override
    public void onServiceTaskStarted()
    {
        Log.d(TAG,"Service Task Started!");
    }

    @Override
    public void onServiceTaskEnded()
    {
        Log.d(TAG,"Service Task ended!");
        // The null check keeps a second end notification from unbinding a connection that is
        // already released, which would throw IllegalArgumentException.
        if (mService != null)
        {
            Log.d(TAG, "Recording service ended");
            unbindService();
        }
    }

    /**
     * Sends a bind call to the service
     */
    private void bindService()
    {
        Log.d(TAG, "Binding recording service...");
        Intent intent = new Intent(mContext, ScreenRecordingService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later
        // through connection.
        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends an unbind call to the service
     */
    private void unbindService()
    {
        Log.d(TAG, "Unbinding recording service...");
        mContext.unbindService(connection);
        // Cleared here directly, because onServiceDisconnected is not called for a deliberate
        // unbind.
        mService = null;
    }
}
