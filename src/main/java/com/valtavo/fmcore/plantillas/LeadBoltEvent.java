/*
 * Connects a Leadbolt AdController to an AdWhirl rotation and listens for Google Ads callbacks.
 * The full constructor stores the section id and ad type it is given. The one-argument constructor
 * uses a fixed section id and type 1, and loads a docked Leadbolt ad into the manager's ad parent.
 * A dismissed or failed ad calls rollover on the layout, and leaving the app resets the rollover
 * and schedules the next rotation.
 */
package com.valtavo.fmcore.plantillas;

import android.app.Activity;
import android.util.Log;

import com.Leadbolt.AdController;
import com.adwhirl.adapters.AdWhirlAdapter;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

public class LeadBoltEvent extends AdWhirlAdapter implements AdListener
{
	MyAdManager adManager;
	String secId;
	int adType;
	
	/**
	 * Stores the section id, ad type and manager, and does nothing else.
	 */
	public LeadBoltEvent(MyAdManager manager,String secId,int adType)
	{
		super(manager.adWhirlLayout,manager.adWhirlLayout.activeRation);
		this.secId = secId;
		this.adType = adType;
		adManager = manager;
		Log.v("devlog","constructor LeadBolt");
	}

	public LeadBoltEvent(MyAdManager manager)
	{
		super(manager.getAdWhirlLayout(),manager.getAdWhirlLayout().activeRation);
		this.secId="LEADBOLT_SECTION_ID";
		this.adType = 1;
		adManager = manager;
		
		// The ad is requested only while the layout's activity reference still returns an
		// activity. The rollover reset and the delayed rotation are scheduled before the load
		// starts.
		if(adManager.adWhirlLayout!=null)
		{
			Activity activity = adManager.adWhirlLayout.activityReference.get();
			if (activity != null)
			{
				adManager.adWhirlLayout.adWhirlManager.resetRollover();
				adManager.adWhirlLayout.rotateThreadedDelayed();
				
				AdController myController = new AdController( activity, secId);
				myController.setAsynchTask(true);
				myController.setLayout(adManager.getAdParent());
				// The ad is docked into the manager's ad parent with an extra 44 px margin and
				// loads asynchronously.
				myController.setAdditionalDockingMargin(44);
				myController.loadAd();
				Log.v("devlog","constuctor LeadBolt");
			}
		}
	}	

	@Override
	public void handle()
	{
		Log.v("devlog","handler LeadBolt");
	}

	@Override
	public void onDismissScreen(Ad arg0)
	{
		Log.v("devlog","onDismissScreen");
		// Dismissal and failure both call rollover on the layout, so the rotation continues with
		// another ad.
		adManager.getAdWhirlLayout().rollover();
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1)
	{
		Log.v("devlog","onFailedToReceiveAd");
		adManager.getAdWhirlLayout().rollover();
	}

	@Override
	public void onLeaveApplication(Ad arg0)
	{
		Log.v("devlog","onLeaveApplication");
		// Unlike the dismiss and failure callbacks, this one checks the layout for null before
		// using it.
		if(adManager.getAdWhirlLayout()!=null)
		{
			adManager.getAdWhirlLayout().adWhirlManager.resetRollover();
			adManager.getAdWhirlLayout().rotateThreadedDelayed();
		}
	}

	@Override
	public void onPresentScreen(Ad arg0)
	{
		Log.v("devlog","onPresentScreen");
	}

	@Override
	public void onReceiveAd(Ad ad)
	{
		Log.v("devlog","onReceiveAd lEADbOLD");
	}

}
