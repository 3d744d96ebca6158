/*
 * Runs the bank screen, where the player moves money between the available budget and a bank
 * balance. The two fields en_banco and en_presupuesto hold the current balances. They are filled
 * from server JSON in actualizarDatos and from session variables in actualizarCabecera, and both
 * click listeners check typed amounts against them. A valid amount becomes a POST to
 * banco_android.php through ConnectToServerAsyncTask, and botonesRunAfter clears both inputs once
 * that call finishes. Focus listeners keep only one input filled at a time and scroll the section
 * being edited into view.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import org.json.JSONObject;

public class Banco extends CommonActivity {

    ScrollView scroll = null;
    EditText etIngresar = null;
    TextView botIngresar = null;
    EditText etRetirar = null;
    TextView botRetirar = null;
    TextView tvDineroBanco = null;
    TextView tvDineroDispo = null;

	/**
	 * Balances last received, used to validate amounts before any request is sent.
	 */
	int en_banco, en_presupuesto;
	
   @Override
    public void onCreate(final Bundle savedInstanceState) {
	   // These are assigned before super.onCreate so they are already set when the superclass's
	   // onCreate runs.
	   currentLayout = R.layout.banco;
       currentHelpPage = "portada&ancla=banco";
       currentConsejero = new String[]{Database.db.getTextoDB("consejos", "txt_banco")};
        super.onCreate(savedInstanceState);            
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Activity: "+getLocalClassName(), true);
        
        // Looks up its views by id itself, so it does not depend on the fields bound below.
        actualizarTextosBanco();

        scroll = (ScrollView)findViewById(R.id.bnk_scroll);
        etIngresar = (EditText)findViewById(R.id.bnk_et_ingresar);
        botIngresar = (TextView)findViewById(R.id.bnk_bot_ingresar);
        etRetirar = (EditText)findViewById(R.id.bnk_et_retirar);
        botRetirar = (TextView)findViewById(R.id.bnk_bot_retirar);
        tvDineroBanco = (TextView)findViewById(R.id.bnk_tv_enbanco);
        tvDineroDispo = (TextView)findViewById(R.id.bnk_tv_disponible);
        
        botIngresar.setOnClickListener(ingresarListener);
        botRetirar.setOnClickListener(retirarListener);
        etIngresar.setOnFocusChangeListener(new View.OnFocusChangeListener() {

        	public void onFocusChange(View v, boolean hasFocus) {
        		// Focusing the deposit field empties the withdrawal field, so only one pending
        		// amount is shown.
        		if(hasFocus){
        			etRetirar.setText(null);
        		}
        		// The scroll is posted 100 ms later and runs on both focus gain and loss, moving
        		// the view back to the top.
        		handler.postDelayed(new Runnable() {
        			
        			public void run() {
        				scroll.smoothScrollTo(0, 0);
        				
        			}
        		}, 100);
        	}
		});

        etRetirar.setOnFocusChangeListener(new View.OnFocusChangeListener() {

        	public void onFocusChange(View v, boolean hasFocus) {
        		if(hasFocus){
        			etIngresar.setText(null);
        		}
        		handler.postDelayed(new Runnable() {
        			
        			public void run() {
        				// Scrolls so the top of the withdrawal block is at the top of the screen.
        				scroll.smoothScrollTo(0, ((LinearLayout)findViewById(R.id.bnk_ll_sacar)).getTop());
        			}
        		}, 100);
        	}
		});

        // Draws the balances from the data this screen was opened with.
        actualizarDatos(receivedData);
    }

    private View.OnClickListener ingresarListener = new View.OnClickListener() {

    	public void onClick(View v) {
    		me.hideSoftKeyboard(v);
    		// If parsing fails, cantidad stays at Integer.MAX_VALUE, which fails the budget check
    		// below and shows the "not enough money" message.
    		int cantidad = Integer.MAX_VALUE;
    		try{
    			String cad = etIngresar.getText().toString();
    			// An empty field counts as 0, which then gets the minimum-amount message (unless
    			// the budget is negative).
    			if(cad==null || cad.equals("")){
    				cad = "0";
    			}
    			cantidad = Integer.parseInt(cad);
    		}catch(Exception ex){}
    		// The budget check runs first, then the minimum of 1000. Example: with a budget of
    		// 5000, 800 gets the minimum message, 6000 gets the funds message with "$$$" replaced
    		// by the formatted 6000, and 1000 sends "ingreso=1&mete=1000".
    		if(cantidad > en_presupuesto ){
    			String txt = Database.db.getTextoDB("banco", "MSG_KO_NO_PASTA").replace("$$$", formatearNumero(cantidad));
    			showDialog(txt);    			
    		}else if(cantidad < 1000){
    			String txt = Database.db.getTextoDB("banco", "MSG_KO_MENOS_1000");
    			showDialog(txt);
    		}else{
    			String post = "ingreso=1&mete="+cantidad;
	        	new ConnectToServerAsyncTask().execute(new Connect_Holder("banco_android.php",post,Connect_Holder.MODE_NORMAL, null, botonesRunAfter));
        	}
    	}
	};

    private View.OnClickListener retirarListener = new View.OnClickListener() {

    	public void onClick(View v) {
    		me.hideSoftKeyboard(v);    		
    		// As with deposits, unparseable text leaves Integer.MAX_VALUE, which exceeds any bank
    		// balance.
    		int cantidad = Integer.MAX_VALUE;
    		try{
    			String cad = etRetirar.getText().toString();
    			if(cad==null || cad.equals("")){
    				cad = "0";
    			}
    			cantidad = Integer.parseInt(cad);
    		}catch(Exception ex){}
    		// Example: with 3000 in the bank, 4000 gets the bank-funds message, an empty field (0)
    		// gets the format message, and 2500 sends "retirar=1&saca=2500".
    		if(cantidad > en_banco ){
    			String txt = Database.db.getTextoDB("banco", "MSG_KO_NO_PASTA_BANCO").replace("$$$", formatearNumero(cantidad));
    			showDialog(txt);    			
    		}else if(cantidad <= 0){
    			String txt = Database.db.getTextoDB("banco", "MSG_KO_NO_FORMATO");
    			showDialog(txt);
    		}else{
    			String post = "retirar=1&saca="+cantidad;
	        	new ConnectToServerAsyncTask().execute(new Connect_Holder("banco_android.php",post,Connect_Holder.MODE_NORMAL, null, botonesRunAfter));
        	}
    	}
	};

	/**
	 * Passed as the run-after callback of both server requests, so the inputs are cleared once a
	 * deposit or withdrawal request finishes.
	 */
	private Runnable botonesRunAfter =  new Runnable() {
		
		public void run() {
			limpiarEditTexts();			
		}
	}; 
        
    public void limpiarEditTexts(){
    	etIngresar.setText(null);
    	etRetirar.setText(null);
    	// Moves focus to the content container so neither input keeps focus.
    	llContent.requestFocus();
    }
    
        
    @Override
    protected void actualizarDatos(JSONObject data) {
    	// A null payload keeps the previous balances but still redraws them and passes null on to
    	// the superclass. A missing key reads as 0 through optInt.
    	if(data!=null){
    	 en_banco = data.optInt("en_banco");
    	 en_presupuesto = data.optInt("en_presupuesto");
    	}
    	tvDineroBanco.setText(formatearDinero(en_banco));
    	tvDineroDispo.setText(formatearDinero(en_presupuesto));
    	super.actualizarDatos(data);
    }
    
	@Override
	protected void actualizarCabecera(JSONObject data) {
		super.actualizarCabecera(data);
		
		// If the first parse fails, the exception skips the second, so en_presupuesto keeps its
		// old value.
		try{
    	en_banco = Integer.parseInt(Database.db.getVarSession("banco", "0"));
    	en_presupuesto =  Integer.parseInt(Database.db.getVarSession("presupuesto_actual_usuario", "0"));
		}catch(Exception ex){}
    	
    	// Guards against the views still being null, as they are until onCreate binds them.
    	if(tvDineroBanco!=null)tvDineroBanco.setText(formatearDinero(en_banco));
    	if(tvDineroDispo!=null)tvDineroDispo.setText(formatearDinero(en_presupuesto));
	}
    
    private void actualizarTextosBanco() {
    	((TextView) findViewById(R.id.banco_banco_dinero_banco)).setText(Database.db.getTextoDB("banco", "dinero_banco"));
    	((TextView) findViewById(R.id.banco_banco_dinero_disp)).setText(Database.db.getTextoDB("banco", "dinero_disp"));
    	((TextView) findViewById(R.id.banco_banco_ing_dinero)).setText(Database.db.getTextoDB("banco", "ing_dinero"));
    	((EditText) findViewById(R.id.bnk_et_ingresar)).setHint(Database.db.getTextoDB("banco", "cant"));
    	((TextView) findViewById(R.id.bnk_bot_ingresar)).setText(Database.db.getTextoDB("banco", "ingres"));
    	((TextView) findViewById(R.id.banco_banco_comision_10)).setText(Database.db.getTextoDB("banco", "comision_10"));
    	((TextView) findViewById(R.id.banco_banco_sacar_dinero)).setText(Database.db.getTextoDB("banco", "sacar_dinero"));
    	((EditText) findViewById(R.id.bnk_et_retirar)).setHint(Database.db.getTextoDB("banco", "cant"));
    	((TextView) findViewById(R.id.bnk_bot_retirar)).setText(Database.db.getTextoDB("banco", "ret_dine"));
    	((TextView) findViewById(R.id.banco_banco_sin_comision)).setText(Database.db.getTextoDB("banco", "sin_comision"));
    	
    	//Cabecera
    	((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
    	((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
    	((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
    	((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
    	((TextView) findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
    	((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
    	((TextView) findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
    	
    }	
    
    @Override
    protected void onStart() {
    	super.onStart();
    	FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
        // Sessions resumed within 30 seconds count as the same Flurry session.
        FlurryAgent.setContinueSessionMillis(30*1000);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        
        try {
            FlurryAgent.onStartSession(this.getApplicationContext(), FLURRY_API_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }  
    }
    
    protected void onStop() {
    	// Ends the timed event started in onCreate. The name string must match the one passed to
    	// logEvent exactly.
    	FlurryAgent.endTimedEvent("Activity: "+getLocalClassName());
    	FlurryAgent.onEndSession(this);
    	super.onStop();
    }
    
}
