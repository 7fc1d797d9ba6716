/*
 * Runs the player engine and the router module end to end under Robolectric and prints what each
 * step yields instead of asserting. The player half registers fake streams with ShadowMediaPlayer
 * and drives the engine through prepare, pause, start, switch, restore and release, blocking on
 * the results queue after each call that takes a listener. The router half starts routing, sends
 * headset, Bluetooth and SCO broadcasts, and idles the main looper so the receivers run, then
 * resets and stops.
 */
package cn.rongcloud.rtc;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import cn.rongcloud.rtc.api.stream.view.RCRTCBaseView;
import cn.rongcloud.rtc.media.player.api.RCPlayerEngine;
import cn.rongcloud.rtc.plugin.player.IPlayerPrepareListener;
import cn.rongcloud.rtc.router.uni.RCUniRTCRouterModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The hosts' part, run by `mvn -B test -Dtest=Example`: a host SDK drives the player, a uni-app page the router. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    // The host waits for each listener before its next call.
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        // Sends Log output to the console, so the error lines and the module's event lines appear
        // between the printed results.
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        // The device's part: the streams that exist.
        ShadowMediaPlayer.addMediaInfo(toDataSource("rtmp://live/one"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // MediaInfo(60000, 0) is a stream of 60000 ms that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(toDataSource("rtmp://live/two"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Opening this path throws the IOException from setDataSource, so the first prepare below
        // prints onError.
        ShadowMediaPlayer.addException(toDataSource("rtmp://live/none"), new IOException("no such stream"));

        RCPlayerEngine engine = new RCPlayerEngine();
        RCRTCBaseView view = new RCRTCBaseView(app);
        // startOnPrepared 1 asks for playback as soon as the stream is prepared.
        engine.prepare("rtmp://live/none", view, 15, 1, listener("prepare rtmp://live/none"));
        // poll waits up to 5 seconds and prints null if no listener answered by then.
        System.out.println(results.poll(5, TimeUnit.SECONDS));
        engine.prepare("rtmp://live/one", view, 15, 1, listener("prepare rtmp://live/one"));
        System.out.println(results.poll(5, TimeUnit.SECONDS));
        // pause and start take no listener, so nothing is awaited after them.
        engine.pause();
        engine.start();
        // Expected to print onCompletion once the second stream is prepared, on the same player.
        engine.switchPlaybackAddress("rtmp://live/two", 15, listener("switchPlaybackAddress rtmp://live/two"));
        System.out.println(results.poll(5, TimeUnit.SECONDS));
        engine.restore("rtmp://live/one", listener("restore rtmp://live/one"));
        System.out.println(results.poll(5, TimeUnit.SECONDS));
        engine.release();
        engine.quitLooper();
        // Finds the engine's worker thread by its name and waits up to 5 seconds for it to end
        // after quitLooper.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("RCPlayerThread_Work")) {
                thread.join(5000);
                System.out.println("release, quitLooper: worker alive " + thread.isAlive());
            }
        }
        System.out.println("version " + RCPlayerEngine.getVersion());

        RCUniRTCRouterModule module = new RCUniRTCRouterModule();
        // Set by hand here, where the uni-app runtime would set it.
        module.mUniSDKInstance = new UniSDKInstance(app);
        System.out.println("startAudioRouteing: " + module.startAudioRouteing());
        // A second start while routing is on is expected to return -1, as the module test asserts.
        System.out.println("startAudioRouteing again: " + module.startAudioRouteing());
        // A state of 1 means the wired headset is plugged in.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        // Sent broadcasts wait on the main looper, so no receiver runs until it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("resetAudioRouteingState: " + module.resetAudioRouteingState());
        System.out.println("stopAudioRouteing: " + module.stopAudioRouteing());
    }

    /**
     * Each listener tags its result with the call it answers, so a late or stray callback shows in
     * the printed line.
     */
    private IPlayerPrepareListener listener(final String call) {
        return new IPlayerPrepareListener() {
            @Override
            public void onCompletion() {
                results.add(call + ": onCompletion");
            }

            @Override
            public void onError() {
                results.add(call + ": onError");
            }
        };
    }
}
