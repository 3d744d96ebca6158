package com.valtavo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Background thread that downloads queued URLs into a local cache directory and posts each
 * request's runnable when it finishes.
 */
public class DownloadCache extends Thread {

	private static final String TAG = "DownloadCache";

	private static final boolean VERBOSE_LOG = true;
	private static final int MAX_RETRIES = 3;
	private static final int MAX_FIFO_SIZE = 100;
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	private static final int LASTCHECK_EXPIRE = 60 * 60; // 1 hora

	public static final String FILECACHE_PREFIX = "";

	public static final int SAVETO_SD_CACHE = 0x00;
	public static final int SAVETO_SD_FILES = 0x01;
	public static final int SAVETO_INTERNAL = 0x02;
	/**
	 * The low four bits select the index into pathSaveTo, where 0 is SD cache, 1 is SD files and 2
	 * is internal.
	 */
	public static final int MASK_SAVETO = 0x0f;
	public static final String DEFAULT_USERAGENT = "DownloadCache";
	/**
	 * Equal to UNLIMITED_CACHE_SIZE, so the default means no limit.
	 */
	public static final int MAX_CACHE_SIZE_KB = -1;
	public static final int UNLIMITED_CACHE_SIZE = -1;

	private int attributes;
	private String userAgent = DEFAULT_USERAGENT;
	private long maxCacheSizeKb = MAX_CACHE_SIZE_KB;

	private LinkedList<Bloque> fifo;
	private ArrayList<FileBlock> cache;
	private Context context;
	private int current = 0;
	private boolean endThread = false;
	private File[] pathSaveTo;

	/**
	 * DownLoadCache - Creates a new instance of DownLoadChache
	 * 
	 * @param context
	 *            Application context
	 * @param attributes
	 *            Where are store files (combine with OR operator)
	 * @param userAgent
	 *            User agent to use.
	 * @param cacheSizeKb
	 *            Max cache size in Kb. If set to UNLIMITED_CACHE_SIZE or
	 *            saveTo=SAVETO_SD_CACHE dont check size.
	 */
	public DownloadCache(Context context, int attributes, String userAgent,
			long cacheSizeKb) {
		this.attributes = attributes;
		this.userAgent = userAgent != null ? userAgent : DEFAULT_USERAGENT;
		this.context = context.getApplicationContext();
		this.maxCacheSizeKb = cacheSizeKb;

		fifo = new LinkedList<DownloadCache.Bloque>();
		cache = new ArrayList<FileBlock>();

		// Indices must match the SAVETO_* constants, because they are used directly as array
		// indices.
		pathSaveTo = new File[3];
		pathSaveTo[SAVETO_SD_CACHE] = new File(Environment.getExternalStorageDirectory()
				+ "/Android/data/" + context.getPackageName() + "/cache/");
		pathSaveTo[SAVETO_SD_FILES] = new File(Environment.getExternalStorageDirectory()
				+ "/Android/data/" + context.getPackageName() + "/files/");
		pathSaveTo[SAVETO_INTERNAL] = context.getCacheDir();

		if (sdcardMounted()) {
			try {
				pathSaveTo[SAVETO_SD_CACHE].mkdirs();
				// A .nomedia file keeps the Android media scanner from indexing the cached files.
				new File(pathSaveTo[SAVETO_SD_CACHE].getAbsolutePath() + "/.nomedia")
						.createNewFile();
			} catch (Exception ex) {
			}
			try {
				pathSaveTo[SAVETO_SD_FILES].mkdirs();
				new File(pathSaveTo[SAVETO_SD_FILES].getAbsolutePath() + "/.nomedia")
						.createNewFile();
			} catch (Exception ex) {
			}
		}
		try {
			pathSaveTo[SAVETO_INTERNAL].mkdirs();
		} catch (Exception ex) {
		}
		// Trims the internal cache at startup. It has no effect when the size is unlimited.
		checkCacheSize(updateCacheFileList());
	}

	/**
	 * DownLoadCache - Constructor without cacheSize & userAgent set
	 * 
	 * @param context
	 *            Aplication Context
	 * @param attributes
	 *            where to store
	 */
	public DownloadCache(Context context, int attributes) {
		this(context, attributes, DEFAULT_USERAGENT, UNLIMITED_CACHE_SIZE);
	}

	/**
	 * DownLoadCache - Constructor without userAgent set
	 * 
	 * @param context
	 *            Context Application Context
	 * @param attributes
	 *            Where to store
	 * @param cacheSizeKb
	 *            Max cache size
	 */
	public DownloadCache(Context context, int attributes, long cacheSizeKb) {
		this(context, attributes, DEFAULT_USERAGENT, cacheSizeKb);
	}

