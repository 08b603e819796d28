/*
 * Starts the overlay service from Unity's current activity, passing the login URL as its "url"
 * extra.
 */
package com.selberex.vkUnityPlugin;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class OpenDialog
{		
	void openit(final String url)
	{			
		Intent intent = new Intent(UnityPlayer.currentActivity, OverlayShowingService.class);  
		intent.putExtra("url", url);		 		   
		UnityPlayer.currentActivity.startService(intent); 
	}	
}
