/*
 * Reads active contracts with their status, archives older values and reports the last agent
 * activity.
 */
package cern.dip.g.model.persistence;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ContractStatusDao {
	List<Map<String, Object>> getActiveContractsAndStatus();
	void archiveOlderValues();
	Date queryLastAgentActivityDate();
}
