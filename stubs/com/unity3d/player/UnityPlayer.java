// Stand-in for Unity's player class (the host engine, not rebuilt here): it holds the game's
// activity and records the messages that the plug-ins send to the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as "object.method(message)", oldest first. */
    public static final List<String> sentMessages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String text = gameObject + "." + method + "(" + message + ")";
        Log.i("Unity", "UnitySendMessage " + text);
        synchronized (sentMessages) {
            sentMessages.add(text);
        }
    }
}
