/*
 * Runs a home-screen widget whose button switches a periodic Wi-Fi check on and off. onUpdate
 * binds the button to a broadcast with no action and an ACTION_CLICK extra. onReceive treats such
 * a broadcast as a click: it flips the shared static status, swaps the icon and label, and sets or
 * cancels a repeating alarm. Each alarm firing arrives as an UPDATE broadcast, which switches
 * Wi-Fi off when it is enabled but not connected.
 */
package com.zennora.battery.protect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.RemoteViews;

public class WifiWidgetProvider extends AppWidgetProvider {
	   
	private ComponentName watchWidget;
	private String widgetState;
	/**
	 * Static so the on/off toggle carries across broadcasts, which are handled outside any one
	 * provider instance. A killed process resets it, so a click reads ON back from the alarm.
	 */
	private static boolean status = false;
	
	private static final String UPDATE = "com.zennora.battery.protect.UPDATE_WIDGET";
	private static final String ACTION_CLICK = "com.zennora.battery.protect.ACTION_CLICK";
	
	/**
	 * Interval in milliseconds: 5 * 60 * 1000 = 300000, five minutes, used as both the first delay
	 * and the repeat period.
	 */
	private static final int threshold      =   5 * 60 * 1000;
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	    // Runs when any instance is deleted, so the shared alarm stops even if other instances
	    // remain.
	    CancelAlarm(context);
	    super.onDeleted(context, appWidgetIds);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		   // Builds one click binding keyed on the first widget id and applies it to every
		   // instance through the component name.
		   RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout); 
		   watchWidget = new ComponentName(context, WifiWidgetProvider.class);
		   Intent intentClick = new Intent(context,WifiWidgetProvider.class);
		   intentClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[0]+"");
		   // onReceive checks only that this extra is present, not its value.
		   intentClick.putExtra(ACTION_CLICK, status);

		   Log.d("onUpdate","action: User Click");
		   PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetIds[0], intentClick, 0);
		   remoteViews.setOnClickPendingIntent(R.id.imgButton, pendingIntent);  
		   appWidgetManager.updateAppWidget(watchWidget, remoteViews);
		   
	}
	
	@Override
	public void onDisabled(Context context) {
		
		CancelAlarm(context);
	    super.onDisabled(context);
	    
	}
	
	private void CancelAlarm(Context context) {
		
		Intent intentUpdate = new Intent(context, WifiWidgetProvider.class);
		intentUpdate.setAction(UPDATE);
		// Same component, action and request code 0 as the alarm set in onReceive, so this
		// PendingIntent matches it and cancel stops that alarm; cancelling the PendingIntent too
		// lets a click see that no alarm is set.
		PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
		                                                              intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		       alarmManager.cancel(pendingIntentAlarm);
		       pendingIntentAlarm.cancel();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	
		       String action = intent.getAction();
		       Log.d("onReceive","action: " + action);
		       
		       // Click broadcasts carry no action, so a null action selects the click path. Other
		       // actions fall through to super.onReceive, which dispatches the standard widget
		       // broadcasts to onUpdate, onDeleted and onDisabled.
		       if (intent.getAction() == null) {
		    	   if (intent.getExtras().containsKey(ACTION_CLICK)) {
		    		   
	        		// FLAG_NO_CREATE yields null unless the alarm's PendingIntent still exists.
	        		// For example, if status is false but an alarm is set, status becomes true and
	        		// this click turns the check off.
	        		status |= PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(context, WifiWidgetProvider.class).setAction(UPDATE), PendingIntent.FLAG_NO_CREATE) != null;
	        		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
	        		       
            		// True means the check is running, so this click shows the off state, clears
            		// status and cancels the alarm.
            		if (status) {
            			
            			widgetState = "OFF";
            			remoteViews.setImageViewResource(R.id.imgButton,R.drawable.wifi_ico_off);  
            			remoteViews.setTextViewText(R.id.state, getState());
            		
            			status = false;
            			CancelAlarm(context);
            			
            		} else {
            			
            			widgetState = "ON";
            			remoteViews.setImageViewResource(R.id.imgButton,R.drawable.wifi_ico_on);  
            			remoteViews.setTextViewText(R.id.state, getState());
            			
            			// Status is stored before scheduling, so the next click takes the off
            			// branch even if the alarm setup throws.
            			status = true;
            			
            				try {
            					
            				    Intent intentUpdate = new Intent(context, WifiWidgetProvider.class);
            				    intentUpdate.setAction(UPDATE);
            				    // Request code 0 and action UPDATE must match CancelAlarm and the
            				    // existence probe above, or those would not find this alarm.
            				    PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

            				    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            				    // RTC_WAKEUP wakes the device. The first check runs five minutes
            				    // from now, then every five minutes after that.
            				    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WifiWidgetProvider.threshold, WifiWidgetProvider.threshold, pendingIntentAlarm);
			
            				    Log.d("Ok Button","Created Alarm. Action = " +UPDATE + " Minutes = " + 5);
            				    
            				} catch (Exception ex) {
            					
            				    Log.e(context.getPackageName(), ex.getMessage());
            				}
            		}
	                
            	    // Pushes the new views to all instances of this provider at once.
            	    watchWidget = new ComponentName(context, WifiWidgetProvider.class);
                	    AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, remoteViews);
            		
            			}
	    	
		       } else if (intent.getAction().equals(UPDATE)) {
		    	   
			    Log.v(context.getPackageName(), "Checking for Disconnected Wifi");
	    	
			    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    
			    // Only a radio that is on but not connected is switched off; a connected or
			    // already-off Wi-Fi is left as it is.
			    if (!wifiInfo.isConnected() && wifiManager.isWifiEnabled()){
	    			wifiManager.setWifiEnabled(false);
	    		}	        		        		
			    } else
			    	super.onReceive(context, intent);
	}
	
	/**
	 * Returns the label set just before the call within the same click.
	 */
	private String getState() {
	
		return widgetState;
	}
}
