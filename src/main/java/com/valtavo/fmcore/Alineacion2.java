/*
 * Shows the squad as a list where the user picks starters, filtered by four position toggles, and
 * sends the chosen ids to the server before moving on to Alineacion3. onCreate wires the icons and
 * buttons, loads the position bonus tables through actualizarDatos, fills the adapter from the
 * four position arrays in receivedData, then refreshes the counters and header totals. The adapter
 * keeps every player in listInner and only those whose position toggle is on in list. Counts,
 * totals and the submitted ids are all computed over listInner, so hidden players still count.
 * Toggling a row's starter flag recomputes both the per-position counts and the header totals.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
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

public class Alineacion2 extends CommonActivity {
	
	/**
	 * Row idx matches position code idx+1; column 0 is the icon shown while that position is
	 * visible, column 1 while it is hidden.
	 */
	private static final int[][] iconsJugad = { 
	{ R.drawable.goalkeeper, R.drawable.goalkeeper_off },
	{ R.drawable.defense, R.drawable.defenseoff }, 
	{ R.drawable.midfielder, R.drawable.midfielderoff },
	{ R.drawable.striker, R.drawable.strikeroff } };

	/**
	 * Small per-row icon, indexed by posicion - 1 in getView.
	 */
	private static final int[] iconsPeq = { R.drawable.gk01, R.drawable.df01, R.drawable.md01, R.drawable.fw01 };
	
	/**
	 * Counter labels in the same order as ivIconJug and titularNum: goalkeepers, defenders,
	 * midfielders, forwards.
	 */
	private static final int[] jnumsId = { R.id.ali2_num_jug1, R.id.ali2_num_jug2, R.id.ali2_num_jug3, R.id.ali2_num_jug4 };
	
	private ImageView[] ivIconJug = new ImageView[4];

	/**
	 * Visibility filter per position, indexed by posicion - 1; all start on, so every position
	 * array present in receivedData is loaded in onCreate.
	 */
	private boolean[] iconState = { true, true, true, true };
	/**
	 * Starters per position, rebuilt from zero on each updateIconNumbers call.
	 */
	private int[] titularNum = new int[4];

	ListView lista = null;
	static SeccionesAdapter adapter = null;
	ImageView ivAliAyuda = null;
	TextView tvSiguiente = null;
	
	/**
	 * Bonus per position code, indexed by posicion 1..4; filled by actualizarDatos and summed once
	 * per starter in updateHeaderNumbers.
	 */
	int[] ataque_posicion = new int[5];
	int[] defensa_posicion = new int[5];
	
	/**
	 * Pipe-joined header totals handed to Alineacion3; rewritten by each updateHeaderNumbers call.
	 */
	String datosHeader = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned ahead of super.onCreate, so they are already in place when the base class setup
		// runs.
		currentLayout = R.layout.alineacion2;
		currentHelpPage = "portada&ancla=ajuste_alineacion2";
		currentConsejero = null;
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
		
		actualizarTextosAlineacion2();
		
		ivIconJug[0] = (ImageView) findViewById(R.id.ali2_iv_juggk);
		ivIconJug[1] = (ImageView) findViewById(R.id.ali2_iv_jugdf);
		ivIconJug[2] = (ImageView) findViewById(R.id.ali2_iv_jugmd);
		ivIconJug[3] = (ImageView) findViewById(R.id.ali2_iv_jugfw);
		
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int idx = (Integer)v.getTag();
				procesarPulsacionIcono(idx);
			}
		};
		
		// Each icon's tag is its index, which the shared listener passes on to
		// procesarPulsacionIcono.
		for(int i = 0 ; i < ivIconJug.length ; i++) {
			ivIconJug[i].setTag(i);
			ivIconJug[i].setOnClickListener(ocl);
		}
		
		ivAliAyuda = (ImageView) findViewById(R.id.ali2_ayuda_alineacion);
		tvSiguiente = (TextView) findViewById(R.id.ali2_bot_modificar);
		
		ivAliAyuda.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myStartActivity(Alineacion2Dlg.class);
			}
		});
		
		tvSiguiente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Builds a bracketed id list from all loaded starters, visible or not; e.g.
				// starters 12 and 40 give "[12,40," before the last character is cut.
				String tit = "[";
				int size = adapter.getCountInner();
				for(int i = 0 ; i < size ; i++) {
					SeccionesAdapter.Holder h = adapter.getItemInner(i);
					if(h.titular) tit+=h.id_jugador+",";
				}
				
				// Drops the trailing comma and closes the bracket, so "[12,40," becomes "[12,40]".
				tit = tit.substring(0, tit.length()-1)+"]";
				
				// The Runnable reads lastReceivedData: a true exito opens Alineacion3 with the
				// header string, anything else clears the reply and hides the loading overlay.
				new ConnectToServerAsyncTask().execute(
						new Connect_Holder("alineacion_mod2_android.php", "titulares="+tit, Connect_Holder.MODE_ACTIVITY, null, new Runnable() {
							@Override
							public void run() {
								if(lastReceivedData.optBoolean("exito")) {
									Intent intent = new Intent(context, Alineacion3.class);
									intent.putExtra("datosHeader", datosHeader);
									myStartActivity(intent);
								} else {
									lastReceivedData = null;
									//LOADING OFF
									llTransicion.setVisibility(View.GONE);
									llTransicion.clearAnimation();
								}
							}
						}));
			}
		});
		
		lista = (ListView) findViewById(R.id.lista);
		adapter = new SeccionesAdapter();
		lista.setAdapter(adapter);
		
		// Bonus tables are loaded first so the header totals computed below can use them.
		actualizarDatos(receivedData);
		populateList();
		
		// Order matches iconState and position codes 1..4; a missing key or a hidden position adds
		// nothing.
		String[] tipos = { "porteros", "defensas", "medios", "delanteros" }; 
		for(int i = 0 ; i < iconState.length ; i++) {
			if(!receivedData.isNull(tipos[i]) && iconState[i]) adapter.add(receivedData.optJSONArray(tipos[i]));
		}
		
		updateIconNumbers();
		updateHeaderNumbers();
	}

	@Override
	protected void actualizarDatos(JSONObject data) {
		JSONObject ataque = data.optJSONObject("ataque_posicion");
		JSONObject defens = data.optJSONObject("defensa_posicion");

		// Keys "1" to "4", one per position code. Index 0 stays at 0.
		for (int i = 1; i < 5; i++) {
			// optInt gives 0 for a missing key, so an absent position bonus adds nothing to the
			// totals.
			ataque_posicion[i] = ataque.optInt(""+i);
			defensa_posicion[i] = defens.optInt(""+i);
		}

		super.actualizarDatos(data);
	}
	
	/**
	 * Flips one position's visibility, swaps its icon between columns 0 and 1, and rebuilds the
	 * visible list; starter flags and header totals stay as they are.
	 */
	void procesarPulsacionIcono(int idx) {
		iconState[idx] = !iconState[idx];
		ivIconJug[idx].setImageResource(iconsJugad[idx][iconState[idx] ? 0 : 1]);
		populateList();
	}
	
	private void populateList() {
		// Saves the first visible row and its offset so the rebuilt list does not jump back to the
		// top.
		int pos = lista.getFirstVisiblePosition();
		int posY = lista.getScrollY();
		adapter.updateList();
		lista.setSelectionFromTop(pos, posY);
		adapter.notifyDataSetChanged();
		updateIconNumbers();
	}
	
	/**
	 * Counts starters in listInner by posicion - 1; e.g. starters at positions 1, 2, 2 and 4 show
	 * x1, x2, x0, x1.
	 */
	private void updateIconNumbers() {
		int num = adapter.getCountInner();
		titularNum[0] = titularNum[1] = titularNum[2] = titularNum[3] = 0;
		for(int i = 0 ; i < num ; i++) {
			SeccionesAdapter.Holder h = adapter.getItemInner(i);
			if(h.titular) titularNum[h.posicion - 1]++;
		}
		
		for(int i = 0 ; i < jnumsId.length ; i++) {
			TextView tvnum = (TextView) findViewById(jnumsId[i]);
			tvnum.setText("x"+titularNum[i]);
		}
	}
	
	/**
	 * Sums attack and defence of the starters plus their per-position bonuses, and averages
	 * fitness with integer division; e.g. two starters with ef 90 and 75 give 165 / 2 = 82%.
	 */
	private void updateHeaderNumbers() {
		int ataque = 0;
		int ataquevg = 0;
		
		int defensa = 0;
		int defensavg = 0;
		
		int fisico = 0;
		
		int count = 0;
		
		for(int i = 0 ; i < adapter.getCountInner() ; i++) {
			SeccionesAdapter.Holder h = adapter.getItemInner(i);
			if(h.titular) {
				ataque += h.ataque;
				defensa += h.defensa;
				ataquevg += ataque_posicion[h.posicion];
				defensavg += defensa_posicion[h.posicion];
				fisico += h.ef;
				count++;
			}
		}
		
		// average fitness of the selected starters
		if (count > 0) fisico = fisico / count;
		
		TextView tvAtaque = (TextView) findViewById(R.id.ali_tv_media_attack);
		tvAtaque.setText(""+ataque);
		tvAtaque = (TextView) findViewById(R.id.ali_tv_media_attack_suma);
		tvAtaque.setText("(+"+ataquevg+")");
		
		TextView tvDef = (TextView) findViewById(R.id.ali_tv_media_defense);
		tvDef.setText(""+defensa);
		tvDef = (TextView) findViewById(R.id.ali_tv_media_defense_suma);
		tvDef.setText("(+"+defensavg+")");
		
		TextView tvEf = (TextView) findViewById(R.id.ali_tv_media_fisico);
		tvEf.setText(""+fisico+"%");
		
		// Format is attack|attack bonus|defence|defence bonus|fitness, e.g. 150|6|120|4|82.
		datosHeader = ""+ataque+"|"+ataquevg+"|"+defensa+"|"+defensavg+"|"+fisico;
	}
	
	/**
	 * Fills fixed labels with localized text looked up in Database by section and key.
	 */
	private void actualizarTextosAlineacion2() {
		((TextView) findViewById(R.id.alineacion2_alineacion_selec_11titular)).setText(Database.db.getTextoDB("alineacion", "selec_11titular"));
		((TextView) findViewById(R.id.ali2_bot_modificar)).setText(Database.db.getTextoDB("alineacion", "sig_paso"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		((TextView) findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		((TextView) findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
	}
	
	
	/**
	 * list is the filtered set the ListView shows; listInner keeps every loaded player in the
	 * order add was called.
	 */
	private class SeccionesAdapter extends BaseAdapter {
		ArrayList<Holder> list = new ArrayList<Holder>();
		ArrayList<Holder> listInner = new ArrayList<Holder>();
		/**
		 * Bitmap cache passed to setCaraCamiseta on every bind.
		 */
		Map<String, Bitmap> images = new HashMap<String, Bitmap>();
		
		/**
		 * The tag holds the row's index in list, so getItem finds the right Holder even while some
		 * positions are hidden; the Holder is shared with listInner, so counts see the change.
		 */
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = (Integer)v.getTag();
				Holder h = getItem(pos);
				h.titular = !h.titular;
				updateIconNumbers();
				updateHeaderNumbers();
				notifyDataSetChanged();
			}
		};
		/**
		 * Read once, when the adapter is constructed.
		 */
		String id_equipo = Database.db.getVarSession("config_equipo_master");

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Holder getItem(int pos) {
			return list.get(pos);
		}
		
		public int getCountInner() {
			return listInner.size();
		}

		public Holder getItemInner(int pos) {
			return listInner.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Holder h = list.get(pos);
			ViewHolder vh = null;
			
			if (view == null) {
				LayoutInflater inflate = LayoutInflater.from(context);
				view = inflate.inflate(R.layout.item_alineacion2, parent, false);
				vh = new ViewHolder();
				vh.iali2_cara = (ImageView) view.findViewById(R.id.iali2_cara);
				vh.iali2_camis = (ImageView) view.findViewById(R.id.iali2_camis);
				vh.iali2_icon = (ImageView) view.findViewById(R.id.iali2_icon);
				vh.iali2_nombre = (TextView) view.findViewById(R.id.iali2_nombre);
				vh.iali2_equipo = (TextView) view.findViewById(R.id.iali2_equipo);
				vh.iali2_ataque = (TextView) view.findViewById(R.id.iali2_ataque);
				vh.iali2_defensa = (TextView) view.findViewById(R.id.iali2_defensa);
				vh.iali2_fisico = (TextView) view.findViewById(R.id.iali2_fisico);
				vh.iali2_check = (ImageView) view.findViewById(R.id.iali2_check);
				vh.iali2_bg = (FrameLayout) view.findViewById(R.id.iali2_bg);
				vh.iali2_bg.setOnClickListener(ocl);
				
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			
			// Reset on every bind because a recycled view still carries the position of its
			// previous row.
			vh.iali2_bg.setTag(pos);
			
			setCaraCamiseta(images, vh.iali2_cara, vh.iali2_camis, h.posicion, ""+h.id_jugador, id_equipo, ""+h.id_equipo_real);
			vh.iali2_icon.setImageResource(iconsPeq[h.posicion - 1]);
			vh.iali2_nombre.setText(h.nombre);
			vh.iali2_equipo.setText(h.equipo);
			vh.iali2_check.setImageResource(h.titular ? R.drawable.botsel_buttonticok : R.drawable.botsel_buttontic);
			vh.iali2_ataque.setText(""+h.ataque);
			vh.iali2_defensa.setText(""+h.defensa);
			vh.iali2_fisico.setText(""+h.ef+"%");
			

			return view;
		}
		
		private class ViewHolder {
			ImageView iali2_cara;
			ImageView iali2_camis;
			ImageView iali2_icon;
			TextView iali2_nombre;
			TextView iali2_equipo;
			TextView iali2_ataque;
			TextView iali2_defensa;
			TextView iali2_fisico;
			ImageView iali2_check;
			FrameLayout iali2_bg;
		}
		
		/**
		 * One player; titular is the only field changed after loading.
		 */
		private class Holder {
			int id_jugador;
			int id_equipo_real;
			int posicion;
			int ef, limite_inf, limite_sup;
			int ataque, defensa;
			String nombre, equipo;
			boolean titular;
		}
		
		/**
		 * Appends each object of the array to listInner, then rebuilds list; a null array is
		 * ignored, and if an element fails partway the earlier ones stay added.
		 */
		public void add(JSONArray root) {
			if(root != null) {
				try {
					for(int i = 0 ; i < root.length() ; i++) {
						JSONObject item = (JSONObject) root.get(i);
						Holder h = new Holder();
						h.id_jugador = item.optInt("id_jugador");
						h.id_equipo_real = item.optInt("id_equipo_real");
						h.nombre = item.optString("nombre");
						h.equipo = item.optString("equipo_real");
						h.posicion = item.optInt("posicion");
						h.ef = item.optInt("ef");
						h.limite_inf = item.optInt("limite_inf");
						h.limite_sup = item.optInt("limite_sup");
						h.ataque = item.optInt("ataque");
						h.defensa = item.optInt("defensa");
						// Only a value of 1 marks a starter; a missing or any other value means
						// not selected.
						h.titular = item.optInt("titular") == 1;
						listInner.add(h);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				updateList();
			}
		}
		
		/**
		 * Keeps listInner order and drops players whose position toggle is off.
		 */
		private void updateList() {
			list.clear();
			for(int i = 0 ; i < listInner.size() ; i++) {
				Holder h = listInner.get(i);
				if(iconState[h.posicion-1]) list.add(h);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30 * 1000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
	    try {
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onStop() {
		// Closes the timed event opened in onCreate before ending the session.
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
