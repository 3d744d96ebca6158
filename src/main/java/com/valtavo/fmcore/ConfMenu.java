/*
 * Builds the team setup menu, which offers three choices: a random team confirmed in an overlay,
 * an official team fetched from the server and shown in a player gallery, and a list of templates
 * on another screen. onCreate fills the labels from Database.db, looks up the views, hides both
 * overlays, shows the tips panel and wires the click listeners. Server requests go through
 * ConnectToServerAsyncTask, whose callbacks read the reply from the shared receivedData field.
 * actualizarOficialTeam fills the official-team overlay and loads the inner SeccionesAdapter from
 * the reply's "equipo" array. The back key closes open panels first, and onStart/onStop open and
 * close the analytics session only in non-debuggable builds.
 */
package com.valtavo.fmcore;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfMenu extends CommonActivity {

	/**
	 * Menu entries: the first opens the random-team confirmation, the second loads the official
	 * team, and the third opens the template list.
	 */
	RelativeLayout rlIcon1 = null;
	RelativeLayout rlIcon2 = null;
	RelativeLayout rlIcon3 = null;
	
	/**
	 * Random-team confirmation overlay with its cancel (botko) and accept (botok) buttons; it
	 * starts hidden.
	 */
	View conf_auto = null;
	View confauto_botko = null;
	View confauto_botok = null;		
	
	View tips_root = null;
	View tips_bot_close = null;
	TextView tips_txt = null;
	
	//Variables ConfTeam	
	View conf_team = null;
	/**
	 * Gallery of the official team's players, filled by adapter; conftm_name shows the name of the
	 * selected player.
	 */
	Gallery conftm_gallery = null;
	SeccionesAdapter adapter = null;
	TextView conftm_name = null;
	
	//Más presupuesto y escudos
	TextView botMasEscudos = null;
	TextView botMasDinero = null;
	
	boolean animateOn = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {    	
		// These are assigned before super.onCreate because the views looked up right after that
		// call must already exist, so the base class has used this layout by then.
		currentLayout = R.layout.conf_menu;
		currentHelpPage = null;
		
        super.onCreate(savedInstanceState);
        
        // Analytics runs only in non-debuggable builds; the timed event started here is ended in
        // onStop under the same name.
        if (!Compatibility.debuggable) {
        	FlurryAgent.onPageView();
        	FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
        }
        
        //Textos        
        actualizarTextosConfMenu();
		
        
        //Variables elementos
		rlIcon1 = (RelativeLayout)findViewById(R.id.cfmn_bot1);
		rlIcon2 = (RelativeLayout)findViewById(R.id.cfmn_bot2);
		rlIcon3 = (RelativeLayout)findViewById(R.id.cfmn_bot3);
		
		conf_auto = findViewById(R.id.confauto_root);
		confauto_botok = findViewById(R.id.confauto_botok);
		confauto_botko = findViewById(R.id.confauto_botko);
		
		//ConfTeam
		conf_team = findViewById(R.id.confteam_root);
		conftm_gallery = (Gallery)findViewById(R.id.conftm_gallery);
		conftm_name = (TextView)findViewById(R.id.conftm_name);
		
		//Consejos
		tips_root = findViewById(R.id.tips_root);
		tips_bot_close = findViewById(R.id.tips_bot_close);
		tips_txt = (TextView)findViewById(R.id.tips_txt);
		
		//Botones para comprar más
		botMasDinero = (TextView)findViewById(R.id.hd_boton_plusbudget);
		botMasEscudos = (TextView)findViewById(R.id.hd_boton_plusshields);
		
		//Variables iniciales visibilidad
		conf_auto.setVisibility(View.GONE);
		conf_team.setVisibility(View.GONE);
		tips_root.setVisibility(View.VISIBLE);
		tips_txt.setText(Database.db.getTextoDB("consejos", "txt_preconfeccion"));
		this.showDots(false);
		
		//Listeners
		tips_bot_close.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				tips_root.setVisibility(View.GONE);				
			}
		});
		
		rlIcon1.setOnClickListener(new View.OnClickListener() {				//Equipo aleatorio
			public void onClick(View v) {
				conf_auto.setVisibility(View.VISIBLE);				
			}
		});
		
		rlIcon2.setOnClickListener(new View.OnClickListener() {	//Equipo oficial -> Nuevo
			public void onClick(View v) {
				// The reply is only in receivedData once the callback runs, so
				// actualizarOficialTeam must be called from there and not right after execute.
				new ConnectToServerAsyncTask().execute(new Connect_Holder("plantilla_equipo_oficial_android.php", null, Connect_Holder.MODE_NORMAL, null,new Runnable() {
					
					@Override
					public void run() {
						//Una vez que recibo los datos cierro el Dialog de cargando
						actualizarOficialTeam();						
						closeTransicion();
					}
				}));
			}
		});
		
		rlIcon3.setOnClickListener(new View.OnClickListener() {				//Plantillas
			public void onClick(View v) {
				myStartActivity(ConfLista.class, "plantilla_conf_android.php");
			}
		});			
		
		confauto_botok.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				// Opens ConfCompleto with tipo_plantilla=2 and passes myFinish as the follow-up
				// Runnable.
				myStartActivity(ConfCompleto.class, "plantilla_alta_android.php", "tipo_plantilla=2", 0, new Runnable() {
					
					@Override
					public void run() {
						myFinish();
					}
				});
			}
		});
		
		confauto_botko.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				conf_auto.setVisibility(View.GONE);				
			}
		});
		
		botMasDinero.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityById(0, 3, null);
			}
		});
		
		botMasEscudos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myStartActivity(Escudos.class, "escudos_android.php", null, 0, null);
			}
		});		
		
		//ConfTeam
		adapter = new SeccionesAdapter();
		conftm_gallery.setAdapter(adapter);
		findViewById(R.id.conftm_close).setOnClickListener(new View.OnClickListener() {	//Cerrar				
			@Override
			public void onClick(View v) {
				conf_team.setVisibility(View.GONE);				
			}
		});				
		findViewById(R.id.conftm_botok).setOnClickListener(new View.OnClickListener() {	//Aceptar equipo oficial
			@Override
			public void onClick(View v) {				
				new ConnectToServerAsyncTask().execute(new Connect_Holder("plantilla_alta_android.php", "tipo_plantilla=3", Connect_Holder.MODE_NORMAL, null, true, new Runnable() {
					
					@Override
					public void run() {
						// optInt gives 0 when "error" is missing, so a reply without that key
						// takes the success branch.
						int error = receivedData.optInt("error");
						String errorTxt = receivedData.optString("error_txt");
						myLog("ERIC","ConfMenu.java: error=" + error);
						
						if (error==0) {
							// myFinish waits 2000 ms before finishing, so ConfCompleto starts
							// first and this menu closes behind it. ConfCompleto takes this reply
							// (texto, imagen_fb) through lastReceivedData.
							lastReceivedData = receivedData;
							myStartActivity(ConfCompleto.class);
							myFinish();
						} else if (error == 1) {
							showPlusXDialog(PLUSX_ESCUDOS);
						} else if (error == 2) {
							showPlusXDialog(PLUSX_DINERO);
						} else if (error==3) {
							showPlusXDialog(PLUSX_ESCUDOS);
						} else {
							showDialog(errorTxt);
						}
						
						
					}
				}));
			}
		});		
		// Fills the screen from the data this activity was started with; receivedData can be null
		// here, as the logs below record.
		this.actualizarDatos(receivedData);		
		
		if (receivedData==null) {
			myLog("ERIC","ConfMenu: receivedData = null");
		} else {
			myLog("ERIC","ConfMenu: receivedData != null");
		}
				
    }
	
	/**
	 * Back closes the tips panel first, then the official-team overlay, and consumes the key each
	 * time; when neither is open, the default handling runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tips_root.getVisibility()==View.VISIBLE) {
				tips_root.setVisibility(View.GONE);
				return true;
			}
			if (conf_team.getVisibility()==View.VISIBLE) {
				conf_team.setVisibility(View.GONE);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void myFinish() {
		// Callers return at once; the activity stays on screen and keeps taking input for the 2000
		// ms until the posted finish runs.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				ConfMenu.this.finish();
			}
		}, 2000);		
	}
	/**
	 * Fills the official-team overlay from receivedData: the discount text with $$$ replaced by
	 * "descuento", the discounted prices, then the full prices. optString and optInt turn missing
	 * keys into "" or 0, and the overlay is shown at the end.
	 */
	private void actualizarOficialTeam() {
		((TextView)findViewById(R.id.conftm_oferta)).setText(Database.db.getTextoDB("plantilla_conf", "oficial_team_discount").replace("$$$", receivedData.optString("descuento")));
		((TextView)findViewById(R.id.conftm_shield1)).setText(receivedData.optString("escudos_descuento"));
		((TextView)findViewById(R.id.conftm_budget1)).setText(formatearDinero(receivedData.optInt("pasta_descuento")));
		((TextView)findViewById(R.id.conftm_shield2)).setText(receivedData.optString("precio_escudos"));
		((TextView)findViewById(R.id.conftm_budget2)).setText(formatearDinero(receivedData.optInt("precio_euros")));		
		
		adapter.clear();		
		adapter.add(receivedData.optJSONArray("equipo"));		
		// Starts the gallery on the middle player: 11 players give 11 / 2 = 5, the sixth, and an
		// empty array gives 0.
		conftm_gallery.setSelection(adapter.getCount() / 2, false);
		
		// The listener is set again on each load and replaces the previous one; it reads the
		// Holder at the chosen position, so the name label follows the centred player.
		conftm_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				SeccionesAdapter.Holder h = (SeccionesAdapter.Holder)adapter.getItem(pos);
				conftm_name.setText(h.nombre);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
				conftm_name.setText("");
			}
		});				
		
		// clear and add changed the list in place, so the gallery is told to rebuild its views
		// from it.
		adapter.notifyDataSetChanged();
		conf_team.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * Looks up the five tip dot images on each call and sets them all visible or all gone
	 * together.
	 */
	public void showDots (boolean show) {
		int[] nombres = {R.id.tips_pto1, R.id.tips_pto2, R.id.tips_pto3, R.id.tips_pto4, R.id.tips_pto5};        
        ImageView[] rPuntos = new ImageView[nombres.length];
        
        for (int i=0; i<rPuntos.length;i++) {
        	rPuntos[i] = (ImageView)findViewById(nombres[i]);
        }
        
        if (show) {
        	for (int i=0; i<rPuntos.length;i++)
        		rPuntos[i].setVisibility(View.VISIBLE);
        } else {
        	for (int i=0; i<rPuntos.length;i++)
        		rPuntos[i].setVisibility(View.GONE);
        }
        // The dots' words stand in the dot row too: the row shows and hides with its dots, as in Consejero.
        findViewById(R.id.ll_consejero_puntos).setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Sets every fixed label on this screen and its overlays from Database.db texts, keyed by
	 * section and name. conftm_oferta keeps its $$$ marker until actualizarOficialTeam replaces
	 * it.
	 */
	private void actualizarTextosConfMenu() {
		((TextView)findViewById(R.id.conf_menu_plantilla_conf_menu_inicial_1_title)).setText(Database.db.getTextoDB("plantilla_conf", "menu_inicial_1_title"));
		((TextView)findViewById(R.id.conf_menu_plantilla_conf_menu_inicial_1_subtitle)).setText(Database.db.getTextoDB("plantilla_conf", "menu_inicial_1_subtitle"));
		((TextView)findViewById(R.id.conf_menu_plantilla_conf_menu_inicial_2_title)).setText(Database.db.getTextoDB("plantilla_conf", "menu_inicial_2_title"));
		((TextView)findViewById(R.id.conf_menu_plantilla_conf_menu_inicial_2_subtitle)).setText(Database.db.getTextoDB("plantilla_conf", "menu_inicial_2_subtitle"));
		((TextView)findViewById(R.id.conf_menu_plantilla_conf_menu_inicial_3_title)).setText(Database.db.getTextoDB("plantilla_conf", "menu_inicial_3_title"));
		((TextView)findViewById(R.id.conf_menu_plantilla_conf_menu_inicial_3_subtitle)).setText(Database.db.getTextoDB("plantilla_conf", "menu_inicial_3_subtitle"));
		((TextView)findViewById(R.id.cab_bot_logout)).setText(Database.db.getTextoDB("mi_cuenta", "cerrar_ses"));
		((TextView)findViewById(R.id.hd_boton_plusbudget)).setText(Database.db.getTextoDB("comun", "mas"));
		((TextView)findViewById(R.id.hd_boton_plusshields)).setText(Database.db.getTextoDB("comun", "mas"));
		((TextView)findViewById(R.id.inc_dlg_conf_auto_plantilla_conf_random_team_alert_msg)).setText(Database.db.getTextoDB("plantilla_conf", "random_team_alert_msg"));
		((TextView)findViewById(R.id.confauto_botko)).setText(Database.db.getTextoDB("comun", "btn_cancelar"));
		((TextView)findViewById(R.id.confauto_botok)).setText(Database.db.getTextoDB("comun", "btn_aceptar"));
		((TextView)findViewById(R.id.inc_dlg_conf_team_plantilla_conf_menu_inicial_2_title)).setText(Database.db.getTextoDB("plantilla_conf", "menu_inicial_2_title"));
		((TextView)findViewById(R.id.inc_dlg_conf_team_plantilla_conf_menu_inicial_2_subtitle)).setText(Database.db.getTextoDB("plantilla_conf", "menu_inicial_2_subtitle"));
		((TextView)findViewById(R.id.conftm_oferta)).setText(Database.db.getTextoDB("plantilla_conf", "oficial_team_discount"));
		((TextView)findViewById(R.id.inc_dlg_conf_team_comun_coste)).setText(Database.db.getTextoDB("comun", "coste"));
		((TextView)findViewById(R.id.inc_dlg_conf_team_plantilla_conf_oficial_team_offer)).setText(Database.db.getTextoDB("plantilla_conf", "oficial_team_offer"));
		((TextView)findViewById(R.id.conftm_botok)).setText(Database.db.getTextoDB("comun", "btn_aceptar"));
		((TextView)findViewById(R.id.plusx_txt1)).setText(Database.db.getTextoDB("comun", "no_suficiente"));
		((TextView)findViewById(R.id.plusx_txt2)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView)findViewById(R.id.plusx_txt3)).setText(Database.db.getTextoDB("comun", "consigue_mas"));
		((TextView)findViewById(R.id.plusx_bot_aceptar)).setText(Database.db.getTextoDB("comun", "btn_aceptar"));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A session resumed within 30 * 1000 = 30000 ms counts as the same session, and an
		// exception from starting it is only printed, so the activity carries on.
		if (!Compatibility.debuggable) {
			FlurryAgent.setVersionName( Compatibility.getAppVersionName(this) );
			FlurryAgent.setContinueSessionMillis(30 * 1000);
			FlurryAgent.setCaptureUncaughtExceptions(true);
			try {
				FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onStop() {
		// Ends the timed event begun in onCreate and the session begun in onStart, before
		// super.onStop runs.
		if (!Compatibility.debuggable) {
			FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
			FlurryAgent.onEndSession(this);
		}
		super.onStop();
	}
	
	/**
	 * Holds the official team's players as Holder entries in list, in the order of the JSON array;
	 * getItemId gives the player's id.
	 */
	private class SeccionesAdapter extends BaseAdapter {
    	ArrayList<Holder> list = new ArrayList<Holder>();
    	public class Holder {
    		int id;
    		int id_equipo;
    		String nombre;
    		int posicion;
    	}
    	
    	Map <String, Bitmap> images = new HashMap<String, Bitmap>();
    	
    	private class ViewHolder {
    		ImageView ictm_cara;
    		ImageView ictm_camis;
    	}
    	
    	public void clear() {
    		list.clear();    		
    	}
    	
    	@Override
	    public int getCount() { 
    		return list.size();    		
    	}

    	@Override
    	public Object getItem(int pos) {
    		return list.get(pos);
    	}

    	@Override
    	public long getItemId(int pos) {
    		return list.get(pos).id;
    	}

    	public void removeItem (int pos) {
    		list.remove(pos);
    	}

    	@Override
    	public View getView(int pos, View view, ViewGroup parent) {
    		Holder h = list.get(pos);        	
    		ViewHolder vh;                	
    		// A recycled view carries its ViewHolder in its tag, so findViewById runs only when a
    		// row view is first inflated.
    		if (view == null) {
    			LayoutInflater inflate = LayoutInflater.from(context);
    			view = inflate.inflate(R.layout.item_confteam_jugador, parent, false);
    			vh = new ViewHolder();

    			vh.ictm_cara = (ImageView)view.findViewById(R.id.ictm_cara);	        	
    			vh.ictm_camis = (ImageView)view.findViewById(R.id.ictm_camis);
    			view.setTag(vh);
    		} else {
    			vh = (ViewHolder)view.getTag();
    		}  		

    		// The player id and the team id are passed as strings, with the team id used for two
    		// arguments.
    		setCaraCamisetaOnFly(vh.ictm_cara, vh.ictm_camis, false, h.posicion, h.id+"", h.id_equipo+"", h.id_equipo+"", 0);
    		return view;
    	}

    	/**
    	 * Appends to list without clearing it first. A null array adds nothing, and an error on
    	 * any item ends the loop, keeping the players added before it.
    	 */
    	public void add (JSONArray root) {
    		if (root != null) {
    			JSONObject item;    				
    			try {
    				for (int i=0;i<root.length();i++) {    					
    					item = root.getJSONObject(i);

    					Holder h = new Holder();
    					// Missing keys become 0, or "" for nombre.
    					h.id = item.optInt("id_jugador");						
    					h.id_equipo = item.optInt("id_equipo_real");
    					h.nombre = item.optString("nombre");
    					// The cast to short wraps values outside its range, e.g. 70000 becomes
    					// 70000 - 65536 = 4464.
    					h.posicion = (short)item.optInt("posicion");
    					
    					list.add(h);
    				}		        				        		
    			} catch (Exception e) {
    				e.printStackTrace();
    			}		        
    		}     		
    	}
    }
}
