/*
 * Runs the game's login screen. It sends device details to the server, then uses the session in
 * the reply to choose what to show. If the version is obsolete or the game is closed, it shows the
 * closed/update panel. If the user is already logged in, it enters the game, or asks for an email
 * first when none is stored. Otherwise it clears the session and shows the login buttons. A plain
 * "new game" login goes through LoginName, while a Facebook login fetches the profile in
 * getUserInfoAsyncTask and then either updates the server session or registers the user. Both
 * paths end in launchGame, which picks ConfMenu or MainMenu. The static flags firstTime,
 * fromLogout and salirDelTodo are shared across instances and decide what onResume does and
 * whether onDestroy ends the process.
 */
package com.valtavo.fmcore;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.JSON;
import com.valtavo.utils.iPhoneDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Pantalla de Login
 *
 */
public class Login extends CommonActivity implements AsyncFacebookRunner.RequestListener{
	
	/**
	 * Tag passed as the request state of the me/friends call; onComplete switches on it to
	 * recognise the friends response.
	 */
	private static final int FACEBOOK_GETFRIENDS = 1001;
	/**
	 * Extra key: when true in the saved state or in the launching intent, onCreate finishes
	 * straight away without building the screen.
	 */
	public static final String PARAM_EXITGAME = "exitgame"; // Cerrar la aplicacion
	/**
	 * onResume runs the server handshake only while this is true. onStop clears it, onDestroy sets
	 * it to isFinishing(), and the final branch of onResume sets it true again after finishing.
	 */
	public static boolean firstTime = true;
	/**
	 * When true, the next onResume refreshes the texts and shows the login buttons without
	 * contacting the server, then resets the flag to false.
	 */
	public static boolean fromLogout = false;
	/**
	 * Read in onDestroy: while true, destroying this activity ends the whole process. onCreate
	 * sets it back to true on every normal start.
	 */
	public static boolean salirDelTodo = true;
	private static final int[] animBall = {	R.drawable.ball0,
											R.drawable.ball1,
											R.drawable.ball2,
											R.drawable.ball3,
											R.drawable.ball4,
											R.drawable.ball5};
	public static int colBgrnd = 0xFF000000;
	
	/**
	 * These views stay null when onCreate takes the exit path, which is why the enable helpers
	 * null-check each one.
	 */
	private TextView tvNewGame = null;
	private ImageView ivFBConnect = null;
	private RelativeLayout rlClosed = null;
	private TextView tvClosed = null;
	private LinearLayout llUpdate = null;
	AsyncFacebookRunner afbr = null;									//Objeto que permite el manejo de las comunicaciones con el servidor a traves de Facebook
				
