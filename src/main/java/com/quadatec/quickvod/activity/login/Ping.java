/*
 * Finds the fastest reachable entry in a list of IP records and reports it as a PingResult in a
 * Message sent to the caller's Handler. ping() zeroes per-netType counters and launches pingCount
 * rounds of PingTask for each entry with a non-empty rcip. It then schedules the scoring runnable
 * after timeout ms. The tasks update the shared maps on pool threads under synObject, and the
 * runnable reads them under the same lock to pick the lowest score.
 */
package com.quadatec.quickvod.activity.login;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.quadatec.quickvod.bean.IP;
import com.quadatec.quickvod.bean.PingResult;
import com.quadatec.quickvod.util.ValidateUtil;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ping {

	private Map<String, Integer> pingFailCount = null; // ping失败次数
	private Map<String, Integer> pingSucessCount = null; // ping成功次数
	private Map<String, Integer> pingSucessTime = null; // ping成功时间
	private List<IP> list = null;// IP列表
	private PingResult okIP = null; // 当前最快的IP
	/**
	 * Created in the constructor, so it posts to the constructing thread's Looper, and that thread
	 * must have one.
	 */
	private Handler timer = null;
	private Handler handler = null;
	private int pingCount = 5; // PING次数
	private int pingTimeout = 2000; // ping的超时时间 单位 ms
	/**
	 * Tasks still running when this delay ends are not counted in the score.
	 */
	private int timeout = 3000; // 总体超时时间 单位 ms

	public Ping(List<IP> list, Handler handler) {
		timer = new Handler();
		this.handler = handler;
		this.okIP = new PingResult();
		this.list = list;
		this.pingFailCount = new HashMap<String, Integer>();
		this.pingSucessCount = new HashMap<String, Integer>();
		this.pingSucessTime = new HashMap<String, Integer>();
	}

	public void ping() {

		if (list != null && list.size() > 0) {
			int len = list.size();
			// 初始化数据 根据网络链路类型分类
			for (int k = 0; k < len; k++) {
				IP ip = list.get(k);
				if (ValidateUtil.isEmpty(ip.rcip)) {
					continue;
				}
				// Counters are keyed by netType, so entries that share a netType pool their
				// results. Entries with empty rcip get no keys and are skipped in every loop.
				pingFailCount.put(ip.netType, 0);
				pingSucessCount.put(ip.netType, 0);
				pingSucessTime.put(ip.netType, 0);
			}
			// Five rounds of 50 ms sleep block the calling thread for about 250 ms.
			for (int i = 0; i < pingCount; i++) {
				// 休眠50ms
				SystemClock.sleep(50);
				// Ping
				for (int j = 0; j < len; j++) {
					IP ip = list.get(j);
					if (ValidateUtil.isEmpty(ip.rcip)) {
						continue;
					}
					// On the pool, so that every ping can finish before the overall timeout.
					new PingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ip.rcip,
							String.valueOf(pingTimeout), ip.netType);
				}
			}
			// 指定超时时间
			timer.postDelayed(runnable, timeout);
		}
	}

	// 计算连续失败的情况 失败次数*每次超时时间+成功的情况下的时间
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Removes any other pending post of this runnable, so a repeated ping() call yields
			// one report.
			timer.removeCallbacks(runnable);
			int min = Integer.MAX_VALUE;
			int total;
			for (int i = 0; i < list.size(); i++) {
				IP ip = list.get(i);
				if (ValidateUtil.isEmpty(ip.rcip)) {
					continue;
				}
				synchronized (synObject) {
					// For example, 4 successes totalling 200 ms plus 1 failure give 200 + 1*2000 =
					// 2200, while 5 failures give 10000.
					total = pingSucessTime.get(ip.netType)+ pingFailCount.get(ip.netType)*pingTimeout ;
				}
				// A strict comparison means ties keep the entry that comes earliest in the list.
				if(min>total){
					min = total;
					okIP.boip = ip.boip;
					okIP.boport = ip.boport;
					okIP.netType = ip.netType;
					okIP.rcip = ip.rcip;
					okIP.rcport = ip.rcport;
				}
				
			}
			// Set once scoring runs. If every rcip was empty, okIP keeps the fields it was
			// constructed with.
			okIP.isPingSuccess=true;
			Message msg = new Message();
			msg.obj = okIP;
			handler.sendMessage(msg);
		}
	};

	// ping成功次数，成功耗时，失败次数 根据 IP 类型分类
	// 多个PingTask可能并发执行 存在线程不安全问题 需要同步
	private class PingTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... arg) {
			String pingNetType = arg[2];
			try {
				boolean pingResult = false;
				// The start time is taken before the getByName lookup, so name resolution delay
				// counts toward the success time.
				long time = System.currentTimeMillis();
				InetAddress addressResult = InetAddress.getByName(arg[0]);
				pingResult = addressResult.isReachable(Integer.valueOf(arg[1]));
				if (pingResult) {
					time = System.currentTimeMillis() - time;
					synchronized (synObject) {
						int count = pingSucessCount.get(pingNetType);
						int usetime = pingSucessTime.get(pingNetType);
						count = count + 1;
						usetime = usetime + (int) time;
						pingSucessCount.put(pingNetType, count);
						pingSucessTime.put(pingNetType, usetime);
						Log.i("pingdebug", pingNetType + "_ping1" + arg[0]);
					}
				} else {
					synchronized (synObject) {
						int count = pingFailCount.get(pingNetType);
						count = count + 1;
						pingFailCount.put(pingNetType, count);
						Log.i("pingdebug",pingNetType + "_ping2_"+ (System.currentTimeMillis() - time));
					}
				}
			} catch (Exception e) {
				synchronized (synObject) {
					int count = pingFailCount.get(pingNetType);
					count = count + 1;
					pingFailCount.put(pingNetType, count);
					Log.i("pingdebug", pingNetType + "_ping3");
				}
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * One lock is shared by the PingTask pool threads and the runnable on the timer thread, since
	 * the maps are plain HashMaps.
	 */
	private Object synObject = new Object();
}
