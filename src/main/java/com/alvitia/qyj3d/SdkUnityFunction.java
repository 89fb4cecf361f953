package com.alvitia.qyj3d;

import com.unity3d.player.UnityPlayer;

/**
 * Sends results to the Unity game object that listens for the SDK.
 */
public class SdkUnityFunction {
    public static final String UNITY_OBJECT = "SdkManager";

    public static void CBUnity(String method, String message) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, message);
    }

    /**
     * A result and its code as one message, e.g. "suc|0".
     */
    public static String GenerateString(String result, String code) {
        return result + "|" + code;
    }
}
