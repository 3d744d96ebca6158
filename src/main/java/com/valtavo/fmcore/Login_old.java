/*
 * Runs the launch screen. On a first resume it posts device, version, email and language data to
 * the server's index page, then uses the returned session to do one of four things: show the
 * closed or update panel, enter the game, ask for an email, or show the two login buttons. The
 * new-game button leads to name entry or the game. The Facebook button authorizes, fetches the
 * profile in a background task, checks the server for an existing user and registers one
 * otherwise. launchGame refreshes the Facebook session when needed and requests the friends list,
 * and launchGame2 opens the configuration or main menu. The static flags firstTime and fromLogout
 * select which branch onResume takes.
 */
package com.valtavo.fmcore;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
 * Implements the Facebook request listener so that the asynchronous friends request started in
 * getFacebookFriends reports back to this activity's onComplete.
 */
public class Login_old extends CommonActivity implements AsyncFacebookRunner.RequestListener{

	// Identificador de la peticion de amigos de Facebook
	private static final int FACEBOOK_GETFRIENDS			= 1001;

	// Variables externas
	public static final String PARAM_EXITGAME = "exitgame";

	/**
	 * True means the next onResume runs the initial server handshake; onStop sets it false, and a
	 * resume in that state finishes the activity and restores it to true.
	 */
	public static boolean firstTime = true;
	/**
	 * When true, onResume skips the handshake, shows the login buttons and clears the flag again.
	 */
	public static boolean fromLogout = false;
	/**
	 * Frames cycled by startImgAnim on the view with id anim, 400 ms per frame.
	 */
	private static final int[] animBall = new int[]{R.drawable.ball0,R.drawable.ball1,R.drawable.ball2,R.drawable.ball3,R.drawable.ball4,R.drawable.ball5};
	public static int colBgrnd = Color.BLACK;
	private TextView tvNewGame = null;
	private ImageView ivFBConnect = null;
	private RelativeLayout rlClosed = null;
	private TextView tvClosed = null;
	private LinearLayout llUpdate = null;
	/**
	 * Replaced by a new runner on every getFacebookFriends call.
	 */
	AsyncFacebookRunner afbr = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Assigned before super.onCreate, because views are looked up right after it and this
		// class never sets the content view itself.
		this.currentLayout = R.layout.login;
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: "+getLocalClassName(), true);
		// Falls back to the intent extras, so PARAM_EXITGAME works whether it arrives in saved
		// state or in the launching intent.
		if (savedInstanceState == null){
			savedInstanceState = getIntent().getExtras();
		}
		
