/*
 * Checks RCPlayerEngine against ShadowMediaPlayer. Each test drives the engine, waits on the
 * results queue for the listener, then reads the state or data source of the shadow behind the
 * engine's MediaPlayer. The create listener catches each new shadow in media, so the tests see the
 * player the engine built on its own thread. tearDown quits that thread's looper after every test.
 */
package cn.rongcloud.rtc.media.player.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import cn.rongcloud.rtc.api.stream.view.RCRTCBaseView;
import cn.rongcloud.rtc.plugin.player.IPlayerPrepareListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class RCPlayerEngineTest {
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final IPlayerPrepareListener listener = new IPlayerPrepareListener() {
        @Override
        public void onCompletion() {
            results.add("onCompletion");
        }

        @Override
        public void onError() {
            results.add("onError");
        }
    };
    /**
     * volatile because the create listener writes it on the engine's worker thread while the test
     * thread reads it.
     */
    private volatile ShadowMediaPlayer media;
    private RCPlayerEngine engine;
    private RCRTCBaseView view;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(toDataSource("rtmp://live/one"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(toDataSource("rtmp://live/two"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Keeps the shadow of the most recently made MediaPlayer, which is the one the engine
        // drives.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
        engine = new RCPlayerEngine();
        view = new RCRTCBaseView(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Ends the worker thread so it does not outlive the test's engine.
        engine.quitLooper();
    }

    private String result() throws InterruptedException {
        // Gives null after 5 seconds without a callback, so a missing callback fails assertEquals
        // instead of hanging the test.
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void prepareOpensThePathAndPlaysOnlyWhenAsked() throws Exception {
        // With startOnPrepared 0 the player is prepared but not started.
        engine.prepare("rtmp://live/one", view, 15, 0, listener);
        assertEquals("onCompletion", result());
        assertEquals(State.PREPARED, media.getState());

        // The second prepare resets the same player, and 1 makes onPrepared start it.
        engine.prepare("rtmp://live/one", view, 15, 1, listener);
        assertEquals("onCompletion", result());
        assertEquals(State.STARTED, media.getState());
    }

    @Test
    public void prepareReportsErrorsFromThePathAndThePlayer() throws Exception {
        // This path has no media info registered in setUp, so opening it fails and the listener
        // gets onError.
        engine.prepare("rtmp://live/none", view, 15, 1, listener);
        assertEquals("onError", result());

        engine.prepare("rtmp://live/one", view, 15, 1, listener);
        assertEquals("onCompletion", result());
        // An error the player raises after preparing also reaches the listener, through the error
        // callback.
        media.invokeErrorListener(1, 0);
        assertEquals("onError", result());
    }

    @Test
    public void startAndPauseDrivePlayback() throws Exception {
        engine.prepare("rtmp://live/one", view, 15, 0, listener);
        assertEquals("onCompletion", result());
        engine.start();
        // media's handler runs on the engine's worker looper, so idling that looper runs what the
        // engine queued there before the state is read.
        shadowOf(media.getHandler().getLooper()).idle();
        assertEquals(State.STARTED, media.getState());
        engine.pause();
        shadowOf(media.getHandler().getLooper()).idle();
        assertEquals(State.PAUSED, media.getState());
    }

    @Test
    public void switchPlaybackAddressPlaysTheNewAddress() throws Exception {
        engine.prepare("rtmp://live/one", view, 15, 1, listener);
        assertEquals("onCompletion", result());
        engine.switchPlaybackAddress("rtmp://live/two", 15, listener);
        assertEquals("onCompletion", result());
        // The data source shows the same player now holds the second path.
        assertEquals(toDataSource("rtmp://live/two"), media.getDataSource());
        assertEquals(State.STARTED, media.getState());

        // Switching to a path with no media info ends in onError.
        engine.switchPlaybackAddress("rtmp://live/none", 15, listener);
        assertEquals("onError", result());
    }

    @Test
    public void restoreGoesOnAtTheNewPath() throws Exception {
        engine.prepare("rtmp://live/one", view, 15, 1, listener);
        assertEquals("onCompletion", result());
        // restore starts playback once prepared, even from paused.
        engine.pause();
        engine.restore("rtmp://live/two", listener);
        assertEquals("onCompletion", result());
        assertEquals(toDataSource("rtmp://live/two"), media.getDataSource());
        assertEquals(State.STARTED, media.getState());
    }

    @Test
    public void releaseThenQuitLooperEndsPlayerAndThread() throws Exception {
        engine.prepare("rtmp://live/one", view, 15, 1, listener);
        assertEquals("onCompletion", result());
        engine.release();
        // After release, every opening call answers onError at once.
        engine.restore("rtmp://live/two", listener);
        assertEquals("onError", result());
        // END is the state MediaPlayer.release leaves, and no later call revives the player.
        assertEquals(State.END, media.getState());

        // The shadow's handler runs on the worker looper, so this is the worker thread itself.
        Thread worker = media.getHandler().getLooper().getThread();
        engine.quitLooper();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void versionIs569() {
        // Pins the version string the engine reports.
        assertEquals("5.6.9", RCPlayerEngine.getVersion());
    }
}
