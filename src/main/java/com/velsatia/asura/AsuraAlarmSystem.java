/*
 * Schedules, tracks and cancels local alarms through AlarmManager, turns fired alarms into
 * notifications, and hands tapped notifications back to native code. schedule packs the handle,
 * texts, channel ID and chunk bytes into a broadcast Intent whose PendingIntent request code is
 * the handle. isValid, cancel and findNextUnusedHandle find alarms by that request code alone.
 * When an alarm fires, the receiver calls handleAlarm, which frees the handle, counts alarms in
 * shared preferences and posts a single or grouped notification. A tap starts xAlarmReceiver;
 * handleIntent queues that Intent and a later update call delivers it to the native alarmCallback.
 */
package com.velsatia.asura;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class AsuraAlarmSystem
{	
	/**
	 * Broadcast target for every alarm PendingIntent. schedule, isValid, cancel and handleAlarm
	 * all build their Intents for this class, and lookups by handle match only while they agree.
	 */
	private static Class<?> s_xAlarmReceiverClass = AsuraAlarmReceiver.class;	
	
	/**
	 * Extra keys written by schedule and read back in handleAlarm and handleTriggeredAlarm. If a
	 * key is changed on one side only, the reader gets null, or 0 for the handle.
	 */
	private static final String s_xExtraID_Handle 		= "com.velsatia.asura.alarm_extra_handle";
	private static final String s_xExtraID_Title 		= "com.velsatia.asura.alarm_title";
	private static final String s_xExtraID_Text 		= "com.velsatia.asura.alarm_text";
	private static final String s_xExtraID_GroupText 	= "com.velsatia.asura.alarm_groupText";
	private static final String s_xExtraID_ChannelID 	= "com.velsatia.asura.alarm_channelID";
	private static final String s_xExtraID_ChunkData 	= "com.velsatia.asura.alarm_extra_chunkdata";
	
	/**
	 * Actions set on the notification's tap and dismiss Intents; handleIntent accepts only the tap
	 * action.
	 */
	private static final String s_xActionID_AlarmNotification 		= "asura.intent.action.ALARM_NOTIFICATION";
	private static final String s_xActionID_AlarmDismissedNotification 	= "asura.intent.action.ALARM_DISMISSED";	
	
	/**
	 * The handle associated with the group.
	 */
    private static final int iGroupHandle = Integer.MAX_VALUE;
    
	/**
	 * Our own constants for the importance of our channels.
	 */
	private static final int iIMPORTANCE_MINIMAL 	= 0;
	private static final int iIMPORTANCE_LOW 		= 1;
	private static final int iIMPORTANCE_DEFAULT = 2;
	private static final int iIMPORTANCE_HIGH 	= 3;
    
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
    private static ArrayList<Intent> s_xTriggeredAlarms = new ArrayList<Intent>();
    
	public static void initialise()
    {
    	
    }
    
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	public static void info(String xString) 
	{ 
	}

	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	public static boolean createNotificationChannel(String xChannelID, String xName, String xDescription, int iImportance)
	{
		// Notification channels exist only from API 26, so on older releases the method reports
		// success without doing anything.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
			return(true);

		/* Api level 26 required. */
		@TargetApi(android.os.Build.VERSION_CODES.O)
		class ImplementationApi26
		{
			public boolean createNotificationChannel(String xChannelID, String xName, String xDescription, int iImportance)
			{
				// Values outside 0..3 match no case and keep IMPORTANCE_NONE. For example,
				// iImportance 2 maps to IMPORTANCE_DEFAULT, while 7 stays IMPORTANCE_NONE.
				int iAndroidImportance = android.app.NotificationManager.IMPORTANCE_NONE;
				switch(iImportance)
				{
				case iIMPORTANCE_MINIMAL:
					iAndroidImportance = android.app.NotificationManager.IMPORTANCE_MIN;
					break;
				case iIMPORTANCE_LOW:
					iAndroidImportance = android.app.NotificationManager.IMPORTANCE_LOW;
					break;
				case iIMPORTANCE_DEFAULT:
					iAndroidImportance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
					break;
				case iIMPORTANCE_HIGH:
					iAndroidImportance = android.app.NotificationManager.IMPORTANCE_HIGH;
					break;
				}

				android.app.NotificationChannel xChannel = new android.app.NotificationChannel(xChannelID, xName, iAndroidImportance);
				xChannel.setDescription(xDescription);

				android.app.NotificationManager xNotificationManager =
						Asura.getAppContext().getSystemService(android.app.NotificationManager.class);
				// False is returned only when the NotificationManager service is unavailable.
				if (xNotificationManager != null)
				{
					Asura.OutputToDebugger.info("Creating channel " + xChannelID);
					xNotificationManager.createNotificationChannel(xChannel);
					return(true);
				}

				return(false);
			}
		}
		// The API-26 calls sit in a local class marked @TargetApi and are reached only after the
		// SDK check above has passed.
		return((new ImplementationApi26()).createNotificationChannel(xChannelID,xName,xDescription,iImportance));
	}
    
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	public static boolean schedule(int iHandle, int iOffsetSeconds, Object xProperties, byte[] xChunkData)
    {
    	// Properties arrive as Object. Anything other than AsuraAlarmProperties, null included, is
    	// rejected before any Intent is built.
    	if (xProperties instanceof AsuraAlarmProperties == false)
    	{
    		Asura.OutputToDebugger.error("Object passed to AsuraAlarmSystem.schedule is not of type AsuraAlarmProperties.");
    		return(false);
    	}
    	
    	info("Scheduling alarm!");
    	
    	AsuraAlarmProperties xAlarmProps = (AsuraAlarmProperties)xProperties;

    	Activity 			xActivity 		= Asura.getMainActivity();

    	/**
    	 * Android alarms will make use of the time in milliseconds since 1970.
    	 * However, we're not interested in dealing with the default timezone 
    	 * bias.
    	 */
    	Calendar 	xDateTime 			= Calendar.getInstance();
		// Zone plus DST offset in milliseconds at the current moment. iOffsetSeconds is treated as
		// local seconds since 1970, and subtracting the bias gives the UTC epoch time AlarmManager
		// uses: with a bias of 3,600,000 and iOffsetSeconds 7200, the trigger is 7,200,000 -
		// 3,600,000 = 3,600,000 ms. The 1000L factor makes the product a long, so large second
		// counts do not overflow int.
		long 		lTimezoneBias		= xDateTime.get(Calendar.ZONE_OFFSET) + xDateTime.get(Calendar.DST_OFFSET);
		info("Timezone bias: " + lTimezoneBias);
		long 		lMillisecondOffset	= iOffsetSeconds*1000L - lTimezoneBias;
    	
    	// The explicit Intent has no action, so it matches the bare Intents built in isValid,
    	// cancel and handleAlarm.
    	Intent xAlarmIntent = new Intent(xActivity, s_xAlarmReceiverClass);
    	xAlarmIntent.putExtra(s_xExtraID_Handle, iHandle);
    	xAlarmIntent.putExtra(s_xExtraID_Title, xAlarmProps.getTitle());
    	xAlarmIntent.putExtra(s_xExtraID_Text, xAlarmProps.getText());
    	xAlarmIntent.putExtra(s_xExtraID_GroupText, xAlarmProps.getGroupText());
    	xAlarmIntent.putExtra(s_xExtraID_ChannelID, xAlarmProps.getChannelID());
    	xAlarmIntent.putExtra(s_xExtraID_ChunkData, xChunkData);
    	// Request code iHandle keeps alarms apart. Extras are not part of PendingIntent matching,
    	// so isValid and cancel find this alarm with a bare intent. FLAG_UPDATE_CURRENT puts these
    	// extras into a PendingIntent left by an earlier alarm on the same handle.
    	PendingIntent xAlarmPendingIntent = PendingIntent.getBroadcast(xActivity, iHandle, xAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	AlarmManager xAlarmManager = (AlarmManager)xActivity.getSystemService(Context.ALARM_SERVICE);
    	if (xAlarmManager != null)
    	{	    		
    		// RTC_WAKEUP takes an absolute wall-clock time and wakes the device. set first cancels
    		// any alarm already held for the same PendingIntent, so scheduling a handle again
    		// moves its alarm rather than adding a second one.
    		xAlarmManager.set(AlarmManager.RTC_WAKEUP, lMillisecondOffset, xAlarmPendingIntent);
    		
    		// These log lines go through info(), whose body is empty, so they print nothing.
    		java.text.DateFormat 	xFormat			= java.text.DateFormat.getDateTimeInstance();
    		java.util.Date 			xAlarmDateTime		= new Date(lMillisecondOffset);
    		java.util.Date 			xCurrentDateTime	= new Date();
    		
        	info("Scheduling alarm ("+s_xAlarmReceiverClass.getName()+") #" + iHandle);
        	info("  at time: " + xFormat.format(xAlarmDateTime));
        	info("  Current time: " + xFormat.format(xCurrentDateTime));
        	info("  Milliseconds since 1970: " + lMillisecondOffset);
    		
	    	return(true);
    	}
    	
    	return(false);
    }
    
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
    public static boolean isValid(int iHandle)
    {
    	// FLAG_NO_CREATE returns the existing PendingIntent for this request code, or null if
    	// there is none. A handle therefore counts as used from schedule until cancel or until
    	// handleAlarm frees it.
    	Activity 			xActivity 			= Asura.getMainActivity();
    	Intent 				xAlarmIntent 		= new Intent(xActivity, s_xAlarmReceiverClass);
    	PendingIntent 		xAlarmPendingIntent = PendingIntent.getBroadcast(xActivity, iHandle, xAlarmIntent, PendingIntent.FLAG_NO_CREATE);
    	return(xAlarmPendingIntent != null);
    }
    
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
    public static boolean cancel(int iHandle)
    {
    	Activity xActivity = Asura.getMainActivity();
    	
    	AlarmManager 	xAlarmManager 		= (AlarmManager)xActivity.getSystemService(Context.ALARM_SERVICE);
    	Intent 			xAlarmIntent 		= new Intent(xActivity, s_xAlarmReceiverClass);
    	// The method returns true whenever a PendingIntent existed for the handle, even when
    	// AlarmManager was unavailable and nothing was cancelled.
    	PendingIntent 	xAlarmPendingIntent	= PendingIntent.getBroadcast(xActivity, iHandle, xAlarmIntent, PendingIntent.FLAG_NO_CREATE);
    	if (xAlarmPendingIntent != null)
    	{    	
	    	if (xAlarmManager != null)
	    	{	    		
	    		/* Cancelling the Alarm Manager! */
	    		xAlarmManager.cancel(xAlarmPendingIntent);
	    		// Cancelling the PendingIntent as well as the alarm is what lets isValid and
	    		// findNextUnusedHandle see the handle as free afterwards.
	    		xAlarmPendingIntent.cancel();
	    		
	        	info("Cancelling alarm ("+s_xAlarmReceiverClass.getName()+") #" + iHandle);
	    	}    		
	    	return(true);
    	}
    	return(false);
    }
    
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
    public static int findNextUnusedHandle()
    {
    	// Probes handles 0, 1, 2, ... with isValid and returns the first free one. With 0 and 1 in
    	// use and 2 free it returns 2, and a freed low handle is reused before higher ones. Each
    	// probe is one PendingIntent lookup.
    	int iNext = -1;
    	int iHandle = 0;
    	while (iNext < 0)
    	{
    		if (isValid(iHandle) == false)
    			iNext = iHandle;
    			
    		iHandle++;
    	}
    	return(iNext);
    }
    
	/* ------------------------------------------------------------------- */
	/** Posts the notification (and group summary) for a received alarm.
	 * To be called from the receiver's onReceive method.
	 */
	public static void handleAlarm(Context xContext, Intent xIntent, Class<?> xAlarmReceiver)
	{
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		Asura.OutputToDebugger.info("AsuraAlarmReceiver.onReceive (intent: " + xIntent.getAction() + ")");
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		
		try
		{
			// A missing handle extra reads as 0.
			int iHandle = xIntent.getIntExtra(s_xExtraID_Handle, 0);
			
			// The alarm has fired, so its handle is free again for isValid and findNextUnusedHandle.
			PendingIntent xFired = PendingIntent.getBroadcast(xContext, iHandle, new Intent(xContext, s_xAlarmReceiverClass), PendingIntent.FLAG_NO_CREATE);
			// Without this cancel, the handle would still count as used by isValid after its alarm
			// has fired.
			if (xFired != null)
			{
				xFired.cancel();
			}
			
			// Integer.MAX_VALUE is the notification ID of the group summary. An alarm on that
			// handle would collide with it, so it is dropped once its PendingIntent has been
			// freed.
			if (iHandle == iGroupHandle)
			{
				info("Handle is same as Group handle, this alarm will be ignored!");					
			}
			else
			{
				Bundle 	xExtras			= xIntent.getExtras();			
				String 	xTitle			= xExtras.getString(s_xExtraID_Title);
				String 	xText			= xExtras.getString(s_xExtraID_Text);
				String 	xGroupText		= xExtras.getString(s_xExtraID_GroupText);
				String 	xChannelID		= xExtras.getString(s_xExtraID_ChannelID);
				byte[]	xChunkData		= xIntent.getByteArrayExtra(s_xExtraID_ChunkData);
				
				// AlarmCount holds the number of alarms stored so far. Each alarm's text is saved
				// as AlarmMessage0, AlarmMessage1, ... under the count read before this alarm
				// increments it.
				int iAlarmCount = AsuraSharedPreferences.getIntValue("AlarmCount", 0);
						
				android.support.v4.app.NotificationManagerCompat xNotificationManager = android.support.v4.app.NotificationManagerCompat.from(xContext);													
						
				// xAlarmReceiver is launched through PendingIntent.getActivity below, so the
				// caller must pass an Activity class.
				Intent xIntentOnTapped = new Intent(xContext, xAlarmReceiver); 
				xIntentOnTapped.setAction(s_xActionID_AlarmNotification);
				xIntentOnTapped.putExtra(s_xExtraID_Handle, iHandle);
				xIntentOnTapped.putExtra(s_xExtraID_ChunkData, xChunkData);				
				
				Intent xIntentOnDismissed = new Intent(xContext, AsuraAlarmDismissedReceiver.class); 
				xIntentOnDismissed.setAction(s_xActionID_AlarmDismissedNotification);
				xIntentOnDismissed.putExtra(s_xExtraID_Handle, iHandle);
				
				// Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT. Every
				// notification therefore shares one tap PendingIntent and one dismiss
				// PendingIntent, carrying the extras of the most recent alarm.
				PendingIntent xOnTapped 	= PendingIntent.getActivity(	xContext, 0, xIntentOnTapped, PendingIntent.FLAG_UPDATE_CURRENT);		
				PendingIntent xOnDeleted 	= PendingIntent.getBroadcast(	xContext, 0, xIntentOnDismissed, PendingIntent.FLAG_UPDATE_CURRENT);
						
				AsuraSharedPreferences.setStringValue("AlarmMessage"+iAlarmCount, xText);
				info("Alarm: " + xText + " Count: " + iAlarmCount);
				AsuraSharedPreferences.setIntValue("AlarmCount", iAlarmCount+1);
						
				// xGroupText is a format string that takes the new total; with AlarmCount 2 before
				// this alarm, it receives 3. A null group text makes String.format throw, and the
				// catch below logs the exception.
				xGroupText = String.format(xGroupText, iAlarmCount+1);
						
				// From the second alarm on, a summary is posted under iGroupHandle with the total
				// as its number. It replaces the previous notification with that ID.
				if ((iAlarmCount + 1) > 1)
				{
					android.support.v4.app.NotificationCompat.Builder xNotificationBuilder = new android.support.v4.app.NotificationCompat.Builder(xContext, xChannelID);
					xNotificationBuilder.setAutoCancel(true);
					xNotificationBuilder.setSmallIcon(AsuraConfig.getResource(AsuraConfig.RTYPE_DRAWABLE, "notification"));
					xNotificationBuilder.setContentTitle(getAlarmTitle());
					xNotificationBuilder.setContentText(xGroupText);
					xNotificationBuilder.setContentIntent(xOnTapped);
					xNotificationBuilder.setDeleteIntent(xOnDeleted);
					xNotificationBuilder.setNumber(iAlarmCount+1);	
							
					xNotificationBuilder.setGroup(AsuraLib.getProjectName() + "NotificationGroup");
					xNotificationBuilder.setGroupSummary(true);
							
					xNotificationManager.notify(iGroupHandle, xNotificationBuilder.build());
				}
						
				// For the first alarm (count 0), this notification is itself the group summary,
				// posted under iGroupHandle with the alarm's own title and text. Later alarms are
				// group members posted under their own handle, with the native title and the group
				// text. After alarms on handles 5, 6 and 7, the visible IDs are MAX_VALUE
				// (summary), 6 and 7.
				android.support.v4.app.NotificationCompat.Builder xNotificationBuilder = new android.support.v4.app.NotificationCompat.Builder(xContext, xChannelID);
				xNotificationBuilder.setAutoCancel(true);
				xNotificationBuilder.setSmallIcon(AsuraConfig.getResource(AsuraConfig.RTYPE_DRAWABLE, "notification"));
				xNotificationBuilder.setContentTitle(((iAlarmCount + 1) != 1) ? getAlarmTitle() : xTitle);
				xNotificationBuilder.setContentText(((iAlarmCount + 1) != 1) ? xGroupText : xText);													    					
				xNotificationBuilder.setContentIntent(xOnTapped);
				xNotificationBuilder.setDeleteIntent(xOnDeleted);
				xNotificationBuilder.setWhen(System.currentTimeMillis());
				xNotificationBuilder.setGroup(AsuraLib.getProjectName() + "NotificationGroup");
				xNotificationBuilder.setGroupSummary(((iAlarmCount + 1) == 1));
						
				xNotificationManager.notify((iAlarmCount + 1) == 1 ? iGroupHandle : iHandle, xNotificationBuilder.build());
			}
		}
		catch(Exception xException)
		{
			// Any exception, such as a null Bundle or a format error, is only logged, and the
			// method returns normally.
			Asura.OutputToDebugger.error("Alarm received but something went awry", xException);
		}						
	}
	
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	public static boolean handleIntent(Intent xIntent)
	{	
		// Returns true only for the notification-tap action. That Intent is queued rather than
		// handled at once, and update must run later to pass it to native code.
		String xAction = xIntent.getAction();

		if (xAction != null)
		{
			if (xAction.contentEquals(s_xActionID_AlarmNotification))
			{
				info("  Received Alarm intent '" + xAction + ". Adding to pending list.");						
				s_xTriggeredAlarms.add(xIntent);
				
				AsuraAlarmDismissedReceiver.ClearAlarmData();
				
				return(true);
			}
		}
		return(false);
	}
	
	/* ------------------------------------------------------------------- */
	/** Check the pending alarms and call the native alarm callback. */
	/* ------------------------------------------------------------------- */
	public static void update()
	{
		// Delivers queued Intents in arrival order and removes each one through the iterator after
		// its callback, so the list is empty when the loop ends.
		for(Iterator<Intent> xIter = s_xTriggeredAlarms.iterator(); xIter.hasNext(); )
		{
			Intent xIntent = xIter.next();
			handleTriggeredAlarm(xIntent);
			xIter.remove();
		}
	}
	
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	private static void handleTriggeredAlarm(Intent xIntent)
	{
		// The handle defaults to 0 and the chunk data to null when an extra is missing.
		int		iHandle		= xIntent.getIntExtra(s_xExtraID_Handle, 0);
		byte[]	xChunkData	= xIntent.getByteArrayExtra(s_xExtraID_ChunkData);
		
		alarmCallback(iHandle, xChunkData);		
	}

	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	public static native void alarmCallback(int iHandle, byte[] xChunkData);
	
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	public static native String getAlarmTitle();
}
