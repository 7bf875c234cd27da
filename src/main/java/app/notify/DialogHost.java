/*
 * Mutable holder of one request's options; every field is public with a default, so callers adjust
 * it after construction.
 */
package app.notify;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * <dl>
 * <dt><b>Package:</b></dt>
 * <dd>app.notify</dd>
 * <dt><b>Encoding:</b></dt>
 * <dd>UTF-8</dd>
 * <dt><b>Description:</b></dt>
 * <dd>
 *
 * 存储通知的相关选项
 * <p>
 *
 * </dd>
 * </dl>
 */
public class DialogHost {

  public DialogHost() {}

  public String url = "";

  public String certName = "";

  public String cookie = "";

  public boolean showProgress = false;

  public boolean useCookie = false;

  /**
   * HttpRequesterTest sets this to 1 after construction and expects two requests.
   */
  public int retryCount = 0;

  /**
   * Default timeout of 10000 ms, that is 10 seconds.
   */
  public int timeoutMs = 10000;

  public ResponseListener listener;

  /** Weak reference to the context */
  public WeakReference<Context> contextRef;
}
