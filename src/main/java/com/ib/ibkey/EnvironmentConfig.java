/*
 * Posts request bodies to a server and returns the response text. One session id is kept in a
 * static field shared by every caller: an INIT request clears it, the next Set-Cookie supplies a
 * new one, and later requests carry it as a jsessionid path parameter. setEnvironment picks the
 * servlet URL used by the other helpers, and each connection first installs process-wide HTTPS
 * defaults.
 */
package com.ib.ibkey;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class EnvironmentConfig {

	private static String s_sessId = null;

	public static String s_servletUrl = "https://gdcdyn.trading.example/sso/IBKeyMgr";
	public static String s_servletName = "IBKeyMgr";
	public static String s_initParams = "ACTION=INIT&";

	public static String exchangeData(boolean testing, String urlStr, String inBuffer, AppLogger appLogger) throws IOException {
		try {
			if (testing) {
				Log.v("HttpUtilities", "Request = "+urlStr +"?"+inBuffer);
				appLogger.log(testing, "INFO", "Request = "+urlStr +"?"+inBuffer, true);
			}

			// an INIT request starts a new server session
			if (urlStr != null && urlStr.contains(s_servletName) && inBuffer.contains(s_initParams)) {
				s_sessId = null;
			}
			if (s_sessId != null) {
				urlStr += ";jsessionid=" + s_sessId;
			}


			HttpURLConnection conn = openConnection(urlStr);

			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			PrintWriter out = new PrintWriter(conn.getOutputStream());
			out.print(inBuffer);
			out.close();

			InputStream in = conn.getInputStream();
			InputStreamReader reader = new InputStreamReader(in);
			char[] buf = new char[1024];
			StringBuilder builder = new StringBuilder();

			int read = 0;
			while ((read = reader.read(buf)) > 0) {
				builder.append(buf, 0, read);
			}
			reader.close();
			String ret = builder.toString();
			String cookie = conn.getHeaderField("Set-Cookie");
			if (s_sessId == null && cookie != null) {
				String id = "JSESSIONID";
				int start = cookie.indexOf(id + "=");
				// Example: for JSESSIONID=abc123; Path=/ start is 0, and the value runs from index
				// 11 up to the semicolon, giving abc123. With no semicolon, the value runs to the
				// end of the header.
				int end = cookie.indexOf(";", start);
				if (start >= 0) {
					s_sessId = cookie.substring(start + 1 + id.length(), end < 0 ? cookie.length() : end);
				}
			}

			Log.v("HttpUtilities", ret);

			return ret;

		} catch (Exception ex) {
			appLogger.log(testing, "ERROR", "Exception : exchangeData: " + urlStr + "?" + inBuffer + "; error: "+ex.getMessage(), true);
			Log.e("HttpUtilities", ex.toString());
			ex.printStackTrace();
			throw new IOException(ex.toString());
		}
	}

	public static HttpURLConnection openConnection(String urlStr) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		URL url = new URL(urlStr);
		// The defaults must be set before openConnection, because a new HttpsURLConnection takes
		// the default socket factory and hostname verifier when it is created.
		installTrustManager();
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(10000);
		Log.v("HttpUtilities", "got connection to " + urlStr);
		return conn;
	}

	protected static boolean isQaEnvironment() {
		// True when no URL is set or when it holds the URL that setEnvironment assigns for QA.
		return s_servletUrl  == null || "https://wit1.trading.example/sso/IBKeyMgr".equals(s_servletUrl);
	}
	
	protected static String getBaseUrl() {
		return s_servletUrl.substring(0, s_servletUrl.indexOf("/sso"));
	} 
	
	protected static void setEnvironment(String environment) {
		if ("INTERNAL".equals(environment)) {
			s_servletUrl = "https://www.trading.example/sso/IBKeyMgr";
		} else if ("QA".equals(environment)) {
			s_servletUrl = "https://wit1.trading.example/sso/IBKeyMgr";
		} else if ("PROD".equals(environment)) {
			s_servletUrl = "https://gdcdyn.trading.example/sso/IBKeyMgr";
		}  else if ("HK".equals(environment)) {
			s_servletUrl = "https://www.trading-hk.example/sso/IBKeyMgr";
		} else {
			Log.v("HttpUtilities", "setEnvironment called with unknown param");
		}
		Log.v("HttpUtilities", "SERVLET_URL = " + s_servletUrl);
	}
	
	private static void installTrustManager() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext sc = SSLContext.getInstance("TLSv1");
		// Null arguments make the context use default key managers, trust managers and random
		// source.
		sc.init(null, null, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(sc.getSocketFactory()));
		HttpsURLConnection.setDefaultHostnameVerifier(new AllowedHostnameVerifier());
	}
}
