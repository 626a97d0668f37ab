/*
 * Keeps the app running as a foreground service with an ongoing notification whose tap brings
 * BurnInActivity to the front. onCreate starts a heartbeat Runnable on mHandler that logs and
 * re-posts itself every CALL_BACK_TIEM ms. onStartCommand returns START_STICKY, so the system
 * recreates the service after killing it, and onBind returns null, so clients cannot bind.
 * onDestroy clears the handler queue, which ends the heartbeat, and removes the notification.
 */
package com.evmenia.burnin.manager;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.evmenia.tp08a53.Logs;
import com.evmenia.tp08a53.R;

public class BurnInService extends Service {
	private static final String TAG = "BurnInService";
	
	/**
	 * 10*60*1000 = 600000 ms, so the heartbeat logs every ten minutes.
	 */
	private static final int CALL_BACK_TIEM = 10*60*1000;
	
	private static final int ONGOING_NOTIFICATION = 1;
	
	/**
	 * Created in a field initializer, so it binds to the looper of the thread that constructs the
	 * service.
	 */
	private Handler mHandler = new Handler();
	private Notification notification;
    @Override
    public void onCreate() { // 서비스가 실행될때
        super.onCreate();
        
        Logs.d(TAG, "onCreate() ");
        
        mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Logs.d(TAG, "Service is alive...");	
				// Re-posting itself keeps the heartbeat repeating until onDestroy empties the
				// queue.
				mHandler.postDelayed(this, CALL_BACK_TIEM);
			}
		}, CALL_BACK_TIEM);
        
        Intent notificationIntent = new Intent(this, BurnInActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing activity instance instead of stacking a new
        // one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        				    
        notification = new Notification.Builder(this)
        		 	    .setSmallIcon(R.drawable.ic_launcher)
        		 	    .setContentTitle("BurnInTest")
        				.setContentText("BurnInTest Servcies")
        				.setContentIntent(pendingIntent)
        				.setWhen(System.currentTimeMillis())
        				.build();
        
        //	startForeground는 시작한 Service가 메모리에서 소멸 되지 않게 Noti를 항상 유지시킴
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
        // startForeground needs a non-zero id, here 1.
        startForeground(ONGOING_NOTIFICATION, notification);    		
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { // 서비스가 백그라운드에서 실행될때 - 서비스가 죽으면 자동 재실행
		Logs.d(TAG, "onStartCommand()" );
		return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
		Logs.d(TAG, "onBind()");
		return null;
    }
    
	@Override
	public boolean onUnbind(Intent intent) {
    	return super.onUnbind(intent);
    }
	
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
		Logs.d(TAG, "onLowMemory()" );
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
		Logs.d(TAG, "onDestroy()" );
		
        // A null token removes every pending callback and message.
        mHandler.removeCallbacksAndMessages(null);
        
        stopForeground(true);
    }
}
