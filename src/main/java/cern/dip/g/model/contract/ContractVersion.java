package cern.dip.g.model.contract;

import cern.dip.g.model.Person;
import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.constraints.Constraint;

import java.util.Date;
import java.util.List;

/**
 * A contract version is a concrete version of a contract that is bound to client
 * and supplier and is effectively the interface contract between two services.
 * It encapsulates a list of {@link PublicationDefinition}s
 * for which specific {@link Constraint}s (monitoring rules) have been setup.
 * 
 */
public interface ContractVersion {

	/**
	 * Returns the id.
	 * 
	 * @return the id
	 */
	public Integer getId();

	/**
	 * Start of validity of this version.
	 */
	public Date getValidityStartDate();

	public Date getValidityEndDate();

	/**
	 * Distinguishes versions of the same contract.
	 */
	public Integer getVersionSequenceNumber();

	/**
	 * Defines which subscriptions the session listens to; events for definitions outside this list
	 * are rejected during constraint lookup.
	 */
	public List<PublicationDefinition> getPublicationDefinitions();

	public List<Constraint> getConstraints();

	public Person getOwner();

	/**
	 * Used in error messages when a publication is not part of the contract.
	 */
	public String getContractId();

	public List<Person> getResponsiblePersons();

	public String getXmlRepresentation();

}
