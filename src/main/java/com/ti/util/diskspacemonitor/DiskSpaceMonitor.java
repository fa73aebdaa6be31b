/*
 * Watches the free space of the working directory on a background thread and, once it drops below
 * a threshold in gigabytes, notifies listeners, shows a warning and stops. One shared instance
 * starts the polling thread when its first listener is added and asks the thread to stop when the
 * last listener is removed. The thread checks once a second and exits when exitMonitor is set or
 * when monitorThread points to a newer thread.
 */
package com.ti.util.diskspacemonitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;

import org.apache.commons.io.FileSystemUtils;

public class DiskSpaceMonitor {

	private static DiskSpaceMonitor singleInstance = null;
	private File dummyFile = new File("/");
	/**
	 * Set by removeListener or after the warning; cleared only when addListener starts a new
	 * thread.
	 */
	private volatile boolean exitMonitor = false;
	private volatile Thread monitorThread;
	/**
	 * Never reset, so once the warning has been shown addListener starts no further thread.
	 */
	private boolean warningShown = false;
	private volatile int minimumFreeGB = 4;
	private ArrayList<IListener> listeners = new ArrayList<IListener>();
	private IListener stopAllAFsListener;
	private IMessageHandler messageHandler = new IMessageHandler() {

		@Override
		public void showMessage(String message) {
			System.err.println("Warning: " + message);
		}

	};
	private static String warningMessage = "Free disk space is now less than %d GB. "
			+ "All CCS Analysis activities have been aborted and any related data may be lost. "
			+ "It is recommend to exit CCS, free up disk space and restart. Continued use of CCS may result in undefined behavior. "
			+ "The minimum size of disk space to keep free can be changed in Window > Preferences > Code Composer Studio "
			+ "> Advanced Tools > Disk Usage.";

	public static synchronized DiskSpaceMonitor getInstance() {
		if (singleInstance == null) {
			singleInstance = new DiskSpaceMonitor();
		}
		return singleInstance;
	}

	private DiskSpaceMonitor() {
	}

	private class DiskSpaceMonitorThread extends Thread {

		@Override
		public void run() {
			// Starting at the maximum means a failed first query cannot trigger the warning.
			long freeKb = Long.MAX_VALUE;
			while (!exitMonitor && monitorThread == this) {
				// Recalculate every time in case minimum changes
				long minimumFreeKb = minimumFreeGB * 1024l * 1024l;

				try {
					// Check the current directory, not the dummy file
					freeKb = FileSystemUtils.freeSpaceKb(new File(".")
							.getAbsolutePath());
				} catch (IOException e) {
					// A failed free-space query keeps the last reading; the next pass asks again.
				}

				// Registered listeners are called first, then the stop-all listener, then the
				// message handler, all on this thread.
				if (freeKb < minimumFreeKb) {
					sendLowDiskSpaceEvent();
					if (stopAllAFsListener != null) {
						stopAllAFsListener.onLowDiskSpace();
					}
					String message = warningMessage.replace("%d",
							Integer.toString(minimumFreeGB));
					messageHandler.showMessage(message);
					exitMonitor = true;
					warningShown = true;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					// Ignore
				}

			}
		}
	}

	public static interface IMessageHandler {
		public void showMessage(String message);
	}

	public static interface IListener extends EventListener {
		public void onLowDiskSpace();
	}

	public synchronized void addListener(IListener handler) {
		listeners.add(handler);

		// Do not restart if warning has already been given
		if (listeners.size() == 1 && !warningShown) {
			Thread thread = new DiskSpaceMonitorThread();
			thread.setName("DVT Disk Space Monitor");
			exitMonitor = false;
			monitorThread = thread;
			thread.start();
		}
	}

	public synchronized void removeListener(IListener handler) {
		listeners.remove(handler);
		if (listeners.size() == 0) {
			exitMonitor = true;
		}
	}

	/**
	 * Holds the instance lock while listeners run, so addListener and removeListener wait until
	 * they return.
	 */
	private synchronized void sendLowDiskSpaceEvent() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onLowDiskSpace();
		}
	}

	public synchronized void registerStopAllAFsListener(IListener handler) {
		this.stopAllAFsListener = handler;
	}

	public synchronized void registerMessageHandler(IMessageHandler handler) {
		messageHandler = handler;
	}

	/**
	 * Not synchronized; the volatile field is read again on the thread's next pass.
	 */
	public void setMinimumDiskSpaceToKeepFree(int minimumFreeGB) {
		this.minimumFreeGB = minimumFreeGB;
	}
}
