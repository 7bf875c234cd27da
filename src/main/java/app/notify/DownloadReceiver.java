/*
 * Turns local download broadcasts into UI and listener calls for one Downloader: a start builds
 * the progress dialog, status updates move it, and success or failure unregisters the receiver,
 * dismisses the dialog and reports to the listener. It writes the downloader's totalSize and
 * progressDialog fields, which later status updates read back.
 */
package app.notify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.text.Strings;

/**
 * 下载广播接收器
 */
public class DownloadReceiver extends BroadcastReceiver {
    public final Downloader downloader;
    public final DialogHost config;

    public DownloadReceiver(Downloader downloader, DialogHost config) {
        this.downloader = downloader;
        this.config = config;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // On failure the listener gets code -1 and a fixed message; no path or cause from the
        // broadcast is passed on.
        if (intent.getAction().equals("download_failure")) { // 下载失败
            Downloader.unregisterReceiver(downloader);
            if (downloader.progressDialog != null) {
                downloader.progressDialog.dismiss();
            }
            config.listener.onFailure(-1, "DOWNLOAD ERROR!");
        } else if (intent.getAction().equals("download_success")) { //下载成功
            // The path is wrapped as a one-field JSON object, so the listener receives the same
            // JSONObject type as HTTP requests; JSONObject.quote escapes any quotes or backslashes
            // in the path.
            String data = Strings.startBuilder("{\"path\":")
                    .append(JSONObject.quote(intent.getStringExtra("path")))
                    .append("}")
                    .toString();
            Downloader.unregisterReceiver(downloader);
            if (downloader.progressDialog != null) {
                downloader.progressDialog.dismiss();
            }
            // A JSONException from parsing or from onSuccess itself is only printed, and the
            // listener hears nothing further.
            try {
                config.listener.onSuccess(downloader.parseJson(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (intent.getAction().equals("download_start")) { //开始下载
            // A dialog needs a live Activity; an application context or a cleared reference gets none.
            if (config.showProgress && config.contextRef.get() instanceof Activity) {
                //开启进度条
                downloader.totalSize = intent.getIntExtra("size", 0);
                Context dialogContext = config.contextRef.get();
                // Dismisses any earlier dialog, such as the loading dialog the Downloader
                // constructor showed, before the horizontal bar takes its place.
                if (downloader.progressDialog != null) {
                    downloader.progressDialog.dismiss();
                }
                downloader.progressDialog = new ProgressDialog(dialogContext);
                downloader.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloader.progressDialog.setCancelable(false);
                downloader.progressDialog.setCanceledOnTouchOutside(false);
                downloader.progressDialog.setTitle("下载中...");
                downloader.progressDialog.setMax(downloader.totalSize);
                if (downloader.cancellable) {
                    downloader.progressDialog.setButton2("取消", new CancelClickListener(downloader, dialogContext));
                }
                downloader.progressDialog.show();
            }
        } else if (intent.getAction().equals("download_status")) { //更新下载状态
            if (config.showProgress) {
                // Progress is in bytes against the max set at start; for 1572864 of 3145728 bytes
                // the label reads 1.50M/3.00M.
                int length = intent.getIntExtra("length", 0);
                int totalSize = downloader.totalSize;
                if (downloader.progressDialog != null) {
                    downloader.progressDialog.setProgress(length);
                    downloader.progressDialog.setProgressNumberFormat(String.format(Locale.getDefault(), "%.2fM/%.2fM",
                            length / 1024.0 / 1024.0, totalSize / 1024.0 / 1024.0));
                }
            }
        }
    }
}
