package cern.dip.implementation;

import cern.dip.DipBrowser;
import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.DipFactory;
import cern.dip.DipPublication;
import cern.dip.DipPublicationErrorHandler;
import cern.dip.DipSubscription;
import cern.dip.DipSubscriptionListener;

/**
*Implementation of the DipFactory interface
*
*
* @see		cern.dip.DipFactory
*/
public class DipFactoryImp implements DipFactory
{
	/**
	 * Set DNS node
	 * @param hostName The host to set as the dns node DIP uses
	 * @see DipFactory#setDNSNode
	 */		
	private native void _setDNSNode(String hostName);
	
	
	/**
	 * Creates no native state; only setDNSNode reaches the native side.
	 */
	public DipFactoryImp()
	{
	}
	
	/**
	 * Forwards the host name unchanged to the native side.
	 */
	public void setDNSNode(String name)
	{	
		_setDNSNode(name);
	}
	
	/**
	 * Create the Dip Subscription Imp. This locates the C++ instance of the
	 * Subscription so calls to its methods etc can access it 
	 */
	
	public DipSubscription createDipSubscription(String topicName, DipSubscriptionListener listener)
	throws DipException
	{	
		// Each call builds a new subscription whose constructor creates the native object; a
		// DipException from that creation reaches the caller.
		return new cern.dip.implementation.DipSubscriptionImp(this,topicName,listener);
	}
	
	/**
	 * Dip publication imp
	 * @see DipFactory#createDipPublication
	 * @return a new DipPublication
	 */

	public DipPublication createDipPublication(String topicName, DipPublicationErrorHandler handler)
	throws DipException
	{	
		// Each call builds a new publication holding the topic name and error handler; native
		// creation failures reach the caller as DipException.
		return new cern.dip.implementation.DipPublicationImp(this,topicName,handler);
	}

	/**
	 * Ask for the Subscription to destroyed. It is up to the Factory
	 * if it is, but if it cant then it should still prevent the user
	 * from accessing it
	 * @see DipSubscription
	 */
	
	public void destroyDipSubscription(DipSubscription sub) throws DipException
	{
		((cern.dip.implementation.DipSubscriptionImp) sub).setDestroyed();
	}

	/**
	 * Ask for the Publication to destroyed. It is up to the Factory
	 * if it is, but if it cant then it should still prevent the user
	 * from accessing it
	 * @see DipPublication
	 */

	public void destroyDipPublication(DipPublication pub) throws DipException
	{
		((cern.dip.implementation.DipPublicationImp) pub).setDestroyed();
	}
	
	/**
	 * @see DipFactory#createDipData
	 * @return a new DipData
	 */
	public DipData createDipData()
	{
		// Publication and subscription code cast the result of createDipData to DipDataImp, so
		// this must keep returning that type.
		return new cern.dip.implementation.DipDataImp();
	}	
	
	/**
	 * @see DipFactory#createDipBrowser
	 * @return a new DipBrowser
	 */
	public DipBrowser createDipBrowser()
	{
		// Each browser owns its own native object until it is finalized.
		return new cern.dip.implementation.DipBrowserImp();
	}	
}
