/*
 * Shows one player's card: face and shirt, position, lineup status, attack and defence, a fitness
 * bar, a training button and a sale area. Data comes from the base class's receivedData JSON and
 * is drawn by actualizarDatos, which runs on create and again on every resume. Players whose team
 * id is 1000 get a countdown and a disabled dismiss button, while all others can be dismissed
 * after a confirmation dialog. Training and dismissal go to the server through
 * ConnectToServerAsyncTask, and a training result updates receivedData, the session energy value
 * and static fields in Plantilla. The countdown keeps seconds in restante, is ticked by a Timer,
 * is corrected by the time spent paused, and is cancelled in onStop and rebuilt in onResume.
 */
package com.valtavo.fmcore;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.iPhoneDialog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FichaJugador extends CommonActivity {
	
	ImageView ivCara = null;
	ImageView ivCamis = null;
	
	ImageView ivAlineacion = null;
	TextView tvAlineacion = null;
	
	/**
	 * Seconds left on the countdown; MyTimerTask lowers it by one per tick, and onResume lowers it
	 * by the seconds spent paused.
	 */
	Long restante = (long) 0;
	/**
	 * Holds the pause time in seconds from onPause, then onResume overwrites it with the seconds
	 * elapsed since that time.
	 */
	Long enBackground = (long) 0;
	
	/**
	 * Countdown timer and task; onStop sets tContador to null so that onResume knows it must build
	 * a new pair.
	 */
	MyTimerTask ttContador = null;
	Timer tContador;
	
	/**
	 * Set in onPause and cleared in onResume, so the pause correction runs once per pause and not
	 * on the first resume after onCreate.
	 */
	private boolean cambiarContador = false;
	
	/**
	 * jugId is reloaded by every actualizarDatos call and sent with the training and dismissal
	 * requests; g_ef is the fitness percentage last shown and is used to compute the gain after
	 * training.
	 */
	private int jugId;
	private int g_ef;
	private int coste;
	
	/**
	 * Indexed directly by the position value; entry 0 is 0, so positions 1 to 4 pick the
	 * goalkeeper, defence, midfielder and striker drawables.
	 */
	private static final int posicionImg[] = {
		0,
		R.drawable.goalkeeper,
		R.drawable.defense,
		R.drawable.midfielder,
		R.drawable.striker
	};
	
	private LinearLayout rlInfoLeyenda = null;
	
	private ImageView ivCerrarInfoLeyenda = null;
	
	private ImageView ivBotonInfo = null;
	
	LinearLayout llTrained = null;
	
	/**
	 * Set while the zoom-out in quitarTrained runs, so a second call cannot start it again.
	 */
	boolean animacionEnCurso = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Ajustamos el layout, el topic de esta página y los consejos
		currentLayout = R.layout.ficha_jugador;
		currentHelpPage = "portada&ancla=ficha_jug";
		currentConsejero = new String[]{Database.db.getTextoDB("consejos", "txt_ficha_jug")};				
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
		actualizarTextosFichaJugador();
		
		ivCara = (ImageView) findViewById(R.id.fich_cara);
		ivCamis = (ImageView) findViewById(R.id.fich_camis);
		
		llTrained = (LinearLayout) findViewById(R.id.dlg_trained);
		
		ivCerrarInfoLeyenda = (ImageView)findViewById(R.id.inc_dlg_jug_leyenda_close);
		rlInfoLeyenda = (LinearLayout)findViewById(R.id.inc_dlg_jug_leyenda_ll);
		
		((ImageView)findViewById(R.id.ficha_jugador_iv_mas_info)).setOnClickListener(oclInfo);
		
		ivCerrarInfoLeyenda.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rlInfoLeyenda.setVisibility(View.GONE);				
			}
		});
		
		// Both overlays start hidden; oclInfo opens the legend, and entrenaJugador shows the
		// training result.
		rlInfoLeyenda.setVisibility(View.GONE);
		llTrained.setVisibility(View.GONE);
		
		findViewById(R.id.fich_bot_entrenar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				entrenaJugador(context, jugId);				
			}
		});
		
		// Team id 1000 disables dismissal and starts a countdown; any other team hides a layout
		// block and gets a dismissal button with a confirmation dialog.
		if(receivedData.optInt("id_equipo") == 1000) {
			findViewById(R.id.fich_bot_despedir).setOnClickListener(null);
			findViewById(R.id.fich_bot_despedir).setEnabled(false);

			Long actual = this.getCurrentTime();
			Long comprado = receivedData.optLong("compra");
			int duracion = receivedData.optInt("duracion");

			// Times are in seconds, so remaining = duration − (now − purchase); a duration of 3600
			// with the purchase 600 s ago leaves 3000 s.
			restante = (actual - comprado);
			restante = duracion - restante;
			
			tContador = new Timer();
			ttContador = new MyTimerTask();
			
			// The first tick runs at once, then one every 1000 ms on the timer's own thread.
			tContador.scheduleAtFixedRate(ttContador,0,1000);
			
			cambiarContador = false;
			
			} else {
			((LinearLayout)findViewById(R.id.ficha_jugador_ll_01)).setVisibility(View.GONE);
			
			findViewById(R.id.fich_bot_despedir).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					iPhoneDialog dlg = new iPhoneDialog(FichaJugador.this);
					dlg.setTitle("");
					// The question joins the stored text, the player's name and the sale amount
					// with the currency text in brackets.
					dlg.setMessage(Database.db.getTextoDB("plantilla", "segu_desp") + " "
									+ receivedData.optString("nombre") + " (" +  receivedData.optString("cantidad_venta") + Database.db.getTextoDB("comun", "euro") +")?");
					dlg.setButton(DialogInterface.BUTTON_POSITIVE, Database.db.getTextoDB("comun", "btn_aceptar"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Sends the player id to the dismissal script; on a reply whose error
							// is 0 or missing, it requests the squad data and opens Plantilla,
							// clearing activities above it, with the back animation.
							new ConnectToServerAsyncTask().execute(new Connect_Holder(	"despedir_jug_android.php",
																						"ident=" + jugId, Connect_Holder.MODE_NORMAL, null, null,
																						new Runnable() {
																							@Override
																							public void run() {																	
																								if(receivedData!=null &&
																								   receivedData.optInt("error",0) == 0) {
																									Intent intent = new Intent(context, Plantilla.class);
																									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																									new ConnectToServerAsyncTask().execute(new Connect_Holder(	"plantilla_android.php",
																																								null, Connect_Holder.MODE_ACTIVITY + Connect_Holder.FLAG_ANIMATIONBACK, intent));																							
																								}
																							}
																						}));																		
						}
					});
					// A null listener makes Cancel just close the dialog.
					dlg.setButton(DialogInterface.BUTTON_NEGATIVE, Database.db.getTextoDB("comun", "btn_cancelar"), (DialogInterface.OnClickListener)null);
					dlg.show();
				}
			});
			
		}
		
		actualizarDatos(receivedData);		
	}

	@Override
	protected void onResume() {
		// Redraws from receivedData, which a training result may have changed.
		actualizarDatos(receivedData);
		if(cambiarContador) {
			// Turns the pause timestamp into seconds spent away and subtracts them; pausing for
			// 120 s with 500 s left gives 380 s.
			enBackground = getCurrentTime()-enBackground;
			myLog("En segundo plano: "+enBackground);
			restante = restante - enBackground;
			if(receivedData.optInt("id_equipo") == 1000) {
				// onStop leaves tContador null, so a resume after a stop builds a new timer, while
				// a resume after only a pause keeps the running one.
				if(tContador == null) {
					tContador = new Timer();
					ttContador = new MyTimerTask();
				
					tContador.scheduleAtFixedRate(ttContador,0,1000);
				}
			}
			cambiarContador = false;				 
		}
		super.onResume();
	}

	@Override
	protected void actualizarDatos(JSONObject root) {
		// A null root leaves the screen unchanged.
		if(root != null) {
			jugId = root.optInt("id_jugador");
			String id_equipo = Database.db.getVarSession("config_equipo_master");
			
			int posicion = root.optInt("posicion");
			setCaraCamiseta(null, ivCara, ivCamis, posicion, ""+jugId, id_equipo, root.optString("id_equipo","0"));					
			
			ivAlineacion = (ImageView)findViewById(R.id.fich_alineacion_img);
			tvAlineacion = (TextView)findViewById(R.id.fich_alineacion_txt);
			// Clears the previous badge because this method runs again on each resume; only
			// starters get the image back.
			ivAlineacion.setImageBitmap(null);
			if(root.optInt("titular") == 1) {
				ivAlineacion.setImageResource(R.drawable.minilineup);
				tvAlineacion.setText(Database.db.getTextoDB("plantilla", "alineado"));
			} else if(root.optInt("suplente") == 1) {
				tvAlineacion.setText(Database.db.getTextoDB("comun", "banquillo"));
			} else {
				tvAlineacion.setText("");
			}
				
			((ImageView)findViewById(R.id.fich_posicion)).setImageResource(posicionImg[posicion]);
			
			((TextView)findViewById(R.id.fich_nombre)).setText(root.optString("nombre"));
			((TextView)findViewById(R.id.fich_equipo)).setText(getDemarcacion(root.optInt("posicion")) + " / " + root.optString("equipo"));
			
			((TextView)findViewById(R.id.fich_ataque)).setText(root.optString("ataque"));
			((TextView)findViewById(R.id.fich_defensa)).setText(root.optString("defensa"));
			((TextView)findViewById(R.id.fich_actualizado)).setText(root.optString("fecha_act"));
			
			int ancho;
			
			g_ef = root.optInt("ef", 100);
			// The bar is 0.7 px per percent, scaled by the screen density, and ef defaults to 100
			// when missing; ef 50 at scale 1.5 gives 0.7×50×1.5 = 52.5, truncated to 52.
			ancho = (int)(0.7f*g_ef*CommonActivity.scale);
			((ImageView)findViewById(R.id.fich_percent)).setLayoutParams(new RelativeLayout.LayoutParams(ancho, RelativeLayout.LayoutParams.MATCH_PARENT));
			
			// At full fitness the training button loses its listener and shows the off background.
			if(g_ef >= 100) {
				TextView v = (TextView)findViewById(R.id.fich_bot_entrenar);
				v.setOnClickListener(null);
				v.setBackgroundResource(R.drawable.botsel_buttontrainer_off);
			}
			
			((TextView)findViewById(R.id.fich_efisico)).setText(g_ef+"%");
			
			// Energy cost of one training, taken from the session with 5 when unset, and shown on
			// the button.
			coste = Database.db.getVarSessionInt("energia_ent_requiere",5);
			((TextView)findViewById(R.id.fich_bot_entrenar)).setText(coste+"");

			if(root.optInt("id_equipo") == 1000) {
				((TextView)findViewById(R.id.fich_despedir)).setText(Database.db.getTextoDB("legend", "legend_no_venta"));
			} else {
				((TextView)findViewById(R.id.fich_despedir)).setText(root.optString("texto_venta"));
			}

			super.actualizarDatos(root);
		}
	}
	
	private void entrenaJugador(final Context context, int jug_id) {
		// Posts the training request in activity mode; the callback reads the server's reply from
		// lastReceivedData.
		new ConnectToServerAsyncTask().execute(new Connect_Holder("entrenamiento_android.php","jugador="+jug_id, Connect_Holder.MODE_ACTIVITY, null,
				new Runnable() {			
					@Override
					public void run() {
						if(lastReceivedData != null) {
							JSONObject error = lastReceivedData.optJSONObject("error");
							// A nonzero error type from the server closes the loading overlay and
							// is shown to the user, and nothing else changes.
							if(error != null && error.optInt("tipo") != 0) {
								closeTransicion();
								showDialog(error.optString("texto"));								
							} else {
								int ef = lastReceivedData.optInt("ef", 100);
								// Caps the reported fitness at 100.
								if(ef > 100) ef = 100;
								llTrained.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_in_center));
								llTrained.setVisibility(View.VISIBLE);
								closeTransicion();
								((TextView)llTrained.findViewById(R.id.trained_amount)).setText("+"+(ef - g_ef)+"%");
								g_ef = ef;
								llTrained.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										quitarTrained();
										
									}
								});
								// Hides the result after 3 s unless a tap has already hidden it;
								// quitarTrained ignores the second call.
								handler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										quitarTrained();										
									}
								}, 3000);
								
								// Records the trained player and their new fitness in Plantilla's
								// static fields.
								Plantilla.sIdJugadorEntrenado = jugId;
								Plantilla.sEFJugadorEntrenado = ef;
								try {
									// Writes the new value into receivedData so the redraw in
									// onResume keeps it.
									receivedData.putOpt("ef", ef);
								} catch (JSONException e) {}
								// Subtracts the energy the server reports as spent from the header
								// counter and stores it in the session, which the header reads.
								cab_energia = cab_energia - lastReceivedData.optInt("energia",0);
								Database.db.setVarSession("energia", "" + cab_energia);
								
								// Same bar-width formula as in actualizarDatos, using the capped
								// value.
								int ancho = (int)(0.7f*ef*CommonActivity.scale);
								((ImageView)findViewById(R.id.fich_percent)).setLayoutParams(new RelativeLayout.LayoutParams(ancho, RelativeLayout.LayoutParams.MATCH_PARENT));
								
								((TextView)findViewById(R.id.fich_efisico)).setText(ef+"%");
								
								if(ef >= 100) {
									TextView v = (TextView)findViewById(R.id.fich_bot_entrenar);
									v.setOnClickListener(null);
									v.setBackgroundResource(R.drawable.botsel_buttontrainer_off);
								}								

								// Clears the reply once it has been applied.
								lastReceivedData = null;
							}
						}
					}
				}));
	}
	
	private void quitarTrained() {
		// Runs only when no zoom-out is in progress and the panel is still visible.
		if(!animacionEnCurso && llTrained.getVisibility() != View.GONE) {
			animacionEnCurso = true;
			// Taps are detached for the animation; entrenaJugador attaches a new listener after
			// the next training.
			llTrained.setOnClickListener(null);
			Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.zoom_out_center);
			
			anim1.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {

				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The panel is hidden only when the animation ends, and the flag is cleared
					// then so a later call can run.
					llTrained.setVisibility(View.GONE);
					animacionEnCurso = false;
				}
			});
			
			llTrained.getChildAt(0).startAnimation(anim1);
		}
	}
	
	/**
	 * Maps positions 1 to 4 to their localized labels; any other value gives an empty string.
	 */
	private String getDemarcacion(int d) {
		String dem;
		switch(d) {
			case 1: // Portero
				dem = Database.db.getTextoDB("comun", "portero");
				break;
			case 2: // Defensa
				dem = Database.db.getTextoDB("comun", "defensa");
				break;
			case 3: // Centrocampista
				dem = Database.db.getTextoDB("comun", "medio");
				break;
			case 4: // Delantero
				dem = Database.db.getTextoDB("comun", "delantero");
				break;
			default:
				dem = "";
				break;
		}
		return dem;
	}
	
	private void actualizarTextosFichaJugador() {
		((TextView)findViewById(R.id.ficha_jugador_comun_ataque)).setText(Database.db.getTextoDB("comun", "ataque"));
		((TextView)findViewById(R.id.ficha_jugador_comun_defensa)).setText(Database.db.getTextoDB("comun", "defensa"));
		((TextView)findViewById(R.id.ficha_jugador_comun_est_fisico)).setText(Database.db.getTextoDB("comun", "est_fisico"));
		((TextView)findViewById(R.id.ficha_jugador_plantilla_entrenar_jugador)).setText(Database.db.getTextoDB("plantilla", "entrenar_jugador"));
		((TextView)findViewById(R.id.ficha_jugador_plantilla_entrenar_jugador_subtitulo)).setText(Database.db.getTextoDB("plantilla", "entrenar_jugador_subtitulo"));
		((TextView)findViewById(R.id.ficha_jugador_plantilla_vender_jugador_titulo)).setText(Database.db.getTextoDB("plantilla", "vender_jugador_titulo"));
		((TextView)findViewById(R.id.fich_despedir)).setText(Database.db.getTextoDB("plantilla", "txt_info_vender"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
		
		// Newlines become <br> because Html.fromHtml treats raw newlines as spaces.
		String texto = Database.db.getTextoDB("comun","legend_text").replaceAll("\n", "<br>");
		((TextView)findViewById(R.id.inc_dlg_jug_leyenda_tv_texto)).setText(Html.fromHtml(texto));
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		// configure Flurry
		FlurryAgent.setContinueSessionMillis(30000);
		// enable the crash report feature
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			// A failure to start the analytics session is printed and ignored, so the screen still
			// opens.
			FlurryAgent.onStartSession(this.getApplicationContext(), FLURRY_API_KEY);
		} catch( Exception e ) {	
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		// end Flurry session
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);

		// Stops the countdown while the activity is not visible; onResume rebuilds it for team id
		// 1000.
		if(tContador != null) {
			tContador.cancel();
			tContador.purge();
			if(ttContador != null)
				ttContador.cancel();
			tContador = null;
		}
		
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		// Marks the pause and records its time in seconds for onResume.
		cambiarContador = true;
		enBackground = this.getCurrentTime();
		super.onPause();
	}	
	
	private class MyTimerTask extends TimerTask {
		
		@Override
		public void run() {
			restante--;

			// With a day or more left, the text shows days, hours and minutes: 90061 s gives 1 day
			// and a 3661 s remainder, which is 1 hour and 1 minute.
			int dias = (int) (restante / 86400);
			String texto = "";
			
			if(dias > 0){
				Long horas_minutos = (restante % 86400);
				
				String auxh = (horas_minutos / 3600) + "";
				int minut = (int) (horas_minutos % 3600);
				
				String auxm = (minut / 60) + "";
				
				texto = dias + " " + Database.db.getTextoDB("comun", "p_dia") + ". "
						+ auxh + " " + Database.db.getTextoDB("comun", "p_hora") + ". "
						+ auxm + " " + Database.db.getTextoDB("comun", "p_min") + ".";
				
				final String txt = texto;
				((TextView)findViewById(R.id.ficha_jugador_tv_contador)).post(new Runnable() {
					
					@Override
					public void run() {
						((TextView)findViewById(R.id.ficha_jugador_tv_contador)).setText(txt);
					}
				});
				
			} else {
				// Under a day, the text shows hours, minutes and seconds: 3725 s gives 1 h, 2 min,
				// 5 s.
				Long horas_minutos_segundos = (restante % 86400);
				
				String auxh = (horas_minutos_segundos / 3600) + "";
				int auxm = (int)(horas_minutos_segundos % 3600);
				
				String auxmin = (auxm / 60) + "";
				int auxseg = auxm % 60;
				
				String auxs = auxseg + "";
				
				texto = auxh + " " + Database.db.getTextoDB("comun", "p_hora") + ". "
						+ auxmin + " " + Database.db.getTextoDB("comun", "p_min") + ". "
						+ auxs + " " + Database.db.getTextoDB("comun", "p_seg") + ".";
				
				final String txt = texto;
				((TextView)findViewById(R.id.ficha_jugador_tv_contador)).post(new Runnable() {
					
					@Override
					public void run() {
						((TextView)findViewById(R.id.ficha_jugador_tv_contador)).setText(txt);
					}
				});
			}

			myLog("desc: "+restante);
		}
		
	}
	
	/**
	 * Wall-clock time in whole seconds, the unit used by restante and by the compra and duracion
	 * values.
	 */
	private long getCurrentTime() {
		return System.currentTimeMillis()/1000;
	}	
	
	/**
	 * Opens the legend panel that ivCerrarInfoLeyenda closes.
	 */
	private View.OnClickListener oclInfo = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			rlInfoLeyenda.setVisibility(View.VISIBLE);			
		}
	};
	
	
}
