/*
 * Lets a user enter a card number and password and ask a server for that user's group. The intent
 * extra flagChina picks one of two modes: a city spinner whose server comes from the application's
 * city map, or typed server address and port fields. On commit, the input is checked and getBestIp
 * writes the server into the shared application fields RcServerIp and RcServerPort.
 * ObtainGroupTask then connects through application.proxy and sends the request. The reply reaches
 * handler, which is registered as the proxy listener, and a group reply opens ModifyUserCategory.
 */
package com.quadatec.quickvod.activity.usercategory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.bean.IP;
import com.quadatec.quickvod.bean.UserLogin;
import com.quadatec.quickvod.mina.protocol.impl.response.ObtainGroup;
import com.quadatec.quickvod.mina.protocol.impl.response.SuperModel;
import com.quadatec.quickvod.util.Dialog;
import com.quadatec.quickvod.util.MD5;
import com.quadatec.quickvod.util.QuickVodApplication;
import com.quadatec.quickvod.util.ValidateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户分类界面
 */
public class UserCategory  extends Activity {

	/** 输入卡号 */
	private EditText user_category_card;
	/** 输入密码 */
	private EditText user_category_password;
	/** 提交按钮 */
	private Button user_category_commit;
	/** 取消按钮 */
	private Button user_category_cancel;
	/** 标题返回 */
	private ImageButton titleBackBtn;
	/** 顶部的标题 */
	private TextView topTitleView;		
	
	/**
	 * Typed server address and port, visible only when flagChina is false.
	 */
	private EditText ipaddressEditText;
	private EditText ipportEditText;
	
	private TextView ipaddressTextView, ipportTextView, cityTextView;
	private Spinner  mCitySpi;
	ArrayAdapter<String> adapter = null;
	/**
	 * Spinner position used by getBestIp: it starts from the intent extra, is replaced by the
	 * position of user.myCity when that city is listed, and then follows the user's choice.
	 */
	private int cityIndex;
	
	private ProgressDialog progressDialog;
	private QuickVodApplication application;
	private Context context;
	/** 用户登录数据 */
	private UserLogin user = null;
	
	
	/** 错误提示 */
	private String errorString = "";
	
	/**
	 * Filled from intent extras, then overwritten with the field text each time getBestIp runs in
	 * manual mode.
	 */
	private String ipAddress, ipPort;
	
	/** 手机卡IMSI */
	private String imsi = "";
	/** wifi名字 */
	private String wifiname = "";
	/** 用户卡号 */
	private String card = "";
	
	/** 是否是中国国内 */
	private boolean flagChina = false;
	
