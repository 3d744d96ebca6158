/*
 * Shows the e-mail collection form and sends the e-mail, a chosen country and a birth date to
 * mi_cuenta_email_android.php once the terms box is ticked. onCreate fills the labels from
 * Database.db and wires the tap handlers. The date picker dialog and the country context menu
 * write mFecha and mNacionalidad, which sentEmail later posts. Every onResume reloads the country
 * list into jPaises, and the context menu reads it. A successful reply opens RecogidaEmailOk and
 * closes this screen; an error reply shows the server's text. onStart and onStop open and close a
 * Flurry session.
 */
package com.valtavo.fmcore;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.fmcore.plantillas.EditTextBackEvent;
import com.valtavo.utils.Database;
import com.valtavo.utils.iPhoneDialog;

import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

//////////////////////// ACTIVITY
public class RecogidaEmail extends CommonActivity {

	/**
	 * Assigned in onCreate so a tap opens the visor overlay; sentEmail looks the field up again by
	 * id instead of using this reference.
	 */
	private EditText editTextMail = null;
	
	/**
	 * Birth date parts in Calendar terms, so the month is zero-based; onCreate sets them to today,
	 * and afterwards only a date accepted in the picker replaces them.
	 */
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
	/**
	 * Posted by sentEmail. They stay empty strings if the user never picks a country or date.
	 */
	private String mNacionalidad = "";
	private String mFecha = ""; //2001-01-01
	private TextView fecNac = null;
	private TextView nac = null;
	/**
	 * Country names from obtener_paises_android.php, replaced on every onResume; it stays null
	 * until the first reply, and until then the country menu has no entries.
	 */
	private JSONArray jPaises = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		currentLayout = R.layout.recogida_email;
		currentHelpPage = null;
		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		// The true flag makes this a timed event, which onStop closes with endTimedEvent under the
		// same name.
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
		
		// Each label is filled by a Database.db lookup keyed by section and name, replacing the
		// text from the layout.
		actualizarTextosRecogidaEmail();

		TextView tv_acepto = (TextView)findViewById(R.id.tv_recogida_email_acepto);
		tv_acepto.setOnClickListener(oclConmutador);

		TextView tv_aviso = (TextView)findViewById(R.id.tv_recogida_email_aviso_legal);
		tv_aviso.setOnClickListener(oclAviso);

		TextView tv_politica = (TextView)findViewById(R.id.tv_recogida_email_politica_privacidad);
		tv_politica.setOnClickListener(oclPolitica);

		TextView tv_aceptar = (TextView)findViewById(R.id.tv_recogida_email_aceptar_bt);
		tv_aceptar.setOnClickListener(oclAceptar);

		// Today's date seeds the picker; onCreateDialog subtracts 18 from the year.
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		fecNac =  (TextView)findViewById(R.id.recogida_fecha);
		nac =  (TextView)findViewById(R.id.recogida_nacionalidad);
		
