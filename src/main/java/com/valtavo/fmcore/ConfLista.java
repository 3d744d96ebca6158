/*
 * Shows the user's squad one position at a time and decides whether it can be confirmed. Server
 * replies in receivedData carry one JSON array per position. populateList loads the selected tab's
 * array into SeccionesAdapter, rebuilds the search header, recounts players into the static
 * numFichados and totalFichados, and lets checkPlantilla set seven requirement ticks and enable or
 * disable the play button. Tab taps go through procesarPulsacionIcono, while deletions and
 * activity results other than RESULT_NOSEARCH refresh the data and call populateList again.
 * populateList indexes arrays by tabSelected, so onCreate selects tab 0 before onResume runs.
 */
package com.valtavo.fmcore;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.valtavo.utils.iPhoneDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab indexes 0 to 3 stand for goalkeepers, defenders, midfielders and forwards throughout, and
 * the server's posicion values are these indexes plus one.
 */
public class ConfLista extends CommonActivity
{
	public	static final String	PARAM_POSICION = "posicion_jug";
	public	static final String	PARAM_NUM_FICHADOS_POS = "fichados_pos";
	public	static final String	PARAM_NUM_FICHADOS_TOTAL = "fichados_total";

	/**
	 * Players signed per position, indexed like the tabs and refreshed from the reply arrays by
	 * actualizarNumJugadores. It is static so the static checkPlantilla can read it, and a
	 * deletion decrements it directly.
	 */
	public	static int			numFichados[]	= new int[4];
	/**
	 * Sum of the four counts as last computed by actualizarNumJugadores, sent to ConfBuscar as
	 * PARAM_NUM_FICHADOS_TOTAL.
	 */
	static 	int					totalFichados 	= 0;

	private static RelativeLayout slide 		= null;
		
	private LinearLayout		rlIconJug[]		= new LinearLayout[4];
	private ImageView			ivIconJug[]		= new ImageView[4];
		
	LinearLayout 				tvTab[] 		= new LinearLayout[4];
	ImageView 					ivJugs[] 		= new ImageView[4];
		
	/**
	 * Exactly one entry is true after procesarPulsacionIcono runs, and SeccionesAdapter.updateList
	 * keeps only players whose position maps to a true entry.
	 */
	private boolean 	iconState[] 		= new boolean[4];
	/**
	 * Per position, column 0 holds the icon for the selected tab and column 1 the icon for an
	 * unselected one.
	 */
	private final int	iconsJugad[][]		= 
		{
			{R.drawable.goalkeeper, 	R.drawable.goalkeeper_off}, 
			{R.drawable.defense,		R.drawable.defenseoff},
			{R.drawable.midfielder,		R.drawable.midfielderoff},
			{R.drawable.striker,		R.drawable.strikeroff}
		};
	/**
	 * Index 0 is the background of the selected tab, index 1 that of the others.
	 */
	private final int bgIconsJugad[] 			=
		{
			R.drawable.team_creation_tabwhite,
			R.drawable.team_creation_tabgrey
		};
	/**
	 * -1 means no tab has been chosen yet, so the first procesarPulsacionIcono call always passes
	 * its same-tab check. Afterwards it is 0 to 3, and populateList and the listeners use it
	 * unchecked as an array index.
	 */
	private int		tabSelected 			= -1;
	private ListView		lista			= null;
	private SeccionesAdapter adapter		= null;
	LinearLayout cnfl_container 			= null;
	LinearLayout cnfl_contparent 			= null;

	ImageView slide_bot1					= null;
	ImageView slide_bot2					= null;
	/**
	 * True while the requirements panel is retracted; player rows ignore taps unless it is true.
	 */
	boolean isSlideHidden 					= true;

	TextView num_porteros					= null;
	TextView num_defensas					= null;
	TextView num_medios						= null;
	TextView num_delanteros					= null;
	TextView num_total_jugadores			= null;
	
	TextView tvBotonJugar					= null;
	
	TextView botMasEscudos					= null;
	TextView botMasDinero					= null;
	
