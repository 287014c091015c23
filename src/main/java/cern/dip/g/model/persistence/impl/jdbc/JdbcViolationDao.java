/*
 * Writes violations to the violation_fact table, one insert per violation rather than a batch.
 * Each row records the message, the constraint's name and class, the time and its five-minute
 * bucket key, the contract id and a publication definition id looked up through the ContractDao;
 * setDataSource and setContractDao must both run before logViolations.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.persistence.ContractDao;
import cern.dip.g.model.persistence.ViolationDao;
import cern.dip.g.model.violations.Violation;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class JdbcViolationDao implements ViolationDao<JdbcViolationRow> {

	public static final String VIOLATION_FACT = "violation_fact";

	private SimpleJdbcInsert m_insertViolationRow;

	ContractDao m_contractDao;

	public void setContractDao(ContractDao contractDao) {
		this.m_contractDao = contractDao;
	}

	public void setDataSource(DataSource ds) {
		m_insertViolationRow = new SimpleJdbcInsert(ds).withTableName(VIOLATION_FACT).usingGeneratedKeyColumns("id");
	}

	@Override
	public void logViolations(List<Violation> violations) {
		// An exception from one insert ends the loop, so later violations in the list are not
		// written.
		for (Violation v : violations) {
			insertViolation(v);
		}

	}

	private void insertViolation(Violation violation) {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("message", violation.getMessage());
		parameters.put("constraint_name", violation.getConstraint().getName());
		parameters.put("constraint_type", violation.getConstraint().getClass().getName());
		// The one timestamp fills both violation_date and time_dim_id, the latter rounded down to
		// five minutes by JdbcUtil.
		parameters.put("violation_date", new Date(violation.getTimestamp()));
		parameters.put("time_dim_id", JdbcUtil.getTimeDimensionKey(violation.getTimestamp()));
		parameters.put(
				"publication_def_id",
				m_contractDao.getPublicationDefId(violation.getPublicationDefinition().getParentContract().getContractId(),
						violation.getPublicationDefinition().getName()));
		parameters.put("contract_id", violation.getPublicationDefinition().getParentContract().getContractId());

		m_insertViolationRow.execute(parameters);
	}

}
