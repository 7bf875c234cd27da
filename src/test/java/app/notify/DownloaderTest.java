/*
 * Tests Downloader and DownloadService against a MockWebServer that serves 600 KiB of seeded
 * random bytes. The server answers 404 for paths starting with /missing and, while slow is set,
 * sends 32 KiB every 100 ms. Each test creates the Downloader and then starts the service itself
 * from the intent that Downloader queued. It waits through the Recorder listener from
 * HttpRequesterTest, and checks the saved file, the progress dialog, notification 250, local
 * broadcasts and the install intent through Robolectric shadows.
 */
package app.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnodor.netutils.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final int ICON = android.R.drawable.stat_sys_download;
    private final byte[] body = new byte[600 * 1024];
    private final MockWebServer server = new MockWebServer();
    private final HttpRequesterTest.Recorder listener = new HttpRequesterTest.Recorder();
    private boolean slow;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // NotifyHelper is a singleton, so it is cleared to stop a helper built for an earlier
        // test's application from being reused.
        NotifyHelper.instance = null;
        // Seed 1 makes the body the same on every run, so a failed byte comparison can be
        // reproduced.
        new Random(1).nextBytes(body);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/missing")) {
                    return new MockResponse().setResponseCode(404);
                }
                MockResponse response = new MockResponse().setBody(new Buffer().write(body));
                // When throttled, 600 KiB takes 19 chunks of 32 KiB, about 1.9 s, which is long
                // enough for the cancel test to click mid-download.
                return slow ? response.throttleBody(32 * 1024, 100, TimeUnit.MILLISECONDS) : response;
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Starts the download and, as Android would, the service from the intent that Downloader sent. */
    private ServiceController<DownloadService> download(String path, int resId) {
        new Downloader(activity, server.url(path).toString(), resId, true, true, listener);
        // Robolectric only records the start intent, so the service is built from it here and
        // onStartCommand runs with start id 1.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private static File downloads(Context context) {
        // This is the app-specific external Download folder where the service is expected to save
        // the file.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files/Download");
    }

    @Test
    public void fileIsSavedWithProgressAndReachesOnSuccess() throws Exception {
        File saved = new File(downloads(activity), "file.bin");
        saved.getParentFile().mkdirs();
        // A larger stale file is written first, so the byte comparison below proves the download
        // replaced it in place instead of keeping it or choosing a new name.
        Files.write(saved.toPath(), new byte[body.length + 100]);
        ServiceController<DownloadService> service = download("/file.bin", ICON);

        // The success JSON carries the saved path, which must be this very file.
        assertEquals(Arrays.asList("start", "success " + new JSONObject().put("path", saved)), listener.await());
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(body.length, dialog.getMax());
        // The number format has no getter, so it is read by reflection; 614400 bytes is about
        // 0.586 MiB, which is printed as 0.59M.
        String progress = ReflectionHelpers.getField(dialog, "mProgressNumberFormat");
        assertTrue(progress, progress.matches("0\\.\\d\\dM/0\\.59M"));
        assertFalse(dialog.isShowing());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 250 stays while the service lives, and destroying the service removes it.
        assertNotNull(shadowOf(manager).getNotification(250));
        service.destroy();
        assertNull(shadowOf(manager).getNotification(250));
    }

    @Test
    public void failedDownloadReportsDownloadError() throws Exception {
        // The 404 reaches the listener as code -1 with a fixed message, not as the HTTP status.
        download("/missing.bin", 0);

        assertEquals(Arrays.asList("start", "failure -1 DOWNLOAD ERROR!"), listener.await());
    }

    @Test
    public void cancelButtonStopsTheServiceAndNoCallbackFollows() throws Exception {
        slow = true;
        DownloadService service = download("/slow.bin", 0).get();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waits for a second dialog, the progress dialog with the cancel button that replaces the
        // first loading dialog.
        HttpRequesterTest.Recorder.idleUntil(() -> ShadowDialog.getLatestDialog() != loading);

        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the click, so that stopService is recorded before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DownloadService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // As Android does after stopService; the running task then posts its failure.
        service.onDestroy();
        // After onDestroy, a late message from the task must not reach the listener, which keeps
        // only start.
        service.postMessage(3, "", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("start"), listener.events);
    }

    @Test
    public void missingUrlOrIntentFailsOnceAndStartsNoTask() throws Exception {
        List<Intent> failures = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failures.add(intent);
            }
        }, new IntentFilter("download_failure"));

        // The first start has an empty url, and the second passes a null intent, which Android may
        // hand to onStartCommand on a restart.
        Robolectric.buildService(DownloadService.class, new Intent().putExtra("url", "")).create().startCommand(0, 1);
        Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, 0, 2);
        // Allows about half a second each of real time and looper time for broadcasts; exactly two
        // failures means each bad start fails once and no task runs.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        assertEquals(2, failures.size());
    }

    @Test
    public void startWithoutTheActivityShowsNoProgressDialog() throws Exception {
        Downloader downloader = new Downloader(activity, server.url("/file.bin").toString(), 0, true, true, listener);
        Dialog loading = ShadowDialog.getLatestDialog();
        // With the context gone, the start broadcast finds no activity for a dialog.
        downloader.config.contextRef.clear();

        // The broadcast is sent synchronously, so the receiver has already run when the next line
        // checks the dialog.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("download_start").putExtra("size", 10));

        assertEquals(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadedApkStartsAnInstallIntentThroughTheFileProvider() throws Exception {
        download("/app.apk", 0);

        listener.await();
        // An .apk download opens an installer through ACTION_VIEW on a content URI from the
        // FileProvider authority, since newer Android refuses file URIs passed to other apps.
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.ralnodor.netutils.fileprovider", install.getData().getAuthority());
    }
}
