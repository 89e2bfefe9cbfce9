/*
 * Boots MainActivity under Robolectric with logs on standard output, then plays a short session: a
 * signed package, a battery broadcast, a back press, then pause, stop and destroy. Finally it
 * prints the static readings the game would see. Fixed sleeps give the wifi poll and the GL thread
 * time to run, since nothing here waits on them.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host (the README's start command). Not a test: it asserts
 * nothing, and its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The device installs the app signed: a stand-in certificate gives the key hash.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature("3082010a0282010100")};
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Level 45 of scale 50 reads as 90 percent, charging on USB gives the USB plug type, and
        // temperature 312 is kept as it is.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        // Broadcasts reach the registered battery receiver only when the main looper runs.
        shadowOf(getMainLooper()).idle();
        Thread.sleep(3000);

        // A down and an up make one back press, which the activity hands to the game on its GL
        // thread.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Thread.sleep(500);
        // Destroying the activity unregisters the battery receiver and stops the wifi poll before
        // the readings are printed.
        controller.pause().stop().destroy();

        System.out.println("battery=" + AppActivity.battery + " chargeStatus=" + AppActivity.chargeStatus
                + " batteryTemp=" + AppActivity.batteryTemp + " wifi_speed=" + AppActivity.wifi_speed
                + " conversionData=" + AppActivity.conversionData);
    }
}
