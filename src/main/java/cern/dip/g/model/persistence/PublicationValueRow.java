/*
 * Read-only view of one logged value: publication, contract version, value map, timestamp, status,
 * agent, violation figures and owning tree node.
 */
package cern.dip.g.model.persistence;

import cern.dip.g.model.subscription.SubscriptionStatusEnum;

import java.util.Map;

public interface PublicationValueRow {
	public String getPublicationName();
	
	public String getContractVersionId();

	public Map<String, Object> getValues();

	public Long getTimestamp();

	public SubscriptionStatusEnum getSubscriptionStatus();

	public String getAgentName();

	public Integer getViolationsCount();
	
	public Long getLastViolationDate();

	public String getTreeNodeName();

	public Long getTreeNodeId();
}
