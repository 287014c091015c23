/*
 * Contract for a factory that Dip.create returns. It creates subscriptions bound to a listener
 * that receives their events, and publications bound to a handler told of later errors. Each of
 * them has a matching destroy call.
 */
package cern.dip;

/**
 * Creates and destroys publications, subscriptions, data objects and browsers.
 */
public interface DipFactory
{
	public void setDNSNode(String name);

	public DipSubscription createDipSubscription(String topicName, DipSubscriptionListener listener) throws DipException;

	public DipPublication createDipPublication(String topicName, DipPublicationErrorHandler handler) throws DipException;

	public void destroyDipSubscription(DipSubscription sub) throws DipException;

	public void destroyDipPublication(DipPublication pub) throws DipException;

	public DipData createDipData();

	public DipBrowser createDipBrowser();
}
