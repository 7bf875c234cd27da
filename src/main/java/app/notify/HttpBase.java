/*
 * Shared plumbing for requests and downloads: a static ten-thread pool that request tasks run on,
 * a per-instance config and progress dialog that subclasses fill in, and static helpers for
 * network type, a TLS context that trusts one bundled certificate, cookie storage and JSON
 * parsing.
 */
package app.notify;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP基本请求
 */
public class HttpBase {
    //线程池
    public static ExecutorService executor = Executors.newFixedThreadPool(10);
    public ProgressDialog progressDialog;
    public DialogHost config = new DialogHost();

    /**
     * Returns 1 for Wi-Fi, 2 for mobile, and -1 when there is no active network or it has any
     * other type, such as Ethernet; HttpRequester treats -1 as disconnected.
     */
    public static int getNetworkType(Context context) {
        int type = -1;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取NetworkInfo对象
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            //判断NetworkInfo对象是否为空 并且类型是否为WIFI
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }
            //判断NetworkInfo对象是否为空 并且类型是否为MOBILE
            else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 2;
            }
        }
        return type;
    }

    /**
     * Builds a TLS context whose trust store holds only the X.509 certificate read from the named
     * asset, so a server is accepted only if its chain verifies against it. Any failure is printed
     * and null is returned, which makes fetchResponse's getSocketFactory call fall into its
     * generic catch as code -1.
     */
    public static SSLContext createSslContext(Context context, String certName) {
        SSLContext sslContext = null;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream inputStream = context.getAssets().open(certName);
            Certificate certificate = certificateFactory.generateCertificate(inputStream);
            //ca其实类似于alias 别名 相当于key-value中的key
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            trustStore.setCertificateEntry("ca", certificate);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance
                    (TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    //缓存cookie
    public static void saveCookie(Context context, String cookie) {
        // apply writes asynchronously; HttpRequester reads this same Cookie key back when
        // useCookie is set.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Cookie", cookie).apply();
    }

    //Json转换
    public JSONObject parseJson(String data) throws JSONException {
        return new JSONObject(data);
    }
}
