/*
 * Builds the width, height, video bit rate and frame rate for a screen recording from a requested
 * quality type. getRecorderProfile first probes an MPEG-4 encoder only to log its supported sizes.
 * It then asks getCamCorderProfile for a camcorder profile, stepping down from 1080p through 720p
 * and 480p to the low profile, and fills the result from that profile and the screen's size and
 * orientation. getPreferredBitRate places the bit rate inside a fixed range per quality, held in
 * the static bitRateMapping table. When no profile comes back, defaults based on the screen size
 * are used instead.
 */
package com.priterex.screenrecorderkit.videorecorder.datatypes;

import android.content.Context;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Range;

import com.priterex.screenrecorderkit.videorecorder.internal.VideoQualityType;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RecorderProfile
{
    // Profile quality, Min Bit Rate, Max Bit Rate
    static private final Map<Integer, Range<Integer>> bitRateMapping = new HashMap<>();

    static
    {
        // Approximate bit rate ranges per camcorder profile quality.
        bitRateMapping.put(CamcorderProfile.QUALITY_1080P, new Range<Integer>(4000000, 8000000));
        // QUALITY_HIGH shares the 1080p range of 4 to 8 Mbit/s.
        bitRateMapping.put(CamcorderProfile.QUALITY_HIGH, new Range<Integer>(4000000, 8000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_720P, new Range<Integer>(1000000, 4000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_480P, new Range<Integer>(400000, 1200000));
        bitRateMapping.put(CamcorderProfile.QUALITY_LOW, new Range<Integer>(100000, 400000));
    }

    public int width;
    public int height;
    public int videoBitRate;
    public int videoFrameRate;
    /**
     * Holds the camcorder quality constant the values came from, or -1 when the screen-size
     * defaults were used.
     */
    public int profileQuality;

    /**
     * Approximate profile match for the preferred quality type.
     */
    public static RecorderProfile getRecorderProfile(Context context, VideoQualityType preferredProfileType, float bitRateFraction)
    {
        // Only logs the encoder's supported sizes, then releases the encoder. An IOException here
        // is printed and the profile is still built.
        try {
            MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_MPEG4);
            String[] types = codec.getCodecInfo().getSupportedTypes();
            System.out.println("Supported media types : " + Arrays.toString(types));

            MediaCodecInfo.CodecCapabilities capabilities = null;
            try {
                // If reading the MPEG-4 capabilities throws, the MPEG-2 capabilities of the same
                // codec are read instead, only to feed the log lines below.
                capabilities = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_MPEG4);
            } catch (Exception e)
            {
                Log.w("Recording profile", "Failed fetching mp4 capability! Using Mpeg2");
                capabilities = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_MPEG2);

            }
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
            Range<Integer> widthRanges = videoCapabilities.getSupportedWidths();
            Range<Integer> heightRanges = videoCapabilities.getSupportedHeights();

            Log.d("Recording profile", "Width [" + widthRanges.getLower() + " , " + widthRanges.getUpper() + "]");
            Log.d("Recording profile", "Height [" + heightRanges.getLower() + " , " + heightRanges.getUpper() + "]");
            // The encoder is released once its sizes are logged; nothing from this probe reaches
            // the returned profile.
            codec.release();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        CamcorderProfile profile = getCamCorderProfile(preferredProfileType);
        Log.d("Recorder Profile", "Preferred Type : " + preferredProfileType);

        RecorderProfile recorderProfile = new RecorderProfile();
        Point point = Helper.getRawScreenSize(context);
        boolean isLandscape = Helper.isLandscape(context);

        if (profile != null) {
            Log.d("Recorder Profile", "Camcorder profile : " + profile.quality);
            // Screen-size mode still takes bit rate and frame rate from the 1080p profile, or from
            // whichever lower profile it fell back to, but uses the raw screen pixels as the frame
            // size.
            if (preferredProfileType == VideoQualityType.QUALITY_MATCH_SCREEN_SIZE) {
                recorderProfile.width = point.x;
                recorderProfile.height = point.y;
            } else {
                Log.d("RecorderProfile", "Bit rate : " + profile.audioBitRate + " Sample Rate : " + profile.audioSampleRate + " Channels : " + profile.audioChannels);
                // Profile sizes are landscape, so in portrait they are swapped: a 1280x720 profile
                // yields width 720 and height 1280.
                recorderProfile.width = isLandscape ? profile.videoFrameWidth : profile.videoFrameHeight;
                recorderProfile.height = isLandscape ? profile.videoFrameHeight : profile.videoFrameWidth;
            }
            // Uses profile.quality rather than the requested type, so a request that fell back to
            // 720p gets the 720p range.
            recorderProfile.videoBitRate = getPreferredBitRate(profile.quality, profile.videoBitRate, bitRateFraction);
            recorderProfile.videoFrameRate = profile.videoFrameRate;
            recorderProfile.profileQuality = profile.quality;
        } else {

            Log.e("RecorderProfile", "Didn't find any camcorder profiles. Setting default settings");
            recorderProfile.width = point.x;
            recorderProfile.height = point.y;
            recorderProfile.videoBitRate = 4000000;
            recorderProfile.videoFrameRate = 30;
            // -1 marks that no camcorder profile was used; the fallback is 4 Mbit/s at 30 fps.
            recorderProfile.profileQuality = -1;
        }
        return recorderProfile;
    }

    /**
     * Returns a CamcorderProfile as per the quality specified
     */
    private static CamcorderProfile getCamCorderProfile(VideoQualityType type)
    {
        try
        {
            // A type with no case of its own skips straight to the low profile below the switch.
            switch (type) {
                case QUALITY_MATCH_SCREEN_SIZE:
                case QUALITY_1080P:
                    CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                    // Checked before use, so a quality the device lacks falls through to the next.
                    if (profile != null) {
                        // The frame size is overwritten with fixed values, replacing whatever size
                        // the device reports for this quality.
                        profile.videoFrameWidth = 1920;
                        profile.videoFrameHeight = 1080;
                        return profile;
                    }
                case QUALITY_720P:
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                    if (profile != null)
                    {
                        profile.videoFrameWidth = 1280;
                        profile.videoFrameHeight = 720;
                        return profile;
                    }
                case QUALITY_480P:
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                    if (profile != null)
                    {
                        profile.videoFrameWidth = 640;
                        profile.videoFrameHeight = 480;
                        return profile;
                    }
            }
            // The low profile is forced to 640x480 whatever its reported size, so it matches the
            // 480p frame size.
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            profile.videoFrameWidth = 640;
            profile.videoFrameHeight = 480;
            return profile;
        }catch (Exception e)
        {
            Log.e("Recorder Profile", e.getMessage());
            // On any exception the low profile is returned unmodified, keeping its own frame size.
            return CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        }
    }

    /**
     * Returns the preferred bitrate for the selected profile quality, interpolated within the
     * mapped range for that quality.
     */
    private static int getPreferredBitRate(int profileQuality, int defaultBitRate, float bitRateFraction)
    {
        // A negative fraction falls back to the default bit rate.
        if (bitRateFraction < 0)
        {
            return defaultBitRate;
        }
        Range<Integer> rate = bitRateMapping.get(profileQuality);
        if (rate != null)
        {
            // Linear interpolation: a fraction of 0 gives the lower bound and 1 gives the upper.
            // For 720P and 0.5 this is 1,000,000 + 3,000,000 × 0.5 = 2,500,000. Fractions above 1
            // are not clamped, so 1.5 gives 5,500,000, and the cast truncates any fractional part.
            return (int)(rate.getLower() + (rate.getUpper() - rate.getLower()) * bitRateFraction);
        } else
        {
            // bit rate mapping doesn't hold any values for the selected profile quality. So returning default rate
            return defaultBitRate;
        }
    }

    @Override
    public String toString() {
        return "Width : " + width + " Height : " + height + " Bitrate : " + videoBitRate + " FrameRate : " + videoFrameRate;
    }
}
