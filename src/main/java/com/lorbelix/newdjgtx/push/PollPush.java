/*
 * Polls a version number over HTTP and compares it with the number stored through FileIO. When the
 * two differ, it stores the new number and posts a notification built from a second JSON request.
 * onStartCommand starts a single polling thread, guarded by isStarted, that loops until onDestroy
 * clears isContinue. onStart holds a separate loop that runs a check only while the application
 * reports isSettingSent(). A failed check leaves the stored number as it is, so the next pass
 * tries again.
 */
package com.lorbelix.newdjgtx.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.debug.LogOutputDebug;
import com.lorbelix.newdjgtx.util.FileIO;
import com.lorbelix.newdjgtx.util.Network;

import java.io.IOException;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PollPush extends Service{

	private static final String TAG = "PollPush";
	private static final String PUSH_TAG = "IS PUSH TEST";
	/**
	 * Holds the last announced version as text.
	 */
	private FileIO mFileIO;//内存操作文件
	private Timer mTimer;
	/**
	 * Written on the main thread by onDestroy and read by the polling thread; volatile makes the
	 * write visible there.
	 */
	private volatile boolean isContinue = true;
	private boolean isStarted = false;	//轮询线程已开启
	private int version = 0;
	
	GTVApplication app;
	
	public PollPush() {
		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		app = (GTVApplication)getApplication();
		LogOutputDebug.i(PUSH_TAG, "start 1");
		new Thread(){
			@Override
			public void run() 
			{
					super.run();
					LogOutputDebug.i(PUSH_TAG, "start 2");
					while(true)
					{
						if(app.isSettingSent())
						{
							mFileIO = FileIO.getShareFileIo(getApplicationContext());
							LogOutputDebug.i(PUSH_TAG, "start 3");
							int localVersion = 0;
							try
							{
								// matches() needs the whole text to be digits, so an empty or
								// non-numeric file leaves localVersion at 0.
								if(mFileIO.readFile().matches("[0-9]{1,}")) localVersion = Integer.parseInt(mFileIO.readFile());
								int webVersion = inquireVersion();
								LogOutputDebug.i(PUSH_TAG, "start 4::"+localVersion+"::"+webVersion);
								// Any difference counts, up or down: with an empty file and a web
								// version of 7, 0 != 7, so 7 is stored and a notification is
								// posted.
								if(localVersion != webVersion)
								{
									// The version is stored before the notification is built, so
									// the same version is not announced again on later passes.
									mFileIO.writeFile(String.valueOf(webVersion));
									LogOutputDebug.i(PUSH_TAG, "start 5");
									showPush();
								}else if(localVersion>webVersion)
								{
									LogOutputDebug.e("pushVersionError", "localVersion > webVersion");
								}
							} catch (ClientProtocolException e) 
							{
								e.printStackTrace();
							} catch (IOException e) 
							{
								e.printStackTrace();
							}
							try 
							{
								// 300000 ms is five minutes between checks.
								Thread.sleep(300000);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}
			}
		}.start();
	}
	
	public int onStartCommand(Intent intent, int flags, int startId)
	{
			LogOutputDebug.i(PUSH_TAG, "start 1");
			app = (GTVApplication)getApplication();
			// One polling thread per service; a repeated start only keeps the service sticky.
			if(isStarted) return START_STICKY;
			isStarted = true;
			new Thread(){
				@Override
				public void run() 
				{
					super.run();
					LogOutputDebug.i(PUSH_TAG, "start 2");
					// This loop polls every 10 minutes, until the service is destroyed, and does not
					// check isSettingSent().
					while(isContinue)
					{
						{
							mFileIO = FileIO.getShareFileIo(getApplicationContext());
							int localVersion = 0;
							try
							{
								if(mFileIO.readFile().matches("[0-9]{1,}"))
								{
									LogOutputDebug.i(PUSH_TAG, "start 3+"+mFileIO.readFile());
									localVersion = Integer.parseInt(mFileIO.readFile());
								}
								int webVersion = inquireVersion();
								LogOutputDebug.i(PUSH_TAG, "start 4::"+localVersion+"::"+webVersion);
								if(localVersion != webVersion)
								{
									mFileIO.writeFile(String.valueOf(webVersion));
									LogOutputDebug.i(PUSH_TAG, "start 5");
									showPush();
								}else if(localVersion>webVersion)
								{
									LogOutputDebug.e("pushVersionError", "localVersion > webVersion");
								}
							} catch (ClientProtocolException e) 
							{
								e.printStackTrace();
							}catch (IOException e) 
							{
								e.printStackTrace();
							}
							try 
							{
								// 600000 ms is ten minutes between checks; an interrupt is only
								// logged and the loop goes on.
								Thread.sleep(600000);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}.start();
		
		// START_STICKY asks the system to restart the service if its process is killed.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	    // The loop reads this flag only after its current sleep ends, so the thread can run up to
	    // ten minutes after the service is destroyed.
	    isContinue = false;
	}
	
	/**
	 * Each call uses a new DefaultHttpClient and parses the trimmed body, so a body of "12\n"
	 * gives 12.
	 */
	private int inquireVersion() throws ClientProtocolException, IOException
	{
		String result = "0";
		HttpGet httpRequest = new HttpGet(ResConstant.PUSH_V_URL);
		HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
		int state=httpResponse.getStatusLine().getStatusCode();
		
		// A non-200 status, like a body that is not an integer, fails the request as a network
		// error does, so the stored version stays.
		if(200 == state)
		{
			result = EntityUtils.toString(httpResponse.getEntity());
		}
		else
		{
			throw new ClientProtocolException("HTTP " + state);
		}
		LogOutputDebug.i(PUSH_TAG, "inquireVersion 1"+result);
		try
		{
			return Integer.parseInt(result.trim());
		} catch (NumberFormatException e)
		{
			throw new ClientProtocolException(e.getMessage());
		}
	}
	
	private void showPush()
	{
		LogOutputDebug.i(PUSH_TAG, "showPush 1");
		// If "type" parses but a later key is missing, the remaining fields stay null while the
		// type is kept, so the notification is still posted with those fields empty.
		JSONObject item = Network.getResponseForGet(ResConstant.PUSH_URL);
		LogOutputDebug.i(PUSH_TAG, "showPush 2"+item);
		
		int type = 0;
		String id = null,videoUrl = null,title = null,content = null;
		try 
		{
			//type 1=视频，2=直播，3=图片
			type = Integer.parseInt(item.getString("type"));
			id = item.getString("id_data");
			videoUrl = item.getString("video");
			title = item.getString("title");
			content = item.getString("content");
		}catch(NumberFormatException e) 
		{
            e.printStackTrace();
        }catch (Exception e) 
        {
			e.printStackTrace();
		}
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.logo, content,System.currentTimeMillis());
		// FLAG_AUTO_CANCEL removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		LogOutputDebug.i(PUSH_TAG, "showPush 3"+type + videoUrl);
		Intent intent = null;
		// Each type opens MainActivity with its own action and extras. Any other type, or no item,
		// posts nothing.
		switch (type)
		{
		case 1:
			//影视播放
			intent = new Intent(PollPush.this,MainActivity.class);
			intent.setAction("home");
			intent.putExtra("url", videoUrl);
			intent.putExtra("id", id);
			break;
		case 2:
			//电台播放
			intent = new Intent(PollPush.this,MainActivity.class);
			intent.setAction("live");
			intent.putExtra("tag", "1");
			break;
		case 3:
			//图片列表播放
			intent = new Intent(PollPush.this,MainActivity.class);
			intent.setAction("pic");
			intent.putExtra("id", id);
			intent.putExtra("name", title);
			break;
		default:
			return;
		}
		// The request code is the current time in 10-second units, which stays within int range
		// for current clock values. Pushes in different windows therefore get separate
		// PendingIntents with their own extras instead of reusing one.
		PendingIntent pendIntent = PendingIntent.getActivity(this, 
				Integer.parseInt(new StringBuilder(String.valueOf(System.currentTimeMillis()/10000)).toString()), intent,0);
		notification.setLatestEventInfo(this, title, content, pendIntent);
		// The Notification is new on each call, so number goes from 0 to 1.
		notification.number += 1;
		// Every push uses notification id 0, so a new push replaces the one before it.
		notificationManager.notify(0, notification);
	}
	/**
	 * Scans the running processes for this package and returns true only when its importance is
	 * IMPORTANCE_BACKGROUND; if the package is not found, it returns false.
	 */
	private static boolean isBackground(Context context) {  
        ActivityManager activityManager = (ActivityManager) context  
                .getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager  
                .getRunningAppProcesses();  
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {  
            if (appProcess.processName.equals(context.getPackageName())) {  
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {  
                    Log.i("isBackground", String.format("Background App:",  
                            appProcess.processName));  
                    return true;  
                } else {  
                    Log.i("isBackground", String.format("Foreground App:",  
                            appProcess.processName));  
                    return false;  
                }  
            }  
        }  
        return false;  
    }  
}
