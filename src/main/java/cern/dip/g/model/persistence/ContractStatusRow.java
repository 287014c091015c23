/*
 * Mutable holder for one contract's id, current violation count and status string, filled by row
 * mappers or built directly.
 */
package cern.dip.g.model.persistence;

public class ContractStatusRow {
	String m_contractId;
	
	Integer m_currentViolationsCount;
	
	/**
	 * Keeps "green" only when built with the no-argument constructor and setStatus is never
	 * called. DeprecatedJdbcContractStatusDao writes "red" for contracts with violations and
	 * "green" with count 0 for the rest.
	 */
	String m_status = "green";
	
	public ContractStatusRow() {}
	
	public ContractStatusRow(String contractId, Integer currentViolationsCount, String status) {
		this.m_contractId = contractId;
		this.m_currentViolationsCount = currentViolationsCount;
		this.m_status = status;
	}
	
	public void setContractId(String contractId) {
		this.m_contractId = contractId;
	}
	public void setCurrentViolationsCount(Integer currentViolationsCount) {
		this.m_currentViolationsCount = currentViolationsCount;
	}
	public void setStatus(String status) {
		this.m_status = status;
	}

	public String getContractId() {
		return m_contractId;
	}

	public Integer getCurrentViolationsCount() {
		return m_currentViolationsCount;
	}

	public String getStatus() {
		return m_status;
	}
	
}
