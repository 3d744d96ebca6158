/*
 * Shows the completion screen with localized congratulation texts and two actions. Continue
 * requests index_android.php in MODE_ACTIVITY with an intent for MainMenu, then finishes this
 * screen 250 ms after the request completes. The Facebook button is visible only when the session
 * value login_fb is 1, and it posts text and an image taken from receivedData. Analytics calls run
 * only in non-debuggable builds.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

public class ConfCompleto extends CommonActivity{



    TextView botAceptar = null;
    TextView botFacebook = null;

    @Override public void onCreate(final Bundle icicle) {

        currentLayout = R.layout.conf_completo;
        super.onCreate(icicle);

        if (!Compatibility.debuggable)
		{
        	FlurryAgent.onPageView();
        	FlurryAgent.logEvent("Activity: "+this.getLocalClassName(),true);
		}

        actualizarTextosConfCompleto();

        botAceptar = (TextView) findViewById(R.id.ccmp_bot_skip);
        botFacebook = (TextView) findViewById(R.id.ccmp_bot_facebook);
        
        botFacebook.setVisibility( (Database.db.getVarSessionInt("login_fb",0)==1)?View.VISIBLE:View.GONE);

        botAceptar.setOnClickListener(new View.OnClickListener(){public void onClick(final View v){
        	final Intent intent = new Intent(ConfCompleto.context, MainMenu.class);
            intent.setFlags(Compatibility.Intent_FLAG_ACTIVITY_NO_ANIMATION);
	    	  	new ConnectToServerAsyncTask().execute(new Connect_Holder(
					"index_android.php",
					null,
					Connect_Holder.MODE_ACTIVITY,
					intent,
					new Runnable() {
						public void run(){
                            // Finishing is posted on the handler 250 ms later rather than done
                            // inside the completion callback.
                            handler.postDelayed(new Runnable(){
                                public void run() {
                                    myFinish();
                                }
                            }, 250);
						}
					})
			);
		}});
        
        
        botFacebook.setOnClickListener(new View.OnClickListener(){public void onClick(final View v){
        	// Does nothing until receivedData has arrived. The image URL is the session CDN path
        	// followed by imagen_fb.
        	if(receivedData!=null)
			{
        		publishFacebook(" ", Database.db.getVarSession("config_facebook_aplication", null), 
						Database.db.getTextoDB("publicaciones", "tit_publicar_plantilla")
						, receivedData.optString("texto")
						, " "
						, Database.db.getVarSession("config_cdn_ruta_iphone")+receivedData.optString("imagen_fb"));
        		
			}
        }});
    }


    @Override
    protected void onRestart() {
        // Coming back to this screen while the session value jugando is 1 closes it instead of
        // showing it again.
        if( Database.db.getVarSessionInt("jugando",0)==1)
        {
            myFinish();
        }
        super.onRestart();
    }


    private void actualizarTextosConfCompleto()
    {
    	((TextView) findViewById(R.id.conf_completo_comun_enhorabuena)).setText(Database.db.getTextoDB("comun", "enhorabuena"));
    	((TextView) findViewById(R.id.conf_compelto_MSG_crear_MSG_campeo_ok)).setText(Database.db.getTextoDB("MSG_crear", "MSG_campeo_ok"));
    	((TextView) findViewById(R.id.ccmp_bot_facebook)).setText(Database.db.getTextoDB("comun", "publish_muro"));
    	((TextView) findViewById(R.id.ccmp_bot_skip)).setText(Database.db.getTextoDB("comun", "continuar"));

    }

    @Override protected void onStart()
    {
        super.onStart();
        // Session start here and session end in onStop share the same debuggable check, so they
        // stay paired.
        if (!Compatibility.debuggable)
        {
            FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
            FlurryAgent.setContinueSessionMillis(30000);
            FlurryAgent.setCaptureUncaughtExceptions(true);
            try{
                FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override protected void onStop()
    {
        if (!Compatibility.debuggable)
        {
            FlurryAgent.endTimedEvent("Activity: "+this.getLocalClassName());
            FlurryAgent.onEndSession(this);
        }
        super.onStop();
    }
}
