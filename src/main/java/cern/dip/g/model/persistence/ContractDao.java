/*
 * Loads and saves contract versions, lists active ones, and resolves publication definition ids by
 * publication and agent name.
 */
package cern.dip.g.model.persistence;

import cern.dip.g.model.contract.ContractVersion;

import java.util.List;

public interface ContractDao {
	ContractVersion getContractVersionById(String contractId, Integer version);
	List<ContractVersion> getCurrentlyActiveContracts();
	void saveContractVersion(ContractVersion contractVersion);
	Integer getPublicationDefId(String publicationName, String agentName);
	ContractVersion getContractByPrimaryKey(int primaryKey);
}
