/*
 * Shows a full-screen sequence of advice pages that the user can swipe through. The page texts
 * arrive as a string array under PARAM_TEXTS, either in the launching intent or in saved state.
 * currentPto holds the page index. Taps on the five dot images, horizontal swipes over the scroll
 * view and the directional keys each move it by one and then call updatePtos, which redraws the
 * dots and swaps the body text with a slide animation. formatText recognises a page that equals
 * one of the stored screen advice texts and puts that screen's title in bold above it. Flurry
 * analytics covers the visible lifetime through onCreate, onStart and onStop.
 */
package com.valtavo.fmcore;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

public class Consejero extends Activity  {

	
	
	/**
	 * Key for the String[] of page texts, used both in the launch intent extras and in the saved
	 * instance bundle.
	 */
	public static final String PARAM_TEXTS = "text";
	
	Context context = null;
	
	
	/* Nombres de las opciones del submenu */
	private String[] titulos = 
	  {
		Database.db.getTextoDB("consejos", "tit_plantilla_conf"),
		Database.db.getTextoDB("consejos", "tit_resumen"),
		Database.db.getTextoDB("consejos", "tit_partidos"),
		Database.db.getTextoDB("consejos", "tit_directiva"),
		Database.db.getTextoDB("consejos", "tit_instalaciones"),
		Database.db.getTextoDB("consejos", "tit_plantilla"),
		Database.db.getTextoDB("consejos", "tit_ajuste_alineacion"),
		Database.db.getTextoDB("consejos", "tit_mercado"),
		Database.db.getTextoDB("consejos", "tit_ent_fisico"),
		Database.db.getTextoDB("consejos", "tit_trabajos"),
		Database.db.getTextoDB("consejos", "tit_portada"),
		Database.db.getTextoDB("consejos", "tit_socios"),	
		Database.db.getTextoDB("consejos", "tit_banco"),
		Database.db.getTextoDB("consejos", "tit_ranking"),
		Database.db.getTextoDB("consejos", "tit_sprints"),
		Database.db.getTextoDB("consejos", "tit_ficha_jug")		
	  };
	
	// Pantallas correspondiente con el array de título
	private String[] lista =  {
								"partidos", "directiva",
								"instalaciones", "plantilla",
								"ajuste_alineacion","mercado",
								"ent_fisico", "trabajos",
								"portada","socios",
								"banco" ,"ranking",
								"sprints"	, "ficha_jug"	
								};
	

	
	ImageView ivBonClose = null;
	ScrollView scroll = null;
	TextView tvText = null;
	/**
	 * Five page indicator dots; onCreate hides the dots beyond the number of texts, so at most
	 * five pages get a dot.
	 */
	ImageView []ptos = new ImageView[5];
	View tips_root = null;
	
	/**
	 * Zero-based index into textos of the page being shown.
	 */
	int currentPto = 0;
	
	String []textos = null;
	
