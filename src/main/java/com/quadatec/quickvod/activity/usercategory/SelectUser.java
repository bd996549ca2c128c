/*
 * Offers two settings choices for a card: one button opens UserCategory, the other opens ResetPsd,
 * and the back button closes the screen. Both launches forward the five extras this activity was
 * started with, unchanged and under the same keys, so the flag, card number, city index and server
 * address and port pass on to the next screen.
 */
package com.quadatec.quickvod.activity.usercategory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.activity.resetpsd.ResetPsd;

public class SelectUser extends Activity {

	Button user_btn;
	Button password_btn;

	ImageButton select_back;
	
	String cardNumber = null;

	int cityIndex = 0;
	private String ipAddress;
	private String ipPort;
	private boolean flagChina = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_user);
		
		initView();
		initData();
		setListener();
	}
	
	private void initData(){
		// Missing extras fall back to false for the flag and 0 for the city index, and the string
		// extras become null.
		flagChina = getIntent().getBooleanExtra("flagChina",false);
		cardNumber = getIntent().getStringExtra("cardNumber");
		cityIndex = getIntent().getIntExtra("cityIndex",0);
		// The key ipadress is read here and written when forwarding with this exact spelling.
		ipAddress = getIntent().getStringExtra("ipadress");
		ipPort = getIntent().getStringExtra("ipport");
	}

	private void setListener(){
		user_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("flagChina", flagChina);
				intent.putExtra("cardNumber", cardNumber);
				intent.putExtra("cityIndex", cityIndex);
				intent.putExtra("ipadress", ipAddress);
				intent.putExtra("ipport", ipPort);
				intent.setClass(SelectUser.this, UserCategory.class);
				startActivity(intent);
			}
		});
		
		password_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("flagChina", flagChina);
				intent.putExtra("cardNumber", cardNumber);
				intent.putExtra("cityIndex", cityIndex);
				intent.putExtra("ipadress", ipAddress);
				intent.putExtra("ipport", ipPort);
				intent.setClass(SelectUser.this, ResetPsd.class);
				startActivity(intent);
			}
		});
		
		select_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initView (){
		user_btn = (Button)findViewById(R.id.user_btn);
		password_btn = (Button)findViewById(R.id.password_btn);
		select_back = (ImageButton)findViewById(R.id.title_back);
		// Only the title text is set from code; the rest of the screen comes from the layout.
		TextView titleView = (TextView)findViewById(R.id.top_title);
		titleView.setText(getString(R.string.setting_btn));
	}

}
