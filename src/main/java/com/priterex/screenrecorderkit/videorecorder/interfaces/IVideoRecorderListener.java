package com.priterex.screenrecorderkit.videorecorder.interfaces;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;

/**
 * Recording events reported to the client app.
 */
public interface IVideoRecorderListener
{
    void onRecordingStarted();

    /**
     * @param path the saved .mp4 file
     */
    void onRecordingAvailable(String path);

    void onRecordingFailed(Error error, String description);
}
