/*
 * Turns an incoming push broadcast into a system notification. onReceive acts only on the RECEIVE
 * action when it carries a "message" extra. It builds a notification titled with the app's label
 * and showing that message, then posts it under one fixed id, so each new push replaces the
 * previous notification instead of adding another. Tapping the notification opens
 * AlertsContainerActivity.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class IntentReceiver extends BroadcastReceiver
{
	private static final String logTag = "BaronWx:Push";
	/**
	 * notify with an id that is already showing updates that notification in place, which is why
	 * repeated pushes do not stack.
	 */
	private static final int notificationId = 28193;
	
	/**
	 * Reads the app label through its string resource id, so it depends on the manifest label
	 * being a string resource.
	 */
	public static String getApplicationName(Context context) 
	{
	    ApplicationInfo applicationInfo = context.getApplicationInfo();
	    int stringId = applicationInfo.labelRes;
	    return context.getString(stringId);
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		if (action.equals("com.google.android.c2dm.intent.RECEIVE")) 
		{
			// A push without a "message" extra posts nothing.
			if (extras == null || extras.get("message") == null)
				return;
			String message = extras.get("message").toString();
			// message receiver
            
	        int lastAlertId = context.getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE).getInt("lastTabSwitchCookie", 0);
	        
	        Intent notificationIntent = new Intent(context, AlertsContainerActivity.class);
	        // NEW_TASK is needed because a receiver's Context is not an Activity.
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        
	        // From Android 12 on, a PendingIntent must say whether it is mutable.
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, Notification.FLAG_AUTO_CANCEL | PendingIntent.FLAG_IMMUTABLE);

	        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);	        

	        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

	        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setSound(alarmSound)
	        .setContentTitle(getApplicationName(context))
	        .setContentText(message)
	        .setContentIntent(contentIntent)
	        .setAutoCancel(true)
	        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
	        
	        Notification n =  mBuilder.getNotification();
	        // Sets the notification LED to opaque red, on for 300 ms and off for 1000 ms,
	        // repeating while the notification is shown on devices that have the light.
	        n.flags |= Notification.FLAG_SHOW_LIGHTS;
	        n.ledARGB = Color.argb(255, 255, 0, 0);
	        n.ledOnMS = 300;
	        n.ledOffMS = 1000;
	        mNotificationManager.notify(notificationId, n);
		}
	}

}
