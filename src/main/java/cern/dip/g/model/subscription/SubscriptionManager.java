package cern.dip.g.model.subscription;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;

import java.util.List;

/**
 * Manager handling subscriptions on behalf of clients and notifying them of subscription events.
 */

public interface SubscriptionManager {

    /**
     * Adds listener to subscription events associated to subscription of passed publication definitions.
     * @param listener SubscriptionEventListener
     * @param pubDefinitions List of PublicationDefinition.
     */
    void addSubscriptionEventListener(SubscriptionEventListener listener, List<PublicationDefinition> pubDefinitions);

    /**
     * Removes all subscription associations for a given listener.
     * @param listener
     */
    void removeSubscriptionEventListener(SubscriptionEventListener listener);

    /**
     * Returns subscription associated to PublicationDefinition which has been previously subscribed for.
     *
     * @param publicationDefinition
     * @return null or subscription.
     */
    Subscription getSubscriptionForPublicationDefinition(PublicationDefinition publicationDefinition);
}
