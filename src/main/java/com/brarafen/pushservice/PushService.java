/*
 * Schedules local notifications that Unity sets up, and shows them when AlarmManager fires. Unity
 * calls PushNotificationBegin, then AddPushNotification once per entry, then PushNotificationEnd,
 * which writes the list as JSON to a file in the app's files directory and starts the service with
 * the Start action. The service (in onCreate or on Start) cancels its alarms, rebuilds the list
 * from that file and sets one alarm per entry, using the entry's index as the request code. When
 * an alarm fires, onStartCommand shows a notification and sets that entry's next alarm. The static
 * fields are shared by Unity's static calls and the service instance, and UnityControlService
 * decides whether the service restarts itself and whether fired alarms show anything.
 */
package com.brarafen.pushservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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

public class PushService extends Service{

    public static final String ServiceCommand_Start = "lingwupushservice_servicestart";
    public static final String ServiceCommand_End = "lingwupushservice_serviceend";
    
	/**
	 * onStartCommand accepts this action but does nothing with it.
	 */
	public static final String ServiceCommand_Update = "lingwupushservice_update";
	public static final String ServiceCommand_AlarmNotifition = "lingwupushservice_AlarmNotifition";
	   
	public static final String TAG = "Unity";
  
    //notification上面显示的Title
    public static String NOTIF_TITLE = "Vô Song Tây Du";
    
    /**
     * ServiceStop sets this to true and ServiceStart sets it back to false; while it is true,
     * onDestroy does not restart the service, PushNotificationEnd only saves, and fired alarms
     * show nothing.
     */
    public static boolean UnityControlService = false;
    public static int currentShowID = -1;
    /**
     * An entry's index here is its JSON key in the file, its alarm request code and its "id"
     * extra. The list is null until PushNotificationBegin or a file load creates it.
     */
    private static ArrayList<CAlarmNotificationInfo> m_vAlarmNotificationInfoList = null;
    /**
     * Only InitNotifitionFormFile creates this list, and it does so before scheduling, because
     * _StarAlarmNotification appends to it.
     */
    private static ArrayList<PendingIntent> m_vCurrentActivePending = null;          //存在内存中用于自删
    public static long currentShowTime = 0;
    /**
     * This name starts with a slash because it is appended directly to the files-directory path.
     */
    public static final String StrConfigFileName = "/linwumonkeypushnotification.txt";
    
    
    /**
     * m_nMonth is 1-based. m_nInterval selects once (0), daily (1), monthly (2), yearly (3) or
     * weekly (4), and in weekly mode m_nDay is a Calendar DAY_OF_WEEK value. For any other
     * interval no date field is set, so the time computed is about now, the delay falls under 10
     * s, and no alarm is set.
     */
    public static class CAlarmNotificationInfo{
    	public int m_nYear;
    	public int m_nMonth;
    	public int m_nDay;
    	public int m_nHour;
    	public int m_nMinute;
    	public int m_nSecond;
    	public String m_strText;
    	public int m_nInterval;
    	
    	/**
    	 * The file loader uses this constructor and then sets the fields one at a time.
    	 */
    	CAlarmNotificationInfo(){}
    	
    	CAlarmNotificationInfo(int year, int month, int day,
    			int hour, int minute, int second, String strText, int interval){
    		m_nYear = year;
    		m_nMonth = month;
    		m_nDay = day;
    		m_nHour = hour;
    		m_nMinute = minute;
    		m_nSecond = second;
    		m_strText = strText;
    		m_nInterval = interval;
    	}
    }
    
	///////////////////////////////////////////////////////PUBLIC STATIC/////////////////////////////////////////////////////
	   //注意：每次服务启动时，调用这个方法。
    public static void ServiceStart(){
    	UnityControlService = false;
    }
    
