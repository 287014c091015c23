/*
 * Integration tests of the monitoring agent against a fresh database, which holds the example
 * contract and gets a unique name for each test instance. Each test publishes DIP values, then
 * polls the database or the contractManager bean until the expected violations, values or active
 * contracts appear, within ten seconds. Other tests start with an unparseable contract body,
 * change contract rows while the agent runs, or wire a file-based scheduler by hand. stop closes
 * the agent's context, checks that the threads have ended, removes every publication and clears
 * the system properties.
 */
package cern.dip.g.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.dip.DipData;
import cern.dip.g.model.SubscriptionFactory;
import cern.dip.g.model.contract.ContractManager;
import cern.dip.g.model.contract.ContractManagerImpl;
import cern.dip.g.model.contract.ContractVersion;
import cern.dip.g.model.impl.dip.publication.DipGPublication;
import cern.dip.g.model.impl.dip.publication.DipGPublicationFactory;
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition;
import cern.dip.g.model.impl.dip.subscription.DipGSubscriptionFactory;
import cern.dip.g.model.persistence.TrivialContractScheduler;
import cern.dip.g.model.persistence.impl.jdbc.Database;
import cern.dip.g.model.persistence.impl.jdbc.JdbcContractDao;
import cern.dip.g.model.persistence.impl.jdbc.JdbcViolationDao;
import cern.dip.g.model.subscription.InMemorySubscriptionManager;
import cern.dip.g.model.violations.ViolationLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;

public class MonitoringAgentTest {

	/**
	 * Shared by every test; each publication it makes is recorded in m_publications and removed in
	 * stop.
	 */
	private static final DipGPublicationFactory PUBLICATIONS = new DipGPublicationFactory();

	/**
	 * The nanoTime suffix gives each test instance a database of its own, so rows from one test do
	 * not show up in another.
	 */
	private Database m_database = new Database("agent" + System.nanoTime());

	private JdbcTemplate m_db = m_database.m_jdbc;

	private JdbcContractDao m_contractDao = m_database.m_contractDao;

	private List<DipGPublication> m_publications = new ArrayList<DipGPublication>();

	private MonitoringAgent m_agent;

	private Threads m_threads = new Threads();

	@Before
	public void storeTheExampleContract() throws Exception {
		// Set before any test builds a MonitoringAgent, and cleared again in stop so they do not
		// leak into later tests.
		System.setProperty("jdbc.url", m_database.m_url);
		System.setProperty("agent.checkInterval", "300");
		System.setProperty("agent.flushInterval", "200");
		m_contractDao.saveContractVersion(Database.exampleContract());
	}

	@After
	public void stop() throws Exception {
		// Null in the test that wires a scheduler without an agent.
		if (m_agent != null) {
			m_agent.m_appContext.close();
		}
		// Comes after closing the context, so the agent's shutdown has already run when the
		// threads are checked.
		m_threads.assertStartedThreadsEnd();
		for (DipGPublication publication : m_publications) {
			PUBLICATIONS.removePublication(publication);
		}
		// Clears the same three properties that storeTheExampleContract sets.
		for (String setting : new String[] { "jdbc.url", "agent.checkInterval", "agent.flushInterval" }) {
			System.clearProperty(setting);
		}
	}

	private void publish(String name, DipData data) {
		DipPublicationDefinition definition = new DipPublicationDefinition();
		definition.setName(name);
		DipGPublication publication = PUBLICATIONS.createPublication(definition);
		m_publications.add(publication);
		publication.updateOnServer(data);
	}

	/**
	 * Counts the violations of one publication whose message matches a SQL LIKE pattern, where %
	 * stands for any text.
	 */
	private int violations(String publicationName, String messagePattern) {
		return m_db.queryForInt("select count(*) from violation_fact v join PUBLICATION_DEF p on p.id = v.publication_def_id"
				+ " where p.publication_name = ? and v.message like ?", publicationName, messagePattern);
	}

	/**
	 * Polls every 50 ms and fails once 10 seconds have passed without the condition holding.
	 */
	private static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	@Test
	public void agentChecksTheStoredContract() throws Exception {
		m_agent = new MonitoringAgent();
		DipData temperature = PUBLICATIONS.createDipData();
		temperature.insert(21.5);
		publish("example/temperature", temperature);
		DipData magnet = PUBLICATIONS.createDipData();
		// A String under current is expected to give exactly one violation naming that tag, as the
		// first wait below checks.
		magnet.insert("current", "high");
		magnet.insert("coils", new int[] { 1, 2 });
		publish("example/magnet", magnet);

		waitFor("a data type violation of the magnet", new Condition() {
			public boolean holds() {
				return violations("example/magnet", "DIP tag 'current' : %") == 1;
			}
		});
		waitFor("the temperature's value", new Condition() {
			public boolean holds() {
				return m_db.queryForInt("select count(*) from pub_value_fact where quality = 'GOOD' and agent_name = 'dipGAgent'") > 0;
			}
		});
		// example/vacuum/pressure is never published here, so the test waits for a connectivity
		// violation instead of a value.
		waitFor("the connectivity violation of the unpublished pressure", new Condition() {
			public boolean holds() {
				return violations("example/vacuum/pressure", "%TimerConstraintOnConnectivityStatus") > 0;
			}
		});
		// Checked after all the waits, so the temperature has had the same time to produce a
		// violation and must have none.
		assertEquals(0, violations("example/temperature", "%"));
	}