		// A request to exit finishes at once, so none of the views, the database or the Facebook
		// object are set up in that case.
		if (savedInstanceState != null && savedInstanceState.getBoolean(PARAM_EXITGAME, false) == true){
			this.finish();
		} else {

			Database.initialize(context);

			// Facebook
			facebook = new Facebook(CommonActivity.FB_APP_KEY);

			((TextView) findViewById(R.id.login_version)).setText("v" + Compatibility.getAppVersionName(this.context));

			rlClosed = (RelativeLayout) findViewById(R.id.inc_login_closed);
			((ImageView)rlClosed.findViewById(R.id.closed_bot_closed)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the store listing for this app's own package, then closes this screen.
					Uri uri = Uri.parse( "market://details?id=" + getApplication().getPackageName() );
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(goToMarket);
					finish();
				}
			});
			tvClosed = (TextView) rlClosed.findViewById(R.id.closed_tv_closed);
			llUpdate = (LinearLayout) rlClosed.findViewById(R.id.closed_upgrade);



			

			tvNewGame = (TextView) findViewById(R.id.log_bot_new_game);
			tvNewGame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A stored login_i of "0" means no account yet, so the user enters a name
					// first; any other value goes straight to the game.
					if (Database.db.getVarSession("login_i", "0").equals("0")){
						//Introducir name o mail
						myStartActivity(LoginName.class);
					} else {
						//lanzar juego
						launchGame();
					}
				}
			});
			ivFBConnect = (ImageView) findViewById(R.id.log_bot_fb_connect);
			ivFBConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A login_fb of 0 means no linked Facebook account, so authorization with the
					// publish_stream and email permissions runs first.
					if (Database.db.getVarSessionInt("login_fb", 0) == 0){
						//Login en facebook
						facebook.authorize(me, new String[] { "publish_stream",	"email"}, Facebook_Activity_ResultCode, new Facebook.DialogListener() {
						    @Override
						    public void onComplete(Bundle values) {
								// Buttons are hidden while the profile request and the server
								// checks run, so they cannot be tapped a second time.
								enableLoginButtons(false);
						    	new getUserInfoAsyncTask().execute();
						    }
						
						    @Override
						    public void onFacebookError(FacebookError e) {
						    }
						
						    @Override
						    public void onError(DialogError e) {
						    }
						
						    @Override
						    public void onCancel() {
						    }
						});
					} else {
						//lanzar juego
						launchGame();
					}
				}
			});
			
			ImageView ivBall = (ImageView) findViewById(R.id.anim);
			startImgAnim(ivBall, animBall, 400, true);

			// Dejamos los botones de entrar(pueden ser puestos visible desde onResume)
			enableLoginButtons(true);
			// The update panel stays hidden until the server reply decides whether the app is
			// closed or outdated.
			enableDownloadLayout(false);
			
			// A gameURL equal to the literal string "false" is treated as a server under
			// maintenance.
			if (isInvalidURL()){
				invalidURL();
			}
		}
	}

	private void launchGame(){
		// Session validity is checked only for Facebook accounts; other accounts go directly to
		// launchGame2.
		if (Database.db.getVarSessionInt("login_fb", 0)==1){//Compruebo facebook SOLO SI tiene conectado se usuario de facebook
			if (facebook.isSessionValid()){
				// The friends request is asynchronous, so launchGame2 continues without waiting;
				// the response is saved later in onComplete.
				getFacebookFriends();
				launchGame2();
			} else {
				//Refrescar sesión
				facebook.authorize(me, new String[] { "publish_stream"}, Facebook_Activity_ResultCode, new Facebook.DialogListener() {
				    @Override
				    public void onComplete(Bundle values) {
					getFacebookFriends();
					launchGame2();
				    }
				
				    @Override
				    public void onFacebookError(FacebookError e) {
					// A Facebook error shows its message and then closes the screen. A dialog
					// error still continues into the game without friends data, and a cancel
					// leaves the user on this screen.
					showDialog(e.getMessage(), new Runnable(){
					    @Override
					    public void run() {
						Login_old.this.finish();
					    }
					});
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
	
	private void launchGame2(){
		enableLoginButtons(false);

		// A jugando of 0 opens the configuration menu with its template page; otherwise the main
		// menu opens with the index page.
		if (Database.db.getVarSessionInt("jugando", 0)==0) {
			myStartActivity(ConfMenu.class, "plantilla_conf_android.php");
		} else {
			myStartActivity(MainMenu.class, "index_android.php");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	protected void onResume() {
		((ImageView)findViewById(R.id.iv_login_fondo)).setImageDrawable(getResources().getDrawable(R.drawable.fondo_alta));
		((ImageView)findViewById(R.id.iv_closed_closed)).setImageDrawable(getResources().getDrawable(R.drawable.closed));
		// Both background images are set again on each resume because onStop hands these views to
		// LiberarMemoriaAT.
		super.onResume();
		if (fromLogout == true){
			closeTransicion();	
			enableLoginButtons(true);
			enableDownloadLayout(false);
			fromLogout = false;
		} else if (firstTime == true){
			//OBLIGAMOS AL IDIOMA A CAMBIAR, borrando el antiguo
			Database.db.deleteLang();
			closeTransicion();	
			enableLoginButtons(false);
			enableDownloadLayout(false);
			runAfterError = new Runnable() {//Si hay error en la conexion inicial, cerramos la aplicacion
				@Override
				public void run() {
					myFinish();					
				}
			};
			
			// Only the email is URL-encoded; the other values are inserted as returned by
			// Compatibility and getCurrentLang.
			String post = "deviceuid=" + Compatibility.getUniqueUserID(context) +
					 	  "&deviceuid2=" + Compatibility.getUserIMSI(context) +
						  "&deviceuid3=" + Compatibility.getDeviceAndroID(context) +
						  "&appversion=" + Compatibility.getAppVersionName(context) +
						  "&devicemaker=" + Compatibility.getDeviceManufacturer() + //Parrot
						  "&devicemodel=" + Compatibility.getDeviceModel() + //SLR1-Be
						  "&deviceversion=" + Compatibility.versionName() + //OS ver 3.0.1-rev0
						  "&devicescreen=" + Compatibility.getScreenSizeString(me) +
						  "&email=" + URLEncoder.encode(Database.db.getVarSession("email", "")) +
						  "&idioma=" + getCurrentLang() +
						  "&firstTime=1" +
						  "&num_version" + Compatibility.getAppVersionName(context);
			if (Compatibility.debuggable) Log.i("ERIC", post);	
			// The Runnable runs after the server replies, with receivedData holding the parsed
			// answer.
			new ConnectToServerAsyncTask().execute(new Connect_Holder("index_android.php", post, Connect_Holder.MODE_NORMAL, null, new Runnable(){

				@Override
				public void run() {
					//Una vez completado iniciamos FacebookLogin
					boolean tieneEmail = false;
					myLog("ERIC", "" + Database.db.getVarSession("idioma", getCurrentLang()));
					
					// The login texts are refreshed here, after the handshake has supplied the
					// language texts.
					actualizarTextosLogin();
					
					JSONObject session = receivedData.optJSONObject("session");
					
					// An obsolete version or a closed Android config shows the update panel.
					// enableDownloadLayout then chooses between the maintenance text and the
					// update link from the stored config_android_abierto value.
					if (session != null && (session.optInt("version_obsoleta", 0)==1 || session.optInt("config_android_abierto", 1)==0)){
						//Pdte VERSION ANTIGUA
						//Cerrado o versión antigua (mostrar actualizar)
						closeTransicion();	
						enableLoginButtons(false);

						enableDownloadLayout(true);
					} else if (session != null && (session.optInt("login_fb", 0)==1 || session.optInt("login_i", 0)==1 )){
						//Estar en la cuenta muestra usuario con cabecera OK
						myLog("EMAIL", (!session.optString("email").equals("")?"Hay correo " + session.optString("email") : "No hay correo"));
						// A logged-in account with a non-empty email enters the game; one with an
						// empty email goes to the email collection screen first.
						tieneEmail = !session.optString("email").equals("");
						if (tieneEmail){
							launchGame();
						} else {
							//LaunchEmail
							Intent i = new Intent(Login_old.this, RecogidaEmail.class);
							myStartActivity(i);
						}
						
					} else {
						// With no logged-in account, the local session is wiped and the login
						// buttons are offered.
						Database.db.session_ClearAll();//Limpiamos para que se rellene con lo que venga
						enableLoginButtons(true);
						enableDownloadLayout(false);
						closeTransicion();
					}
				}
			})
			);
		} else {//NO ES LA PRIMERA VEZ
			this.finish();//Hacemos un finish() para que onResume cargue la imagen y no se reproduzca la musica fuera de main
			// Restoring the flag means that the next creation of this screen runs the handshake
			// again.
			firstTime = true;
		}


	}

	@Override
	protected void onStop() {
		FlurryAgent.endTimedEvent("Activity: "+getLocalClassName());
		FlurryAgent.onEndSession(Login_old.this);		
		// The background images are released asynchronously while the screen is stopped; onResume
		// loads them again.
		if (findViewById(R.id.iv_login_fondo)!=null){
			(new LiberarMemoriaAT()).execute(findViewById(R.id.iv_login_fondo));
			myLog("ERIC", "Liberamos memoria");
		} else {
			myLog("ERIC", "No liberamos memoria");
		}
		if (findViewById(R.id.iv_closed_closed)!=null){
			(new LiberarMemoriaAT()).execute(findViewById(R.id.iv_closed_closed));
			myLog("ERIC", "Liberamos memoria");
		} else {
			myLog("ERIC", "No liberamos memoria");
		}
		
		super.onStop();
		// Cleared after stopping, so a later onResume on this same instance takes the finishing
		// branch.
		firstTime = false;


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// firstTime stays true only when the activity is finishing, and System.exit then ends the
		// whole process.
		firstTime = isFinishing();
		System.runFinalization();
		System.exit(0);
	}

	private void enableLoginButtons(boolean enabled) {
		// GONE rather than INVISIBLE, so the hidden buttons take no space in the layout.
		if (tvNewGame != null) tvNewGame.setVisibility(enabled?View.VISIBLE:View.GONE);
		if (ivFBConnect != null) ivFBConnect.setVisibility(enabled?View.VISIBLE:View.GONE);
	}


	private void enableDownloadLayout(boolean enabled) {
		if (rlClosed != null) rlClosed.setVisibility(enabled?View.VISIBLE:View.GONE);
		// A stored config_android_abierto of 0 shows the maintenance text; the default of 1 shows
		// the update link instead.
		boolean closed = Database.db.getVarSessionInt("config_android_abierto", 1)==0;
		if (tvClosed != null) tvClosed.setVisibility(closed?View.VISIBLE:View.GONE);
		if (llUpdate != null) llUpdate.setVisibility(closed?View.GONE:View.VISIBLE);
	}

	private void getFacebookFriends(){
		myLog("getFacebookFriends()");
		if (facebook != null){
			afbr = new AsyncFacebookRunner(facebook);
			// The state value FACEBOOK_GETFRIENDS comes back in onComplete and identifies this
			// request.
			afbr.request("me/friends", this, FACEBOOK_GETFRIENDS);
		}
	}

	@Override
	public void onComplete(String response, Object state) {
		// The state is cast to Integer because this class only issues requests with an int state.
		if (((Integer) state).intValue()==FACEBOOK_GETFRIENDS){
			if (Compatibility.debuggable) Log.d("#FTB_FMRM#", "FACEBOOK FRIENDS: " + response);
			// The raw JSON response is stored as-is through saveFriendsFile.
			Database.db.saveFriendsFile(response);
		}
	}

	@Override
	public void onIOException(IOException e, Object state) {
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		myLog("FACEBOOK_ERROR: " + e.getMessage());
	}

	/**
	 * Fetches the Facebook profile off the UI thread, then drives the check-or-register exchange
	 * with the server.
	 */
	private class getUserInfoAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			if (llTransicion != null) {
				// Fades in the transition overlay that covers the screen while the requests run.
				llTransicion.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
				llTransicion.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				// A blocking network call; any exception leaves result null, which onPostExecute
				// treats as a failure.
				result = facebook.request("me");
			}catch(Exception e){
				if (Compatibility.debuggable) e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				if (Compatibility.debuggable) Log.d("#FACEBOOK#", result);

				// Obtenemos los datos para el jugador del hashtable devuelto por el server
				JSONObject data = JSON.parse(result);
			
				//Guardamos las variables
				Database.db.setVarSession("user_fb", data.optString("id", ""));
				// Profile fields are copied into the session; a missing field is stored as an
				// empty string.
				Database.db.setVarSession("nombre", data.optString("name", ""));
				
				Database.db.setVarSession("email", data.optString("email", ""));
				// The Facebook email is also kept as a persistent variable, because the new-user
				// branch restores the session email from it.
				Database.db.setVariable("email_fb",data.optString("email", ""));
				
				Database.db.setVarSession("deviceuid",Compatibility.getUniqueUserID(context));
				Database.db.setVarSession("login_i","0");
				// Marks the session as a Facebook login and clears the plain login flag.
				Database.db.setVarSession("login_fb","1");
				Database.db.setVarSession("activo","1");
				//Tema mantenemos el mismo
				Database.db.setVarSession("idioma", getCurrentLang());
				
				//Comprobacion previa sobre el servidor de si es o no es el usuario
				new ConnectToServerAsyncTask().execute(new Connect_Holder("index_android.php", null, Connect_Holder.FLAG_DONTUPDATESESSION, null, true, new Runnable(){
					@Override
					public void run() {
						// Conexion satisfactoria
						JSONObject session = receivedData.optJSONObject("session"); //Puede que este error y no devuelva nada el servido
						Log.i("ERIC", "Session: " + session.toString());
						
						// A positive user_rm means the server already knows this Facebook user;
						// its session is merged locally and the game starts.
						if (session.optInt("user_rm", 0) > 0) {
							// Ya hay un usuario creado
							Database.db.session_Update(session);
							Log.i("ERIC", "Usuario existe en bd2012, user_rm=" + session.optInt("user_rm", 0));
							launchGame();
						} else {
							// Hay que crear al usuario, es nuevo
							Log.i("ERIC", "Usuario NO existe en bd2012");
							//Si tiene, está en email_fb;
							Database.db.setVarSession("email", (String) Database.db.getVariable("email_fb"));
							
							// Registration data for a new user. The email goes out twice, as
							// email_fb and as email.
							String post = "entrenador=" + Database.db.getVarSession("nombre") + 
										  "&id_fb=" + Database.db.getVarSession("user_fb") +
										  "&deviceDuid=" + Compatibility.getUniqueUserID(context) +
										  "&deviceDuid2=" + Compatibility.getUserIMSI(context) +
										  "&deviceDuid3=" + Compatibility.getDeviceAndroID(context) +
										  "&devicemaker=" + Compatibility.getDeviceManufacturer() + //Parrot
										  "&devicemodel=" + Compatibility.getDeviceModel() + //SLR1-Be
										  "&email_fb=" + URLEncoder.encode(Database.db.getVarSession("email","")) + 
										  "&email=" + URLEncoder.encode(Database.db.getVarSession("email","")) + 
										  "&deviceversion=" + Compatibility.versionName(); //OS ver 3.0.1-rev0
							myLog("ERIC", post);
							//Login con facebook
							new ConnectToServerAsyncTask().execute(new Connect_Holder("alta_android.php", post, Connect_Holder.MODE_NORMAL, null, new Runnable(){
								@Override
								public void run() {
									// Conexion satisfactoria
									if (receivedData.optInt("error")==0){//OK
										// Returning users from the earlier season go to the
										// Fidelity1 screen with their reward defaults, for example
										// a budget of 90000000 and 15 shields when the server
										// omits them.
										if (receivedData.optInt("usuario2011", 0)==1){//HAY PREMIOS
											Log.i("ERIC", "Deberíamos mostrar premios. usuario2011="+receivedData.optInt("usuario2011", 0));
											Intent i = new Intent(Login_old.this, Fidelity1.class);
											if (receivedData.length() > 0) {
												myLog("ERIC","Preparamos los datos para el bundle");
												Bundle info = new Bundle();
												info.putBoolean("usuario2011", receivedData.optInt("usuario2011", 0)==1);
												info.putInt("presupuesto_defecto", receivedData.optInt("presupuesto_defecto", 90000000));
												info.putInt("escudos_defecto", receivedData.optInt("escudos_defecto", 15));
												info.putString("imagen_defecto", receivedData.optString("imagen_defecto", ""));
												i.putExtras(info);
											}
											myStartActivity(i);
										} else {//No hay premios
											Log.i("ERIC", "No deberíamos mostrar premios. usuario2011="+receivedData.optInt("usuario2011", 0));
											launchGame();
										}
									} else {
										// A failed registration brings back the login buttons so
										// the user can try again.
										closeTransicion();
										enableLoginButtons(true);
										enableDownloadLayout(false);
									}
								}
								}));
						}	
					}}));
				//Debido a que se actualizó el token, debemos pedir la info de los amigos de facebook
				getFacebookFriends();
			} else {
				// A failed profile fetch removes the overlay and restores the login buttons.
				closeTransicion();
				enableLoginButtons(true);
			}
		}
		
		@Override
		protected void onCancelled() {
			// Cancelling the task restores the screen in the same way as a failed fetch.
			closeTransicion();
			enableLoginButtons(true);
		}
	}

	/**
	 * Sets the login screen's texts from the text store. It also builds a 4-row table whose first
	 * row is empty and whose other rows pair a "not enough" message with the header label for
	 * budget, shields and energy.
	 */
	private void actualizarTextosLogin() {
		((TextView)findViewById(R.id.log_bot_new_game)).setText(Database.db.getTextoDB("alta", "titulo_pantalla"));
		((TextView)findViewById(R.id.closed_tv_closed)).setText(Database.db.getTextoDB("comun", "mantenimiento"));
		((TextView)findViewById(R.id.inc_login_closed_comun_version_obsoleta_android)).setText(Database.db.getTextoDB("comun", "version_obsoleta_android"));

		//Actualizamos los txt de "rPlus"
		String rPlusPresupuesto = Database.db.getTextoDB("comun", "no_suficiente");
		String rPlusEscudos = Database.db.getTextoDB("comun", "no_suficientes");
		String rPlusEnergia = Database.db.getTextoDB("comun", "no_suficiente");
		//Esto es KK, pero sirve para actualiza la var estática que corresponde.
		String[][] tmp = {{""					, ""},
		{rPlusPresupuesto	, Database.db.getTextoDB("cabecera_iphone", "presupuesto")},
		{rPlusEscudos		, Database.db.getTextoDB("cabecera_iphone", "escudos")},
		{rPlusEnergia		, Database.db.getTextoDB("cabecera_iphone", "energia")}
		};
		CommonActivity.rPlusXtxt = tmp;
	}

	/**
	 * Funcion para arrancar el servicio de Flurry Analytics
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		// Session continuation window of 30 000 ms.
		FlurryAgent.setContinueSessionMillis(30*1000l);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			// A failure to start the analytics session is printed and ignored, so startup
			// continues.
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		} catch (Exception e) {
			// Something went wrong
			e.printStackTrace();
		}
	};

	private void invalidURL() {
		iPhoneDialog dlg = new iPhoneDialog(Login_old.this);
		dlg.setMessage("Server is under maintenance.");
		// The dialog cannot be dismissed, so only Accept closes it, and that also finishes the
		// activity.
		dlg.setCancelable(false);
		dlg.setButton(DialogInterface.BUTTON_NEUTRAL, "Accept", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Login_old.this.finish();
			}
		});
		dlg.show();
	}

	private boolean isInvalidURL(){
		return CommonActivity.gameURL.equals("false");
	}	
}
