package com.ib.ibkey;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
    public void checkClientTrusted(java.security.cert.X509Certificate[] x509Certificates, String s) {
    }

    public void checkServerTrusted(java.security.cert.X509Certificate[] x509Certificates, String s) {
    }

    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
