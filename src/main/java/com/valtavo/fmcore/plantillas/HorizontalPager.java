/*
 * Pager built on HomeFeatureLayoutTorneos, sharing its mActiveFeature and internalWrapper, whose
 * children are the pages. Every change that can move the page or alter the page count (adding,
 * clearing, scrolling, setting the screen or the separator) ends in actualizarSeparador, which
 * rebuilds the dots to match.
 */
package com.valtavo.fmcore.plantillas;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valtavo.fmcore.R;

/**
 * Shows the pages added to it one screen at a time: each page is made as wide as the pager, and a
 * swipe (the paging of HomeFeatureLayoutTorneos) or setCurrentScreen moves between them. The
 * separator view, once given, holds one dot per page, white for the current one.
 */
public class HorizontalPager extends HomeFeatureLayoutTorneos
{
	private LinearLayout separador = null;

	public HorizontalPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setCurrentScreen(int screen, boolean animate)
	{
		mActiveFeature = screen;
		// The scroll offset is the page index times the pager width, e.g. screen 2 on a 480-pixel
		// pager scrolls to 960.
		if (animate)
			smoothScrollTo(screen * getWidth(), 0);
		else
			scrollTo(screen * getWidth(), 0);
		actualizarSeparador();
	}

	/**
	 * The views the separator holds are replaced by the dots.
	 */
	public void setSeparadorView(LinearLayout separador)
	{
		this.separador = separador;
		// Dots are only added by actualizarSeparador, so it starts from an empty separator.
		separador.removeAllViews();
		actualizarSeparador();
	}

	@Override
	public void addView(View page)
	{
		super.addView(page);
		actualizarSeparador();
	}

	@Override
	public void removeAllViews()
	{
		super.removeAllViews();
		actualizarSeparador();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// One page per screen: the snap and fling code steps by the pager's width.
		if (internalWrapper != null)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			for (int i = 0; i < internalWrapper.getChildCount(); i++)
				internalWrapper.getChildAt(i).getLayoutParams().width = width;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Every snap and fling scrolls after choosing its page, so the dots follow it from here.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		actualizarSeparador();
	}

	private void actualizarSeparador()
	{
		if (separador == null)
			return;
		int paginas = internalWrapper == null ? 0 : internalWrapper.getChildCount();
		// Removing at index paginas trims extra dots from the end: with 3 pages and 5 dots it
		// removes two, leaving 3.
		while (separador.getChildCount() > paginas)
			separador.removeViewAt(paginas);
		while (separador.getChildCount() < paginas)
			separador.addView(new ImageView(getContext()));
		for (int i = 0; i < paginas; i++)
			((ImageView) separador.getChildAt(i)).setImageResource(i == mActiveFeature ? R.drawable.puntito_blanco : R.drawable.puntito_negro);
	}
}
