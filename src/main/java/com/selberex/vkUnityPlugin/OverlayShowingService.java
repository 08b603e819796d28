/*
 * Shows a system-alert dialog holding a progress bar, a JavaScript-enabled web view and a Cancel
 * button, and loads into it the URL delivered by the starting intent. Android runs onCreate before
 * the first onStartCommand, so the web view already exists when loadUrl is called. A VKWebClient
 * shares this service's dialog and hasTokenBeenPassed flag; it sets the flag and dismisses the
 * dialog when a token page loads. Every dismissal, whether from Cancel or from the client, reports
 * to Unity, shows a failure toast unless the flag was set, and stops the service.
 */
package com.selberex.vkUnityPlugin;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class OverlayShowingService extends Service {  
	
	private WindowManager wm;
    private Button overlayedButton;
    private ProgressBar pb;
    private WebView webv;
    private String authurl;
    /**
     * Holds the service itself, used as the context for the progress bar, the web client and the
     * toast.
     */
    private Context context = this;
    public Dialog dialog;
    /**
     * Set only by VKWebClient on a token page; the dismiss listener reads it to decide whether to
     * show the failure toast.
     */
    public boolean hasTokenBeenPassed = false;
    public OverlayShowingService service = this; 

    @Override  
    public IBinder onBind(Intent intent) {  
        return null;  
    }  
      
    @Override  
    public void onCreate() {  
        super.onCreate();  

    	wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    	
    	Display display = wm.getDefaultDisplay();
    	
    	// This local progress bar, not the field, is the one added to the layout and handed to
    	// VKWebClient, which toggles its visibility.
    	ProgressBar pb = new ProgressBar(context);    	    	
    	
    	LinearLayout ll = new LinearLayout(this);
    	ll.setOrientation(LinearLayout.VERTICAL);
    	ll.setWeightSum(1);
    	
    	Button cancelButton = new Button(this); 		      
	    cancelButton.setText("Cancel");	    
	    View.OnClickListener buttonClickHandler = new View.OnClickListener() {
	    	public void onClick(View view){
	    		// Dismissing fires the dismiss listener below, so Cancel ends as a failed login
	    		// and stops the service.
	    		dialog.dismiss();
	    	}
	    };	    
	    cancelButton.setOnClickListener (buttonClickHandler);
	   
    	webv = new WebView(this);
    	webv.getSettings().setSavePassword(false);
    	// The client gets the service itself so it can set hasTokenBeenPassed and dismiss the
    	// dialog.
    	webv.setWebViewClient(new VKWebClient(context, pb, service));
    	webv.getSettings().setJavaScriptEnabled(true);	    	
	   
    	
    	LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The three child heights are 20%, 70% and 10% of the dialog height, which is display
		// height / 1.5; for a 1920 px display the button is 256, the web view 896 and the progress
		// bar 128, summing to 1280.
		buttonParams.height = (int) ((0.2*display.getHeight())/1.5);
		LayoutParams webviewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webviewParams.height = (int) ((0.7*display.getHeight())/1.5);
		LayoutParams progressbarParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		progressbarParams.height = (int) ((0.1*display.getHeight())/1.5);
		
	    ll.addView(pb, progressbarParams);
	    ll.addView(webv, webviewParams);	   
		ll.addView(cancelButton, buttonParams);		 
	    
	    WindowManager.LayoutParams params = new WindowManager.LayoutParams(  
	    		WindowManager.LayoutParams.WRAP_CONTENT,   
	    		WindowManager.LayoutParams.WRAP_CONTENT,   
	    		WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,   
	    		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	    		| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
	    		| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,   
	    		PixelFormat.TRANSLUCENT);

		params.gravity = android.view.Gravity.CENTER;
		params.x = 0;
		params.y = 0;	
		// Matches the sum of the child heights computed above, e.g. 1920 / 1.5 = 1280.
		params.height = (int) (display.getHeight()/1.5);    		
		dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
		// A system-alert window type lets a Service, which has no activity window, show the
		// dialog.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	    dialog.getWindow().setFormat(PixelFormat.TRANSLUCENT);	    
	    
	    OnDismissListener dismissListener = new OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Unity is told of the close on every dismissal, before and regardless of the
				// token check.
				UnityPlayer.UnitySendMessage("VkApi", "DilogClosed", "closed");			
				if(!hasTokenBeenPassed)
				{
					Toast.makeText(context, "Vk Login Failed", Toast.LENGTH_LONG).show();
				}			
				// Stopping the service here means a later openit call creates a fresh service and
				// dialog.
				service.stopSelf();
			}
		};
		dialog.setOnDismissListener(dismissListener );	
		dialog.addContentView(ll, params);
		dialog.show();	    
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		// A later start command while the dialog is still up skips onCreate and just reloads the
		// same web view with the new URL.
		Bundle extras = intent.getExtras();
		authurl = extras.getString("url");
		
		webv.loadUrl(authurl);
			
		Log.v("vklibrary", authurl);	    	
		
    	// Not sticky: a restart would bring no intent and no URL to load.
    	return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	if(overlayedButton != null)
    	{
    		wm.removeView(overlayedButton);
    		wm.removeView(webv);
    		overlayedButton = null;    		
    		webv = null;
    	}
    }
}
