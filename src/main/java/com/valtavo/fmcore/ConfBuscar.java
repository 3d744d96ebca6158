/*
 * Shows the players available for one squad position and lets the user sign them, filtered by
 * league and team. onCreate reads the position and sign counts from the intent extras. It parses
 * the received leagues and teams into parallel name/id arrays and fills a SeccionesAdapter list
 * from the jugadores array. Picking a league or team from a context menu, or returning from
 * ConfAdvBuscar, re-runs the search on the server, clears the adapter and repopulates it. Tapping
 * a row's button removes the row, raises the counters and posts the signing; the back button
 * reports through fichado whether anything was signed. Filter and counter state lives in static
 * fields, so it outlives a single instance.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfBuscar extends CommonActivity 
{ 
	/**
	 * Intent extra keys used when opening ConfAdvBuscar; PARAM_POST carries the last
	 * advanced-search request body back to it.
	 */
	public static final String PARAM_POSICION = "posicion_jug";
	public static final String PARAM_EQUIPO = "equipo_jug";
	public static final String PARAM_LIGA = "liga_jug";
	public static final String PARAM_POST = "post_anterior";
	
	/**
	 * Holds 1..4 once onCreate reads the extra and starts at 0 before that; it is used as
	 * stPosicion-1 to index min and ConfLista.numFichados.
	 */
	public static int stPosicion = 0; 
	public static int stEquipos = 0;
	/**
	 * Read once, when the class is loaded, from the session value config_liga_equipo_master with
	 * 202 as fallback. Later changes come from the league menu and from ConfAdvBuscar, not from
	 * the session again.
	 */
	public static int stLigas = Database.db.getVarSessionInt("config_liga_equipo_master", 202);
	public static String stNombre = "";
	public static int stCostesMin = 0;
	public static int stCostesMax = 0;
	public static int stOrden = 0;
	/**
	 * Sign counters for the current position and in total; onCreate seeds them from the extras
	 * fichados_pos and fichados_total, and each signing tap adds one to both.
	 */
	public static int contJugPos = 0;
	public static int contJugTotal = 0;
	/**
	 * Set by a signing tap and read by the back button.
	 */
	public static boolean fichado = false;
	public static final int RESULT_NOSEARCH=-701;
	/**
	 * Static, so the nested listeners can reach it; onCreate replaces it with a fresh adapter on
	 * every creation.
	 */
	static SeccionesAdapter adapter = null;
	/**
	 * Parallel arrays: aLigas[i] is the name of league idLigas[i], and the same holds for teams.
	 * actualizarDatos fills them and onCreateContextMenu turns them into menu items.
	 */
	private String[] aEquipos;
	private String[] aLigas;
	private int []idEquipos;
	private int []idLigas;
	/**
	 * Minimum players shown for positions 1..4, read as min[stPosicion-1]; for example, position 2
	 * shows 5.
	 */
	int []min = {2,5,5,3};
	private String post_bus_av = "";
	/**
	 * Offsets added to league and team ids to form context-menu item ids (2000 and 3000 once the
	 * lists are parsed), so the selected item id shows which list it came from.
	 */
	private int baseEquipo=0;
	private int baseLigas=0;
	
	ListView lista = null;
	boolean [] iconState = {true,true,true,true};
	LinearLayout cnfl_container=null;
	LinearLayout cnfl_contparent=null;
	RelativeLayout slide = null;
	RelativeLayout cnfs_head = null;
	TextView cnfs_head_txt = null;
	TextView min_jugs = null;
	ImageView slide_bot1 = null;
	ImageView slide_bot2 = null;
	/**
	 * True while the requirements slide is off screen; ocl_slide flips it and the signing button
	 * checks it.
	 */
	boolean isSlideHidden = true;	
	/**
	 * Sum of the sign counts found by actualizarFichages; it starts at 0 for each instance.
	 */
	int total_jug_fichados_int = 0;
	TextView num_jug_fichando = null;
	TextView total_jug_fichando = null;
	TextView bot_bus_lig = null;
	TextView bot_bus_equi = null;
	TextView bot_bus_adv = null;
	TextView bot_atras = null;
	TextView botMasDinero=null;
	TextView botMasEscudos=null;
	/**
	 * Last jugadores array taken from a search response; it is kept between searches.
	 */
	JSONArray jugadores = null;

	@Override
  public void onCreate(Bundle savedInstanceState)
  {
		// Layout, help page and advisor list are assigned before super.onCreate, so they are
		// already set when it runs.
		currentLayout=R.layout.conf_buscar;
		currentHelpPage="plantilla_conf";
		currentConsejero=new String[0];
		
		super.onCreate(savedInstanceState);
		// Starts a timed Flurry event named after the activity; onStop ends the event with the
		// same name.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: "+this.getLocalClassName(), true);
		
		// Fills the static captions first; the league button ends up as its caption plus a
		// newline, and the loop below appends the selected league name to it.
		actualizarTextosConfBuscar();
		// The extras must be present: getExtras() is dereferenced directly, and the position and
		// both counters are read from it.
		stPosicion = getIntent().getExtras().getInt(PARAM_POSICION);
		// Reset once per visit, so the back button reports any signing of this visit.
		fichado=false;
		
		cnfs_head = (RelativeLayout) findViewById(R.id.cnfs_head);
		cnfs_head_txt = (TextView) findViewById(R.id.conf_buscar_plantilla_conf_nota_posicion4);
		total_jug_fichando = (TextView) findViewById(R.id.total_jug_fichando);
		num_jug_fichando = (TextView) findViewById(R.id.num_jug_fichando);
		min_jugs = (TextView) findViewById(R.id.conf_buscar_min_jugs);
		
		bot_bus_lig = (TextView) findViewById(R.id.pie_bot_buscar_1);
		bot_bus_equi = (TextView) findViewById(R.id.pie_bot_buscar_2);
		bot_bus_adv = (TextView) findViewById(R.id.pie_bot_buscar_3);
		bot_atras = (TextView) findViewById(R.id.pie_boton_atras);
		botMasDinero = (TextView) findViewById(R.id.hd_boton_plusbudget);
		botMasEscudos= (TextView) findViewById(R.id.hd_boton_plusshields);
		slide = (RelativeLayout) findViewById(R.id.slide);
		slide_bot1 = (ImageView) findViewById(R.id.slide_bot1);
		slide_bot2 = (ImageView) findViewById(R.id.slide_bot2);
		
		// Shared by the league and team buttons. Registering, opening and then unregistering the
		// context menu shows the menu on a plain tap and leaves no long-press menu behind.
		// onCreateContextMenu tells the two lists apart by the tags set below.
		View.OnClickListener ocl = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ConfBuscar.this.registerForContextMenu(v);
				ConfBuscar.this.openContextMenu(v);
				ConfBuscar.this.unregisterForContextMenu(v);
			}
		};
		
		botMasDinero.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityById(0,3,null);
			}
		});
		
		botMasEscudos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myStartActivity(Escudos.class,"escudos_android.php",null,0,null);
			}
		});
		
		bot_bus_lig.setOnClickListener(ocl);
		bot_bus_equi.setOnClickListener(ocl);
		bot_bus_adv.setOnClickListener(ocl_bus_adv);
		bot_atras.setOnClickListener(ocl_bot_atras);
		// Tags 1 and 2 are read in onCreateContextMenu to choose between leagues and teams.
		bot_bus_lig.setTag(1);
		bot_bus_equi.setTag(2);
		

		cnfl_container = (LinearLayout) findViewById(R.id.cnfl_container);
		cnfl_contparent = (LinearLayout) findViewById(R.id.cnfl_contparent);
		
		// These counts are shown now, then overwritten by actualizarFichages below and again by
		// onResume, which runs after onCreate.
		contJugPos = getIntent().getExtras().getInt("fichados_pos");
		contJugTotal = getIntent().getExtras().getInt("fichados_total");
		total_jug_fichando.setText(""+contJugTotal);
		num_jug_fichando.setText(""+contJugPos);
		
		// Guards the index, since a position of 0 would read min[-1].
		if(stPosicion>0){
			min_jugs.setText(Database.db.getTextoDB("plantilla_conf", "minimo")+" "+min[stPosicion-1]);
		}
		
		lista = (ListView)findViewById(R.id.lista);
		adapter = new SeccionesAdapter();
		lista.setAdapter(adapter);
			
		// Parses leagues and teams from the received data. The loop below needs idLigas, which is
		// only created when that data holds a ligas array.
		actualizarDatos(receivedData);
		
		// Finds the league whose id equals stLigas and appends its name to the league button; with
		// no match the caption stays without a name.
		for(int contLigas=0; contLigas<idLigas.length; contLigas++){
			if(stLigas==idLigas[contLigas]){
				bot_bus_lig.append(aLigas[contLigas]);
			}
		}
		
		
		actualizarFichages(stPosicion);
		populateList();
		
		slide.setOnClickListener(ocl_slide);
  }
	
	@Override
    public void onResume()
    {
    	// Each time the screen resumes, shows the position count in parentheses and the total from
    	// the static counters.
    	super.onResume(); 	
    	
    	((TextView) findViewById(R.id.total_jug_fichando)).setText(""+contJugTotal);
    	((TextView) findViewById(R.id.num_jug_fichando)).setText("("+contJugPos+")");
    }
	
	////
	//LA LISTA

	void populateList()
	{	
		
		// The jugadores array is only taken when the response has a non-null costes entry;
		// otherwise the field keeps its previous array and the list is rebuilt from that.
		if(receivedData!=null){
			if(!receivedData.isNull("costes"))
			{
				jugadores = receivedData.optJSONArray("jugadores");
			}
		}
		
		// adapter.add appends, so callers clear the adapter first when they replace results.
		if(jugadores!=null)adapter.add(jugadores); 
		adapter.notifyDataSetChanged();
		
		// The seven check images of the requirements slide, handed to ConfLista.checkPlantilla.
		ImageView [] imgSlide = {
				(ImageView)findViewById(R.id.slide_chk1),
				(ImageView)findViewById(R.id.slide_chk2),
				(ImageView)findViewById(R.id.slide_chk3),
				(ImageView)findViewById(R.id.slide_chk4),
				(ImageView)findViewById(R.id.slide_chk5),
				(ImageView)findViewById(R.id.slide_chk6),
				(ImageView)findViewById(R.id.slide_chk7)}; 
		
		ConfLista.checkPlantilla(imgSlide);
		
	}

	// FIN LA LISTA
	////
	
	////
	//ACTUALIZAR FICHAGES
	
	void actualizarFichages(int pos){
		//actualizamos la cabecera y el contador de fichajes de la posicion
		switch(pos){
			// Each case picks the tab background and title for its position. It counts the already
			// signed players from the matching array of receivedData: porteros, defensas, medios
			// or delanteros. Example: position 2 with a defensas array of 3 shows (3) and adds 3
			// to total_jug_fichados_int. A missing array shows (0) and adds nothing; receivedData
			// itself must not be null.
			case 1:
				cnfs_head.setBackgroundResource(R.drawable.team_creation_search_goalkeepertab);
				cnfs_head_txt.setText(Database.db.getTextoDB("plantilla_conf", "nota_posicion1")+" ");
				if(receivedData.optJSONArray("porteros")!=null){
					num_jug_fichando.setText(" ("+receivedData.optJSONArray("porteros").length()+") ");
					total_jug_fichados_int += receivedData.optJSONArray("porteros").length();
				}else{
					num_jug_fichando.setText(" (0) ");
				}
			break;
			case 2:
				cnfs_head.setBackgroundResource(R.drawable.team_creation_search_defensetab);
				cnfs_head_txt.setText(Database.db.getTextoDB("plantilla_conf", "nota_posicion2")+" ");
				if(receivedData.optJSONArray("defensas")!=null){
					num_jug_fichando.setText(" ("+receivedData.optJSONArray("defensas").length()+") ");
					total_jug_fichados_int += receivedData.optJSONArray("defensas").length();
				}else{
					num_jug_fichando.setText(" (0) ");
				}
			break;
			case 3:
				cnfs_head.setBackgroundResource(R.drawable.team_creation_search_midfieldtab);
				cnfs_head_txt.setText(Database.db.getTextoDB("plantilla_conf", "nota_posicion3")+" ");
				// The midfield title and count are drawn at 80% width.
				cnfs_head_txt.setTextScaleX((float) 0.8);
				((TextView)findViewById(R.id.num_jug_fichando)).setTextScaleX((float)0.8);
				if(receivedData.optJSONArray("medios")!=null){
					num_jug_fichando.setText(" ("+receivedData.optJSONArray("medios").length()+") ");
					total_jug_fichados_int += receivedData.optJSONArray("medios").length();
				}else{
					num_jug_fichando.setText(" (0) ");
				}
			break;
			case 4:
				cnfs_head.setBackgroundResource(R.drawable.team_creation_search_strikertab);
				cnfs_head_txt.setText(Database.db.getTextoDB("plantilla_conf", "nota_posicion4")+" ");
				if(receivedData.optJSONArray("delanteros")!=null){
					num_jug_fichando.setText(" ("+receivedData.optJSONArray("delanteros").length()+") ");
					total_jug_fichados_int += receivedData.optJSONArray("delanteros").length();
				}else{
					num_jug_fichando.setText(" (0) ");
				}
			break;
		}
		// Shows the running sum, which grows on every call because total_jug_fichados_int is not
		// reset here.
		total_jug_fichando.setText(""+total_jug_fichados_int);
	}
	
	// FIN ACTUALIZAR FICHAGES
	////
	
		@Override
		protected void actualizarDatos(JSONObject receivedData)
		{
			// Each list rebuilds its arrays from scratch when present; a missing list leaves the
			// previous arrays and base untouched.
			if(receivedData!=null)
			{	
//				ligas y equipos
								JSONArray item = receivedData.optJSONArray("ligas");
								
								if(item!=null)
								{

										aLigas = new String[item.length()];
										idLigas = new int[item.length()];
										// An entry that is not a JSONObject ends the loop through
										// the catch; entries before it keep their values and the
										// rest stay null or 0.
										try
										{
												JSONObject itemObj;
											

												for(int i=0;i<item.length();i++)
												{
														itemObj = (JSONObject)item.get(i);
														aLigas[i] = itemObj.optString("nombre");
														myLog("andres","itemObj: "+itemObj.optInt("id"));
														idLigas[i] = itemObj.optInt("id");
												}
										}
										catch (Exception e)
										{
										}
																		
										// Set only once a ligas array exists; with it, league menu
										// ids start at 2000.
										baseLigas = 2000;
								}
								
								item = receivedData.optJSONArray("equipos");
								
								if(item!=null)
								{
										aEquipos = new String[item.length()];
										idEquipos = new int[item.length()];
										try
										{
												JSONObject itemObj;
											

												for(int i=0;i<item.length();i++)
												{
														itemObj = (JSONObject)item.get(i);
														aEquipos[i] = itemObj.optString("nombre");
														idEquipos[i] = itemObj.optInt("id");
												}
										}
										catch (Exception e)
										{
										}
																		
										// Team menu ids start at 3000, so a league id must stay
										// below 1000 to be decoded as a league.
										baseEquipo = 3000;
								}
			}
		
			// The superclass gets the same data after the arrays are updated.
			super.actualizarDatos(receivedData);
		}
		
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		  // These match the tags given to the league and team buttons in onCreate.
		  final int LIGAS = 1;
		  final int EQUIPOS = 2;
			
			String [] opciones = null;
			int [] idOpciones = null;
			int baseIdx = 0;			
			
			// Only views tagged in onCreate reach here; an untagged view would fail the Integer
			// cast.
			int tag = (Integer)v.getTag();
			
			switch(tag)
			{
				case LIGAS:
				opciones = aLigas;
				idOpciones = idLigas;				
				baseIdx = baseLigas;
				break;
				
				case EQUIPOS:
				opciones = aEquipos;
				idOpciones = idEquipos;
				baseIdx = baseEquipo;				
			}
			
			// Both branches add one item per entry, with its id set to the entity id plus the base
			// and its order set to its index; for example, league id 228 becomes item 2228. An
			// unknown tag leaves opciones null, so no items are added.
			if(opciones!=null)
			{
				if(baseIdx == baseEquipo)
				{
					for(int i=0;i<opciones.length;i++)
					{							
							menu.add(0,idOpciones[i] + baseIdx,i,opciones[i]);
					}					
				}
				else
				{
					for(int i=0;i<opciones.length;i++)
					{							
							menu.add(0,idOpciones[i] + baseIdx,i,opciones[i]);
					}					
				}
			}
			super.onCreateContextMenu(menu,v,menuInfo);
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{		
		boolean handled = false;
		boolean launch = false;
		

		// Screen size, compared with 240x320 to narrow the league label.
		int res[]=	Compatibility.getScreenSize(this);
		
		final int id = item.getItemId();
		
		
			myLog("andres","SELECTED-ID: "+id);
			myLog("andres","if-Selected-> baseLIgas:"+baseLigas+"baseEquipo: "+baseEquipo);
		
			// Ids from baseLigas up to baseEquipo are leagues, and ids from baseEquipo up are
			// teams. Example: item 2228 gives stLigas 228, and item 3015 gives stEquipos 15.
			if(id>=baseLigas && id<baseEquipo)
			{
				stLigas = id-baseLigas;
				launch = true;
				((TextView)findViewById(R.id.pie_bot_buscar_1)).setText(Database.db.getTextoDB("plantilla_conf", "busqueda_avanzada_liga")+'\n'+item.getTitle().toString());
				// For league id 228 the label is narrowed: 0.8 on a 240x320 screen and 0.9 on
				// others; any other league restores 1.0.
				if(stLigas==228 ){
					if(res[0]==240 && res[1]==320)
						bot_bus_lig.setTextScaleX(0.8f);
					else
						bot_bus_lig.setTextScaleX(0.9f);
				}else{
					bot_bus_lig.setTextScaleX(1.0f);
				}
				// A new league sets the team filter back to 0 and the team label back to the
				// cualquiera text.
				stEquipos = 0;
				((TextView)findViewById(R.id.pie_bot_buscar_2)).setText(Database.db.getTextoDB("comun", "equipo")+'\n'+Database.db.getTextoDB("comun", "cualquiera"));
			} 
			
			if(id>=baseEquipo)
			{
				stEquipos = id-baseEquipo;
				launch = true;
				((TextView)findViewById(R.id.pie_bot_buscar_2)).setText(Database.db.getTextoDB("comun", "equipo")+'\n'+item.getTitle().toString());
			}
			
			
			if(launch)
			{
				
				// Re-runs the search with the current position, team and league. The completion
				// Runnable re-parses the response and clears the adapter before populateList, so
				// rows are replaced rather than appended. It then closes the transition.
				new ConnectToServerAsyncTask()
						.execute(new Connect_Holder[]{new Connect_Holder(
								"plantilla_conf_busc_android.php",
								"busqueda=1"+"&posicion="+stPosicion+"&equipo="+stEquipos
										+ "&liga=" + stLigas
										+ "&bloqueados=1", 
										Connect_Holder.MODE_NORMAL, null, 
								new Runnable() {
									@Override
									public void run() {
										actualizarDatos(receivedData);
										
										adapter.clear();
										populateList();
										closeTransicion();
									}
						})});
				handled = true;
			}
			
			// Items outside both ranges fall back to the superclass.
			if(!handled) handled = super.onContextItemSelected(item);
				
				return handled;
	}

	// ClickListener
