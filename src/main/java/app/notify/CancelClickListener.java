/*
 * Dialog button handler that cancels a download: it stops the download service through the
 * downloader's service intent, then detaches the downloader's broadcast receiver so no later
 * progress or result reaches it.
 */
package app.notify;

import android.content.Context;
import android.content.DialogInterface;

/**
 * 取消下载按钮监听器
 */
public class CancelClickListener implements DialogInterface.OnClickListener {
    public final Downloader downloader;
    public final Context context;

    public CancelClickListener(Downloader downloader, Context context) {
        this.downloader = downloader;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //停止服务
        context.stopService(downloader.serviceIntent);
        //取消广播接收
        Downloader.unregisterReceiver(downloader);
    }
}