	/**
	 * Toggles the requirements panel: it plays the in or out animation, swaps which of the two
	 * handle images shows, and makes the cfct_bg view non-clickable while the panel is out.
	 */
	View.OnClickListener ocl_slide = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (isSlideHidden)
			{
				slide.startAnimation(AnimationUtils.loadAnimation(context, R.anim.confslide_in));
				slide_bot1.setVisibility(View.GONE);
				slide_bot2.setVisibility(View.VISIBLE);
				findViewById(R.id.cfct_bg).setClickable(false);
			}
			else
			{
				slide.startAnimation(AnimationUtils.loadAnimation(context, R.anim.confslide_out));
				slide_bot1.setVisibility(View.VISIBLE);
				slide_bot2.setVisibility(View.GONE);
				findViewById(R.id.cfct_bg).setClickable(true);
			}
			
			// The flag flips after the branch, so successive taps alternate between the two
			// animations.
			isSlideHidden = !isSlideHidden;
		}
	};
	
	/**
	 * Opens the player search for the selected tab. It passes the 1-based position, that
	 * position's count and the total as extras, and posts the same counts with the session league
	 * (202 when unset) and bloqueados=1.
	 */
	View.OnClickListener ocl_confListaJugadroes = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			CommonActivity.myLog("devlog", "ligaActual: "+Database.db.getVarSessionInt("config_liga_equipo_master", 0));

			Intent i = new Intent(ConfLista.this, ConfBuscar.class);

			// Tabs are 0-based while server positions start at 1, so tab 2 (midfielders) is sent
			// as posicion 3.
			i.putExtra(PARAM_POSICION		, tabSelected+1);
			i.putExtra(PARAM_NUM_FICHADOS_POS, numFichados[tabSelected]);
			i.putExtra(PARAM_NUM_FICHADOS_TOTAL, totalFichados);
			
			CommonActivity.myLog("devlog", "OCLConfListaJugadores->Post: " +
					"liga="		+ Database.db.getVarSessionInt("config_liga_equipo_master", 202) +
					"&bloqueados=1" +
					"&porteros="	+ numFichados[0] +
					"&defensas="	+ numFichados[1] +
					"&medios="		+ numFichados[2] +
					"&delanteros="	+ numFichados[3]);
			myStartActivity(i, "plantilla_conf_busc_android.php",
					"busqueda=1"					+
					"&posicion="	+ (tabSelected+1)					+
					"&liga="		+ Database.db.getVarSessionInt("config_liga_equipo_master", 202)  +
					"&bloqueados=1"					+
					"&porteros="	+ numFichados[0] 	+
					"&defensas="	+ numFichados[1] 	+
					"&medios="		+ numFichados[2]	+
					"&delanteros="	+ numFichados[3]);
		}
	};
	
	/**
	 * Posts the squad confirmation. This listener is attached only while checkPlantilla last
	 * returned true; otherwise the button's listener is null.
	 */
	View.OnClickListener ocl_play = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			new ConnectToServerAsyncTask().execute(
					new Connect_Holder("plantilla_conf_confirmar_android.php", null, Connect_Holder.MODE_ACTIVITY, null, new Runnable()
					{
						@Override public void run()
						{
							// Counts are reset and the completion screen opened only when the
							// reply has a non-null "msg_fb"; the completion screen takes the reply
							// from lastReceivedData, which is cleared otherwise. Either way the
							// transition is closed.
							if(!lastReceivedData.isNull("msg_fb"))
							{

								myStartActivity(ConfCompleto.class);
								
								//Si esta todo correcto, ya se puede poner a 0 los numFichados.
								for(int i=0; i < numFichados.length; i++)
								{
									numFichados[i] = 0;
								}
							}
							else lastReceivedData = null;
							
							closeTransicion();
						}
					})
				);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		currentLayout 			= R.layout.conf_lista;
		currentHelpPage 		= "plantilla_conf";
		currentConsejero 		= new String[] { };
	
		// Crear todas las vistas
		super.onCreate(savedInstanceState);
		
		// Starts a timed analytics event keyed by the class name; onStop ends it under the same
		// key.
		FlurryAgent.onPageView();
	    // report an app-specific event as timed
	    FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
		
		actualizarTextosConfLista();
		
		cnfl_container	= (LinearLayout)findViewById(R.id.cnfl_container);
		cnfl_contparent	= (LinearLayout)findViewById(R.id.cnfl_contparent);
		num_porteros		= (TextView)findViewById(R.id.numero_porteros);
		num_defensas		= (TextView)findViewById(R.id.numero_defensas);
		num_medios			= (TextView)findViewById(R.id.numero_medios);
		num_delanteros		= (TextView)findViewById(R.id.numero_delanteros);
		num_total_jugadores	= (TextView)findViewById(R.id.numero_total_jugadores);
		
		tvBotonJugar		= (TextView)findViewById(R.id.pie_bot_buscar);
		botMasEscudos		= (TextView)findViewById(R.id.hd_boton_plusshields);
		botMasDinero		= (TextView)findViewById(R.id.hd_boton_plusbudget);
		
		slide = (RelativeLayout)findViewById(R.id.slide);
		slide_bot1 = (ImageView)findViewById(R.id.slide_bot1);
		slide_bot2 = (ImageView)findViewById(R.id.slide_bot2);
		slide.setOnClickListener(ocl_slide);
		// The play button starts without a listener, and checkPlantilla below decides whether it
		// gets ocl_play.
		tvBotonJugar.setOnClickListener(null);
		
		//Añadimos la vista de 'cabecera' al conteiner
		LayoutInflater inflate = LayoutInflater.from(context);
		View myView = inflate.inflate(R.layout.item_confcustom_jugtype, cnfl_container, false);
		myView.findViewById(R.id.cfct_bot).setOnClickListener(ocl_confListaJugadroes);
		myView.setTag(tabSelected);
		lista = (ListView)findViewById(R.id.lista);
		adapter = new SeccionesAdapter();
		lista.setAdapter(adapter);
		

		//Icono 0 -> Porteros
		ivIconJug[0] = (ImageView)findViewById(R.id.cnfl_jug1);
		//Icono 1 -> Defensas
		ivIconJug[1] = (ImageView)findViewById(R.id.cnfl_jug2);
		//Icono 2 -> Medios
		ivIconJug[2] = (ImageView)findViewById(R.id.cnfl_jug3);
		//Icono 3 -> Delanteros
		ivIconJug[3] = (ImageView)findViewById(R.id.cnfl_jug4);

		//Celda Icono 0 -> Porteros
		rlIconJug[0] = (LinearLayout)findViewById(R.id.cnfl_tab1);
		//Celda Icono 1 -> Defensas
		rlIconJug[1] = (LinearLayout)findViewById(R.id.cnfl_tab2);
		//Celda Icono 2 -> Medios
		rlIconJug[2] = (LinearLayout)findViewById(R.id.cnfl_tab3);
		//Celda Icono 3 -> Delanteros
		rlIconJug[3] = (LinearLayout)findViewById(R.id.cnfl_tab4);
		
		
		// Shared tab listener: each tab cell carries its index 0 to 3 as a tag, set in the loop
		// below.
		View.OnClickListener ocl = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int idx = (Integer)v.getTag();
				procesarPulsacionIcono(idx);
			}
		};

		botMasDinero.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { startActivityById(0, 3, null); }
		});
		
		botMasEscudos.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { myStartActivity(Escudos.class, "escudos_android.php", null, 0, null);}
		});

		
		for(int i = 0; i < rlIconJug.length; i++)
		{
			rlIconJug[i].setTag(i);
			rlIconJug[i].setOnClickListener(ocl);
		}

		// Resetting to -1 forces procesarPulsacionIcono(0) past its same-tab check, so tab 0 is
		// painted and its list filled. It also leaves tabSelected valid before onResume calls
		// populateList.
		tabSelected=-1;
		procesarPulsacionIcono(0);

        actualizarDatos(receivedData);
		
		//Right View
		findViewById(R.id.cnfctm_root).setVisibility(View.VISIBLE);
		findViewById(R.id.cnfctm_bot_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				findViewById(R.id.cnfctm_root).setVisibility(View.GONE);
			}
		});
		// The seven ticks follow checkPlantilla's order: four per-position minimums, a
		// non-negative budget, at least 15 players, and at most 25.
		ImageView[] imgSlide = {
				(ImageView)findViewById(R.id.slide_chk1),
				(ImageView)findViewById(R.id.slide_chk2),
				(ImageView)findViewById(R.id.slide_chk3),
				(ImageView)findViewById(R.id.slide_chk4),
				(ImageView)findViewById(R.id.slide_chk5),
				(ImageView)findViewById(R.id.slide_chk6),
				(ImageView)findViewById(R.id.slide_chk7)
		};

		// This is the same enable-or-disable step that ends populateList, run here on the counts
		// procesarPulsacionIcono just computed.
		if(checkPlantilla(imgSlide))
		{
			tvBotonJugar.setBackgroundResource(R.drawable.button05);
			tvBotonJugar.setTextColor(Color.WHITE);
			tvBotonJugar.setOnClickListener(ocl_play);
		}else{
			tvBotonJugar.setBackgroundResource(R.drawable.button05_off);
			tvBotonJugar.setTextColor(Color.GRAY);
			tvBotonJugar.setOnClickListener(null);

		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilds the list each time the screen returns to the foreground, using whatever
		// receivedData holds at that moment.
		populateList();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every return but ConfBuscar's "nothing signed" (RESULT_NOSEARCH) refreshes from the
		// server, so a back key after a signing counts too.
		if (resultCode != ConfBuscar.RESULT_NOSEARCH)
		{
			// The list is rebuilt only if data came back, and the transition is closed either way.
			new ConnectToServerAsyncTask().execute(
					new Connect_Holder("plantilla_conf_android.php", "", Connect_Holder.MODE_NORMAL, null, true, new Runnable()
					{
						public void run()
						{
							if (receivedData != null)
							{
								actualizarDatos(receivedData);
								populateList();
							}
							closeTransicion();
						}
					})
				);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Switches to tab idx: it repaints all four icons and backgrounds, raises the container and
	 * the selected cell, then refills the list. Tapping the tab already shown does nothing.
	 */
	void procesarPulsacionIcono(int idx)
	{
		CommonActivity.myLog("devlog", "PulsacionIni: " + tabSelected + " ENTRA!!");	
		if (idx != tabSelected)
		{
			cnfl_contparent.bringToFront();
			tabSelected = idx;
			for (int i = 0; i < iconState.length; i++)
			{
				if (i == idx)
				{
					iconState[i] = true;
					ivIconJug[i].setImageResource(iconsJugad[i][0]);
					rlIconJug[i].bringToFront();
					rlIconJug[i].setBackgroundResource(bgIconsJugad[0]);
				}
				else
				{
					iconState[i] = false;
					ivIconJug[i].setImageResource(iconsJugad[i][1]);
					rlIconJug[i].setBackgroundResource(bgIconsJugad[1]);
				}
			}
			CommonActivity.myLog("devlog", "PulsacionFin: " + tabSelected + " SALE!!");
			populateList();
		}
	}
	
	/**
	 * Rebuilds everything that depends on the selected tab and the current reply: the adapter
	 * rows, the search header, the per-position counts and the play button state.
	 */
	void populateList()
	{
		String					str;
		final String[] 	label	= { "porteros", "defensas", "medios", "delanteros" }; 
		final int[]		jugSearch = { 
				R.drawable.pos_goalkeeper_search,
				R.drawable.pos_defense_search,
				R.drawable.pos_midfielder_search,
				R.drawable.pos_striker_search};
		final int[]		bgs		= { R.drawable.cell05goalkepper, R.drawable.cell05defense, R.drawable.cell05midfielder, R.drawable.cell05forward};
		String[]		ids		= {	
				Database.db.getTextoDB("plantilla_conf", "posicion_plural_gk"),
				Database.db.getTextoDB("plantilla_conf", "posicion_plural_df"),
				Database.db.getTextoDB("plantilla_conf", "posicion_plural_mf"),
				Database.db.getTextoDB("plantilla_conf", "posicion_plural_fw")};

		// The adapter is cleared and given only the selected position's array, so a missing or
		// empty array leaves the list empty.
		adapter.clear();
		CommonActivity.myLog("devlog", "label: "+label[tabSelected]);
		adapter.add(receivedData.optJSONArray(label[tabSelected]));
		adapter.notifyDataSetChanged();
		
		// The header is recreated on every call, so the container holds one header for the current
		// tab.
		cnfl_container.removeAllViews();
		//Añadimos la vista de 'cabecera' al conteiner
		LayoutInflater inflate = LayoutInflater.from(context);
		View myView = inflate.inflate(R.layout.item_confcustom_jugtype, cnfl_container, false);
		str = Database.db.getTextoDB("plantilla_conf", "buscar") + " "+ids[tabSelected];
		((TextView)myView.findViewById(R.id.cfct_txt1)).setText(str);
		
		// These minimums only fill the header text and must stay in step with the ones
		// checkPlantilla enforces. For tab 3 the text reads the minimo word, then 3, then the
		// forwards label.
		final int minJugadoresPos[] = { 2, 5, 5, 3 };
		String minJugTemp = Database.db.getTextoDB("plantilla_conf", "minimo");
		((TextView)myView.findViewById(R.id.cfct_txt2)).setText("("+ minJugTemp + " " + minJugadoresPos[tabSelected]+" "+ids[tabSelected]+")");
		//Establezco la imagen de la cara
		ImageView iv =(ImageView)myView.findViewById(R.id.cfct_cara);
		iv.setImageResource(jugSearch[tabSelected]);
		myView.findViewById(R.id.cfct_bg).setOnClickListener(ocl_confListaJugadroes);
		((RelativeLayout)myView.findViewById(R.id.cfct_bg)).setBackgroundResource(bgs[tabSelected]);
		cnfl_container.addView(myView);


		// Counts must be refreshed before checkPlantilla, which reads numFichados rather than the
		// reply.
		actualizarNumJugadores();
		
		ImageView[] imgSlide = {
				(ImageView)findViewById(R.id.slide_chk1),
				(ImageView)findViewById(R.id.slide_chk2),
				(ImageView)findViewById(R.id.slide_chk3),
				(ImageView)findViewById(R.id.slide_chk4),
				(ImageView)findViewById(R.id.slide_chk5),
				(ImageView)findViewById(R.id.slide_chk6),
				(ImageView)findViewById(R.id.slide_chk7)
		};

		if(checkPlantilla(imgSlide))
		{
			tvBotonJugar.setBackgroundResource(R.drawable.button05);
			tvBotonJugar.setTextColor(Color.WHITE);
			tvBotonJugar.setOnClickListener(ocl_play);
		}else{
			tvBotonJugar.setBackgroundResource(R.drawable.button05_off);
			tvBotonJugar.setTextColor(Color.GRAY);
			tvBotonJugar.setOnClickListener(null);

		}
	}
	
	@Override
	protected void actualizarDatos(JSONObject jobj)
	{
		super.actualizarDatos(jobj);
	}

	/**
	 * Counts each position's array in receivedData, shows the count as "xN" and stores it in
	 * numFichados. The total shown and kept in totalFichados is the sum of the four local counts.
	 */
	private void actualizarNumJugadores()
	{
		CommonActivity.myLog("devlog", receivedData.toString());
		int numPorteros = 0;

		// When a position's array is absent, its label shows x0 and adds 0 to the total, but its
		// numFichados entry keeps the earlier value.
		if(receivedData.optJSONArray("porteros") != null)
		{
			numPorteros=receivedData.optJSONArray("porteros").length();
			numFichados[0]=numPorteros;

		}
		num_porteros.setText("x"+numPorteros);
		
		int numDefensas = 0;
		if(receivedData.optJSONArray("defensas") != null)
		{
			numDefensas=receivedData.optJSONArray("defensas").length();
			numFichados[1]=numDefensas;
		}
		num_defensas.setText("x"+numDefensas);
		
		int numMedios = 0;
		
		if(receivedData.optJSONArray("medios") != null)
		{
			numMedios=receivedData.optJSONArray("medios").length();
			numFichados[2]=numMedios;
		}
		num_medios.setText("x"+numMedios);
		
		int numDelanteros = 0;
		
		if(receivedData.optJSONArray("delanteros") != null)
		{
			numDelanteros=receivedData.optJSONArray("delanteros").length();
			numFichados[3]=numDelanteros;
		}
		num_delanteros.setText("x"+numDelanteros);
		
		// For example, 2, 6, 5 and 3 players give a total of 16.
		totalFichados = numPorteros + numDefensas + numMedios + numDelanteros;
		num_total_jugadores.setText(""+totalFichados);
		
		for (int i= 0; i<numFichados.length; i++)
			CommonActivity.myLog("devlog", "ActualizarFichages["+i+"]:"+numFichados[i]);
	}
	
	/**
	 * Checks seven squad rules against numFichados and the session's disponible value, setting
	 * each of imgs[0] to imgs[6] to the ok or ko tick. Every rule is evaluated so all ticks
	 * update, and the result is true only if none failed. imgs needs at least seven entries.
	 */
	public static boolean checkPlantilla(ImageView[] imgs)
	{
		int disp 		= Database.db.getVarSessionInt("disponible", 0);
		int totalJug	= 0;
		boolean correcto= true;
		
		for(int i = 0; i < numFichados.length; i++)
		{
			totalJug+=numFichados[i];
			CommonActivity.myLog("devlog", "Recuento["+i+"]: "+ numFichados[i]);
		}
		
		CommonActivity.myLog("devlog", "Disponible: "+ disp);
		CommonActivity.myLog("devlog", "Total Jugadores: "+ totalJug);
		
		// For counts 2, 5, 5, 2, the forwards tick imgs[3] and the 15-player tick imgs[5] (total
		// 14) are ko, and the method returns false. Counts 3, 8, 7, 6 (total 24) pass every count
		// rule.
		final int minJugadoresPos[] = { 2, 5, 5, 3 };
		
		if(numFichados[0]<minJugadoresPos[0])
		{
			imgs[0].setImageResource(R.drawable.buttonticko);
			correcto = false;
		}else{
			imgs[0].setImageResource(R.drawable.buttonticok);
		}
		
		if(numFichados[1]<minJugadoresPos[1])
		{
			imgs[1].setImageResource(R.drawable.buttonticko);
			correcto = false;
		}else{
			imgs[1].setImageResource(R.drawable.buttonticok);
		}
		if(numFichados[2]<minJugadoresPos[2])
		{
			imgs[2].setImageResource(R.drawable.buttonticko);
			correcto = false;
		}else{
			imgs[2].setImageResource(R.drawable.buttonticok);
		}
		if(numFichados[3]<minJugadoresPos[3])
		{
			imgs[3].setImageResource(R.drawable.buttonticko);
			correcto = false;
		}else{
			imgs[3].setImageResource(R.drawable.buttonticok);
		}
		// Only a negative balance fails; zero passes.
		if(disp < 0)
		{
			imgs[4].setImageResource(R.drawable.buttonticko);
			correcto = false;
		}else{
			imgs[4].setImageResource(R.drawable.buttonticok);
		}
		// The total must lie between 15 and 25 inclusive: imgs[5] shows the lower bound and
		// imgs[6] the upper.
		if(totalJug < 15)
		{
			imgs[5].setImageResource(R.drawable.buttonticko);
			correcto = false;
		}else{
			imgs[5].setImageResource(R.drawable.buttonticok);
		}
		if(totalJug > 25){
			imgs[6].setImageResource(R.drawable.buttonticko);
			correcto = false;
		}else{
			imgs[6].setImageResource(R.drawable.buttonticok);
		}
		
		return correcto;	
	}
	
	/**
	 * Fills the static labels of the header, footer, requirements panel, top buttons and advice
	 * panel from the text database. Each minimum row reuses the same minimo text.
	 */
	private void actualizarTextosConfLista()
	{
		/*CABECERA*/
		((TextView)findViewById(R.id.conf_lista_plantilla_conf_total)).setText(Database.db.getTextoDB("plantilla_conf", "total"));

		/*PIE*/
		((TextView)findViewById(R.id.pie_bot_buscar)).setText(Database.db.getTextoDB("plantilla_conf", "comenzar_a_jugar"));
		
		/*SLIDE*/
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
		
		/*OTROS*/
		((TextView)findViewById(R.id.cab_bot_logout)).setText(Database.db.getTextoDB("mi_cuenta", "cerrar_ses"));
		((TextView)findViewById(R.id.hd_boton_plusbudget)).setText(Database.db.getTextoDB("comun", "mas"));
		((TextView)findViewById(R.id.hd_boton_plusshields)).setText(Database.db.getTextoDB("comun", "mas"));
		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
		
		/*CONSEJOS*/
		((TextView)findViewById(R.id.cnfctm_tit)).setText(Database.db.getTextoDB("consejos", "tit_plantilla_conf"));
		((TextView)findViewById(R.id.cnfctm_txt)).setText(Database.db.getTextoDB("consejos", "txt_plantilla_conf"));
	}
	

	@Override
	protected void onStart() {
	    super.onStart();
	    // Add param to tracker
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		
		try { 
		FlurryAgent.onStartSession(getApplicationContext(), CommonActivity.FLURRY_API_KEY);
		} catch (Exception e) { 
		e.printStackTrace();
		} 
	}
	
	@Override
	protected void onStop()
	{
	   // Ends the timed event started in onCreate under the same name, then closes the session.
	   FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
	   FlurryAgent.onEndSession(this);
	   super.onStop();
	}
	
	/**
	 * Holds every parsed player of the loaded array in listInner and exposes only those that match
	 * the active tab through list, which the ListView counts and draws.
	 */
	private class SeccionesAdapter extends BaseAdapter
	{
		private ArrayList<Holder> list		= new ArrayList<Holder>();
		private ArrayList<Holder> listInner	= new ArrayList<Holder>();
		
		private Map<String, Bitmap> images 	= new HashMap<String, Bitmap>(); 
		
		public void clear()
		{
			list.clear();
			listInner.clear();
		}
		
		public int getCountInner()
		{
			return listInner.size();
		}
		
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Holder getItem(int pos)
		{
			return list.get(pos);
		}
		
		public Holder getItemInner(int pos)
		{
			return listInner.get(pos);
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		/**
		 * Reuses convertView through a ViewHolder stored as its tag. It re-tags the delete button
		 * with pos on every call because a recycled row may now show a different player.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			ViewHolder vh;
			
			//recupero el item que corresponde y lo asigno al objeto View
			Holder h = list.get(pos);

			if (convertView == null)
			{
				LayoutInflater inflate = LayoutInflater.from(context);
				convertView = inflate.inflate(R.layout.item_confcustom_fichado, parent, false);
				vh = new ViewHolder();
				
				vh.iccj_nombre 	= (TextView)convertView.findViewById(R.id.iccf_nombre);
				vh.iccj_salario 	= (TextView)convertView.findViewById(R.id.iccf_salario);
				vh.iccj_coste 	= (TextView)convertView.findViewById(R.id.iccf_coste);
				vh.iccj_equipo 	= (TextView)convertView.findViewById(R.id.iccf_equipo);
				vh.iccj_celda 	= (RelativeLayout)convertView.findViewById(R.id.iccf_celda);
				vh.iccj_boton 	= (ImageView)convertView.findViewById(R.id.iccf_boton);
				vh.iccj_cara 	= (ImageView)convertView.findViewById(R.id.iccf_cara);
				vh.iccj_camis 	= (ImageView)convertView.findViewById(R.id.iccf_camis);
				
				convertView.setTag(vh);
			}
			else
			{
				vh = (ViewHolder)convertView.getTag();
			}
			
			//Asignamos la posicion como un Tag del elemento.
			myLog("devlog","getView->Pos: "+pos);
			vh.iccj_celda.setTag(pos);
			vh.iccj_boton.setTag(pos);
			vh.iccj_boton.setOnClickListener(ocl);
			
			vh.iccj_nombre.setText(h.nombre);

			// The wage gets a per-week suffix from the text database; the release clause fills the
			// cost field.
			vh.iccj_salario.setText(formatearNumero(h.sueldo) + "/"+Database.db.getTextoDB("plantilla_conf", "semana"));
			
			vh.iccj_coste.setText(formatearNumero(h.clausula));
			
			vh.iccj_equipo.setText(h.equipo_real);
			// Face and shirt images are requested for the player id and the real team id, and the
			// team id is passed twice.
			setCaraCamisetaOnFly(vh.iccj_cara, vh.iccj_camis, false, h.posicion, ""+h.id_jugador, ""+h.id_equipo_real, ""+h.id_equipo_real);
			return convertView;
		}
		/**
		 * Parses the array into Holders appended to listInner, then rebuilds list. A null or empty
		 * array returns before updateList, so list stays as it was (empty after populateList's
		 * clear).
		 */
		public void add(JSONArray root)
		{
			//Comprobamos los arrays q sean diferentes de null y los de tamaño 0
			if(root == null || root.length() == 0) return;
			JSONObject o;
			try
			{
				// a malformed item stops the loading of the remaining ones
				for (int i = 0; i < root.length(); i++)
				{
					o = (JSONObject)root.get(i);
					Holder h 		= new Holder();
					// pos is the index in the JSON array, not the row index in list.
					h.pos			= i;
					h.id_jugador 	= o.optInt("id_jugador");
					h.equipo_real	= o.optString("equipo_real");
					h.nombre 		= o.optString("nombre");
					// optInt and optString fall back to 0 and an empty string for missing keys, so
					// absent fields do not throw.
					h.posicion		= (short)o.optInt("posicion");
					h.clausula 		= o.optInt("clausula");
					h.sueldo 		= o.optInt("sueldo");
					h.id_equipo_real= o.optInt("id_equipo_real");

					myLog("devlog", "ADD_fichado: NOM: "+h.nombre+" POS: "+h.pos);
					
					listInner.add(h);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			updateList();
		}

		/**
		 * Filters listInner into list by iconState. posicion is expected to be 1 to 4 and maps to
		 * tab index posicion-1, so a posicion 3 player is kept only while the midfielders tab is
		 * active.
		 */
		private void updateList()
		{
			list.clear();
			for(int i = 0; i < listInner.size(); i++)
			{
				Holder h = listInner.get(i);
				
				CommonActivity.myLog("devlog", "state: "+iconState[h.posicion-1]);
				if(iconState[h.posicion-1] == true){
					list.add(h);
				}
			}
		}
		
		private class Holder
		{
			int			pos, id_jugador, contrato, sueldo, clausula, posicion,extracomunitario, id_equipo_real;
			String		nombre, posicion_txt, equipo_real;
		}
		
		private class ViewHolder
		{
			TextView 	iccj_nombre, iccj_salario, iccj_coste, iccj_equipo;
			RelativeLayout iccj_celda;
			ImageView 	iccj_boton, iccj_cara, iccj_camis;
		}
		
		/**
		 * Row delete listener: it reads the row index from the tag and, only while the panel is
		 * retracted, asks for confirmation before posting del=1 with the player id.
		 */
		View.OnClickListener ocl = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int idx = (Integer)v.getTag();
				final Holder h = getItem(idx);
				if(isSlideHidden)
				{
					iPhoneDialog dlg = new iPhoneDialog(ConfLista.this);
					dlg.setMessage(Database.db.getTextoDB("plantilla_conf", "eliminar"));
					
					dlg.setButton(DialogInterface.BUTTON_POSITIVE, Database.db.getTextoDB("comun", "btn_aceptar"), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String post = "del=1" + "&jug="+h.id_jugador;
										new ConnectToServerAsyncTask().execute(
												new Connect_Holder("plantilla_conf_android.php", post, 0, null, new Runnable()
												{
													@Override public void run()
													{
														// Decrementing directly matters when the reply lacks
														// this position's array, because
														// actualizarNumJugadores then leaves the entry
														// unchanged. When the array is present, populateList
														// overwrites the entry with the array length.
														numFichados[tabSelected]--;
														actualizarDatos(receivedData);
														populateList();
													}
												})
											);
						}
					});
					
					dlg.setButton(DialogInterface.BUTTON_NEGATIVE, Database.db.getTextoDB("comun", "btn_cancelar"), (DialogInterface.OnClickListener)null);
					dlg.show();
				}
			}
		};
	}
}
