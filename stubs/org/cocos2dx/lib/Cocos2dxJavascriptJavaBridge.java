// Stand-in for the Cocos2d-x engine's script bridge: there is no script engine here, so it logs
// the script that the game would have been handed.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    /**
     * Returns nothing, unlike Cocos2d-x, whose native evalString returns an int.
     */
    public static void evalString(String value) {
        Log.d("Cocos2dxJavascriptJavaBridge", "evalString: " + value);
    }
}
