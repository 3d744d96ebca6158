/*
 * Runs a transfer market screen that lists players from the server response held in receivedData,
 * grouped into five categories that the user can switch on and off with icons. Tapping a row's
 * money area opens an in-page purchase panel, where up to two squad players can be picked from
 * context menus and sold to lower the price. Tapping the shields area buys straight away after a
 * confirmation dialog. Purchases and reloads post to mercado_android.php, and each callback
 * redraws the list from the new receivedData. While the screen is visible, MercadoTimerTask
 * rewrites a market countdown every second and RemainingTimers updates the countdowns of tracked
 * limited rows every 100 ms, removing rows whose countdown has ended; onResume starts both timers
 * and onStop cancels both.
 */
package com.valtavo.fmcore;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.valtavo.utils.iPhoneDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fichajes extends CommonActivity
{
    /**
     * One row per filter category, in the same order as ivIconJug, iconState and the tipos keys in
     * populateList. Column 0 is the image for a category that is switched on and column 1 for one
     * that is switched off; procesarPulsacionIcono picks the column.
     */
    private static final int[][] iconsJugad = { { R.drawable.limited_edition, R.drawable.limited_editionoff }, { R.drawable.goalkeeper, R.drawable.goalkeeper_off }, { R.drawable.defense, R.drawable.defenseoff },
                                                { R.drawable.midfielder, R.drawable.midfielderoff }, { R.drawable.striker, R.drawable.strikeroff }, };

    /**
     * Indexed by Holder.posicion in getView and actualizarMercado130's row, so posicion must lie
     * in 0–4; any other value throws ArrayIndexOutOfBoundsException while binding the row.
     */
    private static final int[] imgEsquinas = { R.drawable.gk01right, R.drawable.gk01right, R.drawable.df01right, R.drawable.md01right, R.drawable.fw01right };

    /**
     * Price of hJug minus the sale prices of the chosen squad players; actualizarMercado130 keeps
     * the sign, so a negative total stays negative here.
     */
    private int                precioTotal;

    /**
     * Filter icons, filled in onCreate; each icon's tag is its own index in this array, which the
     * shared click listener passes to procesarPulsacionIcono.
     */
    private ImageView[]        ivIconJug      = new ImageView[5];

    /**
     * All categories start switched on, so the first populateList lists every category that the
     * server sent.
     */
    private boolean[]          iconState      = { true, true, true, true, true };

    /**
     * Purchase panel for buying with money. oclDinero shows it, and mercado130gone hides it and
     * resets its state.
     */
    private RelativeLayout     llMercado130   = null;

    private ImageView          ivFicharBotClose         = null;

    private TextView           tvFicharBotCancelar         = null;

    private TextView           tvFicharBotAceptar          = null;

    private TextView           tvFicharDesplegable1        = null;

    private TextView           tvFicharDesplegable2        = null;

    /**
     * Index into plantilla chosen in the first dropdown. The value 0 is read as "sell nobody" by
     * both actualizarMercado130 and the accept handler, so plantilla's entry 0 is listed in the
     * menu but choosing it sells nobody.
     */
    private int                desp1                = 0;

    /**
     * Same as desp1, for the second dropdown.
     */
    private int                desp2                = 0;

    /**
     * Squad array, reloaded from receivedData on each actualizarMercado130 call; the context menu
     * lists it and the accept handler reads player ids from it.
     */
    private JSONArray          plantilla            = null;

    /**
     * Row being bought in the purchase panel, or null while the panel is closed. compraJugador
     * uses null to decide whether to ask for confirmation first.
     */
    private SeccionesAdapter.Holder hJug            = null;

    /**
     * Which dropdown opened the current context menu: 1 or 2, or 0 when none. This lets
     * onContextItemSelected tell dropdown picks apart from other context menus.
     */
    private int                openedDesplegable    = 0;

    private LinearLayout       llNuevoFichaje         = null;

    private TextView           botNficFacebook        = null;

    private TextView           botNficSkip            = null;

    private LinearLayout       rlInfoLeyenda         = null;

    private ImageView          ivCerrarInfoLeyenda         = null;

    private ImageView          ivBotonInfo                 = null;
    
    private TextView           tvRemaining = null;
    
    private RelativeLayout     rlBotReload = null;

    private TextView           tvContador = null;
    
    private ListView           lista = null;
    
    private SeccionesAdapter   adapter = null;
    
    /**
     * Recreated in onCreate and onResume; the old instance is cancelled first so that its Timer
     * thread stops.
     */
    RemainingTimers timers = null;

    /**
     * Null while stopped, so onResume can tell whether a countdown timer is already running.
     */
    private Timer mercTimer = null;
    private MercadoTimerTask mercadoTimerTask = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        currentLayout = R.layout.fichajes;
        currentHelpPage = "portada&ancla=mercado";
        currentConsejero = new String[]{ Database.db.getTextoDB("consejos", "txt_mercado") };
        super.onCreate(savedInstanceState);
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Activity: " + this.getLocalClassName(), true);

        // Runs after super.onCreate because it looks up views of the inflated layout.
        actualizarTextosFichajes();
        
        this.llMercado130   = (RelativeLayout) findViewById(R.id.dlg_ll_mercado130);
        this.llNuevoFichaje = (LinearLayout) findViewById(R.id.nfic_layout);
        this.tvContador = (TextView) findViewById(R.id.fic_tv_contador);

        this.ivCerrarInfoLeyenda = (ImageView) findViewById(R.id.inc_dlg_jug_leyenda_close);
        this.rlInfoLeyenda = (LinearLayout) findViewById(R.id.inc_dlg_jug_leyenda_ll);
        // The legend, the congratulations panel and the purchase panel all start hidden;
        // mercado130gone also clears hJug and both dropdown picks.
        this.rlInfoLeyenda.setVisibility(View.GONE);
        
        this.llNuevoFichaje.setVisibility(View.GONE);
        this.mercado130gone();

        this.tvRemaining = (TextView) findViewById(R.id.fic_tv_remaining);
        this.rlBotReload = (RelativeLayout) findViewById(R.id.fic_bot_recargar);
        
        this.botNficSkip = (TextView) findViewById(R.id.nfic_bot_skip);
        this.botNficFacebook = (TextView) findViewById(R.id.nfic_bot_facebook);

        this.ivFicharBotClose  = (ImageView) findViewById(R.id.fichar_bot_close);
        this.tvFicharBotAceptar = (TextView) findViewById(R.id.fichar_bot_aceptar);
        this.tvFicharBotCancelar = (TextView) findViewById(R.id.fichar_bot_cancelar);
        tvFicharDesplegable1 = (TextView) findViewById(R.id.fichar_nombre1);
        tvFicharDesplegable2 = (TextView) findViewById(R.id.fichar_nombre2);

        // The share button is shown only when the session value login_fb is 1.
        this.botNficFacebook.setVisibility(Database.db.getVarSessionInt("login_fb", 0) == 1? View.VISIBLE : View.GONE);
        
        ivCerrarInfoLeyenda.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                rlInfoLeyenda.setVisibility(View.GONE);
            }
        });
        
        this.rlBotReload.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                (new ConnectToServerAsyncTask()).execute(new Connect_Holder("mercado_android.php", "recarga_escudos=1", Connect_Holder.MODE_NORMAL, null, new Runnable() {
                    @Override
                    public void run()
                    {
                        actualizarDatos(receivedData);
                        populateList();
                    }
                }));
            }
        });

        this.botNficSkip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                llNuevoFichaje.setVisibility(View.GONE);
            }
        });
        
        this.botNficFacebook.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Builds the wall post from receivedData at tap time, which is the last response
                // received, appending imagen_fb to the CDN path stored in the session.
                publishFacebook(" ",
                        Database.db.getVarSession("config_facebook_aplication", null),
                        Database.db.getTextoDB("publicaciones", "tit_fichamos_jugador"),
                        receivedData.optString("msg"), " ",
                        Database.db.getVarSession("config_cdn_ruta_iphone") + receivedData.optString("imagen_fb"));
            }
        });

        this.ivFicharBotClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mercado130gone();
            }
        });

        this.tvFicharBotAceptar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The budget dialog opens only for a positive total above cab_presupuesto. A total
                // of 300000 against a budget of 250000 opens it, while a zero or negative total,
                // where the sales cover the price, always goes on to buy.
                if(precioTotal > 0 && precioTotal > CommonActivity.cab_presupuesto)
                {
                    showPlusXDialog(PLUSX_DINERO);
                }
                else
                {
                    // Both ids default to 0, which the server request sends as "no sale".
                    int id1 = 0;
                    int id2 = 0;
                    // Index 0 is "none" and sells nobody. If plantilla is null or an entry lacks
                    // id_jugador the exception is swallowed; the id not yet read stays 0, and an id
                    // read before the failure is kept.
                    try
                    {
                        id1 = desp1 == 0 ? 0 : plantilla.optJSONObject(desp1).getInt("id_jugador");
                        id2 = desp2 == 0 ? 0 : plantilla.optJSONObject(desp2).getInt("id_jugador");
                    }
                    catch(Exception e)
                    {}
                    // Type 2 is the purchase with sales. hJug is non-null here, so compraJugador
                    // skips its confirmation dialog and posts at once.
                    adapter.compraJugador(hJug, 2, id1, id2);
                }
            }
        });

        this.tvFicharBotCancelar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                mercado130gone();
            }
        });

        // Each dropdown opens a context menu listing the squad; see populateDesplegable.
        tvFicharDesplegable1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                populateDesplegable(1);
            }
        });

        tvFicharDesplegable2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                populateDesplegable(2);
            }
        });

        lista = (ListView) findViewById(R.id.lista);
        // Must be created before populateList, which fills it.
        adapter = new SeccionesAdapter();
        lista.setAdapter(adapter);

        ivIconJug[0] = (ImageView) findViewById(R.id.fic_iv_jugle);
        ivIconJug[1] = (ImageView) findViewById(R.id.fic_iv_juggk);
        ivIconJug[2] = (ImageView) findViewById(R.id.fic_iv_jugdf);
        ivIconJug[3] = (ImageView) findViewById(R.id.fic_iv_jugmd);
        ivIconJug[4] = (ImageView) findViewById(R.id.fic_iv_jugfw);

        // Y una ultima chapuza para utilizar el getTag() y utilizar
        // el mismo listener para todos
        View.OnClickListener ocl = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                procesarPulsacionIcono((Integer) v.getTag());
            }
        };
        // Tag i indexes iconState and iconsJugad, so the order of ivIconJug must match those
        // arrays.
        for(int i = 0; i < ivIconJug.length; i++)
        {
            ivIconJug[i].setTag(i);
            ivIconJug[i].setOnClickListener(ocl);
        }

        if(timers != null)
            timers.cancel();
        // Must exist before the list binds rows, because getView calls timers.add for each row.
        timers = new RemainingTimers();
        // Draws the counter and the list from the response already held in receivedData.
        actualizarDatos(receivedData);
        populateList();
    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent arg2)
    {
        // Recarga el mercado al volver de otra actividad
        (new ConnectToServerAsyncTask()).execute(new Connect_Holder("mercado_android.php", null, Connect_Holder.MODE_NORMAL, null, true, new Runnable() {
            @Override
            public void run()
            {
                actualizarDatos(receivedData);
                populateList();
            }
        }));
        
        super.onActivityResult(requestCode, resultCode, arg2);
    }
    
    @Override
    protected void onResume()
    {
        // The null check stops a second timer from being started when onResume runs without an
        // onStop in between; a start delay of 0 fills the countdown at once.
        if(mercTimer == null)
        {
            mercTimer = new Timer();
            mercadoTimerTask = new MercadoTimerTask();
            mercTimer.scheduleAtFixedRate(mercadoTimerTask, 0, 1000);
        }

        if(timers != null)
            timers.cancel();
        // A new RemainingTimers is needed because onStop cancelled the old one, and a cancelled
        // java.util.Timer cannot be scheduled again.
        timers = new RemainingTimers();
        // Forces every visible row to rebind, so that getView registers the rows with the new,
        // empty RemainingTimers.
        adapter.notifyDataSetInvalidated();
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        FlurryAgent.endTimedEvent("Activity: " + this.getLocalClassName());
        FlurryAgent.onEndSession(this);

        if(mercTimer != null)
        {
            // The task and the timer are both cancelled and the field is set to null, so that the
            // next onResume starts a fresh countdown.
            mercadoTimerTask.cancel();
            mercTimer.cancel();
            mercTimer.purge();
            mercTimer = null;
        }
        // Clears the tracked rows and stops the 100 ms timer; timers is non-null here because
        // onCreate created it.
        timers.cancel();
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
        FlurryAgent.setContinueSessionMillis(30000);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        // A failure to start the analytics session is printed and does not stop the activity.
        try
        {
            FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes the purchase panel and resets its state, so the next panel opens with no sales chosen
     * and compraJugador again sees a null hJug.
     */
    private void mercado130gone()
    {
        llMercado130.setVisibility(View.GONE);
        hJug = null;
        desp2 = desp1 = 0;
    }

    /**
     * Records which dropdown was tapped before the menu is built. Registering, opening and then
     * unregistering right away makes the menu open only through the tap and not on a long press.
     * Values other than 1 or 2 open nothing.
     */
    private void populateDesplegable(int desp)
    {
        openedDesplegable = desp;
        switch(desp)
        {
            case 1:
                registerForContextMenu(tvFicharDesplegable1);
                openContextMenu(tvFicharDesplegable1);
                unregisterForContextMenu(tvFicharDesplegable1);
                break;

            case 2:
                registerForContextMenu(tvFicharDesplegable2);
                openContextMenu(tvFicharDesplegable2);
                unregisterForContextMenu(tvFicharDesplegable2);
                break;
        }
    }
    
    /**
     * Each item's id and order equal its index in plantilla, so onContextItemSelected can store
     * getItemId directly as desp1 or desp2. A null plantilla gives an empty menu; plantilla is
     * loaded when the purchase panel opens.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        if(plantilla != null)
        {
            for(int i=0; i<plantilla.length(); i++)
            {
                menu.add(0, i, i, plantilla.optJSONObject(i).optString("nombre"));
            }
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        // Resets the flag so that a later context menu is not taken for a dropdown pick.
        openedDesplegable = 0;
        super.onContextMenuClosed(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Picks are handled only while a dropdown menu is open; any other menu item goes to the
        // base class.
        boolean ret = true;
        if(openedDesplegable == 1)
        {
            desp1 = item.getItemId();
            actualizarMercado130();
        }
        else if(openedDesplegable == 2)
        {
            desp2 = item.getItemId();
            actualizarMercado130();
        }
        else
        {
            ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    /**
     * Flips one category and swaps its icon; tapping icon 2, for example, switches defensas off
     * and shows iconsJugad[2][1]. The list is then rebuilt without that category.
     */
    void procesarPulsacionIcono(int numIcon)
    {
        iconState[numIcon] = !iconState[numIcon];
        ivIconJug[numIcon].setImageResource(iconsJugad[numIcon][iconState[numIcon] ? 0 : 1]);
        populateList();
    }

    void populateList()
    {
        // Same order as iconState and iconsJugad, so index i names the JSON key of category i.
        final String [] tipos = { "limited", "porteros", "defensas", "medios", "delanteros" };
        
        // Saves the scroll position before the rebuild and restores it afterwards, so that
        // toggling a filter or reloading keeps the user's place.
        int pos = lista.getFirstVisiblePosition();
        int posY = lista.getScrollY();
        
        adapter.clear();
        if(receivedData != null)
        {
            JSONObject jugadores = receivedData.optJSONObject("jugadores");
            if(jugadores != null)
            {
                for(int i = 0; i < iconState.length; i++)
                {
                    // A category is skipped when it is switched off or when its key is missing or
                    // null in jugadores.
                    if (iconState[i] && !jugadores.isNull(tipos[i]))
                    	adapter.add(jugadores.optJSONArray(tipos[i]), i);
                }
            }
        }

        lista.setSelectionFromTop(pos, posY);
        adapter.notifyDataSetChanged();
        
        // Refreshes the squad counter each time the list is rebuilt.
        actualizarDatos(receivedData);
    }

    @Override
    protected void actualizarDatos(final JSONObject d)
    {
        // Shows squad size against the limit, for example "18 / 25"; a missing mis_jug shows "0".
        // A null response leaves the counter unchanged.
        if (d != null)
            tvContador.setText(d.optString("mis_jug", "0") + " / " + Database.db.getVarSessionInt("max_jug_plantilla", 0));
        super.actualizarDatos(d);
    }
    
    /**
     * Needs hJug to be non-null. Rebuilds the purchase dialog from hJug and the two dropdown
     * choices. Example: price 500000 with sales of 200000 and 400000 gives -100000, shown as
     * "100000 *" in green with the note visible, and -100000 is stored.
     */
    private void actualizarMercado130()
    {
        int auxVenta;
        precioTotal = 0;
        setCaraCamisetaOnFly(
                (ImageView) findViewById(R.id.fichar_cara), (ImageView) findViewById(R.id.fichar_camis),
                false, hJug.posicion, "" + hJug.id, "" + hJug.id_equipo, "" + hJug.id_equipo);
        ((TextView) findViewById(R.id.fichar_texto)).setText(Database.db.getTextoDB("mercado", "vas_fichar_a").replace("$$$", hJug.nombre));
        ((TextView) findViewById(R.id.fichar_nombre)).setText(hJug.nombre);
        ((TextView) findViewById(R.id.fichar_precio)).setText(formatearDinero(hJug.precio));
        // The total starts at the buy price and each chosen sale then lowers it; for example,
        // 500000 with one sale of 200000 gives 300000, shown in white with the note hidden.
        precioTotal = hJug.precio;

        JSONObject item = null;
        // Reloaded on each call, so that the dropdown menus and the accept handler use the squad
        // from the latest response.
        plantilla = receivedData == null? null : receivedData.optJSONArray("plantilla");
        if(plantilla != null)
            item = plantilla.optJSONObject(desp1);
        // optJSONObject gives null for an index outside the array, so a stale pick is shown as
        // "none" and adds nothing to the total.
        if(desp1 == 0 || item == null)
        {
            ((ImageView) findViewById(R.id.fichar_posicion1)).setImageBitmap(null);
            tvFicharDesplegable1.setText(Database.db.getTextoDB("mercado", "ninguno"));
            ((TextView) findViewById(R.id.fichar_precio1)).setText("-");
        }
        else
        {
            // Sale prices are negated, so adding them lowers precioTotal and the sale is shown as
            // a negative amount.
            auxVenta = - item.optInt("precio_venta");
            tvFicharDesplegable1.setText(item.optString("nombre"));
            ((TextView) findViewById(R.id.fichar_precio1)).setText(formatearDinero(auxVenta));
            precioTotal += auxVenta;
        }
        
        // item is reused from the first dropdown; it is looked up again here whenever plantilla is
        // non-null.
        if(plantilla != null)
            item = plantilla.optJSONObject(desp2);
        if(desp2 == 0 || item == null)
        {
            ((ImageView) findViewById(R.id.fichar_posicion2)).setImageBitmap(null);
            tvFicharDesplegable2.setText(Database.db.getTextoDB("mercado", "ninguno"));
            ((TextView) findViewById(R.id.fichar_precio2)).setText("-");
        }
        else
        {
            auxVenta = - item.optInt("precio_venta");
            tvFicharDesplegable2.setText(item.optString("nombre"));
            ((TextView) findViewById(R.id.fichar_precio2)).setText(formatearDinero(auxVenta));
            precioTotal += auxVenta;
        }

        ((TextView) findViewById(R.id.fichar_txtfinal)).setText(Database.db.getTextoDB("mercado", "precio_final") + " " + hJug.nombre);

        TextView tv = ((TextView) findViewById(R.id.fichar_preciofinal));
        String asterisco = "";
        // A negative total means the sales bring in more than the buy costs, and the green colour,
        // asterisk and note mark that case.
        if(precioTotal < 0)
        {
            ((TextView) findViewById(R.id.fichar_precionegativo)).setVisibility(View.VISIBLE);
            tv.setTextColor(Color.GREEN);
            asterisco = " *";
        }
        else
        {
            ((TextView) findViewById(R.id.fichar_precionegativo)).setVisibility(View.GONE);
            tv.setTextColor(Color.WHITE);
        }

        tv.setText(formatearDinero(Math.abs(precioTotal)) + asterisco);
    }
    
    /**
     * Fills the screen's fixed labels from the Database text table by section and key. The legend
     * text has its newlines turned into <br> so that Html.fromHtml keeps the line breaks.
     */
    private void actualizarTextosFichajes()
    {
    	((TextView) findViewById(R.id.fichajes_mercado_tit_reloj_i)).setText(Database.db.getTextoDB("mercado", "tit_reloj_i"));
        ((TextView) findViewById(R.id.fichajes_mercado_bt_reloj_i)).setText(Database.db.getTextoDB("mercado", "bt_reloj_i"));
        
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
        ((TextView) findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));

        ((TextView) findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));

        ((TextView) findViewById(R.id.plusx_txt1)).setText(Database.db.getTextoDB("comun", "no_suficiente"));
        ((TextView) findViewById(R.id.plusx_txt2)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
        ((TextView) findViewById(R.id.plusx_txt3)).setText(Database.db.getTextoDB("comun", "consigue_mas"));
        ((TextView) findViewById(R.id.plusx_bot_aceptar)).setText(Database.db.getTextoDB("comun", "btn_aceptar"));

        ((TextView) findViewById(R.id.inc_dlg_nuevo_fichaje_comun_enhorabuena)).setText(Database.db.getTextoDB("comun", "enhorabuena"));
        ((TextView) findViewById(R.id.nfic_txt)).setText(Database.db.getTextoDB("mercado", "MSG_FB_fichaje"));
        ((TextView) findViewById(R.id.nfic_bot_facebook)).setText(Database.db.getTextoDB("comun", "publish_muro"));
        ((TextView) findViewById(R.id.nfic_bot_skip)).setText(Database.db.getTextoDB("comun", "continuar"));
        
        ((TextView) findViewById(R.id.fichar_texto)).setText(Database.db.getTextoDB("mercado", "vas_fichar_a"));
        ((TextView) findViewById(R.id.fichar_nombre1)).setText(Database.db.getTextoDB("mercado", "ninguno"));
        ((TextView) findViewById(R.id.fichar_nombre2)).setText(Database.db.getTextoDB("mercado", "ninguno"));
        ((TextView) findViewById(R.id.fichar_txtfinal)).setText(Database.db.getTextoDB("mercado", "precio_final"));
        ((TextView) findViewById(R.id.fichar_precionegativo)).setText(Database.db.getTextoDB("mercado", "fichar_asterisco"));
        
        ((TextView) findViewById(R.id.fichar_bot_cancelar)).setText(Database.db.getTextoDB("comun", "btn_cancelar"));
        ((TextView) findViewById(R.id.fichar_bot_aceptar)).setText(Database.db.getTextoDB("comun", "btn_aceptar"));
        
        ((TextView) findViewById(R.id.inc_dlg_jug_leyenda_tv_texto)).setText(Html.fromHtml(Database.db.getTextoDB("comun", "legend_text").replaceAll("\n", "<br>")));
    }
    
   /**
    * Called once for each newly inflated row to set its fixed "week" label.
    */
   private void actualizarTextosItem_fichajes_jugador(View V)
   {
       ((TextView) V.findViewById(R.id.item_fichajes_jugador_comun_semana)).setText(Database.db.getTextoDB("comun", "semana"));
   }
    
    /**
     * Flat list of player rows.
     */
    private class SeccionesAdapter extends BaseAdapter
    {
        /**
         * Caches the view lookups of one inflated row. holder points at the player the row
         * currently shows, which RemainingTimers reads on every tick.
         */
        private class ViewHolder
        {
            LinearLayout    fjug_ll_dinero;
            LinearLayout    fjug_ll_escudos;
            TextView        fjug_tv_unidades;
            ImageView       fjug_limited;
            TextView        fjug_tv_nombrejug;
            TextView        fjug_tv_nombreclub;
            ImageView       fjug_iv_fotojug_cara;
            ImageView       fjug_iv_fotojug_camis;
            TextView        fjug_tv_ataque;
            TextView        fjug_tv_defensa;
            TextView        fjug_tv_sueldo;
            TextView        fjug_tv_escudos;
            TextView        fjug_tv_dinero;
            ImageView       fjug_iv_esquina;
            ImageView       fjug_leyenda;
            LinearLayout    ll_coste;
            LinearLayout    ll_leyenda;
            TextView        fjug_tv_dias;
            Holder          holder;
            ImageView       fjug_leyenda_info;
        }

        /**
         * Rows in category order from populateList and, within each category, in server order.
         */
        ArrayList<Holder>       list = new ArrayList<SeccionesAdapter.Holder>();
        public void clear()
        {
            list.clear();
        }
        @Override
        public int getCount()
        {
            return list.size();
        }
        @Override
        public Object getItem(int pos)
        {
            // Returns the position, not the Holder; callers read rows through list.
            return pos;
        }
        @Override
        public long getItemId(int pos)
        {
            return pos;
        }
        
        /**
         * Removes one row and shifts each later row's pos down by one, so that pos keeps matching
         * the index in list.
         */
        public void removeItem(int pos)
        {
        	list.remove(pos);
            for(int i=pos; i<list.size(); i++) list.get(i).pos--;
        	notifyDataSetChanged();
        }
        
        Map<String, Bitmap> images = new HashMap<String, Bitmap>();
        
        /**
         * Shows the legend panel, which ivCerrarInfoLeyenda hides again.
         */
        View.OnClickListener oclInfo = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                rlInfoLeyenda.setVisibility(View.VISIBLE);
            }
        };

        /**
         * The tag is the row's Holder, set in getView. A positive shield cost above cab_escudos
         * opens the shields dialog; otherwise the purchase type is 4 for team id 1000, 3 for a
         * limited row (1 + 2) and 1 for any other row, with no sales. compraJugador asks for
         * confirmation while no purchase panel is open.
         */
        View.OnClickListener oclEscudos = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Holder h = (Holder)v.getTag();
                if(h.escudos > 0 && h.escudos > cab_escudos)
                    showPlusXDialog(PLUSX_ESCUDOS);
                else
                    if(h.id_equipo == 1000)
                        compraJugador(h, 4, 0, 0);
                    else
                        compraJugador(h, 1 + (h.limited == 1? 2 : 0), 0, 0);
            }
        };

        /**
         * hJug must be set before actualizarMercado130, which reads it without a null check.
         */
        View.OnClickListener oclDinero = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hJug = ((Holder)v.getTag());
                llMercado130.setVisibility(View.VISIBLE);
                actualizarMercado130();
            }
        };

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
        	final Holder h = list.get(position);
            // pos is refreshed on each bind, so it stays equal to the row's index.
            h.pos = position;
            ViewHolder vh;
            if(convertView == null)
            {
                LayoutInflater inflate = LayoutInflater.from(context);
                convertView = inflate.inflate(R.layout.item_fichajes_jugador, parent, false);
                actualizarTextosItem_fichajes_jugador(convertView);
                vh = new ViewHolder();
                vh.fjug_limited         = (ImageView) convertView.findViewById(R.id.fjug_limited);
                vh.fjug_tv_nombrejug    = (TextView) convertView.findViewById(R.id.fjug_tv_nombrejug);
                vh.fjug_tv_nombreclub   = (TextView) convertView.findViewById(R.id.fjug_tv_nombreclub);
                vh.fjug_iv_fotojug_cara = (ImageView) convertView.findViewById(R.id.fjug_iv_fotojug_cara);
                vh.fjug_iv_fotojug_camis= (ImageView) convertView.findViewById(R.id.fjug_iv_fotojug_camiseta);
                vh.fjug_tv_ataque       = (TextView) convertView.findViewById(R.id.fjug_tv_ataque);
                vh.fjug_tv_defensa      = (TextView) convertView.findViewById(R.id.fjug_tv_defensa);
                vh.fjug_tv_sueldo       = (TextView) convertView.findViewById(R.id.fjug_tv_sueldo);
                vh.fjug_tv_escudos      = (TextView) convertView.findViewById(R.id.fjug_tv_escudos);
                vh.fjug_tv_dinero       = (TextView) convertView.findViewById(R.id.fjug_tv_dinero);
                vh.fjug_ll_escudos      = (LinearLayout) convertView.findViewById(R.id.fjug_ll_escudos);
                vh.fjug_ll_dinero       = (LinearLayout) convertView.findViewById(R.id.fjug_ll_dinero);
                vh.fjug_tv_unidades     = (TextView) convertView.findViewById(R.id.fjug_tv_unidades);
                vh.fjug_iv_esquina      = (ImageView) convertView.findViewById(R.id.fjug_iv_esquina);
                vh.fjug_leyenda         = (ImageView) convertView.findViewById(R.id.fjug_leyenda);
                vh.ll_coste             = (LinearLayout) convertView.findViewById(R.id.item_fichajes_jugador_ll_coste);
                vh.ll_leyenda           = (LinearLayout) convertView.findViewById(R.id.item_fichajes_jugador_ll_leyenda);
                vh.fjug_tv_dias         = (TextView) convertView.findViewById(R.id.fjug_tv_dias);
                vh.fjug_leyenda_info    = (ImageView) convertView.findViewById(R.id.item_fichajes_jugador_info);

                // Vacia las imagenes antes de cargarlas al vuelo
                vh.fjug_iv_fotojug_cara.setImageDrawable(null);
                vh.fjug_iv_fotojug_camis.setImageDrawable(null);

                vh.fjug_ll_dinero.setOnClickListener(oclDinero);
                vh.fjug_ll_escudos.setOnClickListener(oclEscudos);
                vh.fjug_leyenda_info.setOnClickListener(oclInfo);
                convertView.setTag(vh);
            }
            else
            {
                vh = (ViewHolder) convertView.getTag();
            }
            
            // Rows are reused, so a reused view is already registered and is not added again; the
            // binding below changes which player it shows.
            timers.add(vh, position);
            
            // Updated on every bind, so that the timer counts down for the player now on screen,
            // not for the one this view showed before.
            vh.holder = h;
            vh.fjug_ll_dinero.setTag(h);
            vh.fjug_ll_escudos.setTag(h);

            vh.fjug_limited.setVisibility(h.limited == 0? View.GONE : View.VISIBLE);
            vh.fjug_tv_nombrejug.setText(h.nombre);
            vh.fjug_tv_nombreclub.setText(h.equipo);
            vh.fjug_tv_ataque.setText("" + (int)h.ataque);
            vh.fjug_tv_defensa.setText("" + (int)h.defensa);
            vh.fjug_tv_sueldo.setText(formatearDinero(h.sueldo));
            
            vh.fjug_tv_escudos.setText((int)h.escudos + "  " + Database.db.getTextoDB("cabecera_iphone", "escudos"));
            vh.fjug_tv_dinero.setText(formatearDinero(h.precio));
            vh.fjug_tv_unidades.setText((int)h.unidades + " " + Database.db.getTextoDB("comun", "unidades")); 
            vh.fjug_iv_esquina.setImageResource(imgEsquinas[h.posicion]);
            
            // Limited rows show their unit count and hide the money button; other rows do the
            // reverse.
            if(h.limited == 0)
            {
                vh.fjug_tv_unidades.setVisibility(View.GONE);
                vh.fjug_ll_dinero.setVisibility(View.VISIBLE);
            }
            else
            {
                vh.fjug_tv_unidades.setVisibility(View.VISIBLE);
                vh.fjug_ll_dinero.setVisibility(View.GONE);
            }

            // Rows with team id 1000 hide the cost block and the limited mark and show the legend
            // and a day count. INVISIBLE keeps the money button's space in the layout.
            if(h.id_equipo == 1000)
            {
                vh.ll_coste.setVisibility(View.GONE);
                vh.ll_leyenda.setVisibility(View.VISIBLE);
                vh.fjug_leyenda.setVisibility(View.VISIBLE);
                vh.fjug_limited.setVisibility(View.GONE);
                vh.fjug_ll_dinero.setVisibility(View.INVISIBLE);
                vh.fjug_tv_dias.setText(h.dias + " " + Database.db.getTextoDB("comun", "dias"));
            }
            else
            {
                vh.ll_coste.setVisibility(View.VISIBLE);
                vh.ll_leyenda.setVisibility(View.GONE);
                vh.fjug_leyenda.setVisibility(View.GONE);
            }
            
            setCaraCamisetaOnFly(vh.fjug_iv_fotojug_cara, vh.fjug_iv_fotojug_camis,
            		 false, h.posicion, "" + h.id, "" + h.id_equipo, "" + h.id_equipo);
            
            return convertView;
        }
        
        /**
         * With no purchase panel open, asks first with the agregar_a text, where $$$ is replaced
         * by the player's name; cancel does nothing. With the panel open, posts at once, because
         * the user has already confirmed in the panel.
         */
        public void compraJugador(final Holder h, final int tipoCompra, final int venta1, final int venta2)
        {
            if(hJug == null)
            {
            	final String texto = Database.db.getTextoDB("mercado", "agregar_a").replace("$$$", h.nombre);
                iPhoneDialog dlg = new iPhoneDialog(Fichajes.this);
                dlg.setMessage(texto);
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, Database.db.getTextoDB("comun", "btn_aceptar"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                       compraJugador2(h.id, tipoCompra, venta1, venta2);
                    }
                });
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, Database.db.getTextoDB("comun", "btn_cancelar"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        
                    }
                });
                dlg.show();
            }
            else
            {
                compraJugador2(h.id, tipoCompra, venta1, venta2);
            }
        }
        
        /**
         * Builds the request body, for example "jugador=42&tipo=2&venta1=7&venta2=0". The callback
         * redraws the list and header, closes the panel, and then either shows the congratulations
         * panel with concepto_fb or, when error is non-zero and msg is not empty, shows msg in a
         * dialog. A response with no error key counts as success.
         */
        private void compraJugador2(final int idJug, final int tipoCompra, final int venta1, final int venta2)
        {
            String postData = "jugador=" + idJug + "&tipo=" + tipoCompra + "&venta1=" + venta1 + "&venta2=" + venta2;
            (new ConnectToServerAsyncTask()).execute(
                new Connect_Holder("mercado_android.php", postData, Connect_Holder.MODE_NORMAL, null, true, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        populateList();
                        actualizarCabecera(receivedData);
                        mercado130gone();
                        if(receivedData.optInt("error") == 0)
                        {
                            llNuevoFichaje.setVisibility(View.VISIBLE);
                            llNuevoFichaje.findViewById(R.id.nfic_img).setVisibility(View.GONE);
                            ((TextView) llNuevoFichaje.findViewById(R.id.nfic_txt))
                                .setText(Database.db.getTextoDB("mercado", "MSG_FB_fichaje") + " \"" +
                                			receivedData.optString("concepto_fb") + "\"");
                        }
                        else if(!receivedData.optString("msg").equals(""))
                            showDialog(receivedData.optString("msg"));
                    }
                }));
        }
        
        public void add(JSONArray root, int type)
        {
            // Adds one Holder per JSON entry, tagged with its category. Numeric fields stored as
            // short are narrowed with a cast.
            int i = 0;
            
            if(root != null)
            {
                try
                {
                    // An entry that is not a JSONObject throws ClassCastException, which is caught
                    // and ends the loop; rows added before it stay in the list.
                    for(i=0; i<root.length(); i++)
                    {
                        JSONObject item = (JSONObject)root.get(i);
                        Holder h = new Holder();
                        h.type = (short)type;
                        h.id = item.optInt("id");
                        h.nombre = item.optString("nombre");
                        h.equipo = item.optString("equipo");
                        h.id_equipo = item.optInt("id_equipo");
                        h.limited = (short)item.optInt("limited");
                        h.extracom = (short)item.optInt("extracom");
                        h.defensa = (short)item.optInt("defensa");
                        h.ataque = (short)item.optInt("ataque");
                        h.sueldo = item.optInt("sueldo");
                        h.ptos_partido = (short)item.optInt("ptos_partido");
                        h.precio = item.optInt("precio");
                        h.puntuaciones = (short)item.optInt("puntuaciones");
                        h.posicion = (short)item.optInt("posicion");
                        h.clausula = item.optInt("clausula");
                        h.nivel = (short)item.optInt("nivel");
                        h.escudos = (short)item.optInt("escudos");
                        h.active = 0;
                        // Only limited rows read unidades and fecha_limited; such a row starts its
                        // countdown (active = 1) when fecha_limited is zero or more.
                        if(h.limited != 0)
                        {
                            h.unidades = (short)item.optInt("unidades");
                            h.fecha_limited = item.optInt("fecha_limited");
                            if(h.fecha_limited >= 0)
                                h.active = 1;
                        }
                        // For team id 1000, fecha_mod is stored as the day count shown in the row.
                        if(h.id_equipo == 1000)
                            h.dias = item.optInt("fecha_mod");
                        list.add(h);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * One listed player. fecha_limited holds the seconds left as of the session timestamp
         * session_ts, pos is the row's index in list, and active stays non-zero while the row's
         * countdown runs.
         */
        public class Holder
        {
            String  nombre;
            String  equipo;
            int     id;
            int     id_equipo;
            int     precio;
            int     clausula;
            int     sueldo;
            short   type;
            short   limited;
            short   extracom;
            short   defensa;
            short   ataque;
            short   ptos_partido;
            short   puntuaciones;
            short   posicion;
            short   nivel;
            short   escudos;
            short   unidades;
            long    fecha_limited;
            int     pos;
            int     active;
            int     dias;
        }
    }
    
    /**
     * Runs on the Timer's thread and posts the work to me.handler, so the text view is changed
     * there. The time left is mercado_change minus the seconds elapsed since session_ts. For
     * example, 7265 with 60 seconds elapsed gives 7205, shown as 02, 00 and 05 with the hour,
     * minute and second suffixes. Each part is padded to two digits, and a negative value shows
     * all zeros.
     */
    protected class MercadoTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            me.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (tvRemaining != null)
                    {
                        long remaining = receivedData.optLong("mercado_change", 0) - (System.currentTimeMillis() / 1000 - Long.parseLong(Database.db.getVarSession("session_ts", "0")));
                        String cad = "";
                        if(remaining >= 0)
                        {
                            long h = remaining / 3600;
                            remaining %= 3600;
                            cad += " " + ((h < 10)? "0" : "") + h + Database.db.getTextoDB("comun", "p_hora");
                            long m = remaining / 60;
                            cad += " " + ((m < 10)? "0" : "") + m + Database.db.getTextoDB("comun", "p_min");
                            long s = remaining % 60;
                            cad += " " + ((s < 10)? "0" : "") + s + Database.db.getTextoDB("comun", "p_seg");
                        }
                        else
                        {
                            cad += " 00" + Database.db.getTextoDB("comun", "p_hora");
                            cad += " 00" + Database.db.getTextoDB("comun", "p_min");
                            cad += " 00" + Database.db.getTextoDB("comun", "p_seg");
                        }
                        tvRemaining.setText(cad.trim());
                    }
                }
            });
        }
    }
        
    /**
     * Drives the countdowns of up to MAX row views. Slots are filled first-free and emptied only
     * all at once by clearAll, so rows beyond the first 20 distinct views are never tracked.
     */
    private class RemainingTimers
    {
        private static final long DAY = 86400, HOUR = 3600, MINUTE = 60;
    	private Timer timer = null;
        private TimerTask timerTask;
        private final int MAX = 20;
        private SeccionesAdapter.ViewHolder vhTimer[] = new SeccionesAdapter.ViewHolder[MAX];

        public RemainingTimers()
        {
            timer = new Timer();
            timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    me.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The session timestamp in seconds, used as the time base of every
                            // row's fecha_limited.
                            long now = Long.parseLong(Database.db.getVarSession("session_ts", "0"));
                            for(int i=0; i<MAX; i++)
                            {
                                if(vhTimer[i] != null)
                                {
                                    synchronized(adapter)
                                    {
                                        SeccionesAdapter.Holder h = vhTimer[i].holder;
                                        // Only limited rows with no units left show a countdown.
                                        // An active row gets its text updated; an inactive one is
                                        // removed from the list.
                                        if(h.limited != 0 && h.unidades <= 0)
                                        {
                                            if(h.active != 0)
                                            {
                                                // For example, fecha_limited 3725 with no time
                                                // elapsed gives " 1", " 2" and " 5" with the hour,
                                                // minute and second suffixes. Days are omitted while
                                                // zero, and each larger unit starts the text once it
                                                // is shown; seconds always appear. When the value
                                                // drops below 0 it is shown as 0 and active is
                                                // cleared, so the next tick removes the row.
                                                long remaining = h.fecha_limited - (System.currentTimeMillis() / 1000 - now);
                                                if(remaining < 0)
                                                {
                                                    remaining = 0;
                                                    h.active = 0;
                                                }
                                                String cad = "";
                                                long days = remaining / DAY;
                                                remaining %= DAY;
                                                if(days != 0 || !cad.equals(""))
                                                    cad += " " + days + Database.db.getTextoDB("comun", "p_dia");
                                                long hours = remaining / HOUR;
                                                remaining %= HOUR;
                                                if(hours != 0 || !cad.equals(""))
                                                    cad += " " + hours + Database.db.getTextoDB("comun", "p_hora");
                                                long minutes = remaining / MINUTE;
                                                if(minutes != 0 || !cad.equals(""))
                                                    cad += " " + minutes + Database.db.getTextoDB("comun", "p_min");
                                                long seconds = remaining % MINUTE;
                                                cad += " " + seconds + Database.db.getTextoDB("comun", "p_seg");
                                                vhTimer[i].fjug_tv_unidades.setText(cad);
                                                vhTimer[i].fjug_tv_unidades.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
                                                vhTimer[i].fjug_tv_unidades.setTextScaleX(0.8f);
                                            }
                                            else
                                            {
                                            	remove(h);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            };
            // Ticks every 100 ms from the moment of construction.
            timer.scheduleAtFixedRate(timerTask, 0, 100);
        }

        public synchronized void clearAll()
        {
            for(int i=0; i<MAX; i++)
                vhTimer[i] = null;
        }

        /**
         * If vh is already tracked nothing changes; otherwise it takes the first empty slot. When
         * all MAX slots are taken, vh is not tracked and its row gets no countdown.
         */
        public synchronized void add(SeccionesAdapter.ViewHolder vh, int pos)
        {
            for(int i=0; i<MAX; i++)
            {
                if(vhTimer[i] == vh)
                    break;
                else if(vhTimer[i] == null)
                {
                    vhTimer[i] = vh;
                    break;
                }
            }
        }

        /**
         * Removes the player's row if it is still listed: a tracked row that has not been bound
         * again still holds the player it showed, after that player's row is gone.
         */
        public synchronized void remove(SeccionesAdapter.Holder h)
        {
        	int pos = adapter.list.indexOf(h);
        	if(pos < 0)
        		return;
        	adapter.removeItem(pos);
        	adapter.notifyDataSetChanged();
        }

        /**
         * Empties the slots and stops the timer thread. A cancelled Timer cannot be scheduled
         * again, which is why onResume builds a new instance.
         */
        public synchronized void cancel()
        {
        	clearAll();
            if(timer != null)
            {
                timer.cancel();
                timer.purge();
            }
        }
    }
}
