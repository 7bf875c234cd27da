/*
 * Trust manager that hands each client and server check to the platform's default X509 trust
 * manager, plus a helper that installs it in the default socket factory for new HttpsURLConnection
 * instances. trustAllHosts builds the shared trust manager array once and creates a fresh TLS
 * context on each call.
 */
package app.notify;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllCertificates implements X509TrustManager {
    public static final X509Certificate[] NO_CERTS = new X509Certificate[]{};
    public static TrustManager[] trustManagers;

    //使用系统证书校验作为默认的SSL配置
    public static void trustAllHosts() {
        // The array is created lazily and kept in a static field, so later calls reuse the same
        // trust manager instance.
        if (trustManagers == null) trustManagers = new TrustManager[]{new TrustAllCertificates()};
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    //系统默认的证书校验器
    private static X509TrustManager systemTrustManager() throws CertificateException {
        // Looked up again on each check, it returns the first X509 manager from a factory
        // initialized with a null KeyStore, meaning the system's installed CA certificates; no
        // such manager, or a factory error, becomes a CertificateException.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        systemTrustManager().checkClientTrusted(certificates, authType);
    }

    public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException {
        systemTrustManager().checkServerTrusted(xcs, string);
    }

    /**
     * Returns an empty issuer list rather than the system manager's accepted issuers.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return NO_CERTS;
    }
}
