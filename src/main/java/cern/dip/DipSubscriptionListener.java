/*
 * Callback contract for one subscription: connection, disconnection with a reason, errors, and
 * each received DipData message.
 */
package cern.dip;

/**
 * Receives the events of a subscription.
 */
public interface DipSubscriptionListener
{
	public void connected(DipSubscription subscription);

	public void disconnected(DipSubscription subscription, String reason);

	public void handleException(DipSubscription subscription, Exception ex);

	public void handleMessage(DipSubscription subscription, DipData message);
}
