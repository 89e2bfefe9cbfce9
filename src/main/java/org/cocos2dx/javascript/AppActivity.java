/*
 * Keeps process-wide static state that other code writes and the game reads as plain values:
 * device readings, build ids and conversion data as a JSON string. onCreate must run first, so a
 * reading that no broadcast or poll has set yet shows as -1. getKeyHash and showSplash both reach
 * Android through Cocos2dxActivity.getContext, so they work only after the game activity exists.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.security.MessageDigest;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

/**
 * Holds what the game reads: the device readings, this build's ids and the conversion data.
 */
public class AppActivity {

    // This build's ids, handed to Adjust as session callback parameters. Replace them with the real
    // ones.
    public static String appId = "YOUR_APP_ID";
    public static String channelId = "YOUR_CHANNEL_ID";

    /**
     * Charge as a percent of the broadcast's level over its scale: level 45 of scale 50 gives 90
     * in the tests.
     */
    public static int battery;
    /**
     * The broadcast's plug type while charging or full, else 0 even when plugged in.
     */
    public static int chargeStatus;
    /**
     * The broadcast's raw temperature extra (312 stays 312), or -1 when the broadcast has none.
     */
    public static int batteryTemp;
    /**
     * Wifi RSSI without its sign (-67 gives 67), or -1 while wifi is off.
     */
    public static int wifi_speed;
    public static String conversionData = "{}";

    /**
     * Starts the readings afresh for a new activity: -1 is unknown and 0 is not charging.
     */
    public static void onCreate() {
        battery = -1;
        chargeStatus = 0;
        batteryTemp = -1;
        wifi_speed = -1;
    }

    /**
     * Returns the Base64 SHA-1 digest of the app's signing certificate, or "" when there is none.
     */
    public static String getKeyHash() {
        try {
            Context context = Cocos2dxActivity.getContext();
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            MessageDigest md = MessageDigest.getInstance("SHA");
            // Only the first signature is hashed; when there are no signatures this lookup throws
            // and the method ends on the empty string below.
            md.update(info.signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Adds a full-window image on top of the activity's existing content, so when called after the
     * game view is set, the image covers the game.
     */
    public static void showSplash() {
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        ImageView splash = new ImageView(activity);
        splash.setImageResource(R.drawable.splash);
        splash.setScaleType(ImageView.ScaleType.FIT_XY);
        activity.addContentView(splash, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void setConversionData(Map<String, String> data) {
        // Each map entry becomes a string member of a new JSON object, which replaces the previous
        // conversion data entirely.
        conversionData = new JSONObject(data).toString();
    }
}
