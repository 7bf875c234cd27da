/*
 * Starts a background download and ties its progress to the UI. The constructor fills the shared
 * config, calls onStart, shows a loading dialog for an Activity, starts the download service and
 * then registers a DownloadReceiver for the four download actions on the local broadcast manager.
 * The receiver and the cancel button later call unregisterReceiver to detach it.
 */
package app.notify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnodor.netutils.DownloadService;

import java.lang.ref.WeakReference;

/**
 * HTTP下载器
 */
public class Downloader extends HttpBase {
    public Intent serviceIntent;
    public int totalSize = 0; //文件大小
    public LocalBroadcastManager broadcastManager; //广播管理器
    public BroadcastReceiver receiver;//广播接收器
    public boolean cancellable = true;

    /**
     * 构造方法
     *
     * @param context      上下文
     * @param url          下载链接
     * @param resId        资源ID，传给下载服务
     * @param showProgress 是否显示进度条
     * @param cancellable  能否取消下载
     * @param listener     结果回调监听
     */
    public Downloader(Context context, String url, int resId, boolean showProgress, boolean cancellable, ResponseListener listener) {
        this.cancellable = cancellable;
        // Only a weak reference is kept; DownloadReceiver checks it before building its progress
        // dialog.
        config.contextRef = new WeakReference<>(context);
        config.url = url;
        config.showProgress = showProgress;
        config.listener = listener;
        config.listener.onStart();
        // 判断是否需要显示加载提示
        if (context instanceof Activity && showProgress && progressDialog == null) {
            progressDialog = ProgressDialog.show(context, null, "正在加载中，请稍后……");
        }
        // 启动下载服务
        serviceIntent = new Intent(context, DownloadService.class);
        // The service receives the url and resId as intent extras; nothing here uses resId
        // otherwise.
        serviceIntent.putExtra("url", url);
        serviceIntent.putExtra("resId", resId);
        context.startService(serviceIntent);
        // 绑定广播
        broadcastManager = LocalBroadcastManager.getInstance(config.contextRef.get());//获取一个本地广播的实例
        IntentFilter filter = new IntentFilter();
        filter.addAction("download_failure");
        filter.addAction("download_start");
        filter.addAction("download_success");
        filter.addAction("download_status");
        receiver = new DownloadReceiver(this, config);
        broadcastManager.registerReceiver(receiver, filter);//注册广播
    }

    public static void unregisterReceiver(Downloader downloader) {
        // Does nothing when either field is unset; it is called from both DownloadReceiver and
        // CancelClickListener.
        if (downloader.receiver != null && downloader.broadcastManager != null) {
            downloader.broadcastManager.unregisterReceiver(downloader.receiver);
        }
    }
}
