package cern.dip.g.model;

/**
 * Class encapsulating fields that describe a real life person.
 * Besides the classical firstname/lastname and email, a CCID
 * is used to identify this person.
 *
 */
public interface Person {
	
	/**
	 * @return first name
	 */
	public String getFirstName();
	
	/** 
	 * @return last name
	 */
	public String getLastName();
	
	/**
	 * @return email
	 */
	public String getEmail();
	/**
	 * @return the CCID, a string used to identify this person
	 */
	public String getCCID();
}
