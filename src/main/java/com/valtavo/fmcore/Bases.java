/*
 * Shows a full-screen legal-terms screen with three tabs, each loading a server help page into one
 * WebView. The tab index currentView is used both to pick the highlighted button in botonesViews
 * and as the key in urls. It comes from the saved state, then the launch intent, and is written
 * back in onSaveInstanceState. The tengoQueAceptar flag, restored the same way, decides whether
 * the acceptance row is visible. The checkbox toggles heAceptado, which the accept button checks
 * before finishing.
 */
package com.valtavo.fmcore;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

/**
 * Shows one of three documents in a WebView, chosen by tabs. When acceptance is required, the
 * accept row is shown and the accept button closes the screen only once the checkbox is ticked.
 */
public class Bases extends Activity{
	
	public static final String PARAM_MODO = "modo";
	public static final String PARAM_ACEPTAR_BASES = "tengo_que_aceptar";
	
	private ImageView cb;
	
	private String url = "";
	private WebView web = null;
	
	/**
	 * Both arrays are indexed by tab: 0, 1 and 2 map to the aviso, bases and politica pages.
	 */
	private ImageView[] botonesViews =  new ImageView[3];
	/**
	 * Starts at 1 (bases), the tab used when there are no extras at all.
	 */
	private int currentView = 1;
	private String[] urls = {"aviso","bases","politica"};
	
	private boolean heAceptado = false;
	private boolean tengoQueAceptar = false;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Activity: "+getLocalClassName(), true);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags( 
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        setContentView(R.layout.bases);
        
        botonesViews[0] = (ImageView)findViewById(R.id.bases_iv_aviso);
        botonesViews[1] = (ImageView)findViewById(R.id.bases_iv_bases);
        botonesViews[2] = (ImageView)findViewById(R.id.bases_iv_politica);
        cb = (ImageView)findViewById(R.id.bases_cb);
        
        ((RelativeLayout)findViewById(R.id.bases_rl_aviso)).setOnClickListener(oclCambiar);
        ((RelativeLayout)findViewById(R.id.bases_rl_bases)).setOnClickListener(oclCambiar);
        ((RelativeLayout)findViewById(R.id.bases_rl_politica)).setOnClickListener(oclCambiar);
        ((TextView)findViewById(R.id.bases_tv_acepto)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Closes when acceptance isn't required or the checkbox is ticked.
				if(!tengoQueAceptar || heAceptado) finish();				
			}
		});
        
        cb.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Each tap flips the flag and swaps the checkbox image to match.
				heAceptado = !heAceptado;
				cb.setImageResource(heAceptado? R.drawable.chk_terms_off : R.drawable.chk_terms_on);
				
			}
		});
        
        Bundle extras = null;
        
        // Saved state takes precedence over the intent, so after recreation the last selected tab
        // and acceptance mode come back.
        if(savedInstanceState!=null){
        	extras = savedInstanceState;
        } else {
        	extras = getIntent().getExtras();
        }

		if (extras != null) {
			// getInt returns 0 when the key is absent, so extras without a mode open tab 0
			// (aviso), not the default 1.
			currentView = extras.getInt(PARAM_MODO); 
			tengoQueAceptar = extras.getBoolean(PARAM_ACEPTAR_BASES,false);
		}else{
		currentView = 1;
		tengoQueAceptar =false;
		}
		
		((LinearLayout)findViewById(R.id.bases_ll)).setVisibility(tengoQueAceptar ? View.VISIBLE : View.INVISIBLE);
		setCurrentWeb(currentView);
		
		actualizarTextosBases();
    }
    
    private void cargarWeb(){
    	web = (WebView)findViewById(R.id.bases_webview);
		web.setVerticalScrollbarOverlay(true);
		// Clears what the previous tab showed before the next page loads.
		web.clearView();
    	if(url == null){
			web.setVisibility(View.GONE);
		}else{
		// Example: on tab 2 this builds gameURL +
		// "/help_iphone/ayuda_android.php?url=politica&lng=" followed by the session language.
		url =  CommonActivity.gameURL+"/help_iphone/ayuda_android.php?url="+urls[currentView]+"&lng="+Database.db.getVarSession("idioma");
		CommonActivity.myLog("TOMAS", "Ayuda.java: "+url);
		web.setHorizontalScrollbarOverlay(false);
		web.setVerticalFadingEdgeEnabled(true);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// Colour 0 is fully transparent, so the layout background shows behind the page.
		web.setBackgroundColor(0);		
		web.setWebViewClient(new WebViewClient() {
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error closes the whole screen, not just the page.
				finish();
			}
		});
		web.loadUrl(url);
		}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putInt(PARAM_MODO, currentView);
    	outState.putBoolean(PARAM_ACEPTAR_BASES, tengoQueAceptar);
    	super.onSaveInstanceState(outState);
    }
    
    private View.OnClickListener oclCambiar = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Each tab container's tag must hold its index as text; a non-numeric tag throws here,
			// and a value outside 0 to 2 fails in setCurrentWeb.
			int pulsada = Integer.parseInt(v.getTag().toString());
			// Tapping the tab that is already selected does not reload the page.
			if(currentView!=pulsada){
				currentView = pulsada;				
				setCurrentWeb(currentView);
			}
		}
	};
    
    private void setCurrentWeb(int x){
    	// Resets all three buttons, then highlights the chosen one, so exactly one appears
    	// selected.
    	for(int i=0; i<botonesViews.length;i++){
    		botonesViews[i].setImageResource(R.drawable.btn_terms_off);
    	}
    	botonesViews[x].setImageResource(R.drawable.btn_terms_on);
    	cargarWeb();
    }
    
    protected void onStart() {
    	super.onStart();
    	FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
        FlurryAgent.setContinueSessionMillis(30*1000);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        
        try {
            FlurryAgent.onStartSession(this.getApplicationContext(), CommonActivity.FLURRY_API_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }  
    }
    
    protected void onStop() {
    	FlurryAgent.endTimedEvent("Activity: "+getLocalClassName());
    	FlurryAgent.onEndSession(this);
    	super.onStop();
    }
    
    protected void onDestroy() {
    	// Memory release runs only if the layout has a view with id raiz, and it runs on that view
    	// as the root.
    	if(findViewById(R.id.raiz)!=null){
    		new CommonActivity.LiberarMemoriaAT().execute((View) findViewById(R.id.raiz));
    		CommonActivity.myLog("TOMAS", "Liberamos memoria");
    	}else{
    		CommonActivity.myLog("TOMAS", "No liberamos memoria");
    	}
    	super.onDestroy();
    }
    
    private void actualizarTextosBases() {
    	((TextView)findViewById(R.id.bases_tv_aviso)).setText(Database.db.getTextoDB("comun", "tit_aviso"));
    	((TextView)findViewById(R.id.bases_tv_bases)).setText(Database.db.getTextoDB("comun", "bases_premios"));
    	((TextView)findViewById(R.id.bases_tv_politica)).setText(Database.db.getTextoDB("comun", "politica_privacidad"));
    	((TextView)findViewById(R.id.bases_tv_acepto)).setText(Database.db.getTextoDB("comun", "btn_aceptar"));
    	((TextView)findViewById(R.id.bases_tv_heleidoyacepto)).setText(Database.db.getTextoDB("comun", "acepto_terms_cond"));

    }
   
}
