/*
 * Drives MainActivity through Robolectric against the engine stubs, checking what its create
 * builds (game view, splash, battery receiver, AppUtils), how battery broadcasts map onto
 * AppActivity's readings, how back presses reach the script bridge, and the key hash. Broadcasts
 * are delivered only when the main looper is idled. The stub's GL thread is a real worker thread,
 * so tests block it or wait on it explicitly. The stubs' log lines show which engine calls were
 * made.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int batteryReceivers() {
        // Counts the receivers a battery-changed broadcast would reach, which are the ones
        // MainActivity registered.
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size();
    }

    private static void sendBattery(Intent intent, int level, int scale, int status, int plugged) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        // Broadcasts reach receivers only when the main looper runs, so this idles it before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startBuildsTheGameAroundItsViewAndSetsUpTheTaskRoot() {
        // Non-default values that create must reset to -1 and 0.
        AppActivity.battery = 50;
        AppActivity.chargeStatus = 2;
        MainActivity activity = start();

        // The stub logs mGameResName in its onCreate, so MainActivity must set the name before
        // calling super.onCreate.
        assertEquals("starting game tpatti3A", ShadowLog.getLogsForTag("Cocos2dxActivity").get(0).msg);
        // The window is set up without an action bar.
        assertNull(activity.getActionBar());
        assertEquals(-1, AppActivity.battery);
        assertEquals(0, AppActivity.chargeStatus);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The stub wraps the game view in a FrameLayout, which is the content's first child.
        Cocos2dxGLSurfaceView view = (Cocos2dxGLSurfaceView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
        Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
        // Red, green, blue, alpha, depth and stencil bits: RGB565 with no alpha, a 16-bit depth
        // buffer and an 8-bit stencil, read from GLSurfaceView's private chooser fields.
        int[] sizes = {5, 6, 5, 0, 16, 8};
        String[] names = {"mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize"};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(names[i], sizes[i], (int) ReflectionHelpers.getField(chooser, names[i]));
        }

        // AppUtils' first log is the start of the install-referrer connection.
        assertEquals("install start referrer", ShadowLog.getLogsForTag("AppUtils").get(0).msg);
        assertEquals(1, batteryReceivers());
        // The game frame plus the splash added over it.
        assertEquals(2, content.getChildCount());
    }

    @Test
    public void anActivityThatIsNotTaskRootSetsUpNothing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Only the task-root activity registers the receiver, starts AppUtils or shows the splash.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();

        assertEquals(0, batteryReceivers());
        assertTrue(ShadowLog.getLogsForTag("AppUtils").isEmpty());
        assertEquals(1, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void batteryBroadcastsSetTheReadings() {
        start();
        // 45 of 50 gives 90 percent, and charging on USB gives the USB plug value.
        sendBattery(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312),
                45, 50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(90, AppActivity.battery);
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, AppActivity.chargeStatus);
        assertEquals(312, AppActivity.batteryTemp);

        // Full counts as charging, so the AC plug type is kept; with no temperature extra, the
        // reading falls back to -1.
        sendBattery(new Intent(Intent.ACTION_BATTERY_CHANGED),
                100, 100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(BatteryManager.BATTERY_PLUGGED_AC, AppActivity.chargeStatus);
        assertEquals(-1, AppActivity.batteryTemp);

        // Discharging gives 0 even with AC plugged in.
        sendBattery(new Intent(Intent.ACTION_BATTERY_CHANGED),
                30, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(30, AppActivity.battery);
        assertEquals(0, AppActivity.chargeStatus);
    }

    @Test
    public void backPressGoesToTheGameOnceOnItsGlThread() throws Exception {
        MainActivity activity = start();
        Semaphore glThreadBusy = new Semaphore(0);
        // Blocks the single GL thread, so the back-press work must queue behind this task instead
        // of running at once.
        activity.runOnGLThread(glThreadBusy::acquireUninterruptibly);

        // Both the down and the up are consumed, yet nothing reaches the bridge while the GL
        // thread is blocked.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").isEmpty());

        glThreadBusy.release();
        CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs tasks in order, so this one finishes only after the queued back-press
        // work.
        activity.runOnGLThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Two key events make one call: the back press reaches the game once, and the activity
        // itself does not finish.
        assertEquals(1, ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").size());
        assertEquals("evalString: window.jsbManager.onBackPress();",
                ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").get(0).msg);
        assertFalse(activity.isFinishing());

        // Keys other than back are not consumed.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void destroyingTheTaskRootUnregistersTheBatteryReceiver() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A result passes through the SDK wrapper and leaves teardown unaffected.
        controller.get().onActivityResult(1, 0, new Intent());
        controller.pause().stop().destroy();

        assertEquals(0, batteryReceivers());
    }

    @Test
    public void keyHashIsTheBase64Sha1OfTheSigningCertificate() {
        MainActivity activity = start();
        // The package has no signatures yet, so getKeyHash falls back to the empty string.
        assertEquals("", AppActivity.getKeyHash());

        PackageInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        // The Base64 SHA-1 of the three certificate bytes, computed afresh on each call.
        assertEquals("cDeAcZjCKn0rCAc3HXY3eahP388=", AppActivity.getKeyHash());
    }

    @Test
    public void splashFillsTheWindowOverTheGameView() {
        MainActivity activity = start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The splash is the second child, drawn over the game frame.
        ImageView splash = (ImageView) content.getChildAt(1);

        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().height);
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
    }
}
