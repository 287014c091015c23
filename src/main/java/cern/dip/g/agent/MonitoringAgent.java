package cern.dip.g.agent;

import java.io.IOException;

/**
 * The contract monitoring agent: its Spring context starts the contract scheduler, which monitors
 * the database's active contracts until the JVM shuts down.
 */
public class MonitoringAgent extends AbstractMain {

	public MonitoringAgent() throws IOException {
	}

	public static void main(String[] args) throws IOException {
		// Only builds the context. Monitoring runs in the context's scheduler, not in this thread.
		new MonitoringAgent();
	}

	@Override
	protected String[] getApplicationContextArray() {
		// Must not depend on instance fields, since the superclass constructor calls it before
		// they are set.
		return new String[] { "cern/dip/g/agent/agent-context.xml" };
	}
}
