/*
 * Shares one subscription per publication definition among many listeners and fans its events out
 * to them. When a listener is added, each definition is looked up in a two-way
 * definition/subscription map, and the factory is asked for a subscription only when none exists
 * yet; the manager then registers itself on that subscription. Two multimaps record the links from
 * listener to subscriptions and from subscription to listeners. Incoming events are forwarded
 * through the subscription-to-listeners map. When a listener is removed, any subscription left
 * with no listeners is released through the factory.
 */
package cern.dip.g.model.subscription;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.SubscriptionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

public class InMemorySubscriptionManager implements SubscriptionManager, SubscriptionEventListener {

    SubscriptionFactory<Subscription, PublicationDefinition> m_subscriptionFactory;

    /**
     * Mirror of m_listenerToSubscriptions, and both must change together: removal finds a
     * listener's subscriptions in one map and then drops the listener from each in this one.
     */
    MultiHashMap m_subscriptionToListeners = new MultiHashMap();
    MultiHashMap m_listenerToSubscriptions = new MultiHashMap();
    /**
     * Maps each definition to its live subscription; the reverse side lets removeValue drop an
     * entry when only the subscription is known.
     */
    BidiMap m_definitionToSubscription = new DualHashBidiMap();


    public InMemorySubscriptionManager(SubscriptionFactory<Subscription, PublicationDefinition> subscriptionFactory) {
        m_subscriptionFactory = subscriptionFactory;
    }

    @Override
    public void addSubscriptionEventListener(SubscriptionEventListener listener, List<PublicationDefinition> pubDefinitions) {

        List<Subscription> subscriptions = new ArrayList<>();

        for (PublicationDefinition publicationDefinition: pubDefinitions){

            // -- reuse existing subscription or create a new one
            if (m_definitionToSubscription.containsKey(publicationDefinition)) {
                subscriptions.add((Subscription) m_definitionToSubscription.get(publicationDefinition));
            } else {
                // Reached only for a definition with no entry, so the factory is asked at most
                // once per definition while that entry exists.
                Subscription newSubscription = m_subscriptionFactory.createSubscription(publicationDefinition);

                m_definitionToSubscription.put(publicationDefinition, newSubscription);

                subscriptions.add(newSubscription);
                // The manager listens on the subscription itself, so that subscription's events
                // reach onSubscriptionEvent and are fanned out from there.
                newSubscription.addSubscriptionEventListener(this);
            }
        }

        m_listenerToSubscriptions.putAll(listener, subscriptions);
        for (Subscription sub: subscriptions){
            m_subscriptionToListeners.put(sub, listener);
        }

    }

    @Override
    public void removeSubscriptionEventListener(SubscriptionEventListener listener) {
        if (m_listenerToSubscriptions.containsKey(listener)){
            Collection<Subscription> subs = (Collection<Subscription>) m_listenerToSubscriptions.remove(listener);

            for (Subscription sub: subs){
                // Drops this one listener from the subscription's list; a null lookup afterwards
                // means no listener is left.
                m_subscriptionToListeners.remove(sub, listener);

                if (m_subscriptionToListeners.get(sub) == null){
                    // if no listener is associated to the subscription anymore
                    // then subscription is not needed
                    sub.removeSubscriptionEventListener(this);
                    m_subscriptionFactory.removeSubscription(sub);
                    // Removing the entry makes a later add for the same definition create a fresh
                    // subscription through the factory.
                    m_definitionToSubscription.removeValue(sub);
                }
            }
        }
    }

    @Override
    public void onSubscriptionEvent(SubscriptionEvent subscriptionEvent) {

        // -- propagate to all listeners of the subscription
        for (SubscriptionEventListener sel: (Collection<SubscriptionEventListener>) m_subscriptionToListeners.get(subscriptionEvent.getSubscription())){

            sel.onSubscriptionEvent(subscriptionEvent);
        }
    }

    @Override
    public Subscription getSubscriptionForPublicationDefinition(PublicationDefinition publicationDefinition){
        // Returns null when no listener currently holds a subscription for this definition.
        return (Subscription) m_definitionToSubscription.get(publicationDefinition);
    }
}
