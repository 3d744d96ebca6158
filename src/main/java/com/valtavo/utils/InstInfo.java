/*
 * Holds the phases of one installation parsed from a JSON array of levels and derives from them
 * the bonus, the time left and which action icon to show. parse fills the per-phase arrays and the
 * current-phase fields, and updatePickIcon reads them, so parse must run first; the constructor
 * does this. The static helpers work on the whole array of installations: they queue image
 * downloads into CommonActivity.dcache, list image URLs, and compose the images over the base map
 * in ordenarIndexInst order.
 */
package com.valtavo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.widget.TextView;

import com.valtavo.fmcore.R;
import com.valtavo.fmcore.plantillas.CommonActivity;

import java.io.File;
import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstInfo
{
	/**
	 * Values of each level's "estado" key as read in parse; BLOQUEADA marks a phase in locked, and
	 * ACTIVA or VACIA makes a phase current.
	 */
	public static final int COMPRABLE = 0;
	public static final int ACTIVA = 1;
	public static final int OBSOLETA = 2;
	public static final int BLOQUEADA = 3;
	public static final int VACIA = 4;
	
	/**
	 * Action codes held in pick and lastPick; updatePickIcon chooses one, and PICK_NONE remains
	 * when no branch applies.
	 */
	public static final int PICK_NONE = -1;
	public static final int PICK_UP = 0;
	public static final int PICK_MAINT = 1;
	public static final int PICK_WATCH = 2;
	public static final int PICK_LOCK = 3;
	public static final int PICK_BUY = 4;
	public static final String[] sNamesInst = {"stadium_1_", "park_2_", "monument_3_", "theater_4_", "hotel_5_", "museum_6_", "coffee_7_", "casino_8_", "shop_9_", "parking_10_", "arcade_11_", "burguer_12_", "office_13_", "cinema_14_", "supermarket_15_", "tv_16_"};
	
	public int id;
	public int numFases;
	/**
	 * Index of the current phase: the last level parse saw with state ACTIVA or VACIA, or -1 when
	 * no level has either state.
	 */
	public int now;
	public String img_path;
	public String img_path_bloqueada;
	public String img_path_comprable;
	/**
	 * Per-phase arrays indexed by phase; parse keeps an array when its length already equals the
	 * phase count and allocates a new one otherwise.
	 */
	public int[] bdId;
	public String[] name;
	public int pick = PICK_NONE;
	public int lastPick = PICK_NONE;
	public int[] minNivel;
	public int[] minSocios;
	public String[] minNombre;
	public boolean[] locked;
	public float mantenim;
	public boolean isLocked;

	public int socios_user;
	public int coste_reparacion;
	
	public int[] beneficio;
	public int[] benefTime;
	public int[] bonus;
	public int[] bonusMax;
	public int[] precio;
	public int[] escudos;
	
	public long dif_time;
	
	public TextView tvTime;
	/**
	 * Sale image per phase, set only for COMPRABLE and BLOQUEADA phases; other entries stay null
	 * because parse allocates this array fresh each time.
	 */
	public String[] rutasImg;
	public boolean bars;
	public boolean lastBars;
	
	/**
	 * Requires now to be a valid phase; parse leaves it at -1 when no level is ACTIVA or VACIA.
	 */
	public int getCurrentBonus()
	{
		return getBonus(now);
	}
	
	/**
	 * bonusMax caps only when positive: with socios_user 12 and bonus 5 the result is 60, which is
	 * cut to 50 if bonusMax is 50 and kept at 60 if bonusMax is 0.
	 */
	public int getBonus(int index) {
		int currbonus = socios_user*bonus[index];
		if (bonusMax[index]>0 && currbonus>bonusMax[index]) currbonus = bonusMax[index];
		return currbonus;
	}
	
	/**
	 * Both times are in epoch seconds: with dif_time 300 and ts 100 seconds ago the result is 200,
	 * and it turns negative once the timer has run out.
	 */
	public long getRemainingTime(long ts)
	{
		return dif_time-(System.currentTimeMillis()/1000-ts);
	}
	
	public long getRemainingTime()
	{
		return dif_time-(System.currentTimeMillis()/1000-Database.db.getVarSessionInt("session_ts", 0));
	}
	
	/**
	 * May be called again on an existing object to refresh it; it resets now, coste_reparacion and
	 * tvTime and rereads socios_user from the session before walking the levels.
	 */
	public void parse(int index, JSONArray jLvls)
	{
		this.id = index;
		this.numFases = jLvls.length();
		this.now = -1;
		
		socios_user = Database.db.getVarSessionInt("socios", 0);
		coste_reparacion = 0;
		tvTime = null;

		if (bdId==null || bdId.length!=numFases) bdId = new int[numFases];
		if (name==null || name.length!=numFases) name = new String[numFases];
		if (minNivel==null || minNivel.length!=numFases) minNivel = new int[numFases];
		if (minSocios==null || minSocios.length!=numFases) minSocios = new int[numFases];
		if (minNombre==null || minNombre.length!=numFases) minNombre = new String[numFases];
		if (locked==null || locked.length!=numFases) locked = new boolean[numFases];
		if (beneficio==null || beneficio.length!=numFases) beneficio = new int[numFases];
		if (benefTime==null || benefTime.length!=numFases) benefTime = new int[numFases];
		if (bonus==null || bonus.length!=numFases) bonus = new int[numFases];
		if (bonusMax==null || bonusMax.length!=numFases) bonusMax = new int[numFases];
		if (precio==null || precio.length!=numFases) precio = new int[numFases];
		if (escudos==null || escudos.length!=numFases) escudos = new int[numFases];
		
		rutasImg = new String[numFases];
		
		for (int i = 0; i < numFases; i++) {
			JSONObject level = jLvls.optJSONObject(i);
			int estado = level.optInt("estado");
			bdId[i] = level.optInt("id");
			name[i] = level.optString("nombre");
			beneficio[i] = level.optInt("beneficio");
			benefTime[i] = level.optInt("tiempo_beneficio");
			bonus[i] = level.optInt("bonus");
			bonusMax[i] = level.optInt("bonus_max");
			precio[i] = level.optInt("coste");
			escudos[i] = level.optInt("escudos");
			minNivel[i] = level.optInt("min_nivel");
			minSocios[i] = level.optInt("min_socios");
			minNombre[i] = level.optString("min_nombre");
			
			// Any level may override these values; a later level that carries the key wins, and a
			// level without it keeps the previous value.
			socios_user = level.optInt("socios_user", socios_user);
			coste_reparacion = level.optInt("coste_reparacion", coste_reparacion);
			
			locked[i] = estado==BLOQUEADA;
			
			// When several levels are ACTIVA or VACIA, the last one becomes current and supplies
			// mantenim (1 if absent) and dif_time.
			if (estado == ACTIVA || estado == VACIA) {
				now = i;
				mantenim = (float)level.optDouble("mantenimiento", 1d);
				dif_time = level.optLong("diferencia_tiempo");
			}

			// With imagen "x", id 2 and phase 3 the name is "x_3_3"; an empty (VACIA) phase gets
			// only "x_3".
			if (estado == ACTIVA) {
				img_path = level.optString("imagen")+"_"+(this.id+1)+"_"+i;
			} else if (estado == VACIA) {
				img_path = level.optString("imagen")+"_"+(this.id+1);
			} else if (estado == COMPRABLE) {
				img_path_comprable = level.optString("imagen_venta");
				rutasImg[i] = level.optString("imagen_venta");
			} else if (estado == BLOQUEADA) {
				// A locked phase takes this image from the second level's sale image, whatever its
				// own index is.
				img_path_bloqueada = jLvls.optJSONObject(1).optString("imagen_venta");
				rutasImg[i] = level.optString("imagen_venta");
			}
		}
		
		// Locked only when the current phase is the first, a next phase exists, and that phase is
		// BLOQUEADA; with now at -1 it stays false.
		isLocked = now==0 && numFases>1 && locked[1];
	}
	
	/**
	 * Saves the previous pick and bars so callers can see what changed, then picks by priority:
	 * lock, buy on phase 0, bCascoOn, bRelojOn, and finally time-up or maintenance when mantenim
	 * is below 1. Only the maintenance branches change bars.
	 */
	public void updatePickIcon(boolean bCascoOn, boolean bRelojOn)
	{
		lastPick = pick;
		lastBars = bars;
		
		pick = PICK_NONE;
		
		if (isLocked) {
			pick = PICK_LOCK;
			tvTime = null;
		} else if (now==0) {
			tvTime = null;
			pick = PICK_BUY;
		} else if (bCascoOn) {
			tvTime = null;
			bars = true;
			pick = PICK_MAINT;
		} else if (bRelojOn) {
			if (getRemainingTime()<=0) {
				tvTime = null;
				pick = PICK_UP;
			} else {
				pick = PICK_WATCH;
			}
		} else {
			if (getRemainingTime()<0) {
				tvTime = null;
				pick = PICK_UP;
			} else {
				if (mantenim<1) {
					tvTime = null;
					bars = false;
					pick = PICK_MAINT;
				}
			}
		}
	}
	
	public InstInfo(int index, JSONArray jLvls)
	{
		parse(index, jLvls);
	}
	
	/**
	 * Each download is keyed by the name without extension: with img_path "x_1_2" and juego 5,
	 * entry 0 fetches ruta + "x_1_2_5.png" under the key "x_1_2_5".
	 */
	public static void descargarImagenesInstalaciones (Context c, InstInfo[] instInfo, int juego) {
		String ruta = Database.db.getVarSession("config_cdn_ruta", "");

		// The first entry, and the third when at phase 4, get the juego suffix in both URL and cache key.
		for (int i = 0; i < instInfo.length; i++) {
			if (i == 0 || (i == 2 && instInfo[i].now == 4)){
				CommonActivity.dcache.add(ruta + instInfo[i].img_path +"_" + juego +".png", instInfo[i].img_path + "_"+ juego, null, null);
				CommonActivity.myLog("TOMAS", "Añadiendo: "+ ruta + instInfo[i].img_path +"_" + juego +".png");
			}
			else {
				CommonActivity.dcache.add(ruta + instInfo[i].img_path +".png", instInfo[i].img_path, null, null);
				CommonActivity.myLog("TOMAS", "Añadiendo: "+ ruta + instInfo[i].img_path +".png");
			}
		}

	}
	
	
	/**
	 * Row i reads the installation that ordenarIndexInst(i) picks; column 0 holds the CDN URL and
	 * column 1 the file name with ".png". An img_path of exactly "plot_1" on a suffixed slot is
	 * replaced by "stadium_1_1_" plus juego.
	 */
	public static String[][] getUrls(Context c, InstInfo[] instInfo, int juego) {
		String ruta = Database.db.getVarSession("config_cdn_ruta", "");
		String[][] urls = new String[instInfo.length][2];
		for (int i = 0; i < instInfo.length; i++) {
			int ord = ordenarIndexInst(i);
			int now = instInfo[ord].now;
			if (ord == 0 || (ord == 2 && now == 4)){
				if (instInfo[ord].img_path.equals("plot_1")) {
					urls[i][0] = ruta + "stadium_1_1_" + juego +".png";
					urls[i][1] = "stadium_1_1_" + juego +".png";
				}
				else {
					urls[i][0] = ruta + instInfo[ord].img_path +"_" + juego +".png";
					urls[i][1] = instInfo[ord].img_path + "_"+ juego + ".png";
				}
			} else {
				urls[i][0] = ruta + instInfo[ord].img_path +".png";
				urls[i][1] = instInfo[ord].img_path + ".png";
			}
		}
		return urls;
	}
	
	/**
	 * Reads map01's size through inJustDecodeBounds so no pixels are decoded for sizing. It then
	 * draws each cached installation image at the origin, so later images cover earlier ones.
	 * Files missing from the cache decode to null and are skipped, and locked installations are
	 * drawn at saturation 0.
	 */
	public static SoftReference<Bitmap> generateMap(Context c, InstInfo[] instInfo, int juego)
	{
		Resources res = c.getResources();

		BitmapFactory.Options bmpOpt = new BitmapFactory.Options();
		bmpOpt.inJustDecodeBounds = true;

		BitmapFactory.decodeResource(res, R.drawable.map01, bmpOpt);
		final Bitmap bigMap = Bitmap.createBitmap(bmpOpt.outWidth, bmpOpt.outHeight, Bitmap.Config.RGB_565);

		final Canvas canvas = new Canvas(bigMap);
		Database.db.getVarSessionInt("config_equipo_master", 0);
		canvas.drawBitmap(BitmapFactory.decodeResource(res, R.drawable.map01), 0, 0, null);

		Bitmap bm;
		String ruta = Database.db.getVarSession("config_cdn_ruta", "");

		CommonActivity.myLog("TOMAS", "ruta: "+ ruta);

		for (int i = 0; i < instInfo.length; i++) {
			int ord = ordenarIndexInst(i);
			int now = instInfo[ord].now;
			if (ord == 0 || (ord == 2 && now == 4)){
				final String fmyPath = instInfo[ord].img_path + "_"+ juego;
				final String fmyImagePath = instInfo[ord].img_path + "_"+ juego;
				CommonActivity.dcache.add(ruta + instInfo[ord].img_path +"_" + juego, instInfo[ord].img_path + "_"+ juego, null, new Runnable() {
					@Override
					public void run() {
						File cfile = new File(fmyPath);
						if (cfile.exists()) BitmapFactory.decodeFile(fmyImagePath, null);
					}
				});
				bm = BitmapFactory.decodeFile(CommonActivity.dcache.getCachePath()+instInfo[ord].img_path + "_"+ juego);
				CommonActivity.myLog("TOMAS", "Imagen que cargamos: " + CommonActivity.dcache.getCachePath()+instInfo[ord].img_path +"_" + juego);
			}
			else {
				bm = BitmapFactory.decodeFile(CommonActivity.dcache.getCachePath()+instInfo[ord].img_path);
				CommonActivity.myLog("TOMAS", "Imagen que cargamos: " + CommonActivity.dcache.getCachePath()+instInfo[ord].img_path);
			}
			if (bm != null) {
				if (instInfo[ord].isLocked) {
					Paint mPaint = new Paint();
					ColorMatrix mCm = new ColorMatrix();

					mCm.setSaturation(0f);
					ColorMatrixColorFilter mCf = new ColorMatrixColorFilter(mCm);
					mPaint.setColorFilter(mCf);
					canvas.drawBitmap(bm, 0, 0, mPaint);
				} else {
					canvas.drawBitmap(bm, 0, 0, null);
				}
			}
		}
		// The SoftReference lets the map be reclaimed under memory pressure, so callers must check
		// get() for null.
		System.gc();
		return new SoftReference<Bitmap>(bigMap);
	}

	/**
	 * Cases 0 to 15 except 7 each give a different value, and 7 falls through to 0, so 0 to 15 map
	 * one-to-one onto 0 to 15; any other input also gives 0.
	 */
	public static int ordenarIndexInst (int index) {
		int ordenado = 0;

		switch (index) {
			case 1:
				ordenado = 7;
				break;
			case 2:
				ordenado = 4;
				break;
			case 3:
				ordenado = 3;
				break;
			case 10:
				ordenado = 1;
				break;
			case 14:
				ordenado = 8;
				break;
			case 15:
				ordenado = 9;
				break;
			case 13:
				ordenado = 13;
				break;
			case 11:
				ordenado = 11;
				break;
			case 9:
				ordenado = 15;
				break;
			case 12:
				ordenado = 10;
				break;
			case 4:
				ordenado = 12;
				break;
			case 5:
				ordenado = 5;
				break;
			case 6:
				ordenado = 6;
				break;
			case 8:
				ordenado = 2;
				break;
			case 0:
				ordenado = 14;
				break;
		}
		return ordenado;
	}

	/**
	 * Convierte un Bitmap a color a una escala de grises
	 * @param bmpOriginal Bitmap a color original
	 * @return Bitmap en escala de grises
	 */
	private static Bitmap toGrayScale(Bitmap bmpOriginal)
	{        
	    int height = bmpOriginal.getHeight();
	    int width = bmpOriginal.getWidth();    
	
	    // Creamos un Bitmap nuevo del mismo tamaño a un formato de 16 bits
	    Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	    
	    // Creamos un Canvas sobre el nuevo Bitmap
	    Canvas c = new Canvas(bmpGrayscale);
	    
	    // Creamos un objeto de Paint que utilizaremos para dibujar la imagen con el efecto aplicado
	    Paint paint = new Paint();
	    
	    // Creamos una matriz de color
	    ColorMatrix cm = new ColorMatrix();
	    
	    // Le asignamos el valor de saturación 0 para eliminar el color
	    cm.setSaturation(0.0f);
	    
	    // Construimos un filtro de color con el factor de cambio de color
	    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	    
	    // Asignamos el filtro de color al objeto de Paint
	    paint.setColorFilter(f);
	
	    // Dibujamos sobre el Canvas el bitmap con el paint aplicando la matriz de color
	    c.drawBitmap(bmpOriginal, 0, 0, paint);
	
	    // Devolvemos el nuevo bitmap en escala de grises
	    return bmpGrayscale;
	}
	
	public String getImgPath() {
		return img_path;
	}
}
