package cern.dip.g.agent.util;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class LoadContractTest {

	@After
	public void clearSettings() {
		System.clearProperty("jdbc.url");
		System.clearProperty("contracts");
	}

	@Test
	public void uploadsTheExampleContract() throws Exception {
		System.setProperty("jdbc.url", "jdbc:standin:hsqldb:mem:loadcontract");
		System.setProperty("contracts", "file:contracts/example-*.xml");
		new LoadContract().uploadContracts();

		JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource("jdbc:standin:hsqldb:mem:loadcontract", "SA", ""));
		Map<String, Object> row = db.queryForMap("select id, version_sequence from CONTRACT_VER where contract_id = 'example'");
		assertEquals(1, ((Number) row.get("version_sequence")).intValue());
		assertEquals(4, db.queryForInt("select count(*) from PUBLICATION_DEF where contract_row_id = ?", row.get("id")));
	}
}
