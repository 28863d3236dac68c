/*
 * Runs the screen recorder's controller, recording service and permission fragment under
 * Robolectric, and collects the recorder's and the permission callback's events as strings in one
 * list. Before each test UnityHostExample adds a video encoder and registers the recording
 * service. startRecording builds a 720p controller at quality 0.5, starts it with the capture
 * result and idles the main looper. A recording can end through stopRecording, the projection's
 * onStop or a discard, and the asserts check which events follow each one. The last test checks
 * how RecorderProfile takes size, bit rate and frame rate from camcorder profiles and the screen.
 */
package com.priterex.screenrecorderkit.videorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.os.Looper;

import com.lorlarix.example.UnityHostExample;
import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.RecorderProfile;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IPermissionRequestCallback;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;
import com.priterex.screenrecorderkit.videorecorder.internal.PermissionRequestFragment;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecorderController;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingService;
import com.priterex.screenrecorderkit.videorecorder.internal.VideoQualityType;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;
import com.unity3d.player.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds "started", saved paths, error names, and "grant" or "deny", in the order they are
     * reported.
     */
    private final List<String> events = new ArrayList<>();
    private final IVideoRecorderListener listener = new IVideoRecorderListener() {
        @Override
        public void onRecordingStarted() {
            events.add("started");
        }

        @Override
        public void onRecordingAvailable(String path) {
            events.add(path);
        }

        @Override
        public void onRecordingFailed(Error error, String description) {
            // Only the enum name is kept, so tests compare errors such as UNKNOWN or
            // MEDIA_PROJECTION_UNAVAILABLE by name.
            events.add(error.name());
        }
    };
    private final IPermissionRequestCallback permissionCallback = new IPermissionRequestCallback() {
        @Override
        public void onPermissionGrant() {
            events.add("grant");
        }

        @Override
        public void onPermissionDeny() {
            events.add("deny");
        }
    };

    private ScreenRecordingService service;

    @Before
    public void setUpTheDevice() {
        UnityHostExample.addVideoEncoder();
        // The service is kept so tests can read its foreground state through its shadow.
        service = UnityHostExample.registerRecordingService(app);
    }

    private ScreenRecorderController startRecording() {
        ScreenRecorderController controller = new ScreenRecorderController(app,
                new VideoRecorderSettings(VideoQualityType.QUALITY_720P, 0.5f), listener);
        controller.startRecording(UnityHostExample.captureResult());
        // Idling runs the main-thread work that startRecording queued. The tests rely on it, since
        // each one checks "started" as the first event.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void aRecordingIsSavedAsANewMp4() {
        ScreenRecorderController controller = startRecording();
        // While the recording runs, the service stays in the foreground.
        assertEquals(false, shadowOf(service).isForegroundStopped());
        controller.pauseRecording();
        controller.resumeRecording();
        controller.stopRecording();
        // Stopping leaves the foreground and reports the file without another looper idle.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("started", events.get(0));
        // The saved name is digits plus .mp4 in the recordings folder, and with "started" that
        // makes two events.
        assertTrue(events.get(1).matches(Helper.getRecordingsFolder(app, false) + "/\\d+\\.mp4"));
        assertEquals(2, events.size());

        // The task is over and the service unbound: there is nothing left to stop.
        controller.stopRecording();
        assertEquals("UNKNOWN", events.get(2));
    }

    @Test
    public void theRecordingEndsWithTheProjection() throws Exception {
        startRecording();
        // Ending the projection ends the recording as a stop would, and the file is reported once
        // the looper has run.
        UnityHostExample.projectionCallback.onStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
        assertTrue(events.get(1).endsWith(".mp4"));
    }

    @Test
    public void aDiscardedRecordingIsNotReported() throws Exception {
        ScreenRecorderController controller = startRecording();
        // The planted 1.mp4 shows that flush deletes files already in the recordings folder.
        File saved = new File(Helper.getRecordingsFolder(app, false), "1.mp4");
        assertTrue(saved.createNewFile());
        controller.flush();
        assertFalse(saved.exists());
        // A discard reports no path, and across the discard and the pause only one UNKNOWN is
        // reported.
        controller.discardRecording();
        controller.pauseRecording();
        assertEquals(List.of("started", "UNKNOWN"), events);
    }

    @Test
    public void noProjectionNoRecording() {
        ScreenRecorderController controller = new ScreenRecorderController(app,
                new VideoRecorderSettings(VideoQualityType.QUALITY_720P, 0.5f), listener);
        // An intent without projection data fails with MEDIA_PROJECTION_UNAVAILABLE, and no
        // "started" event is reported.
        controller.startRecording(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("MEDIA_PROJECTION_UNAVAILABLE"), events);
    }

    @Test
    public void permissionsAreGrantedOrAskedFor() {
        Activity activity = Game.start();
        // With an empty list the callback grants at once and no fragment is added.
        PermissionRequestFragment.requestPermissions(activity, new ArrayList<>(), permissionCallback);
        assertEquals(List.of("grant"), events);
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());

        // Not granted yet: the system asks the user, and the answer is reported.
        ArrayList<String> permissions = new ArrayList<>(List.of(Manifest.permission.RECORD_AUDIO));
        // The permission is denied first and then granted. Each pass adds a fragment that starts
        // the system prompt, and the test feeds back the answer itself.
        for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            PermissionRequestFragment.requestPermissions(activity, permissions, permissionCallback);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getNextStartedActivity()
                    .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
            // The answer goes straight to the fragment's onRequestPermissionsResult, as the system
            // would deliver it after the prompt.
            PermissionRequestFragment fragment = (PermissionRequestFragment) activity.getFragmentManager().getFragments().get(0);
            fragment.onRequestPermissionsResult(1112, permissions.toArray(new String[0]), new int[] {answer});
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("grant", "deny", "grant"), events);

        // Once the app holds the permission, the request grants again, as the fourth event shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionRequestFragment.requestPermissions(activity, permissions, permissionCallback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("grant", "deny", "grant", "grant"), events);
    }

    private static void addProfile(int quality) {
        // Adds a profile for camera 0 at the given quality, with video bit rate 3000000 and 24
        // fps. The 24 fps shows up in the 720p result below.
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(
                0, quality, 2, 2, 3000000, 24, 100, 100, 3, 64000, 44100, 2));
    }

    /** Counts the encoders that are released. */
    @Implements(MediaCodec.class)
    public static class ShadowReleasedMediaCodec extends ShadowMediaCodec {
        /**
         * The count is static and counted in the shadow's native_release, so it adds up over every
         * profile lookup in the test.
         */
        static int released;

        @Implementation
        protected void native_release() {
            released++;
        }
    }

    @Test
    @Config(shadows = ShadowReleasedMediaCodec.class)
    public void profilesFollowTheDeviceAndTheScreen() {
        Point screen = Helper.getRawScreenSize(app);
        RecorderProfile defaults = RecorderProfile.getRecorderProfile(app, VideoQualityType.QUALITY_720P, 0.5f);
        // With no camera profiles, the profile takes the raw screen size, 4000000 bps at 30 fps,
        // and profileQuality -1.
        assertEquals(screen.x + "x" + screen.y + " 4000000 30 -1",
                defaults.width + "x" + defaults.height + " " + defaults.videoBitRate + " " + defaults.videoFrameRate
                        + " " + defaults.profileQuality);

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        addProfile(CamcorderProfile.QUALITY_720P);
        // A 1080p request falls back to 720p. Portrait swaps the profile's landscape size, and the
        // bit rate sits halfway in 720p's range.
        RecorderProfile hd = RecorderProfile.getRecorderProfile(app, VideoQualityType.QUALITY_1080P, 0.5f);
        // 720x1280 is the landscape 1280x720 swapped for portrait, and the 24 fps comes from the
        // added profile.
        assertEquals("720x1280 2500000 24", hd.width + "x" + hd.height + " " + hd.videoBitRate + " " + hd.videoFrameRate);

        addProfile(CamcorderProfile.QUALITY_1080P);
        RecorderProfile screenSize = RecorderProfile.getRecorderProfile(app, VideoQualityType.QUALITY_MATCH_SCREEN_SIZE, 1f);
        // QUALITY_MATCH_SCREEN_SIZE at quality 1 keeps the raw screen size and gives 8000000 bps.
        assertEquals(screen.x + "x" + screen.y + " 8000000", screenSize.width + "x" + screenSize.height + " "
                + screenSize.videoBitRate);
        // The encoder opened to log its sizes is released by each of the three calls.
        assertEquals(3, ShadowReleasedMediaCodec.released);
    }
}
