/*
 * Holds one version of a contract as a mutable bean: identifiers, a validity window, an owner and
 * responsible persons, lists of constraints and publication definitions, and an XML text form.
 * Each getter returns the stored reference itself and each setter replaces it, so lists handed out
 * or passed in are shared with the caller and not copied.
 */
package cern.dip.g.model.impl.dip;

import cern.dip.g.model.Person;
import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.constraints.Constraint;
import cern.dip.g.model.contract.ContractVersion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This can hold the contents of an xml representation of the contract
 * 
 */
public class DipContractVersion implements ContractVersion {

	/**
	 * Starts as an empty list, so getConstraints returns a non-null list until setConstraints
	 * replaces it, possibly with null.
	 */
	ArrayList<Constraint> m_constraints = new ArrayList<Constraint>();
	String m_contractId;
	/**
	 * This and the other fields without initialisers stay null until their setters are called.
	 */
	Integer m_id;
	Date m_validityStartDate;
	Date m_validityEndDate;
	Person m_owner;
	List<Person> m_responsiblePersons;
	String m_xmlRepresentation;
	Integer m_versionSequenceNumber;

	public DipContractVersion() {
	}

	@Override
	public Integer getId() {
		return m_id;
	}

	public void setId(Integer id) {
		this.m_id = id;
	}

	@Override
	public Integer getVersionSequenceNumber() {
		return m_versionSequenceNumber;
	}

	public void setVersionSequenceNumber(Integer versionSequenceNumber) {
		this.m_versionSequenceNumber = versionSequenceNumber;
	}

	@Override
	public String getContractId() {
		return m_contractId;
	}

	public void setContractId(String contractId) {
		this.m_contractId = contractId;
	}

	@Override
	public Date getValidityStartDate() {
		return m_validityStartDate;
	}

	public void setValidityStartDate(Date validityStartDate) {
		this.m_validityStartDate = validityStartDate;
	}

	@Override
	public Date getValidityEndDate() {
		return m_validityEndDate;
	}

	public void setValidityEndDate(Date validityEndDate) {
		this.m_validityEndDate = validityEndDate;
	}

	@Override
	public Person getOwner() {
		return m_owner;
	}

	public void setOwner(Person owner) {
		this.m_owner = owner;
	}

	@Override
	public List<Person> getResponsiblePersons() {
		return m_responsiblePersons;
	}

	public void setResponsiblePersons(List<Person> responsiblePersons) {
		m_responsiblePersons = responsiblePersons;
	}

	/**
	 * Writes the same field as setPublications, so either setter replaces the
	 * publication-definition list that getPublicationDefinitions returns.
	 */
	public void setPublicationDefinitions(ArrayList<PublicationDefinition> publicationDefinitions) {
		this.m_publicationDefinitions = publicationDefinitions;
	}

	@Override
	public ArrayList<Constraint> getConstraints() {
		return m_constraints;
	}

	public void setConstraints(ArrayList<Constraint> constraints) {
		this.m_constraints = constraints;
	}

	/**
	 * Declared below the methods but still set to an empty list by the field initialisers before
	 * the constructor body runs.
	 */
	ArrayList<PublicationDefinition> m_publicationDefinitions = new ArrayList<PublicationDefinition>();

	@Override
	public ArrayList<PublicationDefinition> getPublicationDefinitions() {
		return m_publicationDefinitions;
	}

	public void setPublications(ArrayList<PublicationDefinition> publicationDefinitions) {
		m_publicationDefinitions = publicationDefinitions;
	}

	@Override
	public String getXmlRepresentation() {
		return m_xmlRepresentation;
	}

	public void setXmlRepresentation(String xmlRepresentation) {
		this.m_xmlRepresentation = xmlRepresentation;
	}

}
