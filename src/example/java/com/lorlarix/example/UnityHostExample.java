/*
 * Runs the game's activity under Robolectric and drives each plug-in the way the game's scripts
 * call it, printing every result and callback. Messages the game receives are written to the log
 * under UnityPlayer.TAG, and printMessages prints the entries added since its last call. The
 * activity is set up first because every later call reads it back from
 * UnityPlayer.currentActivity. The calls then go in a fixed order: device and network facts,
 * billing through reflection, age signals, Play Integrity, passkeys and install keys, text to
 * speech, and finally screen recording. Calls that answer on other threads are awaited with
 * latches before the next section starts.
 */
package com.lorlarix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.firebase.URLSchemeMessagingUnityPlayerActivity;
import com.lorlarix.AgeSignals.AgeSignalBridge;
import com.lorlarix.haeginmodule.NetworkInfo;
import com.lorlarix.security.DeviceIdBridge;
import com.lorlarix.security.InstallKeyBridge;
import com.lorlarix.security.PasskeyBridge;
import com.lorlarix.security.PlayIntegrityBridge;
import com.lorlarix.tts.NativeTTS;
import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecorderController;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingService;
import com.priterex.screenrecorderkit.videorecorder.internal.VideoQualityType;
import com.unity3d.player.UnityPlayer;

