/*
 * Shows a team sheet screen with six tabs: team data, squad, equipment, boosts, facilities map and
 * trophies. All of them are filled from the JSON object "datos" inside the inherited receivedData.
 * onCreate decides whether the sheet belongs to the session user (mySelf) and shows or hides tabs
 * to match. Then setActiveTab inflates the chosen tab's layout and actualizaTabContent fills it,
 * and every tab switch repeats that pair in that order. The data tab starts a countdown that a
 * one-second Timer, alive between onResume and onStop, writes into tvSueldoTime. Returning from
 * another activity fetches the sheet again and rebuilds the current tab.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.fmcore.plantillas.HomeFeatureLayout;
import com.valtavo.utils.Database;
import com.valtavo.utils.InstInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamFile extends CommonActivity{
    /**
     * Tab header views in display order. Index i here must stay aligned with rLayout[i],
     * bVisibleOthers[i] and case i of actualizaTabContent, because all four are read with the same
     * currentTab value.
     */
    private int [] rTab = {R.id.tfile_tab1, R.id.tfile_tab2, R.id.tfile_tab3, R.id.tfile_tab4, R.id.tfile_tab5, R.id.tfile_tab6};
    /**
     * Trophy season micro tab headers. The index is also the selection value handed to updateTabs
     * and matches the order of tabImg.
     */
    private final int[] tabs = new int[]{R.id.inc_teamfile_trofeos_tv_tab1, R.id.inc_teamfile_trofeos_tv_tab2};
    /**
     * Backgrounds for the micro tab bar. updateTabsImages uses entry 0 when microPos is 0 or below
     * and entry 1 otherwise.
     */
    private final int[] tabImg = new int[]{R.drawable.tab2_1, R.drawable.tab2_2};
    /**
     * Filled by iniciarFiltros from the ids in tabs, once the trophy layout has been inflated into
     * the tab area.
     */
    private TextView[] tvTab = new TextView[2];    

    /**
     * Selected micro tab. It starts at -1 so that the first updateTabs call never matches it and
     * always runs its whole body.
     */
    private int microPos = -1;

    /**
     * Season key looked up inside datos.trofeos. updateTabs sets it to "2011" or "2012", and every
     * filter click redraws the shelves for this key.
     */
    private String year = "2012";
    /***
     * 0: not visible
     * 1: visible only if mine
     * 2: visible only if NOT mine
     * 3: always visible
     */
    int[] bVisibleOthers = {3, 3, 1, 1, 2, 3};
    /**
     * Layout inflated for each tab by setActiveTab; equipment and squad share one layout. Read
     * with bVisibleOthers above, tabs 0, 1 and 5 always show, tabs 2 and 3 only on one's own
     * sheet, and tab 4 only on someone else's.
     */
    int[] rLayout = {R.layout.inc_teamfile_datos, R.layout.inc_teamfile_equipamiento, R.layout.inc_teamfile_equipamiento, R.layout.inc_teamfile_estimulos, R.layout.inc_teamfile_mapa, R.layout.inc_teamfile_trofeos};
    /**
     * Trophy filters in the order gold, silver, bronze. true means that medal is shown. The filter
     * buttons toggle them and iniciarFiltrosMini sets all three back to true.
     */
    private boolean[] filtros = new boolean[] { true, true, true };
    /**
     * Position icons indexed by a player's posicion. Entry 0 holds no drawable, so the usable
     * positions are 1 to 4.
     */
    private static final int [] rPosition = {0, R.drawable.gk01, R.drawable.df01, R.drawable.md01, R.drawable.fw01};
    /**
     * true when datos.id equals the session value user_rm. It decides tab visibility, whether the
     * "want more" list headers appear, and whether player stats and salaries are shown.
     */
    private boolean mySelf = true;
    /**
     * Team id taken from datos.juego. It is used in the shield and team image file names and in
     * the query sent when the sheet is fetched again.
     */
    private int equipo = 0;
    int currentTab = 0;
    /**
     * Flat pairs of (String.hashCode of an image name, drawable id) read by getImageFromName. Even
     * slots hold hashes and odd slots their drawables, so the length must stay even.
     */
    private int [] imagenes_names = {488446700,R.drawable.trophy01,489370221,R.drawable.trophy02,490293742,R.drawable.trophy03,491217263,R.drawable.trophy04,492140784,R.drawable.trophy05
            };

    /**
     * ListView of the current list tab. setActiveTab drops it because each tab change inflates a
     * new layout with a new ListView.
     */
    ListView lista = null;
    EquipacionAdapter eqAdapter = null;
    JugadoresAdapter jgAdapter = null;
    /**
     * Soft reference to the map ImageView. If it has been cleared when a later map render
     * finishes, the view is looked up again.
     */
    private SoftReference<ImageView> srIvMapa = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        currentLayout = R.layout.teamfile;
        currentHelpPage = "portada&ancla=plantilla";
        super.onCreate(savedInstanceState);
        FlurryAgent.onPageView();


        FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);

        actualizarTextosTeamFile();
        // Example: with datos.id 42 and session user_rm 42, mySelf is true. A missing id gives -1,
        // which matches only a user_rm of -1; a missing user_rm reads as 0.
        if (receivedData != null) {
            JSONObject datos = receivedData.optJSONObject("datos");
            if (datos != null) {
                equipo = datos.optInt("juego");
                mySelf = datos.optInt("id", -1) == Database.db.getVarSessionInt("user_rm", 0);
            }
        }

        // loVeo is set again on each pass by the switch. A visibility code outside 0 to 3 would
        // keep the previous tab's value.
        boolean loVeo = false;
        for (int i=0; i<rTab.length; i++) {
            View v = findViewById(rTab[i]);
            switch (bVisibleOthers[i]) {
            case 0:
                loVeo = false;
                break;
            case 1:
                loVeo = mySelf;
                break;
            case 2:
                loVeo = !mySelf ? true : false;
                break;
            case 3:
                loVeo = true;
                break;
            }
            if (loVeo) {
                v.setVisibility(View.VISIBLE);
                // Visible tabs carry their own index as a tag so that ocl_tab knows which tab to
                // open. Hidden tabs also lose their click listener.
                v.setTag(Integer.valueOf(i));
                v.setOnClickListener(ocl_tab);
            }else {
                v.setVisibility(View.GONE);
                v.setOnClickListener(null);
            }
        }
        // Always opens on the data tab, which every visibility case shows.
        currentTab = 0;
        setActiveTab();
        actualizaTabContent();
    }

    View.OnClickListener ocl_tab = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks on the tab already active do nothing. Otherwise setDisableTab has to run
            // before currentTab changes, because it uses currentTab to find the old header.
            int id = (Integer) v.getTag();
            if (id != currentTab){
                setDisableTab();
                currentTab = id;
                setActiveTab();
                actualizaTabContent();
            }
        }
    };

    /**
     * The "want more" header rows open the matching shop screens. They exist only on one's own
     * sheet, since the populate methods add them only when mySelf is true.
     */
    private View.OnClickListener jg_ocl_quieromas = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            startActivityMasFichajes(null);
        }  };
    private View.OnClickListener eq_ocl_quieromas = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            startActivityMasEquipamiento(null);
        }
    };
    View.OnClickListener ocl_masEstimulos = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            startActivityMasEstimulos(null);
        }
    };

    @Override
    protected void onResume() {
        // Creates the countdown timer only if none is running. It fires at once and then every
        // 1000 ms. onStop cancels the timer and sets it to null, so each onResume builds a fresh
        // one; a cancelled java.util.Timer cannot take new tasks.
        if (sueldoTimer == null) {
            sueldoTimer = new java.util.Timer();
            sueldoTimerTask = new SueldoTimerTask();
            sueldoTimer.scheduleAtFixedRate(sueldoTimerTask, 0, 1000);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Ends the timed event opened by logEvent(..., true) in onCreate and the session started
        // in onStart.
        FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
        FlurryAgent.onEndSession(this);

        // Cancels the task and the timer, purges it and clears the reference, so that onResume's
        // null check will create new ones.
        if (sueldoTimer != null) {
            sueldoTimerTask.cancel();
            sueldoTimer.cancel();
            sueldoTimer.purge();
            sueldoTimer = null;
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Session settings are applied before onStartSession. A failure while starting the session
        // is only printed, so the screen still opens.
        FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
        FlurryAgent.setContinueSessionMillis(30 * 1000);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        try {
            FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans imagenes_names in steps of two, comparing name.hashCode() with each even entry. It
     * returns the drawable that follows the first match, or 0 when no hash matches. Two names with
     * the same hash code would resolve to the same drawable.
     */
    private int getImageFromName(String name) {
        int hash = name.hashCode();
        int iNum = imagenes_names.length, result = 0;
        for (int index=0; index<iNum; index+=2) {
            if (hash == imagenes_names[index]) {
                result = imagenes_names[index+1];
                break;
            }
        }
        return result;
    }

    private void actualizaTabContent()
    {
    	// Dispatches on currentTab to the filler of the layout that setActiveTab just inflated.
    	// The trophy tab first resets its filters and micro tabs, then draws season "2012".
    	CommonActivity.myLog("ERIC", "TeamFile.java: currentTab=" + currentTab);
    	
        switch (currentTab) {
        case 0:
            actualizaDatosEquipo();
            break;
        case 1:
            actualizaJugadores();
            break;
        case 2:
            actualizaEquipamiento();
            break;
        case 3:
            actualizaEstimulos();
            break;
        case 4:
            actualizaMapa();
            break;
        case 5:
            iniciarFiltros(); 
            actualizaTrofeos2012("2012");
            break;
        }
    }


    /**
     * Fills the data tab from datos and closes the activity when datos is missing. Match counts
     * (ret_*) are shown as given, the three rates get a "%" suffix, and budget and weekly salary
     * go through formatearDinero as ints.
     */
    private void actualizaDatosEquipo() {
        actualizarTextosTeamFileItemDatos();
        JSONObject datos = receivedData.optJSONObject("datos");
        if (datos == null) {
            finish();
        }else {
            ((TextView)findViewById(R.id.tfile_playername)).setText(datos.optString("nombre"));
            ((TextView)findViewById(R.id.tfile_playerlevel)).setText(Database.db.getTextoDB("comun", "nivel") + ": " + datos.optString("nivel"));
            ((TextView)findViewById(R.id.tfile_winnum)).setText(datos.optString("ret_ganados"));
            ((TextView)findViewById(R.id.tfile_losenum)).setText(datos.optString("ret_perdidos"));
            ((TextView)findViewById(R.id.tfile_drwnum)).setText(datos.optString("ret_empatados"));
            ((TextView)findViewById(R.id.tfile_winpct)).setText(datos.optString("ganados") + "%");
            ((TextView)findViewById(R.id.tfile_losepct)).setText(datos.optString("perdidos") + "%");
            ((TextView)findViewById(R.id.tfile_drwpct)).setText(datos.optString("empatados") + "%");
            ((TextView)findViewById(R.id.tfile_budget)).setText(formatearDinero(datos.optInt("presupuesto")));
            ((TextView)findViewById(R.id.tfile_attack_1)).setText(datos.optString("ataque"));
            ((TextView)findViewById(R.id.tfile_attack_2)).setText(datos.optString("vg_ataque"));
            ((TextView)findViewById(R.id.tfile_defense_1)).setText(datos.optString("defensa"));
            ((TextView)findViewById(R.id.tfile_defense_2)).setText(datos.optString("vg_defensa"));
            ((TextView)findViewById(R.id.tfile_sueldo)).setText(formatearDinero(datos.optInt("sueldo_semanal")));
            // The shield and team images are loaded from the CDN path only when equipo differs
            // from the configured master team. For the master team the layout's own images stay.
            if (equipo != Database.db.getVarSessionInt("config_equipo_master", 0)) {
                setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + "shield_" + equipo + ".png", "shield_" + equipo + ".png", new String[1], (ImageView) findViewById(R.id.tfile_teamshield));
                setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + "playerteam_" + equipo + ".png", "playerteam_" + equipo + ".png", new String[1], (ImageView) findViewById(R.id.tfile_playerteam));
            }

            // Hands the countdown to SueldoTimerTask: sueldoTime holds the seconds left as sent in
            // "contador", and sessionTs holds the session timestamp. Assigning tvSueldoTime is
            // what lets the timer write, and the text stays empty until the next tick.
            sueldoTime = datos.optLong("contador");
            sessionTs = Database.db.getVarSessionLong("session_ts", 0);
            tvSueldoTime = ((TextView)findViewById(R.id.tfile_timer));
            tvSueldoTime.setText("");
        }
    }


    private void actualizaJugadores() {
        populateListJugadores();
    }
    /**
     * Rebuilds the squad list. It reuses or creates the adapter, adds a header only when mySelf,
     * attaches the adapter and scrolls to the top, then loads datos.plantilla. setActiveTab drops
     * lista and both adapters on every tab change, so in practice each visit gets a new ListView
     * and a new adapter.
     */
    void populateListJugadores() {

        if (jgAdapter == null)jgAdapter = new JugadoresAdapter();
        else {jgAdapter.clear(); jgAdapter.clearCache(); }

        if (lista == null) lista = (ListView)findViewById(R.id.lista);
        if (mySelf) {
            // INJECT MANUALLY SPECIAL VIEW
            LayoutInflater inflate = LayoutInflater.from(context);
            View view = inflate.inflate(R.layout.item_teamfile_quieromas, null);
            actualizarTextosTeamFileItemQuieroMas(view);
            view.setOnClickListener(jg_ocl_quieromas);
            // INITIALIZE POPULATING LIST
            lista.setAdapter(null);
            lista.addHeaderView(view);
        }
        lista.setAdapter(jgAdapter);
        lista.setSelectionFromTop(0, 0);
        if (receivedData != null){
            JSONObject datos = receivedData.optJSONObject("datos");
            // A missing datos returns before notifyDataSetChanged, which leaves the list empty
            // apart from any header.
            if (datos == null) return;
            JSONArray items = datos.optJSONArray("plantilla");
            if (items != null) jgAdapter.add(items);
        }
        jgAdapter.notifyDataSetChanged();
    }


    private void actualizaEquipamiento() {
        populateListEquipamientos();
    }
    /**
     * Same flow as populateListJugadores, with the shop header and the items of datos.VG.
     */
    void populateListEquipamientos() {

        if (eqAdapter == null)eqAdapter = new EquipacionAdapter();
        else {eqAdapter.clear(); eqAdapter.clearCache(); }

        if (lista == null) lista = (ListView)findViewById(R.id.lista);
        if (mySelf) {
            // INJECT MANUALLY SPECIAL VIEW
            LayoutInflater inflate = LayoutInflater.from(context);
            View view = inflate.inflate(R.layout.item_teamfile_quieromas_tienda, null);
            actualizarTextosTeamfileItemQuieroMasTienda(view);
            view.setOnClickListener(eq_ocl_quieromas);
            // INITIALIZE POPULATING LIST
            lista.setAdapter(null);
            lista.addHeaderView(view);
        }
        lista.setAdapter(eqAdapter);
        lista.setSelectionFromTop(0, 0);
        if (receivedData != null){
            JSONObject datos = receivedData.optJSONObject("datos");
            if (datos == null) return;
            JSONArray items = datos.optJSONArray("VG");
            if (items != null) eqAdapter.add(items);
        }
        eqAdapter.notifyDataSetChanged();
    }


    /**
     * Shows how many matches the boosts last. For example, manten_ef 3 gives the dura_estimulos
     * text, " 3 ", then the partidos text, while 0 or a missing value shows sin_estimulos. Missing
     * datos closes the activity.
     */
    private void actualizaEstimulos() {
        actualizarTextosTeamFileItemEstimulos();
        JSONObject datos = receivedData.optJSONObject("datos");
        if (datos == null) {
            finish();
        }else {
            int estimulos = datos.optInt("manten_ef");
            ((TextView)findViewById(R.id.tfile_est_text)).setText(estimulos > 0 ?
                    Database.db.getTextoDB("comun", "dura_estimulos") + " " + estimulos + " " + Database.db.getTextoDB("comun", "partidos") :
                        Database.db.getTextoDB("comun", "sin_estimulos"));
            findViewById(R.id.tfile_est_boton).setOnClickListener(ocl_masEstimulos);
        }
    }

    /**
     * Builds the facilities map. Each entry of datos.instalaciones, itself a JSON array, becomes
     * an InstInfo with its index. A background task then downloads the missing images into the
     * disk cache and composes them over map01 on the UI thread. An "error" object is only logged,
     * and rendering still goes ahead when datos is present. llTransicion is shown before the task
     * starts and closeTransicion hides it when drawing ends.
     */
    private void actualizaMapa() {
        if (receivedData != null) {
            JSONObject datos = receivedData.optJSONObject("error");
            if (datos != null) {
                myLog("andres", "ERROR AL LEER LAS INSTALACIONES");
            }
            datos = receivedData.optJSONObject("datos");
            if (datos != null) {
                JSONArray array = datos.optJSONArray("instalaciones");
                if (array != null) {
                	llTransicion.setVisibility(View.VISIBLE);
                    // instal is final so the local task class can read it from both of its thread
                    // methods.
                    final InstInfo[] instal = new InstInfo[array.length()];
                    for (int i=0; i<instal.length; i++) {
                        myLog("andres", array.optJSONArray(i).toString());
                        instal[i] = new InstInfo(i, array.optJSONArray(i));
                    }
                    /**
                     * Downloads the missing installation images to the cache and
                     * then composes them over the base map.
                     */
                    class DescargarYMostrarAsync extends AsyncTask<Void, Void, Void> {

                        private String[][] urls;
                        private String rutaInterna;

                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            // Each urls row holds the remote URL at [0] and the cache file name at
                            // [1]. A file already in the cache is not downloaded again, so one
                            // download serves later visits.
                            urls = InstInfo.getUrls(context, instal, equipo);
                            rutaInterna= dcache.getCachePath();
                            File f;
                            for (int i = 0; i < urls.length; i++) {

                                myLog("ERIC","url: " + urls[i][0]);

                                f = new File(rutaInterna + urls[i][1]);
                                if (!f.exists()) {

                                    URL url;
                                    try {
                                        url = new URL(urls[i][0]);
                                        InputStream input = url.openStream();
                                        OutputStream output = new FileOutputStream(rutaInterna + urls[i][1]);
                                        try {
                                            // Copies in 2048-byte chunks until read returns -1; a
                                            // read of 0 just loops again. The output is closed in
                                            // finally even when writing fails.
                                            byte[] buffer = new byte[2048];
                                            int bytesRead = 0;
                                            while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
                                                output.write(buffer, 0, bytesRead);
                                            }
                                        } finally {
                                            output.close();
                                        }
                                        input.close();
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // A partly written file is deleted on IOException so the
                                        // next visit downloads it again instead of finding a
                                        // broken cached copy. A malformed URL is only printed.
                                        f.delete();
                                    }
                                } else {
                                    myLog("ERIC", "EXISTE LA IMAGEN ");
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            Resources res = context.getResources();
                            
                            // Decodes only the bounds of map01 to size the canvas, then draws the
                            // full map as the base. The canvas bitmap is RGB_565, so the result
                            // has no alpha channel.
                            BitmapFactory.Options bmpOpt = new BitmapFactory.Options();
                            bmpOpt.inJustDecodeBounds = true;
                            BitmapFactory.decodeResource(res, R.drawable.map01,bmpOpt);
                            Bitmap base =  Bitmap.createBitmap(bmpOpt.outWidth, bmpOpt.outHeight, Bitmap.Config.RGB_565);
                            Canvas canvas = new Canvas(base);
                            canvas.drawBitmap(BitmapFactory.decodeResource(res, R.drawable.map01), 0, 0, null);
                            int i=0;    
                            Bitmap[] bmList=null;
                            // Layers are drawn in two batches of eight. Batch j decodes urls rows
                            // 8j to 8j+7 into bmList, then i is set back to 8j so the drawing pass
                            // walks the same indices. For example, j=1 decodes rows 8 to 15, i
                            // returns to 8, and rows 8 to 15 are drawn. urls therefore needs at
                            // least 16 rows, and each layer is drawn at 0,0 across the whole
                            // canvas.
                            for (int j=0;j<2;++j) {
                                bmList = new Bitmap[8];
                                for (int k=0;k<8;++k){
                                        myLog("TeamFile: ",rutaInterna+urls[i][1]);
                                        bmList[k] = BitmapFactory.decodeFile(rutaInterna + urls[i][1]);
                                        i++;
                                }
                                i = j == 0 ? 0:8;
                                for (int h=0; h<8; ++h){
                                    try {
                                        // Locked installations (except plot_1) are drawn desaturated
                                        if(instal[InstInfo.ordenarIndexInst(i)].isLocked && 
                                                !instal[InstInfo.ordenarIndexInst(i)].img_path.equals("plot_1")) {
                                            Paint paint = new Paint();
                                            ColorMatrix cm = new ColorMatrix();
                                            cm.setSaturation(0.0f);
                                            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
                                            paint.setColorFilter(f);
                                            canvas.drawBitmap(bmList[h], 0, 0, paint);
                                        } else {
                                            canvas.drawBitmap(bmList[h], 0, 0, null);
                                        } 
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    i++;
                                }
                            }
	                    	
	                    	// If the ImageView can no longer be found, the composed bitmap is
	                    	// dropped, but the transition is still closed.
	                    	if (srIvMapa == null || srIvMapa.get() == null)
	                    		srIvMapa = new SoftReference<ImageView>((ImageView) findViewById(R.id.tfile_map));
	                    	ImageView ivMapa = srIvMapa.get();
	                    	if (ivMapa != null) ivMapa.setImageBitmap(base);
	                    	closeTransicion();
                        }
                    }
                    new DescargarYMostrarAsync().execute();
                }
            }
        }
    }


    private void actualizaTrofeos() {
    	myLog("ERIC", "TeamFile.java: Llamado a actualizaTrofeos()");
    	
        if (receivedData == null)
        {
        	myLog("ERIC", "TeamFile.java: receivedData == null");
        	return;
        }

        JSONObject datos = receivedData.optJSONObject("datos");
        
        if (datos == null){
        	
        	myLog("ERIC", "TeamFile.java: datos == null");
        	return;
        }

        JSONObject anyos = datos.optJSONObject("trofeos");
        
        if (anyos != null) {
            LayoutInflater inflate = LayoutInflater.from(context);
            HomeFeatureLayout scroll = (HomeFeatureLayout)findViewById(R.id.tfile_trofeos);

            Vector<String> v = new Vector<String>(anyos.length());
            Iterator<String> it = anyos.keys();
            while(it.hasNext()){
                v.add(it.next());
            }
            Collections.sort(v);

            for (int i=0;i<v.size();i++){
                String anyoName = v.get(i);
                JSONObject anyo = anyos.optJSONObject(anyoName);
                JSONArray premios = anyo.optJSONArray("oro");
                if (premios != null) {
                	for (int j=0; j<premios.length(); j++) {
                	    JSONObject item = premios.optJSONObject(j);
                	    View view = inflate.inflate(R.layout.item_teamfile_trofeo, scroll, false);
                	    ((TextView)view.findViewById(R.id.itf_tr_temporada)).setText(Database.db.getTextoDB("ficha_equipo", "temporada") + " " + anyoName);
                	    ((ImageView)view.findViewById(R.id.itf_tr_copa)).setImageResource(getImageFromName(item.optString("imagen")));
                	    ((TextView)view.findViewById(R.id.itf_tr_nombre)).setText(item.optString("nombre"));
                	    scroll.addView(view);
                	}
                }
            }
        }
    }

    /**
     * Puts back the idle background on the header of currentTab, so it must run before currentTab
     * changes.
     */
    private void setDisableTab(){
        ((TextView)findViewById(rTab[currentTab])).setBackgroundResource(R.drawable.botsel_gradienttab);
    }

    /**
     * Replaces the contents of tab_content with the new tab's layout and marks its header as
     * active. It runs before actualizaTabContent, whose lookups depend on the freshly inflated
     * views.
     */
    private void setActiveTab(){
        LinearLayout tab = (LinearLayout)findViewById(R.id.tab_content);
        tab.removeAllViews();
        ((TextView)findViewById(rTab[currentTab])).setBackgroundResource(R.drawable.botsel_gradienttab_on);
        if (rLayout[currentTab] != 0) {
            LayoutInflater inflate = LayoutInflater.from(context);
            View view = inflate.inflate(rLayout[currentTab], tab, false);
            tab.addView(view);
        }

        // Clears tvSueldoTime so the timer stops writing to a removed view. It also drops the list
        // and both adapters so the list tabs rebuild against the new ListView.
        tvSueldoTime = null;

        if (lista != null) { lista.setAdapter(null); lista=null; }
        if (eqAdapter != null) { eqAdapter.clear(); eqAdapter.clearCache(); eqAdapter=null; }
        if (jgAdapter != null) { jgAdapter.clear(); jgAdapter.clearCache(); jgAdapter=null; }
    }

    /**
     * The team sheet is fetched again whatever the request or result code, then the current tab is
     * rebuilt. Another team's sheet is asked for by its id and game, as its opener did.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	myLog("ERIC", "TeamFile.java: Recibimos propuesta tras estar en tienda.");
    	ConnectToServerAsyncTask homeFetcher = new ConnectToServerAsyncTask();
    	// For one's own sheet no query is sent. For another user's sheet the query carries their
    	// id and game, for example "id_usuario_ficha=42&juego_rival=7".
    	JSONObject datosFicha = receivedData == null ? null : receivedData.optJSONObject("datos");
    	
    	homeFetcher.execute(new Connect_Holder[] { 
    			new Connect_Holder("ficha_equipo_android.php", 
    					mySelf || datosFicha == null ? null : "id_usuario_ficha=" + datosFicha.optInt("id") + "&juego_rival=" + equipo, 
    					Connect_Holder.MODE_NORMAL, null, true, 
    					new Runnable() {
				        @Override
				        public void run() {             	
				        	// Runs as the Runnable given to the fetch. It reads equipo and mySelf
				        	// again as onCreate does, then rebuilds the current tab. Tab
				        	// visibility set in onCreate is left as it was.
				        	actualizarDatos(receivedData);
				        	
				        	if (receivedData != null){
					            JSONObject datos = receivedData.optJSONObject("datos");
					            if (datos != null) {
					                equipo = datos.optInt("juego");
					                mySelf = datos.optInt("id", -1) == Database.db.getVarSessionInt("user_rm", 0);
					            }
					        }
				        	
				        	setActiveTab();
				            actualizaTabContent();
				            closeTransicion();
				        	
				        	myLog("ERIC", "TeamFile.java: Se supone que hemos actualizado");	    			
				        }
    			})
    	});

    	super.onActivityResult(requestCode, resultCode, data);
    	
    }

    /**
     * Every label comes from Database.getTextoDB by section and key. This one fills the six tab
     * headers, the top bar captions and the back button.
     */
    private void actualizarTextosTeamFile(){
        ((TextView) findViewById(R.id.tfile_tab1)).setText(Database.db.getTextoDB("ficha_equipo", "datos_eq"));
        ((TextView) findViewById(R.id.tfile_tab2)).setText(Database.db.getTextoDB("ficha_equipo", "jug_planti"));
        ((TextView) findViewById(R.id.tfile_tab3)).setText(Database.db.getTextoDB("comun", "equipamiento"));
        ((TextView) findViewById(R.id.tfile_tab4)).setText(Database.db.getTextoDB("comun", "estimulos"));
        ((TextView) findViewById(R.id.tfile_tab5)).setText(Database.db.getTextoDB("ficha_equipo", "mapa_inst"));
        ((TextView) findViewById(R.id.tfile_tab6)).setText(Database.db.getTextoDB("ficha_equipo", "trofeos"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
        ((TextView) findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));

        ((TextView) findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
    }

    private void actualizarTextosTeamFileItemQuieroMas(View view){
        ((TextView) view.findViewById(R.id.ifee_nombre)).setText(Database.db.getTextoDB("ficha_equipo", "contratar_nuevo"));
    }

    private void actualizarTextosTeamfileItemQuieroMasTienda(View view){
        ((TextView) view.findViewById(R.id.ifee_nombre)).setText(Database.db.getTextoDB("ficha_equipo", "adquirir_new_equipa"));
    }

    /**
     * Called by EquipacionAdapter only when it inflates a new row, since recycled rows already
     * carry these labels.
     */
    private void actualizarTextosTeamFileItemEquipamiento(View view){
        ((TextView) view.findViewById(R.id.item_teamfile_equipamiento_comun_ataque)).setText(Database.db.getTextoDB("comun", "ataque"));
        ((TextView) view.findViewById(R.id.item_teamfile_equipamiento_comun_defensa)).setText(Database.db.getTextoDB("comun", "defensa"));
        ((TextView) view.findViewById(R.id.item_teamfile_equipamiento_comun_afecta_a)).setText(Database.db.getTextoDB("comun", "afecta_a"));
    }

    private void actualizarTextosTeamFileItemEstimulos(){
        ((TextView) findViewById(R.id.tfile_est_text)).setText(Database.db.getTextoDB("comun", "sin_estimulos"));
        ((TextView) findViewById(R.id.tfile_est_boton)).setText(Database.db.getTextoDB("comun", "comprar_mas"));
    }

    private void actualizarTextosTeamFileItemDatos(){
        ((TextView) findViewById(R.id.inc_teamfile_datos_comun_presupuesto)).setText(Database.db.getTextoDB("comun", "presupuesto"));
        ((TextView) findViewById(R.id.inc_teamfile_datos_comun_ataque)).setText(Database.db.getTextoDB("comun", "ataque"));
        ((TextView) findViewById(R.id.inc_teamfile_datos_comun_defensa)).setText(Database.db.getTextoDB("comun", "defensa"));
        ((TextView) findViewById(R.id.inc_teamfile_datos_ficha_equipo_sueldo_sem)).setText(Database.db.getTextoDB("ficha_equipo", "sueldo_sem"));
    }

    /**
     * Lays out one season's trophies on shelves of three. The total n from contarTrofeos2012 gives
     * ceil(n/3) shelves. Each slot takes the next gold while the gold filter is on and gold
     * remains, else the next silver, else the next bronze, so gold always comes first.
     * Filtered-out trophies still count toward n, so turning a filter off leaves invisible slots
     * instead of fewer shelves. Missing data returns without touching the view.
     */
    private void actualizaTrofeos2012(final String anyo) {
        // Recuperamos los trofeos.
    	if(receivedData == null || receivedData.optJSONObject("datos") == null
    		|| receivedData.optJSONObject("datos").optJSONObject("trofeos") == null) {
    		return;
    	}
    	JSONObject t2012 = receivedData.optJSONObject("datos").optJSONObject("trofeos").optJSONObject(anyo);
    	if(t2012 == null){
    		return;
    	}
    	LinearLayout parent = (LinearLayout)findViewById(R.id.inc_teamfile_trofeos_trofeos);

    	// Cleared first so each call replaces the shelves drawn before, for example after a filter
    	// click.
    	parent.removeAllViews();

    	LayoutInflater inflate = LayoutInflater.from(this);
    	View v = inflate.inflate(R.layout.item_trofeo_leja, parent, false);
    	int numTrofeos = contarTrofeos2012(t2012);
    	// Example: 7 trophies make ceil(7/3.0) = 3 shelves. The first two take 3 each, bringing
    	// numTrofeos down to 1, so the last shelf gets one slot.
    	int numLejas = (int) Math.ceil((double)numTrofeos/(double)3);

    	int ptrTrofeoOro=0;
    	int ptrTrofeoPlata=0;
    	int ptrTrofeoBronce=0;

    	// Ahora cargamos en cada leja los trofeos.
    	for(int i = 0; i < numLejas; i++) {
    		LinearLayout trofeoP;
    		View trofeoV;
    		// Every shelf but the last fills all three slots. The last fills only the numTrofeos
    		// still remaining.
    		if(i < numLejas - 1) {
    			for(int j = 0; j < 3; j++) {
    				// SACAMOS LOS TROFEOS ORDENADOS POR LOS TROFEOS DE ALTA PRIORIDAD
    				trofeoP = (LinearLayout)
    						((LinearLayout) v.findViewById(R.id.item_trofeo_leja_ll)).getChildAt((j)%3);
    				trofeoV = inflate.inflate(R.layout.item_trofeo_single, trofeoP, false);
    				JSONObject trofeo = null;
    				if (filtros[0] && t2012.optJSONArray("oro") != null
    						&& t2012.optJSONArray("oro").optJSONObject(ptrTrofeoOro) != null){
    					trofeo = t2012.optJSONArray("oro").optJSONObject(ptrTrofeoOro);
    					ptrTrofeoOro++;
    				} else if (filtros[1] && t2012.optJSONArray("plata") != null
    						&& t2012.optJSONArray("plata").optJSONObject(ptrTrofeoPlata) != null){
    					trofeo = t2012.optJSONArray("plata").optJSONObject(ptrTrofeoPlata);
    					ptrTrofeoPlata++;
    				} else if (filtros[2] && t2012.optJSONArray("bronce") != null
    						&& t2012.optJSONArray("bronce").optJSONObject(ptrTrofeoBronce) != null){
    					trofeo = t2012.optJSONArray("bronce").optJSONObject(ptrTrofeoBronce);
    					ptrTrofeoBronce++;
    				}
    				if(trofeo != null){
    					((TextView)trofeoV.findViewById(R.id.item_trofeo_single_nombre_trofeo)).setText(trofeo.optString("nombre"));
    					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+trofeo.optString("imagen"),trofeo.optString("imagen"), "", trofeoV.findViewById(R.id.item_trofeo_single_copa), true, 1);
    					((TextView)trofeoV.findViewById(R.id.item_trofeo_single_numeros)).setText(trofeo.optString("cantidad"));
    					trofeoP.setVisibility(View.VISIBLE);
    				} else {
    					trofeoP.setVisibility(View.INVISIBLE);
    				}

    				trofeoP.addView(trofeoV);
    				// Counting down here is what leaves the remainder for the last shelf.
    				numTrofeos--;
    			}
    		} else {
    			for(int j = 0; j < numTrofeos; j++) {
    				// SACAMOS LOS TROFEOS ORDENADOS POR LOS TROFEOS DE ALTA PRIORIDAD

    				trofeoP = (LinearLayout)
    						((LinearLayout) v.findViewById(R.id.item_trofeo_leja_ll)).getChildAt((j)%3);
    				trofeoV = inflate.inflate(R.layout.item_trofeo_single, trofeoP, false);
    				JSONObject trofeo = null;
    				if (filtros[0] && t2012.optJSONArray("oro") != null
    						&& t2012.optJSONArray("oro").optJSONObject(ptrTrofeoOro) != null){
    					trofeo = t2012.optJSONArray("oro").optJSONObject(ptrTrofeoOro);
    					ptrTrofeoOro++;
    				} else if (filtros[1] && t2012.optJSONArray("plata") != null
    						&& t2012.optJSONArray("plata").optJSONObject(ptrTrofeoPlata) != null){
    					trofeo = t2012.optJSONArray("plata").optJSONObject(ptrTrofeoPlata);
    					ptrTrofeoPlata++;
    				} else if (filtros[2] && t2012.optJSONArray("bronce") != null
    						&& t2012.optJSONArray("bronce").optJSONObject(ptrTrofeoBronce) != null){
    					trofeo = t2012.optJSONArray("bronce").optJSONObject(ptrTrofeoBronce);
    					ptrTrofeoBronce++;
    				}
    				if(trofeo != null){
    					((TextView)trofeoV.findViewById(R.id.item_trofeo_single_nombre_trofeo)).setText(trofeo.optString("nombre"));
    					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+trofeo.optString("imagen"),trofeo.optString("imagen"), "", trofeoV.findViewById(R.id.item_trofeo_single_copa), true, 1);
    					((TextView)trofeoV.findViewById(R.id.item_trofeo_single_numeros)).setText(trofeo.optString("cantidad"));
    					trofeoP.setVisibility(View.VISIBLE);
    				} else {
    					trofeoP.setVisibility(View.INVISIBLE);
    				}

    				trofeoP.addView(trofeoV);
    			}
    		}   
    		parent.addView(v);
    		// A new shelf view is inflated for each shelf because a view can have only one parent.
    		v = inflate.inflate(R.layout.item_trofeo_leja, parent, false);
    	}
    }
    
    /**
     * Turns all filters on, then wires each medal button to flip its flag, swap its icon, redraw
     * the season held in year and animate the shelves. Finally it binds the micro tabs and selects
     * tab 1.
     */
    private void iniciarFiltros() {
    	
    	iniciarFiltrosMini();
    	
        findViewById(R.id.inc_teamfile_trofeos_filtro_oro).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                filtros[0] = !filtros[0];
                ((ImageView)findViewById(R.id.inc_teamfile_trofeos_iv_oro)).setImageResource(filtros[0] ? R.drawable.trofeo_oro_on : R.drawable.trofeo_oro_off);
                actualizaTrofeos2012(year);
                animarCapaTrofeos();
            }

        });
        findViewById(R.id.inc_teamfile_trofeos_filtro_plata).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                filtros[1] = !filtros[1];
                ((ImageView)findViewById(R.id.inc_teamfile_trofeos_iv_plata)).setImageResource(filtros[1] ? R.drawable.trofeo_plata_on : R.drawable.trofeo_plata_off);
                actualizaTrofeos2012(year);
                animarCapaTrofeos();
            }

        });
        findViewById(R.id.inc_teamfile_trofeos_filtro_bronce).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                filtros[2] = !filtros[2];
                ((ImageView)findViewById(R.id.inc_teamfile_trofeos_iv_bronce)).setImageResource(filtros[2] ? R.drawable.trofeo_bronce_on : R.drawable.trofeo_bronce_off);
                actualizaTrofeos2012(year);
                animarCapaTrofeos();
            }

        });
        // The trophy layout must already be inflated, since these views are found in it.
        for (int i = 0; i < tvTab.length; i++) {
            tvTab[i] = (TextView) findViewById(tabs[i]);
            tvTab[i].setOnClickListener(oclUpdateMicroTabs);
        }
        updateTabs(1);
        actualizarTextosTeamItemTrofeos();
    }
    
    /**
     * Runs both on entering the trophy tab and on every season switch, so changing season always
     * turns every filter back on.
     */
    private void iniciarFiltrosMini() {
    	
    	((ImageView)findViewById(R.id.inc_teamfile_trofeos_iv_oro)).setImageResource(R.drawable.trofeo_oro_on);
    	((ImageView)findViewById(R.id.inc_teamfile_trofeos_iv_plata)).setImageResource(R.drawable.trofeo_plata_on);
    	((ImageView)findViewById(R.id.inc_teamfile_trofeos_iv_bronce)).setImageResource(R.drawable.trofeo_bronce_on);
    	
        for(int i=0; i<filtros.length; i++)
        	filtros[i] = true;
    }
    
    private void actualizarTextosTeamItemTrofeos() {
        ((TextView) findViewById(R.id.inc_teamfile_trofeos_tv_tab1)).setText("2010-11");
        ((TextView) findViewById(R.id.inc_teamfile_trofeos_tv_tab2)).setText("2011-12");
    }
    

    /**
     * A missing medal array counts as zero. For example, 2 gold, no silver and 3 bronze give 5.
     */
    private int contarTrofeos2012(JSONObject t){
        int total = 0;
        if(t.optJSONArray("oro") != null) {
            total += t.optJSONArray("oro").length();
        }
        if(t.optJSONArray("plata") != null) {
            total += t.optJSONArray("plata").length();
        }
        if(t.optJSONArray("bronce") != null) {
            total += t.optJSONArray("bronce").length();
        }
        return total;
    }
       

    // MICROTABS
    private View.OnClickListener oclUpdateMicroTabs = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked micro tab's tag must hold its index as text. It is parsed, passed to
            // updateTabs, and the shelves then fade in.
            int idx = Integer.parseInt(v.getTag().toString());
            updateTabs(idx);
            animarMicroTabs();
        }
    };

    /**
     * Does nothing when sel is already selected. Tab 0 sets season "2011" and leaves view
     * visibility as it is. Tab 1 shows the scroll and cup views, hides inc_teamfile_trofeos_ll and
     * sets "2012". Filters are reset before the redraw.
     */
    private void updateTabs(int sel) {
        if (microPos != sel) {
            microPos = sel;
            updateTabsImages();
            iniciarFiltrosMini();
            if (sel == 0) {
                year = "2011";
            } else {
                ((ScrollView)findViewById(R.id.inc_teamfile_trofeos_scroll)).setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(R.id.inc_teamfile_trofeos_ll)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.inc_teamfile_trofeos_copas)).setVisibility(View.VISIBLE);
                year = "2012";
            }
            actualizaTrofeos2012(year);
        }
    }

    private void updateTabsImages() {
        int i = microPos <= 0 ? 0 : 1;
        ((LinearLayout)findViewById(R.id.inc_teamfile_trofeos_tabs)).setBackgroundResource(tabImg[i]);
    }
    private void animarCapaTrofeos() {
        // setAnimation attaches the zoom to the shelf container; it plays when the view is next
        // drawn.
        Animation anim1;
        anim1 = AnimationUtils.loadAnimation(this, R.anim.zoom_in_center);
        findViewById(R.id.inc_teamfile_trofeos_trofeos).setAnimation(anim1);
    }
    private void animarMicroTabs() {
        // Same as animarCapaTrofeos, with a fade used for season switches.
        Animation anim1;
        anim1 = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        findViewById(R.id.inc_teamfile_trofeos_trofeos).setAnimation(anim1);
    }

    /**
     * Squad list adapter over Holder rows built from datos.plantilla. images is passed to
     * setCaraCamiseta for each row, and the two lineup marks are decoded once per adapter.
     */
    private class JugadoresAdapter extends BaseAdapter {

        ArrayList<Holder> list = new ArrayList<Holder>();
        Map<String, Bitmap> images = new HashMap<String, Bitmap>();
        Bitmap lineuplineup = null;
        Bitmap lineupbench = null;

        public JugadoresAdapter() {
            lineuplineup = BitmapFactory.decodeResource(getResources(), R.drawable.lineuplineup);
            lineupbench = BitmapFactory.decodeResource(getResources(), R.drawable.lineupbench);
        }

        public void clear() {
            list.clear();
        }

        public void clearCache() {
            images.clear();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Holder getItem(int pos) {
            // Returns null past the end instead of throwing.
            return pos >= list.size() ? null : list.get(pos);
        }

        public class Holder {
            int id, posicion, ataque, defensa, ef, sueldo,
            id_equipo;
            String nombre, equipo;
            boolean titular, suplente;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // Reuses row views through a ViewHolder stored in the view's tag. On one's own sheet
            // it shows attack, defence, ef and the salary row. On another sheet those stats read
            // "??" and the salary row is hidden.
            Holder h = list.get(pos);
            ViewHolder vh;
            if (view == null) {
                LayoutInflater inflate = LayoutInflater.from(context);
                view = inflate.inflate(R.layout.item_teamfile_jugadores, parent, false);
                vh = new ViewHolder();
                vh.ifee_posicion = (ImageView)view.findViewById(R.id.ifee_posicion);
                vh.ifee_camiseta = (ImageView)view.findViewById(R.id.ifee_camiseta);
                vh.ifee_careto = (ImageView)view.findViewById(R.id.ifee_careto);
                vh.ifee_lineup = (ImageView)view.findViewById(R.id.ifee_lineup);
                vh.ifee_nombre = (TextView)view.findViewById(R.id.ifee_nombre);
                vh.ifee_equipo = (TextView)view.findViewById(R.id.ifee_equipo);
                vh.ifee_eq_atck = (TextView)view.findViewById(R.id.ifee_eq_atck);
                vh.ifee_eq_def = (TextView)view.findViewById(R.id.ifee_eq_def);
                vh.ifee_eq_ef = (TextView)view.findViewById(R.id.ifee_eq_ef);
                vh.ifee_eq_sueldo = (TextView)view.findViewById(R.id.ifee_eq_sueldo);
                view.setTag(vh);
            }else {
                vh = (ViewHolder)view.getTag();
            }
            vh.ifee_nombre.setText(h.nombre);
            vh.ifee_equipo.setText(h.equipo);
            vh.ifee_eq_sueldo.setText(formatearDinero(h.sueldo) + "/" + Database.db.getTextoDB("comun", "semana"));
            vh.ifee_posicion.setImageResource(rPosition[h.posicion]);
            if (mySelf){
                ((View)vh.ifee_eq_sueldo.getParent()).setVisibility(View.VISIBLE);
                vh.ifee_eq_atck.setText("" + h.ataque);
                vh.ifee_eq_def.setText("" + h.defensa);
                vh.ifee_eq_ef.setText("" + h.ef + "%");
            }else {
                ((View)vh.ifee_eq_sueldo.getParent()).setVisibility(View.GONE);
                vh.ifee_eq_atck.setText("??");
                vh.ifee_eq_def.setText("??");
                vh.ifee_eq_ef.setText("??");
            }
            setCaraCamiseta(images, vh.ifee_careto, vh.ifee_camiseta, h.posicion, ""+h.id, Database.db.getVarSession("config_equipo_master"), ""+h.id_equipo);
            // The bench mark wins when both titular and suplente are set. When neither is set the
            // image is cleared with null.
            Bitmap bmp = null;
            if (h.titular)bmp = lineuplineup;
            if (h.suplente)bmp = lineupbench;
            vh.ifee_lineup.setImageBitmap(bmp);

            return view;
        }

        /**
         * id_jugador and id_equipo_real use getInt, which throws when they are missing. The catch
         * sits outside the loop, so that item and all later ones are skipped while earlier ones
         * stay. Other fields fall back to opt* defaults.
         */
        public void add(JSONArray root) {
            try {
                if (root != null) {
                    for (int i=0; i<root.length(); i++) {
                        JSONObject item = (JSONObject)root.get(i);
                        Holder h = new Holder();
                        h.id = item.getInt("id_jugador");
                        h.id_equipo = item.getInt("id_equipo_real");
                        h.nombre = item.optString("nombre");
                        h.posicion = item.optInt("posicion");
                        h.sueldo = item.optInt("sueldo");
                        h.ataque = item.optInt("ataque");
                        h.defensa = item.optInt("defensa");
                        h.ef = item.optInt("ef");
                        h.equipo = item.optString("equipo_real");
                        h.titular = item.optInt("titular") == 1;
                        h.suplente = item.optInt("suplente") == 1;

                        list.add(h);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private class ViewHolder {
            ImageView ifee_posicion, ifee_camiseta, ifee_careto, ifee_lineup;
            TextView ifee_nombre, ifee_equipo, ifee_eq_atck, ifee_eq_def, ifee_eq_ef, ifee_eq_sueldo;
        }
    }

    /**
     * Equipment list adapter over Holder rows built from datos.VG. images is handed to
     * setImageCache together with this adapter.
     */
    private class EquipacionAdapter extends BaseAdapter {

        ArrayList<Holder> list = new ArrayList<Holder>();
        Map<String, Bitmap> images = new HashMap<String, Bitmap>();

        public void clear() {
            list.clear();
        }

        public void clearCache() {
            images.clear();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Holder getItem(int pos) {
            return pos >= list.size() ? null : list.get(pos);
        }

        public class Holder {
            String titulo, imagen;
            short ataque, defensa, posicion;
            int remainings;
            boolean bJug1, bJug2, bJug3, bJug4;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            ViewHolder vh;
            Holder h = list.get(pos);
            if (view == null) {
                LayoutInflater inflate = LayoutInflater.from(context);
                view = inflate.inflate(R.layout.item_teamfile_equipamiento, parent, false);
                actualizarTextosTeamFileItemEquipamiento(view);
                vh = new ViewHolder();
                vh.ifee_iv_img = (ImageView) view.findViewById(R.id.ifee_iv_img);
                vh.ifee_nombre = (TextView)view.findViewById(R.id.ifee_nombre);
                vh.ifee_remainings = (TextView)view.findViewById(R.id.ifee_remainings);
                vh.ifee_eq_atck = (TextView)view.findViewById(R.id.ifee_eq_atck);
                vh.ifee_eq_def = (TextView)view.findViewById(R.id.ifee_eq_def);
                vh.ifee_eq_jug1_gk = (ImageView)view.findViewById(R.id.ifee_tf_jug1_gk);
                vh.ifee_eq_jug2_df = (ImageView)view.findViewById(R.id.ifee_tf_jug2_df);
                vh.ifee_eq_jug3_md = (ImageView)view.findViewById(R.id.ifee_tf_jug3_md);
                vh.ifee_eq_jug4_fw = (ImageView)view.findViewById(R.id.ifee_tf_jug4_fw);
                view.setTag(vh);
            }else {
                vh = (ViewHolder)view.getTag();
            }
            vh.ifee_nombre.setText(h.titulo);
            // Bonuses are shown with a "+ " prefix. Alpha 0xff draws a position icon fully, and
            // 0x50 dims it to 80 of 255.
            vh.ifee_eq_atck.setText("+ " + h.ataque);
            vh.ifee_eq_def.setText("+ " + h.defensa);
            vh.ifee_remainings.setText("" + h.remainings);
            vh.ifee_eq_jug1_gk.setAlpha(h.bJug1 ? 0xff : 0x50);
            vh.ifee_eq_jug2_df.setAlpha(h.bJug2 ? 0xff : 0x50);
            vh.ifee_eq_jug3_md.setAlpha(h.bJug3 ? 0xff : 0x50);
            vh.ifee_eq_jug4_fw.setAlpha(h.bJug4 ? 0xff : 0x50);
            setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + h.imagen + ".png", h.imagen, "tienda/", vh.ifee_iv_img, 50, pos, images, eqAdapter);

            return view;
        }

        public void add(JSONArray root) {
            try {
                if (root != null) {
                    for (int i=0; i<root.length(); i++) {
                        JSONObject item = (JSONObject) root.get(i);
                        Holder h = new Holder();

                        h.titulo = item.optString("nombre");
                        h.imagen = item.optString("imagen");
                        h.ataque = (short) item.optInt("ataque");
                        h.defensa = (short) item.optInt("defensa");
                        h.posicion = (short) item.optInt("posicion");
                        h.remainings = item.optInt("partidos_valido");

                        // posicion 1 to 4 lights exactly one position icon, 5 lights all four, and
                        // any other value dims all of them. For example, posicion 2 leaves only
                        // the defender icon opaque.
                        h.bJug1 = h.posicion == 1 || h.posicion == 5;
                        h.bJug2 = h.posicion == 2 || h.posicion == 5;
                        h.bJug3 = h.posicion == 3 || h.posicion == 5;
                        h.bJug4 = h.posicion == 4 || h.posicion == 5;

                        list.add(h);

                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        private class ViewHolder {
            ImageView ifee_iv_img;
            ImageView ifee_eq_jug1_gk, ifee_eq_jug2_df, ifee_eq_jug3_md, ifee_eq_jug4_fw;
            TextView ifee_nombre, ifee_remainings, ifee_eq_atck, ifee_eq_def;
        }

    }


    /**
     * Runs on the Timer's own thread and posts the text update through me.handler, so the TextView
     * is changed on that handler's thread.
     */
    protected class SueldoTimerTask extends TimerTask {

        @Override
        public void run() {
            me.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (tvSueldoTime != null) {
                        // Time left equals sueldoTime minus the seconds elapsed since sessionTs.
                        // Negative values are moved forward by whole weeks of 604800 s. Example:
                        // sueldoTime 100 with 200 s elapsed gives -100, then 604700, shown as 6
                        // days 23 h 58 min 20 s.
                        long time = sueldoTime - ((System.currentTimeMillis() / 1000) - sessionTs);
                        String cad = "";

                        while (time < 0)time += 24 * 60 * 60 * 7;

                        int dia = (int)(time / (24 * 60 * 60));
                        time = time % (24 * 60 * 60);
                        cad += " " + dia + Database.db.getTextoDB("comun", "p_dia");

                        int horas = (int)(time / (60 * 60));
                        time = time % (60 * 60);
                        // Hours, minutes and seconds are padded to two digits; days are not.
                        cad += " " + (horas < 10 ? "0" : "") + horas + Database.db.getTextoDB("comun", "p_hora");

                        int min = (int)(time / 60);
                        cad += " " + (min < 10 ? "0" : "") + min + Database.db.getTextoDB("comun", "p_min");

                        int seg = (int)(time % 60);
                        cad += " " + (seg < 10 ? "0" : "") + seg + Database.db.getTextoDB("comun", "p_seg");

                        tvSueldoTime.setText("(" + cad.trim() + ")");
                    }
                }
            });
        }
    }
    /**
     * Non-null only between onResume and onStop.
     */
    private java.util.Timer sueldoTimer = null;
    private SueldoTimerTask sueldoTimerTask = null;
    /**
     * Both values are in seconds; sessionTs is compared with currentTimeMillis()/1000.
     */
    long sueldoTime = 0, sessionTs = 0;
    /**
     * Null whenever the data tab is not showing, and the timer task then writes nothing.
     */
    TextView tvSueldoTime = null;

}
