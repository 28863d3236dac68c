package com.priterex.screenrecorderkit.videorecorder.datatypes;

import com.priterex.screenrecorderkit.videorecorder.internal.VideoQualityType;

/**
 * What the recording service needs to set up a recording.
 */
public class VideoRecorderSettings
{
    public VideoQualityType qualityType;
    /** Position of the bit rate in the quality's range, 0 to 1; negative keeps the profile's. */
    public float bitRateFraction;

    public VideoRecorderSettings(VideoQualityType qualityType, float bitRateFraction)
    {
        this.qualityType = qualityType;
        this.bitRateFraction = bitRateFraction;
    }
}