  //注意：每次服务结束时，调用这个方法。
    public static void ServiceStop(){
    	//关闭定时器
    	UnityControlService = true;
    	// The flag must be set before stopService, so that onDestroy sees true and does not start
    	// the service again.
    	Intent i = new Intent(UnityPlayer.currentActivity, PushService.class);// 创建Intent对象
		UnityPlayer.currentActivity.stopService(i);// 关闭service
    }
        
    
	/**
	 * Call this before AddPushNotification, because adding to a list that was never created would
	 * throw.
	 */
	public static void PushNotificationBegin(){
    	
    	if(m_vAlarmNotificationInfoList == null){
    		m_vAlarmNotificationInfoList = new ArrayList<CAlarmNotificationInfo>();
    	}else{
    		m_vAlarmNotificationInfoList.clear();
    	}   
	}
	
    
	/**
	 * The text comes first here, but after the seconds in the constructor.
	 */
	public static void AddPushNotification(String strText, int year, int month, int day,
			int hour, int minute, int second, int interval){
    	m_vAlarmNotificationInfoList.add(new CAlarmNotificationInfo(year, month, day, hour, minute, second, strText, interval));
    }
    
    /**
     * The file is how this batch reaches the service: the Start action makes the service read it
     * back.
     */
    public static void PushNotificationEnd(){
    	//把数据存入文件
    	_SaveNotificationList();
    	
    	//启动定时器
    	if(!UnityControlService){
			Intent intent_service = new Intent(UnityPlayer.currentActivity, PushService.class);
			intent_service.setAction(ServiceCommand_Start);
			UnityPlayer.currentActivity.startService(intent_service);
    	}
    }
    
    
	/**
	 * Builds the JSON by hand with keys "0", "1" and so on, for example {"0":{...},"1":{...}}, and
	 * an empty list writes "{}". JSONObject.quote escapes the text. The file is overwritten in
	 * full, and failures are only logged.
	 */
	public static void _SaveNotificationList(){
		if(m_vAlarmNotificationInfoList == null){
			return;
		}
		String _strFileName = UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + StrConfigFileName;
		try {
			String _strText = "{";
			
			int _nCount = m_vAlarmNotificationInfoList.size();
			for(int i=0; i<_nCount; i++){
				CAlarmNotificationInfo _pAlarmNotificationInfo = m_vAlarmNotificationInfoList.get(i);
				String _strInfo;
				// The last entry differs only by having no trailing comma.
				if (i == _nCount - 1) {
					_strInfo = String
							.format("\"%d\":{\"year\":%d, \"month\":%d, \"day\":%d, \"hour\":%d, \"minute\":%d, \"second\":%d, \"text\":%s, \"interval\":%d}",
									i, _pAlarmNotificationInfo.m_nYear,
									_pAlarmNotificationInfo.m_nMonth,
									_pAlarmNotificationInfo.m_nDay,
									_pAlarmNotificationInfo.m_nHour,
									_pAlarmNotificationInfo.m_nMinute,
									_pAlarmNotificationInfo.m_nSecond,
									JSONObject.quote(_pAlarmNotificationInfo.m_strText),
									_pAlarmNotificationInfo.m_nInterval);
				}  else {
					_strInfo = String
							.format("\"%d\":{\"year\":%d, \"month\":%d, \"day\":%d, \"hour\":%d, \"minute\":%d, \"second\":%d, \"text\":%s, \"interval\":%d},",
									i, _pAlarmNotificationInfo.m_nYear,
									_pAlarmNotificationInfo.m_nMonth,
									_pAlarmNotificationInfo.m_nDay,
									_pAlarmNotificationInfo.m_nHour,
									_pAlarmNotificationInfo.m_nMinute,
									_pAlarmNotificationInfo.m_nSecond,
									JSONObject.quote(_pAlarmNotificationInfo.m_strText),
									_pAlarmNotificationInfo.m_nInterval);
				}
				
				_strText += _strInfo;
			}
			
			_strText += "}";
			File _file = new File(_strFileName);
			if(!_file.exists()){
				_file.createNewFile();
			}

			FileOutputStream fos = new FileOutputStream(_file);
			// This uses the platform default charset, which is UTF-8 on Android and matches the
			// UTF-8 decoding in the loader.
			fos.write(_strText.getBytes());
			fos.close();
		} catch (Exception e) {
			Log.i(TAG, "_SaveNotificationList Error !");
			e.printStackTrace();
		}
	}
	
	
	
	
	
