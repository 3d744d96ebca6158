/*
 * Lets the user pick advanced player-search criteria and returns them to the calling activity as a
 * query string. The criteria live in the public static st* fields, so they outlast each instance.
 * cargarDatos and each selector tap fetch the league, team and cost lists from the server.
 * actualizarDatos turns those lists into arrays and id offsets. onCreateContextMenu shows them as
 * menus whose item ids encode the choice, and onContextItemSelected decodes the ids back into st*
 * values. The search button builds the query and finishes with RESULT_OK or RESULT_NOSEARCH.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfAdvBuscar extends CommonActivity
{
	/**
	 * Current criteria, static so a new instance reopens with the last choices. Zero in stLigas,
	 * stEquipos or either cost means no filter. stOrden is 0 for name order and 1 for cost order.
	 */
	public static int 		stPosicion = 0;
	public static int  		stEquipos = 0;
	public static int 		stCostesMin = 0;
	public static int 		stCostesMax = 0;
	public static int 		stLigas = 0;
	public static int 		stOrden = 0;
	public static String 	stNombre = "";

	/**
	 * Placeholder cost labels, used until actualizarDatos replaces them from the server's "costes"
	 * array. The min entries start one step below the max entries.
	 */
	String[] CostMin = {"0 M", "10 M","20 M","30 M","40 M"};
	String[] CostMax = {"10 M", "20 M","30 M","40 M","50 M"};

	/**
	 * Result code sent instead of RESULT_OK when the built query equals the one received in
	 * "post_anterior", so the caller can skip repeating the search.
	 */
	public static final int RESULT_NOSEARCH = -701;

	/**
	 * Result extras keys: the query string, the team and league labels shown, and the chosen
	 * league id.
	 */
	public static final String POST = "ConfAdvBuscarPost";
	
	public static final String EQUIPO = "Equipo";
	public static final String LIGA = "Liga";
	public static final String LIGA_ID = "Liga_id";
	
	private String postAnterior = new String();

	/**
	 * The position the stored criteria were chosen for: taken before onCreate sets stPosicion, so
	 * it is the one of the previous visit.
	 */
	private int posicionCriterios = stPosicion;


	/**
	 * Offsets added to context-menu item ids so each option type gets its own id range: 2000 for
	 * leagues, 3000 for teams, 4000 for minimum cost, and 4000 plus the minimum-list length for
	 * maximum cost. Each stays 0 until actualizarDatos receives the matching list.
	 */
	private int baseEquipo = 0;
	private int baseCosteMin = 0;
	private int baseCosteMax = 0;
	private int baseLigas = 0;


    ListView lista = null;
    boolean iconState[] = { true, true, true, true };


    LinearLayout cnfl_container = null;
    LinearLayout cnfl_contparent = null;


    RelativeLayout slide = null;
    LinearLayout cnfs_head = null;
    TextView cnfs_head_txt = null;

    TextView min_jugs = null;
    ImageView slide_bot1 = null;
    ImageView slide_bot2 = null;


    boolean isSlideHidden = true;
    int total_jug_fichados_int = 0;
    TextView num_jug_fichando = null;
    TextView total_jug_fichando = null;
    TextView 	bot_bus_lig = null;
    TextView 	bot_bus_equi = null;
    TextView 	bot_bus_costeMin = null;
    TextView 	bot_bus_costeMax = null;
    TextView 	bot_ord_alfa = null;
    TextView 	bot_ord_coste = null;
    TextView 	bot_bus_buscar = null;
    EditText	cadvb_nombre = null;
    TextView 	botMasDinero = null;
    TextView 	botMasEscudos = null;


    /**
     * Option labels and their server ids, kept index-aligned and filled by actualizarDatos.
     */
    private String []aEquipos;
    private int idEquipos[];
    private String []aLigas;
    private int idLigas[];


    @Override
	public void onCreate(Bundle savedInstanceState)
	{

    	currentLayout = R.layout.conf_advbuscar;
		currentHelpPage = "";
        currentConsejero=new String[0];
		
		super.onCreate(savedInstanceState);
       	FlurryAgent.onPageView();

      	FlurryAgent.logEvent("Activity: "+this.getLocalClassName(),true);

      	
      	// Position, team and league come from the launching intent and overwrite the stored
      	// values, so the intent must carry extras.
      	stPosicion = getIntent().getExtras().getInt("posicion_jug");
      	stEquipos = getIntent().getExtras().getInt("equipo_jug");
      	
     	
		stLigas = getIntent().getExtras().getInt("liga_jug");


		
		// Baseline for the unchanged-search check in the search button.
		postAnterior = getIntent().getExtras().getString("post_anterior");  
	
		actualizarTextosConfAdvBuscar();
		
		bot_bus_lig = (TextView) findViewById(R.id.cadvb_liga);
		bot_bus_equi = (TextView) findViewById(R.id.cadvb_equipo);
		bot_bus_costeMin = (TextView) findViewById(R.id.cadvb_coste_min);
		bot_bus_costeMax = (TextView) findViewById(R.id.cadvb_coste_max);
		bot_ord_alfa = (TextView) findViewById(R.id.conf_advbuscar_orden_alfabetica);
		bot_ord_coste = (TextView) findViewById(R.id.conf_advbuscar_orden_coste);
		bot_bus_buscar = (TextView) findViewById(R.id.cadvb_boton);
		cadvb_nombre = (EditText) findViewById(R.id.cadvb_nombre);
		
		

		botMasDinero = (TextView) findViewById(R.id.hd_boton_plusbudget);
		botMasEscudos = (TextView) findViewById(R.id.hd_boton_plusshields);

	


		
		// The tab background reflects the order kept from a previous visit: tab2_1 for name order,
		// tab2_2 for cost order.
		if( stOrden == 0)
			findViewById(R.id.rnk_ll_tab).setBackgroundResource(R.drawable.tab2_1);
		
		if( stOrden == 1)
			findViewById(R.id.rnk_ll_tab).setBackgroundResource(R.drawable.tab2_2);
		
		// Shared by the four selector buttons. It refetches the lists for the current position,
		// team and league, then opens the context menu for the tapped view. The view is registered
		// only around openContextMenu, so the menu opens through this tap and after the data has
		// been refreshed.
		final View.OnClickListener ocl = new View.OnClickListener(){
			public void onClick(final View v)
			{
				new ConnectToServerAsyncTask().execute(new Connect_Holder("plantilla_conf_busc_android.php","busqueda=1&posicion="+stPosicion+"&equipo="+stEquipos+"&liga="+stLigas+"&bloqueados=1"
						,Connect_Holder.MODE_NORMAL,
						null,
						new Runnable() {
							public void run(){
								actualizarDatos(receivedData);

								closeTransicion();
								registerForContextMenu(v);
								openContextMenu(v);
								unregisterForContextMenu(v);

							}
						})
				);

			}
		};
		
		// Tags 5 and 6 mark the two order tabs. A tap only changes stOrden and the background; the
		// order is sent when the user searches.
		final View.OnClickListener oclOrden = new View.OnClickListener(){
			public void onClick(final View v)
			{
				
				final LinearLayout fondo = ((LinearLayout) findViewById(R.id.rnk_ll_tab));		
				
				if( ((Integer) v.getTag()).intValue() == 5)
				{
					fondo.setBackgroundResource(R.drawable.tab2_1);
					stOrden=0;
				}
				if( ((Integer) v.getTag()).intValue() == 6)
				{
					fondo.setBackgroundResource(R.drawable.tab2_2);
					stOrden=1;
				}
				
			}
		};
		
		
		botMasDinero.setOnClickListener(new View.OnClickListener(){public void onClick(final View v){
			startActivityById(0, 3, null);
		}});
		
		botMasEscudos.setOnClickListener(new View.OnClickListener(){public void onClick(final View v){
			myStartActivity(Escudos.class, "escudos_android.php", null, 0, null);
		}});
		
		
		bot_bus_buscar.setOnClickListener(new View.OnClickListener(){public void onClick(final View v){
			
			// Only filters that are set (positive values) are added, while orden and posicion are
			// always added. Example: league 5, no team or costs, name order and position 2 give
			// busqueda=1&liga=5&orden=nombre&posicion=2.
			String post = "busqueda=1";
			if( cadvb_nombre.getText().length() != 0)
			{
				// The name is URL-encoded for the query but kept raw in stNombre, which
				// actualizarDatos puts back into the field.
				post += "&nombre=" + URLEncoder.encode(cadvb_nombre.getText().toString());
				stNombre = cadvb_nombre.getText().toString();
			}
			else
				stNombre = "";
			
			
			
			if (stLigas > 0)
				post += "&liga="+stLigas;
				
			if ( stEquipos > 0)
			post += "&equipo="+stEquipos;
			if ( stCostesMin > 0)
			{
				post += "&costeMin="+stCostesMin;
			}
			if (stCostesMax > 0)
			{
				post += "&costeMax="+stCostesMax;
			}
			if(stOrden == 0)
			{
				post += "&orden=nombre";
			}
			else	if(stOrden == 1)
			{
				post += "&orden=clausula";
			}
			
			post +="&posicion="+stPosicion;
			
			myLog("devlog", "ConfADvBuscar->Post: "+post);
			
			
			// An identical query finishes with RESULT_NOSEARCH and no extras. A new query becomes
			// postAnterior and is returned with the labels shown, so the caller can display them
			// without looking the ids up.
			if( post.compareTo(postAnterior) != 0 )
			{	
				postAnterior = post;
				myLog("devlog", "ConfADvBuscar->PostAnter: "+postAnterior);
				
				Bundle info=new Bundle();
				info.putString(POST, post);  
				info.putString(EQUIPO, bot_bus_equi.getText().toString());
				info.putString(LIGA, bot_bus_lig.getText().toString());
				info.putInt(LIGA_ID, stLigas);
				
				Intent i = new Intent();
				i.putExtras(info);
				setResult(RESULT_OK,i);
			}
			else
				setResult(RESULT_NOSEARCH);	
			finish();
		}
		});
			

		bot_bus_lig.setOnClickListener(ocl);
		bot_bus_equi.setOnClickListener(ocl);
		bot_bus_costeMin.setOnClickListener(ocl);
		bot_bus_costeMax.setOnClickListener(ocl);
		bot_ord_alfa.setOnClickListener(oclOrden);
		bot_ord_coste.setOnClickListener(oclOrden);
		// Tags identify the button: onCreateContextMenu reads 1 league, 2 team, 3 min cost and 4
		// max cost, and oclOrden reads 5 and 6.
		bot_bus_lig.setTag(Integer.valueOf(1));
		bot_bus_equi.setTag(Integer.valueOf(2));
		bot_bus_costeMin.setTag(Integer.valueOf(3));
		bot_bus_costeMax.setTag(Integer.valueOf(4));
		bot_ord_alfa.setTag(Integer.valueOf(5));
		bot_ord_coste.setTag(Integer.valueOf(6));
		
		cargarDatos();

	}
    
    public void onResume()
    {
    	super.onResume();
    	
    	// onCreate has just reset stPosicion from the intent. If it differs from the position the
    	// stored criteria were chosen for, cost, order and name are cleared, while league and
    	// team, taken from the intent, stay.
    	if (posicionCriterios != stPosicion)
    	{
    		posicionCriterios = stPosicion;
    		limpiarDatosBusqueda();
    	}
    }
    
    /**
     * Resets the position-dependent criteria to no filter and name order, then reapplies the last
     * received data to the labels.
     */
    protected void limpiarDatosBusqueda()
	{
		stCostesMin = 0;
		stCostesMax = 0;
		stOrden = 0;
		stNombre = "";
		findViewById(R.id.rnk_ll_tab).setBackgroundResource(R.drawable.tab2_1);
		
		actualizarDatos(receivedData);
	}
    
  

	/**
	 * Same request the selector taps send, but it opens no menu. The runnable reads receivedData
	 * once the request has completed.
	 */
	protected void cargarDatos()
	{					
		myLog("devlog","ConfAdvBuscar-CargarDAtos post:busqueda=1&posicion="+stPosicion+"&equipo="+stEquipos+"&liga="+stLigas+"&bloqueados=1");
		
		new ConnectToServerAsyncTask().execute(new Connect_Holder("plantilla_conf_busc_android.php"
				,"busqueda=1&posicion="+stPosicion+"&equipo="+stEquipos+"&liga="+stLigas+"&bloqueados=1"
				,Connect_Holder.MODE_NORMAL
				,null
				,new Runnable() {
					public void run(){
						actualizarDatos(receivedData);
						closeTransicion();
					}
				})
				);	
		
	
	}
	
	
    /**
     * Parses each list present in data and sets its offset base; a missing key keeps the previous
     * arrays and base. Button labels are set to the entry whose id or value matches the stored
     * criterion. Null data only reaches the base call.
     */
    protected  void actualizarDatos(final JSONObject data)
	{
		if(data !=null)
		{
		
			// Restores the name typed on an earlier visit.
			if (stNombre !="")
				cadvb_nombre.setText(stNombre);
		
			JSONArray item = data.optJSONArray("ligas");
			if(item != null)
			{
				aLigas=new String[item.length()];
				idLigas=new int[item.length()];

				// A failure stops filling and leaves later entries null or 0, but baseLigas is
				// still set.
				try{	
					for(int i=0; i<item.length();i++)
					{
					 final JSONObject itemObj = (JSONObject) item.get(i);
					 aLigas[i] = itemObj.optString("nombre");
					 idLigas[i] = itemObj.optInt("id");
					 
					 if(stLigas==idLigas[i])
						 bot_bus_lig.setText(aLigas[i]);
					 
					 myLog("devlog","aliga["+i+"]"+aLigas[i]);
					}
				}
				catch(Exception ex){}
				baseLigas=2000;
			
			}		

	
			
			item = data.optJSONArray("equipos");
			if(item != null)
			{
				aEquipos=new String[item.length()];
				idEquipos=new int[item.length()];

				try{	
					for(int i=0; i<item.length();i++)
					{
					 final JSONObject itemObj = (JSONObject) item.get(i);
					 aEquipos[i] = itemObj.optString("nombre");
					 idEquipos[i] = itemObj.optInt("id");
					 
					 if(stEquipos==idEquipos[i])
						 bot_bus_equi.setText(aEquipos[i]);
					 myLog("devlog","aEquipo["+i+"]"+aEquipos[i]);
					}
				}
				catch(Exception ex){}
				baseEquipo=3000;
			
			}
			
			
			
			item = data.optJSONArray("costes");
			if(item != null)
			{
				// costes holds n values: CostMin takes the first n-1 and CostMax the last n-1.
				// With 0,10,20,30,40,50 the minimum menu offers 0 to 40 and the maximum 10 to 50.
				// costes must hold at least one value, or the array size is negative.
				CostMin= new String[item.length()-1]; 
				for(int i=0; i<CostMin.length;i++)
				{
					CostMin[i]=item.optString(i);
					if(stCostesMin!=0)
						bot_bus_costeMin.setText(stCostesMin+" M");
				}
				baseCosteMin=4000;
			}
			
			
			item = data.optJSONArray("costes");
			if(item != null)
			{
				CostMax= new String[item.length()-1]; 
				for(int i=0; i<CostMax.length;i++)
				{
					CostMax[i]=item.optString(i+1);
					if(stCostesMax!=0){
						myLog("devlog","Me cambia el Texto por :"+stCostesMax);
						bot_bus_costeMax.setText(stCostesMax+" M");
					}
				}
				// Max ids start right after the last min id; for example, 5 min entries give
				// baseCosteMax 4005.
				baseCosteMax= baseCosteMin+CostMin.length;
			}
			
			
		
		}
		super.actualizarDatos(data);
}

    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	
        	String []opciones = null;
        
        	int []idOpciones = null;
	       	int baseIdx = 0;
        	// Each tag picks its list and offset. Case 3 fixes baseCosteMin at 4000, and case 4
        	// derives baseCosteMax from baseCosteMin and the current CostMin length, so the cost
        	// menus also work with the placeholder arrays.
        	int tag = ((Integer)v.getTag()).intValue();
        	
        	
        switch(tag) {
            case 1:
            	opciones=aLigas;
            	idOpciones = idLigas;
            	baseIdx=baseLigas;
                break;
            case 2:
            	opciones=aEquipos;
            	idOpciones = idEquipos;
                baseIdx=baseEquipo;
                break;
            case 3:
            	opciones=CostMin;
            	baseCosteMin=4000;
            	baseIdx=baseCosteMin;
                break;
            case 4:
            	opciones=CostMax;
            	baseCosteMax= baseCosteMin+CostMin.length;
            	baseIdx=baseCosteMax;
                break;

        }
        
        if(opciones!=null)
        {
        	
        	// League and team items use server id plus base, so the selection handler recovers the
        	// id. Cost items use list index plus base. The branch is chosen by comparing baseIdx
        	// with each base, so the bases must differ.
        	if(baseIdx==baseEquipo)
        	{
        		for (int i=0; i<opciones.length; i++)
            	{
            		menu.add(0, idOpciones[i]+baseIdx, i, opciones[i]);
            	}
        	}else if(baseIdx==baseLigas)
        	{
        		for (int i=0; i<opciones.length; i++)
            	{
            		menu.add(0, idOpciones[i]+baseIdx, i, opciones[i]);
            	}
        	}else if(baseIdx==baseCosteMin)
        	{
        		for (int i=0; i<opciones.length; i++)
            	{
            		menu.add(0, baseIdx+i, i, opciones[i]+" M");
            	}
        	}else if(baseIdx==baseCosteMax)
        	{
        		for (int i=0; i<opciones.length; i++)
            	{
        			menu.add(0, baseIdx+i, i, opciones[i]+" M");
            	}
        	}

        }
        
        
         
        super.onCreateContextMenu(menu, v, menuInfo);  
        
    }  
    
   
	 @Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		 // Item ids are a base offset per option type plus the league/team id or the cost index
		 int id = item.getItemId();
		 
		 // Id ranges decode as follows: 2000 to 2999 is a league and 3000 up to baseCosteMin is a
		 // team, so league and team ids must stay below 1000. A league choice resets the team to 0
		 // and its label to the "any" text.
		 if(id >=baseLigas && id<baseEquipo)
		 {
			 stLigas=id-baseLigas;
			 stEquipos=0;
			 
			 bot_bus_equi.setText(Database.db.getTextoDB("comun", "cualquiera"));
			 bot_bus_lig.setText(item.getTitle().toString());
		 }
		 
		 if(id >=baseEquipo && id<baseCosteMin)
		 {
			 stEquipos=id-baseEquipo;
			 bot_bus_equi.setText(item.getTitle().toString()); 
		 }
		 if(id >=baseCosteMin && id<baseCosteMax)
		 {
			 // Min index i gives i*10 M. If that is not below a set maximum it becomes the maximum
			 // minus 10; for example, max 20 and a chosen 30 give 10.
			 stCostesMin=(id-baseCosteMin)*10;
			 
			 if (stCostesMax!=0 && stCostesMin>=stCostesMax)
			 {
				 stCostesMin=stCostesMax-10;
				 bot_bus_costeMin.setText(stCostesMin+" M"); 
			 }
			 else
			 bot_bus_costeMin.setText(item.getTitle().toString()); 
		 }
		 if(id >=baseCosteMax)
		 {

			 // Any id from baseCosteMax up is a max cost: index i gives (i+1)*10 M, because
			 // CostMax starts one step up. A value not above a set minimum becomes the minimum
			 // plus 10; for example, min 30 and a chosen 20 give 40.
			 stCostesMax=(id-baseCosteMax+1)*10;
			 myLog("devlog","CosteMin:"+stCostesMin+" CosteMax: "+stCostesMax);
			 if (stCostesMin!=0 && stCostesMin>=stCostesMax)
			 {
				 stCostesMax=stCostesMin+10;
				 bot_bus_costeMax.setText(stCostesMax+" M"); 
			 }else
			 bot_bus_costeMax.setText(item.getTitle().toString());
	    }	 
		 
		 
		 return super.onContextItemSelected(item);
	}

    


    /**
     * Fills the labels from the localized text table. cadvb_equipo starts at the "any" text until
     * actualizarDatos finds a matching team id.
     */
    private void actualizarTextosConfAdvBuscar()
    {
    	
    	((TextView) findViewById(R.id.conf_advbuscar_comun_busqueda_avanzada_titulo)).setText(Database.db.getTextoDB("comun", "busqueda_avanzada_titulo"));
    	((TextView) findViewById(R.id.conf_advbuscar_comun_busqueda_avanzada_nombre)).setText(Database.db.getTextoDB("comun", "busqueda_avanzada_nombre"));
    	((TextView) findViewById(R.id.conf_advbuscar_plantilla_conf_busqueda_avanzada_liga)).setText(Database.db.getTextoDB("plantilla_conf", "busqueda_avanzada_liga"));
    	((TextView) findViewById(R.id.conf_advbuscar_plantilla_conf_busqueda_avanzada_equipo)).setText(Database.db.getTextoDB("plantilla_conf", "busqueda_avanzada_equipo"));
    	((TextView) findViewById(R.id.cadvb_equipo)).setText(Database.db.getTextoDB("comun", "cualquiera"));

    	((TextView) findViewById(R.id.conf_advbuscar_comun_coste)).setText(Database.db.getTextoDB("comun", "coste"));
    	
    	((TextView) findViewById(R.id.cadvb_boton)).setText(Database.db.getTextoDB("plantilla_conf", "buscar"));

    	((TextView) findViewById(R.id.cab_bot_logout)).setText(Database.db.getTextoDB("mi_cuenta", "cerrar_ses"));
    	((TextView) findViewById(R.id.hd_boton_plusbudget)).setText(Database.db.getTextoDB("comun", "mas"));
    	((TextView) findViewById(R.id.hd_boton_plusshields)).setText(Database.db.getTextoDB("comun", "mas"));    	
        
        ((TextView) findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));


    }

    

	/**
	 * Starts the analytics session each time the screen becomes visible; a start failure is only
	 * printed.
	 */
	@Override protected void onStart()
	{
		super.onStart();

        FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try{
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		}catch(Exception ex){ex.printStackTrace();}

	}

	@Override protected void onStop()
	{
		// Closes the timed event opened in onCreate before ending the session.
		FlurryAgent.endTimedEvent("Activity: "+this.getLocalClassName());

		FlurryAgent.onEndSession(this);

		
		super.onStop();

	}
				
}
