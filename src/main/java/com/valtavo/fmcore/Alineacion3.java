/*
 * Shows the player's substitutes as a reorderable list and sends the chosen order to the game
 * server. A pipe-separated header string arrives as an intent extra, survives recreation through
 * the saved state, and fills the stat labels at the top. The bench rows come from the inherited
 * receivedData under the "suplentes" key; populateList loads them into SeccionesAdapter. The up
 * and down arrows on each row swap neighbouring entries in the adapter's list. The save button
 * posts the ids in their current list order and, on success, returns to Alineacion with the rows
 * above it cleared.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

public class Alineacion3 extends CommonActivity {
	public static final String PARAM_DATOSHEADER = "datosHeader";
//-----------------------------------------------------------------------------	
	public void onCreate(Bundle savedInstanceState) {
		// These three fields are assigned before super.onCreate because the later findViewById
		// calls need a content view, and this method never sets one itself.
		currentLayout = R.layout.alineacion3;
		currentHelpPage = "portada&ancla=ajuste_alineacion3";
		currentConsejero = null;
		
		super.onCreate(savedInstanceState);
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + this.getLocalClassName(), true);
		
		actualizarTextosAlineacion3();							

		// A saved state is read in preference to the intent extras, so the header survives
		// recreation through onSaveInstanceState.
		Bundle extras = savedInstanceState;
		if(extras == null) extras = getIntent().getExtras();
		if(extras != null) datosHeader = extras.getString(PARAM_DATOSHEADER);
		
		//Actualizar datos header
		if(datosHeader != null){
			// split takes a regex, hence the escaped pipe; the string needs at least five fields,
			// e.g. "72|3|65|1|90" shows 72, (+3), 65, (+1) and 90%, and fewer fields throw
			// ArrayIndexOutOfBoundsException.
			String[] valores = datosHeader.split("\\|");
						
			((TextView) findViewById(R.id.ali_tv_media_attack)).setText(valores[0]);
			((TextView) findViewById(R.id.ali_tv_media_attack_suma)).setText("(+"+valores[1]+")");
			((TextView) findViewById(R.id.ali_tv_media_defense)).setText(valores[2]);
			((TextView) findViewById(R.id.ali_tv_media_defense_suma)).setText("(+"+valores[3]+")");
			((TextView) findViewById(R.id.ali_tv_media_fisico)).setText(valores[4]+"%");
		}

		findViewById(R.id.ali3_bot_modificar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Builds the list in the on-screen order, e.g. ids 12, 34, 56 give "[12,34,56,",
				// and the trailing comma is then replaced by "]".
				String sup = "[";
				int n = adapter.getCount();
				SeccionesAdapter.Holder h;
				
				for(int i = 0;i < n;i++) {
					h = adapter.getItem(i);
					sup += h.id_jugador + ",";
				}
				sup = sup.substring(0,sup.length()-1) + "]";
				// The Runnable reads lastReceivedData, so it is the step that decides the outcome
				// once the server's reply is available.
				new ConnectToServerAsyncTask().execute(new Connect_Holder("alineacion_mod_android.php", "suplentes="+sup, Connect_Holder.MODE_ACTIVITY, null, true, new Runnable() {
					
					@Override
					public void run() {
						//Lo ha modificado correctamente, recargamos la alineación
						if (lastReceivedData.optInt("error") == 0) {
							Intent intent = new Intent(context, Alineacion.class);
							// CLEAR_TOP returns to an existing Alineacion instead of stacking a
							// new one, and finish removes this screen as well.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        			intent.putExtra("showServerDialog", false);
							startActivity(intent);
							finish();
							Compatibility.Activity_overridePendingTransition(me, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
						} 
						else
						{
							// On failure the reply is dropped and the transition overlay hidden,
							// which leaves the list editable so the user can try again.
							lastReceivedData = null;
							llTransicion.setVisibility(View.GONE);
							llTransicion.clearAnimation();
						}
							
					}
				}));
			}
		});

		// The adapter must exist before populateList runs, because populateList clears and refills
		// it.
		lista = (ListView) findViewById(R.id.lista);
		adapter = new SeccionesAdapter();
		lista.setAdapter(adapter);

		actualizarDatos(receivedData);
		populateList();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back by onCreate through its savedInstanceState branch.
		outState.putString(PARAM_DATOSHEADER, datosHeader);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void actualizarDatos(JSONObject json) {
		super.actualizarDatos(json);
	}
	
	/**
	 * Static, so it is shared by every instance of this activity, and each onCreate replaces it
	 * with a fresh adapter.
	 */
	static SeccionesAdapter adapter = null;
	ListView lista = null;
	String datosHeader = null;
		