//============================================================//		
	private View.OnClickListener ocl_slide = new View.OnClickListener() {
		
		
		@Override
		public void onClick(View v) {
			if(isSlideHidden){	 //si esta oculto		
				//preparamos animacion entrar
				Animation slide_in = AnimationUtils.loadAnimation(context, R.anim.confslide_in);
				slide.startAnimation(slide_in);
				//cambiamos al otro boton de ask
				slide_bot1.setVisibility(View.GONE);
				slide_bot2.setVisibility(View.VISIBLE);
			}
			else{ //si esta abierto
				//preparamos animacion salir
				Animation slide_out = AnimationUtils.loadAnimation(context, R.anim.confslide_out);
				slide.startAnimation(slide_out);
				//cambiamos al otro boton de ask
				slide_bot1.setVisibility(View.VISIBLE);
				slide_bot2.setVisibility(View.GONE);
				
			}
			// Flipped after the animation starts; this flag is what the signing button checks.
			isSlideHidden=(isSlideHidden)?false:true;
		}
	};

	private View.OnClickListener ocl_bus_adv = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Passes the current filters and the last advanced request body to ConfAdvBuscar, and
			// asks for the same search with the simple filters. onActivityResult handles what
			// comes back.
			Intent i = new Intent(context,ConfAdvBuscar.class);
			i.putExtra(PARAM_POSICION, stPosicion);
			i.putExtra(PARAM_EQUIPO, stEquipos);
			i.putExtra(PARAM_LIGA, stLigas);
			i.putExtra(PARAM_POST, post_bus_av);
			
			myStartActivity(i, 
							"plantilla_conf_busc_android.php", 
							"busqueda=1" +
							"&posicion="+stPosicion +
							"&liga="+stLigas +
							"&equipo="+stEquipos+
							"&bloqueados=1");
			
		}
	};

	private View.OnClickListener ocl_bot_atras = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The attached bundle is empty, so only the result code tells the caller whether
			// anything was signed.
			if(fichado){
			
				Bundle info = new Bundle();
				
				Intent i = new Intent();
				i.putExtras(info);
				// Without a signing the caller gets RESULT_NOSEARCH (-701) instead.
				setResult(RESULT_OK, i);
			
			}else{
				setResult(RESULT_NOSEARCH);
			}
			finish();			
		}
	};
		
	
	// FIN ClickListener