	private void startWithABrokenContract() throws Exception {
		// Breaks every stored contract, so the agent's refreshes keep failing until the body is
		// restored.
		m_db.update("update CONTRACT_VER set contract_body = 'not a contract'");
		m_agent = new MonitoringAgent();
		// the refreshes of the first two checks fail
		Thread.sleep(700);
	}

	@Test
	public void agentStopsBeforeAnyRefreshSucceeded() throws Exception {
		startWithABrokenContract();
		m_agent.m_appContext.close();
		m_threads.assertStartedThreadsEnd();
	}

	@Test
	public void agentRefreshesAgainAfterAFailedRefresh() throws Exception {
		startWithABrokenContract();
		// Restores a valid body; activation then shows that a refresh is tried again after earlier
		// ones failed.
		m_db.update("update CONTRACT_VER set contract_body = ?", Database.exampleContract().getXmlRepresentation());
		final ContractManager manager = (ContractManager) m_agent.m_appContext.getBean("contractManager");
		waitFor("the mended contract to be activated", new Condition() {
			public boolean holds() {
				return manager.getActiveContracts().size() == 1;
			}
		});
	}

	@Test
	public void agentFollowsTheActiveContracts() throws Exception {
		m_agent = new MonitoringAgent();
		final ContractManager manager = (ContractManager) m_agent.m_appContext.getBean("contractManager");
		final Condition secondIsActive = new Condition() {
			public boolean holds() {
				for (ContractVersion contract : manager.getActiveContracts()) {
					if (contract.getContractId().equals("second")) {
						return true;
					}
				}
				return false;
			}
		};
		// Stores a second contract while the agent runs; its one subscription expects xsd:int.
		m_contractDao.saveContractVersion(Database.CONTRACTS.loadContractsFromXmlText("<contract xmlns='http://cern.ch/jcop/FWExternalSystem'"
				+ " id='second'><subscription name='second/signal' xsdType='xsd:int'/></contract>").get(0));
		waitFor("the new contract to be activated", secondIsActive);
		DipData signal = PUBLICATIONS.createDipData();
		// A String sent to the int-typed subscription under the default tag "value" is expected to
		// give exactly one violation for that tag.
		signal.insert("not a number");
		publish("second/signal", signal);
		waitFor("a data type violation of the signal", new Condition() {
			public boolean holds() {
				return violations("second/signal", "DIP tag 'value' : %") == 1;
			}
		});

		// A valid_to one minute in the past ends the second contract, which should then be
		// deactivated.
		m_db.update("update CONTRACT_VER set valid_to = ? where contract_id = 'second'", new Date(System.currentTimeMillis() - 60000));
		waitFor("the ended contract to be deactivated", new Condition() {
			public boolean holds() throws Exception {
				return !secondIsActive.holds();
			}
		});
		// Only the example contract stored before the test should remain active.
		assertEquals(1, manager.getActiveContracts().size());
	}

	@Test
	public void trivialSchedulerMonitorsContractFiles() throws Exception {
		// Builds without Spring the same chain the agent uses: a JDBC violation DAO, a
		// ViolationLogger, and a contract manager over DIP subscriptions.
		JdbcViolationDao violationDao = new JdbcViolationDao();
		violationDao.setDataSource(m_database.m_dataSource);
		violationDao.setContractDao(m_contractDao);
		ViolationLogger violationLogger = new ViolationLogger();
		violationLogger.setViolationDao(violationDao);
		ContractManagerImpl manager = new ContractManagerImpl(new InMemorySubscriptionManager((SubscriptionFactory) new DipGSubscriptionFactory()));

		TrivialContractScheduler scheduler = new TrivialContractScheduler();
		scheduler.setResourceLoader(new DefaultResourceLoader());
		// A "file:" location is resolved against the working directory, so the test expects to run
		// from a directory containing contracts/example-contract.xml.
		scheduler.setActiveContractsFromPaths(Arrays.asList("file:contracts/example-contract.xml"));
		scheduler.setContractFactory(Database.CONTRACTS);
		scheduler.setContractManager(manager);
		scheduler.setViolationLogger(violationLogger);
		scheduler.init();

		waitFor("the connectivity violation of the unpublished valve", new Condition() {
			public boolean holds() {
				return violations("example/vacuum/valve", "%TimerConstraintOnConnectivityStatus") > 0;
			}
		});
		// With no context to close, monitoring is stopped by deactivating every contract that is
		// still active.
		for (ContractVersion contract : manager.getActiveContracts()) {
			manager.deactivateContractMonitoring(contract);
		}
	}
}
