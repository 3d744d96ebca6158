/*
 * Lets the player build a ranking search (by name or by position, optionally limited to a country)
 * and hands it back to the calling screen as a form-encoded string. The player's country flag and
 * the country list arrive as intent extras or saved state, with the list as a JSON array string,
 * and are parsed into arrayPaises. The tabs switch the input mode, and the country button opens a
 * context menu built from arrayPaises whose choice sets paisABuscar. The search button finishes
 * with either RESULT_OK carrying the POST extra, or RESULT_NOSEARCH when the field is empty.
 * Analytics sessions open in onStart and close in onStop.
 */
package com.valtavo.fmcore;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.iPhoneDialog;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class RankingBuscar extends CommonActivity {

	/**
	 * Result code returned when the search field is empty, so the caller knows no filter was
	 * chosen.
	 */
	public static final int RESULT_NOSEARCH = -701;

	/**
	 * Bundle key for the player's country value; the same key is used for intent extras and for
	 * saved state.
	 */
	public static final String MIPAIS = "pais";
	/**
	 * Bundle key for the country list, stored as the text of a JSON array of names.
	 */
	public static final String LISTAPAISES = "paises";

	/**
	 * Datos para la creacion del post para enviar cuando se vuelve a ranking.
	 */
	public static final String POST = "rankingBuscarPost";

	/**
	 * Combo de paises
	 */
	private JSONArray jPaises;

	/**
	 * Country names copied out of jPaises; an item's index in this array is both its context menu
	 * offset and the value sent as pais.
	 */
	private String[] arrayPaises;

	/**
	 * Tab de la que he elegido en el ranking para buscar. La que vamos a
	 * modificar. (Opciones 0-1)
	 */
	private int tipoBusqueda = 0;

	/**
	 * The values "false", empty and null all mean the player has no country, which disables
	 * country filtering and makes the country button show a notice instead.
	 */
	private String miPais = "false";
	private TextView tvTabNombre;
	private TextView tvTabPosicion;
	private TextView tvBtPaises;
	private EditText etNomPos;
	private TextView tvBtSearch;
	private TextView tvNomPos;
	/**
	 * Original key listener of the text field, kept so the name tab can restore it after the
	 * position tab swaps in a digits-only listener.
	 */
	private KeyListener antKeyListener;

	/** Pais seleccionado para buscar en ranking. (Por defecto 0) */
	private int paisABuscar = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.ranking_buscar;

		currentHelpPage = "portada&ancla=ranking";

		currentConsejero = new String[] { Database.db.getTextoDB("consejos", "txt_ranking")};

		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + this.getLocalClassName(), true);

		// Traemos los parametros de la otra pantalla.

		if (savedInstanceState != null) {
			miPais = savedInstanceState.getString(MIPAIS);
			try {
				jPaises = new JSONArray(savedInstanceState
						.getString(LISTAPAISES));
				if (jPaises.length() > 0) {
					arrayPaises = new String[jPaises.length()];
					for (int i = 0; i < arrayPaises.length; i++) {
						arrayPaises[i] = jPaises.getString(i);
					}
				}
			} catch (JSONException e) {
				jPaises = null;
				e.printStackTrace();
			}
		} else {
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				miPais = bundle.getString(MIPAIS);
				try {
					jPaises = new JSONArray(bundle.getString(LISTAPAISES));
					if (jPaises.length() > 0) {
						arrayPaises = new String[jPaises.length()];
						for (int i = 0; i < arrayPaises.length; i++) {
							arrayPaises[i] = jPaises.getString(i);
						}
					}
				} catch (JSONException e) {
					jPaises = null;
					e.printStackTrace();
				}
			}
		}
		
		// Runs after super.onCreate because it looks up views in the current layout.
		actualizarTextosRankingBuscar();
		
		// Cogemos los identificadores de layout.
		tvTabNombre = (TextView) findViewById(R.id.rnk_tv_tab1);
		tvTabPosicion = (TextView) findViewById(R.id.rnk_tv_tab2);
		tvNomPos = (TextView) findViewById(R.id.ranking_buscar_comun_busqueda_avanzada_nombre);
		etNomPos = (EditText) findViewById(R.id.rnk_et_name_position);
		tvBtPaises = (TextView) findViewById(R.id.rnk_bt_cualquiera);
		tvBtSearch = (TextView) findViewById(R.id.ranking_buscar_bot_buscar);

		// Must be captured before any tab switch replaces the listener.
		antKeyListener = etNomPos.getKeyListener();

		// A partir de aqui recogemos listeners para los botones
		
		tvTabNombre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actualizarTab(0);
			}
		});

		tvTabPosicion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actualizarTab(1);
			}
		});

		tvBtPaises.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a country, the player is offered a move to the more-ranking screen
				// rather than a country menu.
				if (miPais == null || miPais.equals("") || miPais.equals("false")) {
					// Mostramos un aviso
					iPhoneDialog alertDialog = new iPhoneDialog(RankingBuscar.this);
					alertDialog.setMessage(Database.db.getTextoDB("ranking", "rank_desblo"));
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Database.db.getTextoDB("comun", "btn_aceptar"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								/* Vamos a mas ranking */
								startActivityMasRanking(null);
							}
						
					});
					
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Database.db.getTextoDB("comun", "btn_cancelar"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// No hacemos nada
							}
						});
					
					alertDialog.show();
				} else {
					// Registering only for the duration of openContextMenu makes a normal click
					// open the menu, and unregistering afterwards stops a long press from opening
					// it too.
					registerForContextMenu(tvBtPaises);
					openContextMenu(tvBtPaises);
					unregisterForContextMenu(tvBtPaises);
				}
			}
		});

		tvBtSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Whitespace counts as content here, since only the raw length is checked.
				if (etNomPos.getText().toString().length() != 0) {
					myLog("ERIC", "RankingBuscar: Hay algo");
					String post = "";

					// Campo de Nombre, Posicion, etc...
					post += (tipoBusqueda == 0 ? "nombre=" : "posicion=")
							+ URLEncoder.encode(etNomPos.getText().toString());

					// The "&" is always appended. Continuing the example with country index 3
					// gives "nombre=Ana+Lopez&pais=3"; with no country it gives
					// "nombre=Ana+Lopez&".
					post += "&"
							+ ((miPais == null || miPais.equals("") || miPais.equals("false")) ? "" : "pais="
									+ paisABuscar);
					Intent mIntent = new Intent();
					Bundle mBundle = new Bundle();
					mBundle.putString(POST, post);
					mIntent.putExtras(mBundle);
					setResult(RESULT_OK, mIntent);
				} else {
					myLog("ERIC", "RankingBuscar: No hay nada");
					setResult(RESULT_NOSEARCH);
				}
				finish();
			}
		});

	}

	/**
	 * Switches between tab 0 (name, free text) and tab 1 (position, digits only). The field is
	 * cleared so text typed under one mode is not reused under the other. Both the input type and
	 * the key listener are changed, because the listener is what actually restricts the keys
	 * typed.
	 */
	private void actualizarTab(int i) {
		etNomPos.setText("");
		etNomPos.setInputType(i == 0 ? InputType.TYPE_CLASS_TEXT
				: InputType.TYPE_CLASS_PHONE);
		etNomPos.setKeyListener((i == 0 ? antKeyListener : DigitsKeyListener
				.getInstance()));

		tvNomPos.setText(i == 0 ? Database.db.getTextoDB("comun", "busqueda_avanzada_nombre")
				: Database.db.getTextoDB("comun", "posicion"));

		((LinearLayout) findViewById(R.id.rnk_ll_tab))
				.setBackgroundDrawable((i == 0 ? getResources().getDrawable(
						R.drawable.tab2_1) : getResources().getDrawable(
						R.drawable.tab2_2)));

		// Stored last; the search button reads it to choose between "nombre=" and "posicion=".
		tipoBusqueda = i;
	}

	/**
	 * Actualizar textos.
	 */
	private void actualizarTextosRankingBuscar() {
		((TextView) this.findViewById(R.id.ranking_buscar_comun_busqueda_avanzada_titulo))
				.setText(Database.db.getTextoDB("comun", "busqueda_avanzada_titulo"));

		/* TABS */
		((TextView) this.findViewById(R.id.rnk_tv_tab1)).setText(Database.db
				.getTextoDB("comun", "busqueda_avanzada_nombre"));
		((TextView) this.findViewById(R.id.rnk_tv_tab2)).setText(Database.db.getTextoDB(
				"comun", "posicion"));

		/* OTROS TEXTOS */
		((TextView) this.findViewById(R.id.ranking_buscar_comun_busqueda_avanzada_nombre))
				.setText(Database.db.getTextoDB("comun", "busqueda_avanzada_nombre"));
		((TextView) this.findViewById(R.id.ranking_buscar_comun_pais)).setText(Database.db
				.getTextoDB("comun", "pais"));
		((TextView) this.findViewById(R.id.rnk_bt_cualquiera)).setText((Database.db
				.getTextoDB("comun", "cualquiera")));
		((TextView) this.findViewById(R.id.ranking_buscar_bot_buscar)).setText((Database.db
				.getTextoDB("ranking", "buscar")));
		/* CAMPOS DE CABECERA */
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db
				.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db
				.getTextoDB("cabecera_iphone", "experiencia"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db
				.getTextoDB("cabecera_iphone", "escudos"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db
				.getTextoDB("cabecera_iphone", "socios"));
		((TextView) findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB(
				"cabecera_iphone", "energia"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db
				.getTextoDB("cabecera_iphone", "nivel"));
		/* Boton Atras */
		((TextView) findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB(
				"comun", "atras"));

	}

	/*
	 * Filosofia a aplicar para guardar en caso de recargas por rotacion por
	 * ejemplo...
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString(MIPAIS, miPais);
		savedInstanceState.putString(LISTAPAISES,
				jPaises == null ? "" : jPaises.toString());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Menu items exist only for the country button and only when names are loaded; otherwise
		// the menu holds whatever the base class adds.
		if ((v.equals(tvBtPaises)) && (arrayPaises != null)
				&& (arrayPaises.length > 0)) {

			// Los ids de los paises empiezan en 1000
			for (int i = 0; i < arrayPaises.length; i++) {
				// Item id 1000 + i encodes the array index; the order value i keeps the menu in
				// list order.
				menu.add(0, 1000 + i, i, arrayPaises[i]);
			}

		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean resultado = false;
		final int iPais = 1000;
		int itemId = item.getItemId();
		// Ids from 1000 to 1900 are treated as countries. For example, id 1003 gives index 3, so
		// the button shows arrayPaises[3] and paisABuscar becomes 3. Other ids go to the base
		// class.
		if (itemId >= iPais
				&& itemId <= iPais + 900) {
			tvBtPaises.setText(arrayPaises[itemId - iPais]);
			paisABuscar = itemId - iPais;
			myLog("ERIC", "Pais a buscar: " + paisABuscar);
			resultado = true;
		} else {
			resultado = super.onContextItemSelected(item);
		}

		return resultado;
	}

	/**
	 * Runs when any started screen returns, such as the more-ranking screen opened from the notice
	 * dialog. It reloads ranking data from the server because the player's country status may have
	 * changed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		myLog("ERIC", "RankingBuscar.java: Recibimos propuesta tras estar en tienda.");
		final String url = "ranking_android.php";
		new ConnectToServerAsyncTask()
				.execute(new Connect_Holder(url, null, Connect_Holder.MODE_NORMAL, null, true,
						new Runnable() {

							@Override
							public void run() {
								// Runs as the task's completion callback. It refreshes the shared
								// data, then replaces miPais and the country list. arrayPaises is
								// rebuilt only when the new list is non-empty, and the transition
								// overlay is closed in every case.
								actualizarDatos(receivedData);
								if (receivedData != null) {
									miPais = receivedData.optString("pais");
									jPaises = receivedData
											.optJSONArray("paises");
									if (jPaises != null && jPaises.length() > 0) {
										try {
											arrayPaises = new String[jPaises
													.length()];
											for (int i = 0; i < arrayPaises.length; i++) {
												arrayPaises[i] = jPaises
														.getString(i);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
								closeTransicion();
							}

						}));

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	    // Version, session timeout and crash capture are set before the session starts, so they
	    // apply to it.
	    FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
	    FlurryAgent.setContinueSessionMillis(30000L);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// A failure to start analytics is only printed and never stops the screen.
		try
		{
			FlurryAgent.onStartSession(getApplicationContext(), CommonActivity.FLURRY_API_KEY);
		}
		catch(Exception e)
		{
	    	e.printStackTrace();
		}
	}

	
	@Override
    protected void onStop() 
	{		
		// Closes the timed event opened in onCreate under the same name, then ends the session
		// before the base class stops.
		FlurryAgent.endTimedEvent("Activity: " + this.getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
