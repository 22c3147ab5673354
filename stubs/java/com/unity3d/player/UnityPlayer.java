// Stand-in for the Unity engine's UnityPlayer: the game's activity and the message channel to its game objects.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only prints the three parts; Unity delivers them to the game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + " " + method + " " + message);
    }
}
