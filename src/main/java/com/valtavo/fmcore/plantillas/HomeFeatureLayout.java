/*
 * Turns a HorizontalScrollView into a pager whose pages are the views passed to addView. Every
 * page sits inside one horizontal LinearLayout wrapper, and the page width is taken as the scroll
 * view's measured width. The first addView installs a touch listener: a fling moves exactly one
 * page, and any other lift or cancel snaps to the nearest page. mActiveFeature is the page index
 * shared by the touch listener, the fling handler and removeAllViews.
 */
package com.valtavo.fmcore.plantillas;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HomeFeatureLayout extends HorizontalScrollView
{
    LinearLayout internalWrapper = null;
    private GestureDetector mGestureDetector;
    private int mActiveFeature = 0;
    private static final int SWIPE_MIN_DISTANCE = 2;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    
    
	public HomeFeatureLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public HomeFeatureLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public HomeFeatureLayout(Context context)
	{
		super(context);
	}
		
    @Override
    public void removeAllViews() 
    {
    	// Clears the pages and resets the index and scroll position, so that the next addView
    	// starts again at page 0.
    	if (internalWrapper != null) 
    		internalWrapper.removeAllViews();
		
    	mActiveFeature = 0;
    	scrollTo(0, 0);
		super.removeAllViews();			
    }
    
    @Override
    public void addView(View featureLayout) 
	{			
		// The listener and the gesture detector are created only once. The listener can read
		// mGestureDetector because no touch can arrive before the end of this block.
		if (internalWrapper == null) 
		{
		    setOnTouchListener(new View.OnTouchListener()
		    {
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{					
		            if (mGestureDetector.onTouchEvent(event)) 
		            {
		            	return true;
		            } 
		            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
		            {
		            	// Snap to the page nearest to the current scroll position
		            	int scrollX = getScrollX();
		            	int featureWidth = v.getMeasuredWidth();

		            	// Rounds to the nearest page. With scrollX=700 and width 480,
		            	// (700+240)/480=1, so the view scrolls to 480. Returning true consumes the
		            	// lift, so the scroll view's own fling does not compete with this snap.
		            	mActiveFeature = ((scrollX + (featureWidth/2))/featureWidth);
		            	int scrollTo = mActiveFeature*featureWidth;
		            	smoothScrollTo(scrollTo, 0);	
		            	
		            	return true;
		            }
		            
		            return false;
				}
			});
		    
			
			mGestureDetector = new GestureDetector(new MyGestureDetector());
		}
		// An existing first child is reused as the wrapper and is expected to be a LinearLayout.
		// Otherwise a full-size horizontal wrapper is created and attached through the superclass.
		if (getChildCount() > 0) {
			internalWrapper = (LinearLayout) getChildAt(0);
		} else {
			internalWrapper = new LinearLayout(getContext());
			internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
			super.addView(internalWrapper);
		}
		internalWrapper.addView(featureLayout);
	}
    
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{
			try 
			{
				// A finger moving left by more than 2 px at over 300 px/s goes to the next page.
				// The index is clamped to the last child, so with three pages index 2 stays at 2.
				if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
				{	
					int featureWidth = getMeasuredWidth();
					mActiveFeature = (mActiveFeature < (internalWrapper.getChildCount() - 1)) ? mActiveFeature + 1:internalWrapper.getChildCount() - 1;
					smoothScrollTo(mActiveFeature*featureWidth, 0);
					return true;
				}
				else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
				{
					int featureWidth = getMeasuredWidth();
					mActiveFeature = (mActiveFeature > 0)? mActiveFeature - 1:0;
					smoothScrollTo(mActiveFeature*featureWidth, 0);
					return true;						
				}
			} 
			catch (Exception e) 
			{
				Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
			}
			// An unmatched fling returns false, so the touch listener falls through to its
			// nearest-page snap on ACTION_UP.
			return false;
		}
	}   
}