	/**
	 * DownLoadCache - Constructor with cache size not set
	 * 
	 * @param context
	 *            Aplication context
	 * @param attributes
	 *            Where to store
	 * @param userAgent
	 *            user agent to use
	 */
	public DownloadCache(Context context, int attributes, String userAgent) {
		this(context, attributes, userAgent, UNLIMITED_CACHE_SIZE);
	}

	/**
	 * add - Add a new request to the queue
	 * 
	 * @param url
	 *            http url to download
	 * @param file
	 *            filename
	 * @param handler
	 *            Handler used to post the runnable, or null to run only in
	 *            Background
	 * @param runnable
	 *            The action that will be triggered, or null to run only in
	 *            Background
	 */
	public void add(String url, String file, Handler handler, Runnable runnable) {
		add(url, file, attributes, handler, runnable);
	}

	public void add(String url, String file, int attr, Handler handler,
			Runnable runnable) {
		synchronized (fifo) {
			// Requests are queued only when the file is absent from pathSaveTo[SAVETO_SD_CACHE],
			// whatever attr says. When the file is present nothing is queued and the runnable is
			// never posted.
			File f = new File(pathSaveTo[SAVETO_SD_CACHE], file);
			Log.v("CacheDebug", pathSaveTo[SAVETO_SD_CACHE] + file);
			if (f.exists()) {
				Log.v("CacheDebug", "El fichero ya exist\u00eda");
				
			} else {
				Log.v("CacheDebug", "No existe");
			// Chequea que no exista en la cola ya
			// Crea el objeto Bloque y lo añade a la cola
			Bloque b = new Bloque(url, file, attr, handler, runnable);
			if (!isQueued(b)) {
				fifo.add(b);
				// Past MAX_FIFO_SIZE (100) the oldest entry is dropped without downloading and its
				// runnable is still posted. Removing the head shifts every index down by one, so
				// current is decremented to keep pointing at the same entry.
				if (fifo.size() > MAX_FIFO_SIZE) {
					if (current > 0) {
						--current;
					}
					b = fifo.poll();
					if (b.handler != null && b.runnable != null) {
						b.handler.post(b.runnable);
					}
				}
				dLog("Queued: " + url);
			}
		}
		}
	}

	/**
	 * getQueueSize - Returns the size of the queue
	 * 
	 * @return Number of elements in the queue
	 */
	public int getQueueSize() {
		synchronized (fifo) {
			return fifo.size();
		}
	}

	/**
	 * clearQueue - Cancel's all entries in the queue
	 */
	public void clearQueue() {
		synchronized (fifo) {
			fifo.clear();
		}
	}

	/**
	 * get - For background descargas or file checking, use returned file only
	 * if using background thread!!
	 * 
	 * @param filename
	 *            Cache file name
	 */
	public File getFileCache(String filename) {
		File f = null;
		// Falls back to internal storage when the SD card is not mounted writable.
		int saveTo = attributes & MASK_SAVETO;
		if (saveTo != SAVETO_INTERNAL) {
			if (!sdcardMounted()) {
				saveTo = SAVETO_INTERNAL;
			}
		}
		File cacheDir = pathSaveTo[saveTo];
		if (cacheDir != null && cacheDir.exists()) {
			f = new File(cacheDir.getAbsolutePath() + "/" + filename);
			if (!f.exists()) {
				f = null;
			}
		} else {
			myLog("No cache folder detected!");
		}
		return f;
	}

	public String getCachePath() {
		String path = "";
		int saveTo = attributes & MASK_SAVETO;
		if (saveTo != SAVETO_INTERNAL) {
			if (!sdcardMounted()) {
				saveTo = SAVETO_INTERNAL;
			}
		}
		path = pathSaveTo[saveTo].getAbsolutePath() + "/";
		return path;
	}

	/**
	 * purgeCache - Purges cache <b>OLDER</b> than timestamp, if timestamp = 0
	 * will erase every object
	 * 
	 * @param timestamp
	 *            Time in milliseconds; if file is older than this value it
	 *            will be deleted, 0 means everyfile
	 */
	public void purgeCache(long timestamp) {
		updateCacheFileList();
		synchronized (cache) {
			File f;
			FileBlock fb;
			dLog("Purging cache");
			for (int i = 0; i < cache.size(); i++) {
				fb = cache.get(i);
				// timestamp is compared with lastModified in milliseconds. The cache list is not
				// refreshed after deleting.
				if ((timestamp == 0) || (timestamp > fb.modified)) {
					f = new File(new String(fb.file));
					f.delete();
				}
			}
		}
	}

