/*
 * Runs the new-account screen, where the user enters a coach name, an email, a birth date and a
 * country, and must accept the legal terms before registering. The birth date comes from a
 * date-picker dialog and the country from a context menu. The country list is fetched from the
 * server on every resume. Accepting sends a registration post and, on success, a login post; the
 * second response decides whether Fidelity1, ConfMenu or MainMenu opens next. The fields mFecha
 * and mNacionalidad carry the picked values from those dialogs into the registration post.
 */
package com.valtavo.fmcore;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.fmcore.plantillas.EditTextBackEvent;
import com.valtavo.utils.Database;
import com.valtavo.utils.iPhoneDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;

public class LoginName extends CommonActivity {

	/**
	 * Id for showDialog and onCreateDialog. It happens to equal NOCERRAR, but the two are used in
	 * unrelated calls.
	 */
	private static final int DATE_DIALOG_ID = 10;
	
	/**
	 * Request code used for the legal-text screens. onActivityResult keeps this screen open when
	 * one of them returns, whether it was closed or left with Back.
	 */
	public static int NOCERRAR =10;
	
	private TextView botAlta = null;
	private TextView botAtras = null;
	private EditText editText = null;
	private TextView fecNac=null;
	private TextView nac=null;
    private EditText editTextMail=null;
    /**
     * mYear, mMonth and mDay start as today's date. The date dialog offsets that by 18 years, and
     * they are overwritten only when a picked date passes validation. mMonth is zero-based, as
     * Calendar and DatePicker use it.
     */
    private int mYear=0;
    private int mMonth=0;
    private int mDay=0;
    private String mNacionalidad="";
    /**
     * Formatted birth date. It stays empty until the user confirms a valid date, and it is sent as
     * is in the registration post.
     */
    private String mFecha="";
    /**
     * Country names from the last obtener_paises_android.php response. It is null until that
     * response arrives, and while it is null the country menu has no entries.
     */
    private JSONArray jPaises=null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The layout id is assigned before super.onCreate, so it is already in place when the
    	// superclass's onCreate runs.
    	currentLayout=R.layout.login_newgame;
        super.onCreate(savedInstanceState);
		if (!Compatibility.debuggable){
			FlurryAgent.onPageView();
			// This is logged as a timed event. onStop ends it by building the same "Activity: "
			// name.
			FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);		
		}

		// Labels and hints are filled from the text database here. The date and country labels act
		// as placeholders until a value is picked.
		actualizarTextosLoginName();
				
		Login.firstTime=true;
        
        editText = (EditText) findViewById(R.id.log_edittext);
        editTextMail = (EditText) findViewById(R.id.et_login_newgame_email);
        fecNac=(TextView)findViewById(R.id.login_newgame_fecha);
        nac=(TextView)findViewById(R.id.login_newgame_nacionalidad);
        
        // The tags tell oclShowVisor which keyboard to use: tag 1 gets plain text, and tag 2 gets
        // email-address input.
        editText.setTag(1);
        editTextMail.setTag(2);
        
        /// Get current date by calender 
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        editText.setOnClickListener(oclShowVisor);
        editTextMail.setOnClickListener(oclShowVisor);
        
        TextView tv_acepto = (TextView) findViewById(R.id.tv_login_newgame_acepto);
        tv_acepto.setOnClickListener(oclConmutador);

        TextView tv_aviso = (TextView) findViewById(R.id.tv_login_newgame_aviso_legal);
        tv_aviso.setOnClickListener(oclAviso);

        TextView tv_politica = (TextView) findViewById(R.id.tv_login_newgame_politica_privacidad);
        tv_politica.setOnClickListener(oclPolitica);
        
        botAtras=(TextView)findViewById(R.id.log_bot_atras);
        botAtras.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
                myFinish();
			}});
        
        botAlta=(TextView)findViewById(R.id.log_bot_new_game);
        botAlta.setOnClickListener(oclAceptar);
        
        fecNac.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);				
			}           
        });

        nac.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// The menu is registered only for the moment it is opened and then unregistered,
				// so a long press on the field does not bring it up.
				registerForContextMenu(nac);
		        openContextMenu(nac);
		        unregisterForContextMenu(nac);				
			}           
        });
        
		actualizarDatos(receivedData);
        
        if (receivedData==null) 
        	myLog("ERIC","LoginName: receivedData = null");
        else
        	myLog("ERIC","LoginName: receivedData != null");
    }
    
    @Override
    protected Dialog onCreateDialog(final  int id) {
    	DatePickerDialog dpd=null;
        switch (id) {
        case DATE_DIALOG_ID:
			// If the current year is Y, the dialog opens at year Y-18 with the same month and day.
			// Its own view is replaced by a separate picker, and the accept button reads the date
			// from that picker.
			dpd = new DatePickerDialog(this,null,mYear-18,mMonth,mDay);
            final DatePicker dp = new DatePicker(this);
            dpd.setView(dp);
            dp.init(mYear-18, mMonth, mDay, null);
            dpd.setButton(Database.db.getTextoDB("comun", "btn_aceptar"), new Dialog.OnClickListener() {
             
             public void onClick(DialogInterface dialog, int which) {
            	 // The date is stored and shown only if validarFechaNacimiento returns true.
            	 // Otherwise the previous date is kept and a message asks the user to correct it.
            	 if (validarFechaNacimiento(dp.getYear(), dp.getMonth(), dp.getDayOfMonth())){

            		 mYear = dp.getYear();
            		 mMonth = dp.getMonth();
            		 mDay = dp.getDayOfMonth();
            		 updateDisplay();
            	 }
            	 else{

            		 iPhoneDialog dlg = new iPhoneDialog(LoginName.this);
                 	 dlg.setMessage(Database.db.getTextoDB("mi_cuenta", "fnac_incorrecta"));
                 	 dlg.setCancelable(false);
                 	 dlg.setButton(Dialog.BUTTON_NEUTRAL, Database.db.getTextoDB("comun", "btn_aceptar"), (DialogInterface.OnClickListener)null);
                 	 dlg.show();
            	 } 
             }
            });
            dpd.setButton2(Database.db.getTextoDB("comun", "btn_cancelar"), new Dialog.OnClickListener() {
				
				// An empty listener, so the button only closes the dialog and leaves the stored
				// date untouched.
				public void onClick(DialogInterface dialog, int which) {}
	    	});
            break;
        default:
        	return super.onCreateDialog(id);
        }
        return dpd;
    }
    
    private void updateDisplay() {
    	Calendar c = Calendar.getInstance();
    	// The zero-based month goes straight into Calendar. For example, month index 2 and day 5
    	// format with "-03-05" at the end.
    	c.set(mYear, mMonth, mDay);
    	mFecha = DateFormat.format("yyy-MM-dd", c).toString();    	
        fecNac.setText(mFecha);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }
 
    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Every result except one coming back from a legal-text screen closes this screen as well.
    	if (requestCode!=NOCERRAR){
            // Every request code except NOCERRAR finishes this screen as well, whatever the result
            // code was.
            finish();
    	}
    }
    
    @Override
    protected void myFinish(){
		// The flag is raised before the superclass's finish logic runs.
		Login.fromLogout=true;
    	super.myFinish();
    }

    private void loginNickName() {
		String idioma=getCurrentLang();
		// The session language is saved before registering. The follow-up login post sends it
		// again through getCurrentLang.
		Database.db.setVarSession("idioma", idioma);
		
		// Name, email and country are URL-encoded. Date and country are sent empty if the user
		// never picked them.
		String post = "entrenador="+ codificar(editText.getEditableText().toString());
		post +="&email="+ codificar(editTextMail.getEditableText().toString());
		post +="&fecNac_user="+ mFecha;
		post +="&pais_user="+ codificar(mNacionalidad);
		post +="&deviceDuid="+Compatibility.getUniqueUserID(context);
		post +="&deviceDuid2="+ Compatibility.getUserIMSI(context);
		post +="&deviceDuid3="+ Compatibility.getDeviceAndroID(context);
		post +="&devicemaker="+ Compatibility.getDeviceManufacturer();
		post +="&devicemodel="+ Compatibility.getDeviceModel();
		post +="&deviceversion="+Compatibility.versionName();
			
		// The registration response is read from receivedData inside the callback. If "error" is
		// non-zero, nothing further happens and the user stays on this screen.
		myLog("ERIC", post);
		
		new ConnectToServerAsyncTask().execute(new Connect_Holder("alta_android.php", post, Connect_Holder.MODE_NORMAL, null, new Runnable() { public void run() {
 			if (receivedData.optInt("error")==0){
 				Login.firstTime=false;
 				myLog("ERIC","Lllamado a alta_android.php: " + receivedData.length() + " " + receivedData.toString());
 				// Both branches send the same login post to index_android.php and differ only in
 				// the screen they open afterwards.
 				if (receivedData.optInt("usuario2011", 0)==1){
 					Log.i("ERIC","Deberíamos mostrar premios. usuario2011="+receivedData.optInt("usuario2011", 0));
					final Bundle info=new Bundle();
					info.putBoolean("usuario2011",receivedData.optInt("usuario2011", 0)==1);
					// If the server omits them, the defaults are 90000000 for budget and 15 for
					// shields; imagen_defecto defaults to an empty string.
					info.putInt("presupuesto_defecto",receivedData.optInt("presupuesto_defecto", 90000000));
					info.putInt("escudos_defecto",receivedData.optInt("escudos_defecto", 15));
					info.putString("imagen_defecto",receivedData.optString("imagen_defecto",""));
			
                    String postLogin = "deviceuid=" + Compatibility.getUniqueUserID(context);
                    postLogin += "&deviceuid2=" + Compatibility.getUserIMSI(context);
                    postLogin += "&deviceuid3=" + Compatibility.getDeviceAndroID(context);
                    postLogin += "&appversion=" + Compatibility.getAppVersionName(context);
                    postLogin += "&devicemaker=" + Compatibility.getDeviceManufacturer();
                    postLogin += "&devicemodel=" + Compatibility.getDeviceModel(); 
                    postLogin += "&deviceversion=" + Compatibility.versionName();
                    postLogin += "&devicescreen=" + Compatibility.getScreenSizeString(me);
                    // The email is taken from the session store, not from the form field.
                    postLogin += "&email=" + codificar(Database.db.getVarSession("email",""));
                    postLogin += "&idioma=" + getCurrentLang();
                    postLogin += "&num_version=" + Compatibility.getAppVersionName(context);                
                    
                    myLog("ERIC", "PostLogin: " + postLogin);                    
        			new ConnectToServerAsyncTask().execute(new Connect_Holder("index_android.php", postLogin, Connect_Holder.MODE_NORMAL, null, new Runnable() { public void run() {
        				myLog("ERIC", "Tamaño: " + receivedData.length());
        				myLog("ERIC", "Contenido: " + receivedData.toString());
                		
        				Intent intent = new Intent(LoginName.this, Fidelity1.class);
        				// The bundle was filled from the registration response before the login
        				// request, so Fidelity1 gets those values and not fields from the login
        				// response.
        				intent.putExtras(info);
                		myStartActivity(intent);
        			}})
        			);
 				}
 				else{
 					Log.i("ERIC","No deberíamos mostrar premios. usuario2011="+receivedData.optInt("usuario2011", 0));
                    String postLogin = "deviceuid=" + Compatibility.getUniqueUserID(context);
                    postLogin += "&deviceuid2=" + Compatibility.getUserIMSI(context);
                    postLogin += "&deviceuid3=" + Compatibility.getDeviceAndroID(context);
                    postLogin += "&appversion=" + Compatibility.getAppVersionName(context);
                    postLogin += "&devicemaker=" + Compatibility.getDeviceManufacturer();
                    postLogin += "&devicemodel=" + Compatibility.getDeviceModel(); 
                    postLogin += "&deviceversion=" + Compatibility.versionName();
                    postLogin += "&devicescreen=" + Compatibility.getScreenSizeString(me);
                    postLogin += "&email=" + codificar(Database.db.getVarSession("email",""));
                    postLogin += "&idioma=" + getCurrentLang();
                    postLogin += "&num_version=" + Compatibility.getAppVersionName(context);                
                    
                    myLog("ERIC", "PostLogin: " + postLogin);                    
        			new ConnectToServerAsyncTask().execute(new Connect_Holder("index_android.php", postLogin, Connect_Holder.MODE_NORMAL, null, new Runnable() { public void run() {
                		myLog("ERIC", "Tamaño: " + receivedData.length());
                		myLog("ERIC", "Contenido: " + receivedData.toString());
                		// A session value of 0 for jugando opens the configuration screen; any
                		// other value opens the main menu.
                		if (receivedData.optJSONObject("session").optInt("jugando",0)==0){
                			myLog("ERIC", "Session jugando = 0: sí");
                			myStartActivity(ConfMenu.class, "plantilla_conf_android.php" , Connect_Holder.FLAG_DONTUPDATESESSION);
                		}
                		else{
                			myLog("ERIC", "Session jugando = 0: no");
                			myStartActivity(MainMenu.class, "index_android.php", Connect_Holder.FLAG_DONTUPDATESESSION);
                		}
            				
                		
        			}})
        			);
                }
	 			}
			}})); 
	}

	// Encodes a user-entered value for the form-encoded post body
	private static String codificar(String valor) {
		try {
			// UTF-8 is a charset that every Java platform must support, so the catch branch that
			// returns the raw value is not expected to run.
			return URLEncoder.encode(valor, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return valor;
		}
	}
    
	private void actualizarTextosLoginName() {
		TextView tv_titulo = (TextView) findViewById(R.id.login_newgame_alta_titulo_pantalla);
		tv_titulo.setText(Database.db.getTextoDB("alta", "titulo_pantalla"));
		
		EditText et_nombre_usu = (EditText) findViewById(R.id.log_edittext);
		et_nombre_usu.setHint(Database.db.getTextoDB("alta", "entrenador"));
		
		TextView bot_aceptar = (TextView) findViewById(R.id.log_bot_new_game);
		bot_aceptar.setText(Database.db.getTextoDB("asocia_cuenta", "alta"));
		
		TextView bot_atras = (TextView) findViewById(R.id.log_bot_atras);
		bot_atras.setText(Database.db.getTextoDB("comun", "atras"));
		
		EditText et_email = (EditText) findViewById(R.id.et_login_newgame_email);
		et_email.setHint(Database.db.getTextoDB("email", "escribe_email"));	
		
		TextView tv_acepto = (TextView) findViewById(R.id.tv_login_newgame_acepto);
		tv_acepto.setText(Database.db.getTextoDB("email", "acepto_android"));
		
		TextView tv_aviso = (TextView) findViewById(R.id.tv_login_newgame_aviso_legal);
		tv_aviso.setText(Database.db.getTextoDB("email", "aviso_legal_android"));
		
		TextView tv_politica = (TextView) findViewById(R.id.tv_login_newgame_politica_privacidad);
		tv_politica.setText(Database.db.getTextoDB("email", "politica_android"));
		
		TextView tv_nacionalidad = (TextView) findViewById(R.id.login_newgame_nacionalidad);
		tv_nacionalidad.setText(Database.db.getTextoDB("comun", "nacionalidad"));
		
		TextView tv_fnacimiento = (TextView) findViewById(R.id.login_newgame_fecha);
		tv_fnacimiento.setText(Database.db.getTextoDB("mi_cuenta", "fec_nac"));
	}
	
	View.OnClickListener oclConmutador = new View.OnClickListener(){
		public void onClick(View v) {
			CheckBox cb =(CheckBox) findViewById(R.id.cb_login_newgame_acepto);
			// Tapping the label toggles the checkbox, so the text works as part of the same
			// control.
			cb.setChecked(!cb.isChecked());
		}
	};

	View.OnClickListener oclAviso = new View.OnClickListener(){
		public void onClick(View v) {
			Intent intent = new Intent(LoginName.this, Ayuda.class);
			intent.putExtra("url", "aviso");
			// NOCERRAR is the request code, so coming back from the legal text leaves this form
			// open with its entries.
			startActivityForResult(intent, NOCERRAR);
		}
	};
	
	View.OnClickListener oclPolitica = new View.OnClickListener(){
		public void onClick(View v) {
			Intent intent = new Intent(LoginName.this, Ayuda.class);
			intent.putExtra("url","politica");
			startActivityForResult(intent, NOCERRAR);
		}
	};
	
	View.OnClickListener oclAceptar = new View.OnClickListener(){
		public void onClick(View v) {
			CheckBox cb =(CheckBox) findViewById(R.id.cb_login_newgame_acepto);
			boolean aceptadas = cb.isChecked();
			// Registration goes ahead only when the terms box is checked. Otherwise a
			// non-cancelable notice is shown and nothing is sent.
			if (aceptadas)
				loginNickName();
			else{
				iPhoneDialog dlg = new iPhoneDialog(LoginName.this);
             	dlg.setMessage(Database.db.getTextoDB("email", "politica_ko"));
             	dlg.setCancelable(false);
             	dlg.setButton(Dialog.BUTTON_NEUTRAL, Database.db.getTextoDB("comun", "btn_aceptar"), new Dialog.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {}});
             	dlg.show();
			}
		}
	};   

	@Override
	protected void onStart() {
		super.onStart();
		if (!Compatibility.debuggable){
			FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
			// 30000 ms lets the analytics session continue across screens if the next one starts
			// within 30 seconds.
			FlurryAgent.setContinueSessionMillis(30000);
			FlurryAgent.setCaptureUncaughtExceptions(true);
			try{
				FlurryAgent.onStartSession(this.getApplicationContext(), FLURRY_API_KEY);	
			} catch (Exception e){
				// A failure to start the analytics session is printed and swallowed, so the screen
				// still starts.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStop() {
		if (!Compatibility.debuggable){
			FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
			FlurryAgent.onEndSession(this);
		}
		super.onStop();
	}

    View.OnClickListener oclShowVisor = new View.OnClickListener(){
    	// fv holds the form field that was clicked last. The back and key listeners below copy the
    	// typed text into it.
    	EditText fv=null;
		public void onClick(View v) {
			fv=(EditText)v;
			// The overlay editor covers the form while typing.
			findViewById(R.id.inc_et_ll_raiz).setVisibility(View.VISIBLE);
			EditTextBackEvent et=(EditTextBackEvent)findViewById(R.id.inc_et_visor);
			// Tag 1 (name) gets plain text input. Any other tag, here 2 for email, adds the
			// email-address variation.
			et.setInputType(v.getTag().equals(1)?InputType.TYPE_CLASS_TEXT:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	        // Both listeners are installed again on every click, replacing the ones from the
	        // previous field. That keeps them tied to the current fv.
	        et.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener(){
		        public void onImeBack(EditTextBackEvent ctrl, String text) {
		        	myLog("ERIC", "Deberíamos esconder la vista");
		        	// Pressing Back on the keyboard also copies the typed text
		        	// into the form field.
		        	findViewById(R.id.inc_et_ll_raiz).setVisibility(View.GONE);
		        	hideSoftKeyboard(ctrl);
		        	fv.setText(text);
		        }});
			et.setOnKeyListener(new View.OnKeyListener(){
		        public boolean onKey(View v, int keyCode, KeyEvent event) {
		            // Only key-down is handled, so a single Enter press copies the text once.
		            // Returning true consumes the key; other keys return false and reach the
		            // editor normally.
		            if(event.getAction() == KeyEvent.ACTION_DOWN) {
		                switch(keyCode) {
		                case KeyEvent.KEYCODE_ENTER:
		                case KeyEvent.KEYCODE_DPAD_CENTER:
		                    findViewById(R.id.inc_et_ll_raiz).setVisibility(View.GONE);
		                	hideSoftKeyboard(v);
		                	fv.setText(((EditText)v).getText());
		                    return true;
		                default:
		                    break;
		                }
		            }
		            return false;
		        }});
			// The overlay starts with the field's current text, and the cursor is placed at its
			// end.
			et.setText(((EditText)v).getText());
			showSoftKeyboard(et);
			et.setSelection(et.getText().length());
		}
    };

	protected void onResume() {
		super.onResume();

		// The country list is requested again on each resume, and jPaises is replaced when the
		// response arrives.
		new ConnectToServerAsyncTask().execute(new Connect_Holder("obtener_paises_android.php", "", Connect_Holder.FLAG_DONTUPDATESESSION, null, new Runnable() { public void run() {
			jPaises=receivedData.optJSONArray("paises");
		}}));
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
        if (v.equals(nac)){        	
    		if (jPaises!=null && jPaises.length()>0){
    			// Entries are built from index 1 onward. Each item id is 1000 plus the array
    			// index, so index 5 becomes id 1005, and that id is decoded again in
    			// onContextItemSelected.
    			for(int i=1;i<jPaises.length();i++)
    				menu.add(0, 1000+i, i, jPaises.optString(i));
    		}
    		
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result=true;
        int id=item.getItemId();
        // Ids from 1000 to 1900 are treated as countries. Subtracting 1000 gives back the array
        // index, so the shown label and the value sent as pais_user come from the same entry.
        if (id>=1000 && id<=1900){
        	nac.setText(jPaises.optString(id-1000));
        	mNacionalidad=jPaises.optString(id-1000);
        }
        else
        	result=super.onContextItemSelected(item);
        return result;
    }
    
}
