/*
 * Mutable holder implementing ViolationRow, with no logic: each getter returns what the matching
 * setter stored, or null if it was never set. The fields are package-private, so classes in this
 * package can also assign them directly.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.persistence.ViolationRow;

public class JdbcViolationRow implements ViolationRow {

	Long m_id;
	String m_publicationName;
	String m_constraintName;
	String m_constraintType;
	String m_violationMessage;
	/**
	 * The getter hands out this same array, so changes made through it are seen by every holder of
	 * the row.
	 */
	Object[] m_violationPayload;
	/**
	 * Kept as a Long, so it stays null until set, and unboxing it to long then throws.
	 */
	Long m_timestamp;
	String m_contractId;

	@Override
	public Long getId() {
		return m_id;
	}

	public void setId(Long id) {
		this.m_id = id;
	}

	@Override
	public String getPublicationName() {
		return m_publicationName;
	}

	public void setPublicationName(String publicationName) {
		this.m_publicationName = publicationName;
	}

	@Override
	public String getConstraintName() {
		return m_constraintName;
	}

	public void setConstraintName(String constraintName) {
		this.m_constraintName = constraintName;
	}

	@Override
	public String getConstraintType() {
		return m_constraintType;
	}

	public void setConstraintType(String constraintType) {
		this.m_constraintType = constraintType;
	}

	@Override
	public String getViolationMessage() {
		return m_violationMessage;
	}

	public void setViolationMessage(String violationMessage) {
		this.m_violationMessage = violationMessage;
	}

	@Override
	public Object[] getViolationPayload() {
		return m_violationPayload;
	}

	public void setViolationPayload(Object[] violationPayload) {
		this.m_violationPayload = violationPayload;
	}

	@Override
	public Long getTimestamp() {
		return m_timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.m_timestamp = timestamp;
	}

	@Override
	public String getContractId() {
		return m_contractId;
	}

	public void setContractId(String contractId) {
		this.m_contractId = contractId;
	}

}