import keystore.standin.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the Unity player: launches the game's activity and calls the plug-ins as the game's
 * scripts do, printing every message the game receives and every callback. It also plays the
 * device's parts that Robolectric lacks. Run it with `mvn -B -q test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Count of UnityPlayer.TAG log entries already printed; printMessages starts from this index,
     * so each message is printed once.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume; currentActivity is only
        // read after that.
        ActivityController<URLSchemeMessagingUnityPlayerActivity> game =
                Robolectric.buildActivity(URLSchemeMessagingUnityPlayerActivity.class).setup();
        Activity activity = UnityPlayer.currentActivity;
        // newIntent hands the deep link to the running activity as a new intent, and the message
        // this produces is printed by the next call.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.lorlarix.playtogether://invite?code=42")));
        printMessages();

        // Device and network
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Gives the shadow telephony manager an operator name, so getNetworkOperatorName has
        // something to return.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("KT");
        print("isVPNActive", NetworkInfo.isVPNActive());
        print("getNetworkOperatorName", NetworkInfo.getNetworkOperatorName());
        print("display", NetworkInfo.getDisplayWidth() + "x" + NetworkInfo.getDisplayHeight());
        // The argument picks the code length: for a Korean locale DeviceInfoTest expects "ko" for
        // 2 and "kor" for 3.
        print("NativeGetISO639Code", NetworkInfo.NativeGetISO639Code(2) + " " + NetworkInfo.NativeGetISO639Code(3));
        NetworkInfo.showToast("Hello");
        NetworkInfo.lockDeviceRotation(true);
        // Prints the requested orientation as its ActivityInfo constant value.
        print("lockDeviceRotation(true)", activity.getRequestedOrientation());
        print("getSsaid", DeviceIdBridge.getSsaid());
        print("getOsUser", DeviceIdBridge.getOsUser());

        // Billing: InAppBilling is package-private, and the game reaches it through JNI.
        callBilling("Connect");
        // Each call looks up a static method by name with one String parameter per argument, so
        // ClearProducts takes none and AddProduct takes two.
        callBilling("ClearProducts");
        callBilling("AddProduct", "gem_pack_small", "inapp");
        callBilling("QueryProductDetails");
        callBilling("LaunchBillingFlow", "gem_pack_small", "account-1", "profile-1");
        // Prints the messages the billing calls sent to the game.
        printMessages();

        // Play services
        AgeSignalBridge.CheckAgeSignals();
        printMessages();
        // Only the status and code are printed here, and only status and result for request.
        PlayIntegrityBridge.prepare(552233L, (status, code, result, detail) -> print("prepare", status + " " + code));
        PlayIntegrityBridge.request("hash", (status, code, result, detail) -> print("request", status + " " + result));

        // Passkeys answer on their own thread.
        String creation = "{\"rp\":{\"id\":\"example.com\",\"name\":\"Example\"},\"user\":{\"id\":\"dXNlcjE\","
                + "\"name\":\"player\"},\"challenge\":\"Y2hhbGxlbmdl\",\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}";
        // Counts down once per passkey callback, so the await returns when both have answered or
        // after 10 seconds.
        CountDownLatch passkeys = new CountDownLatch(2);
        PasskeyBridge.register(activity, creation, (status, result, error) -> {
            print("register", status + " " + result + " " + error);
            passkeys.countDown();
        });
        PasskeyBridge.authenticate(activity, "{\"rpId\":\"example.com\",\"challenge\":\"c2lnbi1pbg\"}", false,
                (status, result, error) -> {
                    print("authenticate", status + " " + result + " " + error);
                    passkeys.countDown();
                });
        // await returns false on timeout and the example goes on either way.
        passkeys.await(10, TimeUnit.SECONDS);

        // Install key: the platform installs its AndroidKeyStore when the process starts.
        Security.addProvider(new AndroidKeyStoreProvider());
        // Same latch pattern as for passkeys: one count for each of the two install-key callbacks.
        CountDownLatch keys = new CountDownLatch(2);
        // The challenge is the Base64 of the UTF-8 bytes, with NO_WRAP so it has no line breaks.
        String challenge = Base64.encodeToString("server-nonce".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        InstallKeyBridge.createInstallKey(challenge, (status, code, result, detail) -> {
            print("createInstallKey", status + " " + code + " " + result);
            keys.countDown();
        });
        InstallKeyBridge.sign(challenge, (status, code, result, detail) -> {
            print("sign", status + " " + code + " " + result);
            keys.countDown();
        });
        keys.await(10, TimeUnit.SECONDS);

        // Text to speech: the example plays the engine's onInit and onDone.
        NativeTTS tts = new NativeTTS(activity, new NativeTTS.NativeTTSCallback() {
            @Override
            public void onSynthesisComplete(String fileId) {
                print("onSynthesisComplete", fileId);
            }

            @Override
            public void onError(String error) {
                print("onError", error);
            }
        });
        // Registers Korean as available, so the shadow engine accepts the language that
        // setupLanguage asks for.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
        tts.setupLanguage("ko-KR");
        // The last TextToSpeech the shadow saw is the one NativeTTS just built.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Init is reported as successful before any synthesis is requested.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tts.synthesizeToFile("안녕하세요", "greeting", "ko-KR", 1f, 1f);
        // The path of the file the shadow last synthesized is passed to onDone as the utterance
        // id.
        engine.getUtteranceProgressListener().onDone(engine.getLastSynthesizeToFile().getAbsolutePath());

        // Screen recording, with a capture result as the system's consent dialog gives it.
        addVideoEncoder();
        // Must come before the recorder is built, so that its bindService reaches a live service.
        registerRecordingService(activity.getApplication());
        // The bit rate fraction of 0.5 places the bit rate halfway through the 720p quality's
        // range.
        ScreenRecorderController recorder = new ScreenRecorderController(activity,
                new VideoRecorderSettings(VideoQualityType.QUALITY_720P, 0.5f), new IVideoRecorderListener() {
                    @Override
                    public void onRecordingStarted() {
                        print("onRecordingStarted", "");
                    }

                    @Override
                    public void onRecordingAvailable(String path) {
                        print("onRecordingAvailable", path);
                    }

                    @Override
                    public void onRecordingFailed(Error error, String description) {
                        print("onRecordingFailed", error + " " + description);
                    }
                });
        recorder.startRecording(captureResult());
        // Runs the main looper's pending tasks, so work posted while binding and starting finishes
        // before stopRecording.
        shadowOf(Looper.getMainLooper()).idle();
        recorder.stopRecording();
    }

    private static void print(String call, Object result) {
        System.out.println("  " + call + " -> " + result);
    }

    /**
     * Prints the slice from printed up to the current size of the tag's log list, advancing
     * printed once per entry.
     */
    private void printMessages() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG).subList(printed,
                ShadowLog.getLogsForTag(UnityPlayer.TAG).size())) {
            System.out.println("game <- " + item.msg);
            printed++;
        }
    }

    /**
     * getMethod finds only public methods; setAccessible is still needed to invoke them on a class
     * that is not public. The null target works because the methods are static. For example,
     * ("AddProduct", "gem_pack_small", "inapp") resolves to AddProduct(String, String).
     */
    private static void callBilling(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = Class.forName("com.lorlarix.haeginmodule.InAppBilling").getMethod(name, types);
        method.setAccessible(true);
        // Casting to Object[] makes invoke spread the strings as separate arguments instead of
        // passing one array.
        method.invoke(null, (Object[]) args);
    }

    /** The device's video encoder, which RecorderProfile probes. */
    public static void addVideoEncoder() {
        // The format's 1920x1080 size caps what the encoder reports it can handle.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, 1920, 1080);
        // Registers an encoder that accepts surface input, the color format a recording fed from a
        // surface needs.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("example.video.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    /** Lets bindService reach the recording service, as the system does. */
    public static ScreenRecordingService registerRecordingService(Application application) {
        Intent intent = new Intent(application, ScreenRecordingService.class);
        // Builds and creates the service, so that its binder exists.
        ScreenRecordingService service = Robolectric.buildService(ScreenRecordingService.class, intent).create().get();
        // Maps this intent to the service's binder, so bindService delivers it to the connection.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, ScreenRecordingService.class), service.onBind(intent));
        return service;
    }

    /** How the system tells the last projection that it has ended. */
    public static IMediaProjectionCallback projectionCallback;

    /**
     * The capture result of the system's consent dialog: its binder answers with a projection
     * whose calls all return defaults.
     */
    public static Intent captureResult() {
        // Every IMediaProjection call goes through this handler.
        IInterface projection = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    // A call whose only argument is an IMediaProjectionCallback registers that
                    // callback, and it is kept so the end of the projection can be reported later.
                    if (args != null && args.length == 1 && args[0] instanceof IMediaProjectionCallback) {
                        projectionCallback = (IMediaProjectionCallback) args[0];
                    }
                    Class<?> type = method.getReturnType();
                    // Boolean calls answer false.
                    if (type == boolean.class) {
                        return false;
                    }
                    // Other primitive returns get 0, while object and void returns get null.
                    return type.isPrimitive() && type != void.class ? 0 : null;
                });
        // queryLocalInterface hands back the proxy, so IMediaProjection.Stub.asInterface uses it
        // directly instead of making a remote call.
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        Bundle extras = new Bundle();
        // The extra key under which MediaProjectionManager.getMediaProjection looks up the
        // projection binder.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }
}
