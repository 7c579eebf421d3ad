package aol;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.CMIDlet;

/**
 * The trial: the game may be launched Trial-Launches times (a JAD property). Past that, only the
 * licence server at Trial-URL can let it start; a refusal, an error or no URL ends the MIDlet.
 */
public class TrialOnLaunches implements CallBack {
	private static final int DEFAULT_LAUNCHES = 5;
	private static final String STORE = "CS_TRIAL";
	/** Set once this run's launch has been counted and checked. */
	private static boolean isCheckedExpiration;
	private static boolean allowed;
	private final MIDlet midlet;
	private Communicator communicator;
	private CommInfo request;

	private TrialOnLaunches(MIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Counts this launch once and tells whether the game may start now. Past the free launches it
	 * asks the licence server, whose answer starts the game or ends the MIDlet later.
	 */
	public static boolean check(MIDlet midlet) {
		if (isCheckedExpiration) {
			return allowed;
		}
		isCheckedExpiration = true;
		int launches = countLaunch();
		allowed = launches > 0 && launches <= limit(midlet.getAppProperty("Trial-Launches"));
		if (!allowed) {
			TrialOnLaunches trial = new TrialOnLaunches(midlet);
			String url = midlet.getAppProperty("Trial-URL");
			if (url == null) {
				trial.refuse();
			} else {
				trial.communicator = new Communicator();
				trial.request = new CommInfo(url, "launches=" + launches, trial, 0);
				trial.communicator.addRequest(trial.request);
			}
		}
		return allowed;
	}

	public static void clearIsCheckedExpiration() {
		isCheckedExpiration = false;
		allowed = false;
	}

	private static int limit(String setting) {
		try {
			return Integer.parseInt(setting.trim());
		} catch (Exception e) {
			return DEFAULT_LAUNCHES;
		}
	}

	/** Adds one to the launches kept in the record store and returns the new count; 0 on error. */
	private static int countLaunch() {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			try {
				int count = 1;
				if (rs.getNumRecords() > 0) {
					byte[] b = rs.getRecord(1);
					count = ((b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff) + 1;
				}
				byte[] b = {(byte) (count >> 24), (byte) (count >> 16), (byte) (count >> 8), (byte) count};
				if (rs.getNumRecords() > 0) {
					rs.setRecord(1, b, 0, 4);
				} else {
					rs.addRecord(b, 0, 4);
				}
				return count;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** The server's answer: only status 200 with the body "OK" lets the game start. */
	public void callBack(Object para) {
		communicator.abort();
		if (para instanceof byte[] && request.getHeaders().endsWith("response:200") && "OK".equals(new String((byte[]) para).trim())) {
			allowed = true;
			((CMIDlet) midlet).showGame();
		} else {
			refuse();
		}
	}

	/** Shows that the trial is over for three seconds, then ends the MIDlet. */
	private void refuse() {
		Alert alert = new Alert("试用结束", "试用次数已用完，游戏无法启动。", null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert, new Form("试用结束"));
		new Thread() {
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				midlet.notifyDestroyed();
			}
		}.start();
	}
}