//-----------------------------------------------------
	private class ViewHolder {
		ImageView iali3_arrowu;
		ImageView iali3_arrowd;
		ImageView iali3_cara;
		ImageView iali3_camis;
		ImageView iali3_icon;
		ImageView iali3_alineacion;
		TextView iali3_nombre;
		TextView iali3_equipo;
		TextView iali3_ataque;
		TextView iali3_defensa;
		TextView iali3_fisico;
	}

//-----------------------------------------------------------------------------	
	/**
	 * Componente secciones adapter
	 */
	private class SeccionesAdapter extends BaseAdapter {
		/**
		 * One bench player, filled by add from the JSON keys of the same names; equipo comes from
		 * "equipo_real" and ef is displayed as a percentage.
		 */
		private class Holder {
			int id_jugador, id_equipo_real, posicion, ef, limite_inf, limite_sup,ataque,defensa;
			String nombre, equipo;
		}

		ArrayList<Holder> list = new ArrayList<Holder>();
		/**
		 * Handed to setCaraCamiseta on every bind.
		 */
		Map<String, Bitmap> images = new HashMap<String, Bitmap>();
		
//-----------------------------------------------------------------------------	
		View.OnClickListener ocl_down = new android.view.View.OnClickListener() {
			public void onClick(View view) {
				// The row index comes from the tag set in getView; e.g. pressing down on row 2 of
				// 5 swaps rows 2 and 3, and the last row does nothing.
				int pos = (Integer)view.getTag();
				View v = (View)view.getParent();
				if(pos != list.size()-1) {
					Holder h = getItem(pos), haux = getItem(pos + 1);
					list.set(pos     ,haux);
					list.set(pos + 1,h);
					notifyDataSetChanged();
				}
			}
		};
//-----------------------------------------------------------------------------	
		View.OnClickListener ocl_up = new android.view.View.OnClickListener() {
			public void onClick(View view) {
				int pos = (Integer)view.getTag();
				View v = (View)view.getParent();
				// Mirror of ocl_down: row 0 cannot move up, and any other row swaps with the row
				// above it.
				if(pos != 0) {
					Holder h = getItem(pos), haux = getItem(pos - 1);
					list.set(pos     ,haux);
					list.set(pos - 1,h);
					notifyDataSetChanged();
				}
			}
		};		

		/**
		 * Read once, when the adapter is constructed, and then passed to setCaraCamiseta for every
		 * row.
		 */
		String id_equipo = Database.db.getVarSession("config_equipo_master");

//-----------------------------------------------------------------------------	
		public void clear() {
			list.clear();
		}

//-----------------------------------------------------------------------------	
		public int getCount() {
			return list.size();
		}

//-----------------------------------------------------------------------------	
		public Holder getItem(int position) {
			return list.get(position);
		}
		
//-----------------------------------------------------------------------------	
		public long getItemId(int position) {
			// Ids equal positions, so they follow the rows whenever two entries are swapped.
			return position;
		}

//-----------------------------------------------------------------------------	
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder h = list.get(position);
			ViewHolder holder;
			// A row is inflated only when no recycled view is offered; the arrow listeners are
			// attached just once because they read the position from the tag at click time.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.item_alineacion3, parent, false);
				holder = new ViewHolder();
				holder.iali3_arrowu = (ImageView) convertView.findViewById(R.id.iali3_arrowup);
				holder.iali3_arrowd = (ImageView) convertView.findViewById(R.id.iali3_arrowdown);
				holder.iali3_cara = (ImageView) convertView.findViewById(R.id.iali3_cara);
				holder.iali3_camis = (ImageView) convertView.findViewById(R.id.iali3_camis);
				holder.iali3_icon = (ImageView) convertView.findViewById(R.id.iali3_posicion);
				holder.iali3_alineacion = (ImageView) convertView.findViewById(R.id.iali3_alineacion);
				holder.iali3_nombre = (TextView) convertView.findViewById(R.id.iali3_nombre);
				holder.iali3_equipo = (TextView) convertView.findViewById(R.id.iali3_equipo);
				holder.iali3_ataque = (TextView) convertView.findViewById(R.id.iali3_ataque);
				holder.iali3_defensa = (TextView) convertView.findViewById(R.id.iali3_defensa);
				holder.iali3_fisico = (TextView) convertView.findViewById(R.id.iali3_fisico);
				holder.iali3_arrowu.setOnClickListener(ocl_up);
				holder.iali3_arrowd.setOnClickListener(ocl_down);
				
				convertView.setTag(holder);
			}
			holder = (ViewHolder) convertView.getTag();
			// Tags are refreshed on every bind because a recycled view may now show a different
			// position.
			holder.iali3_arrowu.setTag(position);
			holder.iali3_arrowd.setTag(position);
			// The first row hides its up arrow and the last row hides its down arrow; a one-row
			// list hides both.
			holder.iali3_arrowu.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
			holder.iali3_arrowd.setVisibility(position == list.size()-1 ? View.INVISIBLE : View.VISIBLE);
			// The arrows' words stand beside them in their frame: a hidden arrow hides its word too.
			((View) holder.iali3_arrowu.getParent()).setVisibility(holder.iali3_arrowu.getVisibility());
			((View) holder.iali3_arrowd.getParent()).setVisibility(holder.iali3_arrowd.getVisibility());

			// Only positions 0 to 5, six rows, show the lineupbench image; later rows have it
			// cleared because a recycled view may still carry the image.
			if(position > 5) holder.iali3_alineacion.setImageBitmap(null);
			else holder.iali3_alineacion.setImageResource(R.drawable.lineupbench);
			
			setCaraCamiseta(images,holder.iali3_cara,holder.iali3_camis,h.posicion,""+h.id_jugador,id_equipo,""+h.id_equipo_real);
			
			// posicion is 1-based: 3 picks index 2, md01; a value of 0 or above 4 throws
			// ArrayIndexOutOfBoundsException.
			holder.iali3_icon.setImageResource(iconsPeq[h.posicion-1]);
			holder.iali3_nombre.setText(h.nombre);
			holder.iali3_equipo.setText(h.equipo);
			holder.iali3_ataque.setText(""+h.ataque);
			holder.iali3_defensa.setText(""+h.defensa);
			holder.iali3_fisico.setText(h.ef+"%");
			
			return convertView;
		}
		
