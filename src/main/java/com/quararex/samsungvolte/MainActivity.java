/*
 * Builds the single screen in code and wires it to the shared SplitSIPInfo instance. The Save log
 * box switches log creation, and the Start/Stop toggle starts or stops reading. Each parsed
 * message arrives as a Message on sipHandler and is appended to a scrolling text view. sipInfo is
 * obtained first in onCreate because both listeners call it directly.
 */
package com.quararex.samsungvolte;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The one screen: Save log, Start/Stop and the SIP messages read so far.
 */
public class MainActivity extends Activity {

	private final SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
	CheckBox saveLogBox;
	ToggleButton startButton;
	TextView sipText;
	private SplitSIPInfo sipInfo;
	/**
	 * Bound to the main looper, so messages posted from another thread are handled on the UI
	 * thread, where appending to sipText is allowed.
	 */
	private final Handler sipHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SplitSIPInfo.HANDLE_SPLITSIPINFO) {
				SIPInfoModel sipModel = (SIPInfoModel) msg.obj;
				// getTime() is taken as seconds and getuTime() as milliseconds: a message at
				// 10:00:01 with uTime 100 gives seconds*1000+100 and prints as 10:00:01.100.
				// DIRECTION_UP prints an outgoing arrow and any other direction an incoming one.
				sipText.append(sdFormat.format(sipModel.getTime() * 1000 + sipModel.getuTime())
						+ (sipModel.getDirection() == SplitSIPInfo.DIRECTION_UP ? " --> " : " <-- ")
						+ sipModel.getName() + "\n" + sipModel.getContent() + "\n");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sipInfo = SplitSIPInfo.getInstance(sipHandler);
		saveLogBox = new CheckBox(this);
		saveLogBox.setText("Save log");
		saveLogBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				sipInfo.createSIPLog(checked);
			}
		});
		startButton = new ToggleButton(this);
		startButton.setTextOff("Start");
		startButton.setTextOn("Stop");
		// Set before the listener is attached, so it triggers no stopSIPInfo call at start-up.
		startButton.setChecked(false);
		startButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (checked)
					sipInfo.startSIPInfo();
				else
					sipInfo.stopSIPInfo();
			}
		});
		sipText = new TextView(this);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(sipText);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(saveLogBox);
		layout.addView(startButton);
		layout.addView(scroll);
		setContentView(layout);
		// From API 23 on, storage access must be granted at run time, so it is requested only when
		// not yet held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
	}
}
