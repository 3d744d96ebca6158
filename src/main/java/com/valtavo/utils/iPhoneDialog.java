/*
 * A themed Dialog built from the iphonedialog layout. The constructor inflates it and keeps the
 * title and message views; setTitle, setMessage and setButton fill them and show the buttons they
 * set, and tintView is a static helper usable on any view.
 */
package com.valtavo.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavo.fmcore.R;

/**
 * The app's dialog: a title (hidden while empty), a message and up to three buttons. It is a plain
 * Dialog, so setButton has one form only and a bare null listener is not ambiguous.
 */
public class iPhoneDialog extends Dialog {
	private final TextView tvTitle;
	private final TextView tvText;

	public iPhoneDialog(Context context) {
		super(context, R.style.iPhoneDialog);
		setContentView(R.layout.iphonedialog);
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		tvText = (TextView) findViewById(R.id.dialog_text);
	}

	@Override
	public void setTitle(CharSequence title) {
		tvTitle.setText(title);
		// GONE takes the view out of the layout, so an empty title leaves no gap.
		tvTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void setMessage(String message) {
		tvText.setText(message);
	}

	/**
	 * which is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL (the old BUTTON1,
	 * BUTTON2, BUTTON3). A click calls the listener, if any, with which and closes the dialog.
	 */
	public void setButton(final int which, String text, final DialogInterface.OnClickListener listener) {
		// Any which other than positive or negative picks the neutral button.
		TextView boton = (TextView) findViewById(which == BUTTON_POSITIVE ? R.id.dialog_boton_positivo
				: which == BUTTON_NEGATIVE ? R.id.dialog_boton_negativo : R.id.dialog_boton_neutral);
		boton.setText(text);
		// Setting the same button again replaces its text and click handler.
		boton.setVisibility(View.VISIBLE);
		boton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(iPhoneDialog.this, which);
				}
				// The dialog closes after the listener returns, and also when no listener was
				// given.
				dismiss();
			}
		});
	}

	/**
	 * Lays color over the view's image (its background for other views); a colour of alpha 0
	 * leaves it as it is.
	 */
	public static void tintView(View view, int color) {
		Drawable d = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
		if (d != null) {
			// mutate keeps the tint from reaching other views that share the same drawable
			// resource.
			d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			view.invalidate();
		}
	}
}
