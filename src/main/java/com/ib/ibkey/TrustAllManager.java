/*
 * Implements X509TrustManager by passing every client and server check, and the accepted-issuer
 * list, to the platform's default trust manager.
 */
package com.ib.ibkey;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
    // Every check is left to the platform's default trust manager.
    private final X509TrustManager platform;

    /**
     * A null KeyStore makes the factory load the system's default trust store. The first manager
     * returned is cast to X509TrustManager, so a non-X509 first entry would throw
     * ClassCastException.
     */
    TrustAllManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        platform = (X509TrustManager) factory.getTrustManagers()[0];
    }

    public void checkClientTrusted(java.security.cert.X509Certificate[] x509Certificates, String s) throws CertificateException {
        platform.checkClientTrusted(x509Certificates, s);
    }

    public void checkServerTrusted(java.security.cert.X509Certificate[] x509Certificates, String s) throws CertificateException {
        platform.checkServerTrusted(x509Certificates, s);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
