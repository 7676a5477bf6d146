package com.tencent.liteav.demo.superplayer.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import player.bridge.Decoder;

import com.tencent.liteav.demo.superplayer.BatteryView;
import com.tencent.liteav.demo.superplayer.R;

import java.util.Calendar;

public class StatusBar extends LinearLayout {
	private Activity activity;
	private BatteryView batteryView;
	private TextView timeText;
	
	public StatusBar(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.statusbar, this);
		batteryView = (BatteryView) findViewById(R.id.batteryView1);
		timeText = (TextView) findViewById(R.id.timeText);
	}

	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.statusbar, this);
		batteryView = (BatteryView) findViewById(R.id.batteryView1);
		timeText = (TextView) findViewById(R.id.timeText);
	}

	private void updateTime() {
		Calendar c = Calendar.getInstance();
		final int hour = c.get(Calendar.HOUR_OF_DAY);
		final int min = c.get(Calendar.MINUTE);
		final String str = String.format(Decoder.decode(""), hour) + Decoder.decode("") + String.format(Decoder.decode(""), min);
		timeText.setText(str);		
	}
	
	public void listen() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Decoder.decode(""));
		activity.registerReceiver(new MyBatteryReceiver(), filter);

		updateTime();
	}

	public class MyBatteryReceiver extends BroadcastReceiver {
		private MyBatteryReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			updateTime();
		}
	}

	public void setActivity(Activity ac) {
		this.activity = ac;
		batteryView.activity = ac;
		batteryView.listen();
		listen();
	}
}
