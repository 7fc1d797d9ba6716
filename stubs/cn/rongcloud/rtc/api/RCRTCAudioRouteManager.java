package cn.rongcloud.rtc.api;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioRouteListener;
import cn.rongcloud.rtc.audioroute.RCAudioRouteType;

/**
 * Stand-in for the host SDK's audio router, on AudioManager: Bluetooth while SCO is connected,
 * else the wired headset while plugged, else the speaker.
 */
public class RCRTCAudioRouteManager {
    private static final RCRTCAudioRouteManager INSTANCE = new RCRTCAudioRouteManager();
    private IRCRTCAudioRouteListener listener;
    private Context context;
    private AudioManager audioManager;
    private RCAudioRouteType route;
    private boolean headsetPlugged;
    private boolean bluetoothConnected;
    private boolean scoConnected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
                headsetPlugged = intent.getIntExtra("state", 0) == 1;
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    bluetoothConnected = true;
                    audioManager.startBluetoothSco();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    bluetoothConnected = false;
                    audioManager.stopBluetoothSco();
                }
            } else {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                scoConnected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED;
                if (state == AudioManager.SCO_AUDIO_STATE_ERROR && bluetoothConnected && listener != null) {
                    listener.onRouteSwitchFailed(route, RCAudioRouteType.HEADSET_BLUETOOTH);
                    return;
                }
            }
            applyRoute(false);
        }
    };

    public static RCRTCAudioRouteManager getInstance() {
        return INSTANCE;
    }

    public void setOnAudioRouteChangedListener(IRCRTCAudioRouteListener listener) {
        this.listener = listener;
    }

    public void init(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // Starts from nothing known: the broadcasts, sticky ones among them, tell the state.
        headsetPlugged = bluetoothConnected = scoConnected = false;
        route = null;
        context.registerReceiver(receiver, filter);
        applyRoute(false);
    }

    public void resetAudioRouteState() {
        applyRoute(true);
    }

    public void unInit() {
        context.unregisterReceiver(receiver);
        audioManager.stopBluetoothSco();
    }

    private void applyRoute(boolean report) {
        RCAudioRouteType next = scoConnected ? RCAudioRouteType.HEADSET_BLUETOOTH
                : headsetPlugged ? RCAudioRouteType.HEADSET : RCAudioRouteType.SPEAKER_PHONE;
        audioManager.setBluetoothScoOn(next == RCAudioRouteType.HEADSET_BLUETOOTH);
        audioManager.setSpeakerphoneOn(next == RCAudioRouteType.SPEAKER_PHONE);
        report |= next != route;
        route = next;
        if (report && listener != null) {
            listener.onRouteChanged(next);
        }
    }
}
