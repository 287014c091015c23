package cern.dip.g.model;

/**
 * Class describing a field of a <code>PublicationDefinition</code>.
 * 
 */
public interface PublicationField{
	/**
	 * @return the field name
	 */
	public String getName();

	/**
	 * @return the field unit
	 */
	public String getUnit();
}