		fecNac.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
	    });
		
		nac.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view is registered only while openContextMenu runs, so a plain tap opens the
				// country menu and no long-press menu stays attached.
				registerForContextMenu(nac);
				openContextMenu(nac);
				unregisterForContextMenu(nac);
			}
	    });

		editTextMail = (EditText)findViewById(R.id.et_recogida_email_email);
		editTextMail.setOnClickListener(oclShowVisor);
			
		
	}
	
	/**
	 * Id for showDialog; a managed dialog is built once by onCreateDialog and then reused, so the
	 * 18-year offset applies only when it is first built.
	 */
	private static final int DATE_DIALOG_ID = 10;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case DATE_DIALOG_ID:
			// The picker opens at year Y-18 with today's month and day when the current year is Y.
			// The dialog's own date listener is null, so the date is read from dp in the accept
			// button instead.
			dlg = new DatePickerDialog(this, null, mYear-18, mMonth, mDay);

			// A separate DatePicker replaces the dialog's content through setView, and it is the
			// one the accept handler reads.
			final DatePicker dp = new DatePicker(this);
			dp.init(mYear-18, mMonth, mDay, null);
			
			((DatePickerDialog) dlg).setView(dp);
			((DatePickerDialog) dlg).setButton(Database.db.getTextoDB("comun", "btn_aceptar"),
					new DatePickerDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only a date accepted by validarFechaNacimiento is stored and shown. A
					// rejected date leaves the fields and mFecha as they were and shows a message
					// that cannot be cancelled.
					if (validarFechaNacimiento(dp.getYear(), dp.getMonth(), dp.getDayOfMonth())) {
						mYear = dp.getYear();
						mMonth = dp.getMonth();
						mDay = dp.getDayOfMonth();
						updateDisplay();
					} else {
						iPhoneDialog dlg = new iPhoneDialog(RecogidaEmail.this);
						dlg.setMessage(Database.db.getTextoDB("mi_cuenta", "fnac_incorrecta"));
						dlg.setCancelable(false);
						dlg.setButton(DialogInterface.BUTTON_NEUTRAL, Database.db.getTextoDB("comun", "btn_aceptar"), null);
						dlg.show();
					}
				}
			});
			((DatePickerDialog) dlg).setButton2(Database.db.getTextoDB("comun", "btn_cancelar"),
					new DatePickerDialog.OnClickListener() {
				// The empty handler means the button only closes the dialog and keeps the earlier
				// values.
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			break;
		default:
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}
	
	/**
	 * Rebuilds mFecha, which sentEmail posts as fecNac_user, from the three fields and shows it in
	 * place of the date label. Calendar.set takes the zero-based month, so mMonth 0 becomes 01 in
	 * the text.
	 */
	private void updateDisplay() {
		Calendar c = Calendar.getInstance();
		c.set(mYear, mMonth, mDay);
		mFecha = DateFormat.format("yyy-MM-dd", c).toString();
		fecNac.setText(mFecha);
	}

	/**
	 * Tapping the text next to the checkbox toggles it, so the text works as part of the
	 * checkbox's target.
	 */
	View.OnClickListener oclConmutador = new View.OnClickListener() { //Conmutador
		public void onClick(View v) {
			CheckBox cb = (CheckBox)findViewById(R.id.cb_recogida_email_acepto);
			boolean bChecked = cb.isChecked();
			cb.setChecked(!bChecked);
		}
	};

	View.OnClickListener oclAviso = new View.OnClickListener() { //Aviso
		public void onClick(View v) {
			// Opens Ayuda with a url extra that names the page to show: aviso here, politica in
			// the next handler.
			Intent i = new Intent(me, Ayuda.class);
			i.putExtra("url","aviso");
			myStartActivity(i);
		}
	};

	View.OnClickListener oclPolitica = new View.OnClickListener() { //Politica
		public void onClick(View v) {
			Intent i = new Intent(me, Ayuda.class);
			i.putExtra("url","politica");
			myStartActivity(i);
		}
	};

	View.OnClickListener oclAceptar = new View.OnClickListener() { //Aceptar
		public void onClick(View v) {

			// ver si ha aceptado o no.
			CheckBox cb = (CheckBox)findViewById(R.id.cb_recogida_email_acepto);
			boolean aceptadas = cb.isChecked();
			// The data is posted only when the box is ticked; otherwise a message that cannot be
			// cancelled is shown and nothing is sent.
			if(aceptadas){
				sentEmail();
			}
			else{
				iPhoneDialog dlg = new iPhoneDialog(RecogidaEmail.this);
				dlg.setMessage(Database.db.getTextoDB("email", "politica_ko"));
				dlg.setCancelable(false);
				dlg.setButton(DialogInterface.BUTTON_NEUTRAL, Database.db.getTextoDB("comun", "btn_aceptar"),
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				dlg.show();
			}
		}
	};
	
	// para que tenga foco el visor con la letra cuando tiene focus el cuadro de texto
	View.OnClickListener  oclShowVisor = new View.OnClickListener() {
		
		// Holds the tapped EditText so the back and enter listeners, which run later, know where
		// to copy the text back.
		private View fv;
		
		@Override
		public void onClick(View v) {
			// Necesitamos el View que tiene focus para volver selt su contenido
			fv = v; // El View que le pasamos (esto es el Cuadro general)
			// Shows the overlay containing the visor EditText; each tap sets the visor's input
			// type to e-mail again and replaces both listeners.
			findViewById(R.id.inc_et_ll_raiz).setVisibility(View.VISIBLE);
			EditTextBackEvent et = (EditTextBackEvent)findViewById(R.id.inc_et_visor);
			
			et.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			// Al dar BACK estando ya en el EditText, escondemos todo y lo convertimos en el Texto.
			et.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener(){
				@Override
				public void onImeBack(EditTextBackEvent editTextBackEvent, String text) {
					// Back while the keyboard is up hides the overlay and the keyboard, then
					// copies the visor text into fv.
					myLog("ERIC","Deberíamos esconder la vista");
		            findViewById(R.id.inc_et_ll_raiz).setVisibility(View.GONE);
		            hideSoftKeyboard(editTextBackEvent);

		            ((EditText)fv).setText(text);
				}
			});
			
			// On key-down, Enter or D-pad centre closes the overlay and copies the visor text into
			// fv, returning true to consume the key; other keys and key-up events return false.
			et.setOnKeyListener(new View.OnKeyListener(){
				@Override
				public boolean onKey(View editText, int keyCode, KeyEvent event) {
					// If the event is a key-down event on the "enter" button
					if ((event.getAction() == KeyEvent.ACTION_DOWN)) switch (keyCode) {
				        case KeyEvent.KEYCODE_ENTER:
				        case KeyEvent.KEYCODE_DPAD_CENTER:
				        	findViewById(R.id.inc_et_ll_raiz).setVisibility(View.GONE);
				        	hideSoftKeyboard(editText);
				        	//Si es un EditText simple le ponemos su texto
				        	((EditText)fv).setText(((EditText) editText).getText());
				        	return true;
				        }
				    return false;
				}
			});
			
			// le pongo el texto
            et.setText(((EditText) v).getText());
            // el foco
            showSoftKeyboard(et);
			// pongo el cursor al final
			et.setSelection(et.getText().length());
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super, so the activity's default key
		// handling does not run.
		return false;
	}

	private void actualizarTextosRecogidaEmail() {
		
		((TextView)findViewById(R.id.recogida_email_hemos_cambiado)).setText(Database.db.getTextoDB("email", "txt_cambio_politica"));
		((TextView)findViewById(R.id.tv_recogida_email_aceptar_bt)).setText(Database.db.getTextoDB("email", "btn_aceptar_ganar"));

		((TextView)findViewById(R.id.et_recogida_email_email)).setHint(Database.db.getTextoDB("email", "escribe_email"));
				
		((TextView)findViewById(R.id.tv_recogida_email_acepto)).setText(Database.db.getTextoDB("email", "acepto_android"));
		((TextView)findViewById(R.id.tv_recogida_email_aviso_legal)).setText(Database.db.getTextoDB("email", "aviso_legal_android"));
		((TextView)findViewById(R.id.tv_recogida_email_politica_privacidad)).setText(Database.db.getTextoDB("email", "politica_android"));
		
		((TextView)findViewById(R.id.recogida_nacionalidad)).setText(Database.db.getTextoDB("comun", "nacionalidad"));
		((TextView)findViewById(R.id.recogida_fecha)).setText(Database.db.getTextoDB("mi_cuenta", "fec_nac"));

	}

	@Override
	protected void onStart() {
		super.onStart();

		// This setup runs on every start. With 30000 ms, a return within 30 seconds continues the
		// same session. Any exception from onStartSession is printed and otherwise ignored.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		// configure session
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// start session
		try {
			FlurryAgent.onStartSession(getApplicationContext(),
					FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		// Ends the timed event opened in onCreate, then the session, before the superclass stops.
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	// Enviamos mail
	private void sentEmail() {
		
		EditText et_email = (EditText) findViewById(R.id.et_recogida_email_email);
		// The e-mail is read at send time; the country and date come from mNacionalidad and
		// mFecha, set by the menu and the picker.
		String email = et_email.getEditableText().toString();
		// The e-mail and the country are URL-encoded; mFecha is appended exactly as updateDisplay
		// formatted it.
		String post = "cambio_email=1&email_user="+URLEncoder.encode(email)
				+"&pais_user="+URLEncoder.encode(mNacionalidad)
				+"&fecNac_user="+mFecha;
		new ConnectToServerAsyncTask().execute((new Connect_Holder(
                "mi_cuenta_email_android.php", post, 0, null,
                new Runnable() {
                    public void run() {
                        // The callback reads receivedData as the server's reply to this post.
                        myLog("EMAIL", receivedData.toString());
                        
                        JSONObject error = receivedData.optJSONObject("error");
                        // A missing error object, or a tipo of 0 (also the default when tipo is
                        // absent), counts as success. RecogidaEmailOk is then started and this
                        // activity finished. Any other tipo shows the server's texto and leaves
                        // the form as it is.
                        if (error == null || error.optInt("tipo", 0) == 0){
                            Intent i = new Intent(RecogidaEmail.this, RecogidaEmailOk.class);
                            myStartActivity(i);
                            RecogidaEmail.this.finish();
                        }
                        else{
                            String txt = error.optString("texto");
                            iPhoneDialog dlg = new iPhoneDialog(RecogidaEmail.this);
                            dlg.setMessage(txt);
                            dlg.setCancelable(false);
                            dlg.setButton(DialogInterface.BUTTON_NEUTRAL, Database.db.getTextoDB("comun", "btn_aceptar"),
                                    new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                            dlg.show();
                        }
                    }
                }
                )));
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // The list is fetched again on every resume with FLAG_DONTUPDATESESSION; the callback
        // keeps only the paises array.
        new ConnectToServerAsyncTask()
        .execute((new Connect_Holder(
                "obtener_paises_android.php", "",
                Connect_Holder.FLAG_DONTUPDATESESSION,
                null, new Runnable() {
                    public void run() {
                        jPaises = receivedData.optJSONArray("paises");
                    }
                })));
     }
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	// Items are added only for nac and only once jPaises has arrived. Entry i gets id 1000+i
    	// and order i. The loop starts at 1, so entry 0 is not offered.
    	if(v.equals(nac) && jPaises != null ){
			if(jPaises != null && jPaises.length() > 0){
				int itemId = 1000;
				for (int i=1; i<jPaises.length(); i++) {
					menu.add(0, itemId+i, i, jPaises.optString(i));
				}
			}
    	}
    	
    	super.onCreateContextMenu(menu,v,menuInfo);
    }

	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	int itemId = item.getItemId();
    	// Ids 1000 to 1900 are country items, and subtracting 1000 gives the array index back: id
    	// 1005 selects entry 5, which becomes both the label text and mNacionalidad.
    	if (itemId >= 1000 && itemId <= 1000+900) // entre 1000 y 1900
		{
    		((TextView)(RecogidaEmail.this).findViewById(R.id.recogida_nacionalidad)).setText(jPaises.optString(itemId-1000));
    		mNacionalidad = jPaises.optString(itemId-1000);
            return true;
		}
    	
    
    	// Other ids go to the default handling.
    	return super.onContextItemSelected(item);
	}
}
