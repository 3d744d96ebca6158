/*
 * Shows the signed-in user's account screen: id, name, friend code, language, email, birth date
 * and nationality. Values come from the session store in Database.db and from the server payload
 * in receivedData. Each edit goes to a server script through ConnectToServerAsyncTask with a
 * Runnable callback, which reads the reply and either updates the view or shows an iPhoneDialog
 * with the server's error text. Language and nationality are picked from context menus, and the
 * country list arrives in onResume. Users with login_fb set to 1 get a logout action and lose the
 * email, birth date and nationality rows; others get an in-layout panel for deleting the account.
 */
package com.valtavo.fmcore;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.iPhoneDialog;

import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiCuenta extends CommonActivity {
	TextView tvUserId = null;
	TextView tvUserName = null;
	TextView tvIdioma = null;
	TextView tvCerrar = null;
	TextView tvCode = null;
	EditText etMail = null;
	Button btMail = null;
	Button btFecNac = null;
	Button btNac = null;
	TextView tvMail = null;
	/**
	 * False while the email TextView is shown, true while the EditText is shown; only
	 * cambiarDatosEmail flips it.
	 */
	boolean modoEdicion = false;
	LinearLayout ll_cod_socio = null;

	Button botIdioma = null;
	Button botFacebook = null;

	Button btPolitica = null;

	/**
	 * Set to today's date in onCreate and replaced by each accepted picker date; mMonth is
	 * zero-based, as Calendar returns it.
	 */
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
	/**
	 * Keeps the chosen country so the server callback can show it once the change is accepted.
	 */
	private String mNacionalidad = "";
	private String mFecha = "";

	private static final int DATE_DIALOG_ID = 10;

	/**
	 * Parallel arrays: the display name at index i belongs to the language code at the same index.
	 * Being static, they outlive the activity instance and are replaced only when a payload
	 * carries both lists.
	 */
	private static String langs[];
	private static String langIso2[];

	private TextView fecNac = null;
	private TextView nac = null;
	/**
	 * Country names from obtener_paises_android.php; a nationality menu item's id is its index in
	 * this array.
	 */
	private JSONArray jPaises = null;

	RelativeLayout dlg_borrar_cuenta = null;

	/**
	 * showDialog with this id is answered by onCreateDialog, which builds the birth date picker.
	 */
	private View.OnClickListener oclCambiarFecNac = new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(DATE_DIALOG_ID);
		}
	};

	private View.OnClickListener oclCambiarNacionalidad = new View.OnClickListener() {
		public void onClick(View v) {
			// Registering, opening and unregistering in one step makes a plain click open the
			// menu, and leaves no long-press menu on the button afterwards; onCreateContextMenu
			// picks the items by comparing the view with btNac.
			registerForContextMenu(btNac);
			openContextMenu(btNac);
			unregisterForContextMenu(btNac);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place when the base class's
		// onCreate runs.
		this.currentLayout = R.layout.micuenta;
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + this.getLocalClassName(), true);

		// get the current date
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		fecNac = (TextView) findViewById(R.id.micuenta_fecnac);
		nac = (TextView) findViewById(R.id.micuenta_nacionalidad);
		// Fills the fixed labels first; actualizarDatos later overwrites the tvCode, tvCerrar and
		// botFacebook texts.
		actualizarTextosMiCuenta();
		tvUserId = (TextView) findViewById(R.id.myac_id);
		tvUserName = (TextView) findViewById(R.id.micuenta_nombre_entrenador);
		tvIdioma = (TextView) findViewById(R.id.myac_lang);
		tvCerrar = (TextView) findViewById(R.id.myac_fb);
		tvCode = (TextView) findViewById(R.id.myac_code);
		botIdioma = (Button) findViewById(R.id.myac_bot_lang);
		botFacebook = (Button) findViewById(R.id.myac_bot_fb);
		etMail = (EditText) findViewById(R.id.micuenta_et_cambiar_email);
		tvMail = (TextView) findViewById(R.id.micuenta_email);
		btMail = (Button) findViewById(R.id.micuenta_bt_cambiar_email);
		btPolitica = (Button) findViewById(R.id.micuenta_bt_politica);
		btFecNac = (Button) findViewById(R.id.micuenta_bt_cambiar_fecnac);
		btNac = (Button) findViewById(R.id.micuenta_bt_cambiar_nacionalidad);
		// Accounts with login_fb equal to 1 cannot change email, birth date or nationality here;
		// onResume also skips the country request for them.
		if (Database.db.getVarSessionInt("login_fb", 0) == 1) {
			findViewById(R.id.ll_micuenta_email).setVisibility(View.GONE);
			findViewById(R.id.ll_micuenta_fecnac).setVisibility(View.GONE);
			findViewById(R.id.ll_micuenta_nacionalidad).setVisibility(View.GONE);
		}
		ll_cod_socio = (LinearLayout) findViewById(R.id.ll_miCuenta_cod_socio);
		
		dlg_borrar_cuenta = (RelativeLayout) findViewById(R.id.dlg_ll_borrarcuenta);
		// The delete confirmation is part of the layout and starts hidden; the aceptar and
		// cancelar handlers below show and hide it.
		dlg_borrar_cuenta.setVisibility(View.GONE);
		
		botIdioma.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				registerForContextMenu(botIdioma);
				openContextMenu(botIdioma);
				unregisterForContextMenu(botIdioma);
			}
		});

		botFacebook.setOnClickListener(new View.OnClickListener() {
			// One button with two roles: logout for login_fb accounts, otherwise it opens the
			// delete panel. actualizarDatos sets its label to match.
			public void onClick(View v) {
				if (Database.db.getVarSessionInt("login_fb", 0) == 1)
					launchLogOut();
				else {
					dlg_borrar_cuenta.setVisibility(View.VISIBLE);
				}
			}
		});

		btPolitica.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(me, Bases.class);
				i.putExtra("modo", 2);
				myStartActivity(i);
			}
		});

		btMail.setOnClickListener(oclCambiarEmail);
		btFecNac.setOnClickListener(oclCambiarFecNac);
		btNac.setOnClickListener(oclCambiarNacionalidad);
		
		((TextView)findViewById(R.id.entdlg_bot_cancelar)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg_borrar_cuenta.setVisibility(View.GONE);
			}
		});
		
		((TextView)findViewById(R.id.entdlg_bot_aceptar)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//BORRAR CUENTA
				(new ConnectToServerAsyncTask()).execute(new Connect_Holder(
						"baja_android.php", null, 1025,
						null, new Runnable() {
							public void run() {
								// Si se ha ido todo bien, mostrar pantalla de login y pedir datos de usuario
								JSONObject salida = lastReceivedData.optJSONObject("salida");
								int err = salida.optInt("error");
								if (err == 0) {
									Login.firstTime = true;
	    							Login.salirDelTodo = false;
	    							Database.db.session_ClearAll();
	    							Login.fromLogout = true;
									receivedData = null;
	    							lastReceivedData = null;
	    							Intent i = new Intent(MiCuenta.context,Login.class);
	            					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            					startActivity(i);
								} else {
									showDialog(Database.db.getTextoDB("comun", "baja_invalida"),new Runnable(){
										@Override
										public void run() {
											finish();
										}
									});
								}
							}
						}));
			}
		});

		// Fills the screen from whatever payload is current when the activity is created.
		actualizarDatos(receivedData);
	}

	/**
	 * Applies payload fields only when data is non-null, then always refreshes the values taken
	 * from the session store, then calls the base version. For example, a session nivel of 4 shows
	 * the requiere_lvl text, while 5 or more shows codigo_amigo.
	 */
	protected void actualizarDatos(JSONObject data) {
		if (data != null) {
			JSONArray jlangs = data.optJSONArray("idiomas");
			JSONArray jlangIso2 = data.optJSONArray("idiomas2");
			if (jlangs != null && jlangIso2 != null) {
				// The loop is bounded by jlangs.length(), so idiomas2 must have at least as many
				// entries as idiomas.
				langs = new String[jlangs.length()];
				langIso2 = new String[jlangIso2.length()];
				for (int i = 0; i < jlangs.length(); i++) {
					langs[i] = jlangs.optString(i);
					langIso2[i] = jlangIso2.optString(i);
				}
			}
			JSONObject session = data.optJSONObject("session");
			if (session != null)
				tvMail.setText(session.optString("email"));
			fecNac.setText(data.optString("fecha_nac"));
			nac.setText(data.optString("pais"));
		}

		tvUserId.setText(Database.db.getVarSession("user_rm"));
		tvUserName.setText(Database.db.getVarSession("nombre"));
		if (Database.db.getVarSessionInt("nivel", 0) < 5)
			tvCode.setText(Database.db.getTextoDB("comun", "requiere_lvl"));
		else
			tvCode.setText(Database.db.getVarSession("codigo_amigo"));
		// Linear search for the session language code in langIso2. If the code is found at index
		// 2, langs[2] is shown. If it is not found, tvIdioma keeps its current text.
		String currLang = Database.db.getVarSession("idioma");
		if (langIso2 != null) {
			int idx = -1;
			for (int i = 0; i < langIso2.length; i++)
				if (currLang.equals(langIso2[i]))
					idx = i;
			if (idx >= 0)
				tvIdioma.setText(langs[idx]);
		}
		// The login type decides the close/delete labels and whether the friend-code row is
		// visible.
		if (Database.db.getVarSessionInt("login_fb", 0) == 1) {
			tvCerrar.setText(Database.db.getTextoDB("mi_cuenta", "logout_cuenta"));
			botFacebook.setText(Database.db.getTextoDB("comun", "cerrar_ses"));
			ll_cod_socio.setVisibility(View.GONE);
		} else {
			tvCerrar.setText(Database.db.getTextoDB("mi_cuenta", "borrar_cuenta"));
			botFacebook.setText(Database.db.getTextoDB("comun", "borrar_part"));
			ll_cod_socio.setVisibility(View.VISIBLE);
		}
		super.actualizarDatos(data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids encode the source menu. Languages get 1000 plus their index, so entry 0 becomes
		// 1000. Countries get their own index, starting at 1, so jPaises entry 0 is never offered.
		// The menu is empty while langs or jPaises is still null.
		if (v.equals(botIdioma)) {
			for (int i = 0; langs != null && i < langs.length; i++)
				menu.add(0, i + 1000, i, langs[i]);
		} else if (v.equals(btNac)) {
			if (jPaises != null && jPaises.length() > 0) {
				for (int i = 1; i < jPaises.length(); i++) {
					menu.add(0, i, i, jPaises.optString(i));
				}

			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean res = false;
		final int id = item.getItemId();
		// Ids from 1000 to 1100 map back to a language: id 1003 selects langIso2[3]. Country ids
		// fall in the 0 to 900 range below.
		if (id >= 1000 && id <= 1100) {
			final String lng = langIso2[id - 1000];
			(new ConnectToServerAsyncTask()).execute(new Connect_Holder("mi_cuenta_android.php", "cambio_idioma=1&new_idioma=" + lng, Connect_Holder.MODE_NORMAL, null, new Runnable() {
				public void run() {
					// Runs after the reply arrives; it does not look at an error field. It stores
					// the new code in the session and reruns actualizarDatos with the fresh
					// payload, so the language label updates.
					Database.db.setVarSession("idioma", lng);
					actualizarDatos(receivedData);
				}
			}));
			res = true;
		}else if(id>=0 && id<=900){
			// The country name is URL-encoded into the post. nac changes only when the reply has
			// no error object or its tipo is 0.
			mNacionalidad = jPaises.optString(id);
			String post = "cambio_email=1&accion=nacionalidad&pais_user=" + URLEncoder.encode(mNacionalidad);
			(new ConnectToServerAsyncTask()).execute(new Connect_Holder("mi_cuenta_email_android.php", post, Connect_Holder.MODE_NORMAL, null, new Runnable() {
				public void run() {
					JSONObject error = receivedData.optJSONObject("error");

					if (error == null || error.optInt("tipo", 0) == 0) {
						nac.setText(mNacionalidad);
					} else {
						String txt = error.optString("texto");
						final iPhoneDialog dlg = new iPhoneDialog(MiCuenta.this);
						dlg.setMessage(txt);
						dlg.setCancelable(false);
						dlg.setButton(DialogInterface.BUTTON3, Database.db.getTextoDB("comun", "btn_aceptar"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						dlg.show();
					}
				}
			}));
			res = true;
		} else
			res = super.onContextItemSelected(item);
		return res;
	}
	
	/**
	 * Sets the screen's fixed labels, the header texts and the delete-panel texts from the text
	 * table, looked up by section and key. It runs only from onCreate, so a language change made
	 * later does not relabel these views.
	 */
	private void actualizarTextosMiCuenta() {
		((TextView) findViewById(R.id.micuenta_mi_cuenta_mi_cuenta_id)).setText(Database.db.getTextoDB("mi_cuenta", "mi_cuenta_id"));
		((TextView) findViewById(R.id.micuenta_mi_cuenta_id_socio)).setText(Database.db.getTextoDB("mi_cuenta", "id_socio"));
		((TextView) findViewById(R.id.myac_code)).setText(Database.db.getTextoDB("comun", "requiere_lvl"));
		((Button) findViewById(R.id.myac_bot_lang)).setText(Database.db.getTextoDB("mi_cuenta", "cambiar"));
		((Button) findViewById(R.id.micuenta_bt_cambiar_email)).setText(Database.db.getTextoDB("mi_cuenta", "cambiar"));
		((Button) findViewById(R.id.micuenta_bt_cambiar_nacionalidad)).setText(Database.db.getTextoDB("mi_cuenta", "cambiar"));
		((Button) findViewById(R.id.micuenta_bt_cambiar_fecnac)).setText(Database.db.getTextoDB("mi_cuenta", "cambiar"));
		((TextView) findViewById(R.id.myac_fb)).setText(Database.db.getTextoDB("mi_cuenta", "logout_cuenta"));
		((Button) findViewById(R.id.myac_bot_fb)).setText(Database.db.getTextoDB("comun", "cerrar_ses"));
		((TextView) findViewById(R.id.micuenta_politica_de_privacidad)).setText(Database.db.getTextoDB("comun", "politica_privacidad"));
		((Button) findViewById(R.id.micuenta_bt_politica)).setText(Database.db.getTextoDB("cuenta", "cuenta_ir"));

		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		((TextView) findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));

		((TextView) findViewById(R.id.inc_dlg_borrar_cuenta_comun_seguro_baja)).setText(Database.db.getTextoDB("comun", "seguro_baja"));
		((TextView) findViewById(R.id.entdlg_bot_aceptar)).setText(Database.db.getTextoDB("comun", "btn_aceptar"));
		((TextView) findViewById(R.id.entdlg_bot_cancelar)).setText(Database.db.getTextoDB("comun", "btn_cancelar"));
		((TextView) findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
	}

	@Override
	protected void onStart() {
		// Flurry is set to continue a session resumed within 30 seconds and to capture uncaught
		// exceptions. A failure to start the session is printed and otherwise ignored.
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

	@Override
	protected void onStop() {
		// Ends the timed event started in onCreate under the same name, then ends the Flurry
		// session.
		FlurryAgent.endTimedEvent("Activity: " + this.getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/**
	 * mFecha must already hold the accepted date, which the picker's accept handler sets just
	 * before this call. On success updateDisplay shows it. On error the server's text is shown and
	 * fecNac keeps its old value.
	 */
	private void guardarFecNac() {
		String post = "cambio_email=1&accion=fecha&fecNac_user=" + mFecha;
		(new ConnectToServerAsyncTask()).execute(new Connect_Holder("mi_cuenta_email_android.php", post, Connect_Holder.MODE_NORMAL, null, new Runnable() {
			public void run() {
				JSONObject error = receivedData.optJSONObject("error");

				if (error == null || error.optInt("tipo", 0) == 0) {
					updateDisplay();
				} else {
					String txt = error.optString("texto");
					final iPhoneDialog dlg = new iPhoneDialog(MiCuenta.this);
					dlg.setMessage(txt);
					dlg.setCancelable(false);
					dlg.setButton(DialogInterface.BUTTON3, Database.db.getTextoDB("comun", "btn_aceptar"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					dlg.show();
				}
			}
		}));
	}

	/**
	 * Starts email editing; cambiarDatosEmail later swaps this listener for oclGuardarEmail.
	 */
	View.OnClickListener oclCambiarEmail = new View.OnClickListener() {
		public void onClick(View v) {
			cambiarDatosEmail();
		}
	};

	View.OnClickListener oclGuardarEmail = new View.OnClickListener() {
		public void onClick(View v) {
			// An empty field just leaves edit mode without any request. Otherwise the URL-encoded
			// address is posted. On success the screen leaves edit mode and shows the email from
			// the reply's session object. On error it stays in edit mode.
			String email = etMail.getEditableText().toString();
			if (email.length() == 0) {
				cambiarDatosEmail();
			} else {
				String post = "cambio_email=1&accion=email&email_user=" + URLEncoder.encode(email);
				(new ConnectToServerAsyncTask()).execute(new Connect_Holder("mi_cuenta_email_android.php", post, Connect_Holder.MODE_NORMAL, null, new Runnable() {
					public void run() {
						myLog("EMAIL", receivedData.toString());

						JSONObject error = receivedData.optJSONObject("error");

						if (error == null || error.optInt("tipo", 0) == 0) {
							cambiarDatosEmail();
							JSONObject session = receivedData.optJSONObject("session");
							if (session != null)
								tvMail.setText(session.optString("email"));
						} else {
							String txt = error.optString("texto");
							final iPhoneDialog dlg = new iPhoneDialog(MiCuenta.this);
							dlg.setMessage(txt);
							dlg.setCancelable(false);
							dlg.setButton(DialogInterface.BUTTON3, Database.db.getTextoDB("comun", "btn_aceptar"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							});
							dlg.show();
						}
					}
				}));
			}
		}
	};

	/**
	 * Toggles between display and edit by swapping visibility, button label and listener, so the
	 * same button first starts editing and then confirms it. Entering edit mode clears the field.
	 */
	private void cambiarDatosEmail() {
		if (modoEdicion) {
			etMail.setVisibility(View.GONE);
			tvMail.setVisibility(View.VISIBLE);
			btMail.setText(Database.db.getTextoDB("mi_cuenta", "cambiar"));
			btMail.setOnClickListener(oclCambiarEmail);
		} else {
			tvMail.setVisibility(View.GONE);
			etMail.setVisibility(View.VISIBLE);
			etMail.setText("");
			btMail.setText(Database.db.getTextoDB("comun", "btn_aceptar"));
			btMail.setOnClickListener(oclGuardarEmail);
		}
		modoEdicion = !modoEdicion;
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		final DatePickerDialog dlgFecNac;
		DatePicker dp;
		switch (id) {
		case DATE_DIALOG_ID:
			dlgFecNac = new DatePickerDialog(this, null, mYear - 18, mMonth, mDay);
			// This DatePicker replaces the dialog's content view, and the accept handler reads the
			// date from it rather than from the dialog's own picker.
			dp = new DatePicker(this);
			dp.init(mYear - 18, mMonth, mDay, null);
			dlgFecNac.setView(dp);
			dlgFecNac.setButton(Database.db.getTextoDB("comun", "btn_aceptar"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only a date accepted by validarFechaNacimiento is stored and sent. Otherwise
					// the fnac_incorrecta message is shown and the stored date stays as it was.
					boolean dateOK = validarFechaNacimiento(dp.getYear(),dp.getMonth(), dp.getDayOfMonth());
					if (dateOK) {
						mYear = dp.getYear();
						mMonth = dp.getMonth();
						mDay = dp.getDayOfMonth();
						Calendar c = Calendar.getInstance();
						// set the selected date as event date
						c.set(mYear,mMonth,mDay);
						// The formatted string is both the value posted by guardarFecNac and the
						// text updateDisplay shows.
						mFecha = DateFormat.format("yyy-MM-dd", c).toString();
						//ENVIAR NUEVOS AÑOS
						guardarFecNac();
					} else {
						final iPhoneDialog dlg = new iPhoneDialog(MiCuenta.this);
						dlg.setMessage(Database.db.getTextoDB("mi_cuenta","fnac_incorrecta"));
						dlg.setCancelable(false);
						dlg.setButton(DialogInterface.BUTTON3,Database.db.getTextoDB("comun", "btn_aceptar"), null);
						dlg.show();
					}
				}
			});
			// Cancel only closes the dialog; nothing is stored or sent.
			dlgFecNac.setButton2(Database.db.getTextoDB("comun", "btn_cancelar"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			break;
		default:
			return super.onCreateDialog(id);
		}
		return dlgFecNac;
	}

	// updates the date we display in the TextView
	private void updateDisplay() {
		fecNac.setText(new StringBuilder(mFecha));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Database.db.getVarSessionInt("login_fb", 0) == 0) {
			(new ConnectToServerAsyncTask()).execute(new Connect_Holder("obtener_paises_android.php", "", Connect_Holder.FLAG_DONTUPDATESESSION, null, new Runnable() {
				public void run() {
					jPaises = receivedData.optJSONArray("paises");
				}
			}));
		}
	}
}
