/*
 * Shows a three-tab shop screen: each tab loads its item list from the page at the same index in
 * Urls, and the reply lands in receivedData. populateList builds a fresh SeccionesAdapter from
 * that reply, and the adapter parses each item into a Holder and draws it as a row. The shields
 * and price buttons check the session balance, then post a purchase to the current tab's page and
 * rebuild the list from the reply. RemainingTimers ticks every 100 ms to refresh the countdowns on
 * limited items and remove rows whose time has run out. The code shares tabSelected, nextTab,
 * receivedData, adapter and timers, so timers must exist before populateList or getView runs.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tienda extends CommonActivity {

	/**
	 * Tab label views, looked up in onCreate; index i matches tabs[i], tabImg[i] and Urls[i].
	 */
	TextView[] tvTab = new TextView[3];
	private final int[] tabs = { R.id.shp_tv_tab1, R.id.shp_tv_tab2, R.id.shp_tv_tab3 };
	/**
	 * Background drawn behind the selected tab only; updateTabsImages gives every other tab
	 * resource 0, which removes its background.
	 */
	private final int[] tabImg = { R.drawable.tab_on_left, R.drawable.tab_on_mid, R.drawable.tab_on_right };

	/**
	 * Context menu item ids are offset plus array index, so the handler can tell the two menus
	 * apart by range: installations take 1100 to 1199 and countries 1200 and up. Country index 3
	 * becomes id 1203. Installations start at index 1, so element 0 of their array never becomes a
	 * menu entry.
	 */
	private static final int	MENU_START_PAISES			= 0;
	private static final int	MENU_OFFSET_PAISES			= 1200;
	private static final int	MENU_START_INSTALAC			= 1;
	private static final int	MENU_OFFSET_INSTALAC		= 1100;

	/**
	 * tabSelected is the tab whose data is on screen; nextTab is the tab being requested. They
	 * differ only while a tab request is in flight.
	 */
	private int tabSelected = -1;
	private int nextTab = -1;

	public static final int URL_ESPECIAL = 0;
	public static final int URL_EQUIPAMIENTO = 1;
	public static final int URL_ESTIMULOS = 2;

	/**
	 * Keys read from the saved state or the intent extras in onCreate.
	 */
	public final static String PARAM_TAB = "tab";
	public final static String PARAM_ID = "item_id";
	
	/**
	 * Server page for each tab; updateTabs and lanzarCompra index it with a tab number, so the
	 * index must stay within 0 to 2.
	 */
	public static final String[] Urls = {
			"junta_directiva_android.php",
			"junta_equipamiento_android.php",
			"junta_estimulos_android.php",
	};

	TextView tvEscudos = null;
	TextView botMas = null;
	ListView lista = null;
	SeccionesAdapter adapter = null;
	RemainingTimers timers = null;
	
	// Variables recibidas
	private int goToTab = -1;
	/**
	 * Row to scroll to once goToTab's data is shown; populateList treats -2 as a special value.
	 */
	private int goToItemId = -1;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// When the session variable "jugando" is "0", the main layout and the conf layout swap
		// roles. Both fields are set before super.onCreate is called.
		if( Database.db.getVarSession("jugando", "").equals("0") )
		{
			currentLayout = R.layout.tienda_conf;
			currentConfLayout = R.layout.tienda;
		}
		else
		{
			currentLayout = R.layout.tienda;
			currentConfLayout = R.layout.tienda_conf;			
		}

		super.currentHelpPage = "portada&ancla=directiva";
		// The hint text comes from the local text table under "consejos".
		super.currentConsejero = new String[]{Database.db.getTextoDB("consejos", "txt_directiva")};
		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
		
		// Fills the screen's static labels from the Database text table, choosing header labels by
		// the same "jugando" check.
		actualizarTextosTienda();
		
		Bundle extras =  null;

		// Saved state takes precedence over the intent extras, so a recreated activity reads the
		// tab and item from the Bundle it was given.
		if( savedInstanceState != null )
			extras = savedInstanceState;
		else
			extras =  getIntent().getExtras();
		
		if( extras != null )
		{
			if( extras.containsKey(PARAM_TAB) )
			 	goToTab = extras.getInt(PARAM_TAB, -1);
			
			if( extras.containsKey(PARAM_ID) )
				goToItemId = extras.getInt(PARAM_ID, -1);
		}
		
		lista = (ListView)findViewById( R.id.lista );
		tvEscudos = (TextView)findViewById( R.id.shp_tv_escudos );
		botMas = (TextView)findViewById( R.id.shp_bot_mas );
		
		// Opens the Escudos screen and passes fromConf through, so that screen knows which context
		// it came from.
		botMas.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent( context, Escudos.class );
				intent.putExtra("fromConf", fromConf);
				myStartActivity( intent, "escudos_android.php" );
			}
		});

		// One listener serves all three tabs. Each tab view's tag must be a numeric string,
		// because parseInt throws on anything else.
		View.OnClickListener ocl = new View.OnClickListener(){
			@Override
			public void onClick( View v )
			{
				updateTabs( Integer.parseInt((String) v.getTag()) );
			}
		};
		
		for( int i=0; i<tvTab.length; ++i ){
			tvTab[i] = (TextView)findViewById( tabs[i] );
			tvTab[i].setOnClickListener( ocl );		
		}
		
	    // Both fields get the same value, so updateTabs here only paints the tab images and starts
	    // no request; the first tab's data is already in receivedData.
	    nextTab = tabSelected = goToTab != -1 ? goToTab : 0;
		updateTabs( tabSelected );
		
		// A previous timer, if any, is stopped, because a cancelled java.util.Timer cannot be
		// restarted.
		if( timers != null )
			timers.cancel();
		
		// Must run before populateList, which calls timers.clearAll, and before any getView, which
		// calls timers.add.
		timers = new RemainingTimers();

		actualizarDatos( receivedData );
		populateList();
		
		myLog("ERIC", "Estamos en el onCreate");
	}

	@Override
	protected void onStop() {
		// Closes the timed event opened in onCreate under the same name.
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
		// A cancelled java.util.Timer cannot restart: onRestart builds a new RemainingTimers.
		timers.cancel();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		timers = new RemainingTimers();
		// Binding the rows again gives them to the new timer.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		// A session resumed within 30 seconds counts as the same analytics session; exceptions
		// from onStartSession are printed and ignored.
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try{
			FlurryAgent.onStartSession( getApplicationContext(), FLURRY_API_KEY );
		} catch ( Exception e ){e.printStackTrace();}
	}

	@Override
	protected void actualizarCabecera( JSONObject json ) {
		super.actualizarCabecera( json );

		// Shows the header's shield count in the shop's own shields label.
		if(tvEscudos != null)
			tvEscudos.setText( cab_escudos+"" );

		boolean mostrarHome = true;

	    // mostrarHome turns false only when the reply's session object has jugando 0; a null json
	    // leaves it true.
	    if(json != null){
	       	JSONObject session = json.optJSONObject("session");
	       	if(session.optInt("jugando", 0) == 0)
	       		mostrarHome = false;
	       	else
	    	   	mostrarHome = true;

		}
	    
		// When not playing, the money label shows the session value "disponible" instead of the
		// header budget.
		if( !mostrarHome ) {
			myLog("ERIC", "Escudos.java: Debería mostrarse el presupuesto");
		    tvDinero.setText( formatearDinero( Database.db.getVarSessionInt("disponible", 0) ) );
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu( menu, v, menuInfo );
	    
	    // The row whose dropdown or shields button was clicked last; its adapter index is
	    // desplegableId.
	    SeccionesAdapter.Holder h = adapter.getCurrentDesplegable();

		JSONArray array = null;
		String objName = "";
		int offsetId = 0;
		int start = 0;
		
		// Ids 17 and 19 pick the countries and installations arrays with their own offsets; other
		// ids leave objName empty.
		if( h.id == 17 ) // Países
		{
			objName = "array_paises";
			offsetId = MENU_OFFSET_PAISES;
			start = MENU_START_PAISES;
		}
		if( h.id == 19 ) // Instalaciones
		{
			objName = "array_inst";
			offsetId = MENU_OFFSET_INSTALAC;
			start = MENU_START_INSTALAC;
		}
		
		// Menu labels come from the current receivedData, so they match the data the list was
		// built from.
		array = receivedData.optJSONArray( objName );
		int size = array.length();
		
	    for(int i=start; i< size; i++) {
	    	int id = offsetId+i;

	    	// If getString throws, the loop stops and the entries added so far stay in the menu.
	    	try {
	    		menu.add( 0, id, i, array.getString(i) );
			} catch (Exception ex) {
				break;
			}
	    }

	}

	@Override
    public boolean onContextItemSelected( MenuItem item ) {
        // Ids in the installation range only record the pick and show its title in the row's
        // description; the purchase waits for a buy button, which passes selected_item along. A
        // country pick buys at once with shields: id 1205 sets selected_item to 5 and calls
        // lanzarCompra(17, tipo_limited, 1, 5). Any other id goes to the base class.
        boolean bExit = true;
        SeccionesAdapter.Holder h = adapter.getCurrentDesplegable();

        int id = item.getItemId();
        
        if( id >= MENU_OFFSET_INSTALAC && id < MENU_OFFSET_PAISES ) {
            adapter.getCurrentDesplegableView().setText( item.getTitle() );
            h.selected_item = id-MENU_OFFSET_INSTALAC;
        } else if( id >= MENU_OFFSET_PAISES ) {
        	h.selected_item = id - MENU_OFFSET_PAISES;
        	lanzarCompra( h.id, h.tipo_limited, 1, h.selected_item );
        } else
        	bExit = super.onContextItemSelected( item );
        
        return bExit;
    }

	@Override
	protected void actualizarDatos(JSONObject json) {
		// The shields label is refreshed from the session before the visibility choice.
		tvEscudos.setText( Database.db.getVarSession("escudos", "0") );

		boolean mostrarHome = true;

	    // Here the choice reads the session variable "jugando", not the reply; a null json still
	    // leaves mostrarHome true.
	    if(json != null){
	       	JSONObject session = json.optJSONObject("session");
	       	if(Database.db.getVarSession("jugando", "").equals("0"))
	       		mostrarHome = false;
	       	else
	    	   	mostrarHome = true;
		}

		// While playing, the home button and the tab bar are shown. Otherwise both plus buttons
		// are disabled and greyed.
		if( mostrarHome ) {
			myLog("ERIC", "Escudos.java: Debería mostrarse botón Home");
			findViewById(R.id.pie_boton_home).setVisibility( View.VISIBLE );
			findViewById(R.id.tienda_barra_tabs).setVisibility( View.VISIBLE );
			
		} else {
			myLog("ERIC", "Escudos.java: NO debería mostrarse botón Home");
			findViewById(R.id.hd_boton_plusbudget).setEnabled( false );
			findViewById(R.id.hd_boton_plusshields).setEnabled( false );
			
			((TextView)findViewById(R.id.hd_boton_plusbudget)).setTextColor( Color.GRAY );
			((TextView)findViewById(R.id.hd_boton_plusshields)).setTextColor( Color.GRAY );
		}
		
		// The base class update runs after the shop's own view changes.
		super.actualizarDatos(json);
	}
	
	/**
	 * Repaints first, which still marks the old tab until the load ends. For a different tab it
	 * requests that tab's page; the callback rebuilds the list and only then makes the tab
	 * current. Clicking the current tab does nothing more than repaint.
	 */
	private void updateTabs( int pos ) {
		updateTabsImages();
		
		if( pos != tabSelected ) {
			nextTab = pos;
			new ConnectToServerAsyncTask().execute(
				new Connect_Holder( Urls[nextTab], null, Connect_Holder.MODE_NORMAL, null, 
					new Runnable() {
						// populateList runs before tabSelected changes, which is why Holder
						// parsing reads nextTab to know the tab being loaded.
						public void run() {
							populateList();
							tabSelected = nextTab;
							updateTabsImages();
						}
					})
			);
		}
	}

	private void updateTabsImages() {
		for( int i=0; i<tvTab.length; ++i ) {
			tvTab[i].setBackgroundResource( tabSelected == i ? tabImg[i] : 0 );
		}
	}
	
	/**
	 * A new adapter each time drops the previous rows, the image map and any dropdown pick, and
	 * the list is reset to the top.
	 */
	void populateList() {
		adapter = new SeccionesAdapter();
		lista.setAdapter( adapter );
		lista.setSelectionFromTop( 0, 0 );
		
		if( receivedData != null ) {
			JSONArray dataArray = receivedData.optJSONArray("datos_directiva");

			if( dataArray != null ) {
				myLog("ERIC", "Tienda.java: datos_directiva, tenemos datos");
				adapter.add( dataArray );
			}

			// When the list being shown is goToTab's, it scrolls to the row whose item id is
			// goToItemId, offset by the fading edge length. A value of -2 passes getCount()-1 to
			// getPosFromId, which compares it against item ids; an id that is not found gives row
			// 0.
			if( tabSelected == goToTab )
				lista.setSelectionFromTop( adapter.getPosFromId(goToItemId != -2 ? goToItemId : adapter.getCount()-1 ), lista.getVerticalFadingEdgeLength() );
			
			// Clears the previous rows' view references from the timer; getView registers the new
			// ones.
			timers.clearAll();
			
		} else { 
			myLog("ERIC", "Tienda.java: datos_directiva, NO tenemos datos" );
			// With no data the new adapter is emptied and the list is redrawn blank.
			adapter.clear();
			adapter.notifyDataSetChanged();
		}

	}


	private void lanzarCompra( int id, int tipo_limited, int mode, int desplegableId )
	{
		// Builds the form body. On tab 0, an item that is not limited is bought by zone, with the
		// dropdown pick: id 17 with pick 4 gives "envio=1&zona=17&pais=4". Anything else is bought
		// by item with a payment mode: mode 2 for id 8 gives "envio=1&modo_compra=dinero&vg=8".
		String post = "envio=1";

	    if( tabSelected == 0 && tipo_limited == 0 ) {
	    	post += "&zona="+id;
			
			if( id == 17 ) /* PAISES */
				post += "&pais="+desplegableId;
	
			if( id == 19 ) /* INSTALACIONES */
				post += "&par="+desplegableId;	
	    } else {
        	post += "&modo_compra=" + (mode==1 ? "escudos" : "dinero" ) + "&vg=" + id;
	    }
	    
	    // A limited item switches the current tab to its tipo_limited value before the request.
	    // That value indexes Urls, so it must be at most 2; nextTab is left as it was.
	    if( tipo_limited > 0 )
        	tabSelected = tipo_limited;
        	
	    // The reply replaces receivedData; the callback repaints the tabs, because tabSelected may
	    // have changed, then rebuilds the list.
	    new ConnectToServerAsyncTask().execute(
				new Connect_Holder( Urls[tabSelected], post, Connect_Holder.MODE_NORMAL, null, new Runnable() {
					public void run() {
						updateTabsImages();
						populateList();
					}
				})
			);
	}
	
	/**
	 * Holds the parsed rows, keeps the state of the row whose dropdown or shields menu is open,
	 * and binds each row view.
	 */
	private class SeccionesAdapter extends BaseAdapter{

		ArrayList<Holder> list = new ArrayList<Holder>();
		/**
		 * Bitmap map handed to setImageCache for this adapter; populateList discards it with the
		 * adapter.
		 */
		Map<String, Bitmap> images = new HashMap<String, Bitmap>();
		/**
		 * List index of the row whose menu was opened; it stays -1 until a click sets it, and only
		 * after that may getCurrentDesplegable be called.
		 */
		int desplegableId = -1;
		TextView desplegableView = null;
		
		public SeccionesAdapter() {
			super();
		}
		
		public void clear() {
			list.clear();
			images.clear();
			myLog("LIST", "Hemos limpiado la lista del adaptador");
		}
		
		public Holder getCurrentDesplegable() {
			return list.get(desplegableId);
		}

		public TextView getCurrentDesplegableView() {
			return desplegableView;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Holder getItem( int pos ) {
			return list.get(pos);
		}

		@Override
		public long getItemId( int pos ) {
			return pos;
		}
		
		/**
		 * Linear search by item id, not position; an id that is not found returns 0, so the list
		 * scrolls to the top.
		 */
		public int getPosFromId( long id ) {
			for(int i=0; i<list.size(); i++) {
				if( list.get(i).id == id )
					return i;
			}
			
			return 0;
		}
		
		/**
		 * Later holders are shifted down so each holder's pos stays equal to its list index.
		 */
		public void removeItem( int pos ) {
			list.remove(pos);
			
			for( int i=pos; i<list.size(); i++ ) 
				list.get(i).pos--;
			  
			myLog("LIST", "Hemos elimando un elemento. Posición: "+pos);
			notifyDataSetChanged();
		}
		
		/**
		 * The tag holds the row position. The view is registered for a context menu only while
		 * opening it, so normal clicks never show one, and onCreateContextMenu reads the
		 * desplegableId set here.
		 */
		View.OnClickListener oclDesplebable = new View.OnClickListener() {			
			@Override
			public void onClick( View v ) {
				desplegableId = (Integer)v.getTag();
				desplegableView = (TextView) v;
				registerForContextMenu( v );
				openContextMenu( v );
				unregisterForContextMenu( v );
			}
		};

		/**
		 * Compares the session shield count with the item's shield price. Country item 17 opens
		 * the country menu and the purchase happens when a country is picked; other items buy at
		 * once with shields, sending selected_item, which is either the installation pick or -1. A
		 * short balance opens the top-up dialog.
		 */
		View.OnClickListener oclBotonEscudo = new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				Holder h = getItem( (Integer)v.getTag() );
				
				if( Database.db.getVarSessionInt("escudos", 0) >= h.escudos )  {
					
					/** Comprobamos si tiene que mostrar el popup **/
					if( h.id == 17 ) {
						desplegableId = (Integer)v.getTag();
						registerForContextMenu( v );
						openContextMenu( v );
						unregisterForContextMenu( v );
					} else {
						lanzarCompra( h.id, h.tipo_limited, 1, h.selected_item );
					}

				} else {
					showPlusXDialog( PLUSX_ESCUDOS );				
				}
			}
		};

		/**
		 * The same flow for money, checked against the session value "presupuesto_actual_usuario"
		 * and sent with mode 2.
		 */
		View.OnClickListener oclBotonPrecio = new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				Holder h = getItem( (Integer)v.getTag() );
				
				if( Database.db.getVarSessionInt("presupuesto_actual_usuario", 0) >= h.coste )
					lanzarCompra( h.id, h.tipo_limited, 2, h.selected_item );
				else
					showPlusXDialog( PLUSX_DINERO );
			}
		};

		/**
		 * Always inflates a new row and ignores the recycled view. The equipment layout,
		 * item_tienda2, is used on tab 1, and on tab 0 for items flagged bEquipamiento. The same
		 * test chooses the label filler and the description block below, so the three checks must
		 * stay the same.
		 */
		@Override
		public View getView( int pos, View view, ViewGroup parent ) {

			Holder h = list.get( pos );
			
			LayoutInflater inflate = LayoutInflater.from( context );
			
			View v = null;
			
			if( tabSelected == 1 || (tabSelected == 0 && h.bEquipamiento == true) )  
				v = inflate.inflate( R.layout.item_tienda2, parent, false );
			else
				v = inflate.inflate( R.layout.item_tienda1, parent, false );
			
			if( tabSelected == 1 || (tabSelected == 0 && h.bEquipamiento == true) )
				actualizarTextosItemTienda2(v);
			else 
				actualizarTextosItemTienda1(v);
			
			/* Obtenemos todos los objetos */
			ViewHolder vh = new ViewHolder();
			vh.ishp_bg 			= (RelativeLayout)v.findViewById( R.id.ishp_bg );
			vh.ishp_image 		= (ImageView)v.findViewById( R.id.ishp_image );
			vh.ishp_limited 	= (RelativeLayout)v.findViewById( R.id.ishp_limited );
			vh.ishp_limited_remain = (TextView)v.findViewById( R.id.ishp_limited_remain );
			vh.ishp_newitem		= (RelativeLayout)v.findViewById( R.id.ishp_newitem );
			vh.ishp_title 		= (TextView)v.findViewById( R.id.ishp_title );
			vh.ishp_bot_money 	= (LinearLayout)v.findViewById( R.id.ishp_bot_money );
			vh.ishp_bot_money_txt = (TextView)v.findViewById( R.id.ishp_bot_money_txt );
			vh.ishp_bot_escud 	= (LinearLayout)v.findViewById( R.id.ishp_bot_escud );
			vh.ishp_bot_escud_txt = (TextView)v.findViewById( R.id.ishp_bot_escud_txt );
			vh.ishp_desc		= (TextView)v.findViewById( R.id.ishp_desc );
			vh.ishp_atack		= (TextView)v.findViewById( R.id.ishp_atack );
			vh.ishp_defense 	= (TextView)v.findViewById( R.id.ishp_defense );
			vh.ishp_jug1 		= (ImageView)v.findViewById( R.id.ishp_jug1 );
			vh.ishp_jug2 		= (ImageView)v.findViewById( R.id.ishp_jug2 );
			vh.ishp_jug3 		= (ImageView)v.findViewById( R.id.ishp_jug3 );
			vh.ishp_jug4 		= (ImageView)v.findViewById( R.id.ishp_jug4 );
			vh.ishp_partidos 	= (TextView)v.findViewById( R.id.ishp_partidos );
			vh.ishp_locked		= (RelativeLayout)v.findViewById( R.id.ishp_locked );
			vh.ishp_locked_txt 	= (TextView)v.findViewById( R.id.ishp_locked_txt );
			v.setTag(vh);
			
			// Registers the new row with the timer under slot pos modulo 20, replacing any older
			// view kept there.
			timers.add(vh, pos);
			
			// Clears a leftover zoom-out animation on the row background before binding.
			vh.ishp_bg.clearAnimation();
			
			/* Sincronizamos el texto */
            synchronized( adapter ) {
            	
            	// Actualizamos el holder
            	vh.holder = h;
            	
            	// Background
    			vh.ishp_bg.setVisibility( !h.bLocked ? View.VISIBLE : View.GONE );

            	// Locked
    			vh.ishp_locked.setVisibility( h.bLocked ? View.VISIBLE : View.GONE );
    			// The unlock text is followed by the "siguiente_nivel" value from the current
    			// reply.
    			vh.ishp_locked_txt.setText(Database.db.getTextoDB("directiva", "sigui_desblo") +" "+ receivedData.optInt("siguiente_nivel"));
            	
            	/* Titulo */
    			vh.ishp_title.setText( h.titulo );
    			
    			/* Precio */
    			vh.ishp_bot_money.setVisibility( h.bDinero ? View.VISIBLE : View.GONE );
    			vh.ishp_bot_money_txt.setText( formatearDinero(h.coste) );
    	        vh.ishp_bot_money.setOnClickListener( oclBotonPrecio );
    	        // The tag holds the row position, which the buy listeners use to fetch the Holder.
    	        vh.ishp_bot_money.setTag(pos);

    			/* Escudos */
    			vh.ishp_bot_escud.setVisibility( h.bEscudos ? View.VISIBLE : View.GONE );
    			vh.ishp_bot_escud_txt.setText( ""+(int)h.escudos );
    	        vh.ishp_bot_escud.setOnClickListener( oclBotonEscudo );
    	    	vh.ishp_bot_escud.setTag(pos);
    	    	
    	    	// The installations dropdown opens from the description, which then shows the pick.
    	    	if( h.bDropdown && h.id == 19 ) {
    	    		vh.ishp_desc.setOnClickListener( oclDesplebable );
    	    		vh.ishp_desc.setTag(pos);
    	    	}
    	    	
    			/* LIMITED */

                vh.ishp_limited.setVisibility( h.bLimited ? View.VISIBLE : View.GONE );
                
                /** Unidades **/
                vh.ishp_limited_remain.setText( h.unidades<=0 ? "" : h.unidades + Database.db.getTextoDB("comun", "unidades") );
                
    			/* Es nuevo */
    			vh.ishp_newitem.setVisibility( h.nuevo==1 && !h.bLimited ? View.VISIBLE : View.GONE );
    			
    			/* Descripcion */
    			if( tabSelected == 1 || (tabSelected == 0 && h.bEquipamiento == true) ) {
    				// The sign is written by hand, so -3 shows "-3", 0 shows "+0" and 5 shows
    				// "+5".
    				vh.ishp_atack.setText( (h.ataque>=0?"+":"-")+Math.abs(h.ataque) );
    				vh.ishp_defense.setText( (h.defensa>=0?"+":"-")+Math.abs(h.defensa) );
    				
    				// Alpha 255 marks a position the item fits; 80 dims the others.
    				vh.ishp_jug1.setAlpha( h.bJug1 ? 255 : 80 );
    				vh.ishp_jug2.setAlpha( h.bJug2 ? 255 : 80 );
    				vh.ishp_jug3.setAlpha( h.bJug3 ? 255 : 80 );
    				vh.ishp_jug4.setAlpha( h.bJug4 ? 255 : 80 );
    				
    				vh.ishp_partidos.setText( ""+(int)h.partidos_valido );
    			} else
    				vh.ishp_desc.setText( h.descripcion );
    			
            	// Images load only for unlocked rows. The path is the session CDN root plus the
            	// image name; a .png and a .jpg request are both made, with the same key and
            	// target view.
            	if( !h.bLocked ) {
                	/* Dibujamos la foto correspondiente */
                    String path = Database.db.getVarSession("config_cdn_ruta_iphone")+h.imagen+".png";
                    setImageCache( path, h.imagen, "tienda/", vh.ishp_image, pos, images, adapter );
                    
                    String path2 = Database.db.getVarSession("config_cdn_ruta_iphone")+h.imagen+".jpg";
                    setImageCache( path2, h.imagen, "tienda/", vh.ishp_image, pos, images, adapter );
                    
            	}
            }
			return v;
		}
	
		/**
		 * Connects a row view to the Holder it shows, so the timer can read the item through the
		 * view.
		 */
		private class ViewHolder {
			public Holder holder;
			public RelativeLayout ishp_bg;
			public ImageView ishp_image;
			public RelativeLayout ishp_limited;
			public TextView	ishp_limited_remain;
			public RelativeLayout ishp_newitem;
			public TextView	ishp_title;
			
			public LinearLayout ishp_bot_money;
			public TextView	ishp_bot_money_txt;

			public LinearLayout ishp_bot_escud;
			public TextView	ishp_bot_escud_txt;

			public TextView ishp_desc;
			public TextView ishp_atack;
			public TextView ishp_defense;

			public ImageView ishp_jug1;
			public ImageView ishp_jug2;
			public ImageView ishp_jug3;
			public ImageView ishp_jug4;
			
			public TextView ishp_partidos;
			
			public RelativeLayout ishp_locked;
			public TextView ishp_locked_txt;
		}

		/**
		 * One parsed item. add sets the raw fields from the JSON and derives the b flags from
		 * them.
		 */
		public class Holder {
			public boolean bLimited;
			public boolean bDropdown = false;
			public boolean bEquipamiento;
			public boolean bDinero;
			public boolean bEscudos;
			public boolean bTiempolim;
			public boolean bUnidades;
			public boolean bJug1, bJug2, bJug3, bJug4;
			public boolean bLocked;
			
			public int pos;
			/**
			 * Starts at 1; the timer sets it to 0 when the countdown ends and removes the row on a
			 * later tick.
			 */
			public int active;
			
            public int id;
            public int coste;
            public int unidades;
            public short escudos;
            public short ataque, defensa;
            public short posicion;
            public byte visible;
            public byte nuevo;
            public byte tipo_limited;

            public String titulo;
            public String descripcion;
            public String imagen;
            
            /**
             * Seconds left on the limited offer, measured from the session timestamp "session_ts".
             */
            public long fecha_limited;
            public short partidos_valido;
            
            /**
             * The dropdown pick: -1 until the user picks an entry, otherwise the array index of
             * that entry.
             */
            public int selected_item;
		}

		/**
		 * Parses each element in order. An element that is not a JSONObject throws; the exception
		 * is printed and parsing stops, keeping the items already added.
		 */
		public void add( JSONArray root ) {
			if( root != null ) {
				try {
					
					for( int i=0; i<root.length(); ++i ) {
						JSONObject jobj = (JSONObject)root.get(i);
						
						Holder item = new Holder();
		            	// pos is the index in the JSON array, counted before the filter below.
		            	item.pos = i;
		            	item.active = 1;
		                item.id = jobj.optInt("id");
		                item.titulo = jobj.optString("titulo");
		                item.descripcion = jobj.optString("descripcion");
		                item.coste = jobj.optInt("coste");
		                item.escudos = (short)jobj.optInt("escudos");
		                item.imagen = jobj.optString("imagen");
		                item.visible = (byte)jobj.optInt("visible");
		                item.nuevo = (byte)jobj.optLong("nuevo");
		                item.tipo_limited = (byte)jobj.optInt("tipo_limited", 0);
		                item.fecha_limited = jobj.optLong("fecha_limited");
		                item.unidades = jobj.optInt("unidades");
		                item.partidos_valido = (short)jobj.optInt("partidos_valido");
		                item.ataque = (short)jobj.optInt("ataque");
		                item.defensa = (short)jobj.optInt("defensa");
		                item.posicion = (short)jobj.optInt("posicion");
		                
		                // Locked items, those with visible 0, get no dropdown, equipment, money or
		                // time flags.
		                item.bLocked = item.visible == 0;
		            	item.bLimited = item.tipo_limited != 0;
		                // Only tab 0 items 17 and 19 that are not limited get a dropdown; nextTab
		                // is used because it names the tab being loaded.
		                item.bDropdown = !item.bLocked && nextTab == 0 && item.tipo_limited == 0 && ( item.id == 17 || item.id == 19 );
		            	// Fields left out of the JSON read as 0, so an unlocked item without
		            	// attack or defense values still counts as equipment unless it has a
		            	// dropdown.
		            	item.bEquipamiento = !item.bLocked && !item.bDropdown && (item.ataque >= 0 || item.defensa >= 0);
		            	item.bDinero = !item.bLocked && item.coste > 0;
		            	// && binds tighter than ||, so this reads (!bLocked && !bDinero) ||
		            	// escudos > 0. An unlocked free item gets a shields button, and so does
		            	// any item priced in shields, even a locked one.
		            	item.bEscudos = !item.bLocked && !item.bDinero || item.escudos > 0;
		            	item.bTiempolim = !item.bLocked && item.bLimited && item.fecha_limited > 0;
		            	// Units count only when the item has no time limit.
		            	item.bUnidades = !item.bLocked && item.bLimited && !item.bTiempolim && item.unidades > 0;

		            	// posicion 5 lights all four position icons; 1 to 4 light one each; any
		            	// other value lights none.
		            	item.bJug1 = item.posicion == 1 || item.posicion == 5;
		            	item.bJug2 = item.posicion == 2 || item.posicion == 5;
		            	item.bJug3 = item.posicion == 3 || item.posicion == 5;
		            	item.bJug4 = item.posicion == 4 || item.posicion == 5;
		            	
		            	item.selected_item = -1; // No ha seleccionado nada
		            	
		            	// Solo se añaden los normales y los limitados de tipo 1 con tiempo o unidades
		            	if( item.tipo_limited == 0 || 
		    					( item.tipo_limited == 1 && ( item.bTiempolim || item.bUnidades ) ) ) {
		            		list.add( item );
		            	}
						
					}
					
				} catch( Exception ex ) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/*** TEXTOS ***/
	private void actualizarTextosTienda() {
		((TextView) findViewById( R.id.tienda_comun_tienes )).setText(Database.db.getTextoDB("comun", "tienes"));
		((TextView) findViewById( R.id.shp_bot_mas )).setText(Database.db.getTextoDB("escudos", "consigue_mas"));
		
		((TextView) findViewById( R.id.shp_tv_tab1 )).setText(Database.db.getTextoDB("directiva", "junta_dire"));
		((TextView) findViewById( R.id.shp_tv_tab2 )).setText(Database.db.getTextoDB("comun", "equipamiento"));
		((TextView) findViewById( R.id.shp_tv_tab3 )).setText(Database.db.getTextoDB("comun", "estimulos"));
		
		// The same "jugando" check as onCreate picks which header labels exist in the layout.
		if( Database.db.getVarSession("jugando", "").equals("0") ) {
			((TextView) findViewById( R.id.cab_bot_logout )).setText(Database.db.getTextoDB("mi_cuenta", "cerrar_ses"));
			((TextView) findViewById( R.id.hd_boton_plusbudget )).setText(Database.db.getTextoDB("comun", "mas"));
			((TextView) findViewById( R.id.hd_boton_plusshields )).setText(Database.db.getTextoDB("comun", "mas"));
		
		} else {
			((TextView) findViewById( R.id.inc_cabecera_cabecera_iphone_presupuesto )).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
			((TextView) findViewById( R.id.inc_cabecera_cabecera_iphone_experiencia )).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
			((TextView) findViewById( R.id.inc_cabecera_cabecera_iphone_escudos )).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
			((TextView) findViewById( R.id.inc_cabecera_cabecera_iphone_socios )).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
			
			((TextView) findViewById( R.id.mm_tv_energia_text )).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
			((TextView) findViewById( R.id.inc_cabecera_cabecera_iphone_nivel )).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		}
		
		((TextView) findViewById( R.id.pie_boton_atras )).setText(Database.db.getTextoDB("comun", "atras"));
		
		((TextView) findViewById( R.id.plusx_txt1 )).setText(Database.db.getTextoDB( "comun", "no_suficiente" ));
		((TextView) findViewById( R.id.plusx_txt2 )).setText(Database.db.getTextoDB( "cabecera_iphone", "presupuesto" ));
		((TextView) findViewById( R.id.plusx_txt3 )).setText(Database.db.getTextoDB( "comun", "consigue_mas" ));
		
		((TextView) findViewById( R.id.plusx_bot_aceptar )).setText(Database.db.getTextoDB( "comun", "btn_aceptar" ));
	}
	
	/**
	 * Labels for the equipment row layout, item_tienda2.
	 */
	private void actualizarTextosItemTienda2(View view) {
		((TextView) view.findViewById( R.id.item_tienda2_directiva_limited_edition )).setText(Database.db.getTextoDB( "directiva", "limited_edition" ));
		((TextView) view.findViewById( R.id.item_tienda2_directiva_new )).setText(Database.db.getTextoDB( "directiva", "new" ));
		((TextView) view.findViewById( R.id.item_tienda2_comun_partidos )).setText(Database.db.getTextoDB( "comun", "partidos" ));

		((TextView) view.findViewById( R.id.ishp_locked_txt )).setText(Database.db.getTextoDB( "directiva", "sigui_desblo" ));		
	}

	/**
	 * Labels for the plain row layout, item_tienda1; the description gets a default text that
	 * getView replaces.
	 */
	private void actualizarTextosItemTienda1(View view) {
		((TextView) view.findViewById( R.id.item_tienda1_directiva_limited_edition )).setText(Database.db.getTextoDB( "directiva", "limited_edition" ));
		((TextView) view.findViewById( R.id.item_tienda1_directiva_new )).setText(Database.db.getTextoDB( "directiva", "new" ));
		
		((TextView) view.findViewById( R.id.ishp_desc )).setText(Database.db.getTextoDB( "directiva", "msg_energia_max" ));

		((TextView) view.findViewById( R.id.ishp_locked_txt )).setText(Database.db.getTextoDB( "directiva", "sigui_desblo" ));
	}
	
	/**
	 * Time units in seconds, used to split a remaining time into days, hours, minutes and seconds.
	 */
	private class RemainingTimers {
		private static final long MINUTE = 60;
		private static final long HOUR = MINUTE*60;
		private static final long DAY = HOUR*24;
		
		private Timer timer = null;
		private TimerTask timerTask;
		private final int MAX = 20;
		/**
		 * At most 20 row views are tracked. add keys each view by its row position modulo 20,
		 * so a newer view replaces the one held in its slot.
		 */
		private SeccionesAdapter.ViewHolder[] vhTimer = new SeccionesAdapter.ViewHolder[MAX];
		
		public RemainingTimers() {
			super();

			// The Timer thread only posts the tick through me.handler; the views are updated in
			// the posted Runnable.
			timerTask = new TimerTask() {
			    @Override
			    public void run() {
			    	me.handler.post(new Runnable() {
			        	public void run() {
            				// "session_ts" must be numeric; Long.parseLong throws on any other
            				// value.
            				long sessionTs = Long.parseLong( Database.db.getVarSession("session_ts", "0") );

			        		for( int i=0; i<MAX; ++i )  
			        			if( vhTimer[i] != null ) {

			            			// Locks the adapter, the same lock getView holds while it
			            			// binds, so a tick never reads a half-bound row.
			            			synchronized( adapter ) {
					        			SeccionesAdapter.Holder holder = vhTimer[i].holder;
					        			
					        			// Only limited items with no units left are counted down.
					        			if( holder.tipo_limited != 0 && holder.unidades <= 0 ) {
					        				
					        				// An item that hit zero on a previous tick is removed
					        				// and its slot freed.
					        				if( holder.active == 0) {
					        					remove( holder );
					        					vhTimer[i] = null;
					        				} else {

							        			// Remaining seconds are fecha_limited minus the
							        			// seconds since session_ts. For example, 3700 with
							        			// 100 s elapsed leaves 3600.
							        			long seconds = holder.fecha_limited - ( System.currentTimeMillis()/1000 - sessionTs );
							        			
							        			boolean finish = false;
							        			int h = 0, m = 0, s = 0, d = 0;
							        			
							        			// An expired offer shows 0 s and is marked inactive,
							        			// so the next tick removes it.
							        			if( seconds < 0 ) {
							        				seconds = 0;
							        				finish = true;
							        				holder.active = 0;
							        			}

							        			// A unit appears only when it is nonzero or a larger
							        			// unit was written; seconds always appear. 3725 s
							        			// gives h=1, then m=2, then s=5, so the text is " 1
							        			// h 2 m 5 s" using the text table's unit words.
							        			String cad = "";
												
							        			d = (int) (seconds / DAY);
							        			seconds = seconds % DAY;
							        			if( d != 0 || !cad.equals("") ) cad += " "+d+Database.db.getTextoDB( "comun", "p_dia" );
							        			
							        			h = (int) (seconds / HOUR);
							        			seconds = seconds % HOUR;
							        			if( h != 0 || !cad.equals("") ) cad += " "+h+Database.db.getTextoDB( "comun", "p_hora" );
												
							        			m = (int) ( seconds/MINUTE );
							        			if( m != 0 || !cad.equals("") ) cad += " "+m+Database.db.getTextoDB( "comun", "p_min" );
												
							        			s = (int) (seconds % MINUTE);
							        			cad += " "+s+Database.db.getTextoDB( "comun", "p_seg" );
							        			
							        			vhTimer[i].ishp_limited_remain.setText( cad );
												
							        			// Type 1 rows zoom out and are removed when the
							        			// animation ends; the next tick's active 0 branch
							        			// also calls remove, which skips a holder already
							        			// gone.
							        			if( finish && holder.tipo_limited == 1 ) {
							        				// A final copy is needed so the anonymous listener
							        				// can use the holder.
							        				final SeccionesAdapter.Holder fholder = holder;
							        				Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
							        				anim1.setAnimationListener(new Animation.AnimationListener() {
							        					@Override
							        					public void onAnimationStart(Animation animation) {}
							        					
							        					@Override
							        					public void onAnimationRepeat(Animation animation) {}
							        					
							        					@Override
							        					public void onAnimationEnd(Animation animation) {
							        						remove( fholder );
							        					}
							        				});
							        				vhTimer[i].ishp_bg.startAnimation( anim1 );
							        			}
					        				}
					        			}
			            			}

			        			}
			        	}

			    	});
			    }
			};
			
			// The first tick runs at once, then one runs every 100 ms.
			timer = new Timer();
			timer.scheduleAtFixedRate( timerTask , 0, 100 );
		}
		
		public synchronized void clearAll() {
			for( int i=0; i<MAX; ++i )
				vhTimer[i] = null;
		}
        
		/**
		 * Slot pos modulo 20: rows 3 and 23 share slot 3, and the later add wins.
		 */
		public synchronized void add( SeccionesAdapter.ViewHolder vh, int pos ) {
			vhTimer[pos % MAX] = vh;
		}
		
		/** Removes the holder's row once: a holder that is no longer listed is skipped. */
		public synchronized void remove( SeccionesAdapter.Holder holder ) {
			// indexOf compares by identity, because Holder does not override equals.
			int pos = adapter.list.indexOf( holder );
			if( pos < 0 )
				return;
			adapter.removeItem( pos );
			adapter.notifyDataSetChanged();
		}

		/**
		 * Drops all row references, then stops the Timer and purges its queue; this object cannot
		 * tick again after this.
		 */
		public synchronized void cancel() {
			clearAll();

			if( timer != null ) {
				timer.cancel();
				timer.purge();
			}
		}

	}
}
