/*
 * Lists the player's messages from receivedData["mensajes"], filtered by a sender tab, and opens,
 * deletes or refreshes them through server requests. onCreate binds the list to the inner
 * ListAdapter, whose add method copies the matching JSON entries into Holder rows. populateList
 * rebuilds those rows for the current tabSelected and keeps the scroll place. The tab picker is a
 * context menu built from misSecciones, which comes from receivedData["secciones"] or else falls
 * back to the fixed tabs names. Tapping a row requests mensajes_leer_android.php and starts
 * Mensaje, and returning from it refetches mensajes_android.php and repopulates the list.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class MensajeList extends CommonActivity {

	private static final int [] rRemitIcon = {R.drawable.president,R.drawable.miniball,R.drawable.minisellplayer};
	/**
	 * Built when the activity object is constructed, so Database.db must already be loaded by
	 * then.
	 */
	private final String[] tabs = { Database.db.getTextoDB("comun", "tit_todos"), Database.db.getTextoDB("comun", "cab_sistema"),  Database.db.getTextoDB("comun", "finanzas"),  Database.db.getTextoDB("comun", "partidos")};
	private String[] misSecciones;
	
	/**
	 * Index of the chosen tab: 0 keeps every message, and any other value keeps only messages
	 * whose id_remitente equals it.
	 */
	private int tabSelected=0;
	ListView lista=null;
	ListAdapter adapter=null;

	TextView tv_spinner=null;
	
	public void onCreate(Bundle icicle) {
	     currentLayout=R.layout.mensaje_list;	        	        
	     super.onCreate(icicle);

	     FlurryAgent.onPageView();		  
		 FlurryAgent.logEvent("Activity: " +this.getLocalClassName(), true);

		 actualizarTextosMensajeList();

		 tv_spinner = (TextView)findViewById(R.id.msg_bot_list);
		 tv_spinner.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View view) {
				 myLog("ERIC","MensajeList.java: Click en tv_spinner");
				// The view is registered only around openContextMenu, so the menu opens on a tap,
				// and unregistering afterwards stops a long press from opening it.
				registerForContextMenu(tv_spinner);
			 	openContextMenu(tv_spinner);
				unregisterForContextMenu(tv_spinner);
			}
		});
		 
		findViewById(R.id.msg_bot_borrar).setOnClickListener(new View.OnClickListener() {         
			public void onClick(View v) {
				// Asks the server to delete all messages; the Runnable then rebuilds the list and
				// the header from receivedData.
				new ConnectToServerAsyncTask().execute(new Connect_Holder("mensajes_android.php","eliminar_mensajes=1" ,Connect_Holder.MODE_NORMAL,
						new Intent(context, Mensaje.class), 
						new Runnable(){
							public void run() {
								populateList();
								actualizarDatos(receivedData);
							}
				}));
            }
		});
		
		
		
		lista=(ListView)findViewById(R.id.lista);
		adapter=new ListAdapter();
		lista.setAdapter(adapter);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parentView, View itemView, int pos, long itemId) {
				ListAdapter.Holder  h = (ListAdapter.Holder)adapter.getItem(pos);
				// pestana is sent empty; the row's id and sender id choose which message to read.
				String post_data = "mensaje="+h.id+"&id_remitente="+h.id_remitente+"&pestana=";
				new ConnectToServerAsyncTask().execute(new Connect_Holder("mensajes_leer_android.php",post_data,Connect_Holder.MODE_ACTIVITY,new Intent(context, Mensaje.class),null));	
				
			}});
		
		
		View.OnClickListener tabListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int id = Integer.parseInt((String)v.getTag());
				updateTabs(id);
			}};
		
		// tabSelected already starts at 0, so this call leaves the list untouched; populateList
		// below fills it.
		updateTabs(0);
		
		actualizarDatos(receivedData);
		
		populateList();
			
		// Cargamos misSecciones para los tabs según las diferentes secciones
		JSONArray secciones = receivedData.optJSONArray("secciones");
		if (secciones!=null){
			myLog("ERIC","MensajeList.java: Capturamos misSecciones");
			misSecciones=new String[secciones.length()];
			for(int i=0;i<secciones.length();i++){
				JSONObject seccionActual=secciones.optJSONObject(i);
				misSecciones[i]=seccionActual.optString("seccion");
			}
			
		}else{
			myLog("ERIC","MensajeList.java: Imposible capturar misSecciones. Cargadas por defecto");
			misSecciones=new String[tabs.length];
			for (int i=0;i<tabs.length;i++)
				misSecciones[i]=tabs[i];				
		}
		
	}

	
	// ==========================================================
	//				METODOS PARA MOSTRAR MENU
	// ==========================================================

	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {  
	    if (v.equals(tv_spinner) ){
			for(int i=0;i<misSecciones.length;i++){
				// Each item id is 1000 plus the section index, so the handler below can recover
				// the index; the third section, for example, gets id 1002.
				menu.add(Menu.NONE,1000+i,i,misSecciones[i]);	
			}
	    }

		super.onCreateContextMenu(menu, v, menuInfo);

	}  
	
	
	@Override  
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret=false;
		int mId = item.getItemId();
		
		        
        // Accepts up to 101 entries. Item 1002 becomes index 2, which labels the button with
        // misSecciones[2] and filters the list to sender 2.
        if ((mId >= 1000)&&(mId<=1100)) {
        	mId -= 1000;
        	myLog("ERIC","MensajeList.java: mId="+mId);
            tv_spinner.setText(misSecciones[mId]);
            tabSelected = mId;
            // tabSelected was set just above, so updateTabs sees no change and populateList is
            // called directly.
            updateTabs(tabSelected);
            populateList();
            ret = true;
        } else {
        	ret = super.onContextItemSelected(item);
        }
		
		return ret;  
	}  
	
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Runs for any result from an activity started here, such as Mensaje, so read flags and
		// deletions show on return.
		new ConnectToServerAsyncTask().execute(new Connect_Holder("mensajes_android.php", null,Connect_Holder.MODE_NORMAL,null,
					new Runnable(){
						public void run() {
							populateList();
							actualizarDatos(receivedData);
						}
			}));
	}
	
	private void updateTabs(int pos){
		// Tapping the tab that is already selected does not rebuild the list.
		if (pos!=tabSelected){
			tabSelected=pos;
			populateList();
		}
		
	}
	
	void populateList (){
		// Does nothing when receivedData has no "mensajes" array, which leaves the old rows in
		// place.
		JSONArray items=receivedData.optJSONArray("mensajes");
		if (items!=null){
			// Position and offset are saved before clearing and applied again after refilling, so
			// a rebuild does not jump back to the top.
			int pos = lista.getFirstVisiblePosition();
			int posY = lista.getScrollY();
			adapter.clear();
			adapter.add(items,tabSelected);
			lista.setSelectionFromTop(pos, posY);
			adapter.notifyDataSetChanged();
		}
		
	}
	
	private class ListAdapter extends BaseAdapter{
		
		private final int [][] icons = {{R.drawable.no_leido,R.drawable.no_leido_sis,R.drawable.no_leido_2,R.drawable.no_leido_3},{R.drawable.leido,R.drawable.leido_sis,R.drawable.leido_2,R.drawable.leido_3}};

		/**
		 * One message row copied from a JSON entry; id and id_remitente are what get posted to
		 * open the message.
		 */
		public class Holder{
			int id;
			int id_mensaje;
			int id_remitente;
			short leido;
			String titulo;
			String desc;
			String fecha;
			String remitente;
		}
		ArrayList<Holder> list=new ArrayList<Holder>();
		
		
		/**
		 * Cached views of one row, stored as the row's tag. pos is rewritten on every bind because
		 * recycled rows move to other positions.
		 */
		private class ViewHolder{
			int pos;
			RelativeLayout msg_bg;
			ImageView msg_icono;
			TextView msg_titulo;
			TextView msg_remitente;
			TextView msg_fecha;
			TextView msg_texto;
			ImageView msg_ball;
		}
		
		/**
		 * Shared click handler for every row background. It finds the row's ViewHolder by climbing
		 * the parents until one carries a tag, then opens that row's message the same way an item
		 * click does.
		 */
		private View.OnClickListener ocl = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Sube por los padres hasta encontrar la vista con el ViewHolder
				ViewHolder vh = (ViewHolder)v.getTag();
				v=(View)v.getParent();
				while (vh==null){
					vh=(ViewHolder)v.getTag();
					v=(View)v.getParent();
				}
				Holder  h = (Holder)adapter.getItem(vh.pos);
				
				String post_data = "mensaje="+h.id+"&id_remitente="+h.id_remitente+"&pestana=";
				new ConnectToServerAsyncTask().execute(new Connect_Holder("mensajes_leer_android.php",post_data,Connect_Holder.MODE_ACTIVITY,new Intent(context, Mensaje.class),null));
			}
		};
		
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
			// The row position also serves as its id.
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Holder h = list.get(pos);			
			ViewHolder vh;

			
			// A new row is inflated and wired only when no recycled view is passed in; otherwise
			// the recycled view's ViewHolder is reused.
			if (view==null){
				LayoutInflater inflate=LayoutInflater.from(context);
				view=inflate.inflate(R.layout.item_mensajes, parent,false);
				vh=new ViewHolder();
				vh.msg_bg=(RelativeLayout)view.findViewById(R.id.msg_bg);
				vh.msg_icono=(ImageView)view.findViewById(R.id.msg_remitente_icon);
				vh.msg_titulo=(TextView)view.findViewById(R.id.msg_subject);
				vh.msg_remitente=(TextView)view.findViewById(R.id.msg_remitente);
				vh.msg_fecha=(TextView)view.findViewById(R.id.msg_fecha);
				vh.msg_texto=(TextView)view.findViewById(R.id.msg_texto);
				vh.msg_ball=(ImageView)view.findViewById(R.id.iv_ball);
				view.setTag(vh);
				vh.msg_bg.setOnClickListener(ocl);				
			}else{
				vh=(ViewHolder)view.getTag();
			}
			vh.pos=pos;
			// Set on every bind so a recycled row always shows the default cell background.
			vh.msg_bg.setBackgroundResource(R.drawable.botsel_celda70);
			int icon = -1;
			// Senders 1 to 3 map to fixed icons; other senders leave the icon as it is.
			switch (h.id_remitente){
				case 1:
					icon=R.drawable.president;
					break;
				case 2:
					icon=R.drawable.minisellplayer;
					break;
				case 3:
					icon=R.drawable.miniball;
					break;
			}
			if (icon!=-1){
				vh.msg_icono.setImageResource(icon);
			}
			vh.msg_titulo.setText(h.titulo);
			vh.msg_remitente.setText(h.remitente);
			vh.msg_fecha.setText(h.fecha);
			vh.msg_texto.setText(h.desc);
			// A leido of 1 hides the ball. Any other value, including 0 for a missing field, shows
			// it.
			vh.msg_ball.setVisibility(h.leido==1?View.GONE:View.VISIBLE);
			
			
			return view;
		}

		/**
		 * type 0 keeps every entry; otherwise only entries whose id_remitente equals type are
		 * kept. For example, with type 3 an entry from sender 1 is skipped. An entry that is not a
		 * JSON object throws, which ends the loop and keeps the rows added before it.
		 */
		public void add(JSONArray root, int type) {
			if(root!=null){
				try{
					for (int i = 0; i<root.length(); i++){
						
						JSONObject item = (JSONObject)root.get(i);
						int id_remitente=item.optInt("id_remitente");
						if (type==0 || id_remitente==type){
							Holder  h = new Holder();
							h.id = item.optInt("id");
							h.id_mensaje = item.optInt("id_mensaje");
							h.id_remitente=id_remitente;
							h.leido = (short)item.optInt("leido");
							h.titulo = item.optString("titulo");
							h.remitente = item.optString("remitente");
							h.desc = item.optString("desc");
							h.fecha = item.optString("fecha");		
							list.add(h);
						}	
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Actualiza los textos
	 */
	private void actualizarTextosMensajeList() {
		((TextView)findViewById(R.id.msg_bot_borrar)).setText(Database.db.getTextoDB("mensajes", "borrar_todos"));//Borrar
		((TextView)findViewById(R.id.msg_bot_list)).setText(Database.db.getTextoDB("comun", "tit_todos"));//Todos
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));//PRES
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));//EXP
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));//ESC
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));//SOC
		((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));//Energia
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));//Nivel
		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));//Atras
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		// Lets the analytics session resume if the app returns within 30 seconds.
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try{
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		// Must match the event name logged in onCreate so that the timed event is closed.
		FlurryAgent.endTimedEvent("Activity: "+this.getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	
}
