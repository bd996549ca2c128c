/*
 * Runs the login screen: it checks the smart card number and password, picks a server address,
 * connects to it, requests an authorization code, and on success saves the account and opens
 * VodPage. The address comes from the typed IP and port, or in city mode (the "flagChina" extra)
 * from the city table in the application, chosen by IMSI prefix or by a cached or fresh Ping
 * result. ProgressTask makes the connection in the background, then getRcmIp sends the request,
 * and the reply reaches `handler`, whose case 1 passes it to msgFactory. If a city-mode connection
 * fails, VersionTask refreshes the city data so the user can try again. The saved card list is
 * shared by the drop-down dialog, the delete handler and the form.
 */
package com.quadatec.quickvod.activity.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.activity.usercategory.SelectUser;
import com.quadatec.quickvod.activity.vod.VodPage;
import com.quadatec.quickvod.adapter.CardListAdaper;
import com.quadatec.quickvod.bean.IP;
import com.quadatec.quickvod.bean.PingResult;
import com.quadatec.quickvod.bean.UserLogin;
import com.quadatec.quickvod.bean.Version;
import com.quadatec.quickvod.download.HttpDownloadImpl;
import com.quadatec.quickvod.download.HttpRequestServiceImpl;
import com.quadatec.quickvod.mina.protocol.impl.response.ApplyRcm;
import com.quadatec.quickvod.service.RegisterServiceImpl;
import com.quadatec.quickvod.service.UpdateService;
import com.quadatec.quickvod.service.VersionInfo;
import com.quadatec.quickvod.util.ActivityStackControl;
import com.quadatec.quickvod.util.AlertUtil;
import com.quadatec.quickvod.util.DpPxUtil;
import com.quadatec.quickvod.util.QuickVodApplication;
import com.quadatec.quickvod.util.ValidateUtil;
import com.quadatec.quickvod.util.XmlUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.login)
public class Login extends RoboActivity {
	/**
	 * Shared application object, holding the proxy, the city map, the network state and the server
	 * address that the login steps read and write in turn.
	 */
	private QuickVodApplication application;
	@InjectView(R.id.layout_card)
	RelativeLayout layout;
	@InjectView(R.id.homepage_progress)
	ProgressBar progressBar;
	@InjectView(R.id.scroll)
	ScrollView scrollView;
	@InjectView(R.id.citySpin)
	Spinner mCitySpi;
	@InjectView(R.id.homepage_info)
	TextView checkNetTextView;
	@InjectView(R.id.city_layout)
	RelativeLayout cityLayout;

	/**
	 * Results returned by ProgressTask.doInBackground and matched in onPostExecute.
	 */
	final private int STATE_SUCCESS = 0;
	final private int STATE_EXCEPTION=1;
	/**
	 * Message shown by the error dialogs; ProgressTask's background thread and msgFactory both set
	 * it.
	 */
	private String errorString = "";
	@InjectView(R.id.username)
	EditText smartcardEditText;
	@InjectView(R.id.petname)
	EditText petNameText;
	@InjectView(R.id.PhoneNum)
	EditText psdEditText;
	@InjectView(R.id.ip_address)
	EditText ipAddressEditText;
	@InjectView(R.id.ip_port)
	EditText ipPortEditText;
	@InjectView(R.id.login_button)
	Button okButton;
	@InjectView(R.id.userLoginDialogBtn)
	ImageView userLoginDialogBtn;
	private String imsi = "";
	private String wifiname = "";
	private String petName = "";
	/**
	 * Last saved account, filled from the "currentUser" preference in initUI; initCity and isPing
	 * read its city.
	 */
	private UserLogin user = null;
	private String rcip, rcport;
	/**
	 * City spinner adapter; it stays null outside city mode, and setLoginView checks for that.
	 */
	ArrayAdapter<String> adapter = null;

	private Dialog cardNumberDialog = null;
	private CardListAdaper cardListAdaper = null;
	/**
	 * Saved accounts shown in the card dialog; the same list object is edited by deleteCardHandler
	 * and written back to preferences.
	 */
	private List<Object> list = null;

	private ProgressDialog logDialog;
	public static volatile int loading_process;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActivityStackControl.add(this);
		
		// Makes Java networking prefer IPv4 addresses when a host name resolves to both kinds.
		System.setProperty("java.net.preferIPv6Addresses", "false");

