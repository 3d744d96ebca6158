/*
 * Shows the user's team stats and a list of rival teams to play against, all taken from the server
 * JSON held in receivedData. actualizarDatos fills the stat views and the game selector, and
 * populateList rebuilds the inner SeccionesAdapter from the "rivales" array. Picking a game in the
 * context menu built from "array_juegos" updates current_juego, requests partidos_android.php
 * again, and the callback reruns both methods. Each row's play button compares the session energy
 * with the static energia_requiere, which actualizarDatos sets and every row shows as its cost.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*****************************************************
 * Clase que muestra la actividad de jugar por equipos
 * (JugarPartido).
 *
 *****************************************************/
public class JugarPartido extends CommonActivity {

	/*
	 * Interface de la app
	 */
	private ListView lista = null;
	
	private ImageView jp_desp_img;
	private TextView jp_desp_text;
	private TextView jp_tv_ataque;
	private TextView jp_tv_defensa;
	private TextView jp_tv_fisico;
	private TextView jp_tv_estimulos;
	private RelativeLayout jp_bot_estimulos;
	private LinearLayout jp_desplegable;
	
	/**
	 * Selected game id; 0 leaves the selector without an image in actualizarDesplegable.
	 */
	private int current_juego = 0;
	
	/**
	 * Static, so the value survives across instances and is also read by the adapter's listeners;
	 * 25 holds only until actualizarDatos overwrites it, and a missing key gives 0.
	 */
	private static int energia_requiere = 25;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.jugar_partido;
		currentHelpPage = "portada&ancla=partidos";
		// Set before super.onCreate together with the layout and help page, so all three are in
		// place when the base onCreate runs.
		currentConsejero = new String[]{Database.db.getTextoDB("consejos", "txt_partidos")};
		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + this.getLocalClassName(), true);

		actualizarTextosJugarPartido();

		jp_tv_ataque = (TextView) findViewById(R.id.jp_tv_ataque);
		jp_tv_defensa = (TextView) findViewById(R.id.jp_tv_defensa);
		jp_tv_fisico = (TextView) findViewById(R.id.jp_tv_fisico);
		
		jp_bot_estimulos = (RelativeLayout) findViewById(R.id.jp_bot_estimulos);
		jp_tv_estimulos = (TextView) findViewById(R.id.jp_tv_estimulos);

		jp_desplegable = (LinearLayout) findViewById(R.id.jp_desplegable);
		jp_desp_img = (ImageView) findViewById(R.id.jp_desp_img);
		jp_desp_text = (TextView) findViewById(R.id.jp_desp_text);
		jp_desp_img.setImageBitmap(null);
		jp_desp_text.setText("");
		
		jp_bot_estimulos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityMasEstimulos(null);
			}
		});

		jp_desplegable.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Registering only around openContextMenu makes the menu open on a plain click and
				// never on a long press.
				registerForContextMenu(v);
				openContextMenu(v);
				unregisterForContextMenu(v);
			}
		});
		
		lista = (ListView)findViewById(R.id.lista);
		lista.setAdapter( new SeccionesAdapter() );
		
		// Fills the header and list from the data the base class already holds at creation; the
		// adapter must be set first, because populateList casts lista.getAdapter().
		actualizarDatos(receivedData);
		populateList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// If a request is still running when the activity comes back, the transition overlay is
		// shown again.
		if ( connecting ) llTransicion.setVisibility(android.view.View.VISIBLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void actualizarDatos( JSONObject jso_main ){
		if ( jso_main != null ) {
			boolean otros_juegos = jso_main.optInt("otros_juegos", 0) != 0;
			
			// With no other games the selector loses its click listener, so the context menu
			// cannot be opened.
			if ( !otros_juegos ) jp_desplegable.setOnClickListener(null);
			
			current_juego = jso_main.optInt("current_juego", 0);
			
			findViewById(R.id.jp_icon_vs).setVisibility( otros_juegos ? View.VISIBLE : View.GONE );
			jp_desplegable.setVisibility( otros_juegos ? View.VISIBLE : View.GONE );
			
			actualizarDesplegable(jso_main);
			
			jp_tv_ataque.setText(jso_main.optString("media_ataque"));
			((TextView)findViewById(R.id.jp_tv_ataque_vg)).setText(jso_main.optString("vg_ataque"));
			jp_tv_defensa.setText(jso_main.optString("media_defensa"));
			((TextView)findViewById(R.id.jp_tv_defensa_vg)).setText(jso_main.optString("vg_defensa"));
			int ef = jso_main.optInt("media_ef");
			jp_tv_fisico.setText(ef + "%");
			
			jp_tv_estimulos.setText(""+jso_main.optInt("manten_ef"));
			
			// A missing key sets the shared cost to 0, which every row then displays.
			energia_requiere = jso_main.optInt("energia_requiere");
		}
		
		// Called for null data too, so the base class always runs its own update.
		super.actualizarDatos(jso_main);
	}
	
	/**
	 * Finds the "array_juegos" entry whose "juego" equals current_juego; e.g. current_juego 3 with
	 * entries for 1 and 3 shows the second entry's name and getEquipImage(3, 1). Views are cleared
	 * first, so if nothing matches they stay blank.
	 */
	protected void actualizarDesplegable( JSONObject jso_main ){
		if ( jso_main.optInt("otros_juegos", 0) != 0 ){
			JSONArray jso_juegos = jso_main.optJSONArray("array_juegos");
			if ( jso_juegos != null ) {
				jp_desp_img.setImageBitmap(null);
				jp_desp_text.setText("");
				JSONObject aux = null;
				for ( int i = 0; i < jso_juegos.length(); ++i ){
					aux = jso_juegos.optJSONObject(i);
					if ( aux != null && aux.optInt("juego") == current_juego ) {
						jp_desp_text.setText(aux.optString("nombre"));
						
						if ( current_juego > 0 ) jp_desp_img.setImageResource(getEquipImage(current_juego, 1));
						
						break;
					}
				}
			}
		}
	}

	void populateList() { 
	    // Keeps the first visible row and scroll offset so the list does not jump back to the top
	    // after refilling.
	    int pos = lista.getFirstVisiblePosition();
		int posY = lista.getScrollY();

		((SeccionesAdapter)lista.getAdapter()).clear();
	    
		if (receivedData != null) {
			JSONArray aux_array = receivedData.optJSONArray("rivales");
			
			// Rows are rebuilt from "rivales"; clear() just above keeps repeated calls from
			// duplicating entries.
			if ( aux_array != null ) ((SeccionesAdapter)lista.getAdapter()).add(aux_array);
		}
		
		lista.setSelectionFromTop(pos, posY);
        ((SeccionesAdapter)lista.getAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The item order follows the array index, so the menu lists the games as the server sent
		// them.
		JSONArray jso_juegos = receivedData.optJSONArray("array_juegos");
		if ( jso_juegos != null ){
			for ( int i = 0; i < jso_juegos.length(); ++i ){
				JSONObject aux = jso_juegos.optJSONObject(i); 
				// El id del item es el id del juego desplazado en 1000
				menu.add(Menu.NONE, aux.optInt("juego")+1000, i, aux.optString("nombre"));
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Reverses the id offset used in onCreateContextMenu; e.g. item id 1007 selects game 7.
		current_juego = item.getItemId()-1000;
		actualizarDesplegable(receivedData);
		
		// If the game-change request fails, the activity closes.
		runAfterError = new Runnable() {
	        public void run() {
	        	myFinish();
	        }
		};
	    
		// Tells the server to switch to the chosen game; the callback refreshes stats and rivals,
		// then hides the transition overlay.
		new ConnectToServerAsyncTask().execute(new Connect_Holder(
				"partidos_android.php?cambia_juego=1&este_juego="+current_juego,
				null,
				Connect_Holder.MODE_NORMAL,
				null,
				true,
				new Runnable() {
					public void run() {
						actualizarDatos(receivedData);
						populateList();
						
						closeTransicion();
					}
				}));
		
		return true;
	}
	
	private void actualizarTextosJugarPartido() {
		((TextView) findViewById(R.id.jp_desp_text))
				.setText(Database.db.getTextoDB("comun", "cualquiera"));
		((TextView) findViewById(R.id.jugar_partido_partidos_restantes))
				.setText(Database.db.getTextoDB("partidos", "restantes"));

		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto))
				.setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia))
				.setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_escudos))
				.setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_socios))
				.setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		((TextView) findViewById(R.id.mm_tv_energia_text))
				.setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_nivel))
				.setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		
		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun","atras"));
	}

	
	/**
	 *FLURRY: Inicializamos flurry en esta ruta.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getApplicationContext()));
		// configure Flurry
		FlurryAgent.setContinueSessionMillis(30000);
		// enable automatic crash reporting
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// start Flurry
		try {
			FlurryAgent.onStartSession((this.getApplicationContext()), FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *FLURRY: Terminamos la sesion.
	 */
	@Override
	protected void onStop() {
		 FlurryAgent.endTimedEvent("Activity: " + this.getLocalClassName());
         FlurryAgent.onEndSession(getApplicationContext());
         super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		((SeccionesAdapter)lista.getAdapter()).clear();
		super.onDestroy();
	}
	
	private class SeccionesAdapter extends BaseAdapter {
        /**
         * One rival team parsed from a "rivales" entry; win_percent is derived in add().
         */
        private class Holder {
            String nombre;
            int juego;
            int nivel;
            int presupuesto;
            int med_ataque;
            int med_defensa;
            int ganados;
            int empatados;
            int perdidos;
            int win_percent;
            int id;
        }

        /**
         * Caches each row's child views in the row's tag, so recycled rows skip findViewById.
         */
        private class ViewHolder {
            ImageView ijp_info;
            TextView ijp_nombre;
            ImageView ijp_equip;
            TextView ijp_tv_level;
            TextView ijp_dinero;
            TextView ijp_win;
            TextView ijp_ataque;
            TextView ijp_defensa;
            RelativeLayout ijp_bot_jugarpartido;
            TextView ijp_coste;
        }

        ArrayList<Holder> list = new ArrayList<Holder>();
        /**
         * Handed to setImageCache together with the row position and this adapter, so shield
         * images can be kept per adapter.
         */
        Map<String, Bitmap> images = new HashMap<String, Bitmap>();

        /**
         * The row position comes from the tag set in getView. E.g. with session energy "30" and a
         * cost of 25, JugarProcesando opens with the team and game ids; NO_HISTORY keeps it off
         * the back stack. Otherwise EstasCansado opens.
         */
        View.OnClickListener ocl = new View.OnClickListener() {
            public void onClick(View v) {
                if ( Integer.parseInt(Database.db.getVarSession("energia", "0")) >= energia_requiere ) {
                    Holder h = getItem((Integer)v.getTag());
                    Intent in = new Intent(context, JugarProcesando.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    in.putExtra("jugador_id", h.id);
                    in.putExtra("juego_id", h.juego);
                    myStartActivity( in );
                } else startActivity(new Intent(context, EstasCansado.class));
            }
        };

        /**
         * Opens TeamFile, loading ficha_equipo_android.php for the row's user id and game.
         */
        View.OnClickListener oclInfo = new View.OnClickListener() {
            public void onClick(View v) {
                Holder h = getItem((Integer)v.getTag());
                Intent in = new Intent(context, TeamFile.class);

                myStartActivity( in, "ficha_equipo_android.php", "id_usuario_ficha="+h.id+"&juego_rival="+h.juego );
            }
        };

        public void clear() {
            list.clear();
        }

        public int getCount() {
            return list.size();
        }

        public Holder getItem(int pos) {
            return list.get(pos);
        }

        public long getItemId(int pos) {
            return pos;
        }

        /**
         * The listeners are shared by every row, so the row is identified only by the position
         * tags, which are rewritten on each bind because recycled views carry old positions.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {
            Holder h = list.get(pos);
            ViewHolder vh = null;

            if (convertView == null) {
                LayoutInflater inflate = LayoutInflater.from(context);
                convertView = inflate.inflate(R.layout.item_jugarpartido, parent, false);
                vh = new ViewHolder();
                vh.ijp_info = (ImageView)convertView.findViewById(R.id.ijp_info);
                vh.ijp_nombre = (TextView)convertView.findViewById(R.id.ijp_nombre);
                vh.ijp_equip = (ImageView)convertView.findViewById(R.id.ijp_equip);
                vh.ijp_tv_level = (TextView)convertView.findViewById(R.id.ijp_tv_level);
                vh.ijp_dinero = (TextView)convertView.findViewById(R.id.ijp_dinero);
                vh.ijp_win = (TextView)convertView.findViewById(R.id.ijp_win);
                vh.ijp_ataque = (TextView)convertView.findViewById(R.id.ijp_ataque);
                vh.ijp_defensa = (TextView)convertView.findViewById(R.id.ijp_defensa);
                vh.ijp_bot_jugarpartido = (RelativeLayout)convertView.findViewById(R.id.ijp_bot_jugarpartido);
                vh.ijp_coste = (TextView)convertView.findViewById(R.id.ijp_coste);

                vh.ijp_info.setOnClickListener(oclInfo);
                vh.ijp_bot_jugarpartido.setOnClickListener(ocl);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            vh.ijp_bot_jugarpartido.setTag(Integer.valueOf(pos));
            vh.ijp_info.setTag(Integer.valueOf(pos));

            vh.ijp_nombre.setText(h.nombre);
            // The shield URL is the CDN prefix plus "shield_<juego>.png"; e.g. game 4 loads
            // "shield_4.png" under the cache key "shield_4".
            setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone", "")+"shield_"+h.juego+".png","shield_"+h.juego,null,vh.ijp_equip,pos,images,(SeccionesAdapter)lista.getAdapter());
            vh.ijp_tv_level.setText(Database.db.getTextoDB("comun", "nivel")+": "+h.nivel);
            vh.ijp_dinero.setText(formatearDinero(h.presupuesto));
            vh.ijp_win.setText((h.win_percent) + "%");
            vh.ijp_ataque.setText((h.med_ataque) + "");
            vh.ijp_defensa.setText((h.med_defensa) + "");
            
            vh.ijp_coste.setText(energia_requiere+"");

            return convertView;
        }

        /**
         * Appends to the current list, so callers clear first. Win rate uses integer division: 3
         * won, 1 drawn and 2 lost give 300 / 6 = 50; with no games it is set to 0 to avoid
         * dividing by zero.
         */
        public void add(JSONArray aux_array) {
            if (aux_array != null) {
                try {
                    for (int i = 0; i < aux_array.length(); ++i) {
                        JSONObject jso = (JSONObject)aux_array.get(i);

                        Holder h = new Holder();

                        h.id = jso.optInt("id");
                        h.nombre = jso.optString("nombre");
                        h.juego = jso.optInt("juego");
                        h.nivel = jso.optInt("nivel");
                        h.presupuesto = jso.optInt("presupuesto");
                        h.ganados = jso.optInt("ganados");
                        h.empatados = jso.optInt("empatados");
                        h.perdidos = jso.optInt("perdidos");
                        h.med_ataque = jso.optInt("med_ataque");
                        h.med_defensa = jso.optInt("med_defensa");

                        if (h.ganados + h.empatados + h.perdidos == 0) h.win_percent = 0;
                        else h.win_percent = h.ganados * 100 / (h.ganados + h.empatados + h.perdidos);

                        list.add(h);
                    }
                } catch (Exception e) {
                	// An entry that is not a JSONObject ends the loop, and the rows added before
                	// it remain; the trace is printed only in debuggable builds.
                	if ( Compatibility.debuggable ) e.printStackTrace();
                }
            }
        }
    }
}
