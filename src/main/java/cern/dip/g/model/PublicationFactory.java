package cern.dip.g.model;

/**
  * Factory used for creating and removing publications.
  * 
  * @param <P> the <code>Publication</code> implementation class
  * @param <D> the <code>PublicationDefinition</code> implementation class
  */
public interface PublicationFactory <P extends Publication, D extends PublicationDefinition>{

	/**
	 * Creates a publication bound to the given publication definition.<br><br>
	 * 
	 * @param publicationDefinition a publication definition 
	 * @return a publication bound to the passed publication definition
	 */
	public P createPublication(D publicationDefinition);		
    
    /**
     * @param publication the publication instance to remove
     * @return true if the removal of the Publication
     * was successful 
     */
    public boolean removePublication(P publication);
}