		application = (QuickVodApplication)getApplication();
		
		
		// The handler is registered before any connection is made, so the proxy's replies can
		// reach msgFactory.
		application.proxy.setListener(handler);
		imsi=application.getIMSI();
		wifiname=application.getWifiName();
		// Created before initUI, which loads the saved account into it, and before initCity, which
		// reads its city.
		user=new UserLogin();
		flagChina = this.getIntent().getBooleanExtra("flagChina", false);
		initUI();

        if (flagChina) {
            ipAddressEditText.setVisibility(View.GONE);
            ipPortEditText.setVisibility(View.GONE);
            cityLayout.setVisibility(View.VISIBLE);
            initCity();
            
        } else {
            ipAddressEditText.setVisibility(View.VISIBLE);
            ipPortEditText.setVisibility(View.VISIBLE);
            cityLayout.setVisibility(View.GONE);
            // UserConfiguration passes the address it saved as the extras rcip and rcport.
            Intent intent = getIntent();
            ipAddressEditText.setText(intent.hasExtra("rcip") ? intent.getStringExtra("rcip")
                    : application.getIpOrPortFormPreference("ipaddress"));
            ipPortEditText.setText(intent.hasExtra("rcport") ? intent.getStringExtra("rcport")
                    : application.getIpOrPortFormPreference("ipport"));
        }
        // Checks the app version against application.mVersion when the screen opens.
        new UpdateService(this, application.mVersion, true).versionCompare();
        
        
	}

	protected void onResume()
	{
		// Registers the handler again each time the screen comes back to the front, because the
		// proxy is shared through the application object.
		application.proxy.setListener(handler);
		super.onResume();
	}
	protected void onDestroy(){
		super.onDestroy();
		//Close RC Connect
		application.proxy.disconnect();
		handler=null;
		cardNumberDialog.dismiss();
		
		// Ends the whole process after the connection is closed, so closing this screen closes the
		// app.
		System.exit(0);
	}

	private void initUI()
	{
		cardNumberDialog = createDialog();
		
		logDialog=new ProgressDialog(this);
		
		try {
			// Fills `user` in place from the stored object; any failure lands in the catch below,
			// and then the card-list button gets no listener.
			application.getObjFromPreference(user, "currentUser");
			
			//add set username psd petName
			psdEditText.setText(user.psd);
			smartcardEditText.setText(user.smartCardId);
			petNameText.setText(user.petName);
			
			userLoginDialogBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button toggles the dialog, and it opens only when there is at least one
					// saved account.
					if(cardNumberDialog.isShowing()){
						cardNumberDialog.cancel();
					}else{
						if(list!=null&&list.size()>0){
							//set cardNumberDialog Window
							Window window=cardNumberDialog.getWindow();
							WindowManager.LayoutParams wl=window.getAttributes();
							wl.gravity=Gravity.LEFT | Gravity.TOP;
							
							// Places the dialog just under the card field, taking the scroll into
							// account: with a layout top of 300 px, a scroll of 100 px and a dp2px
							// result of 150 for 75 dp, y is 350.
							wl.x=layout.getLeft();
							wl.y=layout.getTop()-scrollView.getScrollY()+DpPxUtil.dp2px(Login.this, 75.0F);
							// Leaves the screen behind the drop-down undimmed.
							wl.dimAmount = 0.f;
							window.setAttributes(wl);
							cardNumberDialog.show();
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private Dialog createDialog()
	{
		Dialog dlg = new Dialog(this, R.style.Search_Dialog);
		dlg.setContentView(R.layout.card_dialog);
		dlg.setCanceledOnTouchOutside(true);
		
		ListView listView = (ListView)dlg.findViewById(R.id.card_number_list);
		
		// The list is read once here; after that it changes only through deleteCardHandler.
		list = RegisterServiceImpl.getSPUserLoginList(this);
		
		// The adapter gets deleteCardHandler, which it uses to report the position of a card to
		// delete.
		cardListAdaper = new CardListAdaper(this, list, deleteCardHandler);
		listView.setAdapter(cardListAdaper);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			    // The position indexes the same list the adapter shows, so the tapped row fills
			    // the form.
			    setLoginView((UserLogin)list.get(position));
						
				cardNumberDialog.cancel();
			}
		});
		
		return dlg;
	}
	//set login data
	private void setLoginView(UserLogin userLogin)
	{
	    if (userLogin != null) {
	        
	        smartcardEditText.setText(userLogin.smartCardId);
            psdEditText.setText(userLogin.psd);
            petNameText.setText(userLogin.petName);
            
            // Only city mode has the city adapter.
            if (adapter != null && !ValidateUtil.isEmpty(userLogin.myCity)) {
                int index = adapter.getPosition(userLogin.myCity);
                if (index > -1) {
                    cityIndex = index;
                }
            }
            // If the account has no city, or its city is not in the adapter, the spinner goes back
            // to the index it already had.
            mCitySpi.setSelection(cityIndex);
	    }
	}
	
	private void initCity(){
		adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (application.mCityMap != null) {
				// Spinner entries follow the iteration order of mCityMap's keys; cityIndex refers
				// to this order.
				for (Map.Entry<String, ArrayList<IP>> entry : application.mCityMap.entrySet()) {
						adapter.add(entry.getKey());
				}
		}
		mCitySpi.setAdapter(adapter);
		mCitySpi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // cityIndex is the single record of the chosen city, used when logging in,
                        // resetting and saving the account.
                        cityIndex = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        
                    }
		    
		});
		// Starts on the saved account's city when it is listed, and on entry 0 otherwise.
		if (!ValidateUtil.isEmpty(user.myCity)) {
            int index = adapter.getPosition(user.myCity);
            if (index > -1) {
                cityIndex = index;
            }
		}
		mCitySpi.setSelection(cityIndex);
	}

	/**
	 * Opens SelectUser with the current card number, city index and typed address, so that screen
	 * can use them.
	 */
	public void onResetBtnClick(View v) {
		Intent intent = new Intent();
		intent.setClass(this, SelectUser.class);
		intent.putExtra("flagChina", flagChina);
		intent.putExtra("cardNumber", smartcardEditText.getText().toString());
		intent.putExtra("cityIndex", cityIndex);
		rcip = ipAddressEditText.getText().toString();
		rcport = ipPortEditText.getText().toString();
		intent.putExtra("ipadress", rcip);
		intent.putExtra("ipport", rcport);
		startActivity(intent);
	}
	
	public void onLoginBtnClick(View v) {
		// A card number must have at least 16 characters; for example, 15 typed characters show
		// the card hint and nothing is sent.
		if (smartcardEditText.length() == 0) {
			AlertUtil.alertDialog(this, this.getResources().getString(
					R.string.login_smart_card_hint));
		} else if (smartcardEditText.length() < 16 && smartcardEditText.length() > 0) {
			AlertUtil.alertDialog(this, this.getResources().getString(R.string.login_smart_card_hint));
        } else if (psdEditText.length() == 0) {
            AlertUtil.alertDialog(this, this.getResources().getString(
                    R.string.user_category_login_hint));
        } else {
            petName = petNameText.getText().toString();
            if (ValidateUtil.isEmpty(petName)) {
                // An empty nickname is replaced by the default string, which is saved with the
                // account in msgFactory.
                petName = getString(R.string.login_nike_default);
            }
            
            // City mode gets its address from the city table; otherwise the typed IP and port must
            // both be filled before ProgressTask connects.
            if(flagChina) {//From China area, Need get IP.
                getBestIp();
            }else{
                rcip = ipAddressEditText.getText().toString();
                rcport = ipPortEditText.getText().toString();
                
                if (rcip.length() == 0) {
                    AlertUtil.alertDialog(this, this.getResources().getString(
                        R.string.login_ip_address_hint));
                } else if (rcport.length() == 0) {
                    AlertUtil.alertDialog(this, this.getResources().getString(
                            R.string.login_ip_port_hint));
                } else {
                    
                    showMessage(getString(R.string.loading));
                    // Only rcip and rcport are set; ProgressTask reads no other field.
                    PingResult connecIP = new PingResult();
                    connecIP.rcip=rcip;
                    connecIP.rcport=rcport;
                    ProgressTask progressTask = new ProgressTask();
                    progressTask.execute(connecIP);
                }
            }
        }
	}
	private void showMessage(String msg) {
		// One ProgressDialog is reused: it is dismissed before its text changes and then shown
		// again.
		if(logDialog.isShowing())
			logDialog.dismiss();
		logDialog.setTitle(R.string.tip);
		logDialog.setMessage(msg);
		logDialog.setIndeterminate(true);
		logDialog.setCancelable(true);
		logDialog.show();
	}
	private void showErrorMsg(String error) {
		// Hides the status line before the error alert appears.
		checkNetTextView.setVisibility(View.INVISIBLE);
		AlertUtil.alertDialog(this, error);
	}
    /**
     * Position of the chosen city in the spinner adapter; it starts at 0, the first city.
     */
    private int cityIndex=0;

    /**
     * Set only from the launching intent in onCreate; it selects city mode or typed-address mode
     * for the whole screen.
     */
    private boolean flagChina = false;//Whether China area
	private  void getBestIp(){
		showMessage(getString(R.string.loading));
		
		// Each failure exit below dismisses the progress dialog before it shows its error, because
		// no task will close it.
		if (application.mCityMap == null) {
			logDialog.dismiss();
            errorString = getString(R.string.login_city_error);
            showErrorMsg(errorString);
        }else{
			// The city name is read from the spinner at cityIndex and then used as the key into
			// mCityMap.
			String city = (String) mCitySpi.getAdapter().getItem(cityIndex);
			List<IP> ips = application.mCityMap.get(city);
			if(ips==null||ips.size()==0){
				logDialog.dismiss();
				errorString = city + getString(R.string.login_city_address_error);
				showErrorMsg(errorString);
			
			}else{
				if(!ValidateUtil.isNetworkAvailable(this))
				{
					logDialog.dismiss();
					errorString = getString(R.string.dialog_msg_network_fail);
					showErrorMsg(errorString);
					return;
				}
					
				// Entries are keyed by netType, so the lookups below use the keys "cu", "ct" and
				// "cm".
				Map<String ,IP> netTypeIpMap = listToMap(ips);
				Ping netPing=new Ping(ips, pinghandler);
				PingResult ip=new PingResult();
				// State 0 picks the entry by IMSI prefix: 46001 or 46006 gives "cu", 46003 or
				// 46005 gives "ct", and any other prefix gives "cm". State 1 reuses or renews a
				// ping result. With any other value neither branch runs.
				switch(application.netstate){
				case 0:
					IP type_ip;
					if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
						type_ip = netTypeIpMap.get("cu");
					} else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
						type_ip  = netTypeIpMap.get("ct");
					} else {
						type_ip = netTypeIpMap.get("cm");
					}
					if (type_ip == null) {
						logDialog.dismiss();
						errorString = city + getString(R.string.login_city_address_error);
						showErrorMsg(errorString);
						break;
					}
						                           	            
                    // Only the needed fields are copied into a fresh PingResult, the type
                    // ProgressTask takes.
                    ip.boip = type_ip.boip;
                    ip.boport = type_ip.boport;
                    ip.netType = type_ip.netType;
                    ip.rcip = type_ip.rcip;
                    ip.rcport = type_ip.rcport;
                    new ProgressTask().execute(ip);
					break;
				case 1:
					//Check the IP Valid and the state of vod_app
					try {
						// Loads the last saved ping result, which pinghandler stored with the wifi
						// name at that time.
						application.getObjFromPreference(ip, "ping_info");
                        if (isPing(netTypeIpMap, ip)) {
                            // Pinging continues in Ping; its result comes back through
                            // pinghandler, which saves it and then starts ProgressTask.
                            netPing.ping();
                        } else {
                            new ProgressTask().execute(ip);
                        }
					} catch (Exception e) {
						logDialog.dismiss();
						e.printStackTrace();
						showErrorMsg(getString(R.string.system_err_10001));
					}
					break;
				
				}
			
			}
		}
	} 
	/**
	 * Returns true unless the cached result was made on the same wifi and for the same city, the
	 * ping succeeded, and its netType entry still has the same rcip and rcport. For example, a
	 * successful cached "ct" result whose address matches the table's "ct" entry is reused without
	 * pinging.
	 */
	private boolean isPing(Map<String ,IP> ipMap, PingResult ip) {
        boolean needPing = false;
        if (ip == null) {
            needPing = true;
        }else if( ip.wifiName.equals(wifiname)&&user.myCity.equals(mCitySpi.getAdapter().getItem(cityIndex))){
            if (ip.isPingSuccess && !ValidateUtil.isEmpty(ip.netType) && ipMap.containsKey(ip.netType)) {
                IP new_ip = ipMap.get(ip.netType);
                if (new_ip == null) {
                    needPing = true;
                } else {
                    if (!ip.rcip.equals(new_ip.rcip) || !ip.rcport.equals(new_ip.rcport)) {
                        needPing = true;
                    }
                }
            } else {
                needPing = true;
            }
        }else{
            needPing = true;
        }
        return needPing;
    }
    /**
     * Closes the connection to this server first; the authorization code goes to VodPage under the
     * key "author".
     */
    public void vodActivity(byte[] author) {
        //Close connect to RC
        application.proxy.disconnect();
        
        Intent intent = new Intent();
        Bundle myBundle = new Bundle();
        //需要将鉴权码传递到VodPage,然后连接vod
        myBundle.putByteArray("author", author);
        intent.putExtras(myBundle);
        intent.setClass(this, VodPage.class);
        startActivity(intent);
    }
    
    /**
     * Sends the card number, the password and the server IP that ProgressTask has just connected
     * to; the reply is handled by msgFactory.
     */
    public void getRcmIp(){	    
        application.proxy.applyRcmIp(smartcardEditText.getText().toString(),
                                        psdEditText.getText()
                                        .toString(),application.RcServerIp);

    }	
    /**
     * The OK button only closes the dialog.
     */
    private void dialogSysinfo(String info){
    	AlertDialog.Builder tipDialogBuilder = new AlertDialog.Builder(this);
		tipDialogBuilder.setTitle(R.string.tip);
		tipDialogBuilder.setMessage(info);
		tipDialogBuilder.setCancelable(false);
		tipDialogBuilder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    				}
    			});
    	tipDialogBuilder.show();
    }
    
    /**
     * Code 0x10 saves the returned server address in the application and adds the account to the
     * saved list, then saves it as "currentUser" and opens VodPage, and returns without showing a
     * dialog. In city mode the account keeps its city; otherwise the typed IP and port go to
     * preferences. Codes 0x12 to 0x16 each choose an error string. Any other code keeps the
     * errorString already set and shows it.
     */
    private void msgFactory(Bundle bundle){
		ApplyRcm applyRcm=(ApplyRcm)bundle.getSerializable("data"); 
    	switch(applyRcm.operationCode){
    	case 0x10://success user info save into Mydatabase;
     		application.RcServerIp = applyRcm.rcmIP;
            application.RcServerPort = applyRcm.rcmPort;
            
            UserLogin userLogin = new UserLogin();
            userLogin.smartCardId = smartcardEditText.getText().toString();
            userLogin.psd = psdEditText.getText().toString();
            if (flagChina) {
                userLogin.myCity = (String) mCitySpi.getAdapter().getItem(cityIndex);
            } else {
                application.saveIpToPreference(rcip, rcport);
            }
            
            userLogin.petName = petName;
            RegisterServiceImpl.addUserLogin(this, userLogin);
     		try {
     			application.saveObjToPreference(userLogin, "currentUser");
     		} catch (Exception e) {
     			e.printStackTrace();
     		}
     		vodActivity(applyRcm.authorizationCode);
     		return;
    	case 0x12:errorString=getString(R.string.sytem_maintain);break;
    	case 0x13:errorString=getString(R.string.system_err_10001);break;
    	case 0x14:errorString=getString(R.string.sytem_resource_empty);break;
    	case 0x15:errorString=getString(R.string.sytem_invalid_user);break;
    	case 0x16:errorString=getString(R.string.sytem_invalid_device);break;
    	default:
    		break;
    	}
    	dialogSysinfo(errorString);
    }	

    /**
     * When two entries share a netType, the later one wins; an empty or null list gives an empty
     * map.
     */
    private Map<String, IP> listToMap(List<IP> list) {
        Map<String, IP> map = new HashMap<String, IP>();
        if (list == null || list.size() <= 0) {
            return map;
        }
        int len = list.size();
        for (int i = 0; i < len; i++) {
            IP ip = list.get(i);
            map.put(ip.netType, ip);
        }
        return map;
    }
    /**
     * Connects to the server given by the PingResult. A success leads on to the authorization
     * request. A failure closes the connection, then in city mode refreshes the city data and
     * otherwise blames the typed address.
     */
    private class ProgressTask extends AsyncTask<PingResult , Void , Integer> {
		@Override
		protected Integer doInBackground(PingResult ... ips) {
			Integer res = 0;
			// Sets the shared server address before connecting; getRcmIp later sends this same IP.
			application.RcServerIp = ips[0].rcip;
			try {
				// An empty port means 80, and "8080" means 8080; text that is not a number, such
				// as "abc", ends the task with STATE_EXCEPTION before any connection is tried.
				application.RcServerPort = ValidateUtil.isEmpty(ips[0].rcport) ? 80
						: Integer.parseInt(ips[0].rcport);
			} catch (NumberFormatException e) {
				return STATE_EXCEPTION;
			}
    		Log.i("jdoe", application.RcServerIp+"---"+application.RcServerPort);
			if (application.proxy.connectRcServer(
					application.RcServerIp,application.RcServerPort) ) {
				res = STATE_SUCCESS;
		} else {
				res = STATE_EXCEPTION;
				errorString = getString(R.string.neterror_notfound_vod);
		}
			return res;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			switch(result)
			{
			case STATE_SUCCESS:
				checkNetTextView.setText(getString(R.string.login_connect_success));
				// The progress dialog stays open here; `handler` closes it when the server's reply
				// arrives.
				getRcmIp();
				break;
			case STATE_EXCEPTION:
			    if (logDialog != null) {
			        if (logDialog.isShowing()) {
			            logDialog.dismiss();
			        }
			    }
			    // Closes any half-open connection, so the next attempt starts fresh.
			    application.proxy.disconnect();
			    if (flagChina) {
			        showMessage(getString(R.string.vod_login_message));
			        
			        // After a failed city-mode login, the version and city data are downloaded
			        // again; the login itself is not retried.
			        VersionTask task = new VersionTask();
			        task.execute();
			    } else {
			        AlertUtil.alertDialog(Login.this, getResources().getString(
		                R.string.login_ip_address_hint)
		                + " or "
		                + getResources().getString(R.string.login_ip_port_hint)
		                + " error");
			    }
				break;
			}
		}
	}   
    /**
     * Receives the PingResult from Ping in msg.obj and saves it as "ping_info" together with the
     * current wifi name, which lets isPing decide next time whether to reuse it. Then it connects
     * with it.
     */
    public Handler pinghandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PingResult resultIP=(PingResult)msg.obj;
			
			//Save the WifiName with the ping result into preference
			resultIP.wifiName = application.getWifiName();
			
			try {
				application.saveObjToPreference(resultIP, "ping_info");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			ProgressTask progressTask = new ProgressTask();
			progressTask.execute(resultIP);
			super.handleMessage(msg);
		}
	};
    private Handler handler=new Handler(){
    	@Override
		public void handleMessage(Message msg)
    	
    	{
			// Every proxy message ends the wait, so the progress dialog is closed first.
			if(logDialog != null && logDialog.isShowing()){
				logDialog.dismiss();
			}
			
    		//根据网络连接状态,进行显示和操作
    		Bundle bundle=msg.getData();
    		if(bundle!=null)
    		{
    		    switch(msg.what)
    		    {
    		    // What 0 shows the text carried under "message"; what 1 carries the ApplyRcm that
    		    // msgFactory handles.
    		    case 0:
    		        String hintText=bundle.getString("message");
    		        dialogSysinfo(hintText);
    		        break;
    		    case 1:
			    	//Check the recive data
			    	msgFactory(bundle);
			    	break;
    			default:
    				break;
    		    }
    		}
    	}
    };
    
    /**
     * Downloads the version information. If its cityVersion is newer than the saved one, it
     * downloads the city list and rewrites city.xml. Then it saves the version and parses city.xml
     * again. Any exception makes the result taskFail, which shows the city error.
     */
    private class VersionTask extends AsyncTask<Void , Void , Integer> {
        private int taskOK = 0;
        private int taskFail = 1;
        @Override
        protected Integer doInBackground(Void... voids) {
            int code = taskOK;
            mHttp = new HttpDownloadImpl();
            mHttpRequest = new HttpRequestServiceImpl();
            
            Map <String, String> param = new HashMap<String , String>();
            param.put("type", "android");
            param.put("apptype", "remote");
            try{
                StringBuilder jasonVesion = mHttpRequest.requestByHttpGet(param, "http://updates.example/asset/getversion.jsp");
                mVersion = mHttp.parseVersionJson(jasonVesion.toString());
                
                Version oldVersion = VersionInfo.getVersionFromPre(Login.this);
                // Locks the activity while city.xml is written and read, so tasks that share this
                // lock cannot work on the file at the same time.
                synchronized (Login.this) {
                    if(mVersion != null) {
                        // Example: with a saved cityVersion of 3 and a downloaded one of 4, the
                        // city list is downloaded again; with 4 and 4, the existing city.xml is
                        // kept.
                        if (mVersion.cityVersion > oldVersion.cityVersion) {
                            Map <String, String> params = new HashMap <String, String>();
                            params.put("apptype", "remote");
                            StringBuilder jsonCity = mHttpRequest.requestByHttpGet(params, "http://updates.example/asset/getcity.jsp");
                            cityMap = mHttp.parseCityJson(jsonCity.toString());
                            
                            FileOutputStream os = Login.this.openFileOutput("city.xml", Context.MODE_PRIVATE);
                            XmlUtil.createXML(cityMap, os);
                        }
                        
                        VersionInfo.saveVersion(Login.this, mVersion);
                        application.mVersion = mVersion;
                       // Reads city.xml even when it was not rewritten, so the existing file is
                       // parsed again after each check.
                       FileInputStream input = Login.this.openFileInput("city.xml");
                       if (input != null) {
                           XmlUtil.parseXML(Login.this, input);
                       }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = taskFail;
            }
            return code;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            if (logDialog != null) {
                if (logDialog.isShowing()) {
                    logDialog.dismiss();
                }
            }
            switch (result) {
            case 0:
                new AlertDialog.Builder(Login.this)
                .setTitle(R.string.tip)
                .setMessage(getString(R.string.vod_login_city_message))
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                    }
                }).show();
                break;
            case 1:
                checkNetTextView.setText(getString(R.string.city_error));
                progressBar.setVisibility(View.INVISIBLE);
                errorString = getString(R.string.city_error);
                new AlertDialog.Builder(Login.this).setTitle(R.string.tip)
                .setMessage(errorString)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                    }
                }).show();
                break;
            default:
                break;
            }

            super.onPostExecute(result);
        }

    }
    //负责网络请求的基本类
   	private HttpDownloadImpl mHttp;
   	private HttpRequestServiceImpl mHttpRequest;
   	private Version mVersion;
   	private HashMap <String,ArrayList<IP>> cityMap;
    /**
     * msg.what is the position of the card to delete. The user confirms first, then the entry is
     * removed from the shared list, the adapter is refreshed, and the list is written to
     * "registerinfo".
     */
    private Handler deleteCardHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A position at or beyond the list size is ignored.
            final int positionUser = msg.what;
            if (list != null) {
                if (list.size() > positionUser) {
                    cardNumberDialog.cancel();
                    // Prompt login_clear_message
                    final UserLogin userLogin = (UserLogin) list.get(positionUser);
                    new AlertDialog.Builder(Login.this)
                            .setTitle(R.string.login_clear_title)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(getString(R.string.login_clear_message) + userLogin.smartCardId)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .setPositiveButton(R.string.login_clear, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            list.remove(positionUser);
                                            cardListAdaper.notifyDataSetChanged();
                                            RegisterServiceImpl.commitUserLogin(getSharedPreferences(
                                                    "registerinfo", MODE_PRIVATE), list);
                                            if (smartcardEditText.getText() != null) {
                                                String loginUserName = smartcardEditText.getText().toString();
                                                // If the deleted card is the one in the form, the
                                                // form switches to the first remaining account; for
                                                // example, deleting the shown card leaves list[0] in
                                                // the form, and when no accounts remain the form
                                                // stays as it is.
                                                if (userLogin.smartCardId.equals(loginUserName)) {
                                                    if (list != null) {
                                                        if (list.size() > 0) {
                                                            setLoginView((UserLogin) list.get(0));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }).show();

                }
            }
        }
    };
}
