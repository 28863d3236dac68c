/*
 * Runs one screen recording at a time inside a foreground service. A client in the same process
 * binds, sets the listeners, then calls startRecording with the consent dialog's result and later
 * stops, discards, pauses or resumes. startRecording enters the foreground, gets the
 * MediaProjection, sets MediaRecorder up from a RecorderProfile, and mirrors the screen into the
 * recorder's surface through a virtual display. A failed start and every stop or discard of a
 * running recording go through release, then report to the listener, then call endTask. A non-null
 * mRecorder marks a recording in progress.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.RecorderProfile;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IServiceTaskStatusListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.io.File;

/**
 * Foreground service that mirrors the screen into a MediaRecorder through a MediaProjection.
 * One recording at a time; it leaves the foreground when the recording ends.
 */
public class ScreenRecordingService extends Service
{
    private static final String TAG = "ScreenRecordingService";
    private static final String CHANNEL_ID = "screen_recording";
    /**
     * Same id for every recording, so a new recording replaces the earlier notification.
     */
    private static final int NOTIFICATION_ID = 1113;

    private final ScreenRecordingServiceBinder mBinder = new ScreenRecordingServiceBinder(this);

    private IVideoRecorderListener      mListener;
    private IServiceTaskStatusListener  mStatusListener;
    /**
     * The projection, recorder and virtual display are set in startRecording and cleared together
     * by release.
     */
    private MediaProjection             mProjection;
    private MediaRecorder               mRecorder;
    private VirtualDisplay              mVirtualDisplay;
    /**
     * Output path of the current recording; finish deletes or reports this file.
     */
    private String                      mPath;

    // The recording ends with the projection, for instance when the user revokes it from the
    // system UI.
    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop()
        {
            // release clears mRecorder before stopping the projection, so only a stop from outside
            // ends the recording here and saves the file.
            if (mRecorder != null) {
                stopRecording();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Either listener may be null, and each report checks before calling it.
     */
    public void setListeners(IVideoRecorderListener listener, IServiceTaskStatusListener statusListener)
    {
        mListener = listener;
        mStatusListener = statusListener;
    }

    /**
     * resultCode and captureResult are the consent dialog's result, and path is the output file.
     */
    public void startRecording(int resultCode, VideoRecorderSettings settings, Intent captureResult, String path)
    {
        // Android 14 hands out a projection only to a service already in the foreground.
        startInForeground();
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        mProjection = manager.getMediaProjection(resultCode, captureResult);
        // No projection means fail: it reports MEDIA_PROJECTION_UNAVAILABLE and still leaves the
        // foreground that was just entered.
        if (mProjection == null) {
            fail(Error.MEDIA_PROJECTION_UNAVAILABLE, "No media projection for this capture result");
            return;
        }
        // The handler on the main looper makes onStop run on the main thread.
        mProjection.registerCallback(mProjectionCallback, new Handler(Looper.getMainLooper()));

        RecorderProfile profile = RecorderProfile.getRecorderProfile(this, settings.qualityType, settings.bitRateFraction);
        Log.d(TAG, "Recording " + profile + " to " + path);
        mPath = path;
        try {
            // MediaRecorder requires this order: source, then output format, then encoder, then
            // the remaining settings, then prepare.
            mRecorder = new MediaRecorder();
            mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setVideoSize(profile.width, profile.height);
            mRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            mRecorder.setVideoFrameRate(profile.videoFrameRate);
            mRecorder.setOutputFile(path);
            mRecorder.prepare();
            // The display has the recorded size and draws into the recorder's surface, which only
            // exists after prepare.
            mVirtualDisplay = mProjection.createVirtualDisplay(TAG, profile.width, profile.height,
                    getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mRecorder.getSurface(), null, null);
            mRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "Recorder failed to start", e);
            fail(Error.RECORDER_ERROR, String.valueOf(e));
            return;
        }
        // The task is reported started before the client hears onRecordingStarted.
        if (mStatusListener != null) {
            mStatusListener.onServiceTaskStarted();
        }
        if (mListener != null) {
            mListener.onRecordingStarted();
        }
    }

    public void pauseRecording()
    {
        // With no recording, pause and resume only report UNKNOWN; the service stays in the
        // foreground.
        if (mRecorder == null) {
            reportFailure(Error.UNKNOWN, "No recording in progress");
        } else {
            mRecorder.pause();
        }
    }

    public void resumeRecording()
    {
        if (mRecorder == null) {
            reportFailure(Error.UNKNOWN, "No recording in progress");
        } else {
            mRecorder.resume();
        }
    }

    public void stopRecording()
    {
        finish(false);
    }

    /**
     * Stops like stopRecording, but deletes the file and reports no recording.
     */
    public void discardRecording()
    {
        finish(true);
    }

    /**
     * Deletes the saved recordings.
     */
    public void flush()
    {
        // Only the clearing matters here; the returned path is ignored.
        Helper.getRecordingsFolder(this, true);
    }

    /**
     * With a normal stop, stopRecording keeps the file and reports onRecordingAvailable, and
     * discard deletes it and reports nothing. If stop throws, the file is deleted and
     * RECORDER_ERROR is reported either way. Each path ends with endTask.
     */
    private void finish(boolean discard)
    {
        if (mRecorder == null) {
            reportFailure(Error.UNKNOWN, "No recording in progress");
            return;
        }
        // Read before any listener runs, so a new startRecording from a callback cannot change
        // which file is deleted or reported.
        String path = mPath;
        boolean saved = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop throws when no frame was recorded; the file is then unusable.
            Log.e(TAG, "Recorder failed to stop", e);
            saved = false;
        }
        release();
        if (discard || !saved) {
            new File(path).delete();
        }
        if (!saved) {
            reportFailure(Error.RECORDER_ERROR, "Recorder failed to stop");
        } else if (!discard && mListener != null) {
            mListener.onRecordingAvailable(path);
        }
        endTask();
    }

    /**
     * Used for failures before a recording has started.
     */
    private void fail(Error error, String description)
    {
        release();
        reportFailure(error, description);
        endTask();
    }

    private void reportFailure(Error error, String description)
    {
        if (mListener != null) {
            mListener.onRecordingFailed(error, description);
        }
    }

    /**
     * Releases the recorder, the virtual display and the projection. The recorder is cleared
     * first, so the projection's onStop that stop() raises finds no recording.
     */
    private void release()
    {
        MediaRecorder recorder = mRecorder;
        mRecorder = null;
        if (recorder != null) {
            recorder.release();
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mProjection != null) {
            // Unregistering before stop keeps onStop from reaching this service.
            mProjection.unregisterCallback(mProjectionCallback);
            mProjection.stop();
            mProjection = null;
        }
    }

    private void endTask()
    {
        // STOP_FOREGROUND_REMOVE also removes the notification. stopSelf stops the service only
        // once it is also unbound, which the status listener lets the controller do.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        if (mStatusListener != null) {
            mStatusListener.onServiceTaskEnded();
        }
    }

    /**
     * Creating a channel that already exists creates no second one, so this is repeated on each
     * start.
     */
    private void startInForeground()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen recording",
                NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Recording the screen")
                .setOngoing(true)
                .build();
        // From Android Q on, the foreground start declares the media projection type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
