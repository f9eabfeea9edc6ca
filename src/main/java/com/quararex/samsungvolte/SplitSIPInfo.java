/*
 * Reads SIP messages out of the device log and passes each one to a Handler. startSIPInfo starts a
 * thread that runs logcat through su, filtered to the SLK tag, and reads its output line by line.
 * A line holding [SIP] is parsed into a new SIPInfoModel, and the following lines are appended as
 * its body until the body reaches the announced size; the model is then posted as
 * HANDLE_SPLITSIPINFO. With createSIPLog(true), raw lines and finished models are also written to
 * a file named by the start time.
 */
package com.quararex.samsungvolte;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SplitSIPInfo {

	private final String TAG = "SplitSIPInfo";
	private boolean createLog; // 是否生产文件
	public static final int DIRECTION_DOWN = 0;
	public static final int DIRECTION_UP = 1;
	public static final int HANDLE_SPLITSIPINFO = 0x3001;
	private final String LogDir = "/samsungvolte/";
    private final SimpleDateFormat sdfhmsss = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
    private final SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    private static SplitSIPInfo sipInfo = null;
    /**
     * Both are volatile because stopSIPInfo runs on the caller's thread while the reader thread
     * reads them.
     */
    private volatile boolean runSplit = false;
    private volatile Process suProcess = null;
    private Handler registHandle = null;
	private SplitSIPInfo(Handler registHandle) {
		super();
		createLog = false;
		this.registHandle=registHandle;
	}

	/**
	 * Only the first call's Handler is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static SplitSIPInfo getInstance(Handler registHandle) {
		if (sipInfo == null)
			sipInfo = new SplitSIPInfo(registHandle);
		return sipInfo;
	}

	public void createSIPLog(boolean iscreate) {
		createLog = iscreate;
	}

	public void startSIPInfo() {
		// runSplit keeps a second reader thread from starting until splitSIPInfo's finally block
		// resets it.
		if (!runSplit) {
			Log.w(TAG, "--startSIPInfo--");
			runSplit = true;
			new Thread(new SIPInfoThr()).start();
		}
	}

	class SIPInfoThr implements Runnable {
		public void run() {
			splitSIPInfo();
		}

	}

	private void splitSIPInfo() {
		FileWriter fileWrite = null;
		Process process = null;
		try {
			Log.w(TAG, "------------start SIPInfo--------------");
			if (createLog) {
				String logPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + LogDir;
				File file = new File(logPath);
				if (!file.exists()) {
					file.mkdirs();
				}
				fileWrite = new FileWriter(logPath
						+ sdfhmsss.format(System.currentTimeMillis()) + ".txt",
						true);
			}
			// 以 root 权限读取 SLK 标签的 logcat 输出
			DataOutputStream os = null;
			String command = "logcat -v time -s " + "SLK:D " + "*:S";
			process = Runtime.getRuntime().exec("su");
			suProcess = process;
			os = new DataOutputStream(process.getOutputStream());
			// The command goes to su's standard input, so logcat runs as root and its output comes
			// back on the process input stream.
			os.writeBytes(command + "\n");
			os.flush();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line;
			SIPInfoModel sipModel = null;
			while ((line = br.readLine()) != null) {
				// stopSIPInfo ends the process; a stop before it started is seen at the next line.
				if(!runSplit) break;
				if (createLog && fileWrite!=null)
					fileWrite.write(line + "\n\r");
				if (sipModel != null) {
					sipModel.addContent(getContentLine(line));
					// The length counts the \r\n that getContentLine adds to each line, so those
					// characters count toward the announced size.
					if (sipModel.getContent().length() >= sipModel.getContentSize()) {
						if (createLog && fileWrite!=null) {
							fileWrite.write("--------------------s--------------------\n\r");
							fileWrite.write(sipModel.toString()+"\n\r");
							fileWrite.write("--------------------e--------------------\n\r");
						}
						// The model travels as the message's obj and is handled on the Handler's
						// own thread.
						registHandle.obtainMessage(HANDLE_SPLITSIPINFO, sipModel)
						.sendToTarget();
						// Cleared so that later lines are not appended to a model that has already
						// been posted.
						sipModel = null;
					}

				}
				// Checked after the append step, so a header line is first appended to any
				// unfinished model and then replaces it.
				if (line.indexOf("[SIP]") > 0) {
					sipModel = buildSIPHead(line);
				}
			}
			if (createLog && fileWrite!=null)fileWrite.close();
			br.close();		
			Log.w(TAG, "------------stop SIPInfo--------------");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Also when root is refused or a write fails, so that startSIPInfo can start again.
			runSplit = false;
			if (process != null)
				process.destroy();
			try {
				if (fileWrite != null)
					fileWrite.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public void stopSIPInfo(){
		Log.w(TAG, "--stopSIPInfo--");
		runSplit = false;
		if (suProcess != null)
			suProcess.destroy();
	}

	private SIPInfoModel buildSIPHead(String line) {
		SIPInfoModel sipModel = new SIPInfoModel();
		try {
			// The logcat time format carries no year, so the current year is prefixed; for a
			// header of the form "MM-dd HH:mm:ss.678 D/SLK(...): ... --> INVITE [512 bytes]",
			// uTime becomes 678.
			String stime = Calendar.getInstance().get(Calendar.YEAR)
					+ "-"
					+ line.substring(0, line.indexOf("D/") - 1).trim();
			String suTime = stime.substring(stime.indexOf(".") + 1);
			sipModel.setTime(sdFormat.parse(stime).getTime() / 1000);
			sipModel.setuTime(Integer.parseInt(suTime));
			if (line.indexOf("<--") >= 0)
				sipModel.setDirection(DIRECTION_DOWN);
			else if (line.indexOf("-->") >= 0)
				sipModel.setDirection(DIRECTION_UP);
			// Both offsets skip the arrow and one space; with "--> INVITE [512 bytes]" the name is
			// INVITE and the size 512. A line with neither arrow keeps direction 0.
			sipModel.setName(line.substring(
					line.indexOf("--")
							+ (sipModel.getDirection() == DIRECTION_UP ? 4 : 3),
					line.lastIndexOf("[") - 1));			
			sipModel.setContentSize(Integer.parseInt(line.substring(line.lastIndexOf("[") + 1,
					line.indexOf("bytes") - 1).trim()));
			return sipModel;
		} catch (Exception e) {
			Log.w(TAG, "buildSIPHead", e);
			// With null returned, body lines are skipped until the next header.
			return null;
		}
	}
	
	private String getContentLine(String line) {
		if (line == null || line.length()<=3)
			return "";
		else
			return line.substring(line.indexOf("): ") + 3).trim()+"\r\n";
	}
}
