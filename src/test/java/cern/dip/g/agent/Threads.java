package cern.dip.g.agent;

import static org.junit.Assert.assertFalse;

import java.util.HashSet;
import java.util.Set;

/**
 * The threads that are started after this is made, which must end when what started them stops.
 */
public class Threads {

	/**
	 * Every thread alive at construction; only threads missing from this set are waited for later.
	 */
	private final Set<Thread> m_before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());

	/** Waits for each thread started since, daemon threads aside, to end. */
	public void assertStartedThreadsEnd() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!m_before.contains(thread) && !thread.isDaemon()) {
				// Each new non-daemon thread gets up to five seconds, so the check can take that
				// long per thread.
				thread.join(5000);
				assertFalse(thread.getName() + " still runs", thread.isAlive());
			}
		}
	}
}