	@Override
	public void onCreate(Bundle instanceState) {
		// Set before super.onCreate so the value is already in place when the parent's onCreate
		// runs.
		currentLayout = R.layout.login;
		super.onCreate(instanceState);
		if(!Compatibility.debuggable)
		{
			//Si NO estamos en la versión debug registramos la pantalla en FlurryAgent
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
		}	
		
		
		// Without restored state, the intent extras are used instead, so the exit flag is found in
		// either source.
		if (instanceState == null) {	// Vinimos por Intent
			instanceState = getIntent().getExtras();
		}
		
		if (instanceState != null && instanceState.getBoolean(PARAM_EXITGAME, false)) {	// Si el caller del Intent nos lo dice, salimos
			finish();
		}
		else {
			Database.initialize(getApplicationContext());	// Puesta a punto del acceso a la base de datos
			facebook = new Facebook(FB_APP_KEY);
			
			/////////////////////////////////////////////////////////////////////////////////////
			// PEDAZOS DE LAYOUT
			((TextView) findViewById(R.id.login_version)).setText("v" + Compatibility.getAppVersionName(context));
			rlClosed = (RelativeLayout) findViewById(R.id.inc_login_closed);
			((ImageView) rlClosed.findViewById( R.id.closed_bot_closed)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Uri uri = Uri.parse("market://details?id="+getApplication().getPackageName());
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(goToMarket);
					finish();
				}
			}
			);
			

			
			tvClosed = (TextView) rlClosed.findViewById( R.id.closed_tv_closed);
			llUpdate = (LinearLayout) rlClosed.findViewById( R.id.closed_upgrade);
			// BOTONES PRINCIPALES
			tvNewGame = (TextView) findViewById( R.id.log_bot_new_game);
			// A login_i of "0" (also the default when unset) means no plain login yet, so the user
			// goes to LoginName; any other value goes straight to launchGame.
			tvNewGame.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Database.db.getVarSession("login_i", "0").equals("0")) {
						myStartActivity(LoginName.class);
					} else {
						launchGame();
					}
				}
			});
			
			ivFBConnect = (ImageView) findViewById (R.id.log_bot_fb_connect);
			ivFBConnect.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A login_fb of 0 means Facebook is not linked yet. Authorisation asks for
						// publish_stream and email; on success the buttons are hidden and the
						// profile is fetched in the background. Errors and cancel are ignored, so
						// the buttons stay visible.
						if (Database.db.getVarSessionInt("login_fb", 0) == 0) {
							facebook.authorize(me, new String[] {"publish_stream", "email"}, Facebook_Activity_ResultCode, new Facebook.DialogListener() {			
								@Override
								public void onComplete(Bundle values) {
									enableLoginButtons(false);
									new getUserInfoAsyncTask().execute();
								}
								@Override public void onFacebookError(FacebookError e) { }
								@Override public void onError(DialogError e) { }
								@Override public void onCancel() { }
							});
							
						}else {
							launchGame();
						}
					}
				});
				
				
				// Starts the ball animation with the animBall frames and a value of 400.
				startImgAnim((ImageView)findViewById(R.id.anim),animBall,400,true);
				// The buttons start visible; the first onResume hides them again until the server
				// replies.
				enableLoginButtons( true);
				enableDownloadLayout( false);
				
				salirDelTodo = true;
									
				// A gameURL equal to the literal string "false" makes Login show the maintenance
				// dialog, which finishes the screen once accepted.
				if(isInvalidURL()){
					invalidURL();
				}
		}
	}
	
	/**
	 * Facebook users (login_fb == 1) refresh their friends list before entering. If the session is
	 * no longer valid, they are re-authorised first. getFacebookFriends is asynchronous, so
	 * launchGame2 does not wait for the list. A dialog error still enters the game without
	 * friends, a Facebook error shows its message and then closes Login, and cancel leaves the
	 * screen as it is.
	 */
	private void launchGame() {
		if (Database.db.getVarSessionInt("login_fb", 0) == 1) {
			if (facebook.isSessionValid()) {
				getFacebookFriends();
				launchGame2();
			} else {

				facebook.authorize(me, new String[] {
						"publish_stream" }, Facebook_Activity_ResultCode, new Facebook.DialogListener() {
					
					@Override
					public void onComplete(Bundle values) {
						getFacebookFriends();
						launchGame2();
					}

					@Override
					public void onFacebookError(FacebookError e){
						showDialog(e.getMessage(), new Runnable() { public void run() {
							Login.this.finish();
						} });
					}

					@Override
					public void onError(DialogError e) {
						launchGame2();
					}
					
					@Override
					public void onCancel() {
					}
				});
			}
		} else {
			launchGame2();
		}
	}

	/**
	 * Hides the buttons so they cannot be tapped twice. A jugando value of 0 (or unset) leads to
	 * ConfMenu with "plantilla_conf_android.php"; any other value leads to MainMenu with
	 * "index_android.php".
	 */
	private void launchGame2() {
		enableLoginButtons( false);
		if (Database.db.getVarSessionInt("jugando", 0) == 0) {
			myStartActivity(ConfMenu.class, "plantilla_conf_android.php");
		} else {
			myStartActivity(MainMenu.class, "index_android.php");
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this screen.
		return false;
	}
	
	/**
	 * onStop passes these two image views to LiberarMemoriaAT, so their drawables are set again on
	 * every resume, before super.onResume.
	 */
	protected void onResume() {
			
			((ImageView) findViewById(R.id.iv_login_fondo)).setImageDrawable(getResources().getDrawable(R.drawable.fondo_alta));
			((ImageView) findViewById(R.id.iv_closed_closed)).setImageDrawable(getResources().getDrawable(R.drawable.closed));
			
		super.onResume();
		
		if (fromLogout) {		// Vengo de cerrar sesion
			actualizarTextosLogin();
			closeTransicion();
			enableLoginButtons( true);
			enableDownloadLayout( false);
			fromLogout = false;
		}
		else if (firstTime) {
			// Stored language texts are deleted before the handshake; actualizarTextosLogin reads
			// them from Database again inside the success callback.
			Database.db.deleteLang();
			closeTransicion();
			enableLoginButtons( false);
			enableDownloadLayout( false);

			// Handed over as runAfterError for this handshake; here it ends the screen through
			// myFinish.
			runAfterError = new Runnable() {
				@Override public void run() {
					Login.this.myFinish();
				}
			};
			
			// Form body with the device identifiers, app version, device maker, model and OS
			// version, screen size, stored email and current language; num_version repeats
			// appversion.
			String post = "deviceuid=" + Compatibility.getUniqueUserID(context)
					+ "&deviceuid2=" + Compatibility.getUserIMSI(context)
					+ "&deviceuid3=" + Compatibility.getDeviceAndroID(context)
					+ "&appversion=" + Compatibility.getAppVersionName(context)
					+ "&devicemaker=" + Compatibility.getDeviceManufacturer()
					+ "&devicemodel=" + Compatibility.getDeviceModel()
					+ "&deviceversion=" + Compatibility.versionName()
					+ "&devicescreen=" + Compatibility.getScreenSizeString(me)
					+ "&email=" + URLEncoder.encode(Database.db.getVarSession("email", ""))
					+ "&idioma=" + getCurrentLang()
					+ "&firstTime=1&num_version=" + Compatibility.getAppVersionName(context);
			if (Compatibility.debuggable) Log.i("MARCO",post);
			// The success Runnable reads receivedData. For example, a session of {login_i:1,
			// email:""} leads to RecogidaEmail, and {login_fb:1, email:"x"} leads to launchGame.
			new ConnectToServerAsyncTask().execute(new Connect_Holder("index_android.php", post, Connect_Holder.MODE_NORMAL, null, new Runnable() {
								public void run() {
									
									myLog("MARCO", ""+Database.db.getVarSession("idioma", getCurrentLang()));
									actualizarTextosLogin();
									JSONObject session = receivedData.optJSONObject("session");
									// optInt defaults treat a missing config_android_abierto as
									// open. enableDownloadLayout then reads config_android_abierto
									// from Database, not from this JSON, to choose between the
									// maintenance text and the update layout.
									if (session != null && (session.optInt("version_obsoleta", 0) == 1 || session.optInt("config_android_abierto", 1) == 0)) {
										closeTransicion();
										enableLoginButtons( false);
										enableDownloadLayout( true);
									}
									else if (session != null && (session.optInt("login_fb", 0) == 1 || session.optInt("login_i", 0) == 1)) {

										boolean tieneEmail = false;
										myLog("EMAIL", (!session.optString("email").equals("")?"Hay correo "+session.optString("email"):"No hay correo"));
										// optString returns "" for a missing key, so a missing
										// email is handled the same as an empty one.
										if (session.optString("email").equals("")){
											tieneEmail = false;
										}else{
											tieneEmail = true;
										}
										
										if(tieneEmail){
											launchGame();										
										}else{
											Intent i = new Intent(Login.this, RecogidaEmail.class);
											myStartActivity(i);
										}
									}
									else {
										// Reached when there is no session or neither login flag
										// is 1: the stored session is wiped and the user must log
										// in again.
										Database.db.session_ClearAll();
										enableLoginButtons( true);
										enableDownloadLayout( false);
										closeTransicion();
									}
								}
							})
					);
		}
		else {
			// A resume after a stop that did not come from logout closes this screen and sets
			// firstTime back to true for the next launch.
			finish();
			firstTime = true;
		}

	}
	
	protected void onStop() {
		if(!Compatibility.debuggable) {
			//Si NO estamos en la versión debug paramos de medir
			FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
			FlurryAgent.onEndSession(this);		//Paramos de medir el tiempo de uso de la aplicación
		}
		

		// Dropping receivedData here means the success Runnables read only data received after the
		// screen becomes visible again.
		receivedData = null;
		if(findViewById(R.id.iv_login_fondo) != null){
			new LiberarMemoriaAT().execute((View) findViewById(R.id.iv_login_fondo));
			myLog("MARCO", "Liberamos memoria");
		}else{
			myLog("MARCO", "No liberamos memoria");
		}
		if(findViewById(R.id.iv_closed_closed) != null){
			new LiberarMemoriaAT().execute((View) findViewById(R.id.iv_closed_closed));
			myLog("MARCO", "Liberamos memoria");
		}else{
			myLog("MARCO", "No liberamos memoria");
		}
		super.onStop();
		// Set after super.onStop, so the next resume of this same instance takes the finishing
		// branch unless fromLogout is set.
		firstTime = false;
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing() is false when the system destroys the activity without finishing it, such
		// as on a configuration change, so firstTime is left false in that case.
		firstTime = isFinishing();
		if(salirDelTodo){

			// Runs pending finalizers before System.exit(0) ends the process.
			System.runFinalization();
			System.exit(0);
		}
	}



	
	
	
	//////////////////////////////////////////////////////////////////////
	// BUTTONS 
	//////////////////////////////////////////////////////////////////////

	private void enableLoginButtons( boolean enable) {
		// Both buttons are toggled together; GONE also removes them from the layout, not just from
		// view.
		if (tvNewGame != null) {
			tvNewGame.setVisibility(enable ? ImageView.VISIBLE : ImageView.GONE);
		}
		if (ivFBConnect != null) {
			ivFBConnect.setVisibility(enable ? ImageView.VISIBLE : ImageView.GONE);
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// RELATIVE LAYOUTS 
	//////////////////////////////////////////////////////////////////////

	private void enableDownloadLayout(boolean enable) {
		// The panel follows the argument, but what it contains depends only on the stored
		// config_android_abierto. A value of 0 shows the maintenance text and hides the update
		// layout; any other value, with 1 as the default, does the reverse.
		if (rlClosed != null) {
			rlClosed.setVisibility(enable ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
		}
		
		boolean isClosed = (Database.db.getVarSessionInt("config_android_abierto", 1) == 0);	// 0 = Esta cerrado el juego
		
		if (tvClosed != null) {
			tvClosed.setVisibility( isClosed ? TextView.VISIBLE : TextView.GONE);
		}
		if (llUpdate != null) {
			llUpdate.setVisibility( isClosed ? TextView.GONE : TextView.VISIBLE);
		}
	}
	/////////////////////////////////////////////////////////////////////
	//  FACEBOOK
	/////////////////////////////////////////////////////////////////////
	
	
	private void getFacebookFriends() {
		// Sends an asynchronous me/friends request, and the result comes back to this activity's
		// RequestListener callbacks. A new AsyncFacebookRunner replaces afbr on each call.
		myLog("getFacebookFriends()");
		if (facebook != null) {
			 afbr = new AsyncFacebookRunner(facebook);
			 afbr.request("me/friends", this, FACEBOOK_GETFRIENDS);
		}
	}

	public void onComplete(String response, Object state) {
		// The state object is the int tag given to request; only FACEBOOK_GETFRIENDS is handled,
		// and the raw response text is saved through saveFriendsFile.
		switch ((Integer) state) {
		case FACEBOOK_GETFRIENDS:
			if (Compatibility.debuggable) Log.d("#FTB_FMRM#", "FACEBOOK FRIENDS: " + response);
			Database.db.saveFriendsFile(response);
			break;
		}
	}

	/**
	 * Failures of the friends request are ignored here, so saveFriendsFile is not called and no
	 * friends file is written.
	 */
	public void onIOException(IOException e, Object state) {
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
	}

	public void onFacebookError(FacebookError e, Object state) {
		myLog("FACEBOOK_ERROR: " + e.getMessage());
	}

	
	/**
	 * Actualizamos los textos de la pantalla de Login para adecuarlos al idioma seleccionado
	 */
	private void actualizarTextosLogin(){
		((TextView) findViewById(R.id.log_bot_new_game)).setText( Database.db.getTextoDB("alta", "titulo_pantalla"));
		((TextView) findViewById(R.id.closed_tv_closed)).setText( Database.db.getTextoDB("comun", "mantenimiento"));
		((TextView) findViewById(R.id.inc_login_closed_comun_version_obsoleta_android)).setText( Database.db.getTextoDB("comun", "version_obsoleta_android"));
		
		// Row 0 is blank. Rows 1 to 3 each pair a no_suficiente or no_suficientes text with the
		// presupuesto, escudos and energia labels, and the table replaces rPlusXtxt.
		String[][] tmp = 
		{{"","",},
		{Database.db.getTextoDB("comun","no_suficiente"),Database.db.getTextoDB("cabecera_iphone","presupuesto")},
		{Database.db.getTextoDB("comun","no_suficientes"),Database.db.getTextoDB("cabecera_iphone","escudos")},
		{Database.db.getTextoDB("comun","no_suficiente"),Database.db.getTextoDB("cabecera_iphone","energia")},
		};
		rPlusXtxt = tmp;
	}// actualizarTextosLogin
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if(!Compatibility.debuggable)
		{
			//Si NO estamos en la versión debug inicializamos FlurryAgent
			FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
			// Flurry keeps the same session when the app comes back within 30000 ms.
			FlurryAgent.setContinueSessionMillis(30000);
			FlurryAgent.setCaptureUncaughtExceptions(true);
			
			// Any exception from starting the Flurry session is caught and printed, so it does not
			// stop the screen from starting.
			try {
				FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Avisa de que el servidor no esta disponible y cierra la pantalla al aceptar
	 */
	private void invalidURL(){
		iPhoneDialog dlg = new iPhoneDialog(this);

		dlg.setMessage("Server is under maintenance.");

		// The dialog cannot be cancelled, so Accept, which finishes Login, is the only way out of
		// it.
		dlg.setCancelable(false);
		dlg.setButton(DialogInterface.BUTTON_NEUTRAL, "Accept", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();	
			}
		});
		dlg.show();
	}
	
	private boolean isInvalidURL(){
		// gameURL is compared with the literal text "false", not with a boolean.
		return gameURL.equals("false");
	}

	/**
	 * Runs after Facebook authorisation. It fetches the "me" profile, stores it in the session and
	 * marks it as a Facebook login. It then asks the server for the user's session and either
	 * updates it or registers the user through alta_android.php. Every failure path brings the
	 * login buttons back.
	 */
	private class getUserInfoAsyncTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// Fades in the transition overlay while the profile loads; closeTransicion removes it
			// on every exit path.
			if (llTransicion != null) {
				llTransicion.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
				llTransicion.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String ret = null;

			try {
				// facebook.request("me") blocks, so it runs in the background. Any exception
				// leaves ret null, which onPostExecute treats as a failure.
				ret = facebook.request("me");
			} catch (Exception e) {
				if (Compatibility.debuggable) e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			
			if(result != null){
				
				if (Compatibility.debuggable) Log.d("#FACEBOOK#", result);
				
				// optString defaults mean that missing id, name or email fields are stored as "".
				JSONObject data = JSON.parse(result);
				
				Database.db.setVarSession("user_fb", data.optString("id", ""));
				Database.db.setVarSession("nombre", data.optString("name", ""));
				Database.db.setVarSession("email", data.optString("email", ""));
				Database.db.setVariable("email_fb", data.optString("email", ""));
				
				Database.db.setVarSession("deviceuid", Compatibility.getUniqueUserID(context));
				
				// login_i "0" with login_fb "1" makes launchGame take the Facebook branch later.
				Database.db.setVarSession("login_i", "0");
				Database.db.setVarSession("login_fb", "1");
				Database.db.setVarSession("activo", "1");
				Database.db.setVarSession("idioma", getCurrentLang());
				
				// A failed connection brings the login buttons back once its message is accepted.
				final Runnable botones = new Runnable() { public void run() { enableLoginButtons(true); } };
				runAfterError = botones;
				// Uses FLAG_DONTUPDATESESSION with no post body. A missing session resets the
				// screen, a user_rm above 0 updates the stored session and enters the game, and
				// any other value registers the user.
				new ConnectToServerAsyncTask().execute(new Connect_Holder("index_android.php", null, Connect_Holder.FLAG_DONTUPDATESESSION, null, true, new Runnable() {
						public void run() {
							JSONObject session = receivedData.optJSONObject("session");
							if (session == null) {
								closeTransicion();
								enableLoginButtons(true);
								return;
							}
							Log.i("MARCO","Session: "+session.toString());
							
							if(session.optInt("user_rm",0) > 0){
								//Si hay usuario hacemos update
								Database.db.session_Update(session);
								Log.i("MARCO","Usuario existe en bd2012, user_rm="+session.optInt("user_rm",0));
								launchGame();
							}else{
								Log.i("MARCO","Usuario NO existe en bd2012");
								// The email is restored from the email_fb variable stored above
								// before the registration body is built.
								Database.db.setVarSession("email", (String)Database.db.getVariable("email_fb"));
								
								String post = "entrenador=" + URLEncoder.encode(Database.db.getVarSession("nombre"))
								+ "&id_fb=" + Database.db.getVarSession("user_fb")
								+ "&deviceDuid=" + Compatibility.getUniqueUserID(context)
								+ "&deviceDuid2=" + Compatibility.getUserIMSI(context)
								+ "&deviceDuid3=" + Compatibility.getDeviceAndroID(context)
								+ "&devicemaker=" + Compatibility.getDeviceManufacturer()
								+ "&devicemodel=" + Compatibility.getDeviceModel()
								+ "&email_fb=" + URLEncoder.encode(Database.db.getVarSession("email", ""))
								+ "&email=" + URLEncoder.encode(Database.db.getVarSession("email", ""))
								+ "&deviceversion=" + Compatibility.versionName();

								myLog("MARCO", post);
								// runAfterError is set to botones again for the registration
								// request.
								runAfterError = botones;
								new ConnectToServerAsyncTask().execute(new Connect_Holder("alta_android.php", post, Connect_Holder.MODE_NORMAL, null, new Runnable() {
									public void run() {
										//SI NO HAY ERROR
										if (receivedData.optInt("error") == 0) {
											if(receivedData.optInt("usuario2011", 0) == 1){
												Log.i("MARCO","Deberíamos mostrar premios. usuario2011="+receivedData.optInt("usuario2011", 0));
												Intent i = new Intent(Login.this, Fidelity1.class);
												if(receivedData.length()>0){
													myLog("MARCO", "Preparamos los datos para el bundle");
													Bundle info = new Bundle();
													info.putBoolean("usuario2011", receivedData.optInt("usuario2011", 0) == 1);
													info.putInt("presupuesto_defecto", receivedData.optInt("presupuesto_defecto", 90000000));
													info.putInt("escudos_defecto", receivedData.optInt("escudos_defecto", 15));
													info.putString("imagen_defecto", receivedData.optString("imagen_defecto", ""));
													i.putExtras(info);
												}
													
												myStartActivity(i);
											}else{
												Log.i("MARCO","No deberíamos mostrar premios. usuario2011="+receivedData.optInt("usuario2011", 0));
												launchGame();
											}
										}
										// SI HAY ERROR
										else {
											// On a registration error the transition is closed,
											// the buttons come back and the closed/update panel
											// stays hidden.
											closeTransicion();
											enableLoginButtons( true);
											enableDownloadLayout( false);
										}
									}
								}));
							}
						}
						})
				);
				// Starts the friends request right after the server call, without waiting for that
				// call to complete.
				getFacebookFriends();
				
			}else{
				//Sin datos de Facebook: quitamos la transicion y reactivamos los botones
				closeTransicion();
				enableLoginButtons(true);
			}
		}

		@Override
		protected void onCancelled(){
			closeTransicion();
			enableLoginButtons(true);
		}
	}	
}
