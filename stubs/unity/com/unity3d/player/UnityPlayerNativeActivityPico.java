// Stand-in for the Unity player's activity on the headset (part of the Unity engine, not here): a
// plain Activity that UnityAuthInterface extends.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivityPico extends Activity {
}
