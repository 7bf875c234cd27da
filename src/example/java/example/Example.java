/*
 * Runs the library end to end under Robolectric and prints what comes back: a JSON request, a
 * download, a notification and three shell commands. Each network call gets its listener from
 * printer, which clears the shared done flag, and awaitResult then runs the main looper until a
 * callback sets it again, so the calls must run one after another. The download needs one extra
 * step: the service is built from the intent that Downloader queued, because Robolectric records
 * started services instead of running them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.os.Looper;

import app.notify.Downloader;
import app.notify.HttpRequester;
import app.notify.NotifyHelper;
import app.notify.ResponseListener;
import app.shell.FileMatcher;
import app.shell.LineCollector;
import app.shell.TokenCollector;

import com.ralnodor.netutils.DownloadService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with the library, under Robolectric, printing what comes back. Not part of the
 * test suite; the README runs it:
 * mvn -B test -Dtest=Example -Djson.url=https://... -Dfile.url=http://...
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set by either final callback of the current listener and polled by awaitResult, so only one
     * request can be waited on at a time.
     */
    private boolean done;

    private ResponseListener printer(final String job) {
        // The flag is reset when the listener is made, not when the request starts, so printer
        // must be called just before the request it serves.
        done = false;
        return new ResponseListener() {
            public void onStart() {
                System.out.println(job + ": started");
            }

            public void onSuccess(JSONObject response) {
                System.out.println(job + ": " + response);
                done = true;
            }

            public void onFailure(int code, String message) {
                System.out.println(job + " failed: " + code + " " + message);
                done = true;
            }
        };
    }

    /** Lets the main looper run, as Android's would, until the listener has its result. */
    private void awaitResult() throws InterruptedException {
        // Gives up quietly after 600 rounds: 60 s of looper time and about 6 s of real sleep,
        // during which background threads can make progress.
        for (int i = 0; i < 600 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The first flag shows a progress dialog and the second sends the saved cookie, as
        // HttpRequesterTest checks; the cert falls back to test_cert.pem when the cert property is
        // not set.
        new HttpRequester(activity, System.getProperty("json.url"), System.getProperty("cert", "test_cert.pem"),
                true, true, printer("JSON request"));
        awaitResult();

        new Downloader(activity, System.getProperty("file.url"), android.R.drawable.stat_sys_download, true, true,
                printer("download"));
        // Android would start the service from the intent that Downloader sent.
        Robolectric.buildService(DownloadService.class, shadowOf(activity.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        awaitResult();

        NotifyHelper notifyHelper = NotifyHelper.getInstance(activity);
        notifyHelper.show(activity, 1, "ticker", "Example", "half done", android.R.drawable.stat_sys_download,
                true, 100, 50);
        // The notification is read from the shadow of the same manager that the helper posts
        // through, under id 1.
        Notification notification = shadowOf(notifyHelper.manager).getNotification(1);
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ", "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " on channel "
                + notification.getChannelId());

        List<String> lines = new ArrayList<>();
        // canErr is false, so only stdout lines of both commands are collected, and stderr is
        // dropped.
        new LineCollector(1, false, new String[]{"echo hello", "uname -s"}, lines).execute();
        System.out.println("LineCollector: " + lines);
        Set<String> tokens = new TreeSet<>();
        // TokenCollector splits output only for id 158, so any other id would leave the set empty.
        new TokenCollector(158, false, new String[]{"echo one two three"}, tokens).execute();
        System.out.println("TokenCollector: " + tokens);
        List<String> matches = new ArrayList<>();
        // pom.xml is added only if stat finds it, which depends on the working directory.
        new FileMatcher(1, true, new String[]{"stat pom.xml"}, "pom.xml", matches, "pom.xml").execute();
        System.out.println("FileMatcher: " + matches);
    }
}
