/*
 * Lets the user move a smart card to a different service group. The screen shows the card's
 * frequency, modulation, symbol rate and current group from the ObtainGroup passed in the intent,
 * checks the typed group, asks for confirmation and sends the change from a background task. The
 * task connects to the RC server and issues modifyGroup. The server's answer arrives as a Message
 * on the handler, which this activity sets as the proxy's listener in onCreate and again in
 * onResume. The handler closes the shared progress dialog, reports the result and disconnects the
 * proxy after every message it handles.
 */
package com.quadatec.quickvod.activity.usercategory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.mina.protocol.impl.response.ObtainGroup;
import com.quadatec.quickvod.mina.protocol.impl.response.SuperModel;
import com.quadatec.quickvod.util.Dialog;
import com.quadatec.quickvod.util.MD5;
import com.quadatec.quickvod.util.QuickVodApplication;
import com.quadatec.quickvod.util.ValidateUtil;

public class ModifyUserCategory extends Activity{
	private TextView user_rate; //频率
	private TextView user_category_rate; //分类别
	private TextView user_mode; //模式 
	private TextView user_current_group; //当前组
	private EditText user_importcategory; //输入分组
	private Button user_commit; //提交
	private Button user_cancel; //取消
	/**
	 * Baseline for rejecting an unchanged group: it starts from the intent's ObtainGroup and is
	 * replaced after each accepted change.
	 */
	private int current_group; //当前组
	private int submitted_group; // the group sent last, shown once the server takes it
	private QuickVodApplication application;
	private String card;
	private String password;
	private ProgressDialog progressDialog;
	
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_category_modify);
		application = ((QuickVodApplication)getApplication());
		context  = this;
		initView();
		initData();
		setListener();
		application.proxy.setListener(handler);//设置监听器
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Setting the listener again on resume makes this handler the proxy's listener each time
		// the activity comes back to the front.
		application.proxy.setListener(handler);//设置监听器
	}
	
	private void initData() {
		Intent intent = getIntent();
		card = intent.getStringExtra("card");
		password = intent.getStringExtra("password");
		// The ObtainGroup extra is required, since the lines below read its fields directly.
		ObtainGroup obtainGroup = (ObtainGroup) intent.getSerializableExtra("obtainGroup");
		user_rate.setText(obtainGroup.frequence /1000 + "Mhz"); //设置频率
		String user_category_rate_info = "";
		
		// Modulation codes 1 to 5 map to QAM16 through QAM256, and any other code leaves the label
		// blank.
		switch (obtainGroup.modulation) {
		case 1:
			user_category_rate_info = "QAM16";
			break;
		case 2:
			user_category_rate_info = "QAM32";
			break;
		case 3:
			user_category_rate_info = "QAM64";
			break;
		case 4:
			user_category_rate_info = "QAM128";
			break;
		case 5:
			user_category_rate_info = "QAM256";
			break;

		default:
			break;
		}
		user_category_rate.setText(user_category_rate_info); //设置分类别
		user_mode.setText(obtainGroup.symbolrate +"Ks/s"); //设置模式
		user_current_group.setText(obtainGroup.serviceGroup + ""); //当前组
		current_group = obtainGroup.serviceGroup;
	}
	
	private void setListener() {
		user_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ValidateUtil.isNetworkAvailable((Activity)context)) {
					String errorString = getString(R.string.dialog_msg_network_fail);
					showMessage(context, errorString);
					return;
				}
				// The checks run in order: network, empty input, parse, upper bound, then same as
				// current; the first one that fails shows a toast and stops.
				if (user_importcategory.getText().toString().equals("")) {
					showMessage(context, getString(R.string.groupid_empty));
					return;
				}
				final int fingroup;
				int group;
				try {
					group = Integer.valueOf(user_importcategory.getText().toString());
				} catch (NumberFormatException e) {
					// Digits too many for an int are well over 65535.
					showMessage(context, getString(R.string.groupid_big));
					return;
				}
				// Example: with current_group 12, typing 70000 shows groupid_big, typing 12 shows
				// new_old_group_diff, and typing 30 goes on to the confirmation dialog.
				if (group > 65535) {
					showMessage(context, getString(R.string.groupid_big));
					return;
				}else if (group == current_group) {
					showMessage(context, getString(R.string.new_old_group_diff));
					return;
				}
				// A final copy is needed because the dialog's anonymous listener captures it.
				fingroup = group;
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(R.string.tip);
				alert.setMessage(R.string.user_commit_tip);
				alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Recording the group here lets the handler display it once the server
						// reports success; the task receives the card, the MD5.convert result of
						// the password and the group, all as strings.
						submitted_group = fingroup;
						new ModifyGroupTask().execute(new String[] { card,MD5.convert(password),String.valueOf(fingroup)});
					}});
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
		});
		
		user_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initView () {
		 user_rate = (TextView)findViewById(R.id.user_rate); //频率
		 user_category_rate = (TextView)findViewById(R.id.user_category_rate); //分类别
		 user_mode = (TextView)findViewById(R.id.user_mode); //模式 
		 user_current_group = (TextView)findViewById(R.id.user_current_group); //当前组
		 user_importcategory = (EditText)findViewById(R.id.user_importcategory); //输入分组
		 user_commit = (Button)findViewById(R.id.user_commit); //提交
		 user_cancel = (Button)findViewById(R.id.user_cancel); //取消
	}
	
	protected void showMessage(final Context context,final String msg) {
		if (msg == null || msg.equals("")) {
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	//Handler处理业务派发出的消息
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any message ends the wait, so the progress dialog opened by the task is closed
			// first.
			if(progressDialog != null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    		}
			switch (msg.what) {
			
				// Code 0 carries a text under the message key, which is shown as it is.
				case 0:
					String message = msg.getData().get("message").toString();
					showMessage(context, message);
				break;
				
				case 1:
					if (msg.getData().containsKey("data")) {
						SuperModel superModel = (SuperModel) msg.getData().get("data");
						// Only code 16 updates the current group and its label; 21 and 19 show
						// their error strings, and any other code shows nothing.
						if (superModel.operationCode == 16) {
							showMessage(context, getString(R.string.user_modify_success));
							// The submitted value becomes the new baseline for the same-group check.
							current_group = submitted_group;
							user_current_group.setText(String.valueOf(submitted_group));
						} else if (superModel.operationCode == 21) {
							showMessage(context, getString(R.string.sytem_invalid_user));
						} else if (superModel.operationCode == 19) {
							showMessage(context, getString(R.string.system_err_10001));
						}
					}
					break;
			}
			// The connection is closed after every handled message, whether it reports success or
			// not.
			application.proxy.disconnect();
		};
	};
	
	/**
	 * Runs one group change: it drops any earlier connection, shows the progress dialog, then
	 * connects and sends off the UI thread, while the server's answer is handled by the handler
	 * rather than by this task.
	 */
	private class ModifyGroupTask extends AsyncTask<String,Void,Boolean>{
		private String smartCardId;
	    private String password;
	    private String serviceGroup;
	    
	    @Override
	    protected void onPreExecute() {
	    	application.proxy.disconnect();
	    	if(progressDialog == null){
	    		// The dialog is built once and reused by later submissions.
	    		progressDialog = Dialog.initProgress(progressDialog,context);
	    	}
	    	progressDialog.show();
	    	super.onPreExecute();
	    }

	    @Override
		protected Boolean doInBackground(String... parms) {
	    	Boolean b = false;
	    	smartCardId = parms[0];
	    	password = parms[1];
	    	serviceGroup = parms[2];
	    	// The result is true only when the connection succeeds and the request has been sent;
	    	// the group string came from String.valueOf, so parseInt gets back the same int.
	    	if (	application.proxy.connectRcServer(application.RcServerIp, application.RcServerPort)) {
	    		application.proxy.modifyGroup(smartCardId, password, Integer.parseInt(serviceGroup));
	    		b = true;
	    	}
			return b;
		}  
	    
		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			if(progressDialog != null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    		}
			// After a failed connect the proxy is disconnected here, because the handler's
			// disconnect runs only when a message is handled.
			if(!result){
				application.proxy.disconnect();
			}
		}
	}
}
