/*
 * Shows the daily, weekly and monthly sprint screens from JSON sent by the server, one section at
 * a time inside sprn_content. A tab click stores the section index in mSeccion and requests
 * sprints_android.php; the callback rebuilds the content through actualizarDatos. That method
 * inflates the section layout, fills history and ranking rows, wires the history and ranking
 * buttons, and restarts a once-a-second countdown that timerRun writes into whichever TextView
 * actualizarDatos chose. The ranking can also be refreshed on its own by position
 * (updateReceivedData) or by a search result delivered to onActivityResult.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the layout, help page, advice text, receivedData, handler and server request helpers set up
 * by CommonActivity; fields here hold the current section's views and state between redraws.
 */
public class Sprints extends CommonActivity {

	//	VIEWS
	LinearLayout sprn_content = null;

	/**
	 * The four view fields below are reassigned on every redraw to views inside the freshly
	 * inflated section, so the history button listeners always act on the visible content.
	 */
	View sprn_i_premio;
	View sprn_i_historico;
	LinearLayout sprn_histcontainer;
	LinearLayout sprn_rankcontainer;

	//	MEMBERS
	int mSeccion=0;
	/**
	 * Sprint state from the daily section: 1 shows the "starts in" countdown, 2 shows "in
	 * progress" with a countdown, 3 shows the winner, any other value shows the not-planned
	 * message.
	 */
	int mEstado=0;

	//	RANKING
	private int miPosicion = 0;
	/**
	 * Sent as the posicion parameter by updateReceivedData; set from miPosicion just before that
	 * call.
	 */
	private String currentPosicion = "";
	/**
	 * Filled from the root "pais" field, or "false" when absent, and passed to the ranking search
	 * screen.
	 */
	private String currentPais = "";
	private String currentNombre = "";

	/**
	 * Raw "paises" string passed unchanged to the ranking search screen.
	 */
	private String strListaPaises = "";

	/**
	 * Row count of the last history array; the history toggle buttons get listeners only while it
	 * is above zero.
	 */
	int numHistoric = 0;

	//	TIMER
	TextView tvForTimer = null;
	/**
	 * Seconds left, counted down by timerRun. For example, 3725 is shown as 3725/3600=1,
	 * (3725/60)%60=2, 3725%60=5, giving "01:02:05".
	 */
	long time_forTimer = 0;
	// Writes the seconds left (sprint "countdown") as hh:mm:ss into tvForTimer once a second,
	// after the "starts in" label while the sprint has not started.
	Runnable timerRun = new Runnable() {
		public void run() {
			// A null tvForTimer stops the chain: nothing is drawn and no further tick is posted.
			if ( tvForTimer!=null && !isFinishing() ) {
				long t = time_forTimer;
				tvForTimer.setText( (mEstado==1 ? Database.db.getTextoDB("sprints","empezara_en")+" " : "") + (t/3600<10?"0":"")+t/3600+":"+(t/60%60<10?"0":"")+t/60%60+":"+(t%60<10?"0":"")+t%60 );
				// At zero the final "00:00:00" is still drawn, but no more ticks are scheduled.
				if ( time_forTimer>0 ) {
					time_forTimer--;
					handler.postDelayed(this,1000);
				}
			}
		}
	};

	//	TABS
	private final static int rTabs[] =
		{
	        R.id.sprn_tv_tab1,
	        R.id.sprn_tv_tab2,
	        R.id.sprn_tv_tab3
		};
	/**
	 * Filled in onCreate in the same order as rTabs, so index i is also the section number stored
	 * in each tab's tag.
	 */
	private TextView tvTab[];


	//	================================================================================================
	//	=====================			LISTENERS     			    ===================
	//	================================================================================================

