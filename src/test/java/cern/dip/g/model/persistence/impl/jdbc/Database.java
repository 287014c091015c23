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
class Database {

	static final StaxDipContractFactory CONTRACTS = new StaxDipContractFactory();

	final DriverManagerDataSource m_dataSource;

	final JdbcTemplate m_jdbc;

	final JdbcContractDao m_contractDao = new JdbcContractDao();

	Database(String name) {
		m_dataSource = new DriverManagerDataSource("jdbc:standin:hsqldb:mem:" + name, "SA", "");
		m_dataSource.setDriverClassName("standin.oracle.OracleStandInDriver");
		m_jdbc = new JdbcTemplate(m_dataSource);
		m_contractDao.setDataSource(m_dataSource);
		m_contractDao.setContractFactory(CONTRACTS);
	}

	static ContractVersion exampleContract() throws Exception {
		return CONTRACTS.loadContractsFromPath(Arrays.asList(new File("contracts/example-contract.xml"))).get(0);
	}
}
