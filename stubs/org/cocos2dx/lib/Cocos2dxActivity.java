// Stand-in for the Cocos2d-x engine's activity, which has native code and no served package: it
// builds the screen around the game view and gives the engine's GL thread, and runs no game.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Cocos2dxActivity extends Activity {

    private static final String TAG = "Cocos2dxActivity";
    private static Cocos2dxActivity sContext;

    protected String mGameResName;

    // Stands for the GL thread: a GLSurfaceView has no renderer thread here.
    private final ExecutorService mGLThread = Executors.newSingleThreadExecutor();

    public static Context getContext() {
        return sContext;
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        Log.d(TAG, "starting game " + mGameResName);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(onCreateView());
        setContentView(frameLayout);
    }

    public void runOnGLThread(Runnable runnable) {
        // Runs the task on an executor thread, unlike Cocos2d-x, which queues it on the game
        // view's renderer thread.
        mGLThread.execute(runnable);
    }
}