	//	=== TABS LISTENER ============================================================================
	OnClickListener oclTab = new OnClickListener()
	{
		@Override
		public void onClick(View v) {

			// The tag is the tab index (0, 1 or 2) set in onCreate; it is stored before the
			// request so the callback's actualizarDatos picks the matching section branch.
			mSeccion = (Integer) v.getTag();

			new ConnectToServerAsyncTask().execute(
					new Connect_Holder("sprints_android.php","seccion="+mSeccion,Connect_Holder.MODE_NORMAL,null,
							new Runnable ()
							{
								// Runs once the request finishes and redraws from receivedData,
								// then closes the transition.
								public void run()
								{
									actualizarDatos(receivedData);
									closeTransicion();
								}
							}
							)
					);

		}
	};


	/**
	 * Opens the team file for the ranking row that was clicked, starting TeamFile with that user's
	 * data.
	 */
	OnClickListener ocl_openTeamFile = new OnClickListener(){

		@Override
		public void onClick(View v)
		{
			// The tag is the user id that populateRanking set on each ranking row.
			int id = (Integer) v.getTag();
			new ConnectToServerAsyncTask().execute(
					new Connect_Holder("ficha_equipo_android.php","id_usuario_ficha="+id,Connect_Holder.MODE_ACTIVITY,new Intent(context,TeamFile.class))
					);
		}
	};

	//	================================================================================================
	//	=====================			ON CREATE     			    ================
	//	================================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The layout, help page and advice text are assigned before super.onCreate so the base
		// class already has them when it runs.
		currentLayout = R.layout.sprints;
		currentHelpPage="bases";
		currentConsejero = new String [] {Database.db.getTextoDB("consejos","txt_sprints")};

		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		// The true flag starts a timed event, which onStop ends with the same name.
		FlurryAgent.logEvent("Activity: "+getLocalClassName(),true);

		// Needs the layout that super.onCreate has set, because it looks up views by id.
		actualizarTextosSprints();

		//	Tabs
		tvTab = new TextView[rTabs.length];
		// Each tab gets the shared listener and its own index as a tag, which oclTab reads back as
		// the section number.
		for ( int i=0; i<rTabs.length; i++ ) {
			tvTab[i] = ((TextView) findViewById(rTabs[i]));
			tvTab[i].setOnClickListener(oclTab);
			tvTab[i].setTag(i);
		}

		sprn_content = (LinearLayout) findViewById(R.id.sprn_content);

