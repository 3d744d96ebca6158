/*
 * Shows the outcome of a played match: a result banner, the scoreboard and shields, a list of
 * match events, both teams' rating figures, the selected team's line-up, bench and equipment, and
 * optional result and level-up popups. actualizarDatos draws all of it from the JSON in
 * receivedData. onCreate, onNewIntent and onActivityResult refill that JSON before redrawing, from
 * a tournament extra when the intent flags a tournament round or from the PARAM_RESULT extra of a
 * replayed match. Two tabs choose which team's "equipoN" section fills the line-up, so
 * setActiveTabImages must store tabOn before actualizarDatos reads it. After the first draw the
 * JR_showPopups flag is written back as 0, so later redraws of the same data skip the popups.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.JSON;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JugarResultado extends CommonActivity {
	/**
	 * Views are looked up once in onCreate. jres_sv_resumen holds the event summary that the
	 * more/less-info buttons swap with jres_ll_plantilla. dlg_ll_hasganado is shown while
	 * showPopups holds, and dlg_ll_subirnivel is shown only when fake_session is present.
	 */
	private LinearLayout				jres_ll_plantilla, jres_ll_resumen, jres_ll_equipam, jres_sv_resumen, dlg_ll_hasganado;
	private TextView					jres_gdinero, jres_gexp, jres_bot_fb, jres_bot_otro_adv, jres_titulo, jres_marcador, jres_name1, jres_ataque1_1,
									jres_ataque1_2, jres_defensa1_1, jres_defensa1_2, jres_fisico1, jres_socios1, jres_name2, jres_ataque2_1,
									jres_ataque2_2, jres_defensa2_1, jres_defensa2_2, jres_fisico2, jres_socios2;
	private RelativeLayout 			jres_tab1, jres_tab2, dlg_ll_subirnivel;
	private ImageView 				jres_escudo1, jres_escudo2, jres_iv_masinfo, jres_iv_menosinfo;
	
	/**
	 * Slot container IDs for the line-up, one array per row. Index i in each group of five
	 * parallel arrays names the same player slot. populateAlineacion loops over the container
	 * array and indexes the others, so each group must keep equal lengths: 1 goalkeeper, 5
	 * defenders, 5 midfielders, 3 forwards, 6 bench.
	 */
	final private int []porteros = {R.id.ali_ll_f1j1}; 
	final private int []defensas = {R.id.ali_ll_f2j1, R.id.ali_ll_f2j2, R.id.ali_ll_f2j3, R.id.ali_ll_f2j4, R.id.ali_ll_f2j5}; 
	final private int []medios = {R.id.ali_ll_f3j1, R.id.ali_ll_f3j2, R.id.ali_ll_f3j3, R.id.ali_ll_f3j4, R.id.ali_ll_f3j5};
	final private int []delanteros = {R.id.ali_ll_f4j1, R.id.ali_ll_f4j2, R.id.ali_ll_f4j3};
	final private int []banquillo = {R.id.ali_ll_b1, R.id.ali_ll_b2, R.id.ali_ll_b3, R.id.ali_ll_b4, R.id.ali_ll_b5, R.id.ali_ll_b6};
	
	/**
	 * Substitution marker per slot, made visible only when the player's sustituido value is
	 * non-zero.
	 */
	final private int []porterosChn = {R.id.ali_iv_chng_f1j1}; 
	final private int []defensasChn = {R.id.ali_iv_chng_f2j1, R.id.ali_iv_chng_f2j2, R.id.ali_iv_chng_f2j3, R.id.ali_iv_chng_f2j4, R.id.ali_iv_chng_f2j5}; 
	final private int []mediosChn = {R.id.ali_iv_chng_f3j1, R.id.ali_iv_chng_f3j2, R.id.ali_iv_chng_f3j3, R.id.ali_iv_chng_f3j4, R.id.ali_iv_chng_f3j5};
	final private int []delanterosChn = {R.id.ali_iv_chng_f4j1, R.id.ali_iv_chng_f4j2, R.id.ali_iv_chng_f4j3};
	final private int []banquilloChn = {R.id.ali_iv_chng_b1, R.id.ali_iv_chng_b2, R.id.ali_iv_chng_b3, R.id.ali_iv_chng_b4, R.id.ali_iv_chng_b5, R.id.ali_iv_chng_b6};
	
	/**
	 * Name label per slot, filled from the player's nombre field.
	 */
	final private int []porterosTxt = {R.id.ali_tv_f1j1}; 
	final private int []defensasTxt = {R.id.ali_tv_f2j1, R.id.ali_tv_f2j2, R.id.ali_tv_f2j3, R.id.ali_tv_f2j4, R.id.ali_tv_f2j5}; 
	final private int []mediosTxt = {R.id.ali_tv_f3j1, R.id.ali_tv_f3j2, R.id.ali_tv_f3j3, R.id.ali_tv_f3j4, R.id.ali_tv_f3j5};
	final private int []delanterosTxt = {R.id.ali_tv_f4j1, R.id.ali_tv_f4j2, R.id.ali_tv_f4j3};
	final private int []banquilloTxt = {R.id.ali_tv_b1, R.id.ali_tv_b2, R.id.ali_tv_b3, R.id.ali_tv_b4, R.id.ali_tv_b5, R.id.ali_tv_b6};
	
	/**
	 * Face and shirt image views per slot, always handed to setCaraCamiseta as a pair.
	 */
	final private int []porterosImgCara = {R.id.ali_iv_cara_f1j1}; 
	final private int []porterosImgCamis = {R.id.ali_iv_camis_f1j1}; 
	final private int []defensasImgCara = {R.id.ali_iv_cara_f2j1, R.id.ali_iv_cara_f2j2, R.id.ali_iv_cara_f2j3, R.id.ali_iv_cara_f2j4, R.id.ali_iv_cara_f2j5}; 
	final private int []defensasImgCamis = {R.id.ali_iv_camis_f2j1, R.id.ali_iv_camis_f2j2, R.id.ali_iv_camis_f2j3, R.id.ali_iv_camis_f2j4, R.id.ali_iv_camis_f2j5};
	final private int []mediosImgCara = {R.id.ali_iv_cara_f3j1, R.id.ali_iv_cara_f3j2, R.id.ali_iv_cara_f3j3, R.id.ali_iv_cara_f3j4, R.id.ali_iv_cara_f3j5};
	final private int []mediosImgCamis = {R.id.ali_iv_camis_f3j1, R.id.ali_iv_camis_f3j2, R.id.ali_iv_camis_f3j3, R.id.ali_iv_camis_f3j4, R.id.ali_iv_camis_f3j5};
	final private int []delanterosImgCara = {R.id.ali_iv_cara_f4j1, R.id.ali_iv_cara_f4j2, R.id.ali_iv_cara_f4j3};
	final private int []delanterosImgCamis = {R.id.ali_iv_camis_f4j1, R.id.ali_iv_camis_f4j2, R.id.ali_iv_camis_f4j3};
	final private int []banquilloImgCara = {R.id.ali_iv_cara_b1, R.id.ali_iv_cara_b2, R.id.ali_iv_cara_b3, R.id.ali_iv_cara_b4, R.id.ali_iv_cara_b5, R.id.ali_iv_cara_b6};
	final private int []banquilloImgCamis = {R.id.ali_iv_camis_b1, R.id.ali_iv_camis_b2, R.id.ali_iv_camis_b3, R.id.ali_iv_camis_b4, R.id.ali_iv_camis_b5, R.id.ali_iv_camis_b6};
	
	/**
	 * These arrays are indexed by match_state. Position 0 pairs the draw drawable with the empate
	 * text, 1 pairs win with victoria, and 2 pairs lose with derrota. A match_state outside 0..2
	 * throws ArrayIndexOutOfBoundsException.
	 */
	final private int []resultImg = {R.drawable.match_youdraw, R.drawable.match_youwin, R.drawable.match_youlose};
	final private int []resultImg2 = {R.drawable.resultyoudraw, R.drawable.resultyouwin, R.drawable.resultyoulose};
	/**
	 * Filled while the activity object is constructed, so Database.db must already answer
	 * getTextoDB before Android instantiates this activity. resultText and resultText2 hold the
	 * same three texts.
	 */
	final private String []resultText = {Database.db.getTextoDB("comun","empate"), Database.db.getTextoDB("comun","victoria"), Database.db.getTextoDB("comun","derrota")};
	final private String []resultText2 = {Database.db.getTextoDB("comun","empate"), Database.db.getTextoDB("comun","victoria"), Database.db.getTextoDB("comun","derrota")};
	/**
	 * Opaque ARGB colours for the popup result text: blue for a draw, green for a win, red for a
	 * loss.
	 */
	final private int []resultCol = {0xFF0000FF, 0xFF00FF00, 0xFFFF0000};
	
	/**
	 * Bitmap map shared by setCaraCamiseta and the equipment image loads; it is emptied in
	 * onDestroy.
	 */
	private Map<String, Bitmap> images = new HashMap<String, Bitmap>();
	/**
	 * Active team tab, 1 for the own team and 2 for the rival; actualizarDatos reads it to choose
	 * the equipo1 or equipo2 section.
	 */
	private int tabOn = 1;
	/**
	 * True while the event summary replaces the line-up; every redraw path resets it to false
	 * together with the visible views.
	 */
	private boolean masInfo = false;
	
	/**
	 * Extra key under which a replayed match's result JSON arrives in onActivityResult.
	 */
	public static final String PARAM_RESULT = "json_result";
    /**
     * Request code that onActivityResult accepts; any other code goes only to the superclass
     * handler.
     */
    public static final int REQCODE_JUG_OTRO = 1906812577;
    
    private int id_usuario2, id_juego;
    private boolean fromDisputarJornada; // si es TRUE estamos disputando un torneo
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// These three assignments must stay ahead of super.onCreate, because the base class's
    	// onCreate runs with whatever values they hold at that moment.
    	currentLayout = R.layout.jugar_resultado;
    	currentHelpPage = "partidos2";
    	currentConsejero = new String[]{Database.db.getTextoDB("consejos","txt_resumen")};
		super.onCreate(savedInstanceState);
		
		/* FLURRY */
        FlurryAgent.onPageView();
        // Opens a timed event whose name onStop closes with the same string, so the two
        // expressions must stay identical.
        FlurryAgent.logEvent("Activity: "+this.getLocalClassName(), true);
        
        // Si estamos disputando un torneo seguimos llamando a la plantilla esta
        fromDisputarJornada = getIntent().getBooleanExtra(TorneoDisputarJornada.FROMDISPUTARJORNADA, false);
    	// For a tournament round the result JSON comes as a string extra and replaces receivedData
    	// before anything is drawn.
    	if (fromDisputarJornada)
	    	receivedData = JSON.parse(getIntent().getStringExtra("torneo_received_data"));
		// Writes the fixed labels first, so actualizarDatos can later overwrite jres_titulo,
		// lvlup_hassubido, jpro_imagen and the opponent button text with data-dependent values.
		actualizarTextosJugarResultado ();
        
		if (savedInstanceState == null){
			getIntent().getExtras();
		}
		
    	// A fresh creation always starts on the own-team tab with the line-up showing.
    	tabOn = 1;
    	masInfo = false;
    	
    	jres_titulo = (TextView)findViewById(R.id.jres_titulo);
    	jres_gdinero = (TextView)findViewById(R.id.jres_gdinero);
    	jres_gexp = (TextView)findViewById(R.id.jres_gexp);
    	jres_bot_fb = (TextView)findViewById(R.id.jres_bot_fb);
    	jres_bot_otro_adv = (TextView)findViewById(R.id.jres_bot_otro_adv);
    	
    	jres_tab1 = (RelativeLayout) findViewById(R.id.jres_tab1);
    	jres_tab2 = (RelativeLayout) findViewById(R.id.jres_tab2);
    	jres_escudo1 = (ImageView) findViewById(R.id.jres_escudo1);
    	jres_escudo2 = (ImageView) findViewById(R.id.jres_escudo2);
    	jres_marcador = (TextView)findViewById(R.id.jres_marcador);
    	jres_iv_masinfo = (ImageView) findViewById(R.id.jres_iv_masinfo);
    	jres_iv_menosinfo = (ImageView) findViewById(R.id.jres_iv_menosinfo);
    	
    	jres_name1 = (TextView)findViewById(R.id.jres_name1);
    	jres_ataque1_1 = (TextView)findViewById(R.id.jr_attack1_1);
    	jres_ataque1_2 = (TextView)findViewById(R.id.jr_attack1_2);
    	jres_defensa1_1 = (TextView)findViewById(R.id.jr_defense1_1);
    	jres_defensa1_2 = (TextView)findViewById(R.id.jr_defense1_2);
    	jres_fisico1 = (TextView)findViewById(R.id.jr_strong1);
    	jres_socios1 = (TextView)findViewById(R.id.jr_partners1);
    	
    	jres_name2 = (TextView)findViewById(R.id.jres_name2);
    	jres_ataque2_1 = (TextView)findViewById(R.id.jr_attack2_1);
    	jres_ataque2_2 = (TextView)findViewById(R.id.jr_attack2_2);
    	jres_defensa2_1 = (TextView)findViewById(R.id.jr_defense2_1);
    	jres_defensa2_2 = (TextView)findViewById(R.id.jr_defense2_2);
    	jres_fisico2 = (TextView)findViewById(R.id.jr_strong2);
    	jres_socios2 = (TextView)findViewById(R.id.jr_partners2);
    	
    	jres_ll_equipam = (LinearLayout)findViewById(R.id.jres_ll_equipam);
    	jres_ll_resumen = (LinearLayout)findViewById(R.id.jres_ll_resumen);
    	jres_sv_resumen = (LinearLayout)findViewById(R.id.jres_sv_resumen);
    	jres_ll_plantilla = (LinearLayout)findViewById(R.id.jr_ll_equipo);
    	
    	dlg_ll_subirnivel = (RelativeLayout)findViewById(R.id.ll_subirnivel);
    	dlg_ll_hasganado = (LinearLayout)findViewById(R.id.ll_hasganado);
    	
    	// Posts using the tit_fb, desc_fb and img_fb fields of whatever receivedData holds at
    	// click time. The image file name is prefixed with the CDN root from the session.
    	jres_bot_fb.setOnClickListener(new View.OnClickListener() {    		
    		public void onClick(View v) {
    			publishFacebook(" ", Database.db.getVarSession("config_facebook_aplication", null), receivedData.optString("tit_fb"), receivedData.optString("desc_fb"), " ", Database.db.getVarSession("config_cdn_ruta_iphone")+receivedData.optString("img_fb"));
    		}
    	});
    	
    	jres_bot_otro_adv.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				// CLEAR_TOP returns to an existing JugarPartido by closing the activities above it
				// instead of stacking a new copy. The intent is handed to the server task inside a
				// Connect_Holder rather than started here.
				Intent intent = new Intent(context, JugarPartido.class);
            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				new ConnectToServerAsyncTask().execute(new Connect_Holder("partidos_android.php", null, Connect_Holder.MODE_ACTIVITY + Connect_Holder.FLAG_ANIMATIONBACK, intent));

				// Replaces the default transition with a slide from the left.
				Compatibility.Activity_overridePendingTransition(me, R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
    
    	// Both tabs share this listener; the touched view tells which tab was pressed.
    	View.OnTouchListener otl_tab = new View.OnTouchListener() {				
			public boolean onTouch(View v, MotionEvent event) {				
				// Acts only on ACTION_DOWN and consumes it. Move and up events return false and
				// are not handled here.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// Switching tab redraws everything from the same receivedData, because the
					// line-up, bench, equipment and CDN choice all depend on tabOn.
					if(v == jres_tab1) {
						setActiveTabImages(1);
						actualizarDatos(receivedData);
					} else {
						setActiveTabImages(2);
						actualizarDatos(receivedData);
					}
					
					return true;
				} 
				
				return false;
			}
		};
		
		jres_tab1.setOnTouchListener(otl_tab);
		jres_tab2.setOnTouchListener(otl_tab);
	    	
        jres_iv_masinfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				masInfo = true;
				
				// Clicking is disabled first so a second tap cannot restart the sequence
				// mid-animation. The button becomes clickable again only after the less-info
				// sequence has finished.
				jres_iv_masinfo.setClickable(false);
				Animation aniB = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
				aniB.setAnimationListener(new Animation.AnimationListener() {				
					public void onAnimationStart(Animation animation) {}					
					public void onAnimationRepeat(Animation animation) {}					
					public void onAnimationEnd(Animation animation) {
						jres_iv_masinfo.setVisibility(View.GONE);						
					}
				});
				
				// Forces the slide-out of the button to 400 ms, whatever the animation resource
				// specifies.
				aniB.setDuration(400);
	        	// Chained steps: fade the line-up out, hide it, then animate the summary in. The
	        	// summary is made visible at the start of that second animation so it is drawn
	        	// while entering.
	        	Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.masinfo_out);
				anim1.setAnimationListener(new Animation.AnimationListener() {				
					public void onAnimationStart(Animation animation) {}					
					public void onAnimationRepeat(Animation animation) {}					
					public void onAnimationEnd(Animation animation) {
						jres_ll_plantilla.setVisibility(View.GONE);						
						Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.masinfo_in);
						anim2.setAnimationListener(new Animation.AnimationListener() {				
							public void onAnimationStart(Animation animation) {jres_sv_resumen.setVisibility(View.VISIBLE);}					
							public void onAnimationRepeat(Animation animation) {}					
							public void onAnimationEnd(Animation animation) {
								// The less-info button appears and becomes clickable only once the
								// summary is fully in place.
								jres_iv_menosinfo.setVisibility(View.VISIBLE);	
								jres_iv_menosinfo.setClickable(true);
							}
						});
						jres_sv_resumen.startAnimation(anim2);						
					}
				});
				jres_ll_plantilla.startAnimation(anim1);
				
				jres_iv_masinfo.startAnimation(aniB);
			}
		});
        
        jres_iv_menosinfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				masInfo = false;
				
				// Mirror of the more-info sequence: the summary goes out, the line-up comes in,
				// and only then does the more-info button return and accept taps.
				jres_iv_menosinfo.setClickable(false);
				Animation aniB = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
				aniB.setAnimationListener(new Animation.AnimationListener() {				
					public void onAnimationStart(Animation animation) {}					
					public void onAnimationRepeat(Animation animation) {}					
					public void onAnimationEnd(Animation animation) {
						jres_iv_menosinfo.setVisibility(View.GONE);						
					}
				});
				
				aniB.setDuration(400);
	        	Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.masinfo_out);
				anim1.setAnimationListener(new Animation.AnimationListener() {				
					public void onAnimationStart(Animation animation) {}					
					public void onAnimationRepeat(Animation animation) {}					
					public void onAnimationEnd(Animation animation) {
						jres_sv_resumen.setVisibility(View.GONE);						
						Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.masinfo_in);
						anim2.setAnimationListener(new Animation.AnimationListener() {				
							public void onAnimationStart(Animation animation) {jres_ll_plantilla.setVisibility(View.VISIBLE);}					
							public void onAnimationRepeat(Animation animation) {}					
							public void onAnimationEnd(Animation animation) {
								jres_iv_masinfo.setVisibility(View.VISIBLE);
								jres_iv_masinfo.setClickable(true);
							}
						});
						jres_ll_plantilla.startAnimation(anim2);						
					}
				});
				jres_sv_resumen.startAnimation(anim1);
				
				jres_iv_menosinfo.startAnimation(aniB);
			}
		});
        
        // tabOn is stored before the first fill because actualizarDatos picks the equipo section
        // from it.
        setActiveTabImages(tabOn);
        actualizarDatos(receivedData);
    }
    
    /**
     * The new intent replaces the one that started the activity, so getIntent() below reads its
     * extras.
     */
    protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		setIntent(intent);
		
    	// A new intent always returns to the own-team tab and the line-up view before the redraw.
    	tabOn = 1;
    	setActiveTabImages(tabOn);
    	masInfo = false;
    	
    	// Si estamos disputando un torneo seguimos llamando a la plantilla esta
        fromDisputarJornada = getIntent().getBooleanExtra(TorneoDisputarJornada.FROMDISPUTARJORNADA, false);
    	if (fromDisputarJornada)
	    	receivedData = JSON.parse(getIntent().getStringExtra("torneo_received_data"));
        
		actualizarDatos(receivedData);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data){    	
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQCODE_JUG_OTRO && resultCode == RESULT_OK){
			Bundle b = data.getExtras();
			
			tabOn = 1;
	    	setActiveTabImages(tabOn);
	    	masInfo = false;
	    	
	    	// Without extras, the old receivedData stays and no redraw happens, although the tab
	    	// and masInfo have already been reset.
	    	if (b != null) {
	    		receivedData = JSON.parse(b.getString(PARAM_RESULT));
	    		actualizarDatos(receivedData);
	    	}
	    	
	    	// Si estamos disputando un torneo seguimos llamando a la plantilla esta
	        fromDisputarJornada = getIntent().getBooleanExtra(TorneoDisputarJornada.FROMDISPUTARJORNADA, false);
	    	if (fromDisputarJornada)
		    	receivedData = JSON.parse(getIntent().getStringExtra("torneo_received_data"));
	    	
	    	myLog("ERIC", "JugarResultado.java: onActivityResult. Jugamos otro partido");
		}
    }
  
    /**
     * Gives the chosen tab the black background and the other tab the grey one, and raises the
     * chosen tab. It then raises the scoreboard and both shields again so they stay drawn above
     * the tab just brought forward. Finally it records the choice in tabOn.
     */
    private void setActiveTabImages(int tab) {
    	
    	if(tab == 1) {  
    		jres_tab1.setBackgroundResource(R.drawable.resultmatchblack);
    		jres_tab1.bringToFront();
    		
    		jres_marcador.bringToFront();
    		jres_escudo1.bringToFront();
    		
    		jres_escudo2.bringToFront();
    		
    		jres_tab2.setBackgroundResource(R.drawable.resultmatchgrey2);
    	} else {
    		jres_tab2.setBackgroundResource(R.drawable.resultmatchblack2);
    		jres_tab2.bringToFront();
    		
    		jres_marcador.bringToFront();
    		jres_escudo1.bringToFront();
    		
    		jres_escudo2.bringToFront();
    		
    		jres_tab1.setBackgroundResource(R.drawable.resultmatchgrey);
    	}
    	
    	tabOn = tab;
	}
    
  // MÉTODOS PARA RELLENAR LOS DATOS Y MOSTRAR ELEMENTOS AL USUARIO //    
    
	protected void actualizarDatos(JSONObject root) {
    	// A null root leaves the screen exactly as it is. The flags below are read from
    	// receivedData while the sections come from root; every caller passes receivedData, so
    	// both name the same object.
    	if(root == null) return;
    	
    	//Se rellenan los datos con la informacion recibida
		boolean showPopups = receivedData.optInt("JR_showPopups", 1) == 1;

    	//Definicion del estado
		int match_state = receivedData.optInt("match_state", 0);
		
		// Own CDN root, used for the shields, the popup images and the own team's equipment.
		final String mycdn = Database.db.getVarSession("config_cdn_ruta_iphone");
		
		// Every redraw puts the screen back on the line-up with an active more-info button,
		// whatever state the animations left behind.
		jres_iv_masinfo.setVisibility(View.VISIBLE);
		jres_iv_masinfo.setClickable(true);
		jres_ll_plantilla.setVisibility(View.VISIBLE);
		jres_iv_menosinfo.setVisibility(View.GONE);
		jres_sv_resumen.setVisibility(View.GONE);

		// The share button shows only for a logged-in session after a win (match_state 1).
		// INVISIBLE keeps its layout space.
		jres_bot_fb.setVisibility(Database.db.getVarSessionInt("login_fb", 0)==1 && match_state == 1? View.VISIBLE : View.INVISIBLE);
    	
		// JR_showPopups defaults to 1, so the first draw shows the result popup. The popup section
		// below writes 0 back, so a later tab touch reads 0 and keeps it hidden.
		dlg_ll_hasganado.setVisibility(showPopups? View.VISIBLE : View.GONE);
		dlg_ll_subirnivel.setVisibility(View.GONE);
		
		// A missing general section becomes an empty object, so every lookup below falls back to
		// its default instead of failing on null.
		JSONObject data = root.optJSONObject("general");
        if (data == null)
        	try {
        		data = new JSONObject("{}");
        	} catch (JSONException e) {
        		
        	}
 
    	// Own team id comes from the session and rival id from the result JSON; both default to 0.
    	int equipoPropio = Database.db.getVarSessionInt("config_equipo_master", 0);
    	int equipoRival = data.optInt("equipo_rival", 0);
    	int goles1 = data.optInt("goles1", 0);
    	int goles2 = data.optInt("goles2", 0);
   	
    	id_usuario2 = data.optInt("id_usuario2");
    	id_juego = data.optInt("juego");
        
    	// optInt without a default yields 0 when match_state is missing, which selects the draw
    	// title and background.
    	int result = receivedData.optInt("match_state");
		jres_titulo.setText(resultText2[result]);
		jres_titulo.setBackgroundResource(resultImg2[result]);
		
    	// The sign follows the score, not match_state: 2-2 or 3-1 gives "+", while 1-3 gives "-".
    	// The sign is followed by formatearDinero of cantidad.
    	jres_gdinero.setText(new StringBuilder((goles1 >= goles2) ? "+" : "-").append(formatearDinero(data.optInt("cantidad", 0))).toString());
    	jres_gexp.setText("+"+data.optString("experiencia", "0"));
    	
    	jres_name1.setText(data.optString("nom_equipo1"));
    	jres_name2.setText(data.optString("nom_equipo2"));
    	
    	// ESCUDOS //
        setImageCache(mycdn+"shield_"+equipoPropio+".png", "shield_"+equipoPropio, new String[1], jres_escudo1);
        setImageCache(mycdn+"shield_"+equipoRival+".png", "shield_"+equipoRival, new String[1], jres_escudo2);
        
    	jres_marcador.setText(goles1+" - "+goles2);
    	
    	// Generamos el resumen del partido
    	int i;	
    	LayoutInflater inflate = LayoutInflater.from(context);
    	
        JSONArray array = data.optJSONArray("resumen"); 		
		// Old rows are removed first so repeated redraws do not stack duplicate event rows.
		jres_ll_resumen.removeAllViews();
        
		try {
	        if(array != null) {
	        	// One row per event. equipo 1 shows the own-side block and any other value shows
	        	// the opposite block, each hiding the other with INVISIBLE.
	        	for(i=0; i<array.length(); i++) {
	                JSONObject item = array.optJSONObject(i);
	                // attachToRoot is false, so the row joins the screen only through the addView
	                // into jres_ll_resumen below.
	                View view = inflate.inflate(R.layout.item_result_resumen, jres_ll_equipam, false);
	                int equipo = item.optInt("equipo");
	
	                ((TextView)view.findViewById(R.id.irs_nombre)).setText(item.optString("nom_jugador"));
	 
	                ((LinearLayout)view.findViewById(R.id.irs_ll_me)).setVisibility(equipo == 1 ? View.VISIBLE : View.INVISIBLE);
	                ((LinearLayout)view.findViewById(R.id.irs_ll_you)).setVisibility(equipo == 1 ? View.INVISIBLE : View.VISIBLE);
	
	                // Both time labels get the same text: the minp label, a space, the minute and
	                // an apostrophe. Minute 37 gives "<minp text> 37'".
	                String time = new StringBuilder(String.valueOf(Database.db.getTextoDB("partidos","minp"))).append(" ").append(item.optInt("minuto")).append("'").toString();
	                ((TextView)view.findViewById(R.id.irs_time1)).setText(time);
	                ((TextView)view.findViewById(R.id.irs_time2)).setText(time);
	                
	                jres_ll_resumen.addView(view);
	            }
	        }
		} catch(Exception e) {
			// Rows added before a failure stay on screen; the stack trace prints only in
			// debuggable builds.
			if(Compatibility.debuggable) e.printStackTrace();
		}
        
		// Rellenamos los datos de los luchadores (cabecera)
		jres_ataque1_1.setText(data.optString("media_at1"));
		// Each side shows an average and a vg figure for attack and for defence, plus the media_ef
		// average followed by a percent sign.
		jres_ataque1_2.setText(data.optString("vg_ataque1"));
		jres_defensa1_1.setText(data.optString("media_df1"));
		jres_defensa1_2.setText(data.optString("vg_defensa1"));
		jres_fisico1.setText(new StringBuilder(data.optString("media_ef1")).append("%").toString());
		jres_socios1.setText(data.optString("socios1"));
		
		jres_ataque2_1.setText(data.optString("media_at2"));
		jres_ataque2_2.setText(data.optString("vg_ataque2"));
		jres_defensa2_1.setText(data.optString("media_df2"));
		jres_defensa2_2.setText(data.optString("vg_defensa2"));
		jres_fisico2.setText(new StringBuilder(data.optString("media_ef2")).append("%").toString());
		jres_socios2.setText(data.optString("socios2"));
                
        // Rellenamos la plantilla
    	JSONObject equipo = root.optJSONObject("equipo"+tabOn);
    	JSONObject alinea = equipo.optJSONObject("alineacion");
    		
    	int equipoTab;
    	boolean visit;
    	// visit is true only on tab 2 when equipoPropio equals equipoRival; it is passed unchanged
    	// to setCaraCamiseta for every slot.
    	if(tabOn == 1) {
    		equipoTab = equipoPropio;
    		visit = false;
    	} else {
    		equipoTab = equipoRival;
    		
    		if(equipoPropio == equipoRival) {
    			visit = true;
    		} else {
    			visit = false;
    		}
    	}
    	
    	// Only the goalkeeper row passes porter as true, which makes populateAlineacion send
    	// position 1; the other rows send 2.
    	populateAlineacion(alinea, "porteros", equipoTab, visit, true, porteros, porterosImgCamis, porterosImgCara, porterosTxt, porterosChn);
		populateAlineacion(alinea, "defensas", equipoTab, visit, false, defensas, defensasImgCamis, defensasImgCara, defensasTxt, defensasChn);
		populateAlineacion(alinea, "medios", equipoTab, visit, false, medios, mediosImgCamis, mediosImgCara, mediosTxt, mediosChn);
		populateAlineacion(alinea, "delanteros", equipoTab, visit, false, delanteros, delanterosImgCamis, delanterosImgCara, delanterosTxt, delanterosChn);    	
		
		// banquillo
		array = equipo.optJSONArray("banquillo");
		try {
			if(array == null)
				array = new JSONArray();
			// A missing bench array counts as empty, which hides all six slots.
			int size = array.length();
			
			// Slots below the array size are filled and the rest hidden. Four entries fill slots 0
			// to 3 and hide slots 4 and 5.
			for(i=0; i < banquillo.length; i++) {
				JSONObject item = array.optJSONObject(i);
				
				if(i<size) {
					((TextView)findViewById(banquilloTxt[i])).setText(item.optString("nombre"));
					// Unlike the line-up rows, bench players carry their own posicion value,
					// defaulting to 2.
					setCaraCamiseta(images, (ImageView)findViewById(banquilloImgCara[i]), (ImageView)findViewById(banquilloImgCamis[i]), 
						visit, item.optInt("posicion", 2), ""+item.optInt("id_jugador", 0), ""+equipoTab, ""+item.optInt("id_equipo_real", 0));
					
					// The substitution marker shows only for a non-zero sustituido value.
					findViewById(banquilloChn[i]).setVisibility(item.optInt("sustituido", 0)==0 ? View.GONE : View.VISIBLE);
					
					((LinearLayout)findViewById(banquillo[i])).setVisibility(View.VISIBLE);
				} else {
					((LinearLayout)findViewById(banquillo[i])).setVisibility(View.GONE);
				}
			}
		} catch(Exception e) {
			if(Compatibility.debuggable) e.printStackTrace();
		}
		
        // equipamiento
		jres_ll_equipam.removeAllViews();
		
		// A null VG array makes the length call in the loop throw, and the catch absorbs it,
		// leaving the list cleared above empty.
		array = equipo.optJSONArray("VG"); 
		
		try {
			String cdn;
			// Equipment images for the rival come from the CDN_RIVAL root, except on the own tab
			// or when both team ids match, where the own root is used.
			if (tabOn == 1 || equipoPropio == equipoRival)
				cdn = mycdn;
			else
				cdn = receivedData.optString("CDN_RIVAL");
			
	        for(i=0; i<array.length(); i++) {
	            JSONObject item = (JSONObject)array.get(i);
	
	            // Each row shows an image cached under its file name, the item name, attack and
	            // defence bonuses with a plus sign, and four position icons. Each icon gets alpha
	            // 255 for the matching posicion and 70 otherwise. Posicion 5 lights all four,
	            // while posicion 3 lights only the midfield icon.
	            View view = inflate.inflate(R.layout.item_result_equipamiento, jres_ll_equipam, false);
	            String filename = item.optString("imagen");
	            setImageCache(cdn+filename+".png", filename, "", (ImageView)view.findViewById(R.id.ifee_iv_img), 100, i, images, null);
	            ((TextView)view.findViewById(R.id.ifee_nombre)).setText(item.optString("nombre"));
	            ((TextView)view.findViewById(R.id.ifee_eq_atck)).setText("+"+item.optString("ataque"));
	            ((TextView)view.findViewById(R.id.ifee_eq_def)).setText("+"+item.optString("defensa"));
	            
	            // pos 5 resalta todas las posiciones
	            int pos = item.optInt("posicion");
	            ((ImageView)view.findViewById(R.id.ifee_eq_jug1_gk)).setAlpha((pos == 1 || pos == 5) ? 255 : 70);	// porteros
	            ((ImageView)view.findViewById(R.id.ifee_eq_jug2_df)).setAlpha((pos == 2 || pos == 5) ? 255 : 70);	// defensas
	            ((ImageView)view.findViewById(R.id.ifee_eq_jug3_md)).setAlpha((pos == 3 || pos == 5) ? 255 : 70);	// medios
	            ((ImageView)view.findViewById(R.id.ifee_eq_jug4_fw)).setAlpha((pos == 4 || pos == 5) ? 255 : 70);	// delanteros
	            
	            jres_ll_equipam.addView(view);
	        }
    		} catch(Exception e) {
    			if(Compatibility.debuggable) e.printStackTrace();
    		}
				
		/////////////////
		// FASES:
		
		// POPUP SUBIR NIVEL Y CONSEGUIR RECOMPENSA
		if (showPopups) {
			// The level-up popup appears only when fake_session is present and not a JSON null.
			if(receivedData != null && ! receivedData.isNull("fake_session")){
				JSONObject fake = receivedData.optJSONObject("fake_session");
	
				dlg_ll_subirnivel.setVisibility(View.VISIBLE);
				
				// CARGAR IMAGENES Y PONER TEXTOS EN XML
				String sube_nivel_img = fake.optString("sube_nivel_img", "");
				// Missing strings default to empty, which the checks below treat as absent.
				String sube_nivel_txt = fake.optString("sube_nivel_txt", "");
				
				String sube_nivel2_img = fake.optString("sube_nivel2_img", "");
				String sube_nivel2_txt = fake.optString("sube_nivel2_txt", "");
				String sube_nivel2_partidos = fake.optString("sube_nivel2_partidos", "");
				
				// Recompensa por subir nivel
				String ener_max_regalo = fake.optString("ener_max_regalo", "");
				
				TextView lvlup_bot_facebook = (TextView)findViewById(R.id.lvlup_bot_facebook);
				TextView lvlup_bot_skip = (TextView)findViewById(R.id.lvlup_bot_skip);
				
				// Here the file name is appended to the CDN root as given, without the ".png"
				// suffix that the shield URLs add.
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+sube_nivel2_img, sube_nivel2_img, new String[1], ((ImageView)findViewById(R.id.lvlup_iv_conseguido)));
				((TextView)findViewById(R.id.lvlup_tv_desbloqueo)).setText(sube_nivel2_txt);	
				// An empty or literal "null" match count clears the label; otherwise it reads "X"
				// plus the value, for example "X3".
				if (sube_nivel2_partidos != null && ! sube_nivel2_partidos.equals("null") && ! sube_nivel2_partidos.equals("")) {
					((TextView)findViewById(R.id.lvlup_tv_conseguido_partidos) ).setText("X" + sube_nivel2_partidos);
				}
				else {
					((TextView)findViewById(R.id.lvlup_tv_conseguido_partidos) ).setText("");
				}
				((TextView)findViewById(R.id.lvlup_tv_conseguido_siempre)).setText(ener_max_regalo);
				
				// Without an unlock text, the unlock block is hidden. With one, that text
				// overwrites the lvlup_tv_desbloqueo label that was set just above from
				// sube_nivel2_txt.
				if(sube_nivel_txt == null || sube_nivel_txt.equals("null") || sube_nivel_txt.equals("")) {
					((LinearLayout)findViewById(R.id.lvlup_ll_desbloqueo)).setVisibility(View.GONE);
				} else {
					((LinearLayout)findViewById(R.id.lvlup_ll_desbloqueo)).setVisibility(View.VISIBLE);
					// Img
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+sube_nivel_img, sube_nivel_img, new String[1], ((ImageView)findViewById(R.id.lvlup_iv_desbloqueo)));
					// Txt
					((TextView)findViewById(R.id.lvlup_tv_desbloqueo)).setText(sube_nivel_txt);
				}
				
				((TextView)findViewById(R.id.lvlup_hassubido)).setText(Database.db.getTextoDB("comun","MSG_FB_nivel") + " " + cab_level);

				// Oculto botón fb si no estaba logueado
				if (Database.db.getVarSessionInt("login_fb",0) == 1) {
					// The level-up share button exists only for a logged-in session.
					lvlup_bot_facebook.setVisibility(View.VISIBLE);
				}
				else {
					lvlup_bot_facebook.setVisibility(View.GONE);
				}
				
				// FB
				lvlup_bot_facebook.setOnClickListener(new View.OnClickListener() {
	           		public void onClick(View v) {	
           				// The level-up post fills the $$$ placeholder of the description template
           				// with cab_level.
           				publishFacebook(" ", Database.db.getVarSession("config_facebook_aplication", null), 
           						Database.db.getTextoDB("publicaciones", "tit_user_level_up"), Database.db.getTextoDB("publicaciones", "des_user_level_up").replace("$$$", ""+cab_level), " ", Database.db.getVarSession("config_cdn_ruta_iphone")+"muro_nivel.png");
	           		}
				});
				// Continuar jugando
				lvlup_bot_skip.setOnClickListener(new View.OnClickListener() {
	         		public void onClick(View v) {	
	         			// Skip hides only the level-up popup; the result popup stays until its own
	         			// continue button is pressed.
	         			dlg_ll_subirnivel.setVisibility(View.GONE);
	         		}
				});	
			}	// fin popup subir nivel y conseguir recompensa

			// Background, text and colour of the result banner are all indexed by match_state.
			TextView tv = (TextView) findViewById(R.id.jpro_imagen);
	        tv.setBackgroundResource(resultImg[match_state]);
	        tv.setText(resultText[match_state]);
	        tv.setTextColor(resultCol[match_state]);
	        
	        setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+"shield_"+equipoPropio+".png", "shield_"+equipoPropio, new String[1], (ImageView)findViewById(R.id.jpro_logoeq1));
	        ((TextView)findViewById(R.id.jpro_nameeq1)).setText(data.optString("nom_equipo1"));
	        ((TextView)findViewById(R.id.jpro_goleseq1)).setText(data.optString("goles1"));	        
	        setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+"shield_"+equipoRival+".png", "shield_"+equipoRival, new String[1], (ImageView)findViewById(R.id.jpro_logoeq2));
	        ((TextView)findViewById(R.id.jpro_nameeq2)).setText(data.optString("nom_equipo2"));
	        ((TextView)findViewById(R.id.jpro_goleseq2)).setText(data.optString("goles2"));
	        
	        // Experience and money turn red on a loss (match_state 2) and stay white otherwise. In
	        // this popup the money sign also comes from match_state, so a loss shows "-" and any
	        // other state shows "+".
	        int num = data.optInt("experiencia");
	        tv = (TextView) findViewById(R.id.jpro_exp_ganada);
	        tv.setText("+ " + num);
	        tv.setTextColor(match_state == 2 ? 0xFFFF0000 : 0xFFFFFFFF);
	        
	        num = data.optInt("cantidad", 0);
	        tv = (TextView) findViewById(R.id.jpro_dinero_ganado);
	        tv.setText((match_state == 2 ? "-" : "+")+formatearDinero(num));
	        tv.setTextColor(match_state == 2 ? 0xFFFF0000 : 0xFFFFFFFF);
	        
	        final TextView botContinue = (TextView) findViewById(R.id.jpro_bot_skip);
	        final TextView botShareFb = (TextView) findViewById(R.id.jpro_bot_facebook);
	        
	        botShareFb.setOnClickListener(new View.OnClickListener() {
	       		public void onClick(View v) {	
	       			publishFacebook(" ", Database.db.getVarSession("config_facebook_aplication", null), 
	       					receivedData.optString("tit_fb"), receivedData.optString("desc_fb"), " ", Database.db.getVarSession("config_cdn_ruta_iphone")+receivedData.optString("img_fb"));
	       		}
	       	});
	        
	        // Continue hides the result popup, returns the view to the line-up and redraws. By
	        // then JR_showPopups is 0, so the redraw keeps both popups hidden.
	        botContinue.setOnClickListener(new View.OnClickListener() {
	       		public void onClick(View v) {
	       			dlg_ll_hasganado.setVisibility(View.GONE);
	       			
	       			masInfo = false;
					
	       			jres_iv_masinfo.setVisibility(View.VISIBLE);
					jres_iv_masinfo.setClickable(true);
					
	       			jres_iv_menosinfo.setVisibility(View.GONE);
	       			jres_iv_menosinfo.setClickable(false);
	       			
	       			actualizarDatos(receivedData);
	       		}
	       	});
	        
	        // Same rule as the main share button (logged in and a win), but hidden with GONE.
	        botShareFb.setVisibility(Database.db.getVarSessionInt("login_fb", 0)==1 && match_state == 1 ? View.VISIBLE : View.GONE);
	            try {
	        		myLog("ERIC", "JugarResultado.java: Ponemos receivedData JR_showPopups = 0, e");
					// Writing the flag into receivedData itself is what stops the popups from
					// reappearing on later redraws of the same data.
					receivedData.put("JR_showPopups", 0);
					
				} catch (Exception e) {	
					e.printStackTrace();
				}	
	        
		} // fin popup partido terminado
		
		// Tournament rounds hide the money and experience figures and turn the change-opponent
		// button into continue. Each redraw replaces the listener set in onCreate with
		// oclContinuarTorneo.
		if (fromDisputarJornada) {
			// Ocultar botones, DineroyExp 
			((TextView)findViewById(R.id.inc_dlg_hasganado_publicaciones_ganancias)).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.inc_dlg_hasganado_sep01)).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.inc_dlg_hasganado_exp_iv)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.jpro_exp_ganada)).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.inc_dlg_hasganado_dinero_iv)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.jpro_dinero_ganado)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.jugar_resultado_ll_din_exp)).setVisibility(View.GONE);
			
			// Bot otro adv
			((TextView)findViewById(R.id.jres_bot_otro_adv)).setText(Database.db.getTextoDB("comun","continuar"));
			((TextView)findViewById(R.id.jres_bot_otro_adv)).setOnClickListener(oclContinuarTorneo);
		}
	}
	
	/**
	 * Hands TorneoInMain.TORNEO_ACTUALIZAR_IN_MAIN_CLASIFICACION back as the result code and
	 * closes this screen.
	 */
	View.OnClickListener oclContinuarTorneo = new View.OnClickListener() {				
		public void onClick(View v) {			
			setResult(TorneoInMain.TORNEO_ACTUALIZAR_IN_MAIN_CLASIFICACION);
			finish();
		}
	};
	
	/**
	 * Fills one formation row from the array under tag. For each slot index below the array size,
	 * it sets the name, face and shirt, and substitution marker, then shows the slot; slots past
	 * the size are hidden. With five defender slots and four entries, slots 0 to 3 show and slot 4
	 * hides. A missing tag hides every slot, and any exception is swallowed, leaving the remaining
	 * slots as the last draw left them.
	 */
	private void populateAlineacion(JSONObject root, String tag, int equip, boolean visit, boolean porter,
			 int[] llArray, int[] ivArrayCamis, int[] ivArrayCara, int[] tvArray, int[] ivSustit) {
		int i;
		try{
			
			JSONArray data;
			if (root.optJSONArray(tag) == null)
				data = new JSONArray();
			else
				data = root.optJSONArray(tag);
			int size = data.length();
			
	        for(i=0; i<llArray.length; i++) {
	        	if(i<size) {
	        		JSONObject jug = (JSONObject)data.get(i);
	        		((TextView)findViewById(tvArray[i])).setText(jug.optString("nombre"));
	        		setCaraCamiseta(images, (ImageView)findViewById(ivArrayCara[i]), (ImageView)findViewById(ivArrayCamis[i]), visit, porter ? 1 : 2, ""+jug.optInt("id_jugador", 0), ""+equip, ""+jug.optInt("id_equipo_real", 0));
	        			
	        		findViewById(ivSustit[i]).setVisibility(jug.optInt("sustituido", 0)==0 ? View.GONE : View.VISIBLE);
	        		((LinearLayout)findViewById(llArray[i])).setVisibility(View.VISIBLE);
	        	} else
	        		((LinearLayout)findViewById(llArray[i])).setVisibility(View.GONE);
	        }
		} catch(Exception e) {}
	}
    
    /**
     * Writes the fixed labels of the screen, the level-up popup and the result popup by
     * text-database key. It is called once from onCreate, before the first data fill.
     */
    private void actualizarTextosJugarResultado (){        
		((TextView)findViewById(R.id.jres_titulo)).setText(Database.db.getTextoDB("comun", "victoria"));
        ((TextView)findViewById(R.id.jugar_resultado_enfrentamientos_tu)).setText(Database.db.getTextoDB("enfrentamientos", "tu"));		
		((TextView)findViewById(R.id.jugar_resultado_enfrentamientos_jugador)).setText(Database.db.getTextoDB("enfrentamientos", "jugador"));
		((TextView)findViewById(R.id.jugar_resultado_enfrentamientos_adv)).setText(Database.db.getTextoDB("enfrentamientos", "adv"));     
        ((TextView)findViewById(R.id.jugar_resultado_comun_banquillo)).setText(Database.db.getTextoDB("comun", "banquillo"));
        ((TextView)findViewById(R.id.jugar_resultado_comun_equipamiento)).setText(Database.db.getTextoDB("comun", "equipamiento"));        
    	((TextView)findViewById(R.id.jres_bot_fb)).setText(Database.db.getTextoDB("comun", "publish_muro"));
    	((TextView)findViewById(R.id.jres_bot_otro_adv)).setText(Database.db.getTextoDB("partidos", "camb_adv"));       
        ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
        ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
        ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
        ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));        
        ((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));        
        ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
        ((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));           
        
        ((TextView)findViewById(R.id.inc_dlg_subir_nivel_comun_MSG_FB_nivel_titulo)).setText(Database.db.getTextoDB("comun", "MSG_FB_nivel_titulo"));
        ((TextView)findViewById(R.id.lvlup_hassubido)).setText(Database.db.getTextoDB("comun", "MSG_FB_nivel"));
        ((TextView)findViewById(R.id.inc_dlg_subir_nivel_publicaciones_has_obtenido)).setText(Database.db.getTextoDB("publicaciones", "has_obtenido"));
		((TextView)findViewById(R.id.inc_dlg_subir_nivel_publicaciones_has_desbloqueado)).setText(Database.db.getTextoDB("publicaciones", "has_desbloqueado"));
        ((TextView)findViewById(R.id.lvlup_bot_facebook)).setText(Database.db.getTextoDB("comun", "publish_muro"));
        ((TextView)findViewById(R.id.lvlup_bot_skip)).setText(Database.db.getTextoDB("comun", "continuar"));
        
        ((TextView)findViewById(R.id.jpro_imagen)).setText(Database.db.getTextoDB("publicaciones", "has_ganado"));
        ((TextView)findViewById(R.id.inc_dlg_hasganado_publicaciones_ganancias)).setText(Database.db.getTextoDB("publicaciones", "ganancias"));     
        ((TextView)findViewById(R.id.jpro_bot_facebook)).setText(Database.db.getTextoDB("comun", "publish_muro"));
        ((TextView)findViewById(R.id.jpro_bot_skip)).setText(Database.db.getTextoDB("comun", "continuar"));
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Flurry
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));

    	// Configure Flurry
    	FlurryAgent.setContinueSessionMillis(30000);
    	// Sessions continue if the app comes back within 30000 ms, and uncaught exceptions are
    	// reported through Flurry.
    	FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			// A failure to start the session is printed and otherwise ignored, so the screen still
			// opens.
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		} catch(Exception e) {e.printStackTrace();}
	}
	
    @Override
    protected void onStop() {
    	// Closes the timed event opened in onCreate before the session ends.
    	FlurryAgent.endTimedEvent("Activity: "+this.getLocalClassName());
        FlurryAgent.onEndSession(this);
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	// Drops the cached bitmap references when the screen is destroyed.
    	if(images != null) {
    		images.clear();
    	}
		
		super.onDestroy();
	}
}
