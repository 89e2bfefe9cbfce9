/*
 * Sets up Adjust attribution tracking and the Play install-referrer lookup at application start,
 * and exposes the results through two static strings. onCreate restores the last attribution JSON
 * from shared preferences and registers a listener that rebuilds and saves it on each change. The
 * same listener hands the raw fields to a background thread, which adds ad ids and package details
 * before passing them to AppActivity.setConversionData. getGoogleAdId binds to the Play services
 * advertising id service through BlockingServiceConnection and reads the id with a raw binder call
 * in AdvertisingIdProxy, so it blocks and must run off the main thread.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    private static final String TAG = "AppUtils";
    /**
     * JSON text of the latest attribution. It stays "{}" until onCreate loads a saved value or the
     * attribution listener replaces it.
     */
    public static String adjustAttribution = "{}";
    /**
     * Stays empty until referrer setup reports OK, and becomes null if reading the referrer
     * throws.
     */
    public static String installReferrer = "";

    /**
     * Returns the Google advertising id, or "" on the main thread, without the Play Store package,
     * when binding fails, or on any error. Otherwise it blocks the caller until the service
     * connects.
     */
    public static String getGoogleAdId(Context context) {
        try {
            // ServiceConnection callbacks arrive on the main thread, so waiting for the binder
            // here would never finish.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                Log.d("MApplication", "google ad id get failed, refuse in main thread");
                return "";
            }
            // Throws if the Play Store is not installed
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            BlockingServiceConnection blockingServiceConnection = new BlockingServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            // A false return falls through to "".
            if (context.bindService(intent, blockingServiceConnection, Context.BIND_AUTO_CREATE)) {
                try {
                    return new AdvertisingIdProxy(
                            blockingServiceConnection.takeBinder()).getAdvertisingId();
                } finally {
                    // Unbinding in finally releases the connection even when the transaction
                    // throws.
                    context.unbindService(blockingServiceConnection);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null if the read throws, and endConnection is then skipped. An empty referrer is
     * logged and still returned.
     */
    private static String handleInstallReferrer(InstallReferrerClient client){
        String ref = null;
        try {
            ref = client.getInstallReferrer().getInstallReferrer();
            if (TextUtils.isEmpty(ref)){
                Log.e(TAG, "referrer is empty!");
            }
            client.endConnection();
        } catch (Exception e) {
            Log.e("InstallReferrerHelper", e.toString());
        }
        return ref;
    }

    private static void initGooglePlayInstallReferrer(Application application) {
        // The listener captures this client so handleInstallReferrer can read from it and close it
        // once setup finishes.
        InstallReferrerClient installReferrerClient = InstallReferrerClient.newBuilder(application).build();
        installReferrerClient.startConnection(new InstallReferrerStateListener() {
            // Any code other than these three returns without logging, and installReferrer keeps
            // its previous value.
            public void onInstallReferrerSetupFinished(int responseCode) {
                String msg = null;
                switch (responseCode) {
                    case InstallReferrerResponse.OK:
                        installReferrer = handleInstallReferrer(installReferrerClient);
                        msg = "custom install referrer:" + installReferrer;
                        break;
                    case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        msg = "SERVICE_UNAVAILABLE";
                        break;
                    case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        msg = "FEATURE_NOT_SUPPORTED";
                        break;
                    default:
                        return;
                }
                Log.e(TAG, msg);
            }

            public void onInstallReferrerServiceDisconnected() {
                Log.d(TAG, "onInstallReferrerServiceDisconnected!");
            }
        });
    }


    public static void onCreate(Application application) {
        AdjustConfig config = new AdjustConfig(application, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);
        Log.e(TAG, "install start referrer");
        SharedPreferences sp = application.getSharedPreferences(spName, Context.MODE_PRIVATE);
        // A value saved in an earlier run becomes the starting attribution until the listener
        // fires again.
        String attr = sp.getString(spKey, null);
        if (null != attr) {
            adjustAttribution = attr;
        }
        config.setOnAttributionChangedListener(attribution -> {
            Map<String, Object> map = new HashMap<>();
            map.put("trackerToken", attribution.trackerToken);
            map.put("trackerName", attribution.trackerName);
            map.put("network", attribution.network);
            map.put("campaign", attribution.campaign);
            map.put("adgroup", attribution.adgroup);
            map.put("creative", attribution.creative);
            map.put("clickLabel", attribution.clickLabel);
            map.put("adid", attribution.adid);
            map.put("costType", attribution.costType);
            map.put("costAmount", attribution.costAmount);
            map.put("costCurrency", attribution.costCurrency);

            // sendData calls getGoogleAdId, which refuses the main thread, so it runs on a new
            // thread, one per attribution change.
            new Thread(() -> sendData(map, application)).start();

            // JSONObject.put with a null value removes the key, so null fields are left out of
            // this JSON. sendData turns the same nulls into "".
            JSONObject result = new JSONObject();
            for (Map.Entry<String, Object> item : map.entrySet()) {
                try {
                    result.put(item.getKey(), item.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adjustAttribution = result.toString();
            // apply writes asynchronously. The saved string is read back by the next onCreate.
            sp.edit().putString(spKey, adjustAttribution).apply();
            Log.e(TAG, "adjust referrer:" + adjustAttribution);
        });
        Adjust.addSessionCallbackParameter("customAppId", AppActivity.appId);
        Adjust.addSessionCallbackParameter("customChannelId", AppActivity.channelId);
        Adjust.onCreate(config);
        initGooglePlayInstallReferrer(application);
        application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    /**
     * Adds device and package fields to the attribution strings, prints each pair and passes the
     * map on. If anything throws, such as the package lookup, the error is printed and
     * setConversionData is not called.
     */
    private static void sendData(Map<String, Object> map, Application application) {
        try {
            Map<String, String> sourceMap = new HashMap<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Null attribution fields become "" so the copied fields are all strings.
                sourceMap.put(
                        entry.getKey(),
                        null == entry.getValue() ? "" : entry.getValue().toString()
                );
            }

            sourceMap.put("amazonAdId", Adjust.getAmazonAdId(application));
            sourceMap.put("adjustAdId", Adjust.getAdid());
            sourceMap.put("googleAdId", getGoogleAdId(application));
            sourceMap.put("pkg", application.getPackageName());
            PackageInfo packageInfo = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0);
            sourceMap.put("verCode", "" + packageInfo.versionCode);
            sourceMap.put("verName", packageInfo.versionName);
            sourceMap.put("language", Locale.getDefault().getLanguage());
            // Both times are in whole seconds, e.g. 12345678 ms becomes "12345".
            sourceMap.put("installedAt", "" + packageInfo.firstInstallTime / 1000);
            sourceMap.put("createdAt", "" + System.currentTimeMillis() / 1000);

            for (Map.Entry<String, String> entry : sourceMap.entrySet()) {
                System.out.println(entry.getKey() + "=" + entry.getValue());
            }
            AppActivity.setConversionData(sourceMap);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Binder proxy for the Play services advertising id service
    private static final class AdvertisingIdProxy implements IInterface {
        private final IBinder binder;

        AdvertisingIdProxy(IBinder binder) {
            this.binder = binder;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        /**
         * Sends one transaction carrying only the interface token and reads a string back. Both
         * parcels are recycled in finally, even when transact or readException throws.
         */
        public String getAdvertisingId()
                throws RemoteException {
            Parcel dataParcel = Parcel.obtain();
            Parcel replyParcel = Parcel.obtain();
            try {
                dataParcel.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The first transaction returns the id string. readException rethrows any error
                // reported by the service.
                this.binder.transact(IBinder.FIRST_CALL_TRANSACTION, dataParcel, replyParcel, 0);
                replyParcel.readException();
                return replyParcel.readString();
            } finally {
                replyParcel.recycle();
                dataParcel.recycle();
            }
        }
    }

    /**
     * Turns the asynchronous onServiceConnected callback into a blocking wait. The callback puts
     * the binder into a one-slot queue, and takeBinder waits for it.
     */
    private final static class BlockingServiceConnection implements ServiceConnection {
        /**
         * Allows a single takeBinder call per connection; a second call throws
         * IllegalStateException.
         */
        boolean taken = false;

        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

        IBinder takeBinder()
                throws InterruptedException {
            if (this.taken) {
                throw new IllegalStateException();
            }
            this.taken = true;
            // Waits with no timeout until the service connects.
            return this.binderQueue.take();
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Disconnects are ignored, and a caller already holding the binder keeps using it.
         */
        public void onServiceDisconnected(ComponentName name) {
            // nothing
        }
    }

    /**
     * Preference file and key that hold the saved attribution JSON across runs.
     */
    private static final String spName = "adjust_attr";
    private static final String spKey = "adjust_attr_key";

    /**
     * Forwards only resume and pause to Adjust; the other lifecycle events do nothing.
     */
    private final static class AdjustLifecycleCallbacks
            implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // do nothing
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // nothing
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // do nothing
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // do nothing
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // do nothing
        }
    }

}
