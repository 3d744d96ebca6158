package com.valtavo.fmcore.plantillas;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;

public class MyAdManager implements AdWhirlLayout.AdWhirlInterface{

	/*
	 *  llamar una vez creado la actividad 
	 * 
	 * Nota: no olvidar hacer el metodo pause ondestroy para remover las vistas y 
	 * evitar memoryleak 
	 */
	
	Context ctx;
	
	AdWhirlLayout adWhirlLayout;
	
	RelativeLayout adParent;
	
	public static void initialize( Activity ctx, int adId, int parentId ){
		
		// Both ids must name views of exactly these types in the activity's current layout. A
		// missing id gives null, which then fails when the interface is set below.
		AdWhirlLayout adWhirlLayout = (AdWhirlLayout)ctx.findViewById(adId); 
		RelativeLayout adParent = (RelativeLayout)ctx.findViewById(parentId);
		MyAdManager myAdManager = new MyAdManager();
		myAdManager.setCtx(ctx);
		myAdManager.setAdWhirlLayout(adWhirlLayout);
		myAdManager.setAdParent(adParent);
		// The layout keeps this instance as its listener, so AdWhirl can call the custom event
		// methods on it by name.
		adWhirlLayout.setAdWhirlInterface(myAdManager);
	}
	
	public RelativeLayout getAdParent() {
		return adParent;
	}

	public void setAdParent(RelativeLayout adParent) {
		this.adParent = adParent;
	}

	public Context getCtx() {
		return ctx;
	}

	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

	public AdWhirlLayout getAdWhirlLayout() {
		return adWhirlLayout;
	}

	public void setAdWhirlLayout(AdWhirlLayout adWhirlLayout) {
		this.adWhirlLayout = adWhirlLayout;
	}

	@Override
	public void adWhirlGeneric() {
		
		Log.v("martin", "adwhirl Generico");
		
	}

	// evento personalizado de AdWhirl, invocado por nombre
	public void adWhirlMAdvertise() {
		
	}

	// evento personalizado de AdWhirl, invocado por nombre
	public void adWhirlLeadBolt() {
		
		new LeadBoltEvent(this).handle();
		
	}
	
	/**
	 * remover las vistas del adparent para evitar leackmemory, invocar en onDestroy
	 */
	
	public void onDestroy(){
		Log.v("martin", "onDestroy MyAd");
		// Needs initialize or setAdParent to have run first, otherwise adParent is null here.
		getAdParent().removeAllViewsInLayout();
	}

}