//============================================================//
	
	//////////////////////////////////////////////////////////
	// CLASE
	//////////////////////////////////////////////////////////
	
	private class SeccionesAdapter extends BaseAdapter
	{
		/**
		 * list holds the rows shown by the ListView in display order; getView, delete and the
		 * signing button all index into it.
		 */
		ArrayList<Holder> list=new ArrayList<Holder>();
		ArrayList<Holder> listInner=new ArrayList<Holder>();
		Map<String,Bitmap> images = new HashMap<String, Bitmap>();
		/**
		 * Read from the session once, when the adapter is built.
		 */
		String id_equipo = Database.db.getVarSession("config_equipo_master");
		
		View.OnClickListener ocl_bot_fichar = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The row's Holder, set as the button tag in getView. Its current index is looked
				// up by player id because earlier removals shift the rows.
				Holder h = (Holder)v.getTag();
				int pos=getPosById(h.id_jugador);
				
				// Signing only works while the requirements slide is closed. Taps on the button
				// are ignored while it is open, and so is a second tap on a row already removed.
				if(isSlideHidden && pos>=0){
					
					// Removal and counters are applied before the server reply, and the completion
					// Runnable does not undo them.
					delete(pos);
					contJugPos++;
					contJugTotal++;
					fichado=true;
					
					// The posicion sent is the searched position, 1..4.
					String post =	"contratar=1"+
									"&id_jugador="+h.id_jugador+
									"&equipo="+h.id_equipo_real+
									"&coste="+h.clausula+
									"&posicion="+stPosicion+
									"&bloqueados=1";
					
						// The completion Runnable refreshes both counter texts and adds one to
						// ConfLista.numFichados for this position; for example, stPosicion 3
						// raises numFichados[2]. It then re-checks the slide's requirement images.
						new ConnectToServerAsyncTask()
						.execute(new Connect_Holder[]{new Connect_Holder(
								"plantilla_conf_contratar_android.php",post,
								Connect_Holder.MODE_NORMAL, null,
								new Runnable() {
									@Override
									public void run() {
										// Actualizamos visualmente lo fichado
										
										((TextView)findViewById(R.id.total_jug_fichando)).setText(""+contJugTotal);
										((TextView)findViewById(R.id.num_jug_fichando)).setText("("+contJugPos+")");

										ImageView [] imgSlide = {
												(ImageView)findViewById(R.id.slide_chk1),
												(ImageView)findViewById(R.id.slide_chk2),
												(ImageView)findViewById(R.id.slide_chk3),
												(ImageView)findViewById(R.id.slide_chk4),
												(ImageView)findViewById(R.id.slide_chk5),
												(ImageView)findViewById(R.id.slide_chk6),
												(ImageView)findViewById(R.id.slide_chk7)}; 
										
										ConfLista.numFichados[stPosicion-1]=ConfLista.numFichados[stPosicion-1]+1;
										ConfLista.checkPlantilla(imgSlide); 
									}
								})});
					
					// Runs in the click handler, outside the completion Runnable, and shows the
					// session value disponible as it is when the tap is handled.
					tvDinero.setText(formatearDinero(Database.db.getVarSessionInt("disponible", 0)));
				}
								
				}
		};
		
		/**
		 * reset empties both lists, while clear, used before repopulating, empties only list.
		 */
		public void reset(){
			list.clear();
			listInner.clear();
		}

		public int getCountInner()
		{
			return listInner.size();
		}
		
		public void clear()
		{
			list.clear();
		}
		
		public int getCount()
		{
			return list.size();
		}
		
		public Holder getItemInner(int pos)
		{
			return listInner.get(pos);
		}
		
		public Holder getItem(int pos)
		{
			return list.get(pos);
		}
		
		public long getItemId(int pos)
		{
			// The row id is the player id.
			return list.get(pos).id_jugador;
		}
		
		//si devuelve -1 es que no lo ha encontrado. No deberia pasar, a no ser que le demos un id_jugador incorrecto
		public int getPosById(int id)
		{
			// Linear scan that returns the first row whose player id matches.
			for(int i=0;i<list.size();i++)
			{
				if(list.get(i).id_jugador==id) 
				{
					return i;
				}
			}
			return -1;
		}
		
		public void delete(int pos)
		{
			// Removing shifts later rows down, so their pos is lowered to keep pos equal to the
			// list index. Example: removing index 1 of rows at 0,1,2 leaves rows at 0 and 1. A pos
			// at or past the end is ignored.
			if(pos<list.size())
			{
				list.remove(pos);
				for(int i=pos;i<list.size();i++)
				{
					list.get(i).pos--;
				}
				
				notifyDataSetChanged();
			}
		}
		
		public View getView(int pos, View view, ViewGroup parent)
		{
			Holder 		h=list.get(pos);
			ViewHolder 	vh;
			

			// Rows are recycled: child views and the button listener are set up once per inflated
			// row, and the ViewHolder is kept as the view's tag.
			if(view==null)
			{
				LayoutInflater inflate = LayoutInflater.from(ConfBuscar.context);
				//si no tenemos convert view, creamos la view desde el layout que contiene la fila de la lista.
				view = inflate.inflate(R.layout.item_confcustom_jugador, parent, false);

				vh = new ViewHolder();
				vh.iccj_nombre =(TextView)view.findViewById(R.id.iccj_nombre);
				vh.iccj_salario=(TextView)view.findViewById(R.id.iccj_salario);
				vh.iccj_coste=(TextView)view.findViewById(R.id.iccj_coste);
				vh.iccj_equipo=(TextView)view.findViewById(R.id.iccj_equipo);
				vh.iccj_celda=(RelativeLayout)view.findViewById(R.id.iccj_celda);
				vh.iccj_boton=(TextView)view.findViewById(R.id.iccj_boton);
				vh.iccj_cara=(ImageView)view.findViewById(R.id.iccj_cara);
				vh.iccj_camis=(ImageView)view.findViewById(R.id.iccj_camis);
				
				
				view.setTag(vh);
				
				vh.iccj_boton.setOnClickListener(ocl_bot_fichar);
			}
			else vh=(ViewHolder)view.getTag();
			
			
			// Tags are reset on every bind because a recycled view may still carry the Holder of a
			// player shown earlier; a stale tag would make the button sign that player.
			vh.iccj_celda.setTag(pos);
			vh.iccj_boton.setTag(h);
			
			vh.iccj_nombre.setText(h.nombre);
			vh.iccj_salario.setText(formatearNumero(h.sueldo)+"/"+Database.db.getTextoDB("plantilla_conf", "semana"));
			vh.iccj_coste.setText(formatearNumero(h.clausula));
			vh.iccj_equipo.setText(h.equipo_real);
			vh.iccj_boton.setText(Database.db.getTextoDB("plantilla_conf", "fichar"));
			

			// Face and shirt images for the row are requested with the player's position, player
			// id and real team id, the ids passed as strings.
			setCaraCamisetaOnFly(vh.iccj_cara, vh.iccj_camis, false, h.posicion, ""+h.id_jugador, ""+h.id_equipo_real, ""+h.id_equipo_real);
			
			return (view);
		}
		
		public void add(JSONArray root)
		{
			// Appends one Holder per array element, with pos set to the array index, so pos
			// matches the list index only when the list was empty before the call. An element that
			// fails the cast ends the loop through the catch, and the rows added before it are
			// kept.
			if(root!=null)
			{
				try
				{
					for(int i=0;i<root.length();i++)
					{
						JSONObject item = (JSONObject)root.get(i);
						
						Holder h = new Holder();
						
						h.id_jugador=item.optInt("id");
						h.pos=i;
						h.nombre=item.optString("nombre");
						h.posicion=item.optInt("posicion");
						h.posicion_txt=item.optString("posicion_txt");
						h.contrato=item.optInt("contrato");
						h.sueldo=item.optInt("sueldo");
						h.clausula=item.optInt("clausula");
						h.id_equipo_real=item.optInt("id_equipo_real");
						h.equipo_real=item.optString("equipo_real");
						h.extracomunitario=item.optInt("extracomunitario");
						
						list.add(h);
					}
				}
				catch (Exception e)
				{
					myLog("andres",e.getMessage());
					myLog("andres","ERROR AL INSERTAR JUGADOR");
				}
			}
		}

		/**
		 * Caches the row's child views so getView skips findViewById on recycled rows.
		 */
		private class ViewHolder
		{
			TextView iccj_nombre;
			TextView iccj_salario;
			TextView iccj_coste;
			TextView iccj_equipo;
			RelativeLayout iccj_celda;
			TextView iccj_boton;
			ImageView iccj_cara;
			ImageView iccj_camis;
		}
		
		/**
		 * One player row, filled from a jugadores element by add.
		 */
		private class Holder
		{
			int 	id_jugador;
			int 	pos; 			//Guardamos la pos para borrarlo rapido
			String 	nombre;
			int 	posicion;
			String 	posicion_txt;
			int 	contrato;
			int 	sueldo;
			int 	clausula;
			int 	id_equipo_real;
			String 	equipo_real;
			int 	extracomunitario;
		}
		
	}
	
	/**
	 * Puts the localized captions from the text database on the header, the footer buttons and the
	 * requirements slide. The league and team buttons get a caption plus a newline, and later code
	 * appends or replaces the value after that newline.
	 */
	private void actualizarTextosConfBuscar(){
		//txts
		((TextView)findViewById(R.id.conf_buscar_plantilla_conf_total)).setText(Database.db.getTextoDB("plantilla_conf", "total"));
		((TextView)findViewById(R.id.conf_buscar_plantilla_conf_nota_posicion4)).setText(Database.db.getTextoDB("plantilla_conf", "nota_posicion4"));
		
		((TextView)findViewById(R.id.pie_bot_buscar_1)).setText(Database.db.getTextoDB("plantilla_conf", "busqueda_avanzada_liga")+'\n');
		((TextView)findViewById(R.id.pie_bot_buscar_2)).setText(Database.db.getTextoDB("plantilla_conf", "busqueda_avanzada_equipo")+'\n'+Database.db.getTextoDB("comun", "cualquiera"));
		((TextView)findViewById(R.id.pie_bot_buscar_3)).setText(Database.db.getTextoDB("plantilla_conf", "busqueda_avanzada_search")+'\n'+Database.db.getTextoDB("plantilla_conf", "busqueda_avanzada_advanced"));

		((TextView)findViewById(R.id.inc_conf_slide_comun_requisitos)).setText(Database.db.getTextoDB("comun", "requisitos"));
		((TextView)findViewById(R.id.inc_conf_slide_plantilla_conf_minimo_gk)).setText(Database.db.getTextoDB("plantilla_conf", "minimo"));
		((TextView)findViewById(R.id.inc_conf_slide_plantilla_conf_posicion_plural_gk)).setText(Database.db.getTextoDB("plantilla_conf", "posicion_plural_gk"));
		((TextView)findViewById(R.id.inc_conf_slide_plantilla_conf_minimo_df)).setText(Database.db.getTextoDB("plantilla_conf", "minimo"));
		((TextView)findViewById(R.id.inc_conf_slide_plantilla_conf_posicion_plural_df)).setText(Database.db.getTextoDB("plantilla_conf", "posicion_plural_df"));
		((TextView)findViewById(R.id.inc_conf_slide_plantilla_conf_minimo_mf)).setText(Database.db.getTextoDB("plantilla_conf", "minimo"));
		((TextView)findViewById(R.id.inc_conf_slide_plantilla_conf_posicion_plural_mf)).setText(Database.db.getTextoDB("plantilla_conf", "posicion_plural_mf"));
		((TextView)findViewById(R.id.inc_conf_slide_plantilla_conf_minimo_fw)).setText(Database.db.getTextoDB("plantilla_conf", "minimo"));
		((TextView)findViewById(R.id.inc_conf_slide_plantilla_conf_posicion_plural_fw)).setText(Database.db.getTextoDB("plantilla_conf", "posicion_plural_fw"));
		((TextView)findViewById(R.id.inc_conf_slide_plantilla_conf_presupuesto_positivo)).setText(Database.db.getTextoDB("plantilla_conf", "presupuesto_positivo"));
		((TextView)findViewById(R.id.inc_conf_slide_plantilla_conf_minimo_jug)).setText(Database.db.getTextoDB("plantilla_conf", "minimo"));
		((TextView)findViewById(R.id.inc_conf_slide_plantilla_conf_jugadores_min)).setText(Database.db.getTextoDB("plantilla_conf", "jugadores"));
		((TextView)findViewById(R.id.inc_conf_slide_plantilla_conf_maximo)).setText(Database.db.getTextoDB("plantilla_conf", "maximo"));
		((TextView)findViewById(R.id.inc_conf_slide_plantilla_conf_jugadores_max)).setText(Database.db.getTextoDB("plantilla_conf", "jugadores"));
		
		((TextView)findViewById(R.id.cab_bot_logout)).setText(Database.db.getTextoDB("mi_cuenta", "cerrar_ses"));

		((TextView)findViewById(R.id.hd_boton_plusbudget)).setText(Database.db.getTextoDB("comun", "mas"));
		((TextView)findViewById(R.id.hd_boton_plusshields)).setText(Database.db.getTextoDB("comun", "mas"));

		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
		

	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		     
		    // Only a RESULT_OK return is handled here; other codes go straight to the superclass.
		    if(resultCode == RESULT_OK){
		        	
		    	// With no extras, post_bus_av keeps its previous value and the search below still
		    	// runs with it.
		    	Bundle info = data.getExtras();
		    	
		    	int res[]=	Compatibility.getScreenSize(this);
		    	if(info!=null){
		    		post_bus_av = info.getString("ConfAdvBuscarPost");
		    		((TextView)findViewById(R.id.pie_bot_buscar_2)).setText(Database.db.getTextoDB("comun", "equipo")+'\n'+info.getString("Equipo"));
		    		
		    		// Same label narrowing as in the league menu, keyed on the Liga_id extra.
		    		if(info.getInt("Liga_id")==228 ){
						if(res[0]==240 && res[1]==320)
							bot_bus_lig.setTextScaleX(0.8f);
						else
							bot_bus_lig.setTextScaleX(0.9f);
					}else{
						bot_bus_lig.setTextScaleX(1.0f);
					}
		    		
		    		((TextView)findViewById(R.id.pie_bot_buscar_1)).setText(Database.db.getTextoDB("plantilla_conf", "busqueda_avanzada_liga")+'\n'+info.getString("Liga"));
		    	}
		    	
				myLog("andres","POST: "+post_bus_av);
		    	
				// Sends the advanced-search body stored above. When a response arrives, the
				// filters are copied from ConfAdvBuscar's static fields, so later menu searches
				// start from them. The adapter is then cleared, the data re-parsed and the list
				// rebuilt; the transition closes in every case.
				new ConnectToServerAsyncTask()
				.execute(new Connect_Holder[]{new Connect_Holder(
						"plantilla_conf_busc_android.php",
						post_bus_av,
						Connect_Holder.MODE_NORMAL, null,true, 
						new Runnable() {
							@Override
							public void run() {
								if(receivedData!=null){
									stEquipos=ConfAdvBuscar.stEquipos;
									stLigas=ConfAdvBuscar.stLigas;
									adapter.clear();
									actualizarDatos(receivedData);
									populateList();
								}
								closeTransicion();
							}
						})});
			}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	 
	 @Override
		protected void onStart() {
		    super.onStart();
		    FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		    // Flurry continues the same session when the app comes back within 30000 ms.
		    FlurryAgent.setContinueSessionMillis(30000);
		    FlurryAgent.setCaptureUncaughtExceptions(true);
		    
		    // A failure to start the session is printed and otherwise ignored.
		    try{
		    FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		    } catch(Exception e) {
		    	e.printStackTrace();
		    }
		
		}
		  
		  @Override
		protected void onStop() {

			// Ends the timed event started in onCreate; the name must match that string.
			FlurryAgent.endTimedEvent("Activity: "+this.getLocalClassName());
			FlurryAgent.onEndSession(this);
			super.onStop();
			
		}
}
