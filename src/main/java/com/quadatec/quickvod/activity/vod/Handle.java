/*
 * Connects a VOD page to the application's network proxy. It starts the service, sends keys and
 * disconnects, and turns the proxy's replies into dialogs, log text and playback changes. Replies
 * arrive on the Handler registered in the constructor. A `what` of 0 shows a text dialog, and a
 * `what` of 1 carries a StartService object whose operationCode is handled in msgFactory. Playback
 * state is split between the MsgModel apply/play flags and static flags and callbacks shared with
 * the play screen, which registers through the static methods.
 */
package com.quadatec.quickvod.activity.vod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.callback.AppCallBack;
import com.quadatec.quickvod.callback.PlayCallBack;
import com.quadatec.quickvod.callback.ShowVolumeCallBack;
import com.quadatec.quickvod.mina.protocol.impl.response.StartService;
import com.quadatec.quickvod.msg.MsgModel;
import com.quadatec.quickvod.util.ActivityStackControl;

public class Handle{
	// ---------- 变量定义 ----------
	private VodPage view_;
	private MsgModel model_;
	private String[] messageStrings;		
	/**
	 * Set elsewhere; enterPlayCheck waits for it together with the apply status and then resets
	 * it, and code 114 reads it to decide whether the offline tip is shown now or 100 ms later.
	 */
	public static boolean completeInit=false;
	/**
	 * Set to true only on the first state-2 message of a session, when scale is nonzero;
	 * pauseStatus takes the scale 0 case instead.
	 */
	public static boolean playStatus=false;
	public static boolean pauseStatus=false;
	private static AppCallBack msgCallBack_Playend=null;
	private static PlayCallBack msgCallBack_Currentstatus=null;
	private static ShowVolumeCallBack msgCallBack_ShowVolume=null;
	// 20s登陆超时
	private Handler timer;
	/**
	 * Milliseconds, as postDelayed expects.
	 */
	private final int timeover=20000;
	private Handler enterplayHandler,msgDelayHandler;
	private final int enterplayTime=100,msgdelayTime=100;
	/**
	 * Set by exitsys; code 1001 reads it to tell a disconnect made here from a dropped connection.
	 */
	public boolean exiting=false;
	private String logText="";
	private long time_StartService=0L;
	
	public Handle(VodPage view) {
		super();
		model_=new MsgModel();
		this.view_=view;		
		timer=new Handler();
		enterplayHandler=new Handler();
		msgDelayHandler=new Handler();
		// Field initializers run before the constructor body, so handler is already built when it
		// is given to the proxy.
		this.view_.application.proxy.setListener(handler);
		// Slot 0 holds the log text and slot 1 the scale as a string, passed together to
		// vodPlayActivity.
		messageStrings=new String[2];
	}

	public void startService(byte [] author) {
		time_StartService=System.currentTimeMillis();
		// The timeout is armed after the request; any message reaching handler cancels it,
		// otherwise loginTimeover fires after 20 s.
		view_.application.proxy.startService(author);
		// 启动登陆超时检测
		timer.postDelayed(loginTimeover, timeover);
	}

	public void sendKey(int value) {
		view_.application.proxy.sendKey(value);
	}	

	public void exitsys() {
		exiting=true;
		// Cancelling the timeout keeps a deliberate disconnect from later showing the login-failed
		// dialog.
		timer.removeCallbacks(loginTimeover);
		view_.application.proxy.disconnect();
	}
	
	private  Runnable loginTimeover=new Runnable() {
		public void run() {
			dialogLoginTimeout();
			timer.removeCallbacks(loginTimeover);
		}
	};

	//定时处理
	private Runnable enterPlayCheck =new Runnable(){
		public void run() {
			// Polls every 100 ms until init is complete and the model is back in the applied
			// state. It then notifies the play-end callback once and clears completeInit.
			if(completeInit && model_.getApplyStatus()){
				if(msgCallBack_Playend!=null)
					msgCallBack_Playend.startCallback();
				completeInit=false;
				enterplayHandler.removeCallbacks(enterPlayCheck);
			}else{
				enterplayHandler.postDelayed(enterPlayCheck, enterplayTime);
			}
		}
	};	

