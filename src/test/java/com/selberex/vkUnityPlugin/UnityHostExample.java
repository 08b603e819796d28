/*
 * Drives the plug-in outside Unity and prints what happens. It installs a Robolectric activity as
 * Unity's current activity and calls openit with the login URL. It then builds the
 * OverlayShowingService from the intent openit queued and finds the dialog's WebView and its
 * client. Each step is replayed against that client or the Cancel button, and the main looper is
 * idled after each one. Messages the game receives appear in the log, and the last toast and the
 * dialog's state are printed.
 */
package com.selberex.vkUnityPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: plays the host's part so the plug-in can be watched at work (README gives the
 * command). -Durl is the login URL; -Dpages the steps after it: a URL reached through a link,
 * "cancel", or "error:<description>".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run()
	{
		// Echoes Robolectric's log to the console, so lines the UnityPlayer stub logs under
		// "Unity" show as they happen.
		ShadowLog.stream = System.out;
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		new OpenDialog().openit(System.getProperty("url"));
		// The service is created from the intent openit queued on the activity, so openit must run
		// first.
		OverlayShowingService service = Robolectric.buildService(OverlayShowingService.class,
				shadowOf(game).getNextStartedService()).create().startCommand(0, 1).get();
		ShadowLooper.idleMainLooper();
		// The layout's children are, in order, a progress bar, the WebView and the Cancel button,
		// so indexes 1 and 2 here and below depend on that order.
		ViewGroup layout = (ViewGroup) ((ViewGroup) service.dialog.findViewById(android.R.id.content)).getChildAt(0);
		WebView webView = (WebView) layout.getChildAt(1);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// With no -Dpages, split gives one empty string, which matches no branch, so the loop only
		// idles once; "a,cancel" gives two steps.
		for (String page : System.getProperty("pages", "").split(","))
		{
			if (page.equals("cancel"))
				layout.getChildAt(2).performClick();
			else if (page.startsWith("error:"))
				client.onReceivedError(webView, WebViewClient.ERROR_UNKNOWN, page.substring(6), webView.getUrl());
			else if (!page.isEmpty())
			{
				// A link is replayed as a WebView would report it: the override check, then page
				// start, then page finish.
				client.shouldOverrideUrlLoading(webView, page);
				client.onPageStarted(webView, page, null);
				client.onPageFinished(webView, page);
			}
			// Lets anything a step posted to the main thread run before the next step.
			ShadowLooper.idleMainLooper();
		}
		// null means no toast was shown during the run.
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		System.out.println("Toast: " + (toast == null ? "none" : toast));
		System.out.println("Dialog showing: " + service.dialog.isShowing());
	}
}
