/*
 * Runs a four-tab partner screen. Tab 0 lists current partners, tab 1 holds an invite form, tab 2
 * lists sent invitations with their state, and tab 3 lists received invitations with accept and
 * reject buttons. mSeccion holds the selected tab and mOldSeccion the tab last set up. goTab swaps
 * the tab highlights and the header view, then asks socios_iphone_android.php for the tab's list
 * and fills it through populateList when the reply arrives. populateList and the adapter both read
 * the "amigos" array from receivedData, and getView uses mSeccion to choose which controls each
 * row shows. When a later list comes back without "amigos", a banner shows for three seconds and
 * the invite tab is selected.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SociosIPH extends CommonActivity {
	/**
	 * Index i is the tab number: it is stored as the TextView's tag and becomes mSeccion on click.
	 */
	private final static int[] rTabs = new int[] {
		R.id.soci_tv_tab1, R.id.soci_tv_tab2, R.id.soci_tv_tab3, R.id.soci_tv_tab4
	};
	/**
	 * Stays true until the first populateList; while true, a missing list shows no banner, and
	 * actualizarDatos may move to the invite tab.
	 */
	boolean firstTime = true;
	int mSeccion = 0;
	/**
	 * goTab rebuilds only when mSeccion differs from this value, then copies mSeccion into it.
	 */
	int mOldSeccion = 0; // Esto es para que refresque la página
	private TextView[] tvTab;
	LinearLayout soci_header;
	static SeccionesAdapter adapter = null;
	ListView lista = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.socios_iph;
		currentHelpPage = "socios";
		currentConsejero = new String[] {};
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
		actualizarTextosSociosIPH();
		// Hidden at start; populateList shows it when a list is missing.
		findViewById(R.id.soci_dlg_root).setVisibility(View.GONE); 
		soci_header = (LinearLayout)findViewById(R.id.soci_header);
		tvTab = new TextView[rTabs.length];
		for(int i=0;i<rTabs.length;i++) {
			tvTab[i] = (TextView)findViewById(rTabs[i]);
			tvTab[i].setOnClickListener(oclTab);
			tvTab[i].setTag(i);
		}
		lista = (ListView)findViewById(R.id.lista);
		adapter = new SeccionesAdapter();
		lista.setAdapter(adapter);
		// Tab 0 is highlighted directly, because goTab does nothing beyond highlighting while the
		// tab is unchanged.
		mOldSeccion = mSeccion = 0;
		tvTab[mSeccion].setBackgroundColor(0x44000000);
		// On first load with no partners this moves to tab 1 before the list is filled;
		// goTab(false) sends no request.
		actualizarDatos(receivedData);
		populateList();
		if (receivedData.optInt("error", 0) == 1) {
			showDialog(receivedData.optString("error_txt",""));
		}
	}

	View.OnClickListener oclTab = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// The tag set in onCreate gives the tapped tab's index.
			mSeccion = (Integer) v.getTag(); 
			goTab(true); 
		} 
	};

	private void goTab(boolean globalConnect) {
		// 0x44000000 is black at alpha 0x44; the chosen tab gets it even when unchanged, and the
		// old tab goes fully transparent below.
		tvTab[mSeccion].setBackgroundColor(0x44000000);
		if (mSeccion != mOldSeccion) {
			tvTab[mOldSeccion].setBackgroundColor(0x00000000); mOldSeccion = mSeccion;
			LayoutInflater inflate = LayoutInflater.from(context);
			View v = null;
			// The adapter is emptied here, but the ListView is only notified in populateList.
			adapter.clear();
			soci_header.removeAllViews();
	
			String post = "";
			boolean connect = true;
			// Tabs 0, 2 and 3 set the POST flag for their list; tab 1 clears connect because its
			// content is the invite form alone.
			if (mSeccion == 0) {
				post = "ver_amigos=1"; 
			} else if (mSeccion == 1) {
				connect = false;
				v = inflate.inflate(R.layout.inc_socios_iph_head_invitar, lista, false); 
				actualizarTextosSociosIPHItemInvitar(v);
				final View iv = v;
				v.findViewById(R.id.isoci_bot_invitar).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) { 
						// Sends the code typed in isoci_et_codigo as codigo_amigo along with
						// invitar=1.
						String post = "invitar=1&codigo_amigo="+((EditText)iv.findViewById(R.id.isoci_et_codigo)).getEditableText().toString(); 
						new ConnectToServerAsyncTask().execute(new Connect_Holder("socios_iphone_android.php", post, Connect_Holder.MODE_NORMAL, null, new Runnable() {
							@Override public void run() { 
								closeTransicion();
								if (receivedData != null) {
									JSONObject data = receivedData.optJSONObject("error");
									if (data != null) {
										// An "error" object in the reply whose "tipo" is above 0
										// shows its "texto"; a tipo of 0, or no error object,
										// shows nothing.
										int num = data.optInt("tipo", 0);
										if (num > 0) {
											showDialog(data.optString("texto"));
										}
									}
								}
							}
						})); 
					} 
				});
				((TextView)v.findViewById(R.id.isoci_txt_info)).setText(cab_level >= 5 ? Database.db.getTextoDB("socios", "tu_codigo") + " " + Database.db.getVarSession("codigo_amigo") : Database.db.getTextoDB("socios", "requiere_lvl_txt"));
			} else if (mSeccion == 2) {
				v = inflate.inflate(R.layout.inc_socios_iph_head_enviadas, lista, false); 
				actualizarTextosSociosIPHItemEnviadas(v);
				post = "enviadas=1"; 
			} else if (mSeccion == 3) {
				v = inflate.inflate(R.layout.inc_socios_iph_head_recibidas, lista, false); 
				actualizarTextosSociosIPHItemRecibidas(v);
				post = "recibidas=1";
			}
			
			// Passing false rebuilds the header and tab state without a request, as
			// actualizarDatos and the accept handler do.
			if (globalConnect && connect) {
				new ConnectToServerAsyncTask().execute(new Connect_Holder("socios_iphone_android.php", post, Connect_Holder.MODE_NORMAL, null, new Runnable() {
					@Override public void run() { 
						// Refills the rows from the reply before closing the transition.
						populateList(); 
						closeTransicion();
					} 
				}));
			}
			// Tab 0 inflates no header, so the header area stays empty there.
			if (v != null) {
				soci_header.addView(v);
			}
		}
	}

	@Override
	protected void actualizarDatos(JSONObject root) {
		JSONArray amigos = root.optJSONArray("amigos");
		// Example: a first response with "amigos": [] sets mSeccion to 1 and shows the invite
		// form. After the first populateList, firstTime is false and this never fires.
		if ((amigos == null || amigos.length() == 0) && firstTime) {
			mSeccion = 1;
			goTab(false);
		}
		// Runs after any tab switch, with the same root.
		super.actualizarDatos(root);
	}

	void populateList() {
		final JSONArray array = receivedData.optJSONArray("amigos");
		int pos = lista.getFirstVisiblePosition();
		int posY = lista.getScrollY();
		adapter.clear();
		// An empty but present array also takes this branch: the rows are cleared and no banner
		// appears.
		if (array != null) {
			adapter.add(array);
		} else if (!firstTime) {
			String txtStr = "";
			// Tabs 0 and 2 use "no_socios" and tab 3 "no_hay_inv"; tab 1 matches no case, so the
			// banner keeps its previous text.
			switch (mSeccion) {
			case 0:	txtStr = Database.db.getTextoDB("socios", "no_socios"); break;
			case 2:	txtStr = Database.db.getTextoDB("socios", "no_socios"); break;
			case 3:	txtStr = Database.db.getTextoDB("socios", "no_hay_inv"); break;
			}

			if (txtStr != "") {
				((TextView)findViewById(R.id.soci_dlg_txt)).setText(txtStr);
			} 
			findViewById(R.id.soci_dlg_root).setVisibility(View.VISIBLE); 
			// Moves to the invite tab; goTab(true) still sends no request, since tab 1 clears
			// connect.
			mSeccion = 1;
			goTab(true);
			// The banner is hidden again 3000 ms later.
			handler.postDelayed(new Runnable() { @Override public void run() {
				findViewById(R.id.soci_dlg_root).setVisibility(View.GONE); }}, 3000);
		}
		// From here on, a missing list shows the banner instead of being ignored.
		firstTime = false;
		lista.setSelectionFromTop(pos, posY);
		adapter.notifyDataSetChanged();
	}
	
	private void actualizarTextosSociosIPH() {
		((TextView)findViewById(R.id.soci_dlg_txt)).setText(Database.db.getTextoDB("socios", "no_socios"));
		((TextView)findViewById(R.id.soci_tv_tab1)).setText(Database.db.getTextoDB("socios", "tus_socios"));
		((TextView)findViewById(R.id.soci_tv_tab2)).setText(Database.db.getTextoDB("socios", "invitar"));
		((TextView)findViewById(R.id.soci_tv_tab3)).setText(Database.db.getTextoDB("socios", "enviadas"));
		((TextView)findViewById(R.id.soci_tv_tab4)).setText(Database.db.getTextoDB("socios", "recibidas"));
		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
	}
	
	private void actualizarTextosSociosIPHItem(View view) {
		((TextView)view.findViewById(R.id.item_socios_iph_comun_nivel)).setText(Database.db.getTextoDB("comun", "nivel"));
		((TextView)view.findViewById(R.id.item_socios_iph_comun_ranking)).setText(Database.db.getTextoDB("comun", "ranking"));
		((TextView)view.findViewById(R.id.isoci_right_status)).setText(Database.db.getTextoDB("socios", "pendiente"));
		((TextView)view.findViewById(R.id.item_socios_iph_socios_aceptar_inv)).setText(Database.db.getTextoDB("socios", "aceptar_inv"));
		((TextView)view.findViewById(R.id.item_socios_iph_socios_rechazar_inv)).setText(Database.db.getTextoDB("socios", "rechazar_inv"));
	}
	
	private void actualizarTextosSociosIPHItemRecibidas(View view) {
		((TextView)view.findViewById(R.id.inc_socios_iph_head_recibidas_socios_estado_recibidas)).setText(Database.db.getTextoDB("socios", "estado_recibidas"));
	}

	private void actualizarTextosSociosIPHItemInvitar(View view) {
		((TextView)view.findViewById(R.id.inc_socios_iph_head_invitar_socios_introduce_codigo)).setText(Database.db.getTextoDB("socios", "introduce_codigo"));
		((TextView)view.findViewById(R.id.isoci_bot_invitar)).setText(Database.db.getTextoDB("socios", "enviar_inv"));
		((TextView)view.findViewById(R.id.isoci_txt_info)).setText(Database.db.getTextoDB("socios", "requiere_lvl_txt"));
	}
	
	private void actualizarTextosSociosIPHItemEnviadas(View view) {
		((TextView)view.findViewById(R.id.inc_socios_iph_head_enviadas_socios_estado_enviadas)).setText(Database.db.getTextoDB("socios", "estado_enviadas"));
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		/* FLURRY CODE */
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30 * 1000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		/* END FLURRY CODE */
	}

	@Override
	protected void onStop() {
		/* FLURRY CODE */
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);
		/* END FLURRY CODE */
		super.onStop();
	}
	
	private class SeccionesAdapter extends BaseAdapter {
		ArrayList<SociosIPH.SeccionesAdapter.Holder> list = new ArrayList<SociosIPH.SeccionesAdapter.Holder>();
		/**
		 * Read once when the adapter is built. Index is estado: 0 pending in blue, 1 rejected in
		 * red, 2 accepted in green 0xFF1B7A1B.
		 */
		final String[] stat_text = { Database.db.getTextoDB("socios", "pendiente"), Database.db.getTextoDB("socios", "rechazada"), Database.db.getTextoDB("socios", "aceptada") };
		final int[] stat_color = { Color.BLUE, Color.RED, 0xFF1B7A1B };

		View.OnClickListener ocl_teamfile = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int id = (Integer) v.getTag();
				new ConnectToServerAsyncTask().execute(new Connect_Holder("ficha_equipo_android.php", "id_usuario_ficha=" + id, Connect_Holder.MODE_ACTIVITY, new Intent(context, TeamFile.class)));
			}
		};
		
		  /**
		   * Accepting switches to tab 0 without a new request and then fills the rows from
		   * receivedData as it stands after the accept call.
		   */
		  View.OnClickListener ocl_ok = new View.OnClickListener() { @Override public void onClick(View v) { final int id = (Integer) v.getTag(); new ConnectToServerAsyncTask().execute(new Connect_Holder("socios_iphone_android.php", "aceptar=1&id=" + id, Connect_Holder.MODE_NORMAL, null, new Runnable() { @Override public void run() { mSeccion = 0; goTab(false); populateList();  closeTransicion();} })); } };  
		  /**
		   * Rejecting stays on the current tab and refills from receivedData as it stands after
		   * the reject call.
		   */
		  View.OnClickListener ocl_ko = new View.OnClickListener() { @Override public void onClick(View v) { final int id = (Integer) v.getTag(); new ConnectToServerAsyncTask().execute(new Connect_Holder("socios_iphone_android.php", "rechazar=1&id=" + id, Connect_Holder.MODE_NORMAL, null, new Runnable() { @Override public void run() { populateList(); closeTransicion(); } })); } };

		public void clear() {
			list.clear();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Holder getItem(int pos) {
			return list.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			SociosIPH.SeccionesAdapter.Holder h = list.get(pos); // Holder
			SociosIPH.SeccionesAdapter.ViewHolder holder; // View Holder
			if (view == null) {
				LayoutInflater inflate = LayoutInflater.from(context);
				view = inflate.inflate(R.layout.item_socios_iph, parent, false);
				actualizarTextosSociosIPHItem(view);
				holder = new SociosIPH.SeccionesAdapter.ViewHolder();
				holder.isoci_bg = (LinearLayout) view.findViewById(R.id.isoci_bg);
				holder.isoci_nombre = (TextView) view.findViewById(R.id.isoci_nombre);
				holder.isoci_lvl = (TextView) view.findViewById(R.id.isoci_lvl);
				holder.isoci_rnk = (TextView) view.findViewById(R.id.isoci_rnk);
				holder.isoci_right_status = (TextView) view.findViewById(R.id.isoci_right_status);
				holder.isoci_right_ok_ko = (LinearLayout) view.findViewById(R.id.isoci_right_ok_ko);
				holder.isoci_right_teamfile = (ImageView) view.findViewById(R.id.isoci_right_teamfile);
				holder.isoci_bot_ok = (ImageView) view.findViewById(R.id.isoci_bot_ok);
				holder.isoci_bot_ko = (ImageView) view.findViewById(R.id.isoci_bot_ko);
				view.setTag(holder);
			} else {
				holder = (SociosIPH.SeccionesAdapter.ViewHolder) view.getTag();
			}

             holder.isoci_nombre.setText(h.nombre);
             holder.isoci_lvl.setText("" + h.nivel);
             holder.isoci_rnk.setText(h.ranking+"º");
             // Tab 3 rows with estado 0 or more show accept and reject; tab 2 rows show the status
             // text; tab 0 rows, and tab 3 rows with a negative estado, show the team file icon.
             // Example: in tab 3, estado 0 gives the buttons, and a missing estado (-1) gives the
             // icon.
             holder.isoci_right_ok_ko.setVisibility(mSeccion == 3 && h.estado >= 0 ? View.VISIBLE : View.GONE);
             holder.isoci_right_status.setVisibility(mSeccion == 2 ? View.VISIBLE : View.GONE);
             holder.isoci_right_teamfile.setVisibility(mSeccion == 0 || (mSeccion == 3 && h.estado < 0) ? View.VISIBLE : View.GONE);
             // Tags carry the user id, which each click handler reads back to build its request.
             if (mSeccion == 0 || (mSeccion == 3 && h.estado == -1)) {
                  holder.isoci_right_teamfile.setTag(h.id);
                  holder.isoci_right_teamfile.setOnClickListener(ocl_teamfile);
             } else if (mSeccion == 2 && h.estado >= 0) {
                  // Both arrays have three entries, so estado must be 0, 1 or 2 here.
                  holder.isoci_right_status.setText(stat_text[h.estado]);
                  holder.isoci_right_status.setTextColor(stat_color[h.estado]);
             } else if (mSeccion == 3) {
                  holder.isoci_bot_ok.setTag(h.id);
                  holder.isoci_bot_ok.setOnClickListener(ocl_ok);
				holder.isoci_bot_ko.setTag(h.id);
				holder.isoci_bot_ko.setOnClickListener(ocl_ko);
			}

			return view;
		}

		public void add(JSONArray root) {
			if (root != null) {
				try {
					// Missing numbers become 0, missing strings "", and a missing estado -1. A
					// non-object element throws ClassCastException, caught below, which keeps the
					// rows before it.
					for (int c = 0; c < root.length(); c++) {
						JSONObject item = (JSONObject) root.get(c);
						SociosIPH.SeccionesAdapter.Holder h = new SociosIPH.SeccionesAdapter.Holder();
						h.id = item.optInt("id");
						h.nombre = item.optString("nombre");
						h.codigoamigo = item.optString("codigo_amigo");
						h.ranking = item.optInt("ranking");
						h.nivel = item.optInt("nivel");
						h.estado = item.optInt("estado", -1);
						list.add(h);
					}
				} catch (Exception e) {
					if (Compatibility.debuggable) {
						e.printStackTrace();								}
				}							
			}
		}

		private class Holder {
			int id, ranking, nivel, estado;
			String nombre, codigoamigo;
		}

		private class ViewHolder {
			LinearLayout isoci_bg, isoci_right_ok_ko;
			ImageView isoci_right_teamfile, isoci_bot_ok, isoci_bot_ko;
			TextView isoci_nombre, isoci_lvl, isoci_rnk, isoci_right_status;
		}
	}
}