	/**
	 * purgeOlderCacheFile - Delete older file in cache
	 * 
	 * @return Quantity of Kb deleted
	 */
	public int purgeOlderCacheFile() {
		synchronized (cache) {
			int idx = -1;
			// The sentinel uses the current time and size 0. If no cached file is older than now,
			// nothing is deleted and 0 is returned.
			FileBlock fbAux, fbOlder = new FileBlock(null, 0,
					System.currentTimeMillis());
			for (int i = 0; i < cache.size(); i++) {
				fbAux = cache.get(i);
				if (fbAux.modified < fbOlder.modified) {
					idx = i;
					fbOlder = fbAux;
				}
			}
			if (idx != -1) {
				String file = new String(fbOlder.file);
				dLog("  Purging older file: " + file);
				new File(file).delete();
				cache.remove(idx);
			}
			return fbOlder.size;
		}
	}

	/**
	 * A read-only mount counts as not mounted, because downloads need to write.
	 */
	public boolean sdcardMounted() {
		boolean res = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			res = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			res = false;
		}
		return res;
	}

	public void stopThread() {
		clearQueue();
		endThread = true;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	// *********************************************
	// Download thread and private functions

	@Override
	public void run() {
		// Round-robin worker. A failed entry stays queued and current moves to the next one, so
		// one slow URL does not block the rest. After MAX_RETRIES (3) failures the entry is
		// removed.
		if (!endThread) {
			endThread = false;
			while (!endThread) {
				if ((fifo == null) || (fifo.isEmpty())) {
					try {
						sleep(250L);
					} catch (Exception e) {
						// sino duerme ni nada peta
					}
				} else {
					Bloque b = null;
					boolean bLoad = false;
					synchronized (fifo) {
						if (current >= fifo.size()) {
							current = 0;
						}
						if (!fifo.isEmpty()) {
							b = fifo.get(current);
						}
					}
					if (b != null && !endThread) {
						if (b.intentos > 0) {
							dLog("Try #" + (b.intentos + 1) + " " + b.url);
						}
						bLoad = getCacheFile(b.url, b.file, b.attr & MASK_SAVETO);
						synchronized (fifo) {
							if (bLoad) {
								// Already dropped by add(), which posted its runnable.
								if (!fifo.remove(b)) {
									b.runnable = null;
								}
								// bLoad true means the entry is finished, whether it succeeded or
								// ran out of retries. The runnable is posted in both cases, so it
								// must check the file itself.
								bLoad = true;
							} else {
								++b.intentos;
								if (b.intentos >= MAX_RETRIES) {
									if (!fifo.remove(b)) {
										b.runnable = null;
									}
									bLoad = true;
								} else {
									++current;
								}
							}
						}
						// After stopThread the runnable is not posted, even for a finished entry.
						if (bLoad && !endThread && b.handler != null
								&& b.runnable != null) {
							b.handler.post(b.runnable);
						}
					}
				}
			}
		}
	}

	private boolean getCacheFile(String myurl, String filename, int saveTo) {
		boolean bRet = false;
		boolean bIsModified = true;
		if (saveTo != SAVETO_INTERNAL) {
			if (!sdcardMounted()) {
				saveTo = SAVETO_INTERNAL;
			}
		}
		File cacheDir = pathSaveTo[saveTo];
		if (cacheDir != null && cacheDir.exists()) {
			File f = new File(cacheDir.getPath() + "/" + filename);
			long lastModified = 0;
			if (f.exists()) {
				lastModified = f.lastModified();
				// A local copy touched within the last LASTCHECK_EXPIRE seconds counts as fresh
				// and skips the network. For example, a file touched at 10:00 is not rechecked
				// until 11:00 (3600 s * 1000 = 3,600,000 ms).
				if (lastModified + LASTCHECK_EXPIRE * 1000L > System
						.currentTimeMillis()) {
					dLog("RELOAD_EXPIRE: " + filename);
					bIsModified = false;
					bRet = true;
				}
			}
			if (bIsModified) {
				// Disables connection reuse for every HttpURLConnection in the process.
				System.setProperty("http.keepAlive", "false");
				DataInputStream in;
				int respCode;
				try {

					URL url = new URL(myurl);

					URLConnection urlConn = url.openConnection();
					urlConn.setConnectTimeout(5000);
					urlConn.setReadTimeout(10000);
					urlConn.setRequestProperty("User-Agent", userAgent);
					urlConn.setRequestProperty("Connection", "close");

					// lastModified stays 0 when there is no local copy, which makes the request
					// unconditional.
					urlConn.setIfModifiedSince(lastModified);
					urlConn.connect();
					respCode = ((HttpURLConnection) urlConn).getResponseCode();
					// -1 means the reply was not valid HTTP, so the entry is retried.
					if (respCode == -1) {
						return false;

						// Redirect: store the target in a marker file
					} else if (respCode == HttpURLConnection.HTTP_MOVED_TEMP
							|| respCode == HttpURLConnection.HTTP_MOVED_PERM) {
						bRet = true;
						File nofile = new File(f.getAbsolutePath()
								+ "._" + respCode + "_");

						String location = urlConn.getHeaderField("Location");

						BufferedWriter output = new BufferedWriter(
								new FileWriter(nofile));
						if (location != null) {
							output.write(location);
						}
						output.close();
						// Unmodified
					} else if (respCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
						bRet = true;
						dLog("Unmodified file: "
								+ filename
								+ " "
								+ urlConn.getContentLength());
						// A 304 response resets the local timestamp, so the next hour of requests
						// is served without contacting the server.
						f.setLastModified(System.currentTimeMillis());

						// Donwload and Save
					} else if (respCode == HttpURLConnection.HTTP_OK) {
						bRet = true;
						dLog("Downloaded: "
								+ filename
								+ " "
								+ urlConn.getContentLength());
						f.delete();
						in = new DataInputStream(new BufferedInputStream(
								urlConn.getInputStream()));
						FileOutputStream fout = new FileOutputStream(f);
						byte data[] = new byte[IO_BUFFER_SIZE];
						int count;

						try {
							while ((count = in.read(data)) != -1) {
								fout.write(data, 0, count);
							}
						} catch (IOException e) {
							fout.close();
							f.delete();
							throw e;
						}
						fout.flush();
						fout.close();
						in.close();

						// CHECK CACHE SIZE
						if ((saveTo == SAVETO_INTERNAL)
								&& (maxCacheSizeKb != UNLIMITED_CACHE_SIZE)) {
							checkCacheSize(updateCacheFileList());
						}
						// Unknown
					} else {
						// Any other status code is retried until MAX_RETRIES is reached.
						bRet = false;
						if (VERBOSE_LOG) {
							dLog("Unavailable <Code: "
									+ respCode + "> " + myurl);
						}
					}
				} catch (Exception e) {
					bRet = false;
					e.printStackTrace();
				}
			}
		} else {
			myLog("No cache folder detected!");
			// A missing cache folder is treated as done, because retrying would not create it.
			bRet = true; // no vale la pena hacer un retry si rompemos nosotros algo
		}
		return bRet;
	}

	private int updateCacheFileList() {
		dLog(" Updating Cache List");
		int sum = 0, size;
		synchronized (cache) {
			cache.clear();
			File[] ficheros = pathSaveTo[SAVETO_INTERNAL].listFiles();
			if (ficheros != null) {
				for (int i = 0; i < ficheros.length; i++) {
					// FILECACHE_PREFIX is empty, so every file in the directory matches.
					if (ficheros[i].getName().startsWith(FILECACHE_PREFIX)) {
						// Sizes are truncated to whole KB: 1500 bytes counts as 1 KB and 900 bytes
						// as 0.
						size = (int) (ficheros[i].length() >> 10);
						sum += size;
						cache.add(new FileBlock(ficheros[i].getAbsolutePath(),
								size, ficheros[i].lastModified()));
					}
				}
				return sum;
			}
		}

		return 0;
	}

	/**
	 * Deletes the oldest files until the total is at or below the limit. For example, 5000 KB with
	 * a 4096 KB limit removes files until at most 4096 KB remain.
	 */
	private void checkCacheSize(int totalSize) {
		if (maxCacheSizeKb != UNLIMITED_CACHE_SIZE) {
			dLog(" Max cache size check (" + totalSize + "/" + maxCacheSizeKb
					+ "Kb)");
			while (totalSize > maxCacheSizeKb) {
				totalSize -= purgeOlderCacheFile();
			}
		}
	}

	/**
	 * The caller must hold the fifo lock. Entries are duplicates only when file, url and attr all
	 * match.
	 */
	private boolean isQueued(Bloque b) {
		boolean encontrado = false;
		int i = 0;
		while ((i < fifo.size()) && (!encontrado)) {
			Bloque baux = fifo.get(i);
			encontrado = baux.file.equals(b.file) && (baux.url.equals(b.url))
					&& (baux.attr == b.attr);
			i++;
		}
		return encontrado;
	}

	// LOGS

	private void myLog(String s) { // siempre log!
		Log.i(TAG, s);
	}

	private void dLog(String s) { // debug log
		if (VERBOSE_LOG) {
			Log.d(TAG, s);
		}
	}

	// *********************************************
	// Private classes
	private class Bloque {
		public String url;
		public String file;
		public int attr;
		public Handler handler;
		public Runnable runnable;
		public int intentos;

		public Bloque(String url, String file, int attr, Handler handler,
				Runnable runnable) {
			this.url = url;
			this.file = file;
			this.attr = attr;
			this.handler = handler;
			this.runnable = runnable;
			this.intentos = 0;
		}
	}

	/**
	 * size is in KB and modified is in milliseconds since the epoch.
	 */
	private class FileBlock {
		public char[] file;
		public int size;
		public long modified;

		public FileBlock(String file, int size, long modified) {
			this.file = file == null ? null : file.toCharArray();
			this.size = size;
			this.modified = modified;
		}
	}
}
