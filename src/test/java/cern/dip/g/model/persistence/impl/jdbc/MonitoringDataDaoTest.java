/*
 * Tests the monitoring tables in a database that holds one saved example contract. Values go in
 * through a buffered logger and a value DAO, violations through a violation DAO, and status, tree
 * and archiving queries read them back. JUnit makes a new instance per test, and the constructor
 * names the database with System.nanoTime, so each test gets its own database.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cern.dip.g.agent.Threads;
import cern.dip.g.agent.scheduling.ValuesArchiver;
import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.contract.ContractManagerImpl;
import cern.dip.g.model.contract.ContractVersion;
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition;
import cern.dip.g.model.impl.dip.subscription.DipGSubscription;
import cern.dip.g.model.impl.dip.subscription.DipSubscriptionEvent;
import cern.dip.g.model.persistence.ContractStatusRow;
import cern.dip.g.model.persistence.PublicationValueRow;
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;
import cern.dip.g.model.violations.Violation;
import cern.dip.implementation.DipDataImp;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MonitoringDataDaoTest {

	/**
	 * Milliseconds in one day: 24 * 3600 * 1000 = 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private final Database m_db;

	private final ContractVersion m_example;

	private final int m_contractRowId;

	public MonitoringDataDaoTest() throws Exception {
		m_db = new Database("monitoring" + System.nanoTime());
		m_example = Database.exampleContract();
		m_db.m_contractDao.saveContractVersion(m_example);
		// The contract was saved once, so CONTRACT_VER holds exactly one row and this single-value
		// query succeeds.
		m_contractRowId = m_db.m_jdbc.queryForInt("select id from CONTRACT_VER");
	}

	/**
	 * Finds an example publication by its full name; an unknown name throws
	 * IllegalArgumentException.
	 */
	private DipPublicationDefinition definition(String name) {
		for (PublicationDefinition definition : m_example.getPublicationDefinitions()) {
			if (definition.getName().equals(name)) {
				return (DipPublicationDefinition) definition;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/**
	 * Logs one violation for the publication, built from the first constraint found for a
	 * subscription to it, with the message "not connected" and status INACTIVE.
	 */
	private void logViolation(String publicationName) {
		JdbcViolationDao violations = new JdbcViolationDao();
		violations.setDataSource(m_db.m_dataSource);
		violations.setContractDao(m_db.m_contractDao);
		DipGSubscription subscription = new DipGSubscription(definition(publicationName));
		violations.logViolations(Arrays.asList(new Violation(ContractManagerImpl.lookupConstraintsForSubscription(m_example,
				subscription).get(0), subscription, "not connected", SubscriptionStatusEnum.INACTIVE)));
	}

	private void logTemperature(double value) {
		JdbcPublicationValueDao values = new JdbcPublicationValueDao();
		values.setDataSource(m_db.m_dataSource);
		values.setContractDao(m_db.m_contractDao);
		BufferedDipSubscriptionEventLogger logger = new BufferedDipSubscriptionEventLogger();
		logger.setPublicationValueDao(values);
		logger.setAgentName("test-agent");
		DipDataImp data = new DipDataImp();
		// The value is inserted without a tag, and the tree query later reads it under the key
		// "value".
		data.insert(value);
		logger.onSubscriptionEvent(new DipSubscriptionEvent(SubscriptionEventTypeEnum.DATA_UPDATED, new DipGSubscription(
				definition("example/temperature")), data));
		// Flushing hands the buffered value to the DAO before the method returns, so the queries
		// that follow can see it.
		logger.flushValuesToDao();
	}

	@Test
	public void aValueThatCannotBeSerializedStillLogsItsRow() {
		JdbcPublicationValueDao values = new JdbcPublicationValueDao();
		values.setDataSource(m_db.m_dataSource);
		values.setContractDao(m_db.m_contractDao);
		// A plain Object is not Serializable, yet the row must still be inserted.
		Map<String, Object> unserializable = new HashMap<String, Object>();
		unserializable.put("value", new Object());
		values.logValues(Arrays.asList(new SimpleDipValueRow(null, "test-agent", "example", "example/temperature",
				SubscriptionStatusEnum.GOOD, System.currentTimeMillis(), unserializable, 0, 0, null, 0, null, false)).iterator());
		assertEquals(1, m_db.m_jdbc.queryForInt("select count(*) from pub_value_fact"));
	}

	@Test
	public void timeDimensionKeysStayRightWhenComputedOnSeveralThreadsAtOnce() throws Exception {
		// Expected keys are first computed on one thread for 500 times spaced 7919 minutes apart.
		// The largest, 499 * 7919 = 3,951,581 minutes, fits in an int before it is widened by
		// 60000L.
		final String[] expected = new String[500];
		for (int i = 0; i < expected.length; i++) {
			expected[i] = JdbcUtil.getTimeDimensionKey(i * 7919 * 60000L);
		}
		// Synchronized because the four threads add to the list concurrently.
		final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
		Thread[] loggers = new Thread[4];
		// Four threads each recompute all 500 keys twenty times, 40,000 calls in all, and record
		// every mismatch or exception.
		for (int t = 0; t < loggers.length; t++) {
			loggers[t] = new Thread() {
				public void run() {
					for (int round = 0; round < 20; round++) {
						for (int i = 0; i < expected.length; i++) {
							try {
								String key = JdbcUtil.getTimeDimensionKey(i * 7919 * 60000L);
								if (!key.equals(expected[i])) wrong.add(key + " for " + expected[i]);
							} catch (RuntimeException e) {
								wrong.add(e.toString());
							}
						}
					}
				}
			};
			loggers[t].start();
		}
		for (Thread logger : loggers) {
			// Joining every thread before the assertion ensures all their results are recorded.
			logger.join();
		}
		assertEquals(0, wrong.size());
	}

	@Test
	public void violationsAreStoredAndGiveTheContractStatus() {
		logViolation("example/vacuum/valve");

		DeprecatedJdbcContractStatusDao status = new DeprecatedJdbcContractStatusDao();
		status.setDataSource(m_db.m_dataSource);
		Date minuteAgo = new Date(System.currentTimeMillis() - 60000);
		// Only violations within the last minute are returned, which includes the one just logged.
		List<JdbcViolationRow> rows = status.queryViolationRowsForContract("example", minuteAgo, null);
		assertEquals(1, rows.size());
		assertEquals("not connected", rows.get(0).getViolationMessage());
		// The first constraint found for the valve is its connectivity constraint, whose class
		// name is stored as the type.
		assertEquals("cern.dip.g.model.constraints.TimerConstraintOnConnectivityStatus", rows.get(0).getConstraintType());

		Map<String, ContractStatusRow> statuses = new HashMap<String, ContractStatusRow>();
		// The "other" contract was never saved but still gets a row: green with no violations,
		// while example is red with one.
		for (ContractStatusRow row : status.queryContractsAndViolationStatus(Arrays.asList("example", "other"), minuteAgo)) {
			statuses.put(row.getContractId(), row);
		}
		assertEquals("red", statuses.get("example").getStatus());
		assertEquals(1, statuses.get("example").getCurrentViolationsCount().intValue());
		assertEquals("green", statuses.get("other").getStatus());
		assertEquals(0, statuses.get("other").getCurrentViolationsCount().intValue());
	}

	@Test
	public void valuesAreStoredAndReadBackInThePublicationTree() {
		logTemperature(21.5);
		logViolation("example/temperature");

		JdbcPublicationValueDao values = new JdbcPublicationValueDao();
		values.setDataSource(m_db.m_dataSource);
		// A null parent loads the top level, which holds just the example node; its violation
		// count includes temperature's violation.
		List<PublicationValueRow> top = values.loadChildPublicationsAndData(m_contractRowId, null, null, null);
		assertEquals(1, top.size());
		SimpleDipValueRow example = (SimpleDipValueRow) top.get(0);
		assertEquals("example", example.getTreeNodeName());
		assertTrue(example.getHasChildren());
		assertEquals(1, example.getViolationsCount().intValue());

		Map<String, SimpleDipValueRow> children = new HashMap<String, SimpleDipValueRow>();
		for (PublicationValueRow row : values.loadChildPublicationsAndData(m_contractRowId, example.getTreeNodeId().intValue(),
				null, null)) {
			children.put(row.getTreeNodeName(), (SimpleDipValueRow) row);
		}
		// Example's children are magnet, temperature and vacuum, and only vacuum has nodes below
		// it.
		assertEquals(3, children.size());
		SimpleDipValueRow temperature = children.get("temperature");
		assertEquals(21.5, temperature.getValues().get("value"));
		assertEquals(SubscriptionStatusEnum.GOOD, temperature.getSubscriptionStatus());
		assertEquals("test-agent", temperature.getAgentName());
		assertEquals(1, temperature.getViolationsCount().intValue());
		assertEquals(false, temperature.getHasChildren());
		assertTrue(children.get("vacuum").getHasChildren());

		// Both dates are the epoch, so any update to the temperature node qualifies.
		List<PublicationValueRow> updated = values.loadPublicationsUpdatedSince(m_contractRowId,
				Arrays.asList(temperature.getTreeNodeId().intValue()), new Date(0), new Date(0));
		assertEquals(1, updated.size());
		assertEquals("example/temperature", updated.get(0).getPublicationName());
	}

	@Test
	public void contractStatusActivityAndArchiving() throws Exception {
		// A violation on magnet and a value on temperature give one of the four publications with
		// violations.
		logViolation("example/magnet");
		logTemperature(20.0);
		JdbcContractStatusDao status = new JdbcContractStatusDao();
		status.setDataSource(m_db.m_dataSource);
		status.setViolationQueryDelay(60000);

		List<Map<String, Object>> contracts = status.getActiveContractsAndStatus();
		assertEquals(1, contracts.size());
		assertEquals("example", contracts.get(0).get("contractVersionId"));
		assertEquals(4, contracts.get(0).get("pubsTotal"));
		assertEquals(1, contracts.get(0).get("pubsWithViolations"));
		Date lastActivity = status.queryLastAgentActivityDate();
		assertNotNull(lastActivity);
		// Both rows were just written, so the last activity must lie within the last minute.
		assertTrue(System.currentTimeMillis() - lastActivity.getTime() < 60000);

		int valve = m_db.m_contractDao.getPublicationDefId("example", "example/vacuum/valve");
		long now = System.currentTimeMillis();
		// Two valve values are backdated by four and three days directly through SQL.
		for (long age : new long[] { 4 * DAY, 3 * DAY }) {
			m_db.m_jdbc.update("insert into pub_value_fact (publication_def_id, update_time, quality) values (?, ?, ?)", valve,
					new Timestamp(now - age), "GOOD");
		}
		// the older of two values past two days goes; the latest stays, as does the recent temperature
		Threads threads = new Threads();
		// The thread snapshot is taken before init, so every thread the archiver starts is new and
		// must end after stop.
		ValuesArchiver archiver = new ValuesArchiver();
		archiver.setContractStatusDao(status);
		archiver.init();
		// Polls every 50 ms for up to 10 seconds until the valve has at most one value left, and
		// fails on timeout.
		long end = System.currentTimeMillis() + 10000;
		while (m_db.m_jdbc.queryForInt("select count(*) from pub_value_fact where publication_def_id = ?", valve) > 1) {
			assertTrue("archived", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// Other publications keep their rows, which here is only the recent temperature value.
		assertEquals(1, m_db.m_jdbc.queryForInt("select count(*) from pub_value_fact where publication_def_id <> ?", valve));
		archiver.stop();
		threads.assertStartedThreadsEnd();
	}
}
