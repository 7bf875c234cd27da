/*
 * Posts ongoing notifications that the user cannot dismiss, with an optional progress bar, through
 * one shared NotificationManager. A plain Notification object is filled first as a holder of
 * settings. Its fields are then copied into a Notification.Builder, and API-level checks decide
 * which builder calls are made. From Android O on, each notification id gets its own channel, and
 * before that channel is created, cleanNotification deletes the app's other channels that have no
 * active notification. Calling show again with the same id replaces the notification already
 * posted.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import app.notify.compat.NotificationActions;
import app.notify.compat.NotificationText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <dl>
 * <dt><b>Package:</b></dt>
 * <dd>app.notify</dd>
 * <dt><b>Encoding:</b></dt>
 * <dd>UTF-8</dd>
 * <dt><b>Description:</b></dt>
 * <dd>
 * 
 * 通知帮助类
 * <p>
 * 
 * </dd>
 * </dl>
 * 
 */
public class NotifyHelper {

  // 构造的时候赋值
  public NotificationManager manager;

  /**
   * Shared object handed out by getInstance; it is created on the first call and reused
   * afterwards.
   */
  public static NotifyHelper instance;

  public NotifyHelper(Context context) {
    // In a freshly constructed object this field is still null, so the system service lookup runs
    // on every construction.
    if (manager == null) {
      manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
  }

  // 单例模式
  public static NotifyHelper getInstance(Context context) {
    // Only the context passed on the first call is used to fetch the manager; contexts passed on
    // later calls are ignored.
    if (instance == null) instance = new NotifyHelper(context);
    return instance;
  }

  /**
   * Posts the notification under this id, replacing any earlier one with the same id. From O on
   * each id gets its own channel whose id is the package name followed by the id, e.g. "app" and 7
   * give "app7". The ticker is the text shown in the status bar.
   */
  public void show(Context context, int id, String ticker, String title, String body, int icon,
      boolean progressbar, int max, int progress) {
    List<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();
    List<NotificationCompat.Action> invisibleActions = new ArrayList<NotificationCompat.Action>();

    // 通知的发布时间
    Notification notification = new Notification();
    // The timestamp is copied into the builder with setWhen, and it is displayed because
    // setShowWhen(true) is applied from JELLY_BEAN_MR1 on.
    notification.when = System.currentTimeMillis();
    notification.audioStreamType = Notification.STREAM_DEFAULT;

    ArrayList<String> people = new ArrayList<String>();

    // 给通知设置一个图标
    notification.icon = icon;

    // 状态栏提示文字
    notification.tickerText = NotificationText.limitCharSequenceLength(ticker);

    // 通知标题
    CharSequence contentTitle = NotificationText.limitCharSequenceLength(title);

    // 通知正文内容
    CharSequence contentText = NotificationText.limitCharSequenceLength(body);

    // Lights use the default pattern. Before O these defaults reach the builder through
    // setDefaults, while on O and later they are reset to zero further down.
    notification.defaults = Notification.DEFAULT_LIGHTS;
    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    // 添加一个渠道（NotificationChannel）
    NotificationChannel channel = null;
    String channelId = null;
    // The channel id and the posting id are tied together: package "app" with id 7 gives channel
    // "app7", created with high importance under the display name "通知".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      channel = new NotificationChannel(context.getPackageName() + id, "通知",
          NotificationManager.IMPORTANCE_HIGH);

      channelId = context.getPackageName() + id;
      // 删除没有活动通知的渠道
      cleanNotification();
      manager.createNotificationChannel(channel);
    }
    // Without a progress bar both values become zero, and setProgress(0, 0, false) shows no bar.
    // For example, progressbar false with max 100 and progress 40 still posts without a bar.
    if (!progressbar) {
      max = 0;
      progress = 0;
    }