	private Runnable delayedOfflineTip=new Runnable() {
		public void run() {
			// The tip goes to whatever activity is on top when this runs, which may differ from
			// the one that received code 114.
			Activity activity=ActivityStackControl.getTop();
			if(activity!=null){
				dialogSysinfo(activity.getString(R.string.offline_tip));
			}
			msgDelayHandler.removeCallbacks(delayedOfflineTip);
		}
	};

	private void dialogLoginTimeout() {
		view_.cancleDialog();
		// The progress dialog is always cancelled, but the failure dialog appears only if no
		// apply-state reply has arrived.
		if (!model_.getApplyStatus()){
			new AlertDialog.Builder(view_).setTitle(R.string.tip)
			.setMessage(R.string.loginfail)
			.setCancelable(false)
			.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ActivityStackControl.finishProgram();
				}
			}).show();
		}
	}
	
	private void dialogSysinfo(String info) {
		final Activity activity=ActivityStackControl.getTop();
		if(activity!=null){
			AlertDialog.Builder tipDialogBuilder=new AlertDialog.Builder(activity);
			tipDialogBuilder.setTitle(R.string.tip);				
			tipDialogBuilder.setMessage(info);
			tipDialogBuilder.setCancelable(false);
			// These four messages get a confirm button that does nothing. Any other text,
			// including the offline tip, finishes the whole program when confirmed.
			if(activity.getString(R.string.vod_play_program_fail).equals(info) || activity.getString(R.string.vod_lack_balance).equals(info)
					|| activity.getString(R.string.vod_no_order_service).equals(info) || activity.getString(R.string.server_err_20201).equals(info)){
				tipDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			}else{
				tipDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityStackControl.finishProgram();
					}
				});
			}
			tipDialogBuilder.show();
		}
	}
	
	private Handler handler =new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Every reply, even one later ignored, dismisses the page's dialog and cancels the
			// login timeout first.
			view_.cancleDialog();			
			timer.removeCallbacks(loginTimeover);
			Bundle b=msg.getData();
			if(b!=null){
				switch (msg.what) {
				case 0:
					dialogSysinfo(b.getString("message"));
					break;

				case 1:
					msgFactory(b);
					break;
				}
			}
		}
	};

	// --- 定义CALLBACK ---

	/**
	 * 注册监听器
	 */
	public static void registerCallback(AppCallBack call_back, int lisenerFlg) {
		// Only flag 2002 stores the callback; any other flag leaves the current one in place. The
		// two methods below work the same way with 2005 and 2007.
		switch (lisenerFlg) {
		case 2002:
			msgCallBack_Playend=call_back;
			break;
		}
	}

	public static void registerPlayCallback(PlayCallBack call_back, int lisenerFlg) {
		switch (lisenerFlg) {
		case 2005:
			msgCallBack_Currentstatus=call_back;
			break;
		}
	}
	
	public static void registerShowVolumeCallback(ShowVolumeCallBack call_back,int lisenerFlg){
		switch (lisenerFlg) {
		case 2007:
			msgCallBack_ShowVolume=call_back;
			break;
		}
	}	

	/**
	 * 删除监听器
	 */
	public static void removeCallback(AppCallBack listener) {
		// Clears only when the same instance is registered, so an old listener cannot remove a
		// newer one.
		if(listener==msgCallBack_Playend && msgCallBack_Playend!=null)
			msgCallBack_Playend=null;
	}

	public static void removePlayCallback(PlayCallBack listener) {
		if(listener==msgCallBack_Currentstatus && msgCallBack_Currentstatus!=null)
			msgCallBack_Currentstatus=null;
	}

	public static void removeCallback(ShowVolumeCallBack listener){
		if(listener==msgCallBack_ShowVolume && msgCallBack_ShowVolume!=null)
			msgCallBack_ShowVolume=null;
	}	
	
	// 消息处理
	private void msgFactory(Bundle b) {
		// The bundle must hold a StartService under "data"; operationCode is read from it
		// unconditionally.
		StartService startservice=(StartService) b.getSerializable("data");
		final Activity activity=ActivityStackControl.getTop();
		int operationCode=startservice.operationCode;
		// With no activity on top, the reply is dropped and the log text is not updated.
		if(activity!=null){
			switch (operationCode) {
			// 约定服务
			case 97:
			// Codes 97 and 0x0010 (16) share one branch.
			case 0x0010:
				
				// State 1 means back on the page; clearing the play flag lets the next state 2
				// open the player again.
				if(startservice.state==1){ // 进入点播页面
					model_.setApplyStatus(true);
					model_.setPlayStatus(false);
					logText=activity.getString(R.string.vod_page_state);
				}else if(startservice.state==2){ // 进入点播播放界面
					logText=activity.getString(R.string.vod_play_state);
					enterplayHandler.postDelayed(enterPlayCheck, enterplayTime);
					// The first state 2 opens the player activity. Later ones are passed to the
					// status callback, for example scale 0 gives startCallback(false, 0) and scale
					// 2 gives startCallback(true, 2).
					if(model_.getPlayStatus()==false){
						model_.setApplyStatus(false);
						model_.setPlayStatus(true);	
						if(startservice.scale==0){
							pauseStatus=true;
						}else{
							playStatus=true;
						}
						messageStrings[0]=logText;
						messageStrings[1]=String.valueOf(startservice.scale);
						view_.vodPlayActivity(messageStrings);
					}else{
						if(msgCallBack_Currentstatus!=null){
							if(startservice.scale==0){
								msgCallBack_Currentstatus.startCallback(false, (byte) startservice.scale);
							}else{
								msgCallBack_Currentstatus.startCallback(true, (byte) startservice.scale);	
							}
						}
					}
				}
				
				break;

			// 播放结束,返回页面
			case 98:{
				logText=activity.getString(R.string.vod_page_state);
				// A 98 received while not playing only changes the log text.
				if(model_.getPlayStatus()){
					if(msgCallBack_Playend!=null)
						msgCallBack_Playend.startCallback();
					model_.setApplyStatus(true);
					model_.setPlayStatus(false);				
				}
			}
			break;

			// 系统资源为空
			case 113:
				logText=activity.getString(R.string.vod_page_state);
				dialogSysinfo(activity.getString(R.string.sytem_resource_empty));
				break;

			// 系统错误
			case 112:
				logText=activity.getString(R.string.system_err_10002);
				// exitsys runs before the dialog so exiting is already true when a later 1001
				// arrives, which then logs quitting instead of showing a connection failure.
				exitsys();
				dialogSysinfo(logText);
				break;
			// 授权无效
			case 48:
				logText=activity.getString(R.string.vod_authorize_invalid);
				exitsys();
				dialogSysinfo(logText);
				break;
			//禁止登陆
			case 34:
				logText=activity.getString(R.string.vod_cant_service);
				exitsys();
				dialogSysinfo(activity.getString(R.string.vod_cant_service));
				break;
			case 114:
				logText=activity.getString(R.string.vod_has_login);
				// Before init completes, the tip is deferred 100 ms through delayedOfflineTip; the
				// disconnect happens either way.
				if(completeInit){
					dialogSysinfo(activity.getString(R.string.offline_tip));
				}else{
					msgDelayHandler.postDelayed(delayedOfflineTip, msgdelayTime);
				}
				exitsys();
				break;
			case 115:
				logText=activity.getString(R.string.vod_timeout);	
				exitsys();
				dialogSysinfo(activity.getString(R.string.vod_disconnect_relogin));
				break;
			// 会话无效
			case 52:
				logText=activity.getString(R.string.vod_invalid_session);	
				exitsys();
				dialogSysinfo(logText);
				break;
			// 用户未注册
			case 32:
				logText=activity.getString(R.string.system_err_10001);
				exitsys();
				dialogSysinfo(activity.getString(R.string.vod_no_user));
				break;
			//退出产品
			case 119:
				logText=activity.getString(R.string.vod_quit_end);
				exitsys();
				dialogSysinfo(activity.getString(R.string.vod_quit_end));
				break;
		
			// 网络中断
			case 1001:
				// Only an unrequested disconnect shows connetfail, and confirming that dialog
				// finishes the program.
				if (exiting==false) {
					logText=activity.getString(R.string.connetfail);
					dialogSysinfo(activity.getString(R.string.connetfail));
				}else{
					logText=activity.getString(R.string.vod_quit_app);
				}
				break;
			}
			// For codes not listed above, logText keeps its previous value and the view shows it
			// again.
			view_.setLogInfoText(logText);
		}
	}
}
