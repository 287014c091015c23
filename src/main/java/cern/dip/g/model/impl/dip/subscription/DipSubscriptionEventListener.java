/*
 * Subscription event listener narrowed to DipSubscriptionEvent; it adds no methods.
 */
package cern.dip.g.model.impl.dip.subscription;

import cern.dip.g.model.subscription.SubscriptionEventListener;

public interface DipSubscriptionEventListener extends SubscriptionEventListener<DipSubscriptionEvent>
{
}
