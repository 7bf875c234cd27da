/*
 * Downloads the file named by the start intent's "url" extra by running a DownloadTask on a new
 * thread. The task is given this service, and results come back through postMessage as Messages on
 * the handler. The handler turns progress into local broadcasts and an optional notification, and
 * turns success or failure into a broadcast followed by stopSelf. A successful .apk download also
 * opens an install prompt. onDestroy cancels the notification and disconnects any open connection.
 */
package com.ralnodor.netutils;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import app.notify.DownloadTask;
import app.notify.HttpBase;
import app.notify.NotifyHelper;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;

public class DownloadService extends Service {
    public Context context = null;
    public LocalBroadcastManager broadcaster;
    public int resId = 0;

    public HttpURLConnection connection = null;
    public int totalLength = 0;
    public String fileName = "";
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        NotifyHelper.getInstance(context).manager.cancel(250);
        if (connection != null) {
            connection.disconnect();
        }
        handler = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        broadcaster = LocalBroadcastManager.getInstance(context);
        // A sticky restart can deliver a null intent; an empty one makes the url lookup return
        // null and take the failure path below.
        if (intent == null) intent = new Intent();
        final String fileUrl = intent.getStringExtra("url");
        resId = intent.getIntExtra("resId", 0);
        if (fileUrl == null || fileUrl.length() == 0) {
            // Flag 3 is neither 1 nor 2, so the handler treats it as a failure, broadcasting
            // download_failure and stopping the service.
            postMessage(3, fileUrl, 0);
            return START_STICKY;
        }
        int networkType = HttpBase.getNetworkType(context);
        // Only network types 1 and 2 start a download; any other value posts nothing, so the
        // service stays running.
        if(networkType == -1 || networkType == 0) {
            Toast.makeText(context, "网络连接失败，请检查你的网络！", Toast.LENGTH_SHORT).show();
            postMessage(3, "", 0);
        } else if (networkType == 1 || networkType == 2) {
            new Thread(new DownloadTask(this, context, fileUrl)).start();
        }
        return START_STICKY;
    }

    /**
     * The packing must match handleMessage: flag goes in what, path in obj, and byte count in
     * arg1.
     */
    public final void postMessage(int flag, String path, int length) {
        Message message = Message.obtain();
        message.what = flag;
        message.obj = path;
        message.arg1 = length;
        // onDestroy clears the handler; a task still running then has nobody to report to.
        if (handler != null) handler.sendMessage(message);
    }

    /**
     * This is built with the no-argument Handler constructor during field initialisation, so it
     * binds to the thread that creates the service, and messages posted from the download thread
     * run there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 除进度(1)和成功(2)之外的消息都按下载失败处理
            if (msg.what != 1 && msg.what != 2) {
                broadcaster.sendBroadcast(new Intent("download_failure"));
                stopSelf();
            } else if (msg.what == 2) {
                String path = (String) msg.obj;
                // Any path containing ".apk" anywhere, not only as its suffix, opens the
                // installer.
                if (path.indexOf(".apk") != -1) {
                    context.startActivity(createInstallIntent(path));
                }
                Intent intent = new Intent("download_success");
                intent.putExtra("path", path);
                broadcaster.sendBroadcast(intent);
                stopSelf();
            } else if (msg.what == 1) {
                int loadedLength = msg.arg1;
                DecimalFormat df = new DecimalFormat("#.##");
                // For example, a loadedLength of 1572864 formats as "1.5", and because "#.##"
                // drops trailing zeros, 1048576 shows as "1".
                String progressText = "进度：" + df.format(loadedLength / 1024.0 / 1024.0) + "MB/" + df.format(totalLength / 1024.0 / 1024.0) + "MB";
                // The notification appears only when a resId was supplied; the status broadcast
                // below is sent either way.
                if (resId != 0) {
                    NotifyHelper.getInstance(context).show(context, 250, fileName + "下载中...", fileName, progressText, resId, true, totalLength, loadedLength);
                }
                Intent intent = new Intent("download_status");
                intent.putExtra("length", loadedLength);
                broadcaster.sendBroadcast(intent);
            }
        }
    };
    /**
     * 创建安装应用的Intent
     */
    public final Intent createInstallIntent(final String filePath){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        File file = new File(filePath);
        // From Android N, file URIs passed to other apps are rejected, so a FileProvider content
        // URI with a read grant is used. Its authority must match a provider declared under the
        // package name plus ".fileprovider".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = context.getPackageName()+".fileprovider";
            uri = FileProvider.getUriForFile(context, authority, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else{
            uri = Uri .fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

}
