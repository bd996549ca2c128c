/*
 * Shows an ongoing progress notification for a download whose percentage is read from the shared
 * static Login.loading_process. onHandleIntent polls that value on the worker thread, reposting
 * the notification when it rises and cancelling it once it passes 99. onDestroy cancels it and
 * drops the manager, and both notification paths lock the service so that no update follows
 * teardown.
 */
package com.quadatec.quickvod.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.RemoteViews;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.activity.login.Login;

/*
 * 更新后台服务
 */
public class VersionService extends IntentService{
	
	private NotificationManager notificationMrg;
	/**
	 * Holds the last polled value so the notification is reposted only when progress increases,
	 * not on every loop pass.
	 */
	private int old_process = 0;
	private final int NOTIFICATION_ID = 0;
	/**
	 * Volatile because onDestroy clears it on the main thread while the worker loop reads it.
	 */
	private volatile boolean flag = true;
	
	public VersionService(){
		super("downloadService");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		notificationMrg = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		while(flag){
			if(Login.loading_process > old_process)
				displayNotificationMessage(Login.loading_process);
			
			// A value of 100 ends the loop here, after the notify above has already posted that
			// last value.
			if(Login.loading_process > 99){
				synchronized(this){
					if(notificationMrg != null)
						notificationMrg.cancel(NOTIFICATION_ID);
				}
				flag = false;
			}
			old_process = Login.loading_process;
		}
	}
	
	@Override
	public synchronized void onDestroy(){
		super.onDestroy();
		if(notificationMrg != null){
			notificationMrg.cancel(NOTIFICATION_ID);
			notificationMrg = null;
			flag = false;
		}
	}
	
	// Synchronized with onDestroy, which drops the manager; after that nothing is shown.
	private synchronized void displayNotificationMessage(int count){
		if(notificationMrg == null)
			return;
		Intent notificationIntent = new Intent();
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification = new Notification(R.drawable.icon, "正在更新", System.currentTimeMillis());
		notification.flags |=  Notification.FLAG_ONGOING_EVENT;
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.version_notify);
		contentView.setTextViewText(R.id.n_title, "进度提示");
		contentView.setTextViewText(R.id.n_text, "已下载：" + count + "% ");
		// A maximum of 100 lets count fill the bar directly as a percentage; 45 fills it 45/100.
		contentView.setProgressBar(R.id.n_progress, 100, count, false);
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		notificationMrg.notify(NOTIFICATION_ID, notification);
	}
}
