/*
 * Drives the overlay's web view: keeps navigation inside it, shows the progress bar while a page
 * loads, and checks each finished URL for the OAuth blank-page redirect. A fragment carrying an
 * access token is sent to Unity, marks the service's hasTokenBeenPassed and dismisses its dialog;
 * an error fragment is sent and also dismisses it, so the service shows its failure toast.
 */
package com.selberex.vkUnityPlugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

public class VKWebClient extends WebViewClient{

		private Context context;
		private ProgressBar pb;
		private OverlayShowingService service;
		public VKWebClient(Context _context, ProgressBar _pb, OverlayShowingService _service)
		{
			context = _context;
			pb = _pb;
			service = _service;
		}
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {	    	
	    	// Loading in the same view and returning true keeps every navigation, including the
	    	// final redirect, inside this web view so onPageFinished can inspect it.
	    	view.loadUrl(url);
	        return true;
	    }

	    @Override
	    public void onPageStarted (WebView view, String url, Bitmap favicon)
	    {
	    	super.onPageStarted(view, url, favicon);
	    	pb.setVisibility(View.VISIBLE);
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url)
	    {
	    	super.onPageFinished(view, url);
	    	pb.setVisibility(View.INVISIBLE);
	    	if (url.startsWith("https://oauth.vk.com/blank.html#access_token="))
	    	 {
	    	  	Log.v("Message", "Success!!A have got a token");
	    	  	// The full URL, fragment included, is passed rather than the extracted token.
	    	  	UnityPlayer.UnitySendMessage("VkApi", "GotTokenMessage", url);
				// Set before dismissing so the dismiss listener sees the success and skips the
				// failure toast.
				service.hasTokenBeenPassed = true;
				service.dialog.dismiss();	
	    	 }    	
	    	else
	    	{
		    	if (url.startsWith("https://oauth.vk.com/blank.html#error="))
		    	{	    		
		     	  	Log.v("Message", "Error!!Something went worng");
		     	  	UnityPlayer.UnitySendMessage("VkApi", "GotErrorMessage", url);
		     	  	service.dialog.dismiss();
		    	}	    		
	    	}
	    }
	    
	    @Override
	    public void onLoadResource(WebView view, String url)
	    {
	    	super.onLoadResource(view, url);
	    }
	    
	    @Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Goes to a different Unity object than the other messages, and the dialog stays open.
			UnityPlayer.UnitySendMessage("Messager", "GotWebViewErrorErrorMessage", description);
		}
	}
