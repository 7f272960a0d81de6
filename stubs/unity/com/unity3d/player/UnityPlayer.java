// Stand-in for Unity's UnityPlayer (the Unity engine is the host program and is not here): it
// prints each message the SDK sends to the game and keeps it so that the example and tests can
// read it.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /**
     * Every message received, as "object.method json", oldest first.
     */
    public static final List<String> MESSAGES = new ArrayList<>();

    /**
     * Unity delivers this to the named game object; this stub only prints and records it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + " " + message;
        System.out.println("Unity <- " + line);
        synchronized (MESSAGES) {
            MESSAGES.add(line);
        }
    }
}
