/*
 * Checks that a background poll started by MainActivity copies the wifi RSSI into
 * AppActivity.wifi_speed, and that the poll stops when the activity is destroyed. It does this by
 * changing the shadow WifiManager and waiting for the static field to follow.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// Alone in its class, so no poll of another test's activity writes wifi_speed meanwhile.
@RunWith(RobolectricTestRunner.class)
public class WifiPollTest {

    private static void awaitWifiSpeed(int expected) throws InterruptedException {
        // Waits up to 300 × 10 ms = 3 s for the poll to write the value, then asserts it.
        for (int i = 0; i < 300 && AppActivity.wifi_speed != expected; i++) {
            Thread.sleep(10);
        }
        assertEquals(expected, AppActivity.wifi_speed);
    }

    @Test
    public void wifiSpeedIsThePolledRssiOrMinusOneWhenOffUntilDestroy() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WifiManager wifi = (WifiManager) controller.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-67);
        shadowOf(wifi).setConnectionInfo(info);
        // An RSSI of -67 is stored without its sign.
        awaitWifiSpeed(67);

        wifi.setWifiEnabled(false);
        awaitWifiSpeed(-1);

        controller.pause().stop().destroy();
        // The poll has stopped, so re-enabling wifi with the same RSSI must leave -1 rather than
        // bring back 67.
        Thread.sleep(100);
        wifi.setWifiEnabled(true);
        Thread.sleep(1500);
        assertEquals(-1, AppActivity.wifi_speed);
    }
}
