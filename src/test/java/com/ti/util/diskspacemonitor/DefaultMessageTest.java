/*
 * Checks that low disk space is reported on standard error when no stop-all listener or message
 * handler exists. A 1000000 GB threshold forces the low case, and the test waits for the listener
 * and the monitor thread before reading the captured output.
 */
package com.ti.util.diskspacemonitor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.ti.util.diskspacemonitor.DiskSpaceMonitor.IListener;

// Runs in a JVM of its own: no stop-all listener and no message handler are registered here.
public class DefaultMessageTest {

	@Test
	public void warnsOnStandardErrorWithNoStopAllListener() throws Exception {
		DiskSpaceMonitor monitor = DiskSpaceMonitor.getInstance();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream standardErr = System.err;
		final CountDownLatch called = new CountDownLatch(1);
		IListener listener = () -> called.countDown();
		System.setErr(new PrintStream(err, true));
		try {
			monitor.setMinimumDiskSpaceToKeepFree(1000000);
			monitor.addListener(listener);
			Thread thread = DiskSpaceMonitorTest.monitorThread();
			assertTrue(called.await(10, TimeUnit.SECONDS));
			thread.join(10000);
		} finally {
			// Restored in finally so that a failed wait still leaves later code writing to the
			// real stream.
			System.setErr(standardErr);
			monitor.removeListener(listener);
		}
		assertTrue(err.toString().startsWith("Warning: Free disk space is now less than 1000000 GB"));
	}
}
