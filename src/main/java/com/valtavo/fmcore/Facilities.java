/*
 * Shows the facilities map screen and handles buying, collecting from and maintaining facilities.
 * onCreate reads the server's "instalaciones" array into the shared instal array, then
 * actualizarDatos starts DescargarYMostrarAsync. That task caches any missing layer images, draws
 * them over the base map, and places a pick view on each facility's slot. Tapping a pick opens a
 * buy or view dialog. Their buttons send requests through ConnectToServerAsyncTask, whose callback
 * procesarDatosRecibidos reads error.tipo from receivedData to refresh state and show popups. A
 * RemainingTimers instance posts a once-per-second update of countdown texts to the UI thread. It
 * is paused in onStop and resumed in onRestart.
 */
package com.valtavo.fmcore;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.fmcore.plantillas.HomeFeatureLayout;
import com.valtavo.utils.Database;
import com.valtavo.utils.InstInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for the facilities map. Nearly every listener, the timer and the map task index into
 * instal, so instal must be filled from the server data before any of them runs.
 */
public class Facilities extends CommonActivity {
	/** Mapa */
	private SoftReference<ImageView> srIvMapa = null;
	/** Picks del mapa */
	private static final int[] rPickTypes = { R.layout.item_facilit_pick, R.layout.item_facilit_pickmaint,
		R.layout.item_facilit_pickwatch, R.layout.item_facilit_picklocked, R.layout.item_facilit_pickbuy		
	};
	/** Pick layout en el mapa para cada instalación */
	private static final int[] rPickLayout = new int[] {
		R.id.fc_estadio_01,
		R.id.fc_park_02,
		R.id.fc_monument_03,
		R.id.fc_theater_04,
		R.id.fc_hotel_05,
		R.id.fc_museum_06,
		R.id.fc_coffe_07,
		R.id.fc_casino_08,
		R.id.fc_shop_09,
		R.id.fc_parking_10,
		R.id.fc_arcade_11,
		R.id.fc_burguer_12,
		R.id.fc_office_13,
		R.id.fc_cinema_14,
		R.id.fc_supermarket_15,
		R.id.fc_tv_16
		
	};
	private static final int[][] pickCoord = new int[][] {
		{ 15, 195,-10 },
		{  5, 251, 15 },
		{  8,  87, 10 },
		{  4, 169, 40 },
		{ 13,   0, 40 },
		{  6, 234, 80 },
		{  7,  94, 70 },
		{  3,  34, 95 },
		{  1, 159,125 },
		{  2, 259,185 },
		{ 16,   4,180 },
		{ 12, 194,215 },
		{ 11,  74,215 },
		{  9, 259,255 },
		{ 10, 134,260 },
		{ 14,  11,250 }
	}; 
	/**
	 * Guards the zoom-out of the collect and maintenance popups so only one runs at a time; it is
	 * set back to false in onCreate and onResume.
	 */
	private boolean animacionEnCurso = false;
	/** Estados del mapa */
	private boolean bCascoOn = false;
	/**
	 * Together with bCascoOn this selects the map mode passed to updatePickIcon; the click
	 * listeners keep at most one of the two true.
	 */
	private boolean bRelojOn = false;
	/**
	 * Toggle buttons for the two map modes; each shows the "off" drawable while its mode is
	 * active.
	 */
	LinearLayout botCasco = null;
	LinearLayout botReloj = null;
	/** Timers */
	RemainingTimers timers = null;
	/** Diálogos */
	LinearLayout llNewInst = null;
	/**
	 * Dialog overlays; their visibility is the state onKeyDown and the timer consult, and all of
	 * them start hidden.
	 */
	LinearLayout llBuyNew = null;
	LinearLayout llBonus = null;
	LinearLayout llCollect = null;
	LinearLayout llMaint = null;
	LinearLayout llView = null;

