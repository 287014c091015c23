/*
 * Stores publication values as rows of pub_value_fact and reads back a contract's publication tree
 * with the latest values and violation counts. logValues turns each row into insert parameters,
 * Java-serializes its value map and resolves the publication definition id through the
 * ContractDao, then writes all rows in one batch. Both load methods run CONTRACT_DETAILS_QUERY
 * with extra conditions and map each result row through m_dipEventValueRowMapper into a
 * SimpleDipValueRow. setDataSource must run before any call, and setContractDao before logValues.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.persistence.ContractDao;
import cern.dip.g.model.persistence.PublicationValueDao;
import cern.dip.g.model.persistence.PublicationValueRow;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class JdbcPublicationValueDao implements PublicationValueDao<PublicationValueRow> {

	/**
	 * Target of the batch insert; the reads take values from pub_value_fact_latest instead.
	 */
	public static final String TABLE_PUB_VALUE_FACT = "pub_value_fact";

	private SimpleJdbcInsert m_insertValueRow;
	private SimpleJdbcTemplate m_template;

	private ContractDao m_contractDao;

	// Tree nodes of a contract with their latest values and violation counts; callers append further filters.
	protected final String CONTRACT_DETAILS_QUERY = "select pdt.id tree_id, pdt.parent_id parent_tree_id, pdt.node_name, pbd.id pub_def_id, pv.value, pv.update_time, pv.quality, pv.agent_name, nvl(vf.violations_count,0) violation_count , vf.violation_date, pbd.contract_row_id, cv.contract_version_id, pv.id id, pbd.publication_name "
			+ " , nvl((select 1 from dual where exists(select 1 from pub_def_tree pdt1 where pdt1.parent_id = pdt.id)),0) has_children"
			+ "        from          PUB_DEF_TREE pdt "
			+ "         left outer join PUBLICATION_DEF pbd on pdt.id = pbd.pub_def_tree_id "
			+ "         left outer join CONTRACT_VER cv on pbd.contract_row_id = cv.id "
			+ "         left outer join (          "
			+ "           select p1.id, p1.value, p1.update_time, p1.quality, p1.publication_def_id, p1.agent_name from                  pub_value_fact_latest p1 where p1.update_time > :value_since "
			+ "           ) pv on pbd.id = pv.publication_def_id "
			+ "          left outer join (             "
			+ "              select ancin.ancestor,count(vfin.id) violations_count, max(violation_date) violation_date             "
			+ "              from PUB_DEF_TREE_ANCESTORS_V ancin                "
			+ "                join VIOLATION_FACT vfin on vfin.publication_def_id = ancin.pub_def_id                "
			+ "                where vfin.violation_date > :violation_since             "
			+ "              group by ancin.ancestor          "
			+ "           ) vf on pdt.id = vf.ancestor " + "where pdt.id in ("
			+ "select ancestor from PUB_DEF_TREE_ANCESTORS_V where                        contract_row_id = :contract_id)";

	/**
	 * Look-back in milliseconds, 5 * 60 * 1000 = 300000 (five minutes) by default, used only when
	 * loadChildPublicationsAndData gets a null violationsSince.
	 */
	private Integer m_violationQueryDelay = 5 * 60 * 1000;

	public void setViolationQueryDelay(Integer violationQueryDelay) {
		m_violationQueryDelay = violationQueryDelay;
	}

	/**
	 * Called once per row in logValues to turn a contract version id and publication name into a
	 * publication definition id.
	 */
	public void setContractDao(ContractDao contractDao) {
		m_contractDao = contractDao;
	}

	/**
	 * Tree nodes without a publication or without a recent value come through the query's outer
	 * joins with null columns, which map to null fields.
	 */
	ParameterizedRowMapper<PublicationValueRow> m_dipEventValueRowMapper = new ParameterizedRowMapper<PublicationValueRow>() {

		@Override
		public PublicationValueRow mapRow(ResultSet rs, int index) throws SQLException {

			Map<String, Object> values = null;

			try {
				// A SQL NULL value column gives a null stream, so the row keeps a null value map.
				InputStream valueIs = rs.getBinaryStream("value");
				if (valueIs != null) {
					ObjectInputStream ois = new ObjectInputStream(valueIs);
					@SuppressWarnings("unchecked")
					Map<String, Object> object = (Map<String, Object>) ois.readObject();
					values = object;
					ois.close();
				}

			}
			catch (Exception ioe) {
				// A failure while reading or casting the serialized map is not thrown; the row
				// instead gets a one-entry map holding the exception message under the key
				// Unmarshalling Exception.
				values = new HashMap<String, Object>();
				values.put("Unmarshalling Exception", ioe.getMessage());
			}
			// The publications count is fixed at 0, violation_count is 0 rather than null because
			// of the query's nvl, and the quality text must name a SubscriptionStatusEnum constant
			// or valueOf throws.
			return new SimpleDipValueRow(rs.getInt("id"), rs.getString("agent_name"), rs.getString("contract_version_id"),
					rs.getString("publication_name"), rs.getString("quality") == null ? null : SubscriptionStatusEnum.valueOf(rs
					.getString("quality")), rs.getTimestamp("update_time") == null ? null : rs.getTimestamp("update_time")
					.getTime(), values, rs.getInt("violation_count"), 0,
					rs.getTimestamp("violation_date") == null ? null : rs.getTimestamp("violation_date").getTime(), rs
							.getLong("tree_id"), rs.getString("node_name"), rs.getBoolean("has_children"));
		}
	};

	/**
	 * The id column is left for the database to generate, so inserts send no id parameter.
	 */
	public void setDataSource(DataSource ds) {
		m_template = new SimpleJdbcTemplate(ds);
		m_insertValueRow = new SimpleJdbcInsert(ds).withTableName(TABLE_PUB_VALUE_FACT).usingGeneratedKeyColumns("id");

	}

	/**
	 * Each element must be a PublicationValueRow with a non-null timestamp and subscription
	 * status, since both are unboxed or turned into text without a null check.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void logValues(Iterator values) {
		List<SqlParameterSource> rows = new ArrayList<SqlParameterSource>();

		while (values.hasNext()) {
			PublicationValueRow publicationValueRow = (PublicationValueRow) values.next();
			MapSqlParameterSource map = new MapSqlParameterSource();

			map.addValue("contract_id", publicationValueRow.getContractVersionId());
			map.addValue(
					"publication_def_id",
					m_contractDao.getPublicationDefId(publicationValueRow.getContractVersionId(),
							publicationValueRow.getPublicationName()));
			map.addValue("update_time", new Timestamp(publicationValueRow.getTimestamp()), Types.TIMESTAMP);
			// The timestamp bucketed by JdbcUtil.getTimeDimensionKey: an update at 14:37 gives a
			// key ending in 143599.
			map.addValue("time_dim_id", JdbcUtil.getTimeDimensionKey(publicationValueRow.getTimestamp()));
			map.addValue("quality", publicationValueRow.getSubscriptionStatus().toString(), Types.VARCHAR);
			map.addValue("agent_name", publicationValueRow.getAgentName());
			// A row with a null value map gets no value parameter at all.
			if (publicationValueRow.getValues() != null) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos);
					oos.writeObject(publicationValueRow.getValues());
					oos.flush();
					map.addValue("value", baos.toByteArray(), Types.VARBINARY);

					oos.close();
				}
				catch (IOException ioe) {
					// A serialization failure still inserts the row, with an empty byte array as
					// its value.
					map.addValue("value", new byte[] {}, Types.VARBINARY);
				}

			}
			rows.add(map);

		}
		try {
			// Nothing is written until the whole iterator has been consumed; then all rows go in a
			// single batch.
			m_insertValueRow.executeBatch(rows.toArray(new SqlParameterSource[] {}));
		}
		catch (DataAccessException dae) {
			// Callers see a plain RuntimeException whose cause is the Spring exception.
			throw new RuntimeException(dae);
		}
	}

	/**
	 * Loads the direct children of one tree node, with values updated after valuesSince and
	 * violations counted after violationsSince.
	 */
	@Override
	public List<PublicationValueRow> loadChildPublicationsAndData(Integer contractId, Integer parentPubDefTreeId,
			Date violationsSince, Date valuesSince) {

		Map<String, Object> params = new HashMap<String, Object>();

		// A null violationsSince counts only violations from the last m_violationQueryDelay ms,
		// the five minutes before now by default.
		params.put("violation_since", (violationsSince == null) ? DateUtils.addMilliseconds(new Date(), -m_violationQueryDelay)
				: violationsSince);
		// A null valuesSince becomes the epoch, so every latest value passes the update_time
		// filter.
		params.put("value_since", (valuesSince == null) ? new Date(0) : valuesSince);
		params.put("contract_id", contractId);

		if (parentPubDefTreeId != null) {
			params.put("parent_tree_id", parentPubDefTreeId);
		}
		else {
			// Without a parent id the filter matches nodes whose parent_id is -1.
			params.put("parent_tree_id", -1);
		}

		// The appended condition narrows the contract's ancestor nodes to a single level of the
		// tree.
		return m_template.query(CONTRACT_DETAILS_QUERY + "  and pdt.parent_id = :parent_tree_id", m_dipEventValueRowMapper,
				params);

	}

	/**
	 * Returns an empty list when no ids are given or violationsSince is null; a null valuesSince
	 * takes in all values, as in loadChildPublicationsAndData.
	 */
	public List<PublicationValueRow> loadPublicationsUpdatedSince(Integer contractId, List<Integer> publicationIds,
			Date violationsSince, Date valuesSince) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (publicationIds.size() > 0 && violationsSince != null) {

			String query = CONTRACT_DETAILS_QUERY;
			params.put("violation_since", violationsSince);
			params.put("value_since", (valuesSince == null) ? new Date(0) : valuesSince);
			params.put("contract_id", contractId);
			// With 250 ids or more, e.g. 300, the query returns every ancestor node of the
			// contract, not just the listed ones.
			if (publicationIds.size() < 250) { // longer id lists are not filtered in the query
				params.put("pub_ids_list", publicationIds);
				query += " and pdt.id in (:pub_ids_list)";
			}
			return m_template.query(query, m_dipEventValueRowMapper, params);
		}
		else {
			return new ArrayList<PublicationValueRow>();
		}
	}
}
