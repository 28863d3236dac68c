package com.priterex.screenrecorderkit.videorecorder.datatypes;

/**
 * Failure kinds reported through IVideoRecorderListener.onRecordingFailed.
 */
public enum Error
{
    UNKNOWN,
    /** The capture result gave no MediaProjection. */
    MEDIA_PROJECTION_UNAVAILABLE,
    /** MediaRecorder failed to prepare, start or stop. */
    RECORDER_ERROR
}
