package com.unity3d.player;

/**
 * Stand-in for the Unity engine's UnityPlayer (the engine is not part of this project): each
 * message the game would receive is printed on stdout as "[unity] object.method(message)".
 */
public class UnityPlayer {

    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("[unity] " + object + "." + method + "(" + message + ")");
    }
}
