/*
 * Stores and loads contract versions over JDBC, keeping each version's XML body in the contract
 * version table, one row per publication definition, and a shared tree of publication name
 * segments. saveContractVersion closes the newest existing version of the contract, inserts the
 * new row, and batch-inserts its publication rows. It then splits each publication name into a
 * path, builds a nested-map tree in memory, and writes that tree recursively, linking each
 * publication row to its leaf node. getPublicationDefId caches ids per contract version and
 * publication, and both loaders drop a contract's cached entries. setDataSource must run before
 * any other call.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.contract.ContractFactory;
import cern.dip.g.model.contract.ContractVersion;
import cern.dip.g.model.impl.dip.DipContractVersion;
import cern.dip.g.model.persistence.ContractDao;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

public class JdbcContractDao implements ContractDao {
	
	/**
	 * Joins contract version id and publication name into one cache key; the loaders also use it
	 * as a prefix to find every key of one contract.
	 */
	private static final String KEY_SEPARATOR = "##";

	public static final String TABLE_CONTRACT_VER_DIM = "CONTRACT_VER";
	
	public static final String TABLE_PUB_DEF = "PUBLICATION_DEF";
	public static final String TABLE_PUB_DEF_TREE = "PUB_DEF_TREE";
	
	public static final String TABLE_PUB_DEF_DIM = "PUBLICATION_DEF_DIM";
	
	private SimpleJdbcTemplate m_template;
	private SimpleJdbcInsert m_insertContract;

	/**
	 * Maps "versionId##publicationName" to publication row id; filled by getPublicationDefId and
	 * pruned by flushPubDefIdCache.
	 */
	private HashMap<String, Integer> m_publicationDefinitionCache = new HashMap<String, Integer>();
	
	private ContractFactory m_contractFactory;
	
	public void setContractFactory(ContractFactory contractFactory) {
		m_contractFactory = contractFactory;
	}
	
	private LobHandler m_lobHandler = new DefaultLobHandler();
	
	private SimpleJdbcInsert m_insertPubDef;
	private SimpleJdbcInsert m_insertPubDefDim;
	private SimpleJdbcInsert m_insertPubDefTreeNode;
	
	public void setDataSource(DataSource ds) {
		m_template = new SimpleJdbcTemplate(ds);
		
		// Each insert reports the database-generated "id" column, which saveContractVersion uses
		// to link publication rows and tree nodes.
		m_insertContract = new SimpleJdbcInsert(ds).withTableName(TABLE_CONTRACT_VER_DIM).usingGeneratedKeyColumns("id");
		
		m_insertPubDef = new SimpleJdbcInsert(ds).withTableName(TABLE_PUB_DEF).usingGeneratedKeyColumns("id");
		
		m_insertPubDefDim = new SimpleJdbcInsert(ds).withTableName(TABLE_PUB_DEF_DIM).usingGeneratedKeyColumns("id");
		
		m_insertPubDefTreeNode = new SimpleJdbcInsert(ds).withTableName(TABLE_PUB_DEF_TREE).usingGeneratedKeyColumns("id");
	}
	
	@Override
	public ContractVersion getContractVersionById(String contractId, Integer versionNumber) {
		// The same versionNumber is bound twice: when it is null the subquery picks the highest
		// version_sequence of that contract, otherwise only the row with that exact sequence
		// matches.
		Map<String, Object> contractDef =  m_template.queryForMap("select contract_version_id, contract_body, version_sequence " +
				" from "+TABLE_CONTRACT_VER_DIM+" v" +
				" where contract_version_id = :contract_id " +
				" and ((:version is null and version_sequence = (select max(version_sequence) from "+TABLE_CONTRACT_VER_DIM+" v2 where v.contract_id = v2.contract_id) ) or  version_sequence = :version)", contractId, versionNumber, versionNumber);
		
		// Cached publication ids for this contract are dropped on load, so the next
		// getPublicationDefId reads the database again.
		flushPubDefIdCache((String)contractDef.get("contract_version_id"));
		// Only the first contract parsed from the stored XML body is returned.
		return m_contractFactory.loadContractsFromXmlText(contractDef.get("contract_body").toString()).get(0);
	}
	

	@Override
	public List<ContractVersion> getCurrentlyActiveContracts() {
		// A row whose valid_to is null is treated as never expiring, so it stays active from
		// valid_from on.
		List<Map<String, Object>> contracts = m_template
		.queryForList("select id, contract_version_id from CONTRACT_VER " +
				"where :current_date between valid_from and nvl(valid_to,to_date('31DEC4712','DDMONYYYY')) ", new Date());
		List<ContractVersion> result = new ArrayList<ContractVersion>();
		for (Map<String, Object> contractMap:contracts) {
			// These objects carry only the row id and contract id; the XML body is not loaded
			// here.
			DipContractVersion dipc = new DipContractVersion();
			// The id column arrives as a BigDecimal from the driver and is narrowed to int.
			dipc.setId(((BigDecimal) contractMap.get("id")).intValue());
			dipc.setContractId((String)contractMap.get("contract_version_id"));
			result.add(dipc);
		}
		return  result;
	}
	
	@Override
	public ContractVersion getContractByPrimaryKey(int id) {
		Map<String, Object> contractDef =  m_template.queryForMap("select contract_version_id, contract_body " +
				" from "+TABLE_CONTRACT_VER_DIM+" where id = ?", id);
		
		flushPubDefIdCache((String)contractDef.get("contract_version_id"));
		return m_contractFactory.loadContractsFromXmlText(contractDef.get("contract_body").toString()).get(0);
	}
	
	/*
	 * This method closes the previous version of the same contract by setting its validity end date
	 * to one minute before the new version's validity start date (or before now if there is none).
	 */
	@Override
	public void saveContractVersion(ContractVersion contractVersion) {

		int maxVersionSequence;
		try {
			// nvl turns "no rows for this contract" into -1, the same value the catch block sets.
			maxVersionSequence = m_template.queryForInt(
					"select nvl(max(version_sequence),-1) max_ver from "+TABLE_CONTRACT_VER_DIM+ " where contract_id = ?"
					, contractVersion.getContractId());
		} catch (EmptyResultDataAccessException dae) {
			LogFactory.getLog(JdbcContractDao.class).debug("Could not find existing contract version, adding a new one");
			maxVersionSequence = -1;
		}

		// Example: with the newest sequence at 3 and a start date of 10:00, row 3 gets valid_to
		// 09:59 and the new row gets sequence 4.
		if (maxVersionSequence != -1) {
			Date newValidityEndDate;
			if (contractVersion.getValidityStartDate() != null) {
				newValidityEndDate = new Date(contractVersion.getValidityStartDate().getTime() - DateUtils.MILLIS_PER_MINUTE);
			} else {
				newValidityEndDate = new Date(new Date().getTime() - DateUtils.MILLIS_PER_MINUTE);
			}
			int affectedRows = m_template.update(
					"update "+TABLE_CONTRACT_VER_DIM+" set valid_to = ? where contract_id = ? and version_sequence = ?"
					, newValidityEndDate, contractVersion.getContractId(), maxVersionSequence);
			if (affectedRows > 1) {
				throw new IllegalStateException("Error, multiple rows match the same contract ID ('"+contractVersion.getContractId()+"') and version sequence");
			}

		} else {
			// A first version of a contract therefore gets sequence 1.
			maxVersionSequence = 0;
		}
		
		MapSqlParameterSource contractRow = new MapSqlParameterSource();
		
		contractRow.addValue("contract_id", contractVersion.getContractId());
		// Both contract_id and contract_version_id take the same value from getContractId.
		contractRow.addValue("contract_version_id", contractVersion.getContractId());
		contractRow.addValue("version_sequence", maxVersionSequence + 1);
		contractRow.addValue("created_date", new Date());
		contractRow.addValue("modified_date", new Date());
		// valid_from is the time of insertion, not the version's validity start date.
		contractRow.addValue("valid_from", new Date());
		contractRow.addValue("valid_to", contractVersion.getValidityEndDate());
		if (contractVersion.getOwner() != null) {
			contractRow.addValue("owner", contractVersion.getOwner().getCCID());
		} else {
			contractRow.addValue("owner", "default.owner@contracts.example");
		}
		// The XML text is written as a CLOB through the LOB handler.
		contractRow.addValue("contract_body", new SqlLobValue(contractVersion.getXmlRepresentation(), m_lobHandler), Types.CLOB);
		
		Number contractRowId = m_insertContract.executeAndReturnKey(contractRow);
		
		List<SqlParameterSource> pubDefsBatch = new ArrayList<SqlParameterSource>();
		
		
		List<PublicationDefinition> pubDefs = contractVersion.getPublicationDefinitions();
		if (pubDefs != null) {
			for (PublicationDefinition publicationDefinition:pubDefs) {
				MapSqlParameterSource pubDefRow = new MapSqlParameterSource();
				pubDefRow.addValue("contract_row_id", contractRowId.intValue());
				pubDefRow.addValue("publication_name", publicationDefinition.getName());
				pubDefsBatch.add(pubDefRow);
			}
			// Every publication row must exist before the tree walk, which looks each one up by
			// contract row id and name.
			m_insertPubDef.executeBatch(pubDefsBatch.toArray(new SqlParameterSource[0]));
		}

		// Identity keys are needed because leaf nodes are empty maps, and equal empty HashMaps
		// would otherwise collide as one key.
		Map<Map, PublicationDefinition> pubDefTreeNodeToPubDef = new IdentityHashMap<Map, PublicationDefinition>();
		
		Map publicationTreeRoot =new HashMap();
		
		if (pubDefs != null) {
			for (PublicationDefinition publicationDefinition:pubDefs) {
				// Splits on '/', '.' and ':', so "a/b.c" becomes [a, b, c]; names sharing a prefix
				// share the nodes of that prefix.
				String[] levels = publicationDefinition.getName().split("[/\\.\\:]" );
				
				Map parent = publicationTreeRoot;
				Map treeNode = null;
				
				for (int level=0; level<levels.length; level++) {
					treeNode = (Map) parent.get(levels[level]);
					if (treeNode == null) {
						parent.put(levels[level], new HashMap());
						treeNode = (Map) parent.get(levels[level]);
					}
					parent = treeNode;
				}
				// treeNode is the map of the last segment, so the definition is tied to its leaf
				// (or to an inner node if another name extends it).
				pubDefTreeNodeToPubDef.put(treeNode, publicationDefinition);
			}
		}
		
		
		// The walk starts from the in-memory root with parent id -1, so top-level segments are
		// looked up and stored under parent_id -1 in tree "DIP".
		insertRecursiveTreeNodes(-1, "DIP", publicationTreeRoot, pubDefTreeNodeToPubDef, contractRowId.intValue());
	}
	
	/**
	 * We assume there is no cycle in publication tree
	 */
	private void insertRecursiveTreeNodes(Integer parentNodeId, String treeName, Map treeNode, Map<Map, PublicationDefinition> pubDefTreeNodeToPubDef, int contractRowId) {
        // parentNodeId here is the id of the node that treeNode itself stands for, since the
        // caller passes the id it just found or created together with that node's child map.
        if (pubDefTreeNodeToPubDef.containsKey(treeNode)) {
                PublicationDefinition pubDef = pubDefTreeNodeToPubDef.get(treeNode);
                // Finds the publication row inserted earlier in saveContractVersion for this
                // contract row and name.
                int pubDefId = m_template.queryForInt("select id from "+TABLE_PUB_DEF+" where contract_row_id = ? and publication_name = ?", contractRowId, pubDef.getName());
                m_template.update("update "+TABLE_PUB_DEF+" set pub_def_tree_id = ? where id = ?", parentNodeId, pubDefId);

        }
        //Now recursively store the entire generic tree
        Iterator iterator = treeNode.keySet().iterator();
        while( iterator.hasNext() ) {
                String pubNodeName = (String)iterator.next();
                //try to find tree node
                String query = "select id from "+TABLE_PUB_DEF_TREE+" where tree_name = :1 and node_name = :2";
                Integer nodeId;
                try {
                        // Existing nodes are reused, so several contracts share one tree; a node
                        // is matched by tree, name and parent.
                        if (parentNodeId != null) {
                                nodeId = m_template.queryForInt(query+" and parent_id = :3", treeName, pubNodeName , parentNodeId);
                        } else {
                                nodeId = m_template.queryForInt(query+" and parent_id is null", treeName, pubNodeName);
                        }
                } catch (EmptyResultDataAccessException e) {
                        nodeId = null;
                }

                if (nodeId == null) {
                        //node does not exists yet, let's create it

                        MapSqlParameterSource pubDefTreeNodeRow = new MapSqlParameterSource();
                        pubDefTreeNodeRow.addValue("parent_id", parentNodeId);
                        pubDefTreeNodeRow.addValue("node_name", pubNodeName);
                        pubDefTreeNodeRow.addValue("tree_name", treeName);
                        // A new node keeps the same parent id, name and tree used in the lookup,
                        // so later saves find it.
                        nodeId = m_insertPubDefTreeNode.executeAndReturnKey(pubDefTreeNodeRow).intValue();
                }
                // Recurses into the child map with this node's id; the walk ends at leaves, whose
                // maps have no keys.
                insertRecursiveTreeNodes(nodeId, treeName, (Map)treeNode.get(pubNodeName), pubDefTreeNodeToPubDef, contractRowId);
        }

}

	@Override
	public Integer getPublicationDefId(String contractVerId, String publicationName) {
		String key = contractVerId + KEY_SEPARATOR + publicationName;
		// A hit returns without touching the database.
		if (m_publicationDefinitionCache.containsKey(key)) {
			return m_publicationDefinitionCache.get(key);
		}
		
		// Only a contract version valid at the database's current time counts, so a closed
		// version's publications are not found.
		Integer publicationDefId = m_template.queryForInt(
				"select p.id from "+TABLE_PUB_DEF+" p, "+TABLE_CONTRACT_VER_DIM+" c" +
				" where p.contract_row_id = c.id " +
				" and c.contract_version_id = ? and p.publication_name = ?" +
				" and sysdate between c.valid_from and nvl(c.valid_to, to_date('31124729','DDMMYYYY'))"
				, contractVerId, publicationName);
		m_publicationDefinitionCache.put(key, publicationDefId);
		return publicationDefId;
	}
	
	public void flushPubDefIdCache(String contractVerId) {
		Iterator<String> keys = m_publicationDefinitionCache.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			// The separator in the prefix keeps "C1" from also removing the keys of "C10".
			if (key.startsWith(contractVerId + KEY_SEPARATOR)) {
				keys.remove();
			}
		}
	}
	
}
