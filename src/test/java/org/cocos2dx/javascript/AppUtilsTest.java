/*
 * Runs MainActivity under Robolectric with Adjust's static methods mocked, then drives AppUtils
 * through the callbacks it registers: the attribution listener captured from Adjust.onCreate, the
 * install-referrer listener captured from a mocked client, and a fake Play services ad-id binder.
 * Each test starts a fresh activity with setup(). The static mock is opened before and closed
 * after every test because Mockito binds it to the thread. Results are read back from AppUtils'
 * static fields and from AppActivity.conversionData.
 */
package org.cocos2dx.javascript;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.FutureTask;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

// Adjust's server can't be had: Adjust is mocked on the test thread, and the test reports the
// attribution through the listener that AppUtils hands it.
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file and key that AppUtils reads at start and writes on an attribution
     * change, so the tests can seed them and check them.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("adjust_attr", Context.MODE_PRIVATE);
    private MockedStatic<Adjust> adjust;

    @Before
    public void mockAdjust() {
        adjust = mockStatic(Adjust.class);
    }

    @After
    public void closeAdjust() {
        // Without this close, the next test's mockStatic on this thread would fail, because a
        // static mock for Adjust would still be registered.
        adjust.close();
    }

    private static ActivityController<MainActivity> start() {
        // setup() runs create, start and resume, so AppUtils is set up and Adjust already resumed
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private AdjustConfig adjustConfig() {
        ArgumentCaptor<AdjustConfig> config = ArgumentCaptor.forClass(AdjustConfig.class);
        // Fails unless Adjust.onCreate was called once; the captured config carries the token and
        // the attribution listener.
        adjust.verify(() -> Adjust.onCreate(config.capture()));
        return config.getValue();
    }

    /**
     * A worker thread makes the call, because on the main thread getGoogleAdId returns empty. The
     * bind result is delivered on the main looper, so this thread keeps idling the looper until
     * the call finishes.
     */
    private static String getGoogleAdIdOffMainThread(Context context) throws Exception {
        FutureTask<String> adId = new FutureTask<>(() -> AppUtils.getGoogleAdId(context));
        new Thread(adId).start();
        while (!adId.isDone()) {
            // Delivers onServiceConnected, which comes on the main thread.
            shadowOf(getMainLooper()).idle();
        }
        return adId.get();
    }

    @Test
    public void startLoadsTheStoredAttribution() {
        // commit writes synchronously, so the value is already there when start() loads it.
        prefs.edit().putString("adjust_attr_key", "{\"network\":\"Organic\"}").commit();
        start();
        assertEquals("{\"network\":\"Organic\"}", AppUtils.adjustAttribution);
    }

    @Test
    public void attributionChangeIsStoredAndHandedToTheGame() throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Milliseconds since the epoch; installedAt below is this value in whole seconds:
        // 1700000000123 / 1000 = 1700000000.
        info.firstInstallTime = 1700000000123L;
        start();
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Google Ads";
        attribution.costAmount = 1.5;
        // Taken in seconds, the unit of createdAt, and taken before the change, so the check below
        // can bracket createdAt.
        long before = System.currentTimeMillis() / 1000;
        // Calls the listener that AppUtils put in the config, as Adjust would when an attribution
        // arrives.
        adjustConfig().onAttributionChangedListener.onAttributionChanged(attribution);

        JSONObject stored = new JSONObject(AppUtils.adjustAttribution);
        // Only the two fields set on the attribution, network and costAmount, are stored.
        assertEquals(2, stored.length());
        assertEquals("Google Ads", stored.getString("network"));
        assertEquals(AppUtils.adjustAttribution, prefs.getString("adjust_attr_key", null));

        // Conversion data is written from another thread, so this waits up to 500 × 10 ms = 5 s
        // for it to change from the empty object.
        for (int i = 0; i < 500 && AppActivity.conversionData.equals("{}"); i++) {
            Thread.sleep(10);
        }
        JSONObject data = new JSONObject(AppActivity.conversionData);
        assertEquals("Google Ads", data.getString("network"));
        // Unset attribution fields, and an ad id that Play services can't supply, come through as
        // empty strings rather than as missing keys.
        assertEquals("", data.getString("campaign"));
        assertEquals("", data.getString("googleAdId"));
        assertEquals("org.cocos2dx.javascript", data.getString("pkg"));
        // Numbers such as the version code and install time are stored as strings.
        assertEquals("1", data.getString("verCode"));
        assertEquals("1700000000", data.getString("installedAt"));
        long createdAt = Long.parseLong(data.getString("createdAt"));
        assertTrue(createdAt >= before && createdAt <= System.currentTimeMillis() / 1000);
        assertTrue(data.has("verName") && data.has("language") && data.has("amazonAdId") && data.has("adjustAdId"));
    }

    @Test
    public void adjustGetsTheSessionAndEveryResumeAndPause() {
        ActivityController<MainActivity> controller = start();
        // The config must be built with the placeholder token, and the session parameters must
        // come from AppActivity's ids.
        assertEquals("YOUR_ADJUST_APP_TOKEN", adjustConfig().appToken);
        adjust.verify(() -> Adjust.addSessionCallbackParameter("customAppId", AppActivity.appId));
        adjust.verify(() -> Adjust.addSessionCallbackParameter("customChannelId", AppActivity.channelId));
        // setup() resumed the activity, and that resume reached Adjust.
        adjust.verify(Adjust::onResume);

        controller.pause();
        adjust.verify(Adjust::onPause);
    }

    @Test
    public void installReferrerIsStoredOnlyWhenPlayAnswersOk() throws Exception {
        try (MockedStatic<InstallReferrerClient> referrer = mockStatic(InstallReferrerClient.class)) {
            InstallReferrerClient.Builder builder = mock(InstallReferrerClient.Builder.class);
            InstallReferrerClient client = mock(InstallReferrerClient.class);
            // Any context gets the mocked builder, so AppUtils connects through the mock client.
            referrer.when(() -> InstallReferrerClient.newBuilder(any())).thenReturn(builder);
            when(builder.build()).thenReturn(client);
            Bundle details = new Bundle();
            details.putString("install_referrer", "utm_source=ads");
            when(client.getInstallReferrer()).thenReturn(new ReferrerDetails(details));
            start();

            ArgumentCaptor<InstallReferrerStateListener> listener =
                    ArgumentCaptor.forClass(InstallReferrerStateListener.class);
            verify(client).startConnection(listener.capture());
            // 0 is InstallReferrerResponse.OK: the referrer is read and stored, and the connection
            // is closed.
            listener.getValue().onInstallReferrerSetupFinished(0);
            assertEquals("utm_source=ads", AppUtils.installReferrer);
            verify(client).endConnection();

            // 1 and 2 are SERVICE_UNAVAILABLE and FEATURE_NOT_SUPPORTED: each is logged by name
            // and leaves the stored referrer as it was.
            listener.getValue().onInstallReferrerSetupFinished(1);
            listener.getValue().onInstallReferrerSetupFinished(2);
            assertEquals("utm_source=ads", AppUtils.installReferrer);
            assertTrue(ShadowLog.getLogsForTag("AppUtils").stream().anyMatch(l -> l.msg.equals("SERVICE_UNAVAILABLE")));
            assertTrue(ShadowLog.getLogsForTag("AppUtils").stream().anyMatch(l -> l.msg.equals("FEATURE_NOT_SUPPORTED")));
        }
    }

    @Test
    public void googleAdIdComesFromPlayServicesOffTheMainThreadOnly() throws Exception {
        // Called on the main thread, it returns the empty string without trying Play services.
        assertEquals("", AppUtils.getGoogleAdId(app));
        // Off the main thread but with no Play Store installed, it also returns empty.
        assertEquals("", getGoogleAdIdOffMainThread(app));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // With the Play Store package present, AppUtils goes on to bind the ad-id service set up
        // below.
        shadowOf(app.getPackageManager()).installPackage(store);
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        // Binding this intent now reaches a binder that answers every call with "ad-id-" plus the
        // transaction code.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        // Throws unless the caller wrote this interface token, so the call must
                        // follow the AIDL protocol.
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        reply.writeNoException();
                        reply.writeString("ad-id-" + code);
                        return true;
                    }
                });
        // The answer "ad-id-1" shows the id was read with transaction code 1, the first call on
        // the interface.
        assertEquals("ad-id-1", getGoogleAdIdOffMainThread(app));
        // The service connection is released after the single read.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
