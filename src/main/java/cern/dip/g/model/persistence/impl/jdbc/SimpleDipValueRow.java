/*
 * Mutable PublicationValueRow that carries one publication tree node with its latest value and
 * violation figures. JdbcPublicationValueDao's row mapper fills it through the thirteen-argument
 * constructor, and logValues reads the contract version id, name, timestamp, status, agent name
 * and value map back out of the rows it is given. Setters allow building or changing a row field
 * by field; nothing is validated.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.persistence.PublicationValueRow;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

import java.util.Map;

public class SimpleDipValueRow implements PublicationValueRow {

	private String m_contractVersionId;

	private Integer m_id;

	private String m_publicationName;

	private SubscriptionStatusEnum m_subscriptionStatus;

	/**
	 * Epoch milliseconds of the value's update time; logValues needs it non-null.
	 */
	private Long m_timestamp;

	private String m_agentName;

	/**
	 * Epoch milliseconds of the newest counted violation, null when the node had none in the
	 * window.
	 */
	private Long m_lastViolationDate;

	private String m_treeNodeName;

	/**
	 * The constructor takes a primitive long, so a row built through it never has a null tree node
	 * id.
	 */
	private Long m_treeNodeId;

	private Boolean m_hasChildren;

	/**
	 * Filled from the query's violation_count, which is 0 rather than null when no violation
	 * matched.
	 */
	private Integer m_violationsCount;

	/**
	 * The DAO's row mapper always passes 0 here.
	 */
	private Integer m_publicationsCount;

	/**
	 * Null when the stored value was NULL; after a failed deserialization it holds one entry keyed
	 * Unmarshalling Exception.
	 */
	private Map<String, Object> m_values;

	public void setContractVersionId(String contractVersionId) {
		this.m_contractVersionId = contractVersionId;
	}

	public void setId(Integer id) {
		this.m_id = id;
	}

	public void setValues(Map<String, Object> values) {
		this.m_values = values;
	}

	public void setPublicationName(String publicationName) {
		this.m_publicationName = publicationName;
	}

	public void setSubscriptionStatus(SubscriptionStatusEnum subscriptionStatus) {
		this.m_subscriptionStatus = subscriptionStatus;
	}

	public void setTimestamp(Long timestamp) {
		this.m_timestamp = timestamp;
	}

	public void setLastViolationDate(Long lastViolationDate) {
		this.m_lastViolationDate = lastViolationDate;
	}

	public void setTreeNodeName(String treeNodeName) {
		this.m_treeNodeName = treeNodeName;
	}

	public void setTreeNodeId(Long treeNodeId) {
		this.m_treeNodeId = treeNodeId;
	}

	public void setHasChildren(Boolean hasChildren) {
		this.m_hasChildren = hasChildren;
	}

	public void setPublicationsCount(Integer publicationsCount) {
		this.m_publicationsCount = publicationsCount;
	}

	@Override
	public Long getLastViolationDate() {
		return m_lastViolationDate;
	}

	public Boolean getHasChildren() {
		return m_hasChildren;
	}

	@Override
	public String getTreeNodeName() {
		return m_treeNodeName;
	}

	@Override
	public Long getTreeNodeId() {
		return m_treeNodeId;
	}

	@Override
	public Integer getViolationsCount() {
		return m_violationsCount;
	}

	public void setViolationsCount(Integer violationsCount) {
		this.m_violationsCount = violationsCount;
	}

	/**
	 * The contractId argument is stored as the contract version id; arguments are kept as given,
	 * without copying the map.
	 */
	public SimpleDipValueRow(Integer id, String agentName, String contractId, String publicationName,
			SubscriptionStatusEnum subscriptionStatus, Long timestamp, Map<String, Object> values, Integer violationsCount,
			Integer publicationsCount, Long lastViolationDate, long treeNodeId, String treeNodeName, Boolean hasChildren) {
		super();
		this.m_id = id;
		this.m_agentName = agentName;
		this.m_contractVersionId = contractId;
		this.m_values = values;
		this.m_publicationName = publicationName;
		this.m_subscriptionStatus = subscriptionStatus;
		this.m_timestamp = timestamp;
		this.m_violationsCount = violationsCount;
		this.m_publicationsCount = publicationsCount;
		this.m_lastViolationDate = lastViolationDate;
		this.m_treeNodeName = treeNodeName;
		this.m_treeNodeId = treeNodeId;
		this.m_hasChildren = hasChildren;
	}

	/**
	 * Leaves every field null, for filling through the setters.
	 */
	public SimpleDipValueRow() {
	}

	public Integer getId() {
		return m_id;
	}

	@Override
	public String getContractVersionId() {
		return m_contractVersionId;
	}

	@Override
	public String getPublicationName() {
		return m_publicationName;
	}

	@Override
	public SubscriptionStatusEnum getSubscriptionStatus() {
		return m_subscriptionStatus;
	}

	@Override
	public Long getTimestamp() {
		return m_timestamp;
	}

	@Override
	public Map<String, Object> getValues() {
		return m_values;
	}

	@Override
	public String getAgentName() {
		return m_agentName;
	}

	public void setAgentName(String agentName) {
		this.m_agentName = agentName;
	}

	public Integer getPublicationsCount() {
		return m_publicationsCount;
	}
}
