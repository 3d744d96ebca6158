/*
 * Performs HTTP requests and returns raw response bodies as byte arrays, with null standing for
 * failure. doConnect posts form data or fetches a URL, retrying a bounded number of times and
 * undoing gzip when present. sendFile uploads a file through Apache HttpClient, and the other two
 * methods read a stream into memory or open a GET stream.
 */
package com.valtavo.utils;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetUtils
{
	private static final String TAG = "#NETUTILS#";
	private static final int MAX_INTENTOS = 3;

	public static byte[] doConnect(String aurl, String post)
	{
		return doConnect(aurl, post, 0);
	}

	/**
	 * intentos counts the attempts already made, so at most MAX_INTENTOS (3) tries happen, and
	 * only a response code of -1 causes another try; any code other than 200 gives null. URLs not
	 * starting with "http" are taken as relative to CommonActivity.gameURL.
	 */
	public static byte[] doConnect(String aurl, String post, int intentos)
	{
		if (intentos>=MAX_INTENTOS) {
			return null;
		}

		System.setProperty("http.keepAlive", "false");

		URLConnection urlConn = null;
		byte[] fileBin = null;

		byte[] buff = new byte[16384];
		try
		{
			if (!aurl.startsWith("http")) {
				aurl = CommonActivity.gameURL+aurl;
			}
			URL url = new URL(aurl);
			urlConn = url.openConnection();
			urlConn.setRequestProperty("User-Agent", "Acme Client");
			urlConn.setRequestProperty("Connection", "close");
			
			int connectionTimeout = 10000;
			int readTimeout = 15000;
			
			urlConn.setConnectTimeout(connectionTimeout);
			urlConn.setReadTimeout(readTimeout);
			
			// Enabling output and writing the body is what makes HttpURLConnection send a POST;
			// the METHOD header does not change the method.
			if (post!=null) {
				urlConn.setDoOutput(true);
				urlConn.setRequestProperty("METHOD", "POST");
				urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
				wr.write(post);
				wr.flush();
				wr.close();
			}
			
			urlConn.connect();
			urlConn.getContentLength();
			if (Compatibility.debuggable) {
				CommonActivity.myLog(TAG, "responseCode: "+((HttpURLConnection)urlConn).getResponseCode());
			}
			int resCode = ((HttpURLConnection)urlConn).getResponseCode();
			if (resCode==-1) {
				fileBin = doConnect(aurl, post, intentos+1);
			} else if (resCode==HttpURLConnection.HTTP_OK) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
				DataInputStream dis = new DataInputStream(urlConn.getInputStream());
				int count;
				while ((count = dis.read(buff, 0, buff.length))>0) {
					baos.write(buff, 0, count);
				}
				fileBin = baos.toByteArray();
				dis.close();
				baos.close();
				// Si la respuesta viene comprimida con gzip se descomprime; si no, se deja tal cual
				try {
					// GZIPInputStream throws on data without a gzip header, and the empty catch
					// then leaves fileBin as the raw body.
					dis = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(
							baos.toByteArray())));
					baos = new ByteArrayOutputStream(0);
					while ((count = dis.read(buff, 0, buff.length))>0) {
						baos.write(buff, 0, count);
					}
					fileBin = baos.toByteArray();
				} catch (Exception e) {
				}
				dis.close();
				if (Compatibility.debuggable) {
					CommonActivity.myLog(TAG, new String(fileBin));
				}
			}
		}
		catch (Exception e) {
			if (Compatibility.debuggable) {
				e.printStackTrace();
			}
			// Reads the error stream to its end so the failed response is consumed; only the last
			// chunk stays in buff for the debug log.
			try {
				InputStream es = ((HttpURLConnection)urlConn).getErrorStream();
				while (es.read(buff)>0);
				es.close();
				if (Compatibility.debuggable) {
					CommonActivity.myLog(TAG, "Error: "+new String(buff));
				}
			} catch (Exception ee) {}
		}

		buff = null;
		return fileBin;
	}

	/**
	 * params become request headers, not form fields, and the file, if given, is the raw body
	 * typed application/octet-stream unless contentType is set. Any exception yields null, and the
	 * connection manager is shut down after each call.
	 */
	public static byte[] sendFile(String aurl, File file, String contentType, HashMap<String, String> params)
	{
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		byte[] ret = null;
        try
        {
			HttpPost httppost = new HttpPost(aurl);
			if (file!=null) {
				String type = "application/octet-stream";
				if (contentType!=null) {
					type = contentType;
				}
				FileEntity fentity = new FileEntity(file, type);
				httppost.setEntity(fentity);
			}
			if (params!=null) {
				Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					httppost.addHeader(entry.getKey(), entry.getValue());
				}
			}
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			if (resEntity!=null) {
				InputStream is = resEntity.getContent();
				// The body is read to the end of the stream, whatever length is declared.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
				byte[] buff = new byte[8192];
				int read;
				while ((read = is.read(buff, 0, buff.length))>0) {
					baos.write(buff, 0, read);
				}
				is.close();
				resEntity.consumeContent();
				ret = baos.toByteArray();
			}
        } catch (Exception e) {}
		if (httpclient!=null) {
			httpclient.getConnectionManager().shutdown();
		}
        return ret;
	}

	/**
	 * Fills an array of exactly fileSize bytes, stopping at end of stream or when it is full,
	 * since a zero-length read returns 0. A short stream leaves the tail zeroed, and a negative
	 * size returns null.
	 */
	public byte[] readUncompressAll(InputStream is, int fileSize)
	{
		byte[] fileBin = null;
		int read;
		int pos = 0;
		try {
			fileBin = new byte[fileSize];
			while ((read = is.read(fileBin, pos, fileBin.length-pos))>0) {
				pos += read;
			}
		} catch (Exception e) {}
		return fileBin;
	}
	
	/**
	 * Errors building the URL or opening the connection propagate, while later errors are
	 * swallowed; the result is the body stream on 200 and null otherwise, and the caller must
	 * close it.
	 */
	public static InputStream OpenHttpConnection(String strURL) throws IOException {
		InputStream inputStream = null;
		URL url = new URL(strURL);
		URLConnection conn = url.openConnection();

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = httpConn.getInputStream();
			}
		} catch (Exception ex) {
		}
		return inputStream;
	}
}