    // Auto-cancel is cleared and the ongoing flag is set, so tapping does not remove the
    // notification and the user cannot swipe it away. It stays until it is replaced under the same
    // id or cancelled through the manager.
    notification.flags &= (~Notification.FLAG_AUTO_CANCEL);
    // 常驻通知，不可清除
    notification.flags |= Notification.FLAG_ONGOING_EVENT;
    Intent notificationIntent = new Intent();
    // The content intent is empty and one-shot, so it can be sent at most once. From S on a
    // mutability flag is required.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 1, notificationIntent,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    // This extras bundle is applied to the builder only below N, and it stays empty unless car
    // extensions are added to it.
    Bundle extrasBuilder = new Bundle();

    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Binds the notification to the per-id channel created above, so on these versions its
      // importance comes from that channel.
      builder = new Notification.Builder(context, channelId);
    } else {
      builder = new Notification.Builder(context);
    }
    // 设置通知显示的时间
    builder.setWhen(notification.when)
        // 给通知设置一个图标
        .setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView)
        .setTicker(notification.tickerText, null).setVibrate(notification.vibrate)
        .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
        .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
        .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
        .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
        .setDefaults(notification.defaults)
        // 通知标题
        .setContentTitle(contentTitle)
        // 通知正文内容
        .setContentText(contentText).setContentInfo(null).setContentIntent(contentIntent)
        .setDeleteIntent(notification.deleteIntent)
        .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
        .setLargeIcon((Bitmap) null).setNumber(0).setProgress(max, progress, false);
    // Each setter inside these version checks exists only from the API level tested, so older
    // devices skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      builder.setSubText(null)
          .setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT);
    }
    for (NotificationCompat.Action action : actions) {
      Notification.Action.Builder actionBuilder = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
        actionBuilder =
            new Notification.Action.Builder(action.icon, action.title, action.actionIntent);
      } else {
        builder.addAction(action.icon, action.title, action.actionIntent);
        continue;
      }
      android.support.v4.app.RemoteInput[] remoteInputArr = action.getRemoteInputs();
      if (remoteInputArr != null) {
        RemoteInput[] realInputs = new RemoteInput[remoteInputArr.length];
        if (remoteInputArr.length > 0) {
          // 非空的远程输入在这里会抛出异常
          throw new NullPointerException();
        }
        for (RemoteInput remoteInput : realInputs) {
          actionBuilder.addRemoteInput(remoteInput);
        }
      }

      Bundle actionExtras;
      if (action.getExtras() != null) {
        actionExtras = new Bundle(action.getExtras());
      } else {
        actionExtras = new Bundle();
      }
      actionExtras.putBoolean("android.support.allowGeneratedReplies", action.getAllowGeneratedReplies());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        actionBuilder.setAllowGeneratedReplies(action.getAllowGeneratedReplies());
      }

      actionExtras.putInt("android.support.action.semanticAction", action.getSemanticAction());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        actionBuilder.setSemanticAction(action.getSemanticAction());
      }
      actionExtras.putBoolean("android.support.action.showsUserInterface", action.getShowsUserInterface());
      actionBuilder.addExtras(actionExtras);
      builder.addAction(actionBuilder.build());
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      builder.setShowWhen(true);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      builder.setLocalOnly(false);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      builder.setGroup(null).setGroupSummary(false).setSortKey(null);
    }
    // Private visibility hides the content on a secure lock screen, and no public version is
    // supplied to replace it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setCategory(null).setColor(Notification.COLOR_DEFAULT)
          .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(null)
          .setSound(notification.sound, notification.audioAttributes);

      Iterator<String> iterator = people.iterator();
      while (iterator.hasNext()) {
        String person = iterator.next();
        builder.addPerson(person);
      }
    }
    Bundle builderExtras;
    if (invisibleActions.size() > 0) {
      Bundle newExtras = new Bundle();
      Bundle storedCarExtensions = newExtras.getBundle("android.car.EXTENSIONS");
      Bundle carExtensions = storedCarExtensions != null ? storedCarExtensions : new Bundle();
      Bundle invisibleActionBundles = new Bundle();
      for (int i = 0; i < invisibleActions.size(); i++) {
        invisibleActionBundles.putBundle(Integer.toString(i),
            NotificationActions.getBundleForAction(invisibleActions.get(i)));
      }
      carExtensions.putBundle("invisible_actions", invisibleActionBundles);
      builderExtras = newExtras == null ? new Bundle() : newExtras;
      builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
      extrasBuilder.putBundle("android.car.EXTENSIONS", carExtensions);
    } else {
      builderExtras = null;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      builder.setExtras(builderExtras).setRemoteInputHistory((CharSequence[]) null);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setBadgeIconType(Notification.BADGE_ICON_NONE).setShortcutId(null).setTimeoutAfter(0)
          .setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
      // On O and later channelId is always non-empty here. Sound, defaults, lights and vibration
      // are therefore cleared on the builder, and alerting follows the channel's own settings.
      if (!TextUtils.isEmpty(channelId)) {
        builder.setSound(null);
        builder.setDefaults(0);
        builder.setLights(0, 0, 0);
        builder.setVibrate(null);
      }
    }
    // From N on, setExtras was already called above with builderExtras, so only older versions
    // take the separate extras bundle.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      builder.setExtras(extrasBuilder);
    }

    // Building last ensures that every version-gated setting above is included. Posting under an
    // id that is already shown updates that notification in place.
    Notification noti = builder.build();
    // 给定一个id(以后可以利用这个id来避免通知重复or修改已通知的内容等等)
    manager.notify(id, noti);
  }

  /**
   * Deletes the app's channels that have no active notification. Each channel is skipped if its id
   * is null or equals the literal "通知". For every other channel, the app's active notifications
   * with a matching channel id are counted, and the channel is deleted when that count is zero.
   */
  private void cleanNotification() { // 删除无用的渠道
    String channelId;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      List<NotificationChannel> list = manager.getNotificationChannels();
      if (list == null || list.size() == 0) {
        return;
      }
      for (NotificationChannel existing : list) {
        if (existing.getId() == null || existing.getId().equals("通知")) {
          continue;
        }
        channelId = existing.getId();
        // -1 marks an empty id, so such a channel is never deleted; only a count of exactly zero
        // leads to deletion.
        int num = -1;
        if (!TextUtils.isEmpty(channelId)) {
          num = 0;
          // The active list is fetched again for each channel. It holds only this app's posted
          // notifications, so the channels behind currently shown ids are kept.
          StatusBarNotification[] notifications = manager.getActiveNotifications();
          for (StatusBarNotification notification : notifications) {
            Notification tmpNotification = notification.getNotification();
            if (tmpNotification == null) continue;
            if (channelId.equals(tmpNotification.getChannelId())) {
              num++;
            }
          }
        }
        // A channel that held notifications which were all cancelled is removed here. show creates
        // it again the next time it is used for that id.
        if (num == 0) manager.deleteNotificationChannel(existing.getId());
      }
    }
  }
}