	/**
	 * Minimum swipe distance in pixels; onCreate replaces the 50 with 50dp scaled by display
	 * density, for example 100 px at density 2.0.
	 */
	int activationTouchWidth = 50;
	
	
	/**
	 * Start coordinates of the current touch, with -1 meaning none is recorded; onTouch reuses
	 * them to hold the swipe distances and then resets them.
	 */
	float touchIniX = -1;
	float touchIniY = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getLocalClassName(),true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.consejero);
		
		
		
		context = getApplicationContext();
		
		//Here we get the texts array
		Bundle extras = null;
        // Saved state takes priority over the intent, so a recreated activity reloads the same
        // texts.
        if (savedInstanceState != null){
			extras = savedInstanceState;
		} else {
			extras = getIntent().getExtras();
		}
       
		if (extras != null) {
			textos = extras.getStringArray(PARAM_TEXTS);
		}
		
		activationTouchWidth = (int)(50 * getResources().getDisplayMetrics().density);
		
		ivBonClose = (ImageView) findViewById(R.id.tips_bot_close);
		scroll = (ScrollView) findViewById(R.id.tips_scroll);
		tvText = (TextView) findViewById(R.id.tips_txt);
		
		ptos[0] = (ImageView) findViewById(R.id.tips_pto1);
		ptos[1] = (ImageView) findViewById(R.id.tips_pto2);
		ptos[2] = (ImageView) findViewById(R.id.tips_pto3);
		ptos[3] = (ImageView) findViewById(R.id.tips_pto4);
		ptos[4] = (ImageView) findViewById(R.id.tips_pto5);
		
		tips_root = findViewById(R.id.tips_root);
		
			
		scroll.setOnTouchListener(otl);
		
		//Set listeners
		ivBonClose.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		OnClickListener ocl = new OnClickListener() {
			public void onClick(View arg0) {
				// Each dot's tag is parsed as an integer index, and the page moves only one step
				// toward it, so tapping dot 3 from page 0 lands on page 1.
				int idx = Integer.parseInt((String)arg0.getTag());
				boolean next = true;
				if(idx > currentPto) {
					currentPto++; 
					next = true;
				}
				if(idx < currentPto ){
					currentPto--;
					next = false;
				}
				updatePtos(true, next);
				
			}
		};
		
		for(int i = 0; i < ptos.length ; i++ ) {
			ptos[i].setOnClickListener(ocl);
			ptos[i].setVisibility(i < textos.length ? View.VISIBLE : View.GONE );
		}	
		
		// The first display is immediate, without animation.
		updatePtos(false, false);
		
	}
	
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the texts are saved; currentPto starts again at 0 after recreation.
		outState.putStringArray(PARAM_TEXTS, textos);
		
		super.onSaveInstanceState(outState);
	}




	OnTouchListener otl = new OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			
			boolean next = false;
			
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The start is recorded only when no gesture is pending, because ACTION_UP always
				// resets both fields to -1.
				if(touchIniX == -1){
					touchIniX = event.getX();
					touchIniY = event.getY();
				}
				break;
				
			case MotionEvent.ACTION_UP:
				
				float touchEndX = event.getX();
				
				//Swipe Left
				if(touchEndX < touchIniX)
					next = true;
				
				// From here on, the start fields hold the absolute horizontal and vertical travel.
				touchIniX = Math.abs(touchIniX - touchEndX);
				touchIniY = Math.abs(touchIniY - event.getY());
				
				// There is no page change when swiping past either end, that is, left on the last
				// page or right on the first.
				if(next && currentPto == textos.length - 1 || (!next && currentPto == 0)) {
					touchIniX = -1;
					touchIniY = -1;
					break;
				}
				
				
				// A swipe counts only if it is mostly horizontal and at least activationTouchWidth
				// long; at density 2.0, a 120 px left drag with 30 px vertical drift advances one
				// page.
				if(touchIniX > touchIniY && touchIniX >= activationTouchWidth ) {
					currentPto += (next ? 1 : -1);
					updatePtos(true, next);
				}
				
				touchIniX = -1;
				touchIniY = -1;
				break;
				
			}
			
			// Returning false leaves the event to the ScrollView, so vertical scrolling still
			// works.
			return false;
		
		}
	};
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	 
		boolean handled = true;
		
	    switch (keyCode) {
	      case KeyEvent.KEYCODE_DPAD_UP:{
	    	 
	    	  // Scrolls by half the swipe threshold, which is 25dp.
	    	  scroll.smoothScrollBy(0, -activationTouchWidth / 2);
	    	  
	    	  
	    	  break;
	      }	
	      case KeyEvent.KEYCODE_DPAD_DOWN:{
	    	  
	    	  scroll.smoothScrollBy(0, activationTouchWidth / 2);
	    	  
	    	 
	    	  break;
	      }
	      case KeyEvent.KEYCODE_DPAD_LEFT:{
	    	  
	    	  // Left advances the way a leftward swipe does and stops at the last page; right goes
	    	  // back and stops at the first.
	    	  if(currentPto < textos.length - 1) {
	    		  currentPto++;
	    		  updatePtos(true, true);
	    	  }
	    	  
	    	  
	    	  break;
	      }
	      case KeyEvent.KEYCODE_DPAD_RIGHT:{
	    	  if(currentPto > 0) {
	    		  currentPto--;
				  updatePtos(true, false);
	    	  }
	    	  
	    	  
	    	  break;
	      }
	      default:
	    	  handled = super.onKeyUp(keyCode, event);
				break;
	    }
	    
	    
	    return handled;
		
	}
	
	/**
	 * Redraws the dots with the current one white and shows textos[currentPto]; next picks the
	 * slide directions, sliding out to the left and in from the right when advancing.
	 */
	private void updatePtos(boolean animation, boolean next) {
		for(int i = 0; i < ptos.length; i++) {
			ptos[i].setImageResource(i == currentPto ? R.drawable.puntito_blanco :  R.drawable.puntito_negro) ;
		}
		
		// With one page or none, the whole dot row is hidden.
		if(textos != null && textos.length <= 1) {
			LinearLayout ll_puntos = (LinearLayout) findViewById(R.id.ll_consejero_puntos);
			if(ll_puntos != null) {
				ll_puntos.setVisibility(View.GONE);
			}
		}
		
		//Body
		if(!animation) {
			formatText(textos[currentPto]);
			this.scroll.fullScroll(ScrollView.FOCUS_UP);
		} else {
			Animation anim1 = AnimationUtils.loadAnimation(context, next ? R.anim.slide_out_left : R.anim.slide_out_right);
	        anim1.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					// The text is swapped only after the old one has slid out, and then the new
					// one slides in from the opposite side.
					public void onAnimationEnd(Animation animation) {
						formatText(textos[currentPto]);
			    
						tvText.startAnimation(AnimationUtils.loadAnimation(context, next  ? R.anim.slide_in_right : R.anim.slide_in_left));
						scroll.fullScroll(ScrollView.FOCUS_UP);
					}
	        });
	        tvText.startAnimation(anim1);
		}
	}
	
	/**
	 * Shows t as HTML with the matching screen's title in bold above it when t equals a known
	 * screen advice text, and otherwise shows t as plain text.
	 */
	private void formatText(String t) {
		
		int pos = posInArray( t );
		if (  pos >= 0) {
			
			
			String mensaje = "<b>" + Database.db.getTextoDB("consejos", "tit_" + lista[pos]) + "</b><br /><br />" + t;
 
			tvText.setText(Html.fromHtml(mensaje));
		}
		else{
			tvText.setText(t);
		}
		
	}
	// Index in lista of the screen whose advice text matches, or -1
	private int posInArray(String texto) {
	
		boolean encontrado = false;
		int i;
		// i starts at -1 and is incremented before use, so each lista entry from 0 to length - 1
		// is checked once; after a match, the break leaves i at that index.
		for (i=-1 ; i < lista.length - 1;){	
			
			
			
			i+=1;
			String txtEnLista = Database.db.getTextoDB("consejos", "txt_" + lista[i]);
			if (txtEnLista.equals(texto)) {
				encontrado = true;
				break;
			}
		}
		if (!encontrado)
			i=-1;
		return i;
	}
	
	

	//FLURRY EVENTS
	@Override
	protected void onStart()
	{
	    super.onStart();
	    
	    FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
	    // Flurry continues the same session if the app returns within 30 seconds.
	    FlurryAgent.setContinueSessionMillis(30000);
	    FlurryAgent.setCaptureUncaughtExceptions(true);
	      
	    try{
	    	FlurryAgent.onStartSession(getApplicationContext(), CommonActivity.FLURRY_API_KEY);
	    }
	    catch(Exception e){
	    	e.printStackTrace();
		}
	 }

	 @Override
	 protected void onStop()
	 {
		 // Closes the timed event that logEvent started in onCreate.
		 FlurryAgent.endTimedEvent ("Activity: " + getLocalClassName());
		 FlurryAgent.onEndSession(this);
 	     super.onStop();
 	 }
	
	
	

}
