package cern.dip.g.model.subscription;

/**
 * Interface for subscription events recipients. Implemented by client.
 */

public interface SubscriptionEventListener<T extends SubscriptionEvent> {

    /**
     * Receives each event of every subscription the listener was added for.
     */
    void onSubscriptionEvent(T subscriptionEvent);

}
