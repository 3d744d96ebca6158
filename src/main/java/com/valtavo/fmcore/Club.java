/*
 * Shows the club menu, a set of icon buttons that each lead to another screen. onCreate wires six
 * buttons with inicializaBoton and sets animateOn. onResume then plays a one-time slide-in on two
 * button groups when that flag is set. onActivityResult sets the flag again, so the animation
 * repeats after returning from a screen opened for a result, but not on every resume. onStart and
 * onStop open and close the Flurry analytics session.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

public class Club extends CommonActivity {

    RelativeLayout rlIconWorks = null;
    RelativeLayout rlIconSocios = null;
    RelativeLayout rlIconBanco = null;
    RelativeLayout rlIconRanking = null;
	RelativeLayout rlIconPremios = null;
	RelativeLayout rlIconSprints = null;
	
	
	/**
	 * True only between a trigger (creation or an activity result) and the next onResume, which
	 * consumes it.
	 */
	boolean animateOn = false;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	// Assigned before super.onCreate so the values are in place when the superclass's onCreate
    	// runs.
    	currentLayout = R.layout.club;
    	currentHelpPage = "club";
        super.onCreate(savedInstanceState);            
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Activity: "+getLocalClassName(), true);
        
        actualizarTextosClub();

        // Each call passes a button id, its label id, a target activity class and a server page
        // name, and the returned view is kept as a RelativeLayout.
        rlIconWorks = (RelativeLayout)inicializaBoton(R.id.cl_bot_trabajos, R.id.cl_bot_trabajos_txt, Works.class, "trabajos_android.php");
        rlIconSocios = (RelativeLayout)inicializaBoton(R.id.cl_bot_socios, R.id.cl_bot_socios_txt, Socios.class, "socios_android.php");
        rlIconBanco = (RelativeLayout)inicializaBoton(R.id.cl_bot_banco, R.id.cl_bot_banco_txt, Banco.class, "banco_android.php");
        rlIconRanking = (RelativeLayout)inicializaBoton(R.id.cl_bot_ranking,R.id.cl_bot_ranking_txt, Ranking.class, "ranking_android.php");
   		rlIconPremios = (RelativeLayout)inicializaBoton(R.id.cl_bot_premios,R.id.cl_bot_premios_txt, Premios.class, "premios_android.php");
   		rlIconSprints = (RelativeLayout)inicializaBoton(R.id.cl_bot_sprint,R.id.cl_bot_sprint_txt, Sprints.class, "sprints_android.php");

   		// Set last, so the first onResume after creation plays the entrance animation.
   		animateOn = true;
    }

   @Override
   protected void onResume() {
   	super.onResume();
   
   	// Animates the parent containers of the banco and premios icons rather than the icons alone,
   	// so whole groups slide in from the left and from the right.
   	if(animateOn){
	   	Animation leftIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);  
	   	Animation rightIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
		// Both slides are forced to 500 ms, whatever duration the animation resources define.
		leftIn.setDuration(500);
		rightIn.setDuration(500);
		
		((View)rlIconBanco.getParent()).startAnimation(leftIn);
		((View)rlIconPremios.getParent()).startAnimation(rightIn);
		// Cleared so later resumes without a new trigger show no animation.
		animateOn=false;
   	}
   }
    
    	    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The flag is set before the superclass call, and onResume runs after this callback, so
		// the slide-in plays on return.
		animateOn= true;
		super.onActivityResult(requestCode, resultCode, data);
	}

    private void actualizarTextosClub() {
    	((TextView) findViewById(R.id.cl_bot_trabajos_txt)).setText(Database.db.getTextoDB("comun", "cab_trabajos"));
    	((TextView) findViewById(R.id.cl_bot_banco_txt)).setText(Database.db.getTextoDB("comun", "cab_banco"));
    	((TextView) findViewById(R.id.cl_bot_ranking_txt)).setText(Database.db.getTextoDB("comun", "ranking"));
    	((TextView) findViewById(R.id.cl_bot_socios_txt)).setText(Database.db.getTextoDB("comun", "socios"));
    	((TextView) findViewById(R.id.cl_bot_premios_txt)).setText(Database.db.getTextoDB("comun", "premios"));
    	((TextView) findViewById(R.id.cl_bot_sprint_txt)).setText(Database.db.getTextoDB("comun", "sprints"));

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
        // Resumes within 30 seconds continue the same Flurry session.
        FlurryAgent.setContinueSessionMillis(30*1000);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        
        try {
            FlurryAgent.onStartSession(this.getApplicationContext(), FLURRY_API_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }  
    }
    
    protected void onStop() {
    	// Closes the timed event begun in onCreate; the event name must match the one logged
    	// there.
    	FlurryAgent.endTimedEvent("Activity: "+getLocalClassName());
    	FlurryAgent.onEndSession(this);
    	super.onStop();
    }
    
}