	/**
	 * Holds one row per later upgrade phase in the view dialog; it is emptied on close and rebuilt
	 * each time the dialog opens.
	 */
	HomeFeatureLayout itemScroll = null;


	
	/** Las instalaciones que el dispositivo muestra en pantalla */
	InstInfo[] instal;
	/**
	 * One bounce animation, loaded once and started on every animated pick.
	 */
	Animation anim_2 = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// Layout, help page and advisor text are assigned before super.onCreate so that they are
    	// in place when the base class's onCreate runs.
    	currentLayout = R.layout.facilities;
    	currentHelpPage = "portada&ancla=instalaciones";
    	currentConsejero = new String[] {
    		Database.db.getTextoDB("consejos", "txt_instalaciones") 
    	};
    	super.onCreate(savedInstanceState);
    	((ImageView)findViewById(R.id.fc_map)).getDrawable().setCallback(null);((ImageView)findViewById(R.id.fc_map)).setImageBitmap(null);
        FlurryAgent.onPageView();
    	FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);

		actualizarTextosFacilities();

		anim_2 = AnimationUtils.loadAnimation(context, R.anim.pick_bounce);
		
		llNewInst = (LinearLayout)findViewById(R.id.nfic_layout);
		llBuyNew = (LinearLayout)findViewById(R.id.fc_ll_buynew);
		llBonus = (LinearLayout)findViewById(R.id.fc_ll_bonus);
		llCollect = (LinearLayout)findViewById(R.id.fc_ll_collect);
		llMaint = (LinearLayout)findViewById(R.id.fc_ll_maint);
		llView = (LinearLayout)findViewById(R.id.fc_ll_view);
		botCasco = (LinearLayout)findViewById(R.id.fac_bot_mantenim);
		botReloj = (LinearLayout)findViewById(R.id.fac_bot_remaining);
		
		srIvMapa = new SoftReference<ImageView>((ImageView)findViewById(R.id.fc_map));
		itemScroll = (HomeFeatureLayout)findViewById(R.id.fcvw_sh_scroll);
        
        // Every overlay starts hidden; tapping a pick or a server response makes one visible.
        llNewInst.setVisibility(View.GONE);
        llBuyNew.setVisibility(View.GONE);
        llBonus.setVisibility(View.GONE);
        llCollect.setVisibility(View.GONE);
        llMaint.setVisibility(View.GONE);
        llView.setVisibility(View.GONE);
        
        // Old background drawables are detached before being replaced, so they no longer point
        // back at the buttons.
        botCasco.getBackground().setCallback(null);
        botReloj.getBackground().setCallback(null);
        botCasco.setBackgroundResource(R.drawable.botsel_button02);
        botReloj.setBackgroundResource(R.drawable.botsel_button02);
        
        // Toggles maintenance mode and switches clock mode off; for example, with clock mode on,
        // one tap gives casco true and reloj false. It then swaps both backgrounds and recomputes
        // every pick. instal must already be filled.
        botCasco.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bCascoOn = !bCascoOn;
				if (bCascoOn) bRelojOn = false;
		        
		        botCasco.getBackground().setCallback(null);
		        botReloj.getBackground().setCallback(null);
		        botCasco.setBackgroundResource(bCascoOn ? R.drawable.botsel_button02off : R.drawable.botsel_button02);
		        botReloj.setBackgroundResource(bRelojOn ? R.drawable.botsel_button02off : R.drawable.botsel_button02);
		        
		        // actualizaPickLayout rebuilds a pick only if its pick or bars value changed, so
		        // this loop touches only the picks affected by the mode change.
		        for (int i = 0; i < instal.length; i++) {
		        	instal[i].updatePickIcon(bCascoOn, bRelojOn);
		        	actualizaPickLayout(instal[i]);
		        }
			}
		});
		
		// Mirror of the maintenance toggle: turning clock mode on clears maintenance mode, then
		// every pick is recomputed.
		botReloj.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bRelojOn = !bRelojOn;
				if (bRelojOn) bCascoOn = false; 
				
		        botCasco.getBackground().setCallback(null);
		        botReloj.getBackground().setCallback(null);
		        botCasco.setBackgroundResource(bCascoOn ? R.drawable.botsel_button02off : R.drawable.botsel_button02);
		        botReloj.setBackgroundResource(bRelojOn ? R.drawable.botsel_button02off : R.drawable.botsel_button02);
				
		        for (int i = 0; i < instal.length; i++) {
		        	instal[i].updatePickIcon(bCascoOn, bRelojOn);
		        	actualizaPickLayout(instal[i]);
		        }
			}
		});
		
		// The tag is the facility index that ocl_openDetails uses to index instal, so the loop
		// order must follow rPickLayout.
		for (int i = 0; i < rPickLayout.length; i++) {
			View v = findViewById(rPickLayout[i]);
			v.setTag(i);
			v.setOnClickListener(ocl_openDetails);
		}
		
		findViewById(R.id.fcbn_cerrar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeBuyNew();
			}
		});
		// The tag is the facility id set by actualizarDlgFacilityBuy; phase 1 is shown because the
		// buy dialog describes the first phase to purchase.
		findViewById(R.id.fcbn_benef_bonus).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = (Integer)v.getTag();
				actualizarDlgFacilityBonus(instal[id], 1);
				
				llBonus.setVisibility(View.VISIBLE);
				myStartAnimation(llBonus.getChildAt(0), R.anim.zoom_in_center);
			}
		});
		
		findViewById(R.id.fcbonus_cerrar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeBonus();
			}
		});
		
		findViewById(R.id.fcvw_cerrar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeView();
			}
		});
		
		// In the view dialog the bonus shown is for the facility's current phase, now.
		findViewById(R.id.fcvw_benefbotbonus).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = (Integer)v.getTag();
				actualizarDlgFacilityBonus(instal[id], instal[id].now);
				
				llBonus.setVisibility(View.VISIBLE);
				myStartAnimation(llBonus.getChildAt(0), R.anim.zoom_in_center);
			}
		});
		
		// On 240x320 screens the button bar and the ad area are removed to make room for the map.
		int[] res = Compatibility.getScreenSize(this);
		if (res[0] == 240 && res[1] == 320) {
			//Borramos botones y publi..
			findViewById(R.id.fac_botonera).setVisibility(View.GONE);
			findViewById(R.id.facilities_ads).setVisibility(View.GONE);
		}
		

		
		// A Timer cannot restart after cancel, so any previous instance is stopped and a new one,
		// which starts ticking at once, replaces it.
		if (timers != null) timers.cancel();
		timers = new RemainingTimers();

		animacionEnCurso = false;
		
		// Facilities are parsed first because actualizarDatos starts the map task, which reads
		// instal.
		actualizarInstalaciones(receivedData);
		actualizarDatos(receivedData);
    }
    
    @Override
    protected void onResume() {
    	// Clears a flag that a zoom-out interrupted by leaving the screen could have left set,
    	// which would block both popup dismissals.
    	animacionEnCurso = false;
    	super.onResume();
    }
    
    @Override
    protected void onStop() {
    	FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
        FlurryAgent.onEndSession(this);
    	// The soft reference may already be cleared, so it is checked before the map is released.
    	if (srIvMapa != null && srIvMapa.get() != null) {
    		srIvMapa.get().getDrawable().setCallback(null);
    		srIvMapa.get().setImageBitmap(null);
    	}
    	((ImageView)findViewById(R.id.fc_map)).getDrawable().setCallback(null);((ImageView)findViewById(R.id.fc_map)).setImageBitmap(null);
    	super.onStop();
        // The timer is cancelled for good only when the activity is finishing. Otherwise it is
        // just paused, until onRestart.
        if (this.isFinishing()) {
        	timers.cancel();
        } else {
        	timers.pause(true);
        }
        System.gc();
    }

     @Override
	protected void onStart() {
		 super.onStart();
		 
    	 // A failure to start the analytics session is only printed, so the screen still opens.
    	 FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
    	 FlurryAgent.setContinueSessionMillis(30000);
    	 FlurryAgent.setCaptureUncaughtExceptions(true);
    	 try {
    		 FlurryAgent.onStartSession(this.getApplicationContext(), FLURRY_API_KEY);
         } catch (Exception e) {
 			e.printStackTrace();
 		}
	 }
     
     @Override
	protected void onDestroy() {
    	 // Stops the timer thread so it stops posting updates once the activity is gone.
    	 if (timers != null) timers.cancel();
		super.onDestroy();
	}

     @Override
	protected void onRestart() {
    	 // This redraws the map that onStop released, and the countdowns go on.
    	 actualizarDatos(receivedData);
    	 timers.pause(false);
		super.onRestart();
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean retVal = true;
        // Back closes the topmost overlay in the order bonus, buy, view; the key reaches the base
        // class only when none of these three is visible.
        if((keyCode == KeyEvent.KEYCODE_BACK)) {
        	
        	if (llBonus.getVisibility() == View.VISIBLE) {
        		closeBonus();
        	} else {
        		if (llBuyNew.getVisibility() == View.VISIBLE) {
        			closeBuyNew();
        		} else {
        			if (llView.getVisibility() == View.VISIBLE) {
        				closeView();
        			} else { 
	        			retVal = super.onKeyDown(keyCode, event);
        			}
        		}
        	}
        } else {
        	retVal = super.onKeyDown(keyCode, event);
        }
        return retVal;
    }

    /**
     * Cierra el dialog del bonus
     */
    private void closeBonus() {
		// Only the bonus overlay is hidden, so a buy or view dialog beneath it stays open.
		llBonus.setVisibility(View.GONE);
	}

    /**
     * Cierra el dialog de una instalación comprable
     */
	private void closeBuyNew() {
		llBuyNew.setVisibility(View.GONE);
	}
	   
	/**
	 * Cierra el dialog de vista de una instalación
	 */
	private void closeView() {
		llView.setVisibility(View.GONE);
		// Removing the rows also drops their buy and bonus listeners; they are rebuilt on the next
		// open.
		itemScroll.removeAllViews();
	}
	   
    /**
     * Each call shows the loading overlay and starts a new map task; the overlay is hidden again
     * at the end of onPostExecute.
     */
    @Override
    protected void actualizarDatos(JSONObject root) {
        ((LinearLayout)findViewById(R.id.all_transicion_loading)).setVisibility(View.VISIBLE);
    	new DescargarYMostrarAsync().execute();

    	super.actualizarDatos(root);
    }
    
    /**
     * Pone la imagen correcta en una layout con un pick
     * 
     * @param ii InstInfo de la instalación a modificar en la layout
     */
    private void actualizaPickLayout(InstInfo ii) {
    	// The pick is rebuilt only when its pick or bars value differs from lastPick or lastBars;
    	// otherwise the existing view and its animation are left as they are.
    	if (ii.lastPick != ii.pick || ii.lastBars != ii.bars) {
			LinearLayout ll = (LinearLayout)findViewById(rPickLayout[ii.id]);
			LayoutInflater inflater = LayoutInflater.from(context);
			
			// The old pick's animation and drawing cache are cleared before it is removed from the
			// container.
			View v = ll.getChildAt(0);
			if (v != null) { // comprobamos qué limpiar..
				v.clearAnimation();
				v.destroyDrawingCache();
			}
			
			ll.removeAllViews();
			if (ii.pick != InstInfo.PICK_NONE) {
				View newlay = inflater.inflate(rPickTypes[ii.pick], ll, false);

				// The offices slot gets a 25dp top margin on a copy of the container's parameters;
				// for example, at density 1.5 that is 37.5, stored as 37 px.
				if (rPickLayout[ii.id] == R.id.fc_office_13) {
					myLog("ERIC", "Estamos en la valla de las oficinas");
			        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ll.getLayoutParams()); // copiamos propiedades
			        float marginDip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
			        params.topMargin = (int)marginDip;
			        newlay.setLayoutParams(params);
				}
		        ll.addView(newlay);
				
				// For maintenance picks the bar background and bar appear only when bars is true.
				if (ii.pick == InstInfo.PICK_MAINT) {
					boolean bars = ii.bars;
					
					newlay.findViewById(R.id.bbgr).setVisibility(bars ? View.VISIBLE : View.GONE);
					v = newlay.findViewById(R.id.barra);
					v.setVisibility(bars ? View.VISIBLE : View.GONE);
					
					if (bars) {
						// Bar width is 54dp scaled by the maintenance level; for example, mantenim
						// 0.5 with scale 1.5 gives 40.5, truncated to 40 px.
						int pct = (int)(54f * ii.mantenim * scale);
						v.setLayoutParams(new RelativeLayout.LayoutParams(pct, RelativeLayout.LayoutParams.FILL_PARENT));
					}
				}
				// The countdown TextView is kept on the InstInfo so the timer can write into it
				// each second; it starts empty until the first tick.
				if (ii.pick == InstInfo.PICK_WATCH) {
					ii.tvTime = (TextView)newlay.findViewById(R.id.txt);
					ii.tvTime.setText("");
				}
				
				// Locked and buyable picks stay still; every other pick type bounces.
				if (ii.pick != InstInfo.PICK_LOCK && ii.pick != InstInfo.PICK_BUY) {
					ll.findViewById(R.id.pick).startAnimation(anim_2);
				}
			}
		}
    }
    
    /**
     * Método que crea o actualiza los datos de las instalaciones
     * 
     * @param root Datos recibidos del servidor
     */
    private void actualizarInstalaciones(JSONObject root) {
    	// Returns without changes when there is no data or no "instalaciones" array.
    	if (root == null) return;
    	JSONArray array = root.optJSONArray("instalaciones");
    	if (array == null) return;
    	// The array is sized only on the first call; later calls update the entries by index.
    	if (instal == null) {
    		instal = new InstInfo[array.length()];	
    	}
		// New entries are built by the constructor; existing ones are re-parsed in place and get
		// their pick icon recomputed for the current map mode.
		for (int i = 0; i < array.length(); i++) {
			if (instal[i] == null) {
				instal[i] = new InstInfo(i, array.optJSONArray(i));
			} else {
				instal[i].parse(i, array.optJSONArray(i));
				instal[i].updatePickIcon(bCascoOn, bRelojOn);
			}
		}
    }
    
    /**
     * Método que se encarga de procesar los datos recibidos del servidor para mostrar
     * los pertinentes popups.
     */
    private void procesarDatosRecibidos(int i) {
    	// i is the index of the facility the request was for; the action is chosen from
    	// error.tipo, and any value other than 1 to 4, 100 and 101 does nothing.
    	myLog("ERIC", "Pick num: " + i);
    	if (receivedData != null) {
    		JSONObject error = receivedData.optJSONObject("error");
    		int tipo = error.optInt("tipo");
    		myLog("ERIC", "tipo: " + tipo);
    		switch (tipo) {
				case 1:{ //Compra
					llBuyNew.setVisibility(View.GONE);
					llView.setVisibility(View.GONE);
					
					// After a purchase the facility data is re-read and the map task restarts,
					// which redraws that facility's layer and its pick.
					actualizarInstalaciones(receivedData);
					actualizarDatos(receivedData);
					actualizaPickLayout(instal[i]);
					JSONObject publicar = error.optJSONObject("publicar");

					// When publicar has publico equal to 1, the dialog also gets the image name
					// with ".png" appended; otherwise only the text is shown.
					if (publicar != null && publicar.optInt("publico", 0) == 1) {
						String ruta = Database.db.getVarSession("config_cdn_ruta", "") + "/" + publicar.optString("imagen");
						myLog("ERIC", "ruta img dialog fb: " + ruta);
						showPlusXDialog(publicar, publicar.optString("imagen") + ".png", error.optString("texto"));
					} else {
						showPlusXDialog(error.optString("texto"));
					}
				} break;
				// Types 2, 3 and 4 each open the same dialog with a different constant: money,
				// shields or energy.
				case 2:{
					showPlusXDialog(PLUSX_DINERO);
				} break;
				case 3:{
					showPlusXDialog(PLUSX_ESCUDOS);
				} break;
				case 4:{
					showPlusXDialog(PLUSX_ENERGY);
				} break;
				// A successful collection updates the data and pick and then shows the collected
				// amount from texto_ok.
				case 100:{ //recaudar
					actualizarInstalaciones(receivedData);
					actualizaPickLayout(instal[i]);
					
					llCollect.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_in_center));
					llCollect.setVisibility(View.VISIBLE);
					
					((TextView)llCollect.findViewById(R.id.collect_amount)).setText(error.optString("texto_ok"));
					// Both a tap and the 4000 ms delayed post call quitarCollect; its guards make
					// whichever comes second do nothing.
					llCollect.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							quitarCollect();
						}
					});
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							quitarCollect();
						}
					}, 4000);
				} break;
				// Same flow as collecting, with the maintenance popup and no amount text.
				case 101:{ //reparar
					actualizarInstalaciones(receivedData);
					actualizaPickLayout(instal[i]);
				
					llMaint.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_in_center));
					llMaint.setVisibility(View.VISIBLE);
					llMaint.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							quitarMaint();
						}
					});
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							quitarMaint();
						}
					}, 4000);
				} break;
    		}
    	}
    }

    /**
     * Se encarga de quitar el diálogo de recaudación.
     */
    private void quitarCollect() {
    	// Runs only when no zoom-out is running and the popup is still shown; the listener is
    	// removed so taps cannot restart it, and the popup is hidden only when the animation ends.
    	if (!animacionEnCurso && llCollect.getVisibility() != View.GONE) {
    		animacionEnCurso = true;
    		llCollect.setOnClickListener(null);
    		Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.zoom_out_center);
    		anim1.setAnimationListener(new AnimationListener() {
				@Override	public void onAnimationStart(Animation animation) {}
				@Override	public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					llCollect.setVisibility(View.GONE);
					animacionEnCurso = false;
				}
			});
    		llCollect.getChildAt(0).startAnimation(anim1);
    	}
    }
    
    /**
     * Se encarga de quitar el diálogo de mantenimiento.
     */
    private void quitarMaint() {
    	// Same guard and sequence as quitarCollect, applied to the maintenance popup.
    	if (!animacionEnCurso && llMaint.getVisibility() != View.GONE) {
    		animacionEnCurso = true;
    		llMaint.setOnClickListener(null);
    		Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.zoom_out_center);
    		anim1.setAnimationListener(new AnimationListener() {
				@Override	public void onAnimationStart(Animation animation) {}
				@Override	public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					llMaint.setVisibility(View.GONE);
					animacionEnCurso = false;
				}
			});
    		llMaint.getChildAt(0).startAnimation(anim1);
    	}
    }
    
    /**
     * The tag is the facility index set in onCreate.
     */
    OnClickListener ocl_openDetails = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = (Integer)v.getTag();
			// now equal to 0 means the facility has not been bought, so the buy dialog opens; any
			// other value opens the view dialog for that phase.
			if (instal[id].now == 0) {
				//comprable
				llBuyNew.setVisibility(View.VISIBLE);
				actualizarDlgFacilityBuy(instal[id]);
				myStartAnimation(llBuyNew.getChildAt(0), R.anim.zoom_in_center);
			} else {
				//ver como esta
				llView.setVisibility(View.VISIBLE);
				actualizarDlgFacilityView(instal[id]);
				myStartAnimation(llView.getChildAt(0), R.anim.zoom_in_center);
			}
			
			
		}
	};
	
    /**
     * Método que actualiza la información mostrada en el dialog para comprar instalaciones.
     * 
     * @param ii InstInfo de la instalación
     */
    private void actualizarDlgFacilityBuy(InstInfo ii) {
    	((TextView)findViewById(R.id.fcbn_nombre)).setText(ii.name[1]);
    	// The placeholder remains when the facility is neither locked nor still buyable.
    	ImageView iv = (ImageView)findViewById(R.id.fcbn_imagen);
    	iv.setImageResource(R.drawable.loading_img);
    	
    	String ruta = Database.db.getVarSession("config_cdn_ruta", "");
    	
    	// The image file name is appended to the CDN path and also used as the cache key for
    	// setImageCache.
    	if (!ii.isLocked && ii.now == 0) { //Comprable
    		myLog("ERIC", "rutaCompComprable: " + ruta + ii.img_path_comprable);
        	setImageCache(ruta + ii.img_path_comprable, ii.img_path_comprable, "", iv);
    	} else if (ii.isLocked) {
    		myLog("ERIC", "rutaCompBloq: " + ruta + ii.img_path_bloqueada);
    		setImageCache(ruta + ii.img_path_bloqueada, ii.img_path_bloqueada, "", iv);
    	}
    	
    	//Requisitos
    	((TextView)findViewById(R.id.fcbn_req_nivel)).setText(ii.minNivel[1] > 0 ? ("" + ii.minNivel[1]) : "");
    	// The member requirement is shown only when it exceeds the value in cab_socios; INVISIBLE
    	// keeps its space in the layout.
    	findViewById(R.id.fcbn_req_ll_socios).setVisibility(ii.minSocios[1] > cab_socios ? View.VISIBLE : View.INVISIBLE);
    	((TextView)findViewById(R.id.fcbn_req_socios)).setText("" + ii.minSocios[1]);
    	((TextView)findViewById(R.id.fcbn_req_instal)).setText(ii.minNombre[1]);
    	// The requirements block appears only when phase 1 is locked.
    	findViewById(R.id.fcbn_requisitos).setVisibility(ii.locked[1] ? View.VISIBLE : View.GONE);
    	
    	//Beneficios
    	((TextView)findViewById(R.id.fcbn_benef_money)).setText(formatearDinero(ii.beneficio[1]) + " ");
    	((TextView)findViewById(R.id.fcbn_benef_time)).setText("/ " + getStringTimeAndUnits(ii.benefTime[1]));
    	
    	// The bonus row appears only when phase 1 pays a bonus.
    	findViewById(R.id.fcbn_ll_bonus).setVisibility(ii.bonus[1] > 0 ? View.VISIBLE : View.GONE);
    	
    	
    	//Botón comprar
		View bgr = findViewById(R.id.fcbn_bot_dinero_bgr);
		
		// ocl_botBuy reads the facility id and the phase's database id from these two tags, so the
		// keys must match there.
		bgr.setTag(R.id.fcitv_bot_dinero_img, ii.id);
		bgr.setTag(R.id.fcitv_bot_dinero_bgr, ii.bdId[1]);
		findViewById(R.id.fcbn_benef_bonus).setTag(ii.id);
		bgr.getBackground().setCallback(null);
		// A price in shields takes precedence; otherwise the money price is shown. When locked,
		// grey drawables are used and the click listener is removed.
		if (ii.escudos[1] > 0) {
        	((LinearLayout)bgr).setBackgroundResource(ii.locked[1] ? R.drawable.button04 : R.drawable.button05);
        	iv = (ImageView)findViewById(R.id.fcbn_bot_dinero_img);
        	iv.getDrawable().setCallback(null);
        	iv.setImageResource(ii.locked[1] ? R.drawable.shieldgrey : R.drawable.shield);
        	((TextView)findViewById(R.id.fcbn_bot_dinero_txt)).setText("" + ii.escudos[1]);
		} else {
        	((LinearLayout)bgr).setBackgroundResource(ii.locked[1] ? R.drawable.button04 : R.drawable.button03);
        	ImageView iv1 = (ImageView)findViewById(R.id.fcbn_bot_dinero_img);
        	iv1.getDrawable().setCallback(null);
        	iv1.setImageResource(ii.locked[1] ? R.drawable.budgetgrey : R.drawable.budget);
        	((TextView)findViewById(R.id.fcbn_bot_dinero_txt)).setText(formatearDinero(ii.precio[1]));
		}
		bgr.setOnClickListener(ii.locked[1] ? null : ocl_botBuy);
    }
    
    /**
     * Método que devuelve un String con el número de días, hora o minutos en función del tiempo que sea y la traducción
     * correspondiente.
     * 
     * @param segs Tiempo en segundos
     * @return String con representación adecuada para humanos
     */
    private String getStringTimeAndUnits(long segs) {
    	// Picks one unit by size and rounds to it; for example, 5400 s is at least 3600 and under
    	// 86400, so 5400/3600 = 1.5 rounds to "2" hours; 90 s gives 1.5, rounding to 2 minutes.
    	String unit;
    	float time = (float)segs;
    	float div; // Divisor del tiempo

    	if (time < 3600f) { // Menos de una hora: minutos
    		div = 60f;
    		unit = Database.db.getTextoDB("comun", "p_min") + ".";
    	} else if (time < (86400f)) { // Menos de un día: horas
    		div = 3600f;
    		unit = Database.db.getTextoDB("comun", "p_hora") + ".";
    	} else { // Días
    		div = 86400f;
    		unit = Database.db.getTextoDB("comun", "p_dia") + ".";
    	}
    	// Math.round on a float yields an int with no decimals, and the unit text always gets a
    	// trailing ".".
    	return (Math.round(time / div) + " " + unit);
    }
    
    /**
     * Shared by the buy dialog and every upgrade row; both tags must be set on the clicked view.
     */
    OnClickListener ocl_botBuy = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id1 = (Integer)v.getTag(R.id.fcitv_bot_dinero_img);		//Lo pillo del fondo de la imagen
			int bdid = (Integer)v.getTag(R.id.fcitv_bot_dinero_bgr);				//id en la bbdd del producto
			
        	// The server call sends the product's database id, while the callback receives the
        	// facility index for the pick refresh.
        	new ConnectToServerAsyncTask().execute(new Connect_Holder("instalaciones_android.php", "comprar=1&item=" + bdid, Connect_Holder.MODE_NORMAL, null, new Runnable() {
				@Override
				public void run() {
					procesarDatosRecibidos(id1);
				}
			}));
		}
	};
    
	/**
	 * Método que actualiza la información mostrada en el dialog para la información de bonus.
	 * 
	 * @param ii InstInfo de la instalación
	 * @param fase Fase de la que queremos mostrar su información de bonus 
	 */
    private void actualizarDlgFacilityBonus(InstInfo ii, int fase) {
    	((TextView)llBonus.findViewById(R.id.fcbonus_nombre)).setText(ii.name[fase]);
    	
    	((TextView)llBonus.findViewById(R.id.fcbonus_bonus)).setText(formatearDinero(ii.bonus[fase]));
    	((TextView)llBonus.findViewById(R.id.fcbonus_totalsocios)).setText("" + ii.socios_user + " x");
    	((TextView)llBonus.findViewById(R.id.fcbonus_totalbonus)).setText(formatearDinero(ii.bonus[fase]) + " = ");
    	((TextView)llBonus.findViewById(R.id.fcbonus_totalrecibido)).setText(formatearDinero(ii.socios_user * ii.bonus[fase]));    	
    	// The texts above show socios_user x bonus[fase] = product; for example, 120 members and a
    	// bonus of 50 give "120 x", "50 = " and 6000. The cap line appears only when bonusMax for
    	// that phase is positive.
    	View v = llBonus.findViewById(R.id.fcbonus_totalmax);
    	v.setVisibility(ii.bonusMax[fase] > 0 ? View.VISIBLE : View.GONE);
    	((TextView)v).setText("( " + Database.db.getTextoDB("instalaciones", "max_bonus") + " +" + formatearDinero(ii.bonusMax[fase]) + " )");
    }
    
    /**
     * Método que actualiza la información mostrada en el dialog para la información de una instalación
     * ya comprada.
     * 
     * @param ii InstInfo de la instalación
     */
    private void actualizarDlgFacilityView(InstInfo ii) {
    	// i is the current phase, used to index the per-phase arrays; id1 is the facility index
    	// used in tags and requests.
    	final int i = ii.now;
    	final int id1 = ii.id;
    	
    	((TextView)llView.findViewById(R.id.fcvw_nombre)).setText(ii.name[i]);
    	((TextView)llView.findViewById(R.id.fcvw_beneftotal)).setText(formatearDinero(ii.beneficio[i] + ii.getCurrentBonus()));
    	
    	llView.findViewById(R.id.fcvw_benefbonus).setVisibility(ii.bonus[i] > 0 ? View.VISIBLE : View.GONE);
    	((TextView)llView.findViewById(R.id.fcvw_benefbonusmoney)).setText("(" + formatearDinero(ii.beneficio[i]) + " + ");
    	// Totals above 99999 are narrowed to 90% width to fit the dialog.
    	if (ii.beneficio[i] > 99999) { //perdimos un poco de tamaño..
    		((TextView)llView.findViewById(R.id.fcvw_beneftotal)).setTextScaleX(0.9f);
    		((TextView)llView.findViewById(R.id.fcvw_benefbonusmoney)).setTextScaleX(0.9f);
    	}
    	// The collect button's tag must be set before actualizaViewPickUpButton, which reads it.
    	llView.findViewById(R.id.fcvw_benefbotbonus).setTag(id1);
    	llView.findViewById(R.id.fcvw_botrecaudar).setTag(id1);

    	// Sets the collect button's text, background and listener from the remaining time; the
    	// timer calls it again each second while the dialog is open.
    	actualizaViewPickUpButton();
    	
    	View vaux = llView.findViewById(R.id.fcvw_botmantener);
    	// Full maintenance (exactly 1) shows the OK label; any lower value shows the repair button
    	// with its money and energy cost.
    	if (ii.mantenim == 1f) {
    		llView.findViewById(R.id.fcvw_mantenerOk).setVisibility(View.VISIBLE);
    		vaux.setVisibility(View.GONE);
    	} else {
    		llView.findViewById(R.id.fcvw_mantenerOk).setVisibility(View.GONE);
    		vaux.setVisibility(View.VISIBLE);
    		((TextView)llView.findViewById(R.id.fcvw_botmantener_money)).setText(formatearDinero(ii.coste_reparacion));
    		((TextView)llView.findViewById(R.id.fcvw_botmantener_energy)).setText("" + Database.db.getVarSessionInt("config_energia_rapara_instalacion", 0));
    		vaux.setTag(id1);
    		vaux.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
		    		llView.setVisibility(View.GONE);
	        		   // The request sends the facility index plus one; for example, facility 0 is
	        		   // sent as 1.
	        		   new ConnectToServerAsyncTask().execute(new Connect_Holder("instalaciones_android.php", "mantener=1&id_grupo_mantener=" + (id1+1), Connect_Holder.MODE_NORMAL, null, new Runnable() {
								@Override
								public void run() {
									procesarDatosRecibidos(id1);									
								}
						}));
				}
			});
    	}

		// Status bar width is 85 units scaled by the maintenance level; for example, 0.8 with
		// scale 1.0 gives 68 px.
		int pct = (int)(85f * ii.mantenim * scale);
		((ImageView)llView.findViewById(R.id.fcvw_barra)).setLayoutParams(new RelativeLayout.LayoutParams(pct, RelativeLayout.LayoutParams.FILL_PARENT));
    	
    	// In the last phase there is nothing to upgrade, so the upgrade section is hidden.
    	if (i == ii.numFases - 1) {
    		llView.findViewById(R.id.fc_ll_view2).setVisibility(View.GONE);
    	} else {
    		llView.findViewById(R.id.fc_ll_view2).setVisibility(View.VISIBLE);
    		itemScroll.removeAllViews();

    		LayoutInflater inflater = LayoutInflater.from(context);
			String ruta = Database.db.getVarSession("config_cdn_ruta", "");

			// One row per later phase; for example, now 1 with 4 phases builds rows for phases 2
			// and 3.
			for (int j = i + 1; j < ii.numFases; j++) {
    			View v = inflater.inflate(R.layout.item_facility_view, itemScroll, false);
    			actualizarTextosFacilitiesItemView(v);
    			ImageView iv = ((ImageView)v.findViewById(R.id.fcitv_imagen));
    			iv.getDrawable().setCallback(null);iv.setImageResource(R.drawable.loading_img);    			
            	// Each row's image is loaded from the CDN path plus the phase's image name, which
            	// is also its cache key.
            	setImageCache(ruta + ii.rutasImg[j], ii.rutasImg[j], "", iv);
            	
            	((TextView)v.findViewById(R.id.fcitv_nombre)).setText(ii.name[j]);
            	((TextView)v.findViewById(R.id.fcitv_req_nivel)).setText(ii.minNivel[j] > 0 ? ("" + ii.minNivel[j]) : "");
        		// When a phase needs no members, the members label and its block are hidden but
        		// keep their space.
        		if (ii.minSocios[j] == 0) {
        			v.findViewById(R.id.item_facility_view_comun_socios).setVisibility(View.INVISIBLE);
        			v.findViewById(R.id.fcitv_req_ll_socios).setVisibility(View.INVISIBLE);
        		} else {
                	((TextView)v.findViewById(R.id.fcitv_req_socios)).setText("" + ii.minSocios[j]);
        		}
            	((TextView)v.findViewById(R.id.fcitv_req_instal)).setText(ii.minNombre[j]);
            	
            	// Locked phases show both the prerequisites block and the lock marker.
            	v.findViewById(R.id.fcitv_prerrequisitos).setVisibility(ii.locked[j] ? View.VISIBLE : View.GONE);
            	v.findViewById(R.id.fcitv_locked).setVisibility(ii.locked[j] ? View.VISIBLE : View.GONE);
            	
            	((TextView)v.findViewById(R.id.fcitv_amount)).setText(formatearDinero(ii.beneficio[j]) + " " + (ii.bonus[j] > 0 ? "+ " : ""));
            	((TextView)v.findViewById(R.id.fcitv_period)).setText(" / " + getStringTimeAndUnits(ii.benefTime[j]));
            	
            	// Facility and phase are stored as tags so one listener class can serve every row;
            	// findViewById with the view's own id returns the view itself, so the listener is
            	// set on vaux.
            	vaux = v.findViewById(R.id.fcitv_botbonus);
            	vaux.setTag(R.id.fcitv_nombre, id1);
            	vaux.setTag(R.id.fcitv_period, j);
            	vaux.setVisibility(ii.bonus[j] > 0 ? View.VISIBLE : View.GONE);
            	// The listener reads the facility and phase tags from the clicked view; the local
            	// id1 here is that tag, not the outer id1.
            	vaux.findViewById(R.id.fcitv_botbonus).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int id1 = (Integer)v.getTag(R.id.fcitv_nombre);
						int fase = (Integer)v.getTag(R.id.fcitv_period);
						actualizarDlgFacilityBonus(instal[id1], fase);
						
						llBonus.setVisibility(View.VISIBLE);
						myStartAnimation(llBonus.getChildAt(0), R.anim.zoom_in_center);
					}
				});
            	
            	//Proximas mejoras
            	View bgr = v.findViewById(R.id.fcitv_bot_dinero_bgr);
            	// Locked phases have no buy button at all; unlocked ones carry the facility id and
            	// that phase's database id for ocl_botBuy.
            	if (ii.locked[j]) {
            		bgr.setVisibility(View.GONE);
            		bgr.setOnClickListener(null);
                } else {
            		bgr.setVisibility(View.VISIBLE);
                	bgr.setTag(R.id.fcitv_bot_dinero_img, ii.id);
                	bgr.setTag(R.id.fcitv_bot_dinero_bgr, ii.bdId[j]);
                	bgr.getBackground().setCallback(null);
                	if (ii.escudos[j] > 0) {
                		((LinearLayout)bgr).setBackgroundResource(R.drawable.botsel_button05);
                		ImageView iv1 = (ImageView)v.findViewById(R.id.fcitv_bot_dinero_img);
                		iv1.getDrawable().setCallback(null);
                		iv1.setImageResource(R.drawable.shield);
                    	((TextView)v.findViewById(R.id.fcitv_bot_dinero_txt)).setText("" + ii.escudos[j]);
            		} else {
                		((LinearLayout)bgr).setBackgroundResource(R.drawable.botsel_button03);
                		ImageView iv1 = (ImageView)v.findViewById(R.id.fcitv_bot_dinero_img);
                		iv1.getDrawable().setCallback(null);
                		iv1.setImageResource(R.drawable.budget);
                    	((TextView)v.findViewById(R.id.fcitv_bot_dinero_txt)).setText(formatearDinero(ii.precio[j]));
            		}
            		// Upgrades go through the same purchase handler as the buy dialog.
            		bgr.setOnClickListener(ocl_botBuy);
                }
            	
            	itemScroll.addView(v);
    		}
    	}
    }

    /**
     * Método que actualiza el botón de recaudar de view.
     */
    private void actualizaViewPickUpButton() {
    	// The facility index comes from the tag set in actualizarDlgFacilityView, and the phase
    	// from that facility's now value.
    	TextView tv = (TextView)llView.findViewById(R.id.fcvw_botrecaudar);
    	
    	int i = (Integer)tv.getTag();
    	int n = instal[i].now;
    	long time = instal[i].getRemainingTime();
    	
    	tv.setOnClickListener(null);
    	tv.getBackground().setCallback(null); 
    	// At zero or less the facility can be collected; otherwise the button is disabled and
    	// shows the countdown.
    	if (time <= 0) {
    		tv.setText(Database.db.getTextoDB("instalaciones", "recaudar_ahora"));
    		// Nothing to collect, with neither profit nor bonus, leaves a grey button without a
    		// listener.
    		if (instal[i].beneficio[n] <= 0 && instal[i].getCurrentBonus() <= 0)  {
    			tv.setBackgroundResource(R.drawable.button04);
    		} else {
        		tv.setBackgroundResource(R.drawable.button02);
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
		        		llView.setVisibility(View.GONE);
		            	// The collect request sends the facility index plus one, while the
		            	// callback gets the index itself.
		            	new ConnectToServerAsyncTask().execute(new Connect_Holder("instalaciones_android.php", "recoger=1&id_grupo_recoger=" + (i+1), Connect_Holder.MODE_NORMAL, null, new Runnable() {
							@Override
							public void run() {
								procesarDatosRecibidos(i);
							}
		                }));
					}
				});
    		}
    	} else {
    		tv.setBackgroundResource(R.drawable.button04);
    		String cad = "";
    		
    		// Builds days, hours, minutes and seconds, each shown once it or a larger unit is
    		// non-zero; for example, 90061 s gives 1 day, 1 h, 1 min, 1 s, and 3605 s gives 1 h, 0
    		// min, 5 s.
    		int d = (int)(time / 24 / 60/ 60);	//CALCULO PARA MOSTRAR EL TIEMPO RESTANTE
    		time = time % (24 * 60 * 60);	//quitamos los días restantes a la fecha original
    		// cad is still empty at this point, so days appear only when d is non-zero.
    		if (d != 0 || !cad.equals("")) {
    			cad += " " + d + Database.db.getTextoDB("comun", "p_dia");
    		}
    		
    		int h = (int)(time / 60/ 60);	//calculamos horas
    		time = time % (60 * 60);	//quitamos los restos de segundos que las horas nos quitan
    		if (h != 0 || !cad.equals("")) {
    			cad += " " + h + Database.db.getTextoDB("comun", "p_hora");
    		}
    		
    		int m = (int)(time / 60);	//calculamos los minutos
    		if (m != 0 || !cad.equals("")) {
    			cad += " " + m + Database.db.getTextoDB("comun", "p_min");
    		}
    		
    		// Seconds are always appended, so under a minute only seconds are shown.
    		int s = (int)(time % 60);	//calculamos los segundos
    		cad += " " + s + Database.db.getTextoDB("comun", "p_seg");
    		
    		tv.setText(cad);
    	}
    }
    
    /**
     * Fills the screen's fixed labels with texts from the local text table, keyed by section and
     * name.
     */
    private void actualizarTextosFacilities() {
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		((TextView)findViewById(R.id.inc_dlg_facilitiy_bonus_instalaciones_info_bonus)).setText(Database.db.getTextoDB("instalaciones", "info_bonus"));
		((TextView)findViewById(R.id.inc_dlg_facility_bonus_instalaciones_bonus_actual)).setText(Database.db.getTextoDB("instalaciones", "bonus_actual"));
		((TextView)findViewById(R.id.fcbonus_totalmax)).setText(Database.db.getTextoDB("instalaciones", "max_bonus"));
		((TextView)findViewById(R.id.inc_dlg_facility_buy_comun_nivel)).setText(Database.db.getTextoDB("comun", "nivel"));
		((TextView)findViewById(R.id.inc_dlg_facilitiy_buy_comun_socios)).setText(Database.db.getTextoDB("comun", "socios"));
		((TextView)findViewById(R.id.inc_dlg_facilitiy_buy_comun_cab_instalaciones)).setText(Database.db.getTextoDB("comun", "cab_instalaciones"));
		((TextView)findViewById(R.id.inc_dlg_facility_maint_instalaciones_MSG_OK_MANTENIMIENTO)).setText(Database.db.getTextoDB("instalaciones", "MSG_OK_MANTENIENTO"));
		((TextView)findViewById(R.id.inc_dlg_facility_view_instalaciones_recaudar)).setText(Database.db.getTextoDB("instalaciones", "recaudar"));
		((TextView)findViewById(R.id.fcvw_botrecaudar)).setText(Database.db.getTextoDB("instalaciones", "recaudar_ahora"));
		((TextView)findViewById(R.id.inc_dlg_facility_view_instalaciones_estado)).setText(Database.db.getTextoDB("instalaciones", "estado"));
		((TextView)findViewById(R.id.inc_dlg_facility_view_instalaciones_mantener)).setText(Database.db.getTextoDB("instalaciones", "mantener"));
		((TextView)findViewById(R.id.inc_dlg_facility_maint_instalaciones_MSG_OK_MANTENIMIENTO)).setText(Database.db.getTextoDB("instalaciones", "MSG_OK_MANTENIENTO"));
		((TextView)findViewById(R.id.inc_dlg_nuevo_fichaje_comun_enhorabuena)).setText(Database.db.getTextoDB("comun", "enhorabuena"));
		((TextView)findViewById(R.id.nfic_bot_facebook)).setText(Database.db.getTextoDB("comun", "publish_muro"));
		((TextView)findViewById(R.id.nfic_bot_skip)).setText(Database.db.getTextoDB("comun", "continuar"));
		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
		((TextView)findViewById(R.id.inc_sombra_loading_comun_cargando)).setText(Database.db.getTextoDB("comun", "cargando"));
		((TextView)findViewById(R.id.fac_bot_mantenim_txt)).setText(Database.db.getTextoDB("instalaciones", "mantenimientos"));
		((TextView)findViewById(R.id.fac_bot_remaining_txt)).setText(Database.db.getTextoDB("instalaciones", "tiemp_recogida"));
    }
    
    /**
     * Rows are inflated per phase, so their labels are filled here each time.
     */
    private void actualizarTextosFacilitiesItemView(View v) {
		((TextView)v.findViewById(R.id.item_facility_view_comun_nivel)).setText(Database.db.getTextoDB("comun", "nivel"));
		((TextView)v.findViewById(R.id.item_facility_view_comun_socios)).setText(Database.db.getTextoDB("comun", "socios"));
    }
 
    /**
     * Clase que gestiona la actualización de los contadores de los opciones de las instalaciones
     *
     */
    private class RemainingTimers {
    	/**
    	 * Single Timer thread that fires every 1000 ms, with the first run at once.
    	 */
    	private Timer timer = null;
    	/**
    	 * Unit sizes in seconds.
    	 */
    	private static final long MINUTE = 60;
    	private static final long HOUR = 3600;
    	private static final long DAY = 86400;
    	
    	private boolean paused = false;
    	
    	/**
    	 * Field initializers run before this body, so timerTask already exists when it is
    	 * scheduled.
    	 */
    	public RemainingTimers() {
    		timer = new Timer();
    		timer.scheduleAtFixedRate(timerTask, 0, 1000);
    	}
    	
    	/**
    	 * The timer thread only posts work to the handler; all view and instal access happens on
    	 * the UI thread.
    	 */
    	private TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// While paused the tick does nothing and posts nothing, but the timer keeps
				// running.
				if (!paused) {
					me.handler.post(new Runnable() {
						@Override
						public void run() {
							if (instal != null) {
								// The session timestamp is passed to getRemainingTime for each
								// facility.
								long sessionTime = Database.db.getVarSessionInt("session_ts", 0);
								for (int i = 0; i < instal.length; i++) {
									if (instal[i] != null) {
										long time = instal[i].getRemainingTime(sessionTime);
										// A negative remaining time means the facility is ready;
										// its pick is recomputed unless it is already PICK_UP. A
										// value of exactly 0 still shows a countdown.
										if (time < 0) {
											if (instal[i].pick != InstInfo.PICK_UP) {
												instal[i].updatePickIcon(bCascoOn, bRelojOn);
												actualizaPickLayout(instal[i]);
											}
										} else if (instal[i].tvTime != null) {
											String cad = "";
											// Above one day only whole days are shown; for
											// example, 90000 s gives "+ 1" days.
											if (time > DAY) {
												cad = "+ " + time / DAY + " " + Database.db.getTextoDB("instalaciones_especial", "dias");
											} else {
												// Otherwise hours, minutes and seconds are shown;
												// for example, 3725 s gives 1 h, then 125 s gives 2
												// min and 5 s.
												int h = (int)(time / HOUR);
												time %= HOUR;
												cad += (h + Database.db.getTextoDB("comun", "p_hora"));
												
												int m = (int)(time / MINUTE);									
												cad += " " + m + Database.db.getTextoDB("comun", "p_min");
												
												int s = (int)(time % MINUTE);
												cad += " " + s + Database.db.getTextoDB("comun", "p_seg");
											}

											instal[i].tvTime.setText(cad);
										}
									}
								}
								// The view dialog's collect button is refreshed every tick so it
								// becomes active when the time runs out.
								if (llView.getVisibility() == View.VISIBLE) {
									actualizaViewPickUpButton();
								}
							}
						}
					});
				}
			}
		};
		
		/**
		 * Only sets the flag that the tick checks; the Timer itself keeps running.
		 */
		public synchronized void pause(boolean pause) {
			paused = pause;
		}
		
		/**
		 * The Timer cannot be restarted after this, so resuming needs a new RemainingTimers
		 * instance.
		 */
		public synchronized void cancel() {
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
		}
    }
    
    /**
     * Clase que asíncronamente se encarga de descargar y unir el mapa base y las cachés para construir el mapa.
     * Además, se encarga de modificar la visibilidad de los picks del mapa.
     * 
     */
    public class DescargarYMostrarAsync extends AsyncTask<Void, Void, Void>{
    	/**
    	 * Each entry pairs a remote URL at [0] with a local file name at [1] under the cache
    	 * directory.
    	 */
    	private String[][] urls;
    	private String rutaInterna;
    	
		@Override
		protected void onPreExecute() {	 }

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread: it only downloads files and touches no views.
			int equipo = Database.db.getVarSessionInt("config_equipo_master", 0);
			urls = InstInfo.getUrls(context, instal, equipo);
			rutaInterna = dcache.getCachePath();
        	for (int i = 0; i < urls.length; i++) {
        		File f = new File(rutaInterna + urls[i][1]);
        		// Existing files are reused and never downloaded again.
        		if (!f.exists()) {
        			InputStream input = null;
        			try {
        	            URL url = new URL(urls[i][0]);
        	            input = url.openStream();
        	            OutputStream output = new FileOutputStream(rutaInterna + urls[i][1]);
        	            try {
        	                byte[] buffer = new byte[2048];
        	                int bytesRead = 0;
        	                // Copies in 2048-byte chunks until read returns -1 at end of stream.
        	                while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
        	                    output.write(buffer, 0, bytesRead);
        	                }
        	            } finally {
        	                output.close();
        	            }
        	        } catch (MalformedURLException e) {
        	            e.printStackTrace();
        	        } catch (IOException e) {
        	            e.printStackTrace();
        	            // An I/O error deletes the partial file, so the next run tries the
        	            // download again.
        	            f.delete();
        	        } finally {
        	            if (input != null) {
        	                try {
        	                    input.close();
        	                } catch (IOException e) { e.printStackTrace(); }
        	            }
        	        }
        		}
        	}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
        	// Runs on the UI thread after every download attempt has finished.
        	Resources res = context.getResources();
            BitmapFactory.Options bmpOpt = new BitmapFactory.Options();
            bmpOpt.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, R.drawable.map01, bmpOpt);
            // The base map is measured first without decoding pixels, to size an RGB_565 canvas (2
            // bytes per pixel, no alpha).
            Bitmap bmp = Bitmap.createBitmap(bmpOpt.outWidth, bmpOpt.outHeight, Bitmap.Config.RGB_565);
        		Canvas canvas = new Canvas(bmp);
        		Bitmap aux_b = BitmapFactory.decodeResource(res, R.drawable.map01);
        		canvas.drawBitmap(aux_b, 0, 0, null);
        		
        		int i = 0;
        		// The 16 layers are handled in two batches of 8, so at most 8 layer bitmaps are
        		// decoded at the same time.
        		for (int j = 0; j < 2; j++) {
        			Bitmap[] bmList = new Bitmap[8];
        			for (int l = 0; l < bmList.length; l++) {
        				bmList[l] = BitmapFactory.decodeFile(rutaInterna + urls[i][1]);
        				i++;
        			}
        			
        			// i goes back to the start of the batch (0 or 8) so drawing uses the same urls
        			// entries that were just decoded.
        			i = j == 0 ? 0 : 8;
        			for (int k = 0; k < 8; k++) {
        				try {
        					// Locked facilities, except those whose image is "plot_1", are drawn
        					// with saturation 0, which gives greyscale.
        					if (instal[InstInfo.ordenarIndexInst(i)].isLocked && !instal[InstInfo.ordenarIndexInst(i)].img_path.equals("plot_1")) {
        						Paint paint = new Paint();
        						ColorMatrix cm = new ColorMatrix();
        						cm.setSaturation(0);
        						ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        						paint.setColorFilter(f);
        						canvas.drawBitmap(bmList[k], 0, 0, paint);
        					} else {
        						canvas.drawBitmap(bmList[k], 0, 0, null);
        					}
        				} catch (Exception e) {
        					// A layer that fails, such as a file that did not decode, is skipped
        					// so the other layers are still drawn.
        					e.printStackTrace();
            			}
        				// Each layer reference is dropped right after drawing.
        				bmList[k] = null;
        				i++;
        			}
        		}
        		// Finds the map view again if the soft reference was cleared while the task ran.
        		if (srIvMapa == null || srIvMapa.get() == null) {
        			srIvMapa = new SoftReference<ImageView>((ImageView)findViewById(R.id.fc_map));
        		}
        		srIvMapa.get().getDrawable().setCallback(null);
        		srIvMapa.get().setImageBitmap(bmp);

        		//ACTUALIZAR PICKS
        		for (int m = 0; m < instal.length; m++) {
        			// Picks are recomputed after the map is set, and the loading overlay is then
        			// hidden.
        			instal[m].updatePickIcon(bCascoOn, bRelojOn);
        			actualizaPickLayout(instal[m]);
        		}
        		
        		((LinearLayout)findViewById(R.id.all_transicion_loading)).setVisibility(View.GONE);	
		}
	}
}
