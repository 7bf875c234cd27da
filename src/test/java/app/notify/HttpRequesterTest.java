/*
 * Tests HttpRequester against an HTTPS MockWebServer that presents the certificate from the
 * test_cert.pem asset, joined with its private key from the test resources. Recorder turns each
 * ResponseListener callback into a string, and await runs the main looper until the last event is
 * no longer start, so each test reads the outcomes as a list. The tests cover the dialog, trust
 * limited to the asset certificate, cookie reuse, retries and the failure codes.
 */
package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
    static final String CERT = "test_cert.pem";
    private final MockWebServer server = new MockWebServer();
    private final Recorder listener = new Recorder();
    private Activity activity;

    /** Records every callback as a string, in order. */
    static class Recorder implements ResponseListener {
        final List<String> events = new ArrayList<>();

        public void onStart() {
            events.add("start");
        }

        public void onSuccess(JSONObject response) {
            events.add("success " + response);
        }

        public void onFailure(int code, String message) {
            events.add("failure " + code + " " + message);
        }

        /** Runs the main looper until a success or failure arrives. */
        List<String> await() throws InterruptedException {
            // A reused listener relies on start being recorded before await is called; otherwise
            // the previous outcome would end the wait at once.
            idleUntil(() -> !events.isEmpty() && !events.get(events.size() - 1).equals("start"));
            return events;
        }

        /** Runs the main looper until the condition holds, for 30 seconds at most. */
        static void idleUntil(BooleanSupplier condition) throws InterruptedException {
            // Runs 250 rounds, which is 25 s of looper time and about 5 s of real sleep, and
            // returns without failing if the condition never holds.
            for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        String pem;
        try (InputStream in = activity.getAssets().open(CERT);
             InputStream key = getClass().getResourceAsStream("/test_key.pem")) {
            // The certificate and key are joined into one PEM text, so the server presents exactly
            // the asset certificate that the requester is told to trust.
            pem = new String(in.readAllBytes()) + new String(key.readAllBytes());
        }
        serveWith(HeldCertificate.decode(pem));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void serveWith(HeldCertificate certificate) {
        // The false disables proxy tunnelling; calling this again before a request swaps the
        // certificate.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
    }

    private String url() {
        return server.url("/data").toString();
    }

    @Test
    public void jsonBodyReachesOnSuccessWhileTheDialogShows() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"value\"}"));

        // With the fourth argument true, the dialog is already showing when the constructor
        // returns.
        new HttpRequester(activity, url(), CERT, true, false, listener);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        assertEquals(Arrays.asList("start", "success {\"name\":\"value\"}"), listener.await());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void onlyTheAssetCertificateIsTrusted() throws Exception {
        // A new certificate valid for localhost fails only because it is not the asset one, so the
        // failure comes from trust and not from the hostname.
        serveWith(new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build());
        server.enqueue(new MockResponse().setBody("{}"));

        new HttpRequester(activity, url(), CERT, false, false, listener);

        // Transport errors have code -1, and their message varies, so only the prefix is checked.
        assertTrue(listener.await().get(1).startsWith("failure -1 "));
    }

    @Test
    public void savedCookieIsSentWithUseDefaultCookie() throws Exception {
        // With the cookie flag false, an empty Cookie header is sent but the Set-Cookie is still
        // stored; with it true, the stored value is sent.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "session=42").setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));

        new HttpRequester(activity, url(), CERT, false, false, listener);
        listener.await();
        new HttpRequester(activity, url(), CERT, false, true, listener);
        listener.await();

        assertEquals("", server.takeRequest().getHeader("Cookie"));
        assertEquals("session=42", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void failingRequestIsRetriedWhileRetryCountIsAboveZero() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("busy"));
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));

        // The count is set after the constructor returns, so the requester must read it only after
        // the first failure.
        new HttpRequester(activity, url(), CERT, false, false, listener).config.retryCount = 1;

        // The 500 is not reported, and each attempt calls onStart again, which gives two starts
        // and two requests.
        assertEquals(Arrays.asList("start", "start", "success {\"ok\":true}"), listener.await());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void retryWithoutNetworkDismissesTheDialog() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("busy"));

        new HttpRequester(activity, url(), CERT, true, false, listener).config.retryCount = 1;
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dropping the network before the retry makes it fail with code 7 instead of sending
        // again, and the dialog must still close.
        shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertEquals(Arrays.asList("start", "failure 7 Activity is disconnection"), listener.await());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failuresReportTheirCodes() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not here"));
        server.enqueue(new MockResponse().setBody("not json"));

        new HttpRequester(activity, url(), CERT, false, false, listener);
        listener.await();
        new HttpRequester(activity, url(), CERT, false, false, listener);
        listener.await();
        // Plain HTTP to the HTTPS server, with no certificate name, fails as a transport error
        // with code -1.
        new HttpRequester(activity, url().replace("https:", "http:"), null, false, false, listener);
        listener.await();
        shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // There is no start before this failure, and it is read without await: with no network,
        // the requester fails at once and never calls onStart.
        new HttpRequester(activity, url(), CERT, false, false, listener);

        assertEquals("failure 404 not here", listener.events.get(1));
        // A 404 reports its status and body, while a 200 whose body is not JSON reports code 5
        // with the raw body.
        assertEquals("failure 5 not json", listener.events.get(3));
        assertTrue(listener.events.get(5).startsWith("failure -1 "));
        assertEquals("failure 7 Activity is disconnection", listener.events.get(6));
    }
}
