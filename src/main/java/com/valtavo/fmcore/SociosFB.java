/*
 * Lists the entries of the "amigos" array from the activity's received JSON. Each entry becomes a
 * row with its photo, name, level and ranking, and tapping a row opens a team file screen.
 * onCreate builds the inner adapter and stores it in the static field, which getView passes to the
 * image loader. It then calls populateList, which clears the adapter, refills it from
 * receivedData, saves the entry count in the session variable "socios_fb" and restores the scroll
 * position. onStart and onStop open and close a Flurry session and end the timed page event that
 * onCreate starts.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SociosFB extends CommonActivity {
	/**
	 * Static so getView can hand SociosFB.adapter to setImageCache; each onCreate replaces it with
	 * a fresh adapter.
	 */
	static SeccionesAdapter adapter = null;
	ListView lista = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.socios_fb;
		currentHelpPage = "socios";
		currentConsejero = new String[] {};
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		// Logged as a timed event; onStop ends it under the same "Activity: " plus class-name key.
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
		actualizarTextosSociosFB();
		lista = (ListView)findViewById(R.id.lista);
		adapter = new SeccionesAdapter();
		lista.setAdapter(adapter);
		actualizarDatos(receivedData);
		populateList();
		// Only an "error" value of 1 shows "error_txt", and only after the list is built; any
		// other value or a missing key shows nothing.
		if (receivedData.optInt("error", 0) == 1) {
			showDialog(receivedData.optString("error_txt",""));
		}
	}

	@Override
	protected void actualizarDatos(JSONObject root) {
		super.actualizarDatos(root);
	}

	void populateList() {
		// A missing or non-array "amigos" gives null, which leaves the list empty and the
		// "socios_fb" session value as it was.
		final JSONArray array = receivedData.optJSONArray("amigos");
		// Taken before clearing so the list comes back near the same row after the reload.
		int pos = lista.getFirstVisiblePosition();
		int posY = lista.getScrollY();
		adapter.clear();
		if (array != null) {
			adapter.add(array);
			// Stored as a string, e.g. three entries store "3".
			Database.db.setVarSession("socios_fb", ""+array.length());
		}
		lista.setSelectionFromTop(pos, posY);
		adapter.notifyDataSetChanged();
	}
	
	private void actualizarTextosSociosFB() {
		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
	}
	
	private void actualizarTextosSociosFBItem(View view) {
		((TextView)view.findViewById(R.id.item_socios_fb_comun_nivel)).setText(Database.db.getTextoDB("comun", "nivel"));
		((TextView)view.findViewById(R.id.item_socios_fb_comun_ranking)).setText(Database.db.getTextoDB("comun", "ranking"));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		/* FLURRY CODE */
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		// 30 * 1000 = 30000 ms, so returning within 30 seconds continues the same Flurry session.
		FlurryAgent.setContinueSessionMillis(30 * 1000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// A failure to start the session is printed and swallowed, so the activity still starts.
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
		/**
		 * Rows in server order; images caches bitmaps keyed by each entry's "foto" string.
		 */
		ArrayList<SociosFB.SeccionesAdapter.Holder> list = new ArrayList<SociosFB.SeccionesAdapter.Holder>();
		Map<String, Bitmap> images = new HashMap<String, Bitmap>();

		View.OnClickListener ocl_teamfile = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the user id that getView puts on the row background.
				final int id = (Integer) v.getTag();
				new ConnectToServerAsyncTask().execute(new Connect_Holder("ficha_equipo_android.php", "id_usuario_ficha=" + id, Connect_Holder.MODE_ACTIVITY, new Intent(context, TeamFile.class)));
			}
		};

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
			SociosFB.SeccionesAdapter.Holder h = list.get(pos); // Holder
			SociosFB.SeccionesAdapter.ViewHolder holder; // View Holder
			if (view == null) {
				LayoutInflater inflate = LayoutInflater.from(context);
				view = inflate.inflate(R.layout.item_socios_fb, parent, false);
				actualizarTextosSociosFBItem(view);
				holder = new SociosFB.SeccionesAdapter.ViewHolder();
				holder.isocfb_bg = (LinearLayout) view.findViewById(R.id.isocfb_bg);
				holder.isocfb_icono = (ImageView)view.findViewById(R.id.isocfb_icono);
				holder.isocfb_nombre = (TextView) view.findViewById(R.id.isocfb_nombre);
				holder.isocfb_lvl = (TextView) view.findViewById(R.id.isocfb_lvl);
				holder.isocfb_rnk = (TextView) view.findViewById(R.id.isocfb_rnk);
				view.setTag(holder);
			} else {
				holder = (SociosFB.SeccionesAdapter.ViewHolder) view.getTag();
			}

			// Re-tagged with the row position on every bind, whether the view is new or recycled.
			holder.isocfb_icono.setTag(pos);

			Bitmap img = images.get(h.imagen);
			// A key stored with a null bitmap counts as handled and is not requested again; only
			// an absent key calls setImageCache, which gets the row position, this cache map and
			// the static adapter.
			if (img == null && !images.containsKey(h.imagen)) {
				setImageCache(h.imagen, "fb_" + h.id, "", holder.isocfb_icono, pos, images, SociosFB.adapter);
			} else {
				holder.isocfb_icono.setImageBitmap(img);
			}
			
			holder.isocfb_nombre.setText(h.nombre);
			holder.isocfb_lvl.setText("" + h.nivel);
			// A ranking of 12 is shown as "12º".
			holder.isocfb_rnk.setText(h.ranking+"º");

			// The id and click handler go on the isocfb_bg layout, not on the icon.
			holder.isocfb_bg.setTag(h.id);
			holder.isocfb_bg.setOnClickListener(ocl_teamfile);
			return view;
		}

		public void add(JSONArray root) {
			if (root != null) {
				try {
					// Missing numbers become 0 and missing strings "". An element that is not an
					// object throws ClassCastException, caught below: the entries before it stay
					// and the rest are dropped.
					for (int c = 0; c < root.length(); c++) {
						JSONObject item = (JSONObject) root.get(c);
						SociosFB.SeccionesAdapter.Holder h = new SociosFB.SeccionesAdapter.Holder();
						h.id = item.optInt("id");
						h.nombre = item.optString("nombre");
						h.imagen = item.optString("foto");
						h.ranking = item.optInt("ranking");
						h.nivel = item.optInt("nivel");
						list.add(h);
					}
				} catch (Exception e) {
					if (Compatibility.debuggable) {
						e.printStackTrace();								}
				}
			}
		}

		private class Holder {
			int id, ranking, nivel;
			String nombre, imagen;
		}

		private class ViewHolder {
			LinearLayout isocfb_bg;
			ImageView isocfb_icono;
			TextView isocfb_nombre, isocfb_lvl, isocfb_rnk;
		}
	}
}
