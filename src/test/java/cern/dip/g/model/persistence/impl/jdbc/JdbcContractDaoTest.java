/*
 * Saves the example contract through the contract DAO into a fresh database and checks the stored
 * rows directly with SQL. It then reads the contract back through the DAO's lookups by active
 * status, primary key, contract id with version, and publication name.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.contract.ContractVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JdbcContractDaoTest {

	/**
	 * Collects publication names in the contract's order, so comparisons also check ordering.
	 */
	private static List<String> names(ContractVersion contract) {
		List<String> names = new ArrayList<String>();
		for (PublicationDefinition definition : contract.getPublicationDefinitions()) {
			names.add(definition.getName());
		}
		return names;
	}

	@Test
	public void savingAgainMakesANewVersionAndReusesTheTree() throws Exception {
		Database db = new Database("save");
		// The same contract is saved twice, each time from a freshly parsed copy.
		db.m_contractDao.saveContractVersion(Database.exampleContract());
		db.m_contractDao.saveContractVersion(Database.exampleContract());

		List<Map<String, Object>> versions = db.m_jdbc.queryForList(
				"select id, version_sequence, valid_to from CONTRACT_VER where contract_id = 'example' order by version_sequence");
		assertEquals(2, versions.size());
		assertEquals(1, ((Number) versions.get(0).get("version_sequence")).intValue());
		// Saving again closes version 1 by setting valid_to and leaves version 2 open with null.
		assertNotNull("version 1 is closed", versions.get(0).get("valid_to"));
		assertEquals(2, ((Number) versions.get(1).get("version_sequence")).intValue());
		assertNull(versions.get(1).get("valid_to"));

		// Only version 2's definitions are counted: four, one for each publication of the example
		// contract.
		assertEquals(4, db.m_jdbc.queryForInt("select count(*) from PUBLICATION_DEF where contract_row_id = ?",
				versions.get(1).get("id")));
		// example -> magnet, temperature, vacuum -> pressure, valve: six nodes for both saves
		assertEquals(6, db.m_jdbc.queryForInt("select count(*) from PUB_DEF_TREE"));
		// Version 2's pressure definition points at the tree node named pressure, the last segment
		// of its name.
		assertEquals("pressure", db.m_jdbc.queryForObject("select t.node_name from PUBLICATION_DEF p join PUB_DEF_TREE t"
				+ " on t.id = p.pub_def_tree_id where p.publication_name = 'example/vacuum/pressure' and p.contract_row_id = ?",
				String.class, versions.get(1).get("id")));
		// The valve node's parent is vacuum, so the tree follows the segments of the names.
		assertEquals("vacuum", db.m_jdbc.queryForObject("select p.node_name from PUB_DEF_TREE t join PUB_DEF_TREE p"
				+ " on p.id = t.parent_id where t.node_name = 'valve'", String.class));
	}

	@Test
	public void storedContractsReadBack() throws Exception {
		Database db = new Database("read");
		ContractVersion example = Database.exampleContract();
		db.m_contractDao.saveContractVersion(example);

		List<ContractVersion> active = db.m_contractDao.getCurrentlyActiveContracts();
		assertEquals(1, active.size());
		assertEquals("example", active.get(0).getContractId());
		ContractVersion byKey = db.m_contractDao.getContractByPrimaryKey(active.get(0).getId());
		assertEquals(names(example), names(byKey));
		assertEquals("example", byKey.getContractId());
		// A null version and version 1 both give the only stored version.
		assertEquals(names(example), names(db.m_contractDao.getContractVersionById("example", null)));
		assertEquals(names(example), names(db.m_contractDao.getContractVersionById("example", 1)));

		// Only one version is saved, so the plain SQL finds a single temperature row to compare
		// with the DAO's id.
		assertEquals(db.m_jdbc.queryForInt("select id from PUBLICATION_DEF where publication_name = 'example/temperature'"),
				db.m_contractDao.getPublicationDefId("example", "example/temperature").intValue());
	}
}
