/*
 * Unit tests of the login dialog. Before each test, a fresh Robolectric activity becomes Unity's
 * current activity, and openit queues the OverlayShowingService. The service is then built and
 * started, and the dialog's layout, WebView and WebViewClient are kept in fields. Tests act as the
 * WebView or the user by calling the client's callbacks or clicking Cancel, then idle the main
 * looper so posted work runs. They read what the game got from the "Unity" log tag, which the
 * UnityPlayer stub writes to.
 */
package com.selberex.vkUnityPlugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's, Android's and the WebView's parts around the plug-in and checks what the game
 * receives.
 */
@RunWith(RobolectricTestRunner.class)
public class VkLoginTest
{
	static final String LOGIN = "https://oauth.vk.com/authorize?client_id=1";
	/**
	 * The tests expect this whole URL, fragment included, to reach the game.
	 */
	static final String TOKEN = "https://oauth.vk.com/blank.html#access_token=abc&user_id=7";
	/**
	 * The same redirect page, but with an error fragment instead of a token.
	 */
	static final String REFUSED = "https://oauth.vk.com/blank.html#error=access_denied";

	Activity game;
	/**
	 * Kept so that a later start command reaches this same service instance.
	 */
	ServiceController<OverlayShowingService> controller;
	OverlayShowingService service;
	ViewGroup layout;
	WebView webView;
	WebViewClient client;

	@Before
	public void openDialog()
	{
		game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		new OpenDialog().openit(LOGIN);
		controller = Robolectric.buildService(OverlayShowingService.class, startedIntent()).create().startCommand(0, 1);
		service = controller.get();
		layout = (ViewGroup) ((ViewGroup) service.dialog.findViewById(android.R.id.content)).getChildAt(0);
		webView = (WebView) layout.getChildAt(1);
		client = shadowOf(webView).getWebViewClient();
	}

	/** The intent that openit asked Android to start. */
	Intent startedIntent()
	{
		return shadowOf(game).getNextStartedService();
	}

	/** What the game has received, in order. */
	static List<String> unity()
	{
		// Each entry has the stub's form GameObject.Method(message).
		List<String> got = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			got.add(item.msg);
		return got;
	}

	/** Plays VK's redirect to the given page. */
	void finish(String url)
	{
		// The idle lets work the plug-in posted, such as closing the dialog or sending messages,
		// run before the asserts.
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Checks the end that every closing path shares: the dialog is hidden, and the optional result
	 * message comes before exactly one DilogClosed message. It also checks the toast (null when
	 * none is expected) and that the service stopped itself; cancel passes null, so only
	 * DilogClosed is expected.
	 */
	void assertClosed(String message, String toast)
	{
		assertFalse(service.dialog.isShowing());
		assertEquals(message == null ? Arrays.asList("VkApi.DilogClosed(closed)")
				: Arrays.asList(message, "VkApi.DilogClosed(closed)"), unity());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void opensDialogWithLoginPageAndReusesItForNewUrl()
	{
		assertTrue(service.dialog.isShowing());
		assertEquals(3, layout.getChildCount());
		assertTrue(layout.getChildAt(0) instanceof ProgressBar);
		assertEquals("Cancel", ((Button) layout.getChildAt(2)).getText().toString());
		int height = service.getResources().getDisplayMetrics().heightPixels;
		// For example, a screen 1600 pixels high gives (int) (1120 / 1.5) = 746.
		assertEquals((int) (0.7 * height / 1.5), webView.getLayoutParams().height);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals(LOGIN, shadowOf(webView).getLastLoadedUrl());

		new OpenDialog().openit("https://oauth.vk.com/authorize?client_id=2");
		// Sends the second intent to the same service as start id 2; the checks that follow expect
		// the existing WebView to be reused and pointed at the new URL.
		controller.withIntent(startedIntent()).startCommand(0, 2);
		assertSame(webView, layout.getChildAt(1));
		assertTrue(service.dialog.isShowing());
		assertEquals("https://oauth.vk.com/authorize?client_id=2", shadowOf(webView).getLastLoadedUrl());
		// Android is not to restart the service with no intent once the game's process is gone.
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent().putExtra("url", LOGIN), 0, 3));
	}

	@Test
	public void tokenReachesGameAndClosesWithoutToast()
	{
		finish(TOKEN);
		assertClosed("VkApi.GotTokenMessage(" + TOKEN + ")", null);
	}

	@Test
	public void refusalReachesGameAndClosesWithToast()
	{
		finish(REFUSED);
		assertClosed("VkApi.GotErrorMessage(" + REFUSED + ")", "Vk Login Failed");
	}

	@Test
	public void cancelClosesWithToast()
	{
		// Child 2 is the Cancel button; the idle runs the closing that the click posts.
		layout.getChildAt(2).performClick();
		ShadowLooper.idleMainLooper();
		assertClosed(null, "Vk Login Failed");
	}

	@Test
	public void linksLoadInsideWithProgressAndOtherPagesKeepDialogOpen()
	{
		View bar = layout.getChildAt(0);
		String link = "https://oauth.vk.com/login";
		// Finishing the first page hides the bar, which is the state before the link is followed.
		client.onPageFinished(webView, LOGIN);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		// true means the client handled the link itself by loading it into the same WebView.
		assertTrue(client.shouldOverrideUrlLoading(webView, link));
		assertEquals(link, shadowOf(webView).getLastLoadedUrl());
		client.onPageStarted(webView, link, null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		client.onPageFinished(webView, link);
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertTrue(service.dialog.isShowing());
		assertTrue(unity().isEmpty());
	}

	@Test
	public void loadErrorReachesMessagerAndDialogStaysOpen()
	{
		// Unlike a refusal, a load error goes to Messager, and the service is not stopped.
		client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT", LOGIN);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Messager.GotWebViewErrorErrorMessage(net::ERR_TIMED_OUT)"), unity());
		assertTrue(service.dialog.isShowing());
		assertFalse(shadowOf(service).isStoppedBySelf());
	}
}
