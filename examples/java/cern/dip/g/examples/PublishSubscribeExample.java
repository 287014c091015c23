/*
 * Runs one publish-and-subscribe round trip on "example/magnet" and then browses it. A
 * subscription and its printing listener are set up first. Two updates are then published: a
 * single double under the default tag, and a structured value holding a double and an int array.
 * main blocks on a latch until two events with a payload have arrived. Finally a browser lists the
 * matching publications and each tag's type and size, and the publication and the subscription are
 * removed.
 */
package cern.dip.g.examples;

import cern.dip.Dip;
import cern.dip.DipBrowser;
import cern.dip.DipData;
import cern.dip.g.model.impl.dip.publication.DipGPublication;
import cern.dip.g.model.impl.dip.publication.DipGPublicationFactory;
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition;
import cern.dip.g.model.impl.dip.subscription.DipGSubscription;
import cern.dip.g.model.impl.dip.subscription.DipGSubscriptionFactory;
import cern.dip.g.model.impl.dip.subscription.DipSubscriptionEvent;
import cern.dip.g.model.subscription.SubscriptionEventListener;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Publishes a scalar and a structured value, prints what a subscriber receives, then browses the
 * publication's tags.
 */
public class PublishSubscribeExample {

	public static void main(String[] args) throws Exception {
		DipPublicationDefinition definition = new DipPublicationDefinition();
		definition.setName("example/magnet");

		DipGSubscriptionFactory subscriptions = new DipGSubscriptionFactory();
		DipGSubscription subscription = subscriptions.createSubscription(definition);
		// Counted down once for each event that carries a payload, so its count of 2 matches the
		// two updates published below.
		final CountDownLatch received = new CountDownLatch(2);
		subscription.addSubscriptionEventListener(new SubscriptionEventListener<DipSubscriptionEvent>() {
			public void onSubscriptionEvent(DipSubscriptionEvent event) {
				System.out.print("received " + event.getEventType());
				if (event.getPayload() != null) {
					try {
						for (String tag : event.getPayload().getTags()) {
							DipData data = event.getPayload();
							// Type code 7 is double, and every other tag is read as an int array.
							// That covers the tags sent here: value 1.5 and current 11.75 are
							// doubles, and coils is an int array. Any other type would throw
							// TypeMismatch, which is caught and printed.
							Object value = data.getValueType(tag) == 7 ? (Object) data.extractDouble(tag)
									: Arrays.toString(data.extractIntArray(tag));
							System.out.print(" " + tag + "=" + value);
						}
					} catch (Exception e) {
						System.out.print(" " + e);
					}
					// Reached even when reading a tag failed, so a payload that cannot be printed
					// still counts toward the latch.
					received.countDown();
				}
				System.out.println();
			}
		});

		DipGPublicationFactory publications = new DipGPublicationFactory();
		DipGPublication publication = publications.createPublication(definition);
		DipData scalar = publications.createDipData();
		scalar.insert(1.5);
		System.out.println("publishing value=1.5");
		publication.updateOnServer(scalar);

		DipData structured = publications.createDipData();
		structured.insert("current", 11.75);
		structured.insert("coils", new int[] { 4, 8, 15 });
		System.out.println("publishing current=11.75 coils=[4, 8, 15]");
		publication.updateOnServer(structured);
		// Has no timeout, so it blocks until both payload events have been counted.
		received.await();

		DipBrowser browser = Dip.create("example").createDipBrowser();
		System.out.println("browsed publications " + Arrays.toString(browser.getPublications("example/*")));
		// getTags also selects the publication that the browser's getType and getSize calls
		// describe.
		for (String tag : browser.getTags("example/magnet")) {
			System.out.println("browsed tag " + tag + " type " + browser.getType(tag) + " size " + browser.getSize(tag));
		}
		// The publication is removed before the subscription, reversing the order in which they
		// were created.
		publications.removePublication(publication);
		subscriptions.removeSubscription(subscription);
	}
}
