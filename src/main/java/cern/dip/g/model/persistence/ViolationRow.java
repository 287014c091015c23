/*
 * Read-only view of one stored violation, its constraint, message, payload, time and contract.
 */
package cern.dip.g.model.persistence;

public interface ViolationRow {
	public Long getId();
	public String getPublicationName();
	public String getConstraintName();
	public String getConstraintType();
	public String getViolationMessage();
	public Object[] getViolationPayload();
	public Long getTimestamp();
	public String getContractId();
}
