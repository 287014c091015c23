package cern.dip.g.model;

import cern.dip.g.model.subscription.SubscriptionEventListener;

/**
 * Subscription for a <code>Publication</code> 
 * and its related stream of events
 * 
 * @param <T> type of the <code>SubscriptionEventListener</code> interested
 * in this subscription
 * 
 *
 * @see Publication
 */
public interface Subscription<T extends SubscriptionEventListener>{
    
    /**
     * @param publicationDefinition the <code>PublicationDefinition</code> 
     * corresponding to the host <code>Publication</code> of this
     * <code>Subscription</code>
     * 
     */
    public void setPublicationDefinition(PublicationDefinition publicationDefinition);
    
    /**
     * 
     * @return the <code>PublicationDefinition</code>
     * to which this <code>Subscription</code> holds a reference
     * 
     */
    public PublicationDefinition getPublicationDefinition();
   
    /**
     * Adds a listener
     * 
     * @param listener the listener interested in this subscription's events
     */
    public void addSubscriptionEventListener(T listener);
    
    /**
     * Removes a listener
     * 
     * @param listener a <code>SubscriptionEventListener</code> to be removed
     */
    public void removeSubscriptionEventListener(T listener);  
   
}
