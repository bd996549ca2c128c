/*
 * Runs the password-reset screen. The user enters a card number, an identity number and a new
 * password twice, and the screen picks a server address. In city mode (the flagChina extra) the
 * address comes from a city spinner; otherwise it comes from typed IP and port fields. The confirm
 * button checks the fields, getIp resolves an IP, ProgressTask connects off the UI thread, and on
 * success reset_psd sends the request through the application's proxy. The proxy's reply reaches
 * handler, which shows the result dialog; a successful reset clears the stored phone number and
 * opens Login.
 */
package com.quadatec.quickvod.activity.resetpsd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.activity.login.Login;
import com.quadatec.quickvod.bean.IP;
import com.quadatec.quickvod.mina.protocol.impl.response.SuperModel;
import com.quadatec.quickvod.util.AlertUtil;
import com.quadatec.quickvod.util.CheckCetiType;
import com.quadatec.quickvod.util.QuickVodApplication;
import com.quadatec.quickvod.util.ValidateUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * RoboGuice binds the annotated views below from this layout during super.onCreate, so they can
 * only be used after that call.
 */
@ContentView(R.layout.reset_password)
public class ResetPsd extends RoboActivity {

	@InjectView(R.id.top_title)
	TextView titleView;
	@InjectView(R.id.title_back)
	ImageButton backBtn;
	@InjectView(R.id.reset_card)
	EditText cardText;
	@InjectView(R.id.reset_identity)
	EditText identityText;
	@InjectView(R.id.reset_newpassword)
	EditText newPassText;
	@InjectView(R.id.reset_confirmpassword)
	EditText confirmPassText;
	@InjectView(R.id.btn_reset_sure)
	Button resetSureBtn;
	@InjectView(R.id.btn_reset_cancel)
	Button resetCancelBtn;
	@InjectView(R.id.reset_city_row)
    TableRow city_row;
	@InjectView(R.id.reset_citys)
	Spinner citySpinner;
	@InjectView(R.id.reset_ip_address_row)
    TableRow ip_address_row;
	@InjectView(R.id.reset_ip_address)
	EditText ip_address_EditText;
	@InjectView(R.id.reset_ip_port_row)
    TableRow ip_port_row;
	@InjectView(R.id.reset_ip_port)
	EditText ip_port_EditText;
	private String card;
	private String identity;
	private String newPass;
	private String confirmPass;
	private String loginCard;  //from login interface
	private String message;
	private String ipAddress;
	private String ipPort;
	private String errorString;
	private ArrayAdapter<String> adapter;
	private int cityIndex;
	private Intent mIntent;
	private ProgressDialog progressDialog;
	private List<IP> ips;
	/**
	 * These are the only two results ProgressTask returns, and onPostExecute switches on them.
	 */
	private final int STATE_SUCCESS = 2;
	private final int STATE_EXCEPTION = 3;
	private QuickVodApplication application;
	/**
	 * Only msgFactory sets this, on operation code 16, and nothing sets it back to false;
	 * dialogSysinfo reads it to choose what the confirm button does.
	 */
	private boolean success = false;
	/**
	 * When true, the server address comes from the city spinner and application.mCityMap; when
	 * false, it comes from the typed IP and port fields.
	 */
	private boolean flagChina = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application=(QuickVodApplication)getApplication();
		// The handler field is initialised at declaration, so it is already set here; it is
		// registered before any connection so that every proxy reply for this screen reaches it.
		application.proxy.setListener(handler);
		mIntent = getIntent();
		initUI();
		initData();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the proxy connection opened by ProgressTask and drops the handler reference when
        // the screen goes away.
        application.proxy.disconnect();
        handler = null;
    }

	 private void initUI(){
		 resetSureBtn.setOnClickListener(btnClickListener);
		 resetCancelBtn.setOnClickListener(btnClickListener);
		 backBtn.setOnClickListener(btnClickListener);
		 titleView.setText(R.string.vod_resetpassword_title);
	 }
	 
	//initial data for user's login card number , city's index and so on 
	 private void initData(){
		 // A missing extra yields false, null or 0, which means manual-address mode, no prefilled
		 // card and the first city.
		 flagChina = mIntent.getBooleanExtra("flagChina", false);
		 loginCard = mIntent.getStringExtra("cardNumber");
		 cityIndex = mIntent.getIntExtra("cityIndex", 0);
		 ipAddress = mIntent.getStringExtra("ipadress"); 
		 ipPort = mIntent.getStringExtra("ipport"); 
		 if(flagChina)
		 {
			 city_row.setVisibility(View.VISIBLE);
			 ip_address_row.setVisibility(View.GONE); 
			 ip_port_row.setVisibility(View.GONE); 
			 initCity();
			 citySpinner.setSelection(cityIndex);
		 }
		 else
		 {
			 city_row.setVisibility(View.GONE);
			 ip_address_row.setVisibility(View.VISIBLE); 
			 ip_port_row.setVisibility(View.VISIBLE); 
			 // A null or whitespace-only value leaves the field as the layout defines it.
			 if((null!=ipAddress)&&(!ipAddress.trim().equals("")))
			 {
				ip_address_EditText.setText(ipAddress);
			 }
			 if((null!=ipPort)&&(!ipPort.trim().equals("")))
			 {
				ip_port_EditText.setText(ipPort);
			 }
		 }
		 if ((null != loginCard) && (!loginCard.trim().equals(""))) {
			 cardText.setText(loginCard);
		 }
		 // Created once here and reused by showProgressDialog for every attempt.
		 progressDialog = new ProgressDialog(this);
	 }
		 
	 //initial the city ip spinner
		private void initCity() {
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if(application.mCityMap!=null)
			{
	        	// Spinner entries are the map's keys in its iteration order; getIp maps the
	        	// selected position back to a key through the same adapter.
	        	Iterator<Map.Entry<String, ArrayList<IP>>> iter = application.mCityMap.entrySet().iterator();
	        	while (iter.hasNext()) {
	        	    Map.Entry<String, ArrayList<IP>> entry = iter.next();
	        	    adapter.add(entry.getKey());
	        	}
			}
			citySpinner.setAdapter(adapter);
			citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// getIp reads this later to find the chosen city.
					cityIndex = position;
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
				
			});
			adapter.notifyDataSetChanged();
		}
		
	 //validate the input before resetting the password
	 private View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.btn_reset_sure)
			{
				// Kept in fields because reset_psd sends them only after the background connect
				// finishes.
				card = cardText.getText().toString();
				identity = identityText.getText().toString();
				newPass = newPassText.getText().toString();
				confirmPass = confirmPassText.getText().toString();
				if((null == card) || (card.trim().equals("")))
				{
					AlertUtil.alertDialog(ResetPsd.this, getResources().getString(R.string.login_smart_card_hint));
				}
				else if((card.trim().length()>0) && (card.trim().length()<16))
				{
					AlertUtil.alertDialog(ResetPsd.this, getResources().getString(R.string.login_smart_card_hint));
				}
				else if (!CheckCetiType.isIdCard(identity.trim()))
				{
					AlertUtil.alertDialog(ResetPsd.this,getResources().getString(R.string.InvalidIdentify));
				}
				else if((newPass == null || newPass.trim().equals("")) || (confirmPass == null || confirmPass.trim().equals("")))
				{
					AlertUtil.alertDialog(ResetPsd.this,getResources().getString(R.string.NullNewPsdAndOld));
				}
				else if(!newPass.trim().equals(confirmPass.trim()))
				{
					AlertUtil.alertDialog(ResetPsd.this,getResources().getString(R.string.InvalidNewPsdWithOld));
				}
				else
				{
					getIp();
				}
			}
			else
				finish();
		}
	};
	
	//get ip of the choosed city
	private void getIp(){
    	IP ip=null;
    	if (flagChina)
    	{
    		// Turns the tracked spinner position back into the city name that keys mCityMap.
    		String city = (String) citySpinner.getAdapter().getItem(cityIndex);
        	ips = application.mCityMap.get(city);
        	if (ips == null || ips.size() == 0) {
        		errorString = city + getString(R.string.login_city_address_error);
        		AlertUtil.alertDialog(this, errorString);
                return;
        	}
        	// Uses the first entry that has both an rcip and an rcport; null or incomplete entries
        	// are skipped, and a city with none has no address.
        	for (int i = 0; i < ips.size(); i++) {
        		ip = ips.get(i);
        		if (ip == null || ValidateUtil.isEmpty(ip.rcip) || ValidateUtil.isEmpty(ip.rcport)) {
        			ip = null;
        			continue;
        		}
        		break;
        	}
        	if (ip == null) {
        		errorString = city + getString(R.string.login_city_address_error);
        		AlertUtil.alertDialog(this, errorString);
        		return;
        	}
    	}
    	else
    	{
    		// In manual mode, the typed address and port serve as both the rc and the bo endpoint.
    		ipAddress = ip_address_EditText.getText().toString();
    		ipPort = ip_port_EditText.getText().toString();
    		if ((null == ipAddress) || ipAddress.equals("")) 
    		{
    			AlertUtil.alertDialog(ResetPsd.this, getString(R.string.reset_ip_address_t));
    			return;
    		}
    		if ((null == ipPort) || ipPort.equals("")) 
    		{
    			AlertUtil.alertDialog(ResetPsd.this, getString(R.string.reset_ip_port_t));
    			return;
    		}
    		ip = new IP();
    		ip.rcip = ipAddress;
    		ip.rcport = ipPort;
    		ip.boip = ipAddress;
    		ip.boport = ipPort;
    	}
    	// The progress dialog stays up until handler receives a proxy message.
    	showProgressDialog(getString(R.string.reset_pwd_progress));
    	new ProgressTask().execute(ip);
    }
    
    private void showProgressDialog(String msg) {
        // Any dialog already showing is dismissed first, so the next show uses the new settings.
        if (progressDialog.isShowing()) {
        	progressDialog.dismiss();
        }
        progressDialog.setTitle(R.string.tip);
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
    
    private class ProgressTask extends AsyncTask<IP, Void, Integer> {

		@Override
		protected Integer doInBackground(IP... ip) {
			// Runs off the UI thread and stores the address in the shared application object,
			// where other code using application can read it.
			application.RcServerIp = ip[0].rcip;
			// rcport must be a decimal integer; any other text can't be reached.
			try {
				application.RcServerPort = Integer.parseInt(ip[0].rcport);
			} catch (NumberFormatException e) {
				errorString = getString(R.string.neterror_notfound_vod);
				return STATE_EXCEPTION;
			}
	    	// The boolean from connectRcServer alone decides between success and the error alert.
	    	if (application.proxy.connectRcServer(application.RcServerIp, application.RcServerPort)) {
	    		return STATE_SUCCESS;
	    	} else {
	    		errorString = getString(R.string.neterror_notfound_vod);
	    		return STATE_EXCEPTION;
	    	}
		}
		
    	@Override
    	protected void onPostExecute(Integer result) {
    		switch (result) {
				case STATE_SUCCESS:
					// The connection is now open, so the reset request can be sent; its outcome
					// comes back through handler, not here.
					reset_psd();
					break;
				case STATE_EXCEPTION:
					new AlertDialog.Builder(ResetPsd.this).setTitle(R.string.tip).setMessage(errorString)
			    			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			    				public void onClick(DialogInterface dialog, int whichButton) {
			    					// On connection failure, confirming closes any half-open proxy
			    					// connection and leaves the screen.
			    					application.proxy.disconnect();
			    					finish();
							    }
							}).show();
			    	break;
			}
    	}
    }
    
    public void reset_psd(){
    	// A 15-character identity is padded to 18 characters with a leading "000"; for example, a
    	// 15-digit number becomes "000" followed by those 15 digits. Other lengths are sent
    	// unchanged.
    	if (identity.length() == 15) {
    		identity = "000" + identity;
    	}
		application.proxy.resetPsd(card, identity, newPass);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back always closes the screen; every other key is passed on to the default handling.
		boolean isClicked = true; 
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			isClicked = super.onKeyDown(keyCode, event);
		}
		return isClicked;
	}
	
	private void dialogSysinfo(String message){
		AlertDialog.Builder tipDialogBuilder = new AlertDialog.Builder(this);
		tipDialogBuilder.setTitle(R.string.tip);
		tipDialogBuilder.setMessage(message);
		tipDialogBuilder.setCancelable(false);
		// After a successful reset, confirming clears the saved "phonenum" preference, drops the
		// handler, opens Login and closes this screen. Otherwise, confirming only closes the
		// dialog, so the user can try again.
		if(success){
			tipDialogBuilder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(ResetPsd.this).edit();
					mEditor.putString("phonenum", "");
					// commit writes the preference synchronously, before Login starts.
					mEditor.commit();
					handler = null;
					Intent intent = new Intent();
					intent.setClass(ResetPsd.this, Login.class);
					startActivity(intent);
					finish();
				}
			});
		} else
			tipDialogBuilder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
	
				}
			});
		tipDialogBuilder.show();
	}
	
	private void msgFactory(Bundle bundle) {
		SuperModel model = (SuperModel) bundle.getSerializable("data");
		// The reply's operation code selects the message: 16 is success, while 21 and 32 map to
		// their own error strings.
		switch (model.operationCode) {
		case 16:
			message = getString(R.string.reset_pwd_success);
			success = true;
			break;
		case 21:
			message = getString(R.string.sytem_invalid_user);
			break;
		case 32:
			message = getString(R.string.system_err_10001);
			break;
		}
		dialogSysinfo(message);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each reply ends the wait, so the progress dialog is dismissed before the message is
			// read.
			if (progressDialog != null && progressDialog.isShowing()) {
		           progressDialog.dismiss();
			}
			Bundle bundle = msg.getData();
			// A message without a data bundle is dropped once the progress dialog is gone.
			if (bundle == null)
				return;
			// A "what" of 0 carries plain text under "message"; a "what" of 1 carries a serialized
			// SuperModel under "data" for msgFactory.
			switch (msg.what) {
			case 0:
				dialogSysinfo(bundle.getString("message"));
				break;
			case 1:
				msgFactory(bundle);
				break;
			}
		}
	};
}
