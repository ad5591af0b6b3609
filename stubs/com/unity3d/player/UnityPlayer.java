// A plain stand-in for the Unity engine, which hosts the plug-in on a phone and is not rebuilt here.
// It logs each message as the game object would get it, under the tag "Unity", and does nothing else.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(final String gameObject, final String methodName, final String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
