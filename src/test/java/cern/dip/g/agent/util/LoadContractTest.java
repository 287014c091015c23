/*
 * Uploads the contracts matching a file pattern into a fresh in-memory database, handing both
 * through system properties. It then checks that the example contract is stored as version 1 with
 * four publication definitions.
 */
package cern.dip.g.agent.util;

import static org.junit.Assert.assertEquals;

import cern.dip.g.model.persistence.impl.jdbc.Database;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class LoadContractTest {

	/**
	 * System properties are global to the JVM, so they are removed after each test and later tests
	 * cannot pick them up.
	 */
	@After
	public void clearSettings() {
		System.clearProperty("jdbc.url");
		System.clearProperty("contracts");
	}

	@Test
	public void uploadsTheExampleContract() throws Exception {
		Database database = new Database("loadcontract");
		System.setProperty("jdbc.url", database.m_url);
		System.setProperty("contracts", "file:contracts/example-*.xml");
		new LoadContract().uploadContracts();

		JdbcTemplate db = database.m_jdbc;
		Map<String, Object> row = db.queryForMap("select id, version_sequence from CONTRACT_VER where contract_id = 'example'");
		assertEquals(1, ((Number) row.get("version_sequence")).intValue());
		assertEquals(4, db.queryForInt("select count(*) from PUBLICATION_DEF where contract_row_id = ?", row.get("id")));
	}
}