		// First draw uses receivedData as held by the base class, with mSeccion still at 0, so the
		// daily section is shown.
		actualizarDatos(receivedData);

	}//End onCreate()

	//	================================================================================================
	//	=====================			ACTUALIZAR DATOS	 		===================
	//	================================================================================================
	@Override
	protected void actualizarDatos(JSONObject root) {

		// A missing "pais" field gives the literal string "false", which is passed on as is.
		currentPais = root.optString("pais","false");
		strListaPaises = root.optString("paises");

		LayoutInflater inflate = LayoutInflater.from(context);

		JSONObject aux;

		// Cleared first so the branches below decide afresh which TextView, if any, the countdown
		// writes to.
		tvForTimer = null;
		sprn_content.removeAllViews();

		View view=null;

		//	-----------------------
		if ( mSeccion==0 ) {

			// The position bar belongs only to the weekly and monthly sections.
			findViewById(R.id.sprn_barra_posicion).setVisibility(View.GONE);
			view = inflate.inflate(R.layout.inc_sprint_daily,sprn_content,false);
			actualizarTextosSprintsItemDaily(view);

			aux = root.optJSONObject("sprint");

			// When there is no "sprint" object the state is 0, which falls through to the
			// not-planned view; this also means state 3 can only be reached with aux non-null.
			mEstado = (aux!=null) ? aux.optInt("estado",0) : 0;

	        // Title, description, image and dates are filled only when both "estado" and "nombre"
	        // are present; otherwise the inflated defaults stay.
	        if ( aux!=null && !aux.isNull("estado") && !aux.isNull("nombre") ) {

	        	view.findViewById(R.id.sprn_winner).setVisibility(View.GONE);

	        	((TextView) view.findViewById(R.id.sprn_title)).setText(aux.optString("nombre"));
	        	((TextView) view.findViewById(R.id.sprn_orange_desc)).setText(aux.optString("descripcion"));
	        	String imagen = aux.optString("imagen");
				// The daily image URL is the CDN path plus the name exactly as sent, with no
				// suffix, and the name is also used as the cache key.
				setImageCache(
						Database.db.getVarSession("config_cdn_ruta_iphone")+imagen,
						imagen,
						new String[1],
						(ImageView) view.findViewById(R.id.sprn_dimg)
						);

	        	((TextView) view.findViewById(R.id.sprn_inicio)).setText(aux.optString("inicio"));
	        	((TextView) view.findViewById(R.id.sprn_fin)).setText(aux.optString("fin"));
	        }


	        // optLong gives 0 when "countdown" is missing, so the timer then shows 00:00:00 once
	        // and stops.
	        time_forTimer = (aux!=null) ? aux.optLong("countdown") : 0;
	        //Pestaña
	        if ( mEstado==1 ) {
				// Before the start, the countdown replaces the first line, so timerRun puts the
				// "starts in" label in front of the time.
				tvForTimer = ((TextView) view.findViewById(R.id.sprn_orange_txt1));
				tvForTimer.setText(Database.db.getTextoDB("sprints","empezara_en"));
				tvForTimer.setTextColor(0xFF333333);
				tvForTimer.setGravity(Gravity.CENTER);
				((TextView) view.findViewById(R.id.sprn_orange_txt2)).setText("");
	        }
			else if ( mEstado==2 ) {
				((TextView) view.findViewById(R.id.sprn_orange_txt1)).setText(Database.db.getTextoDB("sprints","en_curso"));
				// While running, the label stays in the first line and the countdown goes into the
				// second line without a prefix.
				tvForTimer = ((TextView) view.findViewById(R.id.sprn_orange_txt2));
				tvForTimer.setText("");
			}
			else if ( mEstado==3 ) {
				// No countdown once finished; timerRun will draw nothing and post no tick.
				tvForTimer = null;

				view.findViewById(R.id.sprn_winner).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.sprn_winner_txt)).setText(aux.optString("ganador"));
				((TextView) view.findViewById(R.id.sprn_winner_pie)).setText(aux.optString("texto"));
				// Removes the orange background behind the finished state text.
				view.findViewById(R.id.sprn_orange).setBackgroundDrawable(null);

				TextView tv = (TextView) view.findViewById(R.id.sprn_orange_txt1);
				tv.setText(Database.db.getTextoDB("sprints","finalizado"));
				// The "finished" text is squeezed slightly only for an English locale.
				if(Locale.getDefault().getLanguage().equals("en")){
					tv.setTextScaleX(0.95f);
				}
				tv.setTextColor(0xFF333333);
				tv.setGravity(Gravity.CENTER);
				((TextView) view.findViewById(R.id.sprn_orange_txt2)).setText("");
			}

			else {
				// Any other state hides the active panel and shows only the not-planned message.
				view.findViewById(R.id.sprn_noactive).setVisibility(View.VISIBLE);
				view.findViewById(R.id.sprn_active).setVisibility(View.GONE);
			}


		}
		//	-----------------------
		else if ( mSeccion==1 ) {

			// Weekly and monthly read their dates and prize from the root object, not from a
			// "sprint" object as the daily section does.
			findViewById(R.id.sprn_barra_posicion).setVisibility(View.VISIBLE);
			view = inflate.inflate(R.layout.inc_sprint_weekly,sprn_content,false);
			actualizarTextosSprintsItemWeekly(view);

			((TextView) view.findViewById(R.id.sprn_inicio)).setText(root.optString("inicio"));
			((TextView) view.findViewById(R.id.sprn_inicio)).setTextScaleX(0.8f);

			((TextView) view.findViewById(R.id.sprn_fin)).setText(root.optString("fin"));
			((TextView) view.findViewById(R.id.sprn_fin)).setTextScaleX(0.8f);

			((TextView) view.findViewById(R.id.sprn_ultact)).setText(root.optString("actualizado"));
			((TextView) view.findViewById(R.id.sprn_ultact)).setTextScaleX(0.8f);

			//Datos del premio
			String caminoImagen = "";

			// The prize block is optional; without it the title, text and image keep their
			// inflated defaults.
			aux = root.optJSONObject("premio");

			if ( aux!=null ) {

	        	((TextView) view.findViewById(R.id.sprn_titulo)).setText(aux.optString("titulo"));
	        	((TextView) view.findViewById(R.id.sprn_texto)).setText(aux.optString("texto"));
	        	// The image name gets "mini" appended. For example "p7" becomes the cache key
	        	// "p7mini" and the URL CDN path + "p7mini.png".
	        	caminoImagen = aux.optString("imagen") + "mini";

				setImageCache(
						Database.db.getVarSession("config_cdn_ruta_iphone")+caminoImagen+".png",
						caminoImagen,
						new String[1],
						(ImageView) view.findViewById(R.id.sprn_image)
						);

			}

			//Boton verMas
			view.findViewById(R.id.sprn_botmas).setOnClickListener(new OnClickListener(){
				// Opens the prizes screen through premios_android.php.
				@Override public void onClick(View v) {
					myStartActivity(Premios.class,"premios_android.php",null);
				}
			});


		}
		//	-----------------------
		else if ( mSeccion==2 ) {

			// Same steps as the weekly branch, but with the monthly layout and its own text ids.
			findViewById(R.id.sprn_barra_posicion).setVisibility(View.VISIBLE);
			view = inflate.inflate(R.layout.inc_sprint_monthly,sprn_content,false);
			actualizarTextoSprintsItemMonthly(view);

			((TextView) view.findViewById(R.id.sprn_inicio)).setText(root.optString("inicio"));
			((TextView) view.findViewById(R.id.sprn_inicio)).setTextScaleX(0.8f);

			((TextView) view.findViewById(R.id.sprn_fin)).setText(root.optString("fin"));
			((TextView) view.findViewById(R.id.sprn_fin)).setTextScaleX(0.8f);

			((TextView) view.findViewById(R.id.sprn_ultact)).setText(root.optString("actualizado"));
			((TextView) view.findViewById(R.id.sprn_ultact)).setTextScaleX(0.8f);

			//Datos del premio
			String caminoImagen = "";

			aux = root.optJSONObject("premio");

			if ( aux!=null ) {

	        	((TextView) view.findViewById(R.id.sprn_titulo)).setText(aux.optString("titulo"));
	        	((TextView) view.findViewById(R.id.sprn_texto)).setText(aux.optString("texto"));
	        	// Same "mini" and ".png" naming as the weekly prize image.
	        	caminoImagen = aux.optString("imagen") + "mini";

				setImageCache(
						Database.db.getVarSession("config_cdn_ruta_iphone")+caminoImagen+".png",
						caminoImagen,
						new String[1],
						(ImageView) view.findViewById(R.id.sprn_image)
						);
			}

			//Boton verMas
			view.findViewById(R.id.sprn_botmas).setOnClickListener(new OnClickListener(){
				// Same prizes screen as the weekly "more" button.
				@Override public void onClick(View v) {
					myStartActivity(Premios.class,"premios_android.php",null);
				}
			});


		}
		//	-----------------------

		if ( view!=null ) {

			// view is null only if mSeccion is outside 0 to 2, in which case the content stays
			// empty.
			sprn_i_premio = view.findViewById(R.id.sprn_i_premio);
			sprn_i_historico = view.findViewById(R.id.sprn_i_historico);
			sprn_histcontainer = (LinearLayout) view.findViewById(R.id.sprn_histcontainer);
			sprn_rankcontainer = (LinearLayout) view.findViewById(R.id.sprn_rankcontainer);

			// Each redraw starts with the history panel hidden and the prize panel as left by the
			// layout.
			sprn_i_historico.setVisibility(View.GONE);

			// This also sets numHistoric, which decides below whether the history buttons get
			// listeners, so it must run first.
			populateHistory(inflate,root.optJSONArray("historico"));

			// The ranking is filled only when the inflated layout has a ranking container, since
			// findViewById returns null otherwise.
			if ( sprn_rankcontainer!=null )
				populateRanking(inflate,root.optJSONArray("ranking"));

			// Added last, after its rows are filled.
			sprn_content.addView(view);
		}


		//	Botones Histórico
		if ( numHistoric>0 ) {
			// The two buttons swap between the prize panel and the history panel of the current
			// section.
			findViewById(R.id.sprn_history).setOnClickListener(new OnClickListener(){
				@Override public void onClick(View v) {
					sprn_i_premio.setVisibility(View.GONE);
					sprn_i_historico.setVisibility(View.VISIBLE);
				}
			});
			findViewById(R.id.sprn_historyback).setOnClickListener(new OnClickListener(){
				@Override public void onClick(View v) {
					sprn_i_historico.setVisibility(View.GONE);
					sprn_i_premio.setVisibility(View.VISIBLE);
				}
			});
		}
		else
		{
			// With no history, the listeners of an earlier section are removed so the buttons do
			// nothing.
			findViewById(R.id.sprn_history).setOnClickListener(null);
			findViewById(R.id.sprn_historyback).setOnClickListener(null);
		}

		//	Ranking
		if ( mSeccion>=1 ) {
			((TextView) findViewById(R.id.sprn_bot_posicion)).setOnClickListener(new OnClickListener(){
				// "Go to" jumps the ranking to the user's own position, taken from the last
				// mi_posicion, and refetches only the ranking.
				@Override 	public void onClick(View v) {
					currentPosicion= "" + miPosicion;
					updateReceivedData();
				}
			});

			((TextView) findViewById(R.id.sprn_bot_jugador)).setOnClickListener(new OnClickListener(){
				@Override public void onClick(View v) {

					// Opens the ranking search with the current country and the country list;
					// onActivityResult reads a "rankingBuscarPost" extra from a returning
					// activity.
					Intent i = new Intent(context,RankingBuscar.class);
					i.putExtra("pais",currentPais);
					i.putExtra("paises",strListaPaises);

					myStartActivity(i);
				}
			});


		}

		// Removing any pending tick before running keeps a single countdown chain; the direct run
		// draws the first value at once and schedules the next tick if needed.
		handler.removeCallbacks(timerRun);
		timerRun.run();

		// The base class update runs after this screen's views have been rebuilt.
		super.actualizarDatos(root);
	}//End actualizarDatos(root)



