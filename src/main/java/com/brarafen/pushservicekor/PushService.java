/*
 * Schedules local notifications and posts them when their alarms fire. Unity calls
 * PushNotificationBegin, then AddPushNotification per entry, then PushNotificationEnd, which
 * writes the batch as JSON to the app's files directory and starts the service with the Start
 * action. On creation or on that action, the service cancels its alarms, reloads the file and sets
 * one AlarmManager alarm per entry, keyed by the entry's list index. An arriving alarm intent
 * posts a notification and sets that entry's next occurrence. The static entry list, the recorded
 * PendingIntents and the UnityControlService flag are shared by the Unity calls and the service in
 * one process.
 */
package com.brarafen.pushservicekor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class PushService extends Service
{
	public static final String TAG = "Unity";
	
    /**
     * Title of every notification posted by showNotification; it is not final, so it can be
     * reassigned at runtime before notifications fire.
     */
    public static String NOTIF_TITLE = "무쌍서유";
		
	/**
	 * Action of the intents the alarms deliver; onStartCommand shows the carried text and sets
	 * that entry's next alarm.
	 */
	public static final String ServiceCommand_AlarmNotifition 	= "lingwupushservice_AlarmNotifition";
	public static final String ServiceCommand_Update			= "lingwupushservice_update";
	public static final String ServiceCommand_Start 			= "lingwupushservice_servicestart";
	public static final String ServiceCommand_End 				= "lingwupushservice_serviceend";
	/**
	 * True once ServiceStop has run: alarm intents are then ignored, PushNotificationEnd does not
	 * start the service and onDestroy does not restart it; ServiceStart clears it.
	 */
	public static boolean	   UnityControlService	= false;
	public static int currentShowID = -1;
	public static long currentShowTime = 0;
	
	/**
	 * One scheduled notification. Month is 1-based and is converted to Calendar's 0-based month
	 * when scheduling; for interval 4 the day field is a Calendar day-of-week value, where 1 is
	 * Sunday.
	 */
	public static class CAlarmNotificationInfo
	{
		public int 		 m_nYear;
		public int 		 m_nMonth;
		public int 		 m_nDay;
		public int 		 m_nHour;
		public int 		 m_nMinute;
		public int 		 m_nSecond;
		public String    m_strText;
		public int 		 m_nInterval; // 0: no repeat, 1: day, 2: month, 3: year, 4: week
		
		CAlarmNotificationInfo()
		{
		}
		
		CAlarmNotificationInfo( int year, int month, int day, int hour, int minute, int second, String strText, int interval )
		{
			m_nYear   = year;
			m_nMonth  = month;
			m_nDay    = day;
			m_nHour	  = hour;
			m_nMinute = minute;
			m_nSecond = second;
			m_strText = strText;
			m_nInterval = interval;
		}
	}
	/**
	 * An entry's index here is also its JSON key in the file, its alarm request code and the id
	 * extra of its alarm intent, so reordering changes which alarm maps to which entry.
	 */
	private static ArrayList<CAlarmNotificationInfo> m_vAlarmNotificationInfoList = null;
	/**
	 * PendingIntents of alarms set in this process, kept so StopAllAlarm can cancel them;
	 * InitNotifitionFormFile creates or clears it before scheduling.
	 */
	private static ArrayList<PendingIntent> m_vCurrentActivePending = null;
	
	public static void ServiceStart()
	{
		// Does not start the service; PushNotificationEnd does that once the flag is clear.
		UnityControlService = false;
	}
	
	public static void ServiceStop()
	{
		// The flag is set before stopping so that onDestroy sees it and does not start the service
		// again.
		UnityControlService = true;
		Intent intent = new Intent(UnityPlayer.currentActivity, PushService.class);
		UnityPlayer.currentActivity.stopService(intent);
	}
	
	/**
	 * Must run before AddPushNotification, which adds to the list without a null check; it also
	 * drops any earlier batch.
	 */
	public static void PushNotificationBegin()
	{
		if ( m_vAlarmNotificationInfoList == null ) {
			m_vAlarmNotificationInfoList = new ArrayList <CAlarmNotificationInfo>();
		} else {
			m_vAlarmNotificationInfoList.clear();
		}
	}
	
	public static void AddPushNotification( String strText, int year, int month, int day, int hour, int minute, int second, int interval )
	{
		m_vAlarmNotificationInfoList.add( new CAlarmNotificationInfo( year, month, day, hour, minute, second, strText, interval ) );
	}
	
	/**
	 * Saves first so the service reads this batch from the file: a newly created service loads it
	 * in onCreate, and a running one reloads it in the Start branch of onStartCommand.
	 */
	public static void PushNotificationEnd()
	{
		_SaveNotificationList();
		
		if ( !UnityControlService ) {
			Intent i = new Intent(UnityPlayer.currentActivity, PushService.class);
			i.setAction( ServiceCommand_Start );
			UnityPlayer.currentActivity.startService(i);
		}
	}

	public static final String StrConfigFileName  	= "/linwumonkeypushnotification.txt";
	/**
	 * Builds the JSON by hand, with entries keyed by index and a comma after every entry but the
	 * last. Two entries give {"0":{...},"1":{...}}, and an empty list gives {}, which loads back
	 * as no entries. Only the text goes through JSONObject.quote, so quotes or backslashes in it
	 * remain valid JSON.
	 */
	public static void _SaveNotificationList()
	{
		if ( m_vAlarmNotificationInfoList != null ) {
			String _strFileName = UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + StrConfigFileName;
			
			try {
				String _strInfo;
				String _strText = "{";
				int _nCount = m_vAlarmNotificationInfoList.size();
				for (int i = 0; i < _nCount; i ++ ) {
					CAlarmNotificationInfo _pAlarmNotificationInfo = m_vAlarmNotificationInfoList.get( i );
					
					if ( i == _nCount - 1 ) {
						_strInfo = String.format( "\"%d\":{\"year\":%d, \"month\":%d, \"day\":%d, \"hour\":%d, \"minute\":%d, \"second\":%d, \"text\":%s, \"interval\":%d}", i, _pAlarmNotificationInfo.m_nYear, _pAlarmNotificationInfo.m_nMonth, _pAlarmNotificationInfo.m_nDay, _pAlarmNotificationInfo.m_nHour, _pAlarmNotificationInfo.m_nMinute, _pAlarmNotificationInfo.m_nSecond, JSONObject.quote( _pAlarmNotificationInfo.m_strText ), _pAlarmNotificationInfo.m_nInterval);
					} else {
						_strInfo = String.format( "\"%d\":{\"year\":%d, \"month\":%d, \"day\":%d, \"hour\":%d, \"minute\":%d, \"second\":%d, \"text\":%s, \"interval\":%d},", i, _pAlarmNotificationInfo.m_nYear, _pAlarmNotificationInfo.m_nMonth, _pAlarmNotificationInfo.m_nDay, _pAlarmNotificationInfo.m_nHour, _pAlarmNotificationInfo.m_nMinute, _pAlarmNotificationInfo.m_nSecond, JSONObject.quote( _pAlarmNotificationInfo.m_strText ), _pAlarmNotificationInfo.m_nInterval);
					}
					_strText += _strInfo;
				}
				_strText += "}";
				
				File _file = new File( _strFileName );
				if ( !_file.exists() ) {
					_file.createNewFile();
				}
				
				// FileOutputStream truncates the file, so the old batch is fully replaced;
				// getBytes uses Android's default charset, UTF-8, which matches the decoding on
				// load.
				FileOutputStream fos  = new FileOutputStream( _file );
				fos.write(_strText.getBytes());
				fos.close();
			} catch ( Exception e) {
				Log.i("Unity", "_SaveNotificationList Error !");
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate()
	{
		// Runs on every new instance, including one started by the boot receiver or a restart. It
		// cancels leftover alarms and schedules again from the saved file, because the in-memory
		// lists are empty in a fresh process.
		super.onCreate();
		
		currentShowID = -1;
		currentShowTime = 0;
		StopAllAlarm();
		InitNotifitionFormFile();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels every alarm. Unless Unity stopped the service through ServiceStop, it then
		// starts a new instance, which schedules from the file in onCreate and again in the Start
		// branch.
		StopAllAlarm();
		
		if (UnityControlService==false) {
			Intent i = new Intent(getApplicationContext(), PushService.class);
			i.setAction( ServiceCommand_Start );
			
			startService(i);
		}
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is used only through startService; binding is refused.
		return null;
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if ( intent != null ) {
			String _strAction = intent.getAction();
			if ( ServiceCommand_AlarmNotifition.equals( _strAction ) ) {
				// After ServiceStop, a late alarm intent posts nothing and sets no next alarm.
				if ( !UnityControlService ) {
					// The id is the entry's list index. Rescheduling it gives repeating entries
					// their next period, while a one-time entry's time is now past, so it gets no
					// new alarm.
					int _id = intent.getExtras().getInt("id");
					String _strText = intent.getExtras().getString("text");
						
					showNotification(_strText);
					_StarAlarmNotification( _id );
				}
			} else if ( ServiceCommand_Start.equals( _strAction ) ) {
				// A batch sent while the service runs is loaded and scheduled here.
				StopAllAlarm();
				InitNotifitionFormFile();
			}
		}
		
		// If the process is killed, the service is restarted without an intent and onCreate
		// reschedules from the file, so no alarm intent is handled twice.
		return START_STICKY;
	}
	
	private void showNotification(String text)
	{
		Notification notification = new Notification();
		// Tapping opens the Unity activity and auto-cancel then removes the notification;
		// DEFAULT_ALL adds the default sound, vibration and lights.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		notification.icon = R.drawable.ic_launcher;
		notification.when = System.currentTimeMillis();
		
		PendingIntent pi = PendingIntent.getActivity(PushService.this, 0,
				new Intent(PushService.this, UnityPlayerNativeActivity.class), 0);
		notification.setLatestEventInfo(PushService.this, NOTIF_TITLE, text, pi);
		
		NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The id is the current time in milliseconds cast to int, so notifications posted at
		// different moments get different ids and stack rather than replace each other.
		notificationMgr.notify((int) System.currentTimeMillis(), notification);
	}
	
	private void StopAllAlarm()
	{
		// Cancels the alarms this process recorded, then sweeps request codes 0 to 99; entries at
		// index 100 or above are reached only through the recorded list.
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		
		if ( m_vCurrentActivePending != null ) {
			int _nCount = m_vCurrentActivePending.size();
			for ( int i = 0; i < _nCount; i ++ ) {
				PendingIntent pi = m_vCurrentActivePending.get( i );
				alarmMgr.cancel( pi );
			}
			m_vCurrentActivePending.clear();
		}
		
		// Also cancels the alarms by request code, since a new process has not tracked them; each
		// code gets its own copy of the intent, which the alarm set later for that code fills in.
		Intent intent = new Intent(getApplicationContext(), PushService.class);
		intent.setAction( ServiceCommand_AlarmNotifition );
		PendingIntent sender;
		for ( int i = 0; i < 100; i ++ )
		{
			sender = PendingIntent.getService(getApplicationContext(), i, new Intent(intent), 0);
			alarmMgr.cancel(sender);
		}
	}
	
	private void _StarAlarmNotification( int id )
	{
		// Computes the next firing time for entry id and sets an RTC_WAKEUP alarm for it; an id
		// outside the list does nothing. Repeating entries start from the current time with only
		// their own fields replaced, so the other fields and the milliseconds come from now.
		if ( m_vAlarmNotificationInfoList != null && id < m_vAlarmNotificationInfoList.size() ) {
			CAlarmNotificationInfo pAlarmNotificationInfo = m_vAlarmNotificationInfoList.get( id );
			if ( pAlarmNotificationInfo == null ) {
				return;
			}

			long	_nTime;
			long 	_nCurTime;
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			_nCurTime = System.currentTimeMillis();

			Calendar calendar = Calendar.getInstance();
			
			// An interval outside 0 to 4 matches no case and leaves the calendar at about the
			// current time, so the gap checked below is under 10 seconds and no alarm is set.
			switch( pAlarmNotificationInfo.m_nInterval ) {
			case 0: // Only
				// A one-time entry uses all six fields, and Calendar.getInstance supplies the
				// current milliseconds.
				calendar.set(Calendar.YEAR, pAlarmNotificationInfo.m_nYear);
				calendar.set(Calendar.MONTH, pAlarmNotificationInfo.m_nMonth-1);
				calendar.set(Calendar.DAY_OF_MONTH, pAlarmNotificationInfo.m_nDay);
				calendar.set(Calendar.HOUR_OF_DAY, pAlarmNotificationInfo.m_nHour);
				calendar.set(Calendar.MINUTE, pAlarmNotificationInfo.m_nMinute);
				calendar.set(Calendar.SECOND, pAlarmNotificationInfo.m_nSecond);
				break;
				
			case 1: // 1 day
				calendar.setTimeInMillis( _nCurTime );
				calendar.set(Calendar.HOUR_OF_DAY, pAlarmNotificationInfo.m_nHour);
				calendar.set(Calendar.MINUTE, pAlarmNotificationInfo.m_nMinute);
				calendar.set(Calendar.SECOND, pAlarmNotificationInfo.m_nSecond);
				break;
				
			case 2:	// 1 month
				calendar.setTimeInMillis( _nCurTime );
				// A day past the end of the current month rolls into the next month, since
				// Calendar is lenient by default.
				calendar.set(Calendar.DAY_OF_MONTH, pAlarmNotificationInfo.m_nDay);
				calendar.set(Calendar.HOUR_OF_DAY, pAlarmNotificationInfo.m_nHour);
				calendar.set(Calendar.MINUTE, pAlarmNotificationInfo.m_nMinute);
				calendar.set(Calendar.SECOND, pAlarmNotificationInfo.m_nSecond);
				break;
				
			case 3:	// 1 year
				calendar.setTimeInMillis( _nCurTime );
				calendar.set(Calendar.MONTH, pAlarmNotificationInfo.m_nMonth-1);
				calendar.set(Calendar.DAY_OF_MONTH, pAlarmNotificationInfo.m_nDay);
				calendar.set(Calendar.HOUR_OF_DAY, pAlarmNotificationInfo.m_nHour);
				calendar.set(Calendar.MINUTE, pAlarmNotificationInfo.m_nMinute);
				calendar.set(Calendar.SECOND, pAlarmNotificationInfo.m_nSecond);
				break;
				
			case 4: // 1 week
				calendar.setTimeInMillis( _nCurTime );
				// This moves within the current week: with now on a Wednesday and day 2 (Monday),
				// it lands on the past Monday, and the step below adds a week.
				calendar.set(Calendar.DAY_OF_WEEK, pAlarmNotificationInfo.m_nDay);
				calendar.set(Calendar.HOUR_OF_DAY, pAlarmNotificationInfo.m_nHour);
				calendar.set(Calendar.MINUTE, pAlarmNotificationInfo.m_nMinute);
				calendar.set(Calendar.SECOND, pAlarmNotificationInfo.m_nSecond);
				break;
			}

			Calendar calendarnow = Calendar.getInstance();
			calendarnow.setTimeInMillis( _nCurTime );
			// A time not after now moves forward one period. Daily at 08:00:00 with now at 09:30
			// gives today 08:00, which is past, so the alarm is set for tomorrow 08:00; a past
			// one-time entry is dropped.
			if ( calendar.compareTo( calendarnow ) <= 0 ) {
				switch( pAlarmNotificationInfo.m_nInterval ) {
				case 0: // Only
					return;
				case 1: // 1 day
					calendar.add( Calendar.DAY_OF_MONTH, 1 );
					break;
				case 2:	// 1 month
					calendar.add( Calendar.MONTH, 1  );
					break;
				case 3:	// 1 year
					calendar.add( Calendar.YEAR, 1  );
					break;
				case 4: // 1 week
					calendar.add( Calendar.WEEK_OF_YEAR, 1  );
					break;
				}
			}
			_nTime =  calendar.getTimeInMillis();
			// The next time must be at least 10000 ms (10 seconds) ahead, otherwise no alarm is
			// set for this entry.
			if ( _nTime - calendarnow.getTimeInMillis() >= 10000 ) {

				Intent i = new Intent();
				i.setClass( this, PushService.class );
				i.setAction( ServiceCommand_AlarmNotifition );
				i.putExtra( "id", id );
				i.putExtra( "text", pAlarmNotificationInfo.m_strText );
				
				// The request code is the list index, so each entry maps to one PendingIntent and
				// setting it again replaces that entry's earlier alarm and text.
				PendingIntent pi = PendingIntent.getService( this, id, i, PendingIntent.FLAG_UPDATE_CURRENT );
				alarmMgr.set( AlarmManager.RTC_WAKEUP, _nTime, pi );

				// Recorded so that StopAllAlarm can cancel it; this relies on the list that
				// InitNotifitionFormFile creates.
				m_vCurrentActivePending.add( pi );
					
				Log.i("Unity","StarAlarm: ");
				Log.i("Unity","text: " + pAlarmNotificationInfo.m_strText);
					
				// Splits the delay for the log using strict comparisons: 90061 s logs 1 day, 1
				// hour, 1 minute and 1 second, while exactly 86400 s logs 24 hours.
				long ss = (_nTime - _nCurTime)/1000;
				if ( ss > 24*60*60 )// day
				{
					Log.i("Unity","time for now: " + Long.toString(ss/(24*60*60)) + "天 以后");
					ss = ss%(24*60*60);
				}
				if ( ss > 60*60 )// hour
				{
					Log.i("Unity","time for now: " + Long.toString(ss/(60*60)) + "小时以后");
					ss = ss%(60*60);
				}
				if ( ss > 60 )// minute
				{
					Log.i("Unity","time for now: " + Long.toString(ss/(60)) + "分钟以后");
					ss = ss%(60);
				}
				Log.i("Unity","time for now: " + Long.toString(ss) + "秒以后");
				Log.i("Unity","------------------------------------------------");
			}
		}
	}
	
	private void InitNotifitionFormFile()
	{
		// Rebuilds the entry list from the saved file and schedules each entry. Any exception,
		// such as having no file yet, is logged, and when it comes before the final loop, nothing
		// is scheduled.
		try {
			String _strFileName = getFilesDir().getAbsolutePath() + StrConfigFileName;
			FileInputStream fis = new FileInputStream(_strFileName);
			// available() sizes the read buffer, and the resulting byte count also bounds the key
			// loop below.
			int length=fis.available();
					
			byte [] buffer = new byte[length];
			fis.read(buffer);
					
			fis.close();
			String _strText = EncodingUtils.getString(buffer, "UTF-8");
					
			JSONObject jsonRes = new JSONObject( _strText );
					
			if ( m_vAlarmNotificationInfoList == null ) {
				m_vAlarmNotificationInfoList = new ArrayList <CAlarmNotificationInfo>();
			} else {
				m_vAlarmNotificationInfoList.clear();
			}
			
			// Keys "0", "1" and so on are read until the first one is missing: get then throws,
			// the exception is swallowed and the null ends the loop. The byte length is only an
			// upper bound, since each entry takes many bytes.
			for ( int i = 0; i < length; i ++ ) {
				String _strID = Integer.toString( i );
				JSONObject _pObject = null;
				
				try {
					_pObject = (JSONObject) jsonRes.get( _strID );
				} catch ( Exception e ) {
				}
				
				if ( _pObject == null ) {
					break;
				}
						
				CAlarmNotificationInfo _pAlarmInfo = new CAlarmNotificationInfo();
				_pAlarmInfo.m_nYear = _pObject.getInt( "year" );
				_pAlarmInfo.m_nMonth = _pObject.getInt( "month" );
				_pAlarmInfo.m_nDay = _pObject.getInt( "day" );
				_pAlarmInfo.m_nHour = _pObject.getInt( "hour" );
				_pAlarmInfo.m_nMinute = _pObject.getInt( "minute" );
				_pAlarmInfo.m_nSecond = _pObject.getInt( "second" );
				_pAlarmInfo.m_strText = _pObject.getString( "text" );
				_pAlarmInfo.m_nInterval = _pObject.getInt( "interval" );
						
				m_vAlarmNotificationInfoList.add( _pAlarmInfo );
			}
					
			// Init Active
			if ( m_vCurrentActivePending == null ) {
				// Reset so it holds only this batch's alarms; StopAllAlarm has already cancelled
				// the old ones.
				m_vCurrentActivePending = new ArrayList <PendingIntent>();
			} else {
				m_vCurrentActivePending.clear();
			}
		
			// Schedules in index order, and each call adds its PendingIntent to the list reset
			// above.
			int _nCount = m_vAlarmNotificationInfoList.size();
			for ( int i = 0; i < _nCount; i ++ ) {
				// Start Alarm
				_StarAlarmNotification( i );
			}
		} catch (Exception e) {
			Log.i("Unity", "InitNotifitionFormFile error" + e.toString());
			e.printStackTrace();
		}
	}
}
