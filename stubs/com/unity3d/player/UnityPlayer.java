package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player (Unity itself is not rebuilt): holds the activity that the game
 * runs in, as the plug-in reads it.
 */
public class UnityPlayer {
	public static Activity currentActivity;
}
