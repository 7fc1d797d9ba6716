/*
 * Checks the uni-app router module through the Android broadcasts it reacts to. Each test sets the
 * page instance and sends intents, idling the main looper so receivers run. It then compares the
 * events the module fired, read back from the log, with the expected JSON lines. start, stop and
 * reset return 0 or -1 depending on whether routing is on.
 */
package cn.rongcloud.rtc.router.uni;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import cn.rongcloud.rtc.audioroute.RCAudioRouteType;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RCUniRTCRouterModuleTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final RCUniRTCRouterModule module = new RCUniRTCRouterModule();

    @Before
    public void setUp() {
        module.mUniSDKInstance = new UniSDKInstance(app);
    }

    // The events the module fired to JS, as the uni-app stand-in logs them.
    private List<String> events() {
        // Log entries come back in order, so each element is one event as its name followed by its
        // JSON params.
        return ShadowLog.getLogsForTag("UniSDKInstance").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static String routed(int type) {
        // The type is the route's device code, for example 3 for a plugged headset.
        return "RCUniRTCRouter-onAudioDeviceRouted {\"type\":" + type + "}";
    }

    private void send(String action, String extra, int value) {
        app.sendBroadcast(new Intent(action).putExtra(extra, value));
        // Idling the main looper delivers the broadcast before the next assertion reads the
        // events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startFiresEachRouteChangeOnce() {
        // 0 for the first start, -1 for a second start while routing is on.
        assertEquals(0, module.startAudioRouteing());
        assertEquals(-1, module.startAudioRouteing());
        send(AudioManager.ACTION_HEADSET_PLUG, "state", 1);
        // Start fires the speaker route, code 0; the plug fires the headset, code 3; the second
        // start fires nothing.
        assertEquals(Arrays.asList(routed(0), routed(3)), events());
    }

    @Test
    public void failedBluetoothSwitchFiresRouteFailed() {
        module.startAudioRouteing();
        // The Bluetooth connect leaves the route on speaker, so it fires no event.
        send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        // An SCO error while Bluetooth is connected fires a route failure from speaker (0) to
        // Bluetooth (2); the later SCO connect then routes to Bluetooth.
        send(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
        send(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(Arrays.asList(routed(0),
                "RCUniRTCRouter-onAudioDeviceRouteFailed {\"currentType\":0,\"failedType\":2}",
                routed(2)), events());
    }

    @Test
    public void resetAppliesTheRouteAgainOnlyWhenStarted() {
        // Before start, reset does nothing and returns -1.
        assertEquals(-1, module.resetAudioRouteingState());
        module.startAudioRouteing();
        send(AudioManager.ACTION_HEADSET_PLUG, "state", 1);
        assertEquals(0, module.resetAudioRouteingState());
        // Index 2 comes after the start event and the plug event: reset fires the headset route
        // again even though it did not change.
        assertEquals(routed(3), events().get(2));
    }

    @Test
    public void stopEndsEventsOnlyWhenStarted() {
        assertEquals(-1, module.stopAudioRouteing());
        module.startAudioRouteing();
        // Only the start event is logged before stop, and after stop the plug fires nothing, so
        // the count stays 1.
        assertEquals(0, module.stopAudioRouteing());
        send(AudioManager.ACTION_HEADSET_PLUG, "state", 1);
        assertEquals(1, events().size());
        // A second stop returns -1 because routing is already off.
        assertEquals(-1, module.stopAudioRouteing());
    }

    @Test
    public void routeTypesMapToTheDeviceCodes() {
        // Listed in the order of device codes 0 to 3, so each index is the code its type must map
        // to.
        RCAudioRouteType[] types = {RCAudioRouteType.SPEAKER_PHONE, RCAudioRouteType.EARPIECE,
                RCAudioRouteType.HEADSET_BLUETOOTH, RCAudioRouteType.HEADSET};
        for (int code = 0; code < types.length; code++) {
            assertEquals(code, module.toAudioDeviceType(types[code]).ordinal());
        }
    }
}
