/*
 * Stand-in for Unity's player, the engine that hosts this plug-in; it is not rebuilt here and
 * is left out of the packaged jar, since Unity brings the real class. It holds only the members
 * the plug-in calls.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	/** The game's activity; whoever plays Unity's part sets it. */
	public static Activity currentActivity;

	/** Writes what the game would receive to Android's log, under the tag "Unity". */
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		// Unity instead invokes the named method on that game object.
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
