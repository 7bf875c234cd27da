/*
 * Issues one HTTPS GET per requester and delivers parsed JSON or a failure code to the listener,
 * retrying after failures. The constructor fills the config and calls startRequest, which checks
 * context and network, loads the cookie, shows a loading dialog and queues a RequestTask on the
 * shared pool. fetchResponse runs off the main thread, and onPostExecute either reports or posts a
 * RetryTask that calls startRequest again, with progressDialog and config shared by every attempt.
 */
package app.notify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

/**
 * HTTP请求器
 */
public class HttpRequester extends HttpBase {

    public HttpRequester(Context context, String url, String certName, boolean showProgress, boolean useDefaultCookie, ResponseListener listener) {
        config.contextRef = new WeakReference<>(context);
        config.url = url;
        config.certName = certName;
        config.showProgress = showProgress;
        config.useCookie = useDefaultCookie;
        config.listener = listener;
        startRequest(config);
    }

    /**
     * Returns a code and body: 0 with the body for HTTP 200, the status code with the error body
     * otherwise, or 4 for a socket timeout, 2 for other socket errors, 3 for out of memory and -1
     * for anything else, each paired with the exception message.
     */
    public static Pair<Integer, String> fetchResponse(DialogHost config) {
        HttpsURLConnection connection = null;
        String result = "";
        InputStream inputStream = null;
        int code = 0;
        try {
            connection = (HttpsURLConnection) new URL(config.url).openConnection();
            // With a certificate name the connection trusts only that bundled certificate;
            // otherwise trustAllHosts replaces the default socket factory used by new HTTPS
            // connections process-wide.
            if (config.certName != null && config.certName.length() != 0) {
                connection.setSSLSocketFactory(createSslContext(config.contextRef.get(), config.certName).getSocketFactory());
            } else {
                TrustAllCertificates.trustAllHosts();
            }
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setConnectTimeout(config.timeoutMs);
            connection.setReadTimeout(config.timeoutMs);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The Cookie header carries whatever startRequest loaded: the saved value, or an empty
            // string when useCookie is off.
            connection.setRequestProperty("Cookie", config.cookie);
            connection.connect();
            if (connection.getResponseCode() == 200) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
                code = connection.getResponseCode();
            }
            // A non-empty Set-Cookie header overwrites the stored cookie, so later requests with
            // useCookie send it back.
            if (connection.getHeaderField("Set-Cookie") != null && connection.getHeaderField("Set-Cookie").length() != 0) {
                saveCookie(config.contextRef.get(), connection.getHeaderField("Set-Cookie"));
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String inputLine;
            // Lines are joined with their line breaks removed; a JSON body parses the same either
            // way.
            while ((inputLine = reader.readLine()) != null) {
                builder.append(inputLine);
            }
            result = builder.toString();
        } catch (SocketTimeoutException e) {
            code = 4;
            e.printStackTrace();
            result = e.getMessage();
        } catch (SocketException e) {
            code = 2;
            e.printStackTrace();
            result = e.getMessage();
        } catch (OutOfMemoryError e) {
            code = 3;
            e.printStackTrace();
            result = e.getMessage();
        } catch (Exception e) {
            code = -1;
            e.printStackTrace();
            result = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new Pair<>(code, result);
    }

    public final void startRequest(DialogHost config) {
        try {
            // Each failed check reports through the listener and returns before onStart and before
            // any task is queued. While the Activity lives, a dialog left from an earlier attempt is
            // dismissed.
            if (config.contextRef.get() == null) {
                config.listener.onFailure(1, "Activity is destroyed");
                return;
            }
            if ((config.contextRef.get() instanceof Activity) && ((Activity) config.contextRef.get()).isFinishing()) {
                if (progressDialog != null) progressDialog.dismiss();
                config.listener.onFailure(1, "Activity is destroyed");
                return;
            }
            if (HttpBase.getNetworkType(config.contextRef.get()) == -1) {
                if (progressDialog != null) progressDialog.dismiss();
                config.listener.onFailure(7, "Activity is disconnection");
                return;
            }
            config.listener.onStart();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The cookie is read here on the calling thread and stored in config for fetchResponse to
        // use on the worker thread.
        if (config.useCookie) {
            config.cookie = PreferenceManager.getDefaultSharedPreferences(config.contextRef.get()).getString("Cookie", "");
        } else {
            config.cookie = "";
        }
        //判断是否需要显示加载提示
        if (config.contextRef.get() != null && config.contextRef.get() instanceof Activity && config.showProgress) {
            // A dialog still showing from an earlier attempt is reused, so retries do not stack
            // dialogs.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(config.contextRef.get(), null, "正在加载中，请稍后……");
            }
        }
        RequestTask requestTask = new RequestTask();
        // executeOnExecutor puts the task on the shared ten-thread pool instead of AsyncTask's
        // serial default, so different requesters can run at the same time.
        requestTask.executeOnExecutor(executor, 0);
    }

    //供重试任务重新发起请求
    public static void launch(HttpRequester requester, DialogHost config) {
        requester.startRequest(config);
    }

    public class RequestTask extends AsyncTask<Integer, Integer, Pair<Integer, String>> {
        @Override
        public Pair<Integer, String> doInBackground(Integer... params) {
            // Reads the outer requester's config field, the same object the constructor and launch
            // pass to startRequest.
            return fetchResponse(config);
        }

        //所属的请求器
        HttpRequester outer() {
            // Lets RetryTask reach the owning requester, since an AsyncTask runs only once and a
            // retry needs a new one.
            return HttpRequester.this;
        }

        @Override
        public void onPostExecute(Pair<Integer, String> result) {
            try {
                if (result.first != 0) {
                    // Retries while retryCount is above zero and the context is alive, each after
                    // one second on its main looper; with retryCount 2 and three timeouts the
                    // count goes 2, 1, 0 and the third result reports onFailure(4, message), so n
                    // retries mean n+1 attempts.
                    if (config.retryCount > 0) {
                        if (config.contextRef.get() != null) {
                            config.retryCount--;
                            Handler handler = new Handler(config.contextRef.get().getMainLooper());
                            handler.postDelayed(new RetryTask(this), 1000);
                        } else {
                            // With the context gone the retry is dropped and failure code 1 is
                            // reported instead.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (config.listener != null) {
                                config.listener.onFailure(1, "Activity is destroyed");
                            }
                        }
                    } else if (config.retryCount == 0) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (config.listener != null) {
                            config.listener.onFailure(result.first, result.second);
                        }
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (config.listener != null) {
                        try {
                            // A body that is not a JSON object, or a JSONException thrown by
                            // onSuccess itself, becomes failure code 5 with the raw body.
                            config.listener.onSuccess(parseJson(result.second));
                        } catch (JSONException e) {
                            config.listener.onFailure(5, result.second);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
