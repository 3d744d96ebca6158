/*
 * Shows a tabbed list of jobs built from the "trabajos" JSON array, lets the player start one for
 * its energy cost, and counts down each job's recharge time on its row. A tab tap sends "tipo="
 * plus the tab number to the server, and the reply callback rebuilds the SeccionesAdapter from
 * receivedData. The adapter turns each JSON object into a Holder and binds it to a cached
 * ViewHolder. Every inflated row registers its ViewHolder with RemainingTimers, whose background
 * Timer posts a countdown redraw to the main thread every 200 ms. Starting a job stamps its Holder
 * with its recharge time and the current second, updates the session and header, shows a gains
 * popup that closes itself after four seconds, and may show a level-up panel.
 */
package com.valtavo.fmcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Works extends CommonActivity {

	/**
	 * Extras key for the tab, 0 to 3, to open with; a saved instance state is checked for it
	 * before the launching intent.
	 */
	public static final String PARAM_TAB = "tab";
	/**
	 * Extras key for the job id whose row populateList scrolls to when the opened tab matches.
	 */
	public static final String PARAM_ID  = "item_id";
	
	/**
	 * Background image per job level, indexed by Holder.nivel; slot 0 holds no resource, so
	 * onCreate decodes only slots 1 to 4.
	 */
	private static final int rImgBg[] = { 0, R.drawable.inst_job_1, R.drawable.inst_job_2,
										  R.drawable.inst_job_3, R.drawable.inst_job_4 };
	
	/**
	 * Filled in onCreate from tabs; each view's tag string is parsed by the shared click listener,
	 * so it must hold that tab's number.
	 */
	TextView[] tvTab = new TextView[4];
	private boolean animacionEnCurso;// para evitar que se lancen dos animaciones a la vez
	
	/**
	 * Position i here, in tvTab and in tabImg all mean tab i, which is also the "tipo" value sent
	 * to the server.
	 */
	private final int[] tabs = { R.id.wrk_tv_tab1,R.id.wrk_tv_tab2,R.id.wrk_tv_tab3, R.id.wrk_tv_tab4 };
	private final int[] tabImg = {R.drawable.tab_on_left, R.drawable.tab_on_mid, R.drawable.tab_on_mid, R.drawable.tab_on_right };	//Imágenes en las pestañas cuando están seleccionadas
	/**
	 * Tab whose data is shown; it changes only in the reply callback, so the old tab stays
	 * highlighted while a request is pending.
	 */
	private int tabSelected = -1;
	/**
	 * Tab of the latest tap, shared by all pending requests, so when requests overlap each reply
	 * sets tabSelected to the most recent tap.
	 */
	private int nextTab = -1;
	
	// Hash de los nombres de imagenes y, en la siguiente posicion, el identificador de la imagen
	private int[] imagenes_hash = { 1037204774, R.drawable.inst_job_arcade, -1804471846, R.drawable.inst_job_burguer, -2068051573, R.drawable.inst_job_casino,
									1231458951, R.drawable.inst_job_cinema, -1418749470, R.drawable.inst_job_coffee, -699599180, R.drawable.inst_job_hotel,
									-645255779, R.drawable.inst_job_monument, -584060632, R.drawable.inst_job_museum, -2084437806, R.drawable.inst_job_office,
									-913942080, R.drawable.inst_job_park, -693016200, R.drawable.inst_job_parking, 1855810252, R.drawable.inst_job_shop,
									325437245, R.drawable.inst_job_stadium, -619761865, R.drawable.inst_job_supermarket, -1902336041, R.drawable.inst_job_theatre,
								    1824793368, R.drawable.inst_job_tv
								   };
	
	/**
	 * Compares the name's String.hashCode with the even slots of imagenes_hash and returns the id
	 * in the following slot, or 0 when nothing matches; any other name with the same hash code
	 * gets the same image.
	 */
	private int getImageFromName(String aName)	{
		int hash = aName.hashCode();
		
		for(int i = 0; i < imagenes_hash.length; i = i+2)	{
			if(hash == imagenes_hash[i])
				return imagenes_hash[i+1];
		}
		return 0;
	}
	
	/**
	 * Same search as getImageFromName but returns the pair index i/2, which selects the bFg and
	 * dFg entry decoded from that pair; a match in slot 6 gives 3, and an unknown name falls back
	 * to 0, the first image.
	 */
	private int getIndexFromName(String aName)	{

		int hash = aName.hashCode();
		for(int i = 0; i < imagenes_hash.length; i = i+2)	{
			if(hash == imagenes_hash[i])
				return i/2;
		}
		return 0;
	}

	
	/**
	 * Replaced by a new instance on each populateList; getView, the timer and the launch callback
	 * reach the current one through these fields.
	 */
	ListView lista = null;
	SeccionesAdapter adapter = null;
	/**
	 * Level-up panel, hidden in onCreate and at the start of every showLevelUp.
	 */
	RelativeLayout dlg_ll_subirnivel;

	/**
	 * Created in onCreate, its Timer cancelled in onStop and the object replaced in onRestart; it
	 * must exist before any row is inflated.
	 */
	RemainingTimers timers = null;
	
	/**
	 * Both stay -1 when the extras lack their key; -1 never equals tabSelected, so no row scroll
	 * happens then.
	 */
	private int goToTab = -1;
	private int goToItemId = -1;
	
	/**
	 * Value of the session variable "session_ts", read by SeccionesAdapter.add and copied into
	 * every Holder; finaliza + timets is the end second the countdown compares with
	 * System.currentTimeMillis()/1000.
	 */
	private long timets = 0;

	/**
	 * Decoded level backgrounds; slot 0 stays null.
	 */
	Bitmap[] bBg = new Bitmap[5];
	/**
	 * Per level, [0] is shown for unlocked rows and [1], the copy passed to setGray, for locked
	 * rows.
	 */
	BitmapDrawable[][] dBg = new BitmapDrawable[5][2];
	/**
	 * One bitmap per imagenes_hash pair, in pair order: 16 pairs fill the table's 32 entries.
	 */
	Bitmap[] bFg = new Bitmap[16];
	/**
	 * Split like dBg: [0] for unlocked rows, [1] for locked ones.
	 */
	BitmapDrawable[][] dFg = new BitmapDrawable[16][2];
	
	/**
	 * Gains popup; its tag holds the id of the last job started, which the delayed auto-close
	 * compares against.
	 */
	LinearLayout llWorked;
	
	/**
	 * Ends the Flurry timed event logged in onCreate and the session opened in onStart.
	 */
	protected void onStop() 
	{
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);
		
		super.onStop();
		// Only the Timer stops, and a cancelled Timer cannot be restarted: onRestart makes a new
		// RemainingTimers that keeps the rows registered here.
		timers.timer.cancel();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The timer task reads the vhTimer field at every tick, so moving the old array into the
		// new object after construction is enough; rows already on screen registered only at
		// inflation and are not registered again.
		RemainingTimers parado = timers;
		timers = new RemainingTimers();
		timers.vhTimer = parado.vhTimer;
	}

	protected void onStart() { 
		super.onStart(); 
		FlurryAgent.setVersionName(Compatibility.getAppVersionName (this));
		// 30000 ms, the window within which Flurry continues the previous session instead of
		// starting a new one.
		FlurryAgent.setContinueSessionMillis(30000); 
		FlurryAgent.setCaptureUncaughtExceptions(true); 
		
		// A failure to start the Flurry session is only printed, so the screen still opens.
		try{
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.works;
		currentHelpPage = "portada";
		currentConsejero = new String[] { Database.db.getTextoDB("consejos", "txt_trabajos") };
		
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
		actualizarTextosWorks();
	
		// A saved instance state takes priority over the launching intent's extras; keys missing
		// from it leave goToTab and goToItemId at -1.
		Bundle extras = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
		if(extras != null)	{
			if(extras.containsKey(PARAM_TAB))	{
				goToTab = extras.getInt(PARAM_TAB, -1);
			}
			if(extras.containsKey(PARAM_ID))	{
				goToItemId = extras.getInt(PARAM_ID, -1);
			}
		}
				
		lista = (ListView)findViewById(R.id.lista);
		
		// Starts at 1 because rImgBg[0] is not a resource; two drawable objects over one bitmap
		// mean setGray acts only on the copy used for locked rows.
		for(int i = 1; i < bBg.length; ++i)	{
			bBg[i] = BitmapFactory.decodeResource(this.getResources(), rImgBg[i]);
			dBg[i][0] = new BitmapDrawable(bBg[i]); 
			dBg[i][1] = new BitmapDrawable(bBg[i]); 
			setGray(dBg[i][1], true);
		}
		// imagenes_hash[i*2+1] is the drawable id of pair i, so bFg and dFg follow the pair order
		// that getIndexFromName returns.
		for(int i = 0; i < bFg.length; ++i)	{
			bFg[i] = BitmapFactory.decodeResource(this.getResources(), imagenes_hash[i*2+1]);
			dFg[i][0] = new BitmapDrawable(bFg[i]); 
			dFg[i][1] = new BitmapDrawable(bFg[i]); 
			setGray(dFg[i][1], true);
		}
		
		// One listener for all four tabs; the tab number comes from the clicked view's tag.
		View.OnClickListener ocl = new View.OnClickListener() {

			@Override public void onClick(View v) {
				updateTabs(Integer.parseInt((String)v.getTag()));
			}};

		for(int i = 0; i < tvTab.length; ++i)	{
			tvTab[i] = (TextView)findViewById(tabs[i]);
			tvTab[i].setOnClickListener(ocl);
		}
		
		// tabSelected already equals the argument, so this updateTabs call only paints the tab
		// backgrounds and sends no request; the first list comes from receivedData below.
		nextTab = tabSelected = goToTab != -1 ? goToTab : 0;
		updateTabs(tabSelected);

    	if(timers != null)
    		timers.cancel();
    	
    	// Must exist before populateList, because getView registers each inflated row with it.
    	timers = new RemainingTimers();
    	
    	llWorked = (LinearLayout)findViewById(R.id.dlg_worked);
    	llWorked.setVisibility(View.GONE);
    	
    	// obtenemos la referencia a nuestro LayoutLayer
		dlg_ll_subirnivel = (RelativeLayout) findViewById(R.id.ll_subirnivel);
		dlg_ll_subirnivel.setVisibility(View.GONE);
		
    	// Shows the data the activity started with, then builds the list from the same
    	// receivedData.
    	actualizarDatos(receivedData);
    	
    	populateList();
	}

	@Override
	protected void actualizarCabecera(JSONObject data) {
		//Head
		super.actualizarCabecera(data);
		// Energy is written after super.actualizarCabecera has run, which is also how
		// lanzarTrabajo refreshes the header from the session by passing null.
		if(tvEnergia != null)	{
			tvEnergia.setText("" + cab_energia);
		}
	}
	
	@Override
	protected void actualizarDatos(JSONObject data) {
		// Writes cab_energia as it stands before super.actualizarDatos handles data.
		tvEnergia.setText("" + cab_energia);

		super.actualizarDatos(data);
	}

	/**
	 * Repaints the tabs at once and, for a different tab, asks the server for that tab's jobs.
	 * Example: on tab 0, tapping tab 2 sends "tipo=2", and the reply rebuilds the list and
	 * highlights tab 2. Tapping the current tab sends nothing.
	 */
	private void updateTabs(int to)	{
		updateTabsImages();
		
		if(to != tabSelected)	{
			nextTab = to;
			
			new ConnectToServerAsyncTask().execute(new Connect_Holder("trabajos_android.php", "tipo=" + to, Connect_Holder.MODE_NORMAL, null, new Runnable() {
				@Override public void run()	{
					populateList();
					tabSelected = nextTab;
					updateTabsImages();
				}
			}));
		}
	}
	private void updateTabsImages()	{
		for(int i = 0; i < tvTab.length; ++i)	{
			// Only the selected tab gets its image; the others get resource 0, which removes their
			// background.
			tvTab[i].setBackgroundResource(tabSelected == i ? tabImg[i] : 0);
		}
	}
	
	/**
	 * Builds a new adapter instead of reusing the old one and scrolls to the top. It fills the
	 * rows from the "trabajos" array of receivedData. When the current tab is the one from
	 * PARAM_TAB, it scrolls to the PARAM_ID job's row instead, or to row 0 if that job is absent,
	 * leaving the fading edge length above it.
	 */
	void populateList()	{
		adapter	= new SeccionesAdapter();
		
		lista.setAdapter(adapter);
		lista.setSelectionFromTop(0, 0);
		
		if(receivedData != null)	{
			
			JSONArray array = receivedData.optJSONArray("trabajos");
			if(array != null)	{
				adapter.add(array);
			}
			
			if(tabSelected == goToTab)
				lista.setSelectionFromTop(adapter.getPosFromId(goToItemId), lista.getVerticalFadingEdgeLength());
			// Old ViewHolders belong to views of the discarded adapter; setting a new adapter
			// makes the list inflate fresh rows in its next layout, and those register then.
			timers.clearAll();
		} else {
			// The new adapter is already empty; clearing and notifying leaves the list blank.
			adapter.clear();
			adapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Sends "trabajo=" plus the job id. When the reply's error type is 0, the gains are the
	 * reply's presupuesto and experiencia minus the header values captured before the request.
	 * Example: 1000 before and 1250 after shows "+" with 250 formatted, while a gain of 0 or less
	 * hides that line. Any other error type shows the error text instead.
	 */
	private void lanzarTrabajo(final SeccionesAdapter.Holder h)	{
		
		final int old_presupuesto = cab_presupuesto;
		final int old_experiencia = cab_experiencia;
		
		final int fid = h.id;
		
		// Set before sending, so a later start takes the popup over from an earlier job's pending
		// auto-close.
		llWorked.setTag(Integer.valueOf(fid));
		new ConnectToServerAsyncTask().execute(new Connect_Holder("trabajos_realizar_android.php", "trabajo="+fid, Connect_Holder.MODE_ACTIVITY, null , new Runnable() {
			@Override public void run()	{				
				JSONObject item = lastReceivedData.optJSONObject("trabajos");
				JSONObject error = lastReceivedData.optJSONObject("error");
				if(error.optInt("tipo") == 0)	{
					
					int new_presupuesto = item.optInt("presupuesto");
					int new_experiencia = item.optInt("experiencia");
					int inc_presupuesto = new_presupuesto - old_presupuesto;
					int inc_experiencia = new_experiencia - old_experiencia;

					// Stored in the session, which actualizarCabecera(null) reads the header from.
					Database.db.setVarSession("presupuesto", "" + new_presupuesto);
					Database.db.setVarSession("experiencia", "" + new_experiencia);
					Database.db.setVarSession("energia", "" + item.optInt("energia"));
					
					actualizarCabecera(null);
					// Restarts the countdown: seconds left are finaliza + timets - now, so with
					// timets set to now they equal recarga; 600 gives ten minutes.
					h.finaliza = h.recarga;
					h.timets = System.currentTimeMillis()/1000; 

					// Rebinding hides the row's cost button and shows its counter, which the timer
					// then fills.
					adapter.notifyDataSetChanged();
					
					//Aumentó de nivel
					showLevelUp();
					
					//Mostramos...
					llWorked.getChildAt(0).startAnimation( AnimationUtils.loadAnimation(context, R.anim.zoom_in_center));
					((TextView)llWorked.findViewById(R.id.iwrk_tv_dinero)).setText("+" + CommonActivity.formatearDinero(inc_presupuesto));
					((TextView)llWorked.findViewById(R.id.iwrk_tv_exp)).setText("+" + inc_experiencia);
					
					llWorked.findViewById(R.id.iwrk_ll_dinero).setVisibility(inc_presupuesto <= 0 ? View.GONE : View.VISIBLE);
					llWorked.findViewById(R.id.iwrk_ll_exp).setVisibility(inc_experiencia <= 0 ? View.GONE : View.VISIBLE);
					
					llWorked.setVisibility(View.VISIBLE);
					
					llWorked.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							// Clears the guard before calling quitarWorked, so the tap is not
							// ignored because of it.
							animacionEnCurso = false;
							quitarWorked();
						}
					});
					
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Closes only if no other job has started since. If job 7 is followed
							// within 4 s by job 9, the tag holds 9, so job 7's callback does
							// nothing and job 9's own callback closes the popup.
							if( ((Integer)llWorked.getTag()).intValue() == fid )
							{
								quitarWorked();
							}
						}}, 4000);

				} else {
					showDialog(error.optString("texto"));
				}
				// showLevelUp reads lastReceivedData above, so it has to run before this reset.
				lastReceivedData = null;
				
				closeTransicion();
			}
		}));		
	}
	
	/**
	 * Plays the zoom-out on the popup's first child and hides the popup when the animation ends.
	 * The flag and the visibility check make calls during the animation, or while the popup is
	 * hidden, do nothing. The tap listener is removed so a tap cannot restart the close.
	 */
	private void quitarWorked()	{
		if(!animacionEnCurso && llWorked.getVisibility() != View.GONE) {
			animacionEnCurso = true;
			
			llWorked.setOnClickListener(null);
			
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoom_out_center); 
			anim.setAnimationListener(new Animation.AnimationListener() {
			    public void onAnimationStart(Animation animation) {}
			    public void onAnimationRepeat(Animation animation) {}
			    public void onAnimationEnd(Animation animation) {
			    	llWorked.setVisibility(View.GONE);
			    	animacionEnCurso = false;
			    }
			});
			llWorked.getChildAt(0).startAnimation(anim);
		}
	}
	
	
	
    /**
     * Shows the level-up panel only when the reply's session has sube_nivel equal to 1, filling it
     * with the images and texts the session sends; in every other case the panel stays hidden.
     */
    private void showLevelUp() {
    	JSONObject session = lastReceivedData.optJSONObject("session");
		// A missing session object or key counts as no level-up.
		boolean showPopups = (session != null && session.optInt("sube_nivel", 0) == 1);
		
		//Ocultamos primero
		dlg_ll_subirnivel.setVisibility(View.GONE);

		if(showPopups) {
			CommonActivity.myLog("DEVLOG", "Works.java: Deberíamos mostrar aumento de nivel");
	    	if(session != null) {
	    		
	    		dlg_ll_subirnivel.setVisibility(View.VISIBLE);
	    		
	    		String sube_nivel_img = session.optString("sube_nivel_img","");
	    		String sube_nivel_txt = session.optString("sube_nivel_txt","");
	    		String sube_nivel2_img = session.optString("sube_nivel2_img","");
	    		String sube_nivel2_txt = session.optString("sube_nivel2_txt","");
	    		String sube_nivel2_partidos = session.optString("sube_nivel2_partidos","");
	    		String ener_max_regalo = session.optString("ener_max_regalo","");

	    		TextView lvlup_bot_facebook = (TextView) findViewById(R.id.lvlup_bot_facebook);
	    		TextView lvlup_bot_skip = (TextView) findViewById(R.id.lvlup_bot_skip);
	    		
	    		// The URL is the session variable config_cdn_ruta_iphone followed by the image
	    		// file name; the bare file name is passed as the second argument.
	    		setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + sube_nivel2_img, sube_nivel2_img, new String[1], (ImageView)findViewById(R.id.lvlup_iv_conseguido) );
	    		((TextView)findViewById(R.id.lvlup_tv_desbloqueo)).setText(sube_nivel2_txt);
	    		
	    		//Cosas del Body
	    		if(sube_nivel2_partidos != null && !sube_nivel2_partidos.equals("null") && !sube_nivel2_partidos.equals(""))
	    			((TextView)findViewById(R.id.lvlup_tv_conseguido_partidos)).setText("X" + String.valueOf(sube_nivel2_partidos));
	    		else
	    			((TextView)findViewById(R.id.lvlup_tv_conseguido_partidos)).setText("");
	    			
	    		((TextView)findViewById(R.id.lvlup_hassubido)).setText(Database.db.getTextoDB("comun", "MSG_FB_nivel") + " " + cab_level);
	    		((TextView)findViewById(R.id.lvlup_tv_conseguido_siempre)).setText(ener_max_regalo);
	    		
	    		//Imagen opcional
	    		if(sube_nivel_txt != null && !sube_nivel_txt.equals("null") && !sube_nivel_txt.equals("")) {
		    		((LinearLayout)findViewById(R.id.lvlup_ll_desbloqueo)).setVisibility(View.VISIBLE);
		    		// Reached only when sube_nivel_txt has content; org.json's optString returns a
		    		// JSON null as the text "null", which is treated like empty here and for the
		    		// match count above. This text replaces the one set from sube_nivel2_txt on
		    		// the same view.
		    		setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + sube_nivel_img, sube_nivel_img, new String[1], (ImageView)findViewById(R.id.lvlup_iv_desbloqueo) );
		    		((TextView)findViewById(R.id.lvlup_tv_desbloqueo)).setText(sube_nivel_txt);
	    		} else {
	    			((LinearLayout)findViewById(R.id.lvlup_ll_desbloqueo)).setVisibility(View.GONE);
	    		}

	    		//FUNCIONAMIENTO FACEBOOK
	    		//Comprobamos si es usuario de facebook
				boolean isFacebookUser = ( Database.db.getVarSessionInt("login_fb", 0) == 1);
				// The publish button is shown only for sessions with login_fb 1; its listener puts
				// the current level in place of "$$$" in the post description.
				lvlup_bot_facebook.setVisibility(isFacebookUser ? View.VISIBLE : View.GONE);
				lvlup_bot_facebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						publishFacebook(
								  " ", 
								  Database.db.getVarSession("config_facebook_aplication", null),
								  Database.db.getTextoDB("publicaciones", "tit_user_level_up"),
								  Database.db.getTextoDB("publicaciones", "des_user_level_up").replace("$$$", cab_level + ""),
								  " ",
								  Database.db.getVarSession("config_cdn_ruta_iphone") + "muro_nivel.png");
					}
				});
				
				//BOTON "CONTINUAR..." -> Ocultamos el div
				lvlup_bot_skip.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dlg_ll_subirnivel.setVisibility(View.GONE);
					}
				});
				
	    	}
	    	
	    	//Si le dices que ha subido esos niveles ya no vuelvas a mostrarlo de nuevo
			try {
				CommonActivity.myLog("DEVLOG", "JugarResultado.java: Ponemos receivedData sube_nivel = 0, e");
				// The flag is reset in the reply's session, where it is read, so the popup is not
				// shown again for the same level-up.
				session.put("sube_nivel", 0);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} else {
			CommonActivity.myLog("DEVLOG", "Works.java: No deberíamos mostrar aumento de nivel");
		}	
    }
	
	/**
	 * Fills the fixed labels of the tabs, header, footer, level-up panel and plusx dialog from the
	 * text table by section and key; showLevelUp later overwrites lvlup_hassubido with the level
	 * appended.
	 */
	private void actualizarTextosWorks()	{
		((TextView)findViewById(R.id.wrk_tv_tab1)).setText(Database.db.getTextoDB("trabajos", "nuevos_trab"));
		((TextView)findViewById(R.id.wrk_tv_tab2)).setText(Database.db.getTextoDB("trabajos", "dinero"));
		((TextView)findViewById(R.id.wrk_tv_tab3)).setText(Database.db.getTextoDB("comun", "experiencia"));
		((TextView)findViewById(R.id.wrk_tv_tab4)).setText(Database.db.getTextoDB("trabajos", "dinero_mas_exp"));
		
		//Incluye cabecera iphone
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		
		((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));

		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
		
		//Incluye capa superior
		((TextView)findViewById(R.id.inc_dlg_subir_nivel_comun_MSG_FB_nivel_titulo)).setText(Database.db.getTextoDB("comun", "MSG_FB_nivel_titulo"));
		((TextView)findViewById(R.id.lvlup_hassubido)).setText(Database.db.getTextoDB("comun", "MSG_FB_nivel"));
		((TextView)findViewById(R.id.inc_dlg_subir_nivel_publicaciones_has_obtenido)).setText(Database.db.getTextoDB("publicaciones", "has_obtenido"));
		((TextView)findViewById(R.id.inc_dlg_subir_nivel_publicaciones_has_desbloqueado)).setText(Database.db.getTextoDB("publicaciones", "has_desbloqueado"));
		((TextView)findViewById(R.id.lvlup_bot_facebook)).setText(Database.db.getTextoDB("comun", "publish_muro"));
		((TextView)findViewById(R.id.lvlup_bot_skip)).setText(Database.db.getTextoDB("comun", "continuar"));
		
		((TextView)findViewById(R.id.plusx_txt1)).setText(Database.db.getTextoDB("comun", "no_suficiente"));
		((TextView)findViewById(R.id.plusx_txt2)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView)findViewById(R.id.plusx_txt3)).setText(Database.db.getTextoDB("comun", "consigue_mas"));
		((TextView)findViewById(R.id.plusx_bot_aceptar)).setText(Database.db.getTextoDB("comun", "btn_aceptar"));

	}
	
	/**
	 * Translates the fixed labels of one row; getView calls it only when a row is inflated,
	 * because reused rows keep their text.
	 */
	private void actualizarTextosItemWorks(View iVista)	{
		
		((TextView)iVista.findViewById(R.id.iwrk_iv_new)).setText(Database.db.getTextoDB("comun", "marca_nuevo"));
		((TextView)iVista.findViewById(R.id.item_works_comun_requisitos)).setText(Database.db.getTextoDB("comun", "requisitos"));
		((TextView)iVista.findViewById(R.id.iwrk_tv_requisitos)).setText(Database.db.getTextoDB("comun", "requisitos"));

	}
	
	/**
	 * Holds up to MAX row view holders whose countdown text must be refreshed, and refreshes them
	 * from a java.util.Timer at a fixed rate of 200 ms, starting at once. The timer thread only
	 * posts to the activity handler, so all view changes run on the main thread. Once cancelled,
	 * an instance never ticks again.
	 */
	private class RemainingTimers {
    	private Timer timer = null;
    	
        /**
         * Units in seconds: 60, 3600 and 86400.
         */
        private static final long MINUTE = 60;
        private static final long HOUR = MINUTE * 60;
        private static final long DAY = HOUR * 24;
	    
        /**
         * Registry capacity: a row inflated while all 50 slots are taken is not registered, and
         * its counter stays blank.
         */
        private final int MAX = 50;
        private SeccionesAdapter.ViewHolder[] vhTimer = new SeccionesAdapter.ViewHolder[MAX];
    	
    	private TimerTask timerTask = new TimerTask()	{
    		public void run()	{
    			me.handler.post(new Runnable()	{
    	    		public void run() {

    	    			for(int i = 0; i < MAX; ++i)	{
    	    				if(vhTimer[i] == null)
    	    					continue;
    	    				
    	    				SeccionesAdapter.Holder holder = vhTimer[i].holder;

        	    			// Seconds left in the job's recharge; negative once the end second has
        	    			// passed.
        	    			long segundos = ( (holder.finaliza + holder.timets ) - (System.currentTimeMillis()/1000) );
    	    				
    	    				// Rows whose counter getView hid, because they are locked or not
    	    				// recharging, are skipped.
    	    				if(vhTimer[i].iwrk_contador.getVisibility() == View.VISIBLE)	{
        				        boolean termina = false;

        				        if(segundos < 0)	{
        				        	segundos = 0;
        				        	termina = true;
        				        }	
        		
        		    	        // Adds each unit once it or a larger unit is nonzero, and always
        		    	        // adds seconds. Example: 3725 gives days 0, skipped, then hours 1
        		    	        // with 125 left, minutes 2 and seconds 5. The text is "
        		    	        // 1"+p_hora+" 2"+p_min+" 5"+p_seg. For 3600, hours, minutes and
        		    	        // seconds all appear as 1, 0 and 0.
        		    	        String sFTime = "";
        		    	        int d  = (int) (segundos / DAY);
        		    	        segundos %= DAY;
        		    			if(d != 0 || !sFTime.equals(""))
        		    				sFTime += " " + d + Database.db.getTextoDB("comun", "p_dia");

        		    	        int h  = (int) (segundos / HOUR);
        		    	        segundos %= HOUR;
        		    			if(h != 0 || !sFTime.equals(""))
        		    				sFTime += " " + h + Database.db.getTextoDB("comun", "p_hora");
        		    			
        		    	        // No remainder step here: s below takes segundos % MINUTE itself.
        		    	        int m  = (int) (segundos / MINUTE);
        		    			if(m != 0 || !sFTime.equals(""))
        		    				sFTime += " " + m + Database.db.getTextoDB("comun", "p_min");

        		    	        int s  = (int) (segundos % MINUTE);
        		    	        
        		    			sFTime += " " + s + Database.db.getTextoDB("comun", "p_seg");

        		    	                vhTimer[i].iwrk_contador.setText(sFTime);
        				        
        				        // The rebind finds no time left, so getView hides the counter and
        				        // shows the cost button again; later ticks skip that row.
        				        if(termina)	{
        				        	adapter.notifyDataSetChanged();
        				        }	
    	    				}
    	    			}
    	    		}
    	    	});
    	    }};
    	
    	/**
    	 * The first tick runs with no delay.
    	 */
    	public RemainingTimers()	{
	    	timer = new Timer();

        	timer.scheduleAtFixedRate(timerTask, 0, 200);
    	}
	    	
		/**
		 * Empties every slot; the timer keeps running and finds nothing to draw.
		 */
		public synchronized void clearAll()	{
    		for(int i = 0; i < MAX; ++i)	{
    			vhTimer[i] = null;
    		}
		}
    	
    	/**
    	 * Stores the holder in the first free slot; with no free slot it is dropped.
    	 */
    	public synchronized void add(SeccionesAdapter.ViewHolder v, int pos)	{
    		for(int i = 0; i < MAX; ++i)	{
    			if(vhTimer[i] == null)	{
    				vhTimer[i] = v;
    				break;
    			}
    		}
    	}
    	
    	/**
    	 * Clears the registry and stops the timer for good; purge removes the cancelled task from
    	 * the timer's queue.
    	 */
    	public synchronized void cancel()	{
    		clearAll();
    		if (timer != null) {
    	    	timer.cancel();
	    		timer.purge();
    		}
    	}
	}

	
	/**
	 * Adapter over one Holder per job parsed by add. getView binds a Holder to a cached
	 * ViewHolder, and RemainingTimers reads the ViewHolder's holder field, so that field must
	 * point to the job the row currently shows.
	 */
	private class SeccionesAdapter extends BaseAdapter {

		ArrayList<Holder> list = new ArrayList<Holder>();	
		
		/**
		 * One job as sent by the server, plus the flags add derives from it; finaliza and timets
		 * together give the end second of its recharge.
		 */
		public class Holder {
			int id;
			int pos;
			String nombre;
			String imagen;
			int nivel;
			int coste_energia;
			int recarga;
			int finaliza;
			int experiencia;
			String dinero;
			int bloqueado;
			String bloqueo_nombre; 
			int bloqueo_nivel;
			int bloqueo_socios;
			int nuevo;
			
			long timets;
			
			boolean bLocked;
			boolean bNuevo;
			boolean bDinero;
			boolean bExp;
		}

		/**
		 * Cached child views of one inflated row, stored as the row's tag and in the timer
		 * registry.
		 */
		private class ViewHolder {
			Holder holder;
			ImageView iwrk_iv_imgbg;
			ImageView iwrk_iv_img;
			TextView iwrk_iv_new;
			ImageView iwrk_iv_locked;
			TextView iwrk_tv_nombre;
			LinearLayout iwrk_ll_beneficios;
			LinearLayout iwrk_ll_dinero;
			TextView iwrk_tv_dinero;
			LinearLayout iwrk_ll_exp;
			TextView iwrk_tv_exp;
			TextView iwrk_coste;
			TextView iwrk_contador;
			LinearLayout iwrk_ll_requisitos;
			TextView iwrk_tv_requisitos;
		}
		
		public void clear()	{
			list.clear();
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Holder getItem(int pos) {
			return list.get(pos);
		}

		/**
		 * Row ids are positions, not job ids; getPosFromId maps a job id to a row.
		 */
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		/**
		 * Linear search for a job id; it returns 0, the first row, when no job matches.
		 */
		public int getPosFromId(long fid)	{
			for(int i = 0; i < list.size(); ++i)
				if(list.get(i).id == fid)
					return i;

			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			Holder h = list.get(pos);

			ViewHolder vh = null;
			if(convertView==null){
			    LayoutInflater mInflater = LayoutInflater.from(context);
			    convertView = mInflater.inflate(R.layout.item_works, parent, false);
				
				//TRADUCIMOS LOS TEXTOS CUANDO CREAMOS EL ITEM
			    actualizarTextosItemWorks(convertView);
			    
			    vh = new ViewHolder();
			    vh.iwrk_iv_imgbg = (ImageView)convertView.findViewById(R.id.iwrk_iv_imgbg);
			    vh.iwrk_iv_img = (ImageView)convertView.findViewById(R.id.iwrk_iv_img);
			    vh.iwrk_iv_new = (TextView)convertView.findViewById(R.id.iwrk_iv_new);
			    vh.iwrk_iv_locked = (ImageView)convertView.findViewById(R.id.iwrk_iv_locked);
			    vh.iwrk_tv_nombre = (TextView)convertView.findViewById(R.id.iwrk_tv_nombre);
			    vh.iwrk_ll_beneficios = (LinearLayout)convertView.findViewById(R.id.iwrk_ll_beneficios);
			    vh.iwrk_ll_dinero = (LinearLayout)convertView.findViewById(R.id.iwrk_ll_dinero);
			    vh.iwrk_tv_dinero = (TextView)convertView.findViewById(R.id.iwrk_tv_dinero);
			    vh.iwrk_ll_exp = (LinearLayout)convertView.findViewById(R.id.iwrk_ll_exp);
			    vh.iwrk_tv_exp = (TextView)convertView.findViewById(R.id.iwrk_tv_exp);
			    vh.iwrk_coste = (TextView)convertView.findViewById(R.id.iwrk_coste);
			    vh.iwrk_contador = (TextView)convertView.findViewById(R.id.iwrk_contador);
			    vh.iwrk_ll_requisitos = (LinearLayout)convertView.findViewById(R.id.iwrk_ll_requisitos);
			    vh.iwrk_tv_requisitos = (TextView)convertView.findViewById(R.id.iwrk_tv_requisitos);
			    
			    // Attached once per inflated row; the listener finds its job through the position
			    // tag set on every bind below.
			    vh.iwrk_coste.setOnClickListener(oclBotonLanzar);
			    
			    convertView.setTag(vh);
			    
			    // Registered once, at inflation; on reuse only vh.holder changes, and the timer
			    // follows that.
			    timers.add(vh, pos);
			} else {
				vh = (ViewHolder)convertView.getTag();
			}

			// Both must be updated on every bind; otherwise a reused row's counter and cost button
			// would still refer to the previous job.
			vh.holder = h;
			vh.iwrk_coste.setTag(Integer.valueOf(pos));
			// h.nivel indexes dBg, so it is meant to be 1 to 4; the second index picks the setGray
			// copy for locked rows.
			vh.iwrk_iv_imgbg.setImageDrawable(dBg[h.nivel][h.bLocked ? 1 : 0]);
			vh.iwrk_iv_img.setImageDrawable(dFg[getIndexFromName(h.imagen)][h.bLocked ? 1 : 0]);
			// Visibility depends only on whether tab 0 is selected.
			vh.iwrk_iv_new.setVisibility(tabSelected == 0 ? View.VISIBLE : View.GONE);
			vh.iwrk_iv_locked.setVisibility(h.bLocked ? View.VISIBLE : View.GONE);
			vh.iwrk_tv_nombre.setText(h.nombre);
			vh.iwrk_tv_nombre.setTextColor(h.bLocked ? Color.DKGRAY : Color.BLACK);
			vh.iwrk_ll_beneficios.setOrientation(h.bLocked ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			vh.iwrk_ll_dinero.setVisibility(h.bDinero ? View.VISIBLE : View.GONE);
			vh.iwrk_tv_dinero.setText("" + h.dinero);
			vh.iwrk_ll_exp.setVisibility(h.bExp ? View.VISIBLE : View.GONE);
			vh.iwrk_tv_exp.setText("" + h.experiencia);
			
			// True while the end second finaliza + timets is still ahead of the current second;
			// with exactly zero seconds left the job counts as ready.
			boolean bRecarga = (h.finaliza + h.timets - (System.currentTimeMillis()/1000)) > 0;
			
			vh.iwrk_coste.setText(""+h.coste_energia);
			// Left blank; the next timer tick, within 200 ms, writes the countdown.
			vh.iwrk_contador.setText("");

			// An unlocked row shows exactly one of the cost button and the counter; a locked row
			// shows neither, only its requirements.
			vh.iwrk_coste.setVisibility((h.bLocked || bRecarga) ? View.GONE : View.VISIBLE);
			vh.iwrk_contador.setVisibility((h.bLocked || !bRecarga) ? View.GONE : View.VISIBLE);
			
			vh.iwrk_ll_requisitos.setVisibility(h.bLocked ? View.VISIBLE : View.GONE);
			vh.iwrk_tv_requisitos.setText("" + h.bloqueo_nombre);
			
			return convertView;
		}

	    /**
	     * Energy equal to the cost is enough to start the job; with less, the energy dialog opens
	     * and no request is sent.
	     */
	    View.OnClickListener oclBotonLanzar = new View.OnClickListener() {
	         public void onClick(View v) {
	        	Holder h = getItem((Integer)v.getTag());
	        	myLog("DEVLOG", "Works.java: Tag=" + (Integer)v.getTag());
	        	if(cab_energia >= h.coste_energia)
					lanzarTrabajo(h);
	        	else {
	        		showPlusXDialog(PLUSX_ENERGY);
	        	}
	         }
	    };
	    
		/**
		 * Parses each JSON object into a Holder and appends it; a null array adds nothing. An
		 * element that is not a JSONObject stops the loop through the catch, and the rows added
		 * before it are kept.
		 */
		public void add(JSONArray root)	{
			if(root == null)
				return;

			// Sets the activity's timets field once for the whole batch, so every job in this
			// array shares the same base second.
			timets = Database.db.getVarSessionLong("session_ts", 0);

			try {
				for(int i = 0; i < root.length(); ++i){
					JSONObject o = (JSONObject)root.get(i);
					
					Holder h = new Holder();
					h.pos = i;
					h.id = o.optInt("id", 0);
					h.nombre = o.optString("nombre", "");
					h.imagen = o.optString("imagen", "");
					h.nivel = o.optInt("nivel");
					h.coste_energia = o.optInt("coste_energia", 0);
					h.recarga = o.optInt("recarga", 0);
					h.finaliza = o.optInt("finaliza", 0);
					h.experiencia = o.optInt("experiencia", 0);
					h.dinero = o.optString("dinero", "");
					h.bloqueado = o.optInt("bloqueado", 0);
					h.bloqueo_nombre = o.optString("bloqueo_nombre", "");
					h.bloqueo_nivel = o.optInt("bloqueo_nivel", 0);
					h.bloqueo_socios = o.optInt("bloqueo_socios", 0);
					h.nuevo = o.optInt("nuevo", 0);
					
					h.timets = timets;
					
					// A locked job is never marked new, even when nuevo is 1.
					h.bLocked = h.bloqueado == 1;
					h.bNuevo = h.nuevo == 1 && !h.bLocked;
					// Money shows only for non-empty text that does not start with '0': "150"
					// shows, while "0" and "" do not.
					h.bDinero = h.dinero != null && !h.dinero.equals("") && h.dinero.charAt(0) != '0';
					h.bExp = h.experiencia != 0;
					
					list.add(h);
				}
			} catch (Exception e){
				e.printStackTrace();				
			}
		}
	}

}