	// ----------------------------------------------------Unity Push-------------------------------------------------------
	// 创建时调用
	@Override
	public void onCreate() {
		super.onCreate();
		// This runs on a boot start and when the system restarts the sticky service. It cancels
		// any alarms left over and then re-arms them from the file.
		currentShowID = -1;
		currentShowTime = 0;
		StopAllAlarm();
		InitNotifitionFormFile();
	}
	
    @Override
    public void onDestroy() {
    	// 停止service之前，需先关闭所有alarm
		StopAllAlarm();
		
        // 如果Unity没有控制关闭service，则再启动
    	if(!UnityControlService){
	        // This restarts the service unless Unity stopped it through ServiceStop.
	        Intent i = new Intent(getApplicationContext(), PushService.class);// 创建Intent对象
			i.setAction(ServiceCommand_Start);
			startService(i);// 启动service
        }
    }
    
    
	/**
	 * Cancels the PendingIntents tracked in memory, then also cancels the alarm PendingIntents
	 * with request codes 0 to 99, which a new process has not tracked, each from its own copy of the intent.
	 */
	private void StopAllAlarm(){
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE); 
		
		if(m_vCurrentActivePending != null){
    		//注销所有的intent
    		int _nCount = m_vCurrentActivePending.size();
    		for(int i=0; i<_nCount; i++){
    			PendingIntent pi = m_vCurrentActivePending.get(i);
    			alarmMgr.cancel(pi);
    		}
    		m_vCurrentActivePending.clear();
    	}
    	
