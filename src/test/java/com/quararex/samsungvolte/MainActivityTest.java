/*
 * Drives MainActivity through Robolectric against the sample device log and checks what reaches
 * the screen and the saved log file. capture presses Start and polls the text view, idling the
 * main looper so queued handler messages are delivered. It then presses Stop and waits on
 * Start.waitForRead for the reader to finish. The tests check message order and format, the
 * parsing rules for sizes and broken headers, the saved log layout, and that a second Start reads
 * the log again.
 */
package com.quararex.samsungvolte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs through MainActivity, on the sample device log stubs/slk.log.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Exactly 58 bytes (40 for the request line, 16 for CSeq, 2 for the blank line), matching the
	 * header's byte count in the sample log.
	 */
	private static final String INVITE = "INVITE sip:bob@ims.example.net SIP/2.0\r\nCSeq: 1 INVITE\r\n\r\n";
	/**
	 * The sample log's lines carry month and day only, so the expected date takes the current
	 * year.
	 */
	private final String day = Calendar.getInstance().get(Calendar.YEAR) + "-12-16 ";
	private MainActivity activity;

	@Before
	public void setUp() {
		// Each test is a new start of the app, whose SplitSIPInfo keeps the first Handler it gets.
		ReflectionHelpers.setStaticField(SplitSIPInfo.class, "sipInfo", null);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Start, until the log's last message is shown the given times, then Stop.
	 */
	private String capture(int runs) throws InterruptedException {
		activity.startButton.performClick();
		// Text holding n copies of the BYE answer splits into n+1 parts, so the loop ends once at
		// least runs copies are shown, or after 200 polls of 50 ms (about 10 s).
		for (int i = 0; i < 200 && activity.sipText.getText().toString().split("CSeq: 2 BYE").length <= runs; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		activity.startButton.performClick();
		Start.waitForRead(runs);
		return activity.sipText.getText().toString();
	}

	@Test
	public void captureShowsEachMessage() throws InterruptedException {
		String screen = capture(1);
		int at = 0;
		for (String head : new String[] { "10:00:01.100 --> INVITE sip:bob@ims.example.net",
				"10:00:05.000 <-- SIP/2.0 200 OK", "10:00:09.200 <-- SIP/2.0 200 OK" }) {
			// Searching on from the last hit also checks that the heads appear in this order.
			at = screen.indexOf(day + head + "\n", at);
			assertTrue(head, at >= 0);
		}
	}

	@Test
	public void captureRules() throws InterruptedException {
		String screen = capture(1);
		// Content is gathered until its length reaches the header's byte count, and no further.
		assertTrue(screen.contains("--> INVITE sip:bob@ims.example.net\n" + INVITE + "\n" + day + "10:00:05.000"));
		// A new header drops an unfinished message.
		assertFalse(screen.contains("180 Ringing"));
		// A header that fails to parse is skipped, with its lines, until the next header.
		assertFalse(screen.contains("BYE sip:"));
		// The final message is the 200 OK answering BYE, and the handler adds one newline after
		// its content.
		assertTrue(screen.endsWith("<-- SIP/2.0 200 OK\nSIP/2.0 200 OK\r\nCSeq: 2 BYE\r\n\r\n\n"));
	}

	@Test
	public void saveLogHoldsLinesAndMessages() throws Exception {
		activity.saveLogBox.performClick();
		capture(1);
		File[] logs = new File(Environment.getExternalStorageDirectory(), "samsungvolte").listFiles();
		assertEquals(1, logs.length);
		String log = new String(Files.readAllBytes(logs[0].toPath()));
		assertTrue(log.startsWith("12-16 10:00:01.100 D/SLK     ( 1234): [SIP] --> INVITE sip:bob@ims.example.net [58 bytes]\n\r"));
		assertTrue(log.contains("12-16 10:00:01.103 D/SLK     ( 1234): \n\r--------------------s--------------------\n\rtime:"));
		// The block lists time, uTime, direction (1 for outgoing), name, content and contentSize
		// in that order, and contentSize 58 equals the length of INVITE.
		assertTrue(log.contains(";uTime:100;direction:1;name:INVITE sip:bob@ims.example.net;content:" + INVITE
				+ ";contentSize:58;\n\r--------------------e--------------------\n\r12-16 10:00:01.110"));
	}

	@Test
	public void stopEndsLogcatAndStartReadsAgain() throws Exception {
		capture(1);
		// Waits up to 5 s for every child process of the test JVM to exit, failing with a timeout
		// otherwise, which shows that Stop ended them.
		for (ProcessHandle su : ProcessHandle.current().children().toArray(ProcessHandle[]::new))
			su.onExit().get(5, TimeUnit.SECONDS);
		// sipText still holds the first run, so runs=2 needs a second BYE answer. waitForRead(2)
		// counts both stop entries because the shadow log keeps them for the whole test.
		String screen = capture(2);
		// Two different INVITE positions show the log was read from its start again.
		assertNotEquals(screen.indexOf("--> INVITE"), screen.lastIndexOf("--> INVITE"));
	}
}
