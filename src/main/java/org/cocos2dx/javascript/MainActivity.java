/*
 * Hosts the Cocos2d-x game view and feeds device status into static fields on AppActivity.
 * onCreate calls AppActivity.onCreate before the engine's superclass setup. Only the task-root
 * instance then starts SDKWrapper, a thread that samples Wi-Fi signal every second and a battery
 * receiver, then shows the splash. onDestroy undoes that setup under the same task-root check.
 * Back presses go to SDKWrapper and to the script-side handler on the GL thread.
 */
package org.cocos2dx.javascript;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class MainActivity extends Cocos2dxActivity {

    private final BatteryReceiver mReceiver = new BatteryReceiver();
    private Thread mWifiThread;

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Asks for RGB565 color, no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        SDKWrapper.getInstance().setGLSurfaceView(glSurfaceView, this);
        return glSurfaceView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mGameResName = "tpatti3A";

        AppActivity.onCreate();

        super.onCreate(savedInstanceState);

        // A non-root instance returns here, skipping SDK, thread and receiver setup. onDestroy
        // checks the same condition, so it never unregisters a receiver this instance did not
        // register.
        if (!isTaskRoot()) {
            return;
        }
        System.out.println(AppActivity.getKeyHash());

        SDKWrapper.getInstance().init(this);

        initWifi();
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        AppActivity.showSplash();
    }

    static class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    // Percentage from level over scale, e.g. level 45 on scale 50 gives 90.
                    AppActivity.battery = (int) (level * 100.0 / scale);
                    int state = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    boolean isCharging = state == BatteryManager.BATTERY_STATUS_CHARGING
                            || state == BatteryManager.BATTERY_STATUS_FULL;

                    // chargeStatus holds the plug type only while charging or full, and 0
                    // otherwise.
                    int type = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    if (isCharging) {
                        AppActivity.chargeStatus = type;
                    } else {
                        AppActivity.chargeStatus = 0;
                    }

                    // The temperature extra is in tenths of a degree Celsius, and -1 means it was
                    // missing.
                    AppActivity.batteryTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Both the down and up back events are consumed, so the system never handles back. Only
        // the up event calls onBackPressed, once per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.getInstance().onBackPressed();
        // The script call is queued to the GL thread, where the engine's JavaScript runs.
        this.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString("window.jsbManager.onBackPress();"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!isTaskRoot()) {
            return;
        }

        SDKWrapper.getInstance().onDestroy();
        unregisterReceiver(mReceiver);
        // If the interrupt lands during a speed read, the flag stays set, so the next sleep throws
        // at once and the loop ends.
        mWifiThread.interrupt();
    }

    private void initWifi() {
        mWifiThread = new Thread() {
            @Override
            public void run() {
                // Polls every second until onDestroy interrupts the thread.
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    AppActivity.wifi_speed = _getWifiSpeed();
                }

            }

        };
        mWifiThread.start();

    }

    private int _getWifiSpeed()  {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifi_speed = -1;
        if (wifiManager.isWifiEnabled()) {
            // RSSI is negative dBm, so abs turns -55 into 55. The caller sees -1 only when Wi-Fi
            // is disabled.
            wifi_speed = Math.abs(wifiManager.getConnectionInfo().getRssi());
        }
        return wifi_speed;
    }

    public void _loginFacebook(){
    }

}
