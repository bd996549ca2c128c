/*
 * Turns events from the socket client into Android messages. Each received packet is parsed into a
 * SuperModel and posted with what=1 under the Bundle key "data", and each error is posted with
 * what=0 under the key "message". Sending through the given Handler means its thread, not the
 * caller's, handles both.
 */
package com.quadatec.quickvod.msg;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quadatec.mina.client.OnEventListener;
import com.quadatec.quickvod.R;
import com.quadatec.quickvod.mina.protocol.define.ResponseContext;
import com.quadatec.quickvod.mina.protocol.impl.response.SuperModel;
import com.quadatec.quickvod.util.StringUtil;

import java.util.Locale;

public class MsgHandler implements OnEventListener {
	/**
	 * Receives every message posted here; its Looper decides which thread handles them.
	 */
	private Handler handler;
	private Context mContext;
	
	public MsgHandler(Handler handler,Context mContext){
		this.handler=handler;
		this.mContext=mContext;
	}
	/**
	 * ResponseContext parses the raw bytes. The model goes in with putSerializable, so it must be
	 * Serializable to reach the handler.
	 */
	@Override
	public void onReceived(byte[] bs) {
		ResponseContext context=new ResponseContext(bs);
		SuperModel result=context.getResult();
		// A packet that no parser reads has no result, and the screens have nothing to show for it.
		if(result==null)
			return;
		Message msg=new Message();
		msg.what=1;
		Bundle bundle=new Bundle();
		bundle.putSerializable("data", result);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Outside a zh_CN resource locale, a message equal to one of five mina_ error resources is
	 * swapped for the matching _en resource. Any other message, null included, is passed on
	 * unchanged.
	 */
	@Override
	public void onException(Throwable e) {
		Message msg=new Message();
		msg.what=0;
		Bundle bundle=new Bundle();
		String errMes=e.getMessage();
		String localeCode=StringUtil.getResourceLocal(mContext);
		// Locale.CHINA.toString() is "zh_CN", and the comparison ignores case.
		if(localeCode.equalsIgnoreCase(Locale.CHINA.toString())){
			bundle.putString("message", e.getMessage());
		}else{
			if(mContext.getString(R.string.mina_connrefused).equals(errMes))
				errMes=mContext.getString(R.string.mina_connrefused_en);
			else if(mContext.getString(R.string.mina_sendtimeout).equals(errMes))
				errMes=mContext.getString(R.string.mina_sendtimeout_en);
			else if(mContext.getString(R.string.mina_netconnfail).equals(errMes))
				errMes=mContext.getString(R.string.mina_netconnfail_en);
			else if(mContext.getString(R.string.mina_netconntimeout).equals(errMes))
				errMes=mContext.getString(R.string.mina_netconntimeout_en);
			else if(mContext.getString(R.string.mina_connreset).equals(errMes))
				errMes=mContext.getString(R.string.mina_connreset_en);
			bundle.putString("message", errMes);
		}
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void sessionOpened() {
	}

	@Override
	public void sessionClosed() {
	}

}
