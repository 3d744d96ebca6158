/*
 * An EditText whose onKeyPreIme watches for Back and passes the current text to a listener set
 * through setOnEditTextImeBackListener.
 */
package com.valtavo.fmcore.plantillas;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its listener when Back closes the soft keyboard, with the text typed so
 * far.
 */
public class EditTextBackEvent extends EditText
{
	public interface EditTextImeBackListener
	{
		void onImeBack(EditTextBackEvent ctrl, String text);
	}

	private EditTextImeBackListener mOnImeBack;

	public EditTextBackEvent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Back reaches the view here, before the keyboard closes on it. The listener is told once, on
	 * the key's release; the key still closes the keyboard as usual.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null)
		{
			mOnImeBack.onImeBack(this, getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener)
	{
		// Only one listener is kept: a later call replaces the earlier, and null stops the calls.
		mOnImeBack = listener;
	}
}
