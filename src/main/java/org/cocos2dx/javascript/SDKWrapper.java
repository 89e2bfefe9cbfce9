/*
 * An eagerly built singleton that the game activity forwards its lifecycle to: init starts the
 * app's SDKs through AppUtils, and the other hooks do nothing.
 */
package org.cocos2dx.javascript;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;

/**
 * Hands the activity's calls on to the app's SDKs, which AppUtils sets up.
 */
public class SDKWrapper {

    private static final SDKWrapper instance = new SDKWrapper();

    public static SDKWrapper getInstance() {
        return instance;
    }

    public void setGLSurfaceView(GLSurfaceView view, Context context) {
        // None of the app's SDKs draws on the game view, so nothing is kept.
    }

    public void init(Context context) {
        // Any Context will do, since its application context is what gets cast to Application and
        // handed on.
        AppUtils.onCreate((Application) context.getApplicationContext());
    }

    // None of the app's SDKs takes results, the back key or the destroy: Adjust gets resume and
    // pause from AppUtils' own lifecycle callbacks.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onBackPressed() {
    }

    public void onDestroy() {
    }
}