//	================================================================================================
//	=====================		UPDATE RECEIVED DATA		 ===================
//	================================================================================================
	private void updateReceivedData() {
		// Asks for the current section at currentPosicion; the callback refills only the ranking
		// rows and leaves the rest of the content as it is.
		new ConnectToServerAsyncTask().execute(
				new Connect_Holder("sprints_android.php","seccion="+mSeccion+"&posicion="+currentPosicion,Connect_Holder.MODE_NORMAL,null,
						new Runnable ()
						{
							public void run()
							{
								// A null inflater makes populateRanking create one from context.
								populateRanking(null,receivedData.optJSONArray("ranking"));
							}
						}
						)
				);
	}

	/**
	 * Clears and refills the history rows, recording their count in numHistoric; null or empty
	 * input leaves the container empty and numHistoric at 0.
	 */
	private void populateHistory(LayoutInflater inflate,JSONArray array) {

		sprn_histcontainer.removeAllViews();
		numHistoric = (array==null) ? 0 : array.length();

		if ( numHistoric==0 ) return;

		if ( inflate==null )
			inflate = LayoutInflater.from(context);

		JSONObject aux;

		// The default 0 is compared with each row's id_usuario to mark the user's own wins.
		int user_rm = Database.db.getVarSessionInt("user_rm",0);

		View view;
		for ( int i=0; i<numHistoric; i++ ) {

			aux = array.optJSONObject(i);
			view = inflate.inflate(R.layout.item_sprint_historic,sprn_histcontainer,false);

			((ImageView) view.findViewById(R.id.ispr_mark)).setVisibility((aux.optInt("id_usuario")==user_rm) ? View.VISIBLE : View.INVISIBLE );
			((TextView) view.findViewById(R.id.ispr_fecha)).setText(aux.optString("fecha"));
			((TextView) view.findViewById(R.id.ispr_nombre)).setText(aux.optString("usuario"));
			((TextView) view.findViewById(R.id.ispr_numero)).setText(aux.optString("texto"));
			((TextView) view.findViewById(R.id.ispr_desc)).setText(aux.optString("premio"));


			sprn_histcontainer.addView(view);
		}
	}

	/**
	 * Clears and refills the ranking rows, then shows the user's position; null or empty input
	 * only clears the rows and leaves miPosicion and its label unchanged.
	 */
	private void populateRanking(LayoutInflater inflate, JSONArray array) {

		sprn_rankcontainer.removeAllViews();
		int numRank = (array==null) ? 0 : array.length();

		if ( numRank==0 ) return;

		if ( inflate==null )
			inflate = LayoutInflater.from(context);

		JSONObject aux;
		View view;

		int id;

		// Loops to array.length(), which equals numRank here.
		for ( int i=0; i<array.length(); i++ ) {

			view = inflate.inflate(R.layout.item_ranking,sprn_rankcontainer,false);
			aux = array.optJSONObject(i);

			id = aux.optInt("id");
			// The id tag is what ocl_openTeamFile reads when the row is clicked.
			view.setTag(id);

			((TextView) view.findViewById(R.id.irnk_exp)).setText(""+aux.optInt("experiencia"));
			((TextView) view.findViewById(R.id.irnk_nombre)).setText(aux.optString("nombre"));
			((TextView) view.findViewById(R.id.irnk_rank)).setText(""+aux.optInt("posicion")+"º");
			// The default here is -1, unlike the 0 used in populateHistory, and the mark uses GONE
			// instead of INVISIBLE.
			view.findViewById(R.id.irnk_mark).setVisibility(  (id == Database.db.getVarSessionInt("user_rm",-1)) ? View.VISIBLE : View.GONE );

			view.setOnClickListener(ocl_openTeamFile);

			sprn_rankcontainer.addView(view);
		}


		// Read from receivedData, not from the array's parent; "mi_posicion" defaults to 0, shown
		// as "0º".
		miPosicion = receivedData.optInt("mi_posicion");
		((TextView) findViewById(R.id.sprn_tv_tupos)).setText(  ""+ miPosicion+"º" );
	}


	//	===============================
	//	=========TEXTOS SPRINTS========
	//	===============================
	private void actualizarTextosSprints() {

		((TextView) findViewById(R.id.sprn_tv_tab1)).setText(Database.db.getTextoDB("sprints","diario"));
		((TextView) findViewById(R.id.sprn_tv_tab2)).setText(Database.db.getTextoDB("sprints","semanal"));
		((TextView) findViewById(R.id.sprn_tv_tab3)).setText(Database.db.getTextoDB("sprints","mensual"));
		((TextView) findViewById(R.id.sprints_ranking_tu_pos)).setText(Database.db.getTextoDB("ranking","tu_pos"));
		((TextView) findViewById(R.id.sprn_bot_posicion)).setText(Database.db.getTextoDB("comun","ira"));
		((TextView) findViewById(R.id.sprn_bot_jugador)).setText(Database.db.getTextoDB("ranking","buscar"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone","presupuesto"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone","experiencia"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone","escudos"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone","socios"));
		((TextView) findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone","energia"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone","nivel"));
		((TextView) findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun","atras"));
	}

	//	===============================
	//	=========SPRINTS ITEM DAILY ===
	//	===============================
	private void actualizarTextosSprintsItemDaily(View v) {
		
		((TextView) v.findViewById(R.id.sprn_noactive)).setText(Database.db.getTextoDB("sprints","MSG_NO_PLANIFICADO"));
		((TextView) v.findViewById(R.id.inc_sprint_daily_comun_inicio)).setText(Database.db.getTextoDB("comun","inicio"));
		((TextView) v.findViewById(R.id.inc_sprint_daily_comun_fin)).setText(Database.db.getTextoDB("comun","fin"));
		((TextView) v.findViewById(R.id.inc_sprint_daily_sprints_ganador)).setText(Database.db.getTextoDB("sprints","ganador"));
		((TextView) v.findViewById(R.id.inc_sprint_daily_sprints_historico)).setText(Database.db.getTextoDB("sprints","historico"));
		
	}
	
	//	===============================
	//	=========SPRINTS ITEM MONTHLY==
	//	===============================
	private void actualizarTextoSprintsItemMonthly(View v) {
		
		((TextView) v.findViewById(R.id.inc_sprint_monthly_comun_inicio)).setText(Database.db.getTextoDB("comun","inicio"));
		((TextView) v.findViewById(R.id.inc_sprint_monthly_comun_fin)).setText(Database.db.getTextoDB("comun","fin"));
		((TextView) v.findViewById(R.id.inc_sprint_monthly_ranking_ult_act)).setText(Database.db.getTextoDB("ranking","ult_act"));
		((TextView) v.findViewById(R.id.sprn_botmas)).setText(Database.db.getTextoDB("comun","mas"));
		((TextView) v.findViewById(R.id.inc_sprint_monthly_sprints_historico)).setText(Database.db.getTextoDB("sprints","historico"));
		
	}
	
	//	===============================
	//	=========SPRINTS ITEM WEEKLY===
	//	===============================
	private void actualizarTextosSprintsItemWeekly(View v) {
		
		((TextView) v.findViewById(R.id.inc_sprint_weekly_comun_inicio)).setText(Database.db.getTextoDB("comun","inicio"));
		((TextView) v.findViewById(R.id.inc_sprint_weekly_comun_fin)).setText(Database.db.getTextoDB("comun","fin"));
		((TextView) v.findViewById(R.id.inc_sprint_weekly_ranking_ult_act)).setText(Database.db.getTextoDB("ranking","ult_act"));
		((TextView) v.findViewById(R.id.sprn_botmas)).setText(Database.db.getTextoDB("comun","mas"));
		((TextView) v.findViewById(R.id.inc_sprint_weekly_sprints_historico)).setText(Database.db.getTextoDB("sprints","historico"));
		
	}
	
	//	================================================================================================
	//	=====================		ON ACTIVITY RESULT	     ===================
	//	================================================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a RESULT_OK return triggers a reload; other results go straight to the base class.
		if ( resultCode==RESULT_OK ){
			Bundle extras = data.getExtras();
			String param = "";

			if ( extras!=null ){
				// The returned string already holds query parameters, and the section is added
				// after it with "&seccion=".
				param = extras.getString("rankingBuscarPost") ;
			}

			myLog("TOMAS","Sprints.java: "+param);

			// This request also passes true, unlike the tab and ranking requests; the callback
			// redraws the whole section only if receivedData is non-null.
			new ConnectToServerAsyncTask().execute(
					new Connect_Holder("sprints_android.php",param+"&seccion="+mSeccion,Connect_Holder.MODE_NORMAL,null,true,
							new Runnable ()
							{
								public void run()
								{
									if ( receivedData!=null )
										actualizarDatos(receivedData);
									closeTransicion();
								}
							}
							)
					);

		}
		// Called for every result, after any reload request has been started.
		super.onActivityResult(requestCode, resultCode, data);
	}

	//	================================================================================================
	//	=====================			FLURRY    	     =======================
	//	================================================================================================
	protected void onStart()
	{
		super.onStart();

		// Session settings are applied before the session is started below.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000);				//30segundos es el tiempo para cerrar sesión.
		FlurryAgent.setCaptureUncaughtExceptions(true);				//reportará error vía flurry
		
		// A failure to start the analytics session is printed and ignored, so the screen still
		// starts.
		try {
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onStop()
	{
		// Ends the timed event started in onCreate and closes the session before the base class
		// stops.
		FlurryAgent.endTimedEvent("Activity: "+getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	//	================================================================================================
	//	======================		END CLASS   	     ============================
	//	================================================================================================

}
