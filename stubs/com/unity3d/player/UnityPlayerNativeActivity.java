// Stand-in for Unity's game activity (the host engine, not rebuilt here): a plain screen that
// the plug-ins use as the game's activity and that a notification tap opens.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
