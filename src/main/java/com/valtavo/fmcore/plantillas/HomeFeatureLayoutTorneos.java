/*
 * Pages a HorizontalScrollView through the views passed to addView, like a home feature pager but
 * with stricter fling limits and a 30 px fading edge. The pages live in one horizontal
 * wrap-content LinearLayout. The touch listener, the fling handler and runScroll share
 * mActiveFeature and featureWidth. The width is recorded whenever a touch lift or a fling computes
 * a position, and runScroll reuses it. Each step also logs through CommonActivity.myLog.
 */
package com.valtavo.fmcore.plantillas;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HomeFeatureLayoutTorneos extends HorizontalScrollView
{
    LinearLayout internalWrapper = null;
    private GestureDetector mGestureDetector;
    int mActiveFeature = 0;
    private static final int SWIPE_MIN_DISTANCE = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 500;
    private static final int FADING_EDGE = 30;
    /**
     * Holds the last page width measured by a touch lift or a fling and stays 0 until one of them
     * runs. runScroll multiplies it by the page index.
     */
    private int featureWidth=0;
    
    
	public HomeFeatureLayoutTorneos(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		// Every constructor applies the same fading-edge length, so the look does not depend on
		// how the view is inflated.
		this.setFadingEdgeLength(FADING_EDGE);
	}

	public HomeFeatureLayoutTorneos(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.setFadingEdgeLength(FADING_EDGE);
	}

	public HomeFeatureLayoutTorneos(Context context)
	{
		super(context);
		this.setFadingEdgeLength(FADING_EDGE);
	}
		
	Handler h = new Handler();
	
	/**
	 * When run, it scrolls to the page stored in mActiveFeature using the stored featureWidth.
	 * Before any touch has set the width, that product is 0, which scrolls to x=0.
	 */
	Runnable runScroll = new Runnable()
	{
		@Override
		public void run()
		{
			 smoothScrollTo(mActiveFeature*featureWidth, 0);				
		}
	};    
	
    @Override
    public void removeAllViews() 
    {

    	if (internalWrapper != null) 
    		internalWrapper.removeAllViews();
		
    	// Resetting the index together with the scroll keeps runScroll and later snaps from
    	// targeting a page that no longer exists.
    	mActiveFeature = 0;
    	scrollTo(0, 0);
		super.removeAllViews();	
    }
    
    @Override
    public void addView(View featureLayout) 
	{	
		if (internalWrapper == null) 
		{
			CommonActivity.myLog("SCROLL", "interalWrapper = null");
		    setOnTouchListener(new View.OnTouchListener()
		    {
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{					
		            if (mGestureDetector.onTouchEvent(event)) 
		            {
		            	CommonActivity.myLog("SCROLL", "Add view - entramos por el mGestureDetector");
		            	return true;
		            } 
		            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
		            {
		            	// Snap to the page nearest to the current scroll position
		            	int scrollX = getScrollX();
		            	// The width is saved in the field rather than a local variable, so
		            	// runScroll and later flings use the same page width.
		            	featureWidth = v.getMeasuredWidth();
	
		            	// Nearest-page rounding. With scrollX=800 and width 480, (800+240)/480=2,
		            	// so the target is 960.
		            	mActiveFeature = ((scrollX + (featureWidth/2))/featureWidth);
		            	int scrollTo = mActiveFeature*featureWidth;
		            	smoothScrollTo(scrollTo, 0);
		            	
		            	
		            	CommonActivity.myLog("SCROLL", "Add view");
		            	CommonActivity.myLog("SCROLL", "--------");
		            	CommonActivity.myLog("SCROLL", "scrollX: " + scrollX);
		            	CommonActivity.myLog("SCROLL", "featureWidth: " + featureWidth);
		            	CommonActivity.myLog("SCROLL", "mActiveFeature: " + mActiveFeature);
		            	return true;
		            }
		            return false;
				}
			});			
			mGestureDetector = new GestureDetector(new MyGestureDetector());
		}
		if (getChildCount() > 0) 
		{
			CommonActivity.myLog("SCROLL", "interalWrapper > 0");
			internalWrapper = (LinearLayout) getChildAt(0);
		} 
		else 
		{
			CommonActivity.myLog("SCROLL", "interalWrapper <= 0");
			internalWrapper = new LinearLayout(getContext());
			// Unlike a fill-parent wrapper, this one wraps its content, so its width grows with
			// the number and width of the pages added.
			internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
			super.addView(internalWrapper);
		}
		CommonActivity.myLog("SCROLL", "Se le añade la vista featureLayout");
		internalWrapper.addView(featureLayout);
	}
    
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{
			try 
			{
				// A fling needs more than 250 px of travel and more than 500 px/s. Shorter or
				// slower swipes return false and end in the nearest-page snap instead.
				if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
				{	
					featureWidth = getMeasuredWidth();
					// Advances one page and stops at the last child index.
					mActiveFeature = (mActiveFeature < (internalWrapper.getChildCount() - 1)) ? mActiveFeature + 1:internalWrapper.getChildCount() - 1;
					smoothScrollTo(mActiveFeature*featureWidth, 0);
					CommonActivity.myLog("SCROLL", mActiveFeature+" - "+featureWidth);
					return true;
				}
				else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
				{
					featureWidth = getMeasuredWidth();
					// Goes back one page and never below index 0.
					mActiveFeature = (mActiveFeature > 0)? mActiveFeature - 1:0;
					smoothScrollTo(mActiveFeature*featureWidth, 0);
					CommonActivity.myLog("SCROLL", mActiveFeature+" - "+featureWidth);
					return true;						
				}
			} 
			catch (Exception e) 
			{
				Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
			}
			return false;
		}
	}  
	


}
