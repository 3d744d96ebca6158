/*
 * Shows one help page full screen in a WebView, served by the game server's help_iphone script.
 * The page key comes from the "url" extra or the saved state, and the session language is
 * appended. A progress bar stays up until the page finishes loading, and any load error closes the
 * screen. The close button returns LoginName.NOCERRAR to the caller, and onDestroy releases the
 * root view and the WebView.
 */
package com.valtavo.fmcore;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Debug;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

/**
 * Ayuda: Muestra una página de help_iphone.
 */
public class Ayuda extends Activity {
	public static final String PARAM_URL = "url";
	
	private String url = null;
	private WebView web = null;

//-----------------------------------------------------------------------------
	/**
	 * onCreate
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requests a collection and then logs Java and native heap figures under the ERIC tag.
		System.gc();
		CommonActivity.myLog("ERIC","---");
		CommonActivity.myLog("ERIC","AYUDA MEMORIA");
		CommonActivity.myLog("ERIC","Memoria disponible: "+Runtime.getRuntime().totalMemory());
		CommonActivity.myLog("ERIC","Memoria libre después de liberar: "+Runtime.getRuntime().freeMemory());

		// Debug
		CommonActivity.myLog("ERIC","Native Heap Size: "+Debug.getNativeHeapSize());
		CommonActivity.myLog("ERIC","Native Heap Allocated Size: "+Debug.getNativeHeapAllocatedSize());								
		CommonActivity.myLog("ERIC","Native Heap Free Size: "+Debug.getNativeHeapFreeSize());						
		CommonActivity.myLog("ERIC","---");						
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + this.getLocalClassName(), true);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ayuda);

		Bundle extras = savedInstanceState;
		if(extras == null) extras = getIntent().getExtras();
		if(extras != null) {
			url = extras.getString(PARAM_URL);
		}
		
		ImageView ivBonClose = (ImageView) findViewById(R.id.hlp_bot_close);
		final ProgressBar pbLoading = (ProgressBar)findViewById(R.id.hlp_progress);
		pbLoading.setVisibility(View.VISIBLE);
		
		ivBonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result code tells the calling activity how the help screen was closed.
				setResult(LoginName.NOCERRAR);
				finish();
			}
		});

		web = (WebView) findViewById(R.id.hlp_content);
		web.setVerticalScrollbarOverlay(true);
		web.clearView();
		
		// With no page key the WebView is hidden, and since no page ever finishes loading, the
		// progress bar stays visible.
		if (url == null) web.setVisibility(View.GONE);
		else {
			// The local url shadows the field; the key is appended unencoded, e.g. key "x" and
			// language "es" give gameURL + "/help_iphone/ayuda_android.php?url=x&lng=es", and an
			// '&' inside the key starts a further query parameter.
			String url = CommonActivity.gameURL+"/help_iphone/ayuda_android.php?url=" + this.url + "&lng=" + Database.db.getVarSession("idioma");
			CommonActivity.myLog("ERIC", "Ayuda.java: " + url);				
			web.setHorizontalScrollbarOverlay(false);
			web.setVerticalFadingEdgeEnabled(true);
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			web.setBackgroundColor(Color.TRANSPARENT);

			web.setWebViewClient(new WebViewClient() {
				// Any load error closes the activity rather than showing an error page.
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					finish();			
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// Hiding the bar is guarded because the callback may arrive after the activity
					// has been torn down.
					try {
						pbLoading.setVisibility(View.GONE); 
					}
					catch(Exception e) { }
				}				
			});
			web.loadUrl(url);
		}
	}		
	
//-----------------------------------------------------------------------------
	/**
	 * onSave
	 */
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the page key, not the built address, so onCreate can rebuild the address with the
		// current language.
		outState.putString(PARAM_URL, url);

		super.onSaveInstanceState(outState);
	}

//-----------------------------------------------------------------------------
	/**
	 * onStart
	 */
	protected void onStart() {
		super.onStart();
		// The application context is used here and in onStop, so the session is ended with the
		// same context that started it.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getApplicationContext()));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			FlurryAgent.onStartSession(getApplicationContext(), CommonActivity.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
//-----------------------------------------------------------------------------
	/**
	 * onStop
	 */
	protected void onStop() {
		FlurryAgent.endTimedEvent("Activity: " + this.getLocalClassName()); 
		FlurryAgent.onEndSession(getApplicationContext());
		super.onStop();
	}
	
//-----------------------------------------------------------------------------
	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		// The release task runs only when the layout contains the raiz root view, and it is given
		// that view.
		if (findViewById(R.id.raiz) != null) {
			new CommonActivity.LiberarMemoriaAT().execute((View) findViewById(R.id.raiz));
			CommonActivity.myLog("ERIC","Liberamos memoria");
		}
		else
			CommonActivity.myLog("ERIC","No liberamos memoria");
		
		// The WebView is destroyed before super.onDestroy; the null check covers a destroy that
		// happens before onCreate assigned it.
		if (web != null) web.destroy();
				
		super.onDestroy();
	}	
}
