/*
 * Builds a named in-memory database for tests. It holds a data source that uses the driver class
 * given by name, a JdbcTemplate for direct queries, and a contract DAO wired to the same data
 * source and a shared contract factory.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.contract.ContractVersion;
import cern.dip.g.model.impl.dip.stax.StaxDipContractFactory;

import java.io.File;
import java.util.Arrays;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A new in-memory database of the Oracle stand-in, and the example contract.
 */
public class Database {

	public static final StaxDipContractFactory CONTRACTS = new StaxDipContractFactory();

	public final String m_url;

	public final DriverManagerDataSource m_dataSource;

	public final JdbcTemplate m_jdbc;

	public final JdbcContractDao m_contractDao = new JdbcContractDao();

	public Database(String name) {
		// The name is appended to the URL; callers pass a distinct name for each database they
		// need.
		m_url = "jdbc:standin:hsqldb:mem:" + name;
		m_dataSource = new DriverManagerDataSource(m_url, "SA", "");
		m_dataSource.setDriverClassName("standin.oracle.OracleStandInDriver");
		m_jdbc = new JdbcTemplate(m_dataSource);
		m_contractDao.setDataSource(m_dataSource);
		m_contractDao.setContractFactory(CONTRACTS);
	}

	/**
	 * Parses the example contract anew on each call, from a path relative to the working
	 * directory.
	 */
	public static ContractVersion exampleContract() throws Exception {
		return CONTRACTS.loadContractsFromPath(Arrays.asList(new File("contracts/example-contract.xml"))).get(0);
	}
}
