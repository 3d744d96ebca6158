/*
 * Shows the player squad as a list grouped into four position groups, read from the "plantilla"
 * object of receivedData, with four icons that toggle which groups are listed. onCreate wires the
 * icons, adds a header row and creates the adapter, then calls actualizarDatos and populateList.
 * populateList rebuilds every row from receivedData whenever a filter is toggled or a new intent
 * arrives, and updates the per-group counts and the total counter. The public static pair
 * sIdJugadorEntrenado/sEFJugadorEntrenado carries a pending new ef value for one player, which
 * actualizarDatos applies once and then resets. Tapping a row opens that player's detail screen.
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

public class Plantilla extends CommonActivity {

	/**
	 * Row icons chosen in getView by posicion - 1, so posicion 1 picks the first entry; the order
	 * follows tipos in populateList.
	 */
	private static final int[] iconsPeq = {
			R.drawable.gk01, 
			R.drawable.df01, 
			R.drawable.md01, 
			R.drawable.fw01 };
	/**
	 * Count labels, one per group, indexed like tipos, iconState and ivIconJug.
	 */
	private static final int[] jnumsId = {
		R.id.plan_num_jug1,
		R.id.plan_num_jug2,
		R.id.plan_num_jug3,
		R.id.plan_num_jug4 };

	/**
	 * For each group, [0] is the image while the group is listed and [1] while it is hidden.
	 */
	private int[][] iconsJugad = {
			{R.drawable.goalkeeper, R.drawable.goalkeeper_off },
			{R.drawable.defense, R.drawable.defenseoff },
			{R.drawable.midfielder, R.drawable.midfielderoff },
			{R.drawable.striker, R.drawable.strikeroff },
	};
	/**
	 * Group filter; all start true, so every group is listed at first.
	 */
	boolean[] iconState = { true, true, true, true };
	ImageView ivIconJug[] = new ImageView[4];
	/**
	 * Static, so actualizarDatos and the row click listener reach the current adapter through this
	 * field.
	 */
	static SeccionesAdapter adapter = null;
	ListView lista = null;
	TextView tvContador = null;
	
	/**
	 * -1 means no pending value; any other id is matched against the list by actualizarDatos.
	 */
	public static int sIdJugadorEntrenado = -1, sEFJugadorEntrenado = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		currentLayout = R.layout.plantilla;
		currentHelpPage = "portada&ancla=plantilla";
		currentConsejero = new String[] { Database.db.getTextoDB("consejos", "txt_plantilla") };
		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
		
		// Textos localizados
		actualizarTextosPlantilla();
		
		// Buscamos los iconos para poder identificarlos
		ivIconJug[0] = (ImageView) findViewById(R.id.plan_iv_juggk);
		ivIconJug[1] = (ImageView) findViewById(R.id.plan_iv_jugdf);
		ivIconJug[2] = (ImageView) findViewById(R.id.plan_iv_jugmd);
		ivIconJug[3] = (ImageView) findViewById(R.id.plan_iv_jugfw);
		// One listener serves all four icons; the tag set in the loop below (0..3) tells
		// procesarPulsacionIcono which group was tapped.
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				procesarPulsacionIcono ((Integer) v.getTag());
			}
		};
		for(int i=0;i<ivIconJug.length;i++) {
			ivIconJug[i].setTag(i);
			ivIconJug[i].setOnClickListener(ocl);
		}
		
		// Buscamos los textos para poder actualizarlos
		tvContador = (TextView) findViewById(R.id.plan_tv_contador);
		
		// Buscamos la lista y le ponemos el texto de cabecera
		lista = (ListView) findViewById(R.id.lista);
		LayoutInflater inflate = LayoutInflater.from(context);
		// The header is added before setAdapter, which older Android versions require; it also
		// counts as list position 0.
		lista.addHeaderView(inflate.inflate(R.layout.item_plantilla_head, lista, false));
		
		
		// Creamos e instanciamos el adaptador de plantilla
		adapter = new SeccionesAdapter();
		lista.setAdapter(adapter);
		
		// Procesamos los datos y poblamos
		actualizarDatos(receivedData);
		// actualizarDatos runs first so a pending ef value is handled before the rows are built.
		populateList();
		
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// A newer payload, when present, replaces receivedData before the list is rebuilt.
		if ( lastReceivedData != null)
		{
			receivedData = lastReceivedData;
		}
		
		actualizarDatos(receivedData);
		populateList();
		
		// optString gives an empty string for a missing key, so the dialog only appears for a
		// non-empty error text.
		String txt = receivedData.optString("error_txt");
		if (txt!= null && !txt.equals("")) {
			showDialog(txt);
		}
		
		super.onNewIntent(intent);
	}
	
	@Override 
	protected void onResume() {
		// Re-checks the pending trained-player value each time the screen comes back to the front.
		actualizarDatos(receivedData);
		super.onResume();
	}
	

	/**
	 * Example: with sIdJugadorEntrenado 57 and sEFJugadorEntrenado 80, the row with id 57 gets ef
	 * 80 and shows "80%". Both fields are reset to -1 whether or not the player was found, so the
	 * value is used at most once.
	 */
	@Override
	protected void actualizarDatos(JSONObject data) {
		if(sIdJugadorEntrenado != -1) {
			int pos = adapter.getPosById(sIdJugadorEntrenado);
			if(pos >= 0) {
				SeccionesAdapter.Holder h = adapter.getItem(pos);
				h.ef = sEFJugadorEntrenado;
				adapter.notifyDataSetChanged();
			}
			sIdJugadorEntrenado = sEFJugadorEntrenado = -1;
		}
		super.actualizarDatos(data);
	}
	
	void procesarPulsacionIcono(int idx) {
		iconState[idx] = !iconState[idx];
		// Example: tapping index 1 while listed sets iconState[1] to false, shows iconsJugad[1][1]
		// and rebuilds the list without that group.
		ivIconJug[idx].setImageResource(iconsJugad[idx][iconState[idx] ? 0 : 1]);
		populateList();
	}
	
	/**
	 * Clears the adapter and refills it group by group. Each count label shows "x" plus the group
	 * size, but only groups whose iconState is true are added as rows, while total counts every
	 * group. Example: sizes 2, 6, 5, 3 with group 1 hidden give 10 rows and a counter of "16/max",
	 * where max is the session value max_jug_plantilla (0 if unset).
	 */
	void populateList() {
		JSONObject data = receivedData.optJSONObject("plantilla");
		String tipos[] = { "porteros", "defensas", "medios", "delanteros" };

		// Position and offset are saved before clearing and restored after refilling so the list
		// stays near where it was.
		int pos = lista.getFirstVisiblePosition();
		int posY = lista.getScrollY();
		
		adapter.clear();
		int total = 0;
		if (data != null) {
			JSONArray array;
			for(int i=0;i<iconState.length;i++) {
				TextView tvTemp = (TextView) findViewById(jnumsId[i]);
				// isNull is true for both a missing key and a JSON null; such a group shows "0"
				// and adds no rows.
				if (! data.isNull(tipos[i])) {
					array = data.optJSONArray(tipos[i]);
					tvTemp.setText("x" + array.length());
					if (iconState[i])
						adapter.add(array, i);
					total += array.length();
				}
				else {
					tvTemp.setText("0");
				}
			}
		}
		
		lista.setSelectionFromTop(pos, posY);
		adapter.notifyDataSetChanged();
		tvContador.setText(total + "/" + Database.db.getVarSessionInt("max_jug_plantilla", 0));
	}
	

	/**
	 * Holds one Holder per listed player in group order; images is passed to setCaraCamiseta with
	 * every row bound.
	 */
	private class SeccionesAdapter extends BaseAdapter {
		ArrayList<Holder> list = new ArrayList<Holder>();
		Map<String,Bitmap> images = new HashMap<String, Bitmap>();
		
		public void clear() {
			list.clear();
		}

		@Override
		public int getCount() { return list.size(); }
		@Override
		public Holder getItem(int pos) {
			return list.get(pos);
		}
		
		@Override
		public long getItemId(int pos) {
			return list.get(pos).id_jugador;
		}
		
		/**
		 * Linear search returning the first row with that id, or -1 if none matches.
		 */
		public int getPosById(int id) {
			int ret = -1;
			
			for (int i = 0; i < list.size(); i++) {
				if(list.get(i).id_jugador == id) {
					ret = i;
					break;
				}
			}
			
			return ret;
		}

		/**
		 * The tag on the row background is its list position, set in getView; it is mapped to the
		 * player id and sent as "ident=<id>" to the detail request.
		 */
		View.OnClickListener oclJug = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = adapter.getItem((Integer) v.getTag()).id_jugador;
				myStartActivity (FichaJugador.class, "plantilla_ficha_jug_android.php", "ident="+id);
			}
		};

		/**
		 * Read once, when the adapter is created.
		 */
		String id_equipo = Database.db.getVarSession("config_equipo_master");
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Holder h = list.get(pos);
			ViewHolder vh;
			// Child views are looked up and the click listener attached only when a new row view
			// is inflated; recycled views reuse the stored ViewHolder.
			if (view == null) {
				LayoutInflater inflate = LayoutInflater.from(context);
				view = inflate.inflate(R.layout.item_plantilla, parent, false);
				vh = new ViewHolder();
				vh.ipln_icon			= (ImageView) view.findViewById(R.id.ipln_icon);
				vh.ipln_nombre		= (TextView) view.findViewById(R.id.ipln_nombre);
				vh.ipln_equipo	= (TextView) view.findViewById(R.id.ipln_equipo);
				vh.ipln_cara			= (ImageView) view.findViewById(R.id.ipln_cara);
				vh.ipln_camis			= (ImageView) view.findViewById(R.id.ipln_camis);
				vh.ipln_alineacion	= (ImageView) view.findViewById(R.id.ipln_alineacion);
				vh.ipln_ataque	= (TextView) view.findViewById(R.id.ipln_ataque);
				vh.ipln_defensa	= (TextView) view.findViewById(R.id.ipln_defensa);
				vh.ipln_actualizado	= (TextView) view.findViewById(R.id.ipln_actualizado);
				vh.ipln_efisico	= (TextView) view.findViewById(R.id.ipln_efisico);
				vh.ipln_bg			= (RelativeLayout) view.findViewById(R.id.ipln_bg);
				vh.ipln_bg.setOnClickListener(oclJug);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			
			// Set on every bind because a recycled view can now show a different position.
			vh.ipln_bg.setTag(pos);
			
			// Expects posicion between 1 and 4.
			vh.ipln_icon.setImageResource(iconsPeq[h.posicion-1]);
			vh.ipln_nombre.setText(h.nombre);
			vh.ipln_equipo.setText(h.equipo_real);
			setCaraCamiseta (images, vh.ipln_cara, vh.ipln_camis, h.posicion, ""+h.id_jugador, id_equipo, ""+h.id_equipo_real);
			// Cleared first so a recycled row drops the previous player's marker; if both flags
			// are set, the bench image wins because it is set last.
			vh.ipln_alineacion.setImageBitmap(null);
			if(h.titular) {
				vh.ipln_alineacion.setImageResource(R.drawable.lineuplineup);
			}
			if(h.suplente) {
				vh.ipln_alineacion.setImageResource(R.drawable.lineupbench);
			}
			
			vh.ipln_ataque.setText(""+h.ataque);
			vh.ipln_defensa.setText(""+h.defensa);
			vh.ipln_actualizado.setText(h.fecha_act);
			vh.ipln_efisico.setText(h.ef+"%");
			
			return view;
		}

		/**
		 * opt* calls give 0 or an empty string for missing fields. An element that is not a JSON
		 * object throws on the cast; the exception is printed, and rows added before it stay in
		 * the list.
		 */
		public void add(JSONArray root, int type) {
			if (root != null) {
				try {
					JSONObject item;
					Holder h;
					for(int i=0;i<root.length();i++) {
						item = (JSONObject) root.get(i);
						h = new Holder();
						h.id_jugador 		= item.optInt("id_jugador");
						h.id_equipo_real	= item.optInt("id_equipo_real");
						h.nombre			= item.optString("nombre");
						h.equipo_real		= item.optString("equipo_real");
						h.fecha_act			= item.optString("fecha_act");
						h.posicion			= item.optInt("posicion");
						h.ef				= item.optInt("ef");
						h.ataque			= item.optInt("ataque");
						h.defensa			= item.optInt("defensa");
						// Only an exact value of 1 counts as true; a missing field gives 0.
						h.suplente			= item.optInt("suplente") == 1;
						h.titular			= item.optInt("titular") == 1;
						list.add(h);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * One player row as parsed from the JSON.
		 */
		private class Holder {
			int id_jugador;
			int id_equipo_real;
			String nombre;
			String equipo_real;
			String fecha_act;
			int posicion;
			int ef;
			int ataque;
			int defensa;
			boolean suplente;
			boolean titular;
		}
		/**
		 * Child views cached in a row's tag so getView does not repeat findViewById.
		 */
		private class ViewHolder {
			ImageView ipln_icon;
			TextView ipln_nombre;
			TextView ipln_equipo;
			ImageView ipln_cara;
			ImageView ipln_camis;
			ImageView ipln_alineacion;
			TextView ipln_ataque;
			TextView ipln_defensa;
			TextView ipln_actualizado;
			TextView ipln_efisico;
			RelativeLayout ipln_bg;
		}
	}

	
/**
 * Fills the header and footer labels with localized texts from Database.
 */
private void actualizarTextosPlantilla() {
	((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
	((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
	((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
	((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
	((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
	((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
	((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
}
@Override
protected void onStart() {
	super.onStart();
	FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
	// Sets a 30000 ms window for continuing the analytics session; a failure starting the session
	// is printed and the screen carries on.
	FlurryAgent.setContinueSessionMillis(30000);
	FlurryAgent.setCaptureUncaughtExceptions(true);
	try {
		FlurryAgent.onStartSession(getApplicationContext(), CommonActivity.FLURRY_API_KEY);
	} catch (Exception e) {
		e.printStackTrace();
	}
	
}

@Override
protected void onStop() {
	// Closes the timed event opened in onCreate; the name must match the one logged there.
	FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
	FlurryAgent.onEndSession(this);
	super.onStop();
}
@Override
protected void onDestroy() {
	// Drops the references to the icon arrays and views held by this instance.
	iconsJugad = null;
	iconState = null;
	ivIconJug = null;
	super.onDestroy();
}
}
