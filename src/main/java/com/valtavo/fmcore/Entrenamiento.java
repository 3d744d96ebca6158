/*
 * Runs the squad fitness screen: shows team attack, defense and fitness figures from receivedData,
 * lists players grouped by position, and lets the user train one player per tap. Four toggle icons
 * set iconState, and populateList rebuilds the adapter's Holder rows from the position arrays
 * whose icon is on. A tap on a row's cost button checks session energy; with enough,
 * entrenaJugador sends the request and its callback updates that same Holder, the header energy
 * and the list, and shows the llTrained overlay. With too little, EstasCansado opens instead.
 * quitarTrained hides the overlay, and animacionEnCurso keeps a tap and the 3-second timer from
 * starting two close animations.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class Entrenamiento extends CommonActivity {
    /**
     * Per-position icon pair, indexed like jugsId and the "tipos" keys in populateList: column 0
     * is shown while that position's filter is on, column 1 while it is off.
     */
    private static final int[][] iconsJugad = {
        {R.drawable.goalkeeper, R.drawable.goalkeeper_off},
        {R.drawable.defense, R.drawable.defenseoff},
        {R.drawable.midfielder, R.drawable.midfielderoff},
        {R.drawable.striker, R.drawable.strikeroff},
    };
    private static final int[] jugsId = {
        R.id.ent_juggk,
        R.id.ent_jugdf,
        R.id.ent_jugmd,
        R.id.ent_jugfw,
    };
    /**
     * Indexed directly by each player's "posicion" value in getView, so it has five entries; a
     * value outside 0..4 would throw when the row is drawn.
     */
    private static final int[] imgEsquinas = {
        R.drawable.gk01,
        R.drawable.gk01,
        R.drawable.df01,
        R.drawable.md01,
        R.drawable.fw01,
    };

    private ImageView[] ivIconJug = new ImageView[4];
    /**
     * All four position filters start on, so the first populateList shows every section.
     */
    private boolean[] iconState = {true, true, true, true};

    ListView lista = null;
    SeccionesAdapter adapter = null;

    LinearLayout llTrained = null;
    /**
     * True while the overlay's close animation runs; quitarTrained returns early while it is set.
     */
    boolean animacionEnCurso = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These fields are assigned before super.onCreate so they are in place when the base
        // class's onCreate runs.
        currentLayout = R.layout.entrenamiento;

        currentHelpPage = "portada&ancla=ent_fisico";
        currentConsejero = new String[] { Database.db.getTextoDB("consejos", "txt_ent_fisico") };

        super.onCreate(savedInstanceState);

        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);

        actualizarTextosEntrenamiento();

        llTrained = (LinearLayout) findViewById(R.id.dlg_trained);
        llTrained.setVisibility(View.GONE);

        // One listener serves all four icons; each icon's tag is its array index, set in the loop
        // below, so the handler knows which filter to flip.
        View.OnClickListener ocl = new View.OnClickListener(){
            public void onClick(View v) {
                procesarPulsacionIcono((Integer) v.getTag());
            }
        };

        for (int i = 0; i < ivIconJug.length; i++) {
            ivIconJug[i] = (ImageView) findViewById(jugsId[i]);
            ivIconJug[i].setTag(i);
            ivIconJug[i].setOnClickListener(ocl);
        }

        lista = (ListView) findViewById(R.id.lista);
        adapter = new SeccionesAdapter();

        lista.setAdapter(adapter);

        // The header figures are filled before the list is first built, both from the same
        // receivedData.
        actualizarDatos(receivedData);
        populateList();
    }

    @Override
    protected void onResume() {
        // Refreshes the header each time the screen returns to the front, before the base onResume
        // runs.
        actualizarDatos(receivedData);
        super.onResume();
    }

    @Override
    protected void actualizarDatos(JSONObject root) {
        ((TextView) findViewById(R.id.ali_tv_media_attack)).setText(root.optString("ataque"));
        ((TextView) findViewById(R.id.ali_tv_media_attack_suma)).setText("(+" + root.optString("ataque_extra") + ")");
        ((TextView) findViewById(R.id.ali_tv_media_defense)).setText(root.optString("defensa"));
        ((TextView) findViewById(R.id.ali_tv_media_defense_suma)).setText("(+" + root.optString("defensa_extra") + ")");
        ((TextView) findViewById(R.id.ali_tv_media_fisico)).setText(root.optString("ef_media") + "%");

        super.actualizarDatos(root);
    }

    /**
     * One list row, built from a player JSON object in SeccionesAdapter.add and edited in place by
     * entrenaJugador after a successful training.
     */
    private class Holder {
        int id_jugador;
        int id_equipo_real;
        String nombre;
        String equipo;
        int posicion;
        int ef;
        int limite_inf;
        int limite_sup;
        int smile;
        boolean suplente;
        boolean titular;
        int energia_ent_requiere;
        /**
         * Width in pixels of the fitness bar: 80 units at 100% fitness, times scale. With ef 50
         * and scale 1.5 it is 50 * 80 / 100 * 1.5 = 60.
         */
        int pct;
    }

    /**
     * Sends the player id to the training script; the Runnable passed with the request reads
     * lastReceivedData for the outcome. A null lastReceivedData leaves the screen untouched.
     */
    private void entrenaJugador(final Holder h) {
        new ConnectToServerAsyncTask().execute(new Connect_Holder[]{new Connect_Holder("entrenamiento_android.php", "jugador=" + h.id_jugador, Connect_Holder.MODE_ACTIVITY, null, new Runnable(){
            @Override
            public void run() {
                if (lastReceivedData != null) {
                    JSONObject error = lastReceivedData.optJSONObject("error");
                    // An "error" object whose "tipo" is non-zero means the training failed: the
                    // transition is closed and the server's text is shown, and nothing else
                    // changes.
                    if (error != null && error.optInt("tipo") != 0) {
                        closeTransicion();
                        showDialog(error.optString("texto"));
                    } else {
                        // A missing "ef" counts as 100, and values above 100 are capped. Example:
                        // h.ef 70 and server ef 115 give ef 100 and show "+30%".
                        int ef = lastReceivedData.optInt("ef", 100);
                        if (ef > 100) ef = 100;

                        llTrained.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_in_center));
                        llTrained.setVisibility(View.VISIBLE);
                        closeTransicion();

                        ((TextView) llTrained.findViewById(R.id.trained_amount)).setText("+" + (ef - h.ef) + "%");

                        llTrained.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v) {
                                quitarTrained();
                            }
                        });

                        // Auto-closes the overlay after 3000 ms; if the user already tapped it,
                        // quitarTrained finds it closing or gone and does nothing.
                        handler.postDelayed(new Runnable(){
                            public void run() {
                                quitarTrained();
                            }
                        }, 3000);

                        // h is the very object held in the adapter's list, so updating it and its
                        // bar width, then notifying, redraws that row with the new value.
                        h.ef = ef;
                        h.pct = (int) (h.ef * 80f / 100f * scale);

                        adapter.notifyDataSetChanged();

                        // Subtracts the energy the server reports as spent. A missing value leaves
                        // the header unchanged. It is stored in the session, which the header reads.
                        cab_energia -= lastReceivedData.optInt("energia", 0);
                        Database.db.setVarSession("energia", "" + cab_energia);
                        actualizarCabecera(null);

                        lastReceivedData = null;

                        // At full fitness the training button is disabled, but only if the current
                        // layout contains a view with that id.
                        if (ef >= 100) {
                            TextView v = (TextView) findViewById(R.id.fich_bot_entrenar);
                            if (v != null) {
                                v.setOnClickListener(null);
                                v.setBackgroundResource(R.drawable.botsel_buttontrainer_off);
                            }
                        }
                    }
                }
            }
        })});
    }

    /**
     * Plays the zoom-out animation and hides the overlay only when the animation ends. The early
     * return and the GONE check make repeated calls harmless.
     */
    private void quitarTrained() {
        if (animacionEnCurso) return;

        if (llTrained.getVisibility() != View.GONE) {
            animacionEnCurso = true;

            // Detached first so a second tap during the animation cannot call in again.
            llTrained.setOnClickListener(null);

            Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.zoom_out_center);

            anim1.setAnimationListener(new Animation.AnimationListener(){
                public void onAnimationEnd(Animation animation) {
                    llTrained.setVisibility(View.GONE);
                    animacionEnCurso = false;
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationStart(Animation animation) {
                }
            });

            llTrained.getChildAt(0).startAnimation(anim1);
        }
    }

    /**
     * Flips one filter, swaps its icon between the on and off image, and rebuilds the list.
     */
    void procesarPulsacionIcono(int idx) {
        iconState[idx] = !iconState[idx];
        ivIconJug[idx].setImageResource(iconsJugad[idx][iconState[idx] ? 0 : 1]);

        populateList();
    }

    /**
     * Rebuilds the rows from scratch in a fixed order: goalkeepers, defenders, midfielders,
     * forwards. Keys that are missing or JSON null are skipped, as are positions whose filter is
     * off.
     */
    void populateList() {
        final String[] tipos = {"porteros", "defensas", "medios", "delanteros"};

        // The scroll values are read before clearing so the list can be put back at the same place
        // once it is refilled.
        int pos = lista.getFirstVisiblePosition();
        int posY = lista.getScrollY();

        adapter.clear();

        if (receivedData != null) {
            for (int i = 0; i < iconState.length; i++) {
                if (receivedData.isNull(tipos[i])) continue;

                JSONArray array = receivedData.optJSONArray(tipos[i]);
                if (iconState[i]) {
                    adapter.add(array, i);
                }
            }
        }

        lista.setSelectionFromTop(pos, posY);
        adapter.notifyDataSetChanged();
    }

    /**
     * Backs the ListView with a flat list of Holder rows plus a bitmap map handed to
     * setCaraCamiseta. Its shared click listener finds the row through the position tag that
     * getView puts on each cost button.
     */
    private class SeccionesAdapter extends BaseAdapter {
        ArrayList<Holder> list = new ArrayList<Holder>();
        Map<String, Bitmap> images = new HashMap<String, Bitmap>();
        View.OnClickListener ocl = new View.OnClickListener(){
            public void onClick(View v) {
                Holder h = getItem((Integer) v.getTag());
                // Compares session values only, with a requirement of 5 when none is stored.
                // Example: energy 4 against the default 5 opens EstasCansado rather than training.
                if (Database.db.getVarSessionInt("energia", 0) >= Database.db.getVarSessionInt("energia_ent_requiere", 5)) {
                    entrenaJugador(h);
                } else {
                    startActivity(new Intent(context, EstasCansado.class));
                }
            }
        };
        /**
         * Read once when the adapter is created and passed to setCaraCamiseta for every row.
         */
        String id_equipo = Database.db.getVarSession("config_equipo_master");

        public void clear() {
            list.clear();
        }

        public int getCount() {
            return list.size();
        }

        public Holder getItem(int pos) {
            return list.get(pos);
        }

        public long getItemId(int pos) {
            return list.get(pos).id_jugador;
        }

        /**
         * Linear search by player id; returns -1 when no row matches.
         */
        public int getPosById(int id) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id_jugador == id) return i;
            }

            return -1;
        }

        public void setEfById(int id, int ef) {
            for (int i = 0; i < list.size(); i++) {
                Holder h = list.get(i);

                if (h.id_jugador == id) {
                    h.ef = ef;
                    list.set(i, h);

                    notifyDataSetChanged();

                    break;
                }
            }
        }

        private class ViewHolder {
            TextView ient_nombre;
            TextView ient_equipo;
            ImageView ient_cara;
            ImageView ient_camis;
            ImageView ient_alineacion;
            ImageView ient_fisico;
            TextView ient_percent;
            TextView ient_coste;
            ImageView ient_posicion;
        }


        /**
         * Reuses a recycled row view when one is given, keeping its child views in a ViewHolder
         * tag so findViewById runs only when a row is inflated.
         */
        public View getView(int pos, View view, ViewGroup parent) {
            final Holder h = list.get(pos);
            ViewHolder vh;

            if (view == null) {
                LayoutInflater inflate = LayoutInflater.from(context);

                view = inflate.inflate(R.layout.item_entrenamiento, parent, false);

                vh = new ViewHolder();

                vh.ient_nombre = (TextView) view.findViewById(R.id.ient_nombre);
                vh.ient_equipo = (TextView) view.findViewById(R.id.ient_equipo);
                vh.ient_cara = (ImageView) view.findViewById(R.id.ient_cara);
                vh.ient_camis = (ImageView) view.findViewById(R.id.ient_camis);
                vh.ient_alineacion = (ImageView) view.findViewById(R.id.ient_alineacion);
                vh.ient_fisico = (ImageView) view.findViewById(R.id.ient_fisico);
                vh.ient_percent = (TextView) view.findViewById(R.id.ient_percent);
                vh.ient_coste = (TextView) view.findViewById(R.id.ient_coste);
                vh.ient_posicion = (ImageView) view.findViewById(R.id.ient_posicion);

                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }

            // The position tag and the listener are set again on every bind, because recycled
            // views carry another row's tag, and a full-fitness row removes the listener below.
            vh.ient_coste.setTag(pos);
            vh.ient_coste.setOnClickListener(ocl);

            vh.ient_nombre.setText(h.nombre);
            vh.ient_equipo.setText(h.equipo);

            setCaraCamiseta(images, vh.ient_cara, vh.ient_camis, h.posicion, h.id_jugador + "", id_equipo, h.id_equipo_real + "");

            // Cleared first so a recycled view does not keep the previous row's lineup badge; if
            // both flags are set, the bench image, set last, is the one shown.
            vh.ient_alineacion.setImageBitmap(null);
            if (h.titular) vh.ient_alineacion.setImageResource(R.drawable.lineuplineup);
            if (h.suplente) vh.ient_alineacion.setImageResource(R.drawable.lineupbench);

            vh.ient_posicion.setImageResource(imgEsquinas[h.posicion]);

            vh.ient_fisico.setLayoutParams(new RelativeLayout.LayoutParams(h.pct, ViewGroup.LayoutParams.MATCH_PARENT));
            vh.ient_percent.setText(h.ef + "%");

            vh.ient_coste.setText(h.energia_ent_requiere + "");

            // Players at 100% or more get a disabled button with no click handler; all others get
            // the normal background.
            if (h.ef >= 100) {
                vh.ient_coste.setOnClickListener(null);
                vh.ient_coste.setBackgroundResource(R.drawable.botsel_buttontrainer_off);
            } else {
                vh.ient_coste.setBackgroundResource(R.drawable.botsel_buttontrainer);
            }

            return view;
        }

        /**
         * Appends one Holder per element of the array. A null array adds nothing.
         */
        public void add(JSONArray l, int type) {
            if (l == null) return;

            try {
                for (int i = 0; i < l.length(); i++ ) {
                    // An element that is not a JSONObject throws; the catch below then stops the
                    // loop, and rows already added stay in the list.
                    JSONObject item = (JSONObject) l.get(i);

                    final Holder h = new Holder();

                    h.id_jugador = item.optInt("id_jugador");
                    h.id_equipo_real = item.optInt("id_equipo_real", 0);
                    h.nombre = item.optString("nombre");
                    h.equipo = item.optString("equipo_real");
                    h.posicion = item.optInt("posicion");

                    h.ef = item.optInt("ef");
                    h.limite_inf = item.optInt("limite_inf");
                    h.limite_sup = item.optInt("limite_sup");

                    h.smile = h.ef <= h.limite_inf ? R.drawable.smile_mal : h.ef >= h.limite_sup ? R.drawable.smile_bien : R.drawable.smile_mal;

                    h.suplente = item.optInt("suplente") == 1;
                    h.titular = item.optInt("titular") == 1;

                    h.energia_ent_requiere = item.optInt("energia_ent_requiere");

                    // Same bar-width formula entrenaJugador uses after training.
                    h.pct = (int) (h.ef * 80f / 100f * scale);

                    list.add(h);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the header and back-button labels with localized texts from the database.
     */
    private void actualizarTextosEntrenamiento() {
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
        ((TextView) findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));

        ((TextView) findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
    }

	protected void onStart() {
		super.onStart();

		// Sets up analytics before the session opens: sessions resumed within 30000 ms continue
		// the previous one, and uncaught exceptions are reported.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000);
        FlurryAgent.setCaptureUncaughtExceptions(true);

        // A failure to start the analytics session is printed and otherwise ignored, so the screen
        // still starts.
        try {
			FlurryAgent.onStartSession(getApplicationContext(), CommonActivity.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Ends the timed page event begun in onCreate, then closes the analytics session.
	 */
	protected void onStop() {
        FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);

		super.onStop();
	}
}
