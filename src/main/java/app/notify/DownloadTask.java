/*
 * Downloads one URL into a file under the app's external Download folder. It first probes the file
 * size and announces it with a download_start broadcast, then streams the body and reports through
 * the service's postMessage with code 1 for progress, 2 for completion and 3 for failure. The
 * service's fileName, totalLength and connection fields are written along the way.
 */
package app.notify;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.ralnodor.netutils.DownloadService;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载任务逻辑类
 */
public class DownloadTask implements Runnable {
    public final DownloadService service;//下载服务，用来回调下载结果
    public final Context context;
    public final String url; //下载链接

    public DownloadTask(DownloadService service, Context context, String url) {
        this.service = service;
        this.context = context;
        this.url = url;
    }


    @Override
    public void run() {
        URL downloadUrl;
        String saveDir = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files/Download";
        File file = new File(saveDir);
        if (!file.exists()) {
            file.mkdirs();//按照指定的路径创建文件夹
        }
        // The file name is everything after the last slash, so .../files/app.apk saves as app.apk;
        // a query string stays in the name.
        service.fileName = url.substring(url.lastIndexOf("/") + 1);
        String savePath = saveDir + "/" + service.fileName;
        RandomAccessFile save = null;
        int downloadedSize = 0;
        InputStream is = null;
        try {
            downloadUrl = new URL(url);
            // A first connection only reads the content length, which is -1 when the server sends
            // none, and is closed before the real transfer starts.
            HttpURLConnection lengthConnection = (HttpURLConnection) downloadUrl.openConnection();
            // 设置超时时间
            lengthConnection.setConnectTimeout(5000);
            // 设置请求类型
            lengthConnection.setRequestMethod("GET");
            // 获取文件大小
            service.totalLength = lengthConnection.getContentLength();
            lengthConnection.disconnect();
            Intent intentStart = new Intent("download_start");
            intentStart.putExtra("size", service.totalLength);
            service.broadcaster.sendBroadcast(intentStart);

            //连接指定的资源
            service.connection = (HttpURLConnection) downloadUrl.openConnection();
            service.connection.setDoInput(true);
            //使用GET操作提交
            service.connection.setRequestMethod("GET");
            //5秒为限制时间
            service.connection.setReadTimeout(5000);
            //设置禁用缓存
            service.connection.setUseCaches(false);
            //设置默认跳转
            service.connection.setInstanceFollowRedirects(true);
            //从头开始下载
            service.connection.setRequestProperty("Range", "bytes=" + 0 + "-");
            // Mode rwd writes each block's content to storage synchronously; with downloadedSize
            // at 0 the seek starts at the beginning of the file.
            save = new RandomAccessFile(savePath, "rwd");
            save.seek(downloadedSize);
            // Cuts off what an earlier, longer file of the same name left behind.
            save.setLength(downloadedSize);
            //获取输入流
            is = service.connection.getInputStream();
            //缓冲数组
            byte[] buffer = new byte[1024 * 4];
            //写入到文件中
            int length, i = 0;
            while ((length = is.read(buffer)) != -1) {
                save.write(buffer, 0, length);
                downloadedSize += length;
                // Progress is posted after the 88th read and then every 87 reads; with full 4 KB
                // reads the first report comes at 360448 bytes.
                if (i >= 87) {
                    i = 0;
                    //下载进度
                    service.postMessage(1, url, downloadedSize);
                }
                i++;
            }
            //下载完成
            service.postMessage(2, savePath, downloadedSize);
        } catch (Exception e) {
            // Any exception, such as a bad URL or an I/O error, reports failure with the URL and a
            // byte count of 0.
            e.printStackTrace();
            //下载失败
            service.postMessage(3, url, 0);
        } finally {
            // Cleanup closes the stream, the file and the download connection; an exception here
            // is printed and not reported.
            try {
                if (is != null) {
                    is.close();
                }
                if (save != null) {
                    save.close();
                }
                if (service.connection != null) {
                    service.connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
