package cern.dip.g.model;

/**
  * Factory for <code>Subscription</code>s 
  * 
  * @param <S> the <code>Subscription</code>
  * @param <D> the <code>PublicationDefinition</code> implementation class
  */
public interface SubscriptionFactory<S extends Subscription, D extends PublicationDefinition>{

	
	/**
	 * Creates a <code>Subscription</code> for the given definition.
	 * 
	 * <br><br>	
	 * @param publicationDefinition the <code>PublicationDefinition</code> 
	 * that will be referred by the new <code>Subscription</code> 
	 * @return the <code>Subscription</code> created
	 */
	public S createSubscription(D publicationDefinition);		
    
    /**
     * Removes the <code>Subscription</code> passed
     * 
     * @param subscription instance of <code>Subscription</code> to be deleted
     * @return true if properly removed, otherwise false
     */
    public boolean removeSubscription(S subscription);   
    
}
