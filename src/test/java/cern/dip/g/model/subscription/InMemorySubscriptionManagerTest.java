/*
 * Checks that adding a listener and then removing it, done twice, creates a fresh subscription
 * each time. Each of those subscriptions must be handed back to the factory exactly once.
 */
package cern.dip.g.model.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.SubscriptionFactory;
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition;
import cern.dip.g.model.impl.dip.subscription.DipGSubscription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class InMemorySubscriptionManagerTest {

	@Test
	public void aListenerAddedAgainHasItsSubscriptionRemovedOnce() {
		final List<Subscription> removed = new ArrayList<Subscription>();
		// The factory records each subscription it is asked to remove; ArrayList.add always
		// returns true, so removal reports success.
		InMemorySubscriptionManager manager = new InMemorySubscriptionManager(new SubscriptionFactory<Subscription, PublicationDefinition>() {
			public Subscription createSubscription(PublicationDefinition definition) {
				return new DipGSubscription((DipPublicationDefinition) definition);
			}

			public boolean removeSubscription(Subscription subscription) {
				return removed.add(subscription);
			}
		});
		SubscriptionEventListener listener = new SubscriptionEventListener() {
			public void onSubscriptionEvent(SubscriptionEvent event) {
			}
		};
		DipPublicationDefinition definition = new DipPublicationDefinition();
		definition.setName("a/signal");
		List<PublicationDefinition> definitions = Arrays.<PublicationDefinition> asList(definition);
		for (int i = 0; i < 2; i++) {
			manager.addSubscriptionEventListener(listener, definitions);
			manager.removeSubscriptionEventListener(listener);
		}
		// Two cycles give two removals of distinct objects, so the second add did not reuse the
		// first subscription.
		assertEquals(2, removed.size());
		assertNotSame(removed.get(0), removed.get(1));
	}
}
