/*
 * Exercises publishing and subscribing end to end with a publication factory and a subscription
 * factory that all tests share. Each test uses its own topic, so tests do not see each other's
 * values. A listener queues the events of one subscription, and the test thread takes them in
 * order, asserting each type and then the payload or quality. Other tests cover a late subscriber
 * to typed sends, the browser's view of tags, and the refusal of duplicate or destroyed
 * publications.
 */
package cern.dip.g.model.impl.dip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.dip.Dip;
import cern.dip.DipBrowser;
import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.DipFactory;
import cern.dip.DipPublication;
import cern.dip.DipTimestamp;
import cern.dip.g.model.impl.dip.publication.DipGPublication;
import cern.dip.g.model.impl.dip.publication.DipGPublicationFactory;
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition;
import cern.dip.g.model.impl.dip.subscription.DipGSubscription;
import cern.dip.g.model.impl.dip.subscription.DipGSubscriptionFactory;
import cern.dip.g.model.impl.dip.subscription.DipSubscriptionEvent;
import cern.dip.g.model.subscription.SubscriptionEventListener;
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DipPublishSubscribeTest {

	static DipGPublicationFactory publications = new DipGPublicationFactory();

	static DipGSubscriptionFactory subscriptions = new DipGSubscriptionFactory();

	static DipPublicationDefinition definition(String name) {
		DipPublicationDefinition definition = new DipPublicationDefinition();
		definition.setName(name);
		return definition;
	}

	/** The events of one subscription, in the order they came. */
	static class Events implements SubscriptionEventListener<DipSubscriptionEvent> {
		/**
		 * A blocking queue lets the delivering thread add events while the test thread waits for
		 * them.
		 */
		BlockingQueue<DipSubscriptionEvent> m_events = new LinkedBlockingQueue<DipSubscriptionEvent>();

		Events(DipGSubscription subscription) {
			subscription.addSubscriptionEventListener(this);
		}

		public void onSubscriptionEvent(DipSubscriptionEvent event) {
			m_events.add(event);
		}

		/**
		 * Waits up to five seconds for the next event and fails if none comes or if it has another
		 * type. Events are consumed in arrival order, so skipping one needs an explicit call.
		 */
		DipSubscriptionEvent next(SubscriptionEventTypeEnum type) throws InterruptedException {
			DipSubscriptionEvent event = m_events.poll(5, TimeUnit.SECONDS);
			assertNotNull("no " + type + " event", event);
			assertEquals(type, event.getEventType());
			return event;
		}
	}

	@Test
	public void subscribersSeeConnectionDataQualityAndDisconnection() throws Exception {
		// The subscription exists before the publication, and ACTIVATED is awaited only after the
		// publication is created.
		DipGSubscription subscription = subscriptions.createSubscription(definition("test/pubsub"));
		Events events = new Events(subscription);
		DipGPublication publication = publications.createPublication(definition("test/pubsub"));
		events.next(SubscriptionEventTypeEnum.ACTIVATED);

		DipData data = publications.createDipData();
		data.insert("current", 12.5f);
		// Long.MAX_VALUE checks that the full 64-bit range survives the round trip.
		data.insert("channels", new long[] { 1L, 2L, Long.MAX_VALUE });
		publication.updateOnServer(data);
		DipData received = events.next(SubscriptionEventTypeEnum.DATA_UPDATED).getPayload();
		assertEquals(12.5f, received.extractFloat("current"), 0);
		assertArrayEquals(new long[] { 1L, 2L, Long.MAX_VALUE }, received.extractLongArray("channels"));

		// Setting bad quality and then updating yields two DATA_UPDATED events, the first still
		// GOOD and the second BAD, and the test asserts that order.
		publication.setQualityBad("sensor lost");
		publication.updateOnServer(data);
		assertEquals(SubscriptionStatusEnum.GOOD, events.next(SubscriptionEventTypeEnum.DATA_UPDATED).getQuality());
		assertEquals(SubscriptionStatusEnum.BAD, events.next(SubscriptionEventTypeEnum.DATA_UPDATED).getQuality());

		publication.setQualityUncertain("calibrating");
		publication.updateOnServer(data);
		// The first of the two events after the quality change is consumed without checking its
		// quality.
		events.next(SubscriptionEventTypeEnum.DATA_UPDATED);
		assertEquals(SubscriptionStatusEnum.UNCERTAIN, events.next(SubscriptionEventTypeEnum.DATA_UPDATED).getQuality());

		// A requested update re-delivers the current value, which keeps the UNCERTAIN quality.
		subscription.getDipSubscription().requestUpdate();
		assertEquals(SubscriptionStatusEnum.UNCERTAIN, events.next(SubscriptionEventTypeEnum.DATA_UPDATED).getQuality());

		assertTrue(publications.removePublication(publication));
		events.next(SubscriptionEventTypeEnum.DISCONNECTED);
		subscriptions.removeSubscription(subscription);
	}

	@Test
	public void aLateSubscriberGetsTheCurrentValueOfTypedSends() throws Exception {
		// A plain DIP factory publishes here instead of the publication factory, so the values
		// come from typed send calls.
		DipFactory factory = Dip.create("typed");
		DipPublication publication = factory.createDipPublication("test/typed", null);
		publication.send(new String[] { "a", "b" }, new DipTimestamp());
		// The value is sent before anyone subscribes, so the first DATA_UPDATED shows that a late
		// subscriber gets the current value. Typed values are read under the tag "value".
		DipGSubscription subscription = subscriptions.createSubscription(definition("test/typed"));
		Events events = new Events(subscription);
		events.next(SubscriptionEventTypeEnum.ACTIVATED);
		assertArrayEquals(new String[] { "a", "b" }, events.next(SubscriptionEventTypeEnum.DATA_UPDATED).getPayload()
				.extractStringArray("value"));

		// The next send changes the topic's value from a string array to an int.
		publication.send(42, new DipTimestamp());
		assertEquals(42, events.next(SubscriptionEventTypeEnum.DATA_UPDATED).getPayload().extractInt("value"));
		factory.destroyDipPublication(publication);
		subscriptions.removeSubscription(subscription);
	}

	@Test
	public void browserDescribesPublishedTags() throws Exception {
		DipGPublication publication = publications.createPublication(definition("test/browse/magnet"));
		DipData data = publications.createDipData();
		data.insert("field", 1.25);
		data.insert("coils", new short[] { 1, 2, 3 });
		publication.updateOnServer(data);

		DipBrowser browser = Dip.create("browser").createDipBrowser();
		// The pattern must match exactly this one topic, and the tags come back in insertion
		// order.
		assertEquals(Arrays.asList("test/browse/magnet"), Arrays.asList(browser.getPublications("test/*/mag*")));
		assertArrayEquals(new String[] { "field", "coils" }, browser.getTags("test/browse/magnet"));
		// getType and getSize take only a tag name and are called after getTags for this
		// publication; 3 is the length of the inserted short array.
		assertEquals(30, browser.getType("coils"));
		assertEquals(3, browser.getSize("coils"));
		assertEquals(7, browser.getType("field"));
		try {
			browser.getType("absent");
			fail("unknown tag");
		} catch (DipException expected) {
		}
		try {
			browser.getTags("test/nobody");
			fail("unknown publication");
		} catch (DipException expected) {
		}
		publications.removePublication(publication);
	}

	@Test
	public void destroyedOrDuplicatePublicationsAreRefused() throws Exception {
		DipFactory factory = Dip.create("refusals");
		DipPublication publication = factory.createDipPublication("test/refused", null);
		// A second publication on a topic that is already published is refused.
		try {
			factory.createDipPublication("test/refused", null);
			fail("a topic has one publication");
		} catch (DipException expected) {
		}
		factory.destroyDipPublication(publication);
		try {
			publication.send(1.0, new DipTimestamp());
			fail("a destroyed publication sends nothing");
		} catch (DipException expected) {
		}
		// After destruction the topic is free again, so creating it succeeds, and it is destroyed
		// at once.
		factory.destroyDipPublication(factory.createDipPublication("test/refused", null));
	}
}
