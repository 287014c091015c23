package cern.dip.g.agent;

import java.io.IOException;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Base of the programs: builds their Spring context from the class path resources that the
 * subclass names, and closes it when the JVM shuts down.
 */
public abstract class AbstractMain {

	protected ConfigurableApplicationContext m_appContext;

	public AbstractMain() throws IOException {
		// The context is refreshed here, so its beans start before the constructor returns.
		// getApplicationContextArray runs before any subclass field is initialised.
		m_appContext = new ClassPathXmlApplicationContext(getApplicationContextArray());
		// The hook closes the context on JVM exit. Tests close it themselves through m_appContext.
		m_appContext.registerShutdownHook();
	}

	/**
	 * @return the class path locations of the program's Spring context files
	 */
	protected abstract String[] getApplicationContextArray();
}
