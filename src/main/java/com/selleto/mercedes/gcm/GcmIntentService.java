/*
 * Handles GCM intents passed on by GcmBroadcastReceiver. For a regular message, it parses the
 * "TogoInfo" extra as JSON and posts a notification from its "title" and "message"; send-error and
 * deleted messages are only logged. Every intent ends with completeWakefulIntent, which releases
 * the wake lock the receiver acquired, whatever the message type and even when the extras are
 * empty. Because the notification always uses NOTIFICATION_ID, a new message replaces the previous
 * notification instead of adding another.
 */
package com.selleto.mercedes.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selleto.mercedes.HomeActivity;
import com.selleto.mercedes.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	
	public static final int NOTIFICATION_ID = 18894;
    public static final String TAG = "GCM Demo";
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	Log.d("push", "handle notification");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) 
        {  // has effect of unparcelling Bundle
           
            Log.d("push", "Notification received");
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
            {
                Log.d("push", "MESSAGE_TYPE_SEND_ERROR");
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
            {
                Log.d("push", "MESSAGE_TYPE_DELETED");
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
            {
            	try {
					// A malformed "TogoInfo" string is caught and printed, and no notification is
					// shown.
					JSONObject togoInfo= new JSONObject(extras.getString("TogoInfo"));
					showBgNotification(togoInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            } 
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }
    
    private NotificationManager mNotificationManager;
    private void showBgNotification(JSONObject togoInfo){
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent detailIntent = new Intent(this, HomeActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context, and
        // SINGLE_TOP reuses HomeActivity when it is already on top.
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
 
		try {
			// With request code 0 and no flags, every notification yields the same PendingIntent
			// to HomeActivity.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, detailIntent, 0);
	    	

			// The message serves as both the collapsed text and the expanded big text. A missing
			// "title" or "message" throws JSONException, so nothing is posted.
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(this)
			        .setDefaults(Notification.DEFAULT_SOUND)
			        .setSmallIcon(R.drawable.ico114)
			        .setContentTitle(togoInfo.getString("title"))
			        .setStyle(new NotificationCompat.BigTextStyle()
					        .bigText(togoInfo.getString("message")))
			        .setAutoCancel(true)
			        .setContentText(togoInfo.getString("message")); 
			
	        mBuilder.setContentIntent(contentIntent);
	        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
