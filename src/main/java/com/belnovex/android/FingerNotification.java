/*
 * Posts one notification built from a push message bundle, using appearance settings stored
 * beforehand. The setters and createChannel only fill fields; showNotification reads them all when
 * it runs, so they must be called first. Fields never set keep their defaults of 0 or null.
 * Without a channel, the builder form without a channel id is used.
 */
package com.belnovex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * FingerNotification.java
 * 푸시 메시지(data.title, data.message)를 알림으로 보여준다. 알림을 누르면 전달받은 PendingIntent 가 열리고 알림은 사라진다.
 */
public class FingerNotification {

	private Context context;
	private NotificationManager manager;
	/**
	 * The notify id; posting again with the same id replaces the earlier notification. It defaults
	 * to 0.
	 */
	private int identifier;
	private int icon;
	private int color;
	private Bitmap largeIcon;
	private long[] vibrate;
	private int lightColor, lightOnMs, lightOffMs;
	private String channelId;

	public FingerNotification(Context context) {
		this.context = context;
		this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void setNofiticaionIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setLargeIcon(Bitmap largeIcon) {
		this.largeIcon = largeIcon;
	}

	public void setVibrate(long[] vibrate) {
		this.vibrate = vibrate;
	}

	public void setLights(int argb, int onMs, int offMs) {
		this.lightColor = argb;
		this.lightOnMs = onMs;
		this.lightOffMs = offMs;
	}

	/** Android 8.0 이상 : 알림 채널 생성 */
	public void createChannel(String id, String name) {
		// NotificationChannel exists only from Android 8.0, so this must not be called below that
		// level. The id is kept so that later builders attach to this channel.
		manager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH));
		channelId = id;
	}

	public void showNotification(Bundle data, PendingIntent contentIntent) {
		Notification.Builder builder = channelId != null ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
		builder.setSmallIcon(icon)
				.setColor(color)
				.setLargeIcon(largeIcon)
				.setVibrate(vibrate)
				.setLights(lightColor, lightOnMs, lightOffMs)
				.setContentTitle(data.getString("data.title"))
				.setContentText(data.getString("data.message"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// setAutoCancel above removes the notification when it is tapped, after contentIntent is
		// sent.
		manager.notify(identifier, builder.build());
	}
}
