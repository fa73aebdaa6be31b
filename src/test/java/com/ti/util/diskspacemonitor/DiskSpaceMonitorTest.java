/*
 * Tests the singleton monitor's lifecycle through its background thread, which is found by name.
 * Listeners are expected to start the thread, and removing the last one lets it end. A threshold
 * above any real free space triggers one round of warnings. Events from listeners and the message
 * handler collect in a shared list, whose order shows the call order. The tests share the
 * monitor's once-per-JVM state, so method order matters.
 */
package com.ti.util.diskspacemonitor;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ti.util.diskspacemonitor.DiskSpaceMonitor.IListener;

// The monitor warns once per JVM, so these run in name order: watching first, the warning last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DiskSpaceMonitorTest {

	private final DiskSpaceMonitor monitor = DiskSpaceMonitor.getInstance();
	/**
	 * Copy-on-write because listeners and the handler append from the monitor thread while the
	 * test thread reads.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	static Thread monitorThread() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("DVT Disk Space Monitor")) {
				return thread;
			}
		}
		// Null when no monitor thread is running, which c_warnsOnlyOnce relies on after the
		// warning.
		return null;
	}

	private IListener listener(final String name) {
		return () -> events.add(name);
	}

	@Test
	public void a_removingTheLastListenerStopsWatching() throws Exception {
		monitor.setMinimumDiskSpaceToKeepFree(0);
		IListener first = listener("first");
		IListener second = listener("second");
		monitor.addListener(first);
		monitor.addListener(second);
		Thread thread = monitorThread();
		monitor.removeListener(first);
		Thread.sleep(2500);
		assertTrue("goes on while one listener is left", thread.isAlive());
		monitor.removeListener(second);
		thread.join(10000);
		assertFalse(thread.isAlive());
		monitor.addListener(first);
		// Removing and re-adding at once must leave a single monitor: the thread found here is
		// expected to end, and the live one is looked up again.
		thread = monitorThread();
		monitor.removeListener(first);
		monitor.addListener(second);
		thread.join(10000);
		assertFalse("a listener added at once leaves one monitor", thread.isAlive());
		thread = monitorThread();
		monitor.removeListener(second);
		thread.join(10000);
		assertTrue(events.isEmpty());
	}

	@Test
	public void b_warnsListenersThenStopAllThenMessageOnceLow() throws Exception {
		monitor.setMinimumDiskSpaceToKeepFree(0);
		final CountDownLatch warned = new CountDownLatch(1);
		monitor.registerStopAllAFsListener(listener("stopAll"));
		monitor.registerMessageHandler(message -> {
			events.add(message);
			warned.countDown();
		});
		IListener first = listener("first");
		IListener second = listener("second");
		monitor.addListener(first);
		monitor.addListener(second);
		Thread thread = monitorThread();
		Thread.sleep(2500);
		// A 0 GB minimum keeps the low case from ever firing, so no event is expected yet.
		assertTrue("0 GB is never low", events.isEmpty());
		monitor.setMinimumDiskSpaceToKeepFree(1000000);
		assertTrue(warned.await(10, TimeUnit.SECONDS));
		assertEquals("first", events.get(0));
		assertEquals("second", events.get(1));
		assertEquals("stopAll", events.get(2));
		assertTrue(events.get(3).startsWith("Free disk space is now less than 1000000 GB"));
		thread.join(10000);
		assertFalse(thread.isAlive());
		monitor.removeListener(first);
		monitor.removeListener(second);
		// Exactly four events means no listener or handler ran twice.
		assertEquals(4, events.size());
	}

	@Test
	public void c_warnsOnlyOnce() throws Exception {
		IListener late = listener("late");
		monitor.addListener(late);
		assertNull(monitorThread());
		Thread.sleep(2500);
		monitor.removeListener(late);
		assertTrue(events.isEmpty());
	}
}
