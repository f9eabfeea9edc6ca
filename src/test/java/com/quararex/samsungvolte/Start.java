/*
 * Runs the app once as a plain test, printing what reaches the screen within two seconds. It also
 * offers waitForRead, which MainActivityTest uses to wait for the reader thread to finish before
 * reading the screen.
 */
package com.quararex.samsungvolte;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, run by the README's start command: opens MainActivity, presses Start, prints
 * the screen's text after two seconds and presses Stop.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.startButton.performClick();
		// The main looper is paused under Robolectric, so the messages sent during the sleep
		// appear only after idle().
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(activity.sipText.getText());
		activity.startButton.performClick();
	}

	/**
	 * Waits until the reader thread has ended the given number of times, then lets the screen take
	 * the messages it sent.
	 */
	static void waitForRead(int runs) throws InterruptedException {
		// Polls up to 200 times at 50 ms, then idles the looper whether or not the count was
		// reached.
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("SplitSIPInfo").stream()
				.filter(item -> item.msg.contains("stop SIPInfo")).count() < runs; i++)
			Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
