/*
 * Accepts an HTTPS host only when its lowercased name is the allowed domain, a subdomain of it or
 * one of two fixed addresses, and the platform's default verifier also accepts the session; a null
 * host is rejected.
 */
package com.ib.ibkey;

import android.util.Log;

import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AllowedHostnameVerifier implements HostnameVerifier {
	
	@Override public boolean verify(final String s, final SSLSession sslSession) {
		Log.v("HttpUtilities","HostName = "+s);
		if (s == null) {
			return false;
		}
		final String host = s.toLowerCase(Locale.US);
		final boolean allowed =
			isSameOrSubdomain(host, "tradinghost.example") ||
			host.equals("203.0.113.125") ||
			host.equals("203.0.113.72") ;
		return allowed && HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
	}

	private static boolean isSameOrSubdomain(final String host, final String domain) {
		// The leading dot keeps names that merely end with the domain text from matching.
		return host.equals(domain) || host.endsWith("." + domain);
	}
}
