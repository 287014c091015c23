package cern.dip;

/**
 * A subscription to one publication; its events go to its DipSubscriptionListener.
 */
public interface DipSubscription
{
	/**
	 * The topic name given to createDipSubscription.
	 */
	public String getTopicName();

	/**
	 * Asks for the current value again; returns without waiting for it.
	 */
	public void requestUpdate();
}