    	Intent intent = new Intent(getApplicationContext(), PushService.class);
    	intent.setAction(ServiceCommand_AlarmNotifition);
		// AlarmManager.cancel matches on action, component and request code, not on extras.
		// Entries at index 100 or above are cancelled only through the in-memory list.
		for(int i=0; i<100; i++)
		{
			PendingIntent sender = PendingIntent.getService(
	    			getApplicationContext(), i, new Intent(intent), 0);
			alarmMgr.cancel(sender);
		}
	}
    
    /**
     * Computes the next trigger time for entry id and sets an RTC_WAKEUP alarm. If id is out of
     * range or the entry is null, it does nothing.
     */
    private void _StarAlarmNotification(int id){
    	if(m_vAlarmNotificationInfoList != null && id < m_vAlarmNotificationInfoList.size()){
    		CAlarmNotificationInfo pAlarmNotificationInfo = m_vAlarmNotificationInfoList.get(id);	
    		if(pAlarmNotificationInfo != null){
    			AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
    	    	
    	    	long _nCurTime = System.currentTimeMillis();  
    	   
    	    	Calendar calendar = Calendar.getInstance();
    			// Fields that are not set keep the current values, including the milliseconds.
    			// Example for daily 08:30:00 at 10:00: today 08:30 is not after now, so one day is
    			// added and the alarm is for tomorrow at 08:30.
    			switch(pAlarmNotificationInfo.m_nInterval){
    			case 0:    // 无做周期
    				calendar.set(Calendar.YEAR, pAlarmNotificationInfo.m_nYear);
	    		    // Calendar.MONTH is 0-based.
	    		    calendar.set(Calendar.MONTH, pAlarmNotificationInfo.m_nMonth-1);
	    		    calendar.set(Calendar.DAY_OF_MONTH, pAlarmNotificationInfo.m_nDay);
    	    		calendar.set(Calendar.HOUR_OF_DAY, pAlarmNotificationInfo.m_nHour);
    	    		calendar.set(Calendar.MINUTE, pAlarmNotificationInfo.m_nMinute);
    	    		calendar.set(Calendar.SECOND, pAlarmNotificationInfo.m_nSecond);
    				break;
    				
    			case 1:    // 天周期
    				calendar.setTimeInMillis(_nCurTime);
    	    		calendar.set(Calendar.HOUR_OF_DAY, pAlarmNotificationInfo.m_nHour);
    	    		calendar.set(Calendar.MINUTE, pAlarmNotificationInfo.m_nMinute);
    	    		calendar.set(Calendar.SECOND, pAlarmNotificationInfo.m_nSecond);
    				break;
    				
    			case 2:    // 月周期
    				calendar.setTimeInMillis(_nCurTime);
    				calendar.set(Calendar.DAY_OF_MONTH, pAlarmNotificationInfo.m_nDay);
    	    		calendar.set(Calendar.HOUR_OF_DAY, pAlarmNotificationInfo.m_nHour);
    	    		calendar.set(Calendar.MINUTE, pAlarmNotificationInfo.m_nMinute);
    	    		calendar.set(Calendar.SECOND, pAlarmNotificationInfo.m_nSecond);
    				break;
    				
    			case 3:    //年周期
    				calendar.setTimeInMillis(_nCurTime);
    				calendar.set(Calendar.MONTH, pAlarmNotificationInfo.m_nMonth-1);
    				calendar.set(Calendar.DAY_OF_MONTH, pAlarmNotificationInfo.m_nDay);
    	    		calendar.set(Calendar.HOUR_OF_DAY, pAlarmNotificationInfo.m_nHour);
    	    		calendar.set(Calendar.MINUTE, pAlarmNotificationInfo.m_nMinute);
    	    		calendar.set(Calendar.SECOND, pAlarmNotificationInfo.m_nSecond);
    				break;
    				
    			case 4:		//周周期
    				calendar.setTimeInMillis(_nCurTime);
    				// This picks that weekday in the current week, which may already be past, and
    				// the check below then moves it on by a week.
    				calendar.set(Calendar.DAY_OF_WEEK, pAlarmNotificationInfo.m_nDay);
    	    		calendar.set(Calendar.HOUR_OF_DAY, pAlarmNotificationInfo.m_nHour);
    	    		calendar.set(Calendar.MINUTE, pAlarmNotificationInfo.m_nMinute);
    	    		calendar.set(Calendar.SECOND, pAlarmNotificationInfo.m_nSecond);
    				break;
    			}
    			
    			// calendarnow is pinned to _nCurTime, so the comparison and the delay both use the
    			// same instant.
    			Calendar calendarnow = Calendar.getInstance();
    			calendarnow.setTimeInMillis(_nCurTime);
    			
    			// A one-shot time in the past is dropped. A recurring time is moved forward by
    			// exactly one period.
    			if (calendar.compareTo(calendarnow) <= 0) { 
    				//例：当前时间：6点，设置时间：5点，那么设置时间加1天
    				switch(pAlarmNotificationInfo.m_nInterval){
        			case 0:     //无周期情况下 ，时间到了，则不执行
        				return;
        				
        			case 1:     //每天
        				calendar.add(Calendar.DAY_OF_MONTH, 1);
        				break;
        				
        			case 2:     //每月
        				calendar.add(Calendar.MONTH, 1);
        				break;
        				
        			case 3:     //每年
        				calendar.add(Calendar.YEAR, 1);
        				break;
        				
        			case 4:     //每周
        				calendar.add(Calendar.WEEK_OF_YEAR, 1);
        				break;
    				}
    			}
    			
    			long _nTime = calendar.getTimeInMillis();
    			
    			long _nDelay = _nTime - calendarnow.getTimeInMillis();
    			Log.i(TAG, String.format("__tt %d\n", _nDelay));
    			// A trigger less than 10 s away sets no alarm, so that entry stays unscheduled
    			// until the next reload.
    			if(_nDelay >= (10*1000)){
    				//距离触发时间至少还有10秒时才设置闹钟
    				Intent i = new Intent();
    				i.setClass(this, PushService.class);
    				i.setAction(ServiceCommand_AlarmNotifition);
        		    i.putExtra("id",  id);
        		    i.putExtra("text", pAlarmNotificationInfo.m_strText);
                    // The request code is the entry index, so each index has one PendingIntent and
                    // setting it again replaces that index's earlier alarm and text.
                    PendingIntent pi = PendingIntent.getService(this, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, _nTime, pi);
                    // The PendingIntent is recorded so that StopAllAlarm in this process can
                    // cancel it.
                    m_vCurrentActivePending.add(pi);
                    
                    Log.i(TAG, "StarAlarm: ");
        			Log.i(TAG, "id: " + Integer.toString(id));
        			Log.i(TAG, "hour: " + Integer.toString(pAlarmNotificationInfo.m_nHour));
        			Log.i(TAG, "minute: " + Integer.toString(pAlarmNotificationInfo.m_nMinute));
        			Log.i(TAG, "text: " + pAlarmNotificationInfo.m_strText);
        			// Breaks the seconds down with strict comparisons. For example, 90061 gives 1
        			// day, then 3661 gives 1 hour, then 61 gives 1 minute, then 1 second. Exactly
        			// 3600 is logged as 60 minutes.
        			long ss = (_nTime-_nCurTime)/1000;
        			Log.i(TAG, "time for now: " + Long.toString(ss) + "秒");
        			if(ss > 24*3600){
        				Log.i(TAG, "time for now: " + Long.toString(ss/(24*3600)) + "天 以后");
        				ss = ss % (24*3600);
        			}
        			if(ss > 3600)
        			{
        				Log.i(TAG, "time for now: " + Long.toString(ss/3600) + "小时以后");
        				ss = ss % (3600);
        			}
        			if(ss > 60) {
        				Log.i(TAG, "time for now: " + Long.toString(ss/60) + "分钟以后");
        				ss = ss % 60;
        			}
        			Log.i(TAG, "time for now: " + Long.toString(ss) + "秒以后");
        			Log.i(TAG, "------------------------------------------------");
    			}
    		}
    	}
    }  
    
    
    //--------------------------------------FILE OP-------------------------------------------------------

	private void InitNotifitionFormFile() {
		try {
			String _strFileName = getFilesDir().getAbsolutePath() + StrConfigFileName;
			
			FileInputStream fis = new FileInputStream(_strFileName);

			// For a local file, available() gives the whole remaining size, so one read fills the
			// buffer.
			int length = fis.available();
			byte[] buffer = new byte[length];
			fis.read(buffer);
			fis.close();

			String _strText = EncodingUtils.getString(buffer, "UTF-8");

			JSONObject jsonRes = new JSONObject(_strText);

			// The existing list is cleared rather than replaced, so the static list object stays
			// the same.
			if(m_vAlarmNotificationInfoList == null){
				m_vAlarmNotificationInfoList = new ArrayList<CAlarmNotificationInfo>();
			}else{
				m_vAlarmNotificationInfoList.clear();
			}
			
			// The byte length is only an upper bound, because each entry takes many bytes. The
			// loop stops at the first missing key, so keys must run on from "0" without gaps.
			for (int i = 0; i < length; i++) {
				String _strID = Integer.toString(i);
				JSONObject _pObject = null;
				try{
					// get throws for a missing key; the throw is swallowed so that _pObject stays
					// null and the loop ends.
					_pObject = (JSONObject) jsonRes.get(_strID);
				}catch(Exception e1){}
				if(_pObject == null){
					break;
				}
				
				CAlarmNotificationInfo _pAlarmInfo = new CAlarmNotificationInfo();
				// A missing field throws to the outer catch. Entries already added stay in the
				// list, but none of them get an alarm.
				_pAlarmInfo.m_nYear = _pObject.getInt("year");
				_pAlarmInfo.m_nMonth = _pObject.getInt("month");
				_pAlarmInfo.m_nDay = _pObject.getInt("day");
				_pAlarmInfo.m_nHour = _pObject.getInt("hour");
				_pAlarmInfo.m_nMinute = _pObject.getInt("minute");
				_pAlarmInfo.m_nSecond = _pObject.getInt("second");
				_pAlarmInfo.m_strText = _pObject.getString("text");
				_pAlarmInfo.m_nInterval = _pObject.getInt("interval");
				
				m_vAlarmNotificationInfoList.add(_pAlarmInfo);
			}

			//开始计时
			if(m_vCurrentActivePending == null){
				m_vCurrentActivePending = new ArrayList<PendingIntent>();
			}else{
				m_vCurrentActivePending.clear();
			}

			int _nCount = m_vAlarmNotificationInfoList.size();
			for(int i=0; i<_nCount; i++){
				// Scheduling uses the list index, so the alarm request codes match the JSON keys.
				_StarAlarmNotification(i);
			}
		} catch (Exception e) {
			Log.i(PushService.TAG, "InitNotifitionFormFile error" + e.toString());
			e.printStackTrace();
		}

	}
    
	@Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
		// The intent is null when the system restarts the sticky service, and then only onCreate's
		// reload has run.
		if(intent != null){  
			String _strAction = intent.getAction();
			// Start reloads the saved list, so a batch sent while the service runs is scheduled too.
			if(ServiceCommand_Start.equals(_strAction)){
				// Cancelling first removes the alarms of entries the new batch no longer has,
				// since their request codes would otherwise keep firing.
				StopAllAlarm();
				InitNotifitionFormFile();
			}else if(ServiceCommand_Update.equals(_strAction)){
				
			}else if(ServiceCommand_AlarmNotifition.equals(_strAction)){
				// After ServiceStop, a fired alarm shows nothing and is not set again.
				if(!UnityControlService){
					int _id = intent.getExtras().getInt("id");
					String _strText = intent.getExtras().getString("text");
					
					Log.i(TAG, "AlarmNotifition: ");
					Log.i(TAG, "id: " + Integer.toString(_id));
					Log.i(TAG, "text: " + _strText);
					
					showNotification(_strText);
					
					// This sets the same entry's alarm again: a one-shot entry now lies in the
					// past and is dropped, while a recurring entry moves on one period.
					_StarAlarmNotification(_id);
				}
			}
		}
		
		//被系统杀掉后，在资源足够的情况下，系统会重启这个service，onCreate从文件重新设置闹钟
		return START_STICKY;
	}  


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }
    
    
	/**
	 * Every notification opens the Unity activity through the same request-code-0 PendingIntent,
	 * and there is no content intent per entry.
	 */
	private void showNotification(String text) {
		//创建一个notifiction
		Notification n = new Notification();

		//设置了FLAG_AUTO_CANCEL的属性，点击后notifiction会自动消失
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		//设置指示灯闪烁
		n.flags |= Notification.FLAG_SHOW_LIGHTS;

		//使用系统默认的声音、振动和灯光
		n.defaults = Notification.DEFAULT_ALL;
		
		//设置通知的显示小图标
		n.icon = R.drawable.ic_launcher;
		
		//设置通知的产生时间
		n.when = System.currentTimeMillis();
		
		//创建Intent，用于当点击通知后要跳转的Activity
		Intent i = new Intent(this, UnityPlayerNativeActivity.class);

		//创建一个pendingIntent
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
		
		//设置pendingIntent为当前的跳转Activity
		n.setLatestEventInfo(this, NOTIF_TITLE, text, pi);
		
		//用当前时间做notification的index，确保notification的唯一
		int notifyId =(int)System.currentTimeMillis(); 
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		//发送通知
		nm.notify(notifyId, n);


	}
    
    
}