//-----------------------------------------------------------------------------	
		public void add(JSONArray root) {
			Holder h;
			JSONObject jo;
			
			if (root != null) {
				try {
					for (int i = 0; i < root.length(); i++) {
						jo = (JSONObject) root.get(i);
						h = new Holder();
						h.id_jugador = jo.optInt("id_jugador");
						h.id_equipo_real = jo.optInt("id_equipo_real");
						h.nombre = jo.optString("nombre");
						h.equipo = jo.optString("equipo_real");
						h.posicion = jo.optInt("posicion");
						h.ef = jo.optInt("ef");
						h.limite_inf = jo.optInt("limite_inf");
						h.limite_sup = jo.optInt("limite_sup");
						h.ataque = jo.optInt("ataque");
						h.defensa = jo.optInt("defensa");
						list.add(h);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
//-----------------------------------------------------------------------------
	private static final int[] iconsPeq = new int[] {
			R.drawable.gk01, R.drawable.df01, R.drawable.md01, R.drawable.fw01
	};
	
        	
//-----------------------------------------------------------------------------
	private void populateList() {
		// Only one key is read, but the loop accepts more key names, each of them appended in
		// turn.
		String[] tipos = new String[] {"suplentes"};

		// Obtener primer item visible antes de borrar y truco para que mire a
		// ver si está a tope para ponersela igual despues
		int pos = lista.getFirstVisiblePosition();
		int posY = lista.getScrollY();

		// isNull skips a key that is absent or JSON null, which leaves the list empty.
		adapter.clear();
		for (int i = 0; i < tipos.length; i++) {
			if (!receivedData.isNull(tipos[i])) {
				adapter.add(receivedData.optJSONArray(tipos[i]));
			}
		}

		// Restores the position captured before the refill, so saving and reloading does not jump
		// back to the top.
		lista.setSelectionFromTop(pos, posY);
		adapter.notifyDataSetChanged();
	}
		

//-----------------------------------------------------------------------------
	private void actualizarTextosAlineacion3() {
		((TextView) findViewById(R.id.alineacion3_alineacion_selec_banquillo)).setText(Database.db.getTextoDB("alineacion", "selec_banquillo"));
		((TextView) findViewById(R.id.ali3_bot_modificar)).setText(Database.db.getTextoDB("alineacion", "guarda_aline"));
		
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		
		((TextView) findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));

		((TextView) findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The session opened here is closed in onStop, so each start is matched by an end.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		// Ends the timed event begun in onCreate with the same name string.
		FlurryAgent.endTimedEvent("Activity: " + this.getLocalClassName()); 
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
