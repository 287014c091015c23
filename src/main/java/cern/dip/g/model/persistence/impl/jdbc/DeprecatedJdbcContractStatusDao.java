/*
 * Queries the violation_fact table through Spring's SimpleJdbcTemplate, for raw violations of one
 * contract and for per-contract status summaries. setDataSource must run first because it creates
 * the template both queries use. Each query's rows are mapped to JdbcViolationRow or
 * ContractStatusRow by the matching field mapper. For the summary, SQL returns only contracts with
 * violations, labelled red, and the Java loop then adds green rows for the rest.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.persistence.ContractStatusRow;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class DeprecatedJdbcContractStatusDao {

	private SimpleJdbcTemplate m_template;
	
	
	public void setDataSource(DataSource ds) {
		m_template = new SimpleJdbcTemplate(ds);
	}
	
	/**
	 * Reads only some selected columns; a null violation_date throws NullPointerException on
	 * getTime.
	 */
	ParameterizedRowMapper<JdbcViolationRow> m_violationRowMapper = new ParameterizedRowMapper<JdbcViolationRow>() {
		public JdbcViolationRow mapRow(ResultSet rs, int rowNum) throws SQLException {
			JdbcViolationRow row = new JdbcViolationRow();
			row.setId(rs.getLong("id"));
			row.setConstraintName(rs.getString("constraint_name"));
			row.setConstraintType(rs.getString("constraint_type"));
			row.setTimestamp(rs.getDate("violation_date").getTime());
			row.setContractId(rs.getString("contract_id"));
			row.setViolationMessage(rs.getString("message"));
			return row;
		}
	};
	
	ParameterizedRowMapper<ContractStatusRow> m_contractStatusRowMapper = new ParameterizedRowMapper<ContractStatusRow>() {
		public ContractStatusRow mapRow(ResultSet rs, int rowNum) throws SQLException {
			ContractStatusRow row = new ContractStatusRow();
			row.setContractId(rs.getString("contract_id"));
			row.setCurrentViolationsCount(rs.getInt("violations_count"));
			row.setStatus(rs.getString("status"));
			return row;
		}
	};

	private static final String SQL_QUERY_VIOLATION = "select id, constraint_name, constraint_type, " +
			"violation_date,time_dim_id, publication_def_id, contract_id, message from violation_fact ";
	
	
	/**
	 * A null end defaults to now and a null start to now minus 30000 ms, so two nulls query the
	 * last 30 seconds. Parameters are passed in the order contract id, start, end.
	 */
	public List<JdbcViolationRow> queryViolationRowsForContract(String contractId, Date startDate, Date endDate) {
		if (endDate == null) {
			endDate = new Date();
		}
		if (startDate == null) {
			//30 seconds ago
			startDate = new Date(new Date().getTime() - 30000);
		}
		return m_template.query(SQL_QUERY_VIOLATION+"where contract_id = :contract_id and violation_date between :start_date and :end_date", 
				m_violationRowMapper, contractId, startDate, endDate);
	}
	
	public List<ContractStatusRow> queryContractsAndViolationStatus(List<String> contractVersionIds, Date since) {
		// Returns a fresh empty list without querying, which also avoids an empty IN clause.
		if (contractVersionIds == null || contractVersionIds.size() < 1) {
			return new ArrayList<ContractStatusRow>();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// Passing a Map makes the template bind by name and expand the list into the IN clause.
		params.put("contractList", contractVersionIds);
		params.put("since", since);
		List<ContractStatusRow> queryResult = m_template.query("select contract_id, count(id) violations_count, 'red' status from violation_fact where contract_id in (:contractList) and violation_date > :since" +
				" group by contract_id", m_contractStatusRowMapper, params);
		//Add the ones that are green aside
		for (String contractId : contractVersionIds) {
			// Linear search per id. For ids A, B, C with violations only on A, the result is A
			// red, then B and C green with count 0. A duplicated id without violations gets only
			// one green row, because the second pass finds the first.
			if (CollectionUtils.find(queryResult, new CompareContractStatusRowPredicate(contractId)) == null) {
				queryResult.add(new ContractStatusRow(contractId, 0, "green"));
			}
		}
		return queryResult;
	}
	
	/**
	 * Matches a ContractStatusRow whose contract id equals the given one.
	 */
	public class CompareContractStatusRowPredicate implements Predicate {

		String m_contractId;
		
		public CompareContractStatusRowPredicate(String contractId) {
			this.m_contractId = contractId;
		}
		
		public boolean evaluate(Object object) {
			ContractStatusRow csr = (ContractStatusRow)object;
			// Casts without checking, so it must only evaluate ContractStatusRow elements.
			return m_contractId.equals(csr.getContractId());
		}
		
	}
	
}
