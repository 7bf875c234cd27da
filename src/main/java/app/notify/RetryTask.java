/*
 * Runnable posted after a failed request; it takes the owning requester from the task and starts
 * the request again with that requester's config.
 */
package app.notify;

/**
 * 失败回调重试
 */
public class RetryTask implements Runnable {
    public final HttpRequester.RequestTask requestTask;

    public RetryTask(HttpRequester.RequestTask requestTask) {
        this.requestTask = requestTask;
    }

    @Override
    public void run() {
        HttpRequester httpRequester = requestTask.outer();
        HttpRequester.launch(httpRequester, httpRequester.config);
    }
}
