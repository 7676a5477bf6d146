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
		batteryView = findViewById(R.id.batteryView1);
		timeText = findViewById(R.id.timeText);
	}

	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.statusbar, this);
		batteryView = findViewById(R.id.batteryView1);
		timeText = findViewById(R.id.timeText);
	}

	private void updateTime() {
		Calendar calendar = Calendar.getInstance();
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int min = calendar.get(Calendar.MINUTE);
		final String time = String.format(Decoder.decode(""), hour) + Decoder.decode("") + String.format(Decoder.decode(""), min);
		timeText.setText(time);		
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

	public void setActivity(Activity activity) {
		this.activity = activity;
		batteryView.activity = activity;
		batteryView.listen();
		listen();
	}
}
