/*
 * Shows a tournament standings list built from the "clasificacion" array in receivedData, with the
 * current user's row highlighted. If the tournament is finished, it also offers a button that asks
 * the server to close the tournament and then opens the reward screen. If receivedData is missing
 * or reports no open tournament, the activity returns TORNEO_CERRADO and finishes at once. A
 * TORNEO_TODO_TERMINADO result from a child screen is passed back up the same way.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TorneoClasificacion extends CommonActivity {
	/**
	 * Intent extra key for the tournament name shown in the title. If the extra is absent, the
	 * title stays "".
	 */
	public static String TORNEO_CLASIFICACION_NOMBRE = "torneo_clasificacion_nombre";
	private ListView lst = null;
	private SeccionesAdapter adapter = null;
	private String nombreTorneo = "", torneoId;
	private boolean torneoFinalizado = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.torneo_clasificacion;
		currentHelpPage = null;
        super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
        
        // A missing "torneos_abierto" value counts as 0, so absent data and a closed tournament
        // take the same exit path.
        if (receivedData==null || receivedData.optInt("torneos_abierto", 0) == 0){
        	setResult(TorneoInMain.TORNEO_CERRADO);
        	finish();
        
        }else{
	        if (getIntent().getStringExtra(TORNEO_CLASIFICACION_NOMBRE) != null)
	        	nombreTorneo = getIntent().getStringExtra(TORNEO_CLASIFICACION_NOMBRE);
	        // Both extras are read under literal keys. A missing finished flag means the reward
	        // button stays hidden, and a missing id leaves torneoId null.
	        torneoFinalizado = getIntent().getBooleanExtra("torneo_en_curso_finalizado", false);
	        torneoId = getIntent().getStringExtra("torneo_in_main_torneo_id");
	        lst = (ListView)findViewById(R.id.torneo_clasificacion_lista);
	        // The adapter must be attached before populateList, which fills it and calls
	        // notifyDataSetChanged.
	        adapter = new SeccionesAdapter();
	        lst.setAdapter(adapter);
	        
	        // Runs after nombreTorneo is read from the intent, because it copies that name into
	        // the title label.
	        actualizarTextosTorneoClasificacion();
	        
	        actualizarDatos(receivedData);
	        populateList();
    	}
        
        
	           
    }
   
    private void actualizarTextosTorneoClasificacion(){
    	//cabecera iphone
        ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		 ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		 ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		 ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		 ((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		 ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		 ((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
		
		//torneo
		 ((TextView)findViewById(R.id.torneo_clasificacion_empieza)).setText(nombreTorneo);
		 ((TextView)findViewById(R.id.torneo_clasificacion_clasificacion)).setText(Database.db.getTextoDB("torneos", "clasificacion"));
		 ((TextView)findViewById(R.id.torneo_clasificacion_pg)).setText(Database.db.getTextoDB("torneos", "pg"));
		 ((TextView)findViewById(R.id.torneo_clasificacion_pe)).setText(Database.db.getTextoDB("torneos", "pe"));
		 ((TextView)findViewById(R.id.torneo_clasificacion_pp)).setText(Database.db.getTextoDB("torneos", "pp"));
		 ((TextView)findViewById(R.id.torneo_clasificacion_gf)).setText(Database.db.getTextoDB("torneos", "gf"));
		 ((TextView)findViewById(R.id.torneo_clasificacion_gc)).setText(Database.db.getTextoDB("torneos", "gc"));
		 ((TextView)findViewById(R.id.torneo_clasificacion_ptos)).setText(Database.db.getTextoDB("torneos", "ptos"));
    
    }
    protected void actualizarDatos(JSONObject data){
    	super.actualizarDatos(data);
    	
		
	}
    
    /**
     * Keeps one Holder per standings row in list order. getView binds these rows to recycled row
     * views through a ViewHolder stored in each view's tag.
     */
    private class SeccionesAdapter extends BaseAdapter{
    	ArrayList<Holder> list = new ArrayList<Holder>();
    	private class ViewHolder{
    		ImageView iv_shield;
    		TextView tv_pos, tv_name, tv_pg, tv_pe, tv_pp, tv_gf, tv_gc, tv_ptos;
    		
    	} 
    	private class Holder{
    		String imagen, posicion, nombre, id;
    		int pg, pe,pp,gf,gc,ptos;
    	}
    	@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Holder getItem(int pos) {
			return list.get(pos);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the ListView cannot tell rows apart by id.
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder vh;
			Holder h = list.get(pos);
			
			// A fresh view is inflated and its child views are cached in a ViewHolder tag. A
			// recycled view reuses the cached lookups instead of calling findViewById again.
			if(view == null){
				LayoutInflater inflate = LayoutInflater.from(context);
				 view = inflate.inflate(R.layout.item_torneo_clasificacion_fila, parent, false);
				 vh = new ViewHolder();
				 vh.tv_pos = (TextView)view.findViewById(R.id.item_torneo_clasificacion_fila_posicion);
				 vh.tv_name = (TextView)view.findViewById(R.id.item_torneo_clasificacion_fila_name);
				 
				 // The column ids run in reverse order: pg goes into _06 and ptos into _01.
				 vh.tv_pg = (TextView)view.findViewById(R.id.item_torneo_clasificacion_fila_06);
				 vh.tv_pe = (TextView)view.findViewById(R.id.item_torneo_clasificacion_fila_05);
				 vh.tv_pp = (TextView)view.findViewById(R.id.item_torneo_clasificacion_fila_04);
				 vh.tv_gf = (TextView)view.findViewById(R.id.item_torneo_clasificacion_fila_03);
				 vh.tv_gc = (TextView)view.findViewById(R.id.item_torneo_clasificacion_fila_02);
				 vh.tv_ptos = (TextView)view.findViewById(R.id.item_torneo_clasificacion_fila_01);
				 
				 vh.iv_shield = (ImageView)view.findViewById(R.id.item_torneo_clasificacion_fila_escudo);
				
				view.setTag(vh);
			}else vh = (ViewHolder)view.getTag();
			
			// highlight the user's own row; set on every bind since rows are recycled
			((ImageView)view.findViewById(R.id.item_torneo_clasificacion_iv_fondo)).setImageResource((Database.db.getVarSession("user_rm").equals(h.id))? R.drawable.torneo_clasificacion_fila_sel:R.drawable.torneo_clasificacion_fila);
			
			// The shield image URL is the session's CDN path followed by the row's shield file
			// name.
			setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+h.imagen, h.imagen, "", vh.iv_shield, true, 1);
			
			vh.tv_pos.setText(h.posicion);
			vh.tv_name.setText(h.nombre);
			// The ints are turned into strings first because TextView.setText(int) would treat the
			// number as a string resource id.
			vh.tv_pg.setText(h.pg+"");
			vh.tv_pe.setText(h.pe+"");
			vh.tv_pp.setText(h.pp+"");
			vh.tv_gf.setText(h.gf+"");
			vh.tv_gc.setText(h.gc+"");
			vh.tv_ptos.setText(h.ptos+"");
			
			return view;
		}
		public void clear(){
			list.clear();
		}
		/**
		 * Appends rows and does not clear the list first, so callers clear before adding. The rank
		 * label comes from the array index, so rows keep the server's order: index 0 becomes "1º",
		 * index 4 becomes "5º". Missing fields become "" or 0 through optString and optInt. If
		 * reading an element throws, the rows added before it stay, and the remaining elements are
		 * skipped.
		 */
		public void add(JSONArray root, int position){
			if (root!=null){
				try {
					for(int i = 0; i < root.length(); i++){
						JSONObject item = (JSONObject)(root.get(i));
						Holder h = new Holder();
						h.imagen = item.optString("escudo");
						h.posicion = (i+1)+"º";
						h.nombre = item.optString("nombre");
						h.pg = item.optInt("pg");
						h.pe = item.optInt("pe");
						h.pp = item.optInt("pp");
						h.gf = item.optInt("gf");
						h.gc = item.optInt("gc");
						h.ptos = item.optInt("puntos");
						h.id = item.optString("id");
						list.add(h);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
				
			}
		}
	}
    private void populateList(){
    	
    	
    	// With no "clasificacion" array, the list is just cleared and shown empty.
    	JSONArray clasificacion = receivedData.optJSONArray("clasificacion");
    	adapter.clear();
    	if(clasificacion!=null)adapter.add(clasificacion, 0);
    	adapter.notifyDataSetChanged();
    	// The reward button is shown and wired up only when the intent marked the tournament as
    	// finished. Otherwise its container is hidden.
    	if(torneoFinalizado){
    		((LinearLayout)findViewById(R.id.ll_4)).setVisibility(View.VISIBLE);
    		((TextView)findViewById(R.id.item_torneo_main_en_curso_obtener_recompensa)).setText(Database.db.getTextoDB("torneos", "obtener_recompensa"));
    		((TextView)findViewById(R.id.item_torneo_main_en_curso_obtener_recompensa)).setOnClickListener(oclObtenerRecompensa);
    	}else((LinearLayout)findViewById(R.id.ll_4)).setVisibility(View.GONE);
        
    }
   
    
    /**
     * Sends accion=finalizar with the tournament id to torneos_abierto's server script, and hands
     * the intent for TorneoObtenerRecompensa to the connection task in MODE_ACTIVITY.
     */
    View.OnClickListener oclObtenerRecompensa = new View.OnClickListener() {
		
		public void onClick(View v) {
			final Intent i = new Intent(TorneoClasificacion.this, TorneoObtenerRecompensa.class);
			new ConnectToServerAsyncTask().execute(
			    	new Connect_Holder[]{new Connect_Holder("torneos_android.php","accion=finalizar&id_torneo="+torneoId,Connect_Holder.MODE_ACTIVITY,i, true, null)});
			
		}
	};
    protected void onStart() {
		super.onStart();

		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);

		try {
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onStop() {
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);

		super.onStop();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the "all finished" result up to this screen's own caller and closes this screen
		// too. super.onActivityResult still runs for every result code.
		if(resultCode==TorneoInMain.TORNEO_TODO_TERMINADO){
			setResult(TorneoInMain.TORNEO_TODO_TERMINADO);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
