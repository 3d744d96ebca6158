/*
 * Activity that shows a ranking screen with two tabs, a prize strip and a list of ranked teams. It
 * fills its labels from the text database, then draws prizes and rows from the receivedData JSON.
 * Changing tabs, jumping to the user's own position, or coming back from the search screen sends a
 * request to ranking_android_new.php. Each request's callback reads receivedData again and
 * rebuilds the list. The tab change is committed only in that callback, so tabSelected, nextTab
 * and the search fields (currentPais, currentPosicion, currentNombre) are the state shared between
 * the handlers and the callbacks.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.fmcore.plantillas.HomeFeatureLayout;
import com.valtavo.utils.Database;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ranking extends CommonActivity{

	LinearLayout llCabBgrnd = null;
	
	/**
	 * Parallel arrays indexed by tab number: tvTab[i] is the view with ID tabs[i], and tabImg[i]
	 * is the bar background shown while tab i is active.
	 */
	TextView[] tvTab = new TextView[2]; 
	private final int[] tabs = new int[]{
			R.id.rnk_tv_tab1, R.id.rnk_tv_tab2
	};
	private final int[] tabImg = new int[]{
			R.drawable.tab2_1, R.drawable.tab2_2
	};
	
	/**
	 * tabSelected is the tab whose data is on screen; -1 marks it as unknown so the next
	 * updateTabs call always requests data. nextTab holds the requested tab until the server
	 * answers.
	 */
	private int tabSelected = 0, nextTab = 0;
	
	TextView tvPosicion = null;
	TextView tvTitUltAct = null;
	HomeFeatureLayout prizes = null;
	LinearLayout lista = null;
	
	private int miPosicion = 0;
	/**
	 * Search parameters for tab 0 requests; strListaPaises is the JSON text of the country list
	 * handed to the search screen.
	 */
	private String currentPosicion = "", currentPais = "", currentNombre = "", strListaPaises = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout, help anchor and advice text are assigned before super.onCreate is called.
		currentLayout = R.layout.ranking;
		currentHelpPage = "portada&ancla=ranking";
		currentConsejero = new String[] {Database.db.getTextoDB("consejos", "txt_ranking")};
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + this.getLocalClassName(), true);
		
		actualizarTextosRanking();
				
		tvPosicion = (TextView)findViewById(R.id.rnk_tv_tupos);
		
		tvTitUltAct = (TextView)findViewById(R.id.tit_rnk_ultact);
		// Italian labels are squeezed horizontally to 95% of their width.
		if (Locale.getDefault().getLanguage().equals("it"))
			tvTitUltAct.setTextScaleX(.95f);
		
		llCabBgrnd = (LinearLayout)findViewById(R.id.rnk_ll_cab_bg);
		
		View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				// Each tab's tag must be a numeric string; its parsed value is the tab index.
				myLog("ERIC", "Ranking.java: vtag=" + Integer.parseInt((String)v.getTag()));
				Ranking.this.updateTabs(Integer.parseInt((String)v.getTag()));
			}
		};
		
		for (int i=0; i<tvTab.length; i++) {
			tvTab[i] = (TextView)findViewById(tabs[i]);
			tvTab[i].setOnClickListener(ocl);
		}
		// tabSelected is still 0 here, so this call only sets the tab bar background and sends no
		// request.
		updateTabs(0);
		
		((TextView)findViewById(R.id.rnk_bot_posicion)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Puts the user's own rank into the search so the tab 0 request becomes
				// posicion=<miPosicion>.
				currentPosicion = miPosicion + "";
				// force a reload of the current tab
				int temp = tabSelected;
				// Setting the -1 sentinel makes updateTabs treat the same tab as new and reload
				// it. For example, if tab 0 is active and miPosicion is 137, the request includes
				// seccion=1&posicion=137.
				tabSelected = -1;
				updateTabs(temp);
			}
		});
		
		((TextView)findViewById(R.id.rnk_bot_jugador)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent ii = new Intent(context, RankingBuscar.class);
				ii.putExtra("pais", currentPais);
				ii.putExtra("paises", strListaPaises);
				myStartActivity(ii);
			}
		});
		
		prizes = (HomeFeatureLayout)findViewById(R.id.rnk_sh_scroll);
		
		lista = (LinearLayout)findViewById(R.id.lista);
		
		// Draws the data that the activity was started with before any tab request has been made.
		actualizarDatos(receivedData);
		
		populateList();
		
		updateTabs(tabSelected);
	}

	@Override
	protected void actualizarDatos(JSONObject datos) {
		
		((TextView)findViewById(R.id.rnk_inicio)).setText(datos.optString("inicio"));
		((TextView)findViewById(R.id.rnk_fin)).setText(datos.optString("final"));
		((TextView)findViewById(R.id.rnk_ultact)).setText(datos.optString("ultima_actualizacion"));

		// Reads from receivedData rather than from the datos argument.
		miPosicion = receivedData.optInt("mi_posicion");
		tvPosicion.setText(miPosicion + "º");
		
		JSONArray jsa = receivedData.optJSONArray("premios");
		if (jsa!=null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			prizes.removeAllViews();
			
			for (int i=0; i<jsa.length(); i++) {
				View v = inflater.inflate(R.layout.item_ranking_prize, lista, false);
				actualizarTextosRankingItem(v);
				JSONObject premio = jsa.optJSONObject(i);
				((TextView)v.findViewById(R.id.irnkp_titulo)).setText(premio.optString("titulo"));
				((TextView)v.findViewById(R.id.irnkp_texto)).setText(premio.optString("desc"));
				if (Locale.getDefault().getLanguage().equals("it")) {
					((TextView)v.findViewById(R.id.irnkp_titulo)).setTextScaleX(.75f);
					((TextView)v.findViewById(R.id.irnkp_texto)).setTextScaleX(.9f);
				}
				
				String image = premio.optString("imagen");
				// The image URL and cache key are built from the prize's "imagen" value. For
				// example, "p3" gives CDN path + "p3mini.png" with the key "p3mini".
				setImageCache(
						Database.db.getVarSession("config_cdn_ruta_iphone") + image + "mini.png",
						image + "mini",
						new String[1],
						(ImageView)v.findViewById(R.id.irnkp_image));
				
				v.findViewById(R.id.irnkp_botmas).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								myStartActivity(Premios.class, "premios_android.php", null);
							}
						});
				prizes.addView(v);
			}
		}
		// Kept so the search screen can be opened with the current country and country list.
		strListaPaises = receivedData.optJSONArray("paises").toString();
		currentPais = receivedData.optString("pais");
		super.actualizarDatos(datos);
	}
	
	private void updateTabs(int newTabSelected) {
		updateTabsImages();
		// A request is sent only when the tab differs from the one on screen; otherwise only the
		// background is refreshed.
		if (newTabSelected != tabSelected) {
			nextTab = newTabSelected;
			String params = "";
			if (newTabSelected==0) {
				// Only tab 0 reaches this branch, so seccion is always 1 here.
				params = "seccion="+(nextTab+1)+"&pais="+currentPais+"&posicion="+currentPosicion+"&nombre="+currentNombre;
			} else {
				// Tab 1 asks for the friends ranking, and adds the friend IDs only when the
				// session logged in through Facebook.
				boolean fb = receivedData.optString("login_fb", "0").equals("1");
				params = "am=1";
				if (fb) {
					params += "&amigos=" + Database.db.getFriendsIds();
				}
			}
			
			myLog("ERIC", "Ranking.java: params= " + params);
			new ConnectToServerAsyncTask().execute(new Connect_Holder(
				"ranking_android_new.php",
				params,
				Connect_Holder.MODE_NORMAL,
				null,
				new Runnable() {
					public void run() {
						populateList();
						// Clears the position and name so a later tab switch does not repeat a
						// one-off search.
						resetSearchParams();
						// The tab is committed only after the response. Until then the old tab
						// stays selected, and tapping the new tab again sends another request.
						tabSelected = nextTab;
						updateTabsImages();
					}
				}
			));
		}
	}

	private void updateTabsImages() {
		// Maps the -1 sentinel to the first tab's image.
		int tab = (tabSelected<=0) ? 0 : 1;
		((LinearLayout)findViewById(R.id.rnk_ll_tab)).setBackgroundResource(tabImg[tab]);
	}
	
	private void populateList() {
		JSONArray ranking = receivedData.optJSONArray("ranking");
		if (ranking!=null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// The rows are rebuilt from scratch each time; if "ranking" is missing, the old rows
			// stay.
			lista.removeAllViews();

			for (int i=0; i<ranking.length(); i++) {
				View v = inflater.inflate(R.layout.item_ranking, lista, false);
				JSONObject ligon = ranking.optJSONObject(i);
				int idTeam = ligon.optInt("id");
				// The team ID is stored as an Integer tag; ocl_openTeamFile reads it back to open
				// that team's file.
				v.setTag(idTeam);
				((TextView)v.findViewById(R.id.irnk_exp)).setText(ligon.optInt("experiencia")+"");
				Bitmap ima = null;
				// A country of "0" means no flag is shown. A missing asset only logs the
				// IOException and leaves the flag empty.
				if (!ligon.optString("pais").equals("0")) {
					try {
						ima = BitmapFactory.decodeStream(
								getResources().getAssets().open("flags/"+ligon.optString("pais")+".gif"));
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (ima != null) {
						((ImageView)v.findViewById(R.id.irnk_bandera)).setImageBitmap(ima);
					}
				}
				((TextView)v.findViewById(R.id.irnk_nombre)).setText(ligon.optString("nombre"));
				((TextView)v.findViewById(R.id.irnk_rank)).setText(ligon.optInt("posicion")+"º");
				// Highlights the row whose ID equals the session's "user_rm"; the -1 fallback
				// matches no row.
				v.findViewById(R.id.irnk_mark).setVisibility((idTeam == Database.db.getVarSessionInt("user_rm", -1)) ? View.VISIBLE:View.GONE);
				v.setOnClickListener(ocl_openTeamFile);
				
				lista.addView(v);
			}
		}
	}
	
	private void resetSearchParams() {
		currentNombre = "";
		currentPosicion = "";
	}
	
	private void actualizarTextosRanking() {
		((TextView)findViewById(R.id.rnk_tv_tab1)).setText(Database.db.getTextoDB("ranking", "tit_ranking1_i"));
		((TextView)findViewById(R.id.rnk_tv_tab2)).setText(Database.db.getTextoDB("ranking", "tit_ranking2_i"));
		((TextView)findViewById(R.id.ranking_comun_inicio)).setText(Database.db.getTextoDB("comun", "inicio"));
		((TextView)findViewById(R.id.ranking_comun_fin)).setText(Database.db.getTextoDB("comun", "fin"));
		((TextView)findViewById(R.id.tit_rnk_ultact)).setText(Database.db.getTextoDB("ranking", "ult_act"));
		((TextView)findViewById(R.id.rnk_bot_jugador)).setText(Database.db.getTextoDB("ranking", "buscar"));
		((TextView)findViewById(R.id.rnk_bot_posicion)).setText(Database.db.getTextoDB("comun", "ira"));
		((TextView)findViewById(R.id.ranking_ranking_tu_pos)).setText(Database.db.getTextoDB("ranking", "tu_pos"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));					
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));					
	}
	private void actualizarTextosRankingItem(View v) {
		((TextView)v.findViewById(R.id.irnkp_botmas)).setText(Database.db.getTextoDB("comun", "mas"));
	}
	
	View.OnClickListener ocl_openTeamFile = new View.OnClickListener() {
		public void onClick(View v) {
			// Relies on the Integer tag that populateList set on the row.
			int id_usuario = ((Integer)v.getTag()).intValue();
			new ConnectToServerAsyncTask().execute(new Connect_Holder("ficha_equipo_android.php", "id_usuario_ficha="+id_usuario, Connect_Holder.MODE_ACTIVITY, new Intent(context, TeamFile.class)));
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is handled. The search screen's result extra "rankingBuscarPost" is
		// sent as-is as the request body, or as "" when there are no extras.
		if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras(); 
			String postData = "";
			if (bundle != null)
				postData = bundle.getString("rankingBuscarPost");
			myLog("ERIC", "Ranking.java: " + postData);
			new ConnectToServerAsyncTask().execute(new Connect_Holder(
					"ranking_android_new.php",
					postData,
					Connect_Holder.MODE_NORMAL,
					null,
					true,
					new Runnable() {
						public void run() {
							actualizarDatos(receivedData);
							if (receivedData != null) {
								// Refreshes the country and country list from the search response
								// before redrawing the rows.
								currentPais = receivedData.optString("pais");
								strListaPaises = receivedData.optJSONArray("paises").toString();
								populateList();
							}
							closeTransicion();
						} 
					}
			));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	 protected void onStart() {
		 super.onStart();   
		 FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		 // Lets the analytics session continue when the app comes back within 30 * 1000 = 30000
		 // ms.
		 FlurryAgent.setContinueSessionMillis(30 * 1000);
		 FlurryAgent.setCaptureUncaughtExceptions(true);
		 // A failure to start the session is only logged, so the screen still opens.
		 try {
			 FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
	 	// Closes the timed event opened in onCreate; the event name has to match that one exactly.
	 	FlurryAgent.endTimedEvent("Activity: " + this.getLocalClassName());
	 	FlurryAgent.onEndSession(this);
	 	super.onStop();
	}
	 
}
