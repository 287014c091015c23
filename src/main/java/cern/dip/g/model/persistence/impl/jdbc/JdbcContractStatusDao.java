/*
 * Reports on currently valid contracts and how many of their publications had recent violations,
 * trims old value and violation facts, and finds the latest agent activity time. The status query
 * runs through m_mapper, which turns each row into a map with contractId, contractVersionId,
 * pubsTotal and pubsWithViolations. setDataSource and setViolationQueryDelay must both be set
 * before getActiveContractsAndStatus runs.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.persistence.ContractStatusDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class JdbcContractStatusDao implements ContractStatusDao {
	
	private SimpleJdbcTemplate m_template;
	/**
	 * Milliseconds subtracted from now to get the violation cutoff; 3600000 counts violations from
	 * the last hour.
	 */
	private Integer m_violationQueryDelay;
	
	public void setDataSource(DataSource ds) {
		m_template = new SimpleJdbcTemplate(ds);
	}
	
	ParameterizedRowMapper<Map<String, Object>> m_mapper = new ParameterizedRowMapper<Map<String, Object>>()  {

		
		
		@Override
		public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("contractId", rs.getInt("id"));
			row.put("contractVersionId", rs.getString("contract_version_id"));
			row.put("pubsTotal", rs.getInt("pubs_total"));
			row.put("pubsWithViolations", rs.getInt("pubs_with_violations"));
			return row;
		}
	};

	/**
	 * has_one_violation is 1 or 0 per publication, so the sum counts publications, not violations:
	 * five publications with two violated give 5 and 2. Through the inner join, contracts without
	 * publication rows are left out.
	 */
	protected final String ACTIVE_CONTRACT_AND_STATUS_QUERY =
		"select c.id, c.contract_version_id, count(p.id) pubs_total, " +
		"  sum(p.has_one_violation) pubs_with_violations " +
		"  from " + 
		"   "+JdbcContractDao.TABLE_CONTRACT_VER_DIM+" c " + 
		"     join (select p_inn.contract_row_id, p_inn.id, nvl( " +
		"             (select 1 from dual where exists (select 1 from violation_fact v_inn " + 
		"                                               where  v_inn.publication_def_id = p_inn.id " + 
		"                                                 and v_inn.violation_date > :since) " + 
		"              ), 0) has_one_violation from "+JdbcContractDao.TABLE_PUB_DEF+" p_inn) p on c.id = p.contract_row_id " +   
		"   where sysdate between nvl(c.valid_from, sysdate) " + 
		"                     and nvl(c.valid_to, to_date('31124712','DDMMYYYY')) " + 
		" group by c.id, c.contract_version_id";
	
	public void setViolationQueryDelay(Integer violationQueryDelay) {
		m_violationQueryDelay = violationQueryDelay;
	}
	
	@Override
	public List<Map<String, Object>> getActiveContractsAndStatus() {

		Map<String, Object> params = new HashMap<String, Object>();
		// Unboxing means this fails if the delay was never set.
		params.put("since", new Date(System.currentTimeMillis() - m_violationQueryDelay));

		return m_template.query(ACTIVE_CONTRACT_AND_STATUS_QUERY, m_mapper, params);
	}
	
	@Override
	public void archiveOlderValues() {
		
		// Deletes rows older than two days only when a newer row for the same publication exists,
		// so each publication's latest value is kept however old it is.
		m_template.update("delete from pub_value_fact f " +
				"where update_time < sysdate -2" +
				" and exists(select 1 from pub_value_fact f2 where f2.publication_def_id = f.publication_def_id and f2.update_time> f.update_time)");
		
		
		// Same rule for violations: the newest violation of each publication is always kept.
		m_template.update("delete from violation_fact f" +
				" where violation_date < sysdate -2" +
				" and exists(select 1 from violation_fact f2 " +
				" where f2.publication_def_id = f.publication_def_id and f2.violation_date> f.violation_date)");
	}

	@Override
	public Date queryLastAgentActivityDate() {
		// Takes the later of the newest latest-value time and any violation from the last 0.1 day;
		// when both are empty the max is null.
		return m_template.queryForObject(
				"select max(dat) " +
				"	from (select max(update_time) dat from pub_value_fact_latest " +
				"             union select max(violation_date) dat from violation_fact " +
				"                         where violation_date > sysdate -0.1 ) ", Date.class);
	}

}