	private Intent mIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_category_login);
		
		application = (QuickVodApplication) this.getApplication();
		context = this;

		user = new UserLogin();

		imsi = application.getIMSI();
		wifiname = application.getWifiName();
		// initView must run first, because initData and setListener both use the views it looks
		// up.
		initView();
		initData();
		setListener();
		// Routes proxy replies to this screen; onResume repeats it so the handler is the listener
		// again whenever this screen comes back to the front.
		application.proxy.setListener(handler);
	}
	
	private void initData() {
		mIntent = getIntent();
		// A missing extra gives false, so the manual address mode is the default.
		flagChina = mIntent.getBooleanExtra("flagChina", false);
		
		card = mIntent.getStringExtra("cardNumber");
		
		cityIndex = mIntent.getIntExtra("cityIndex", 0);
		
		ipAddress = mIntent.getStringExtra("ipadress");
		ipPort = mIntent.getStringExtra("ipport");
		
		user_category_card.setText(card);
		
		if(flagChina) {
			ipaddressTextView.setVisibility(View.GONE);
			ipportTextView.setVisibility(View.GONE);
			ipaddressEditText.setVisibility(View.GONE);
			ipportEditText.setVisibility(View.GONE);
			cityTextView.setVisibility(View.VISIBLE);
			mCitySpi.setVisibility(View.VISIBLE);
			initCity();
		} else {
			ipaddressTextView.setVisibility(View.VISIBLE);
			ipportTextView.setVisibility(View.VISIBLE);
			ipaddressEditText.setVisibility(View.VISIBLE);
			ipportEditText.setVisibility(View.VISIBLE);
			cityTextView.setVisibility(View.GONE);
			mCitySpi.setVisibility(View.GONE);
			// Only non-blank extras are copied in, so blank values leave the fields as the layout
			// sets them.
			if(ipAddress!=null && !ipAddress.trim().equals("")) {
				ipaddressEditText.setText(ipAddress);
			}
			if(ipPort!=null && !ipPort.trim().equals("")) {
				ipportEditText.setText(ipPort);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		application.proxy.setListener(handler);
	}
	
	/**
	 * Returns false after showing a toast on any failure, and true once the server is set. In city
	 * mode, a netstate other than 0 or 1 returns true without touching RcServerIp or RcServerPort,
	 * so whatever values they already hold are used.
	 */
	private boolean getBestIp() {
		if(flagChina) {
			if(application.mCityMap==null) {
				errorString = getString(R.string.login_city_error);
				showMessage(context, errorString);
				return false;
			}
			String city = (String) mCitySpi.getAdapter().getItem(cityIndex);
			List<IP> ips = application.mCityMap.get(city);
			if(ips==null || ips.size()==0) {
				errorString = city+getString(R.string.login_city_address_error);
				showMessage(context, errorString);
				return false;
			}
			if(!ValidateUtil.isNetworkAvailable(this)) {
				errorString = getString(R.string.dialog_msg_network_fail);
				showMessage(context, errorString);
				return false;
			}
			
			// The city's list is keyed by netType; if two entries share a netType, the later one
			// wins.
			Map<String, IP> netTypeIpMap = listToMap(ips);
			
			IP type_ip;
			// State 0 picks the entry by IMSI prefix; for example, an IMSI starting with 46001
			// selects "cu". An unknown prefix falls back to "cm". State 1 always takes "cu".
			switch (application.netstate) {
			case 0:
				// 按IMSI前缀选择运营商
				if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) { // 中国移动
					type_ip = netTypeIpMap.get("cm");
				} else if (imsi.startsWith("46003") || imsi.startsWith("46005")) { // 中国电信
					type_ip = netTypeIpMap.get("ct");
				} else if (imsi.startsWith("46001") || imsi.startsWith("46006")) { // 中国联通
					type_ip = netTypeIpMap.get("cu");
				} else {
					type_ip = netTypeIpMap.get("cm");
				}
				if (type_ip == null) {
					showMessage(context, city + getString(R.string.login_city_address_error));
					return false;
				}
				application.RcServerIp = type_ip.rcip;
				// An empty rcport gives port 0.
				application.RcServerPort = ValidateUtil.isEmpty(type_ip.rcport) ? 0 : Integer.parseInt(type_ip.rcport);
				
				break;
			case 1:
				type_ip = netTypeIpMap.get("cu");
				if (type_ip == null) {
					showMessage(context, city + getString(R.string.login_city_address_error));
					return false;
				}
				application.RcServerIp = type_ip.rcip;
				application.RcServerPort = ValidateUtil.isEmpty(type_ip.rcport) ? 0 : Integer.parseInt(type_ip.rcport);
				break;
			default:
				break;
			}
		} else {
			ipAddress = ipaddressEditText.getText().toString();
			ipPort = ipportEditText.getText().toString();
			// An empty field is rejected here, and so is a port that is no decimal number.
			if (ipAddress == null || ipAddress.equals("") ) { // 填写服务器地址
				showMessage(context, getString(R.string.reset_ip_address_t));
				return false;
			}

			if (ipPort == null || ipPort.equals("") ) { // 填写服务器端口
				showMessage(context, getString(R.string.reset_ip_port_t));
				return false;
			}
			application.RcServerIp = ipAddress;
			try {
				application.RcServerPort = Integer.parseInt(ipPort);
			} catch (NumberFormatException e) {
				showMessage(context, getString(R.string.reset_ip_port_t));
				return false;
			}
		}
		return true;
	}
	
	private void initCity() {
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// With no city map, the spinner is left with no entries.
		if(application.mCityMap!=null) {
			for (Map.Entry<String, ArrayList<IP>> entry : application.mCityMap.entrySet()) {
				adapter.add(entry.getKey());
		    }
		}
		mCitySpi.setAdapter(adapter);
		mCitySpi.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent,
					View view, int position, long id) {
				cityIndex = position;
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
				
			}
		});
		// A stored city name only overrides the intent index when the adapter holds that exact
		// string; getPosition returns -1 otherwise.
		if(!ValidateUtil.isEmpty(user.myCity)) {
			int index = adapter.getPosition(user.myCity);
			if(index>-1) cityIndex = index;
		}
		mCitySpi.setSelection(cityIndex);
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
			user_category_commit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String card = user_category_card.getText().toString();
					String password = user_category_password.getText().toString();
					// Both fields are required before any length check.
					if (ValidateUtil.isEmpty(card) || ValidateUtil.isEmpty(password)) {
						showMessage(context, getString(R.string.user_name_pwd_empty));
					} else if (card.length() < 16 && card.length()>0) {
						showMessage(context, getString(R.string.login_smart_card_hint));
					} else {
						if(getBestIp()) {
							// The password is sent as the output of MD5.convert, and the network
							// work is only started when a server was chosen.
							new ObtainGroupTask().execute(new String[]{card,MD5.convert(password)});//查询用户分组
						}
					}
				}
			});

			user_category_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		
		//返回
		titleBackBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}});	
	}
	
	/**
	 * A true result means only that the connection succeeded and the request was sent. The
	 * server's answer arrives later through handler.
	 */
	private class ObtainGroupTask extends AsyncTask<String, Void, Boolean> {
		private String smartCardId;
		private String password;
		@Override
		protected void onPreExecute() {
			// The dialog is created once and reused on later submits.
			if (progressDialog == null) {
				progressDialog = Dialog.initProgress(progressDialog, context);
			}
			progressDialog.show();
			// Closes any earlier connection so the connect below starts fresh against the server
			// just chosen.
			application.proxy.disconnect();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... parms) {
			smartCardId = parms[0];
			password = parms[1];
			// Runs off the UI thread, as AsyncTask runs doInBackground on a worker thread.
			if(application.proxy.connectRcServer(application.RcServerIp, application.RcServerPort)){
				application.proxy.obtainGroup(smartCardId, password);
				return true;
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) { // 关掉progressDialog
				progressDialog.dismiss();
			}
			// On a failed connect the proxy is closed here. On success it stays open until handler
			// receives a message.
			if(!result) {
				application.proxy.disconnect();
			}
		}
	}
	
	/**
	 * 初始化view控件
	 */
	private void initView() {
		user_category_card = (EditText) findViewById(R.id.user_category_card);
		user_category_password = (EditText) findViewById(R.id.user_category_password);
		mCitySpi = (Spinner) findViewById(R.id.user_category_city);
		user_category_commit = (Button) findViewById(R.id.user_category_commit);
		user_category_cancel = (Button) findViewById(R.id.user_category_cancel);
		
		titleBackBtn = (ImageButton) findViewById(R.id.title_back);
		topTitleView = (TextView) findViewById(R.id.top_title);
		topTitleView.setText(getString(R.string.user_categegory_userinfio));	
		
		ipaddressTextView = (TextView) findViewById(R.id.user_ip_address_title);
		ipportTextView = (TextView) findViewById(R.id.user_ip_port_title);
		cityTextView = (TextView) findViewById(R.id.user_category_city_title);
		
		ipaddressEditText = (EditText) findViewById(R.id.user_category_ip_address);
		ipportEditText = (EditText) findViewById(R.id.user_category_ip_port);
	}
	
	protected void showMessage(Context context, String msg) {
		if(msg!=null && !msg.equals("")) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Created by a field initializer on the activity's thread, so messages are handled on the main
	 * thread and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any incoming message ends the wait, so the progress dialog is closed first.
			if (progressDialog != null && progressDialog.isShowing()) { // 关掉progressDialog
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case 0: //收到消息
				// Message type 0 carries text under the key "message", which is shown as a toast.
				String message = msg.getData().get("message").toString();
				showMessage(context, message);
				break;
			case 1: //服务器返回数据
				if(msg.getData().containsKey("data")){
					SuperModel superModel = (SuperModel) msg.getData().get("data");
					// Code 16 is the group reply. It starts ModifyUserCategory with the
					// ObtainGroup object and the card and password as currently typed. Codes 21
					// and 19 show error toasts, and any other code is ignored.
					if(superModel.operationCode==16) {//查询用户分组
						ObtainGroup obtainGroup = (ObtainGroup) superModel;
						Intent intent = new Intent();
						intent.putExtra("obtainGroup", obtainGroup);
						intent.putExtra("card", user_category_card.getText().toString());
						intent.putExtra("password", user_category_password.getText().toString());
						intent.setClass(UserCategory.this, ModifyUserCategory.class);
						startActivity(intent);
					} else if(superModel.operationCode==21) {//无效用户
						showMessage(context, getString(R.string.sytem_invalid_user));
					} else if(superModel.operationCode==19) {//系统出错
						showMessage(context, getString(R.string.system_err_10001));
					}
				}
				break;
			default:
				break;
			}
			// Every message, of any type, closes the connection, so each request uses one
			// connection.
			application.proxy.disconnect();
		}
	};
	
	/**
	 * Builds a lookup from netType to IP. Null or empty input gives an empty map, so every get
	 * returns null and getBestIp reports the city as having no address.
	 */
	private Map<String, IP> listToMap(List<IP> list) {
		Map<String, IP> map = new HashMap<String, IP>();
		if(list==null || list.size()<=0) return map;
		int len = list.size();
		for(int i=0; i<len; i++) {
			IP ip = list.get(i);
			map.put(ip.netType, ip);
		}
		return map;
	}
}
