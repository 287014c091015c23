package cern.dip.implementation;

import cern.dip.DipException;
import cern.dip.DipFactory;
import cern.dip.DipSubscription;
import cern.dip.DipSubscriptionListener;
import cern.dip.DipTimestamp;
import cern.dip.TypeMismatch;

import java.nio.ByteBuffer;

/**
 * Java peer of a native subscription; its callbacks return silently once destroyed instead of
 * throwing.
 */
public class DipSubscriptionImp extends FactoryProduct 
implements DipSubscription
{
	/**
	 * The subscriptionID is a unique index within the C++ implemtnation.
	 * This is used to locate the C++ object.
	 * This is created when the constructor is called 
	 */
	private int subscriptionID = -2;
	
	/**
	 * The object to deliver messages to.
	 */
	private DipSubscriptionListener listener;
	
	/**
	 * The name of the subscription
	 */
	private String name;
	
	/**
	 * The factory connected to this subscription
	 */
	private DipFactory factory;


	/**
	 * Create the Dip Subscription. This locates the C++ instance of the
	 * Subscription so calls to its methods etc can access it 
	 * @param topicName The topicName of the subscription
	 * @return subscriptionID The id that locates this DipSubscription
	 * @see DipFactory#createDipSubscription(java.lang.String,cern.dip.DipSubscriptionListener)
	 */	
	
	private native int _create(String topicName) throws cern.dip.DipException;	

	/**
	 * Destroy the subscription given a certain id
	 * @param subId The unique index of the subscription
	 */	
		
	private native void _destroy(int subId);	

	/**
	 * Request an update for the subscription with the given id.
	 * @param subId The unique index of the subscription
	 * @see DipSubscription#requestUpdate()
	 */		
	
	private native void _requestUpdate(int subId);	
	
	public DipSubscriptionImp(DipFactory fact, String topicName, DipSubscriptionListener list) throws DipException
	{

		name = topicName;	
		factory = fact;
		listener = list;
						
		// Fields are set before _create; if _create throws, subscriptionID stays -2 and finalize
		// does not call _destroy.
		subscriptionID = _create(topicName);
	}
	
	public void finalize()
	{
		// need to check thet the whole subscription hasnt been destroyed
		if (!isDestroyed() && subscriptionID >= 0)
		{
			_destroy(subscriptionID);
		}
	}
	
	/**
	 * @see DipSubscription#getTopicName
	 * @return A string containing the topic name for this subscription
	 */	
		
	public String getTopicName()
	{
		return name;
	}
	
	/**
	 * Request a single update. The subsrciption returns instantly
	 * (ie does not wait for an update).
	 * @see DipSubscription#requestUpdate()
	 */	
		
	public void requestUpdate()
	{
		// After destruction the request is ignored without an exception, unlike the publication
		// methods, which validate.
		if (isDestroyed())
		{
			return;
		}
			
		_requestUpdate(subscriptionID);
	}
    
	/**
	 * Handle a connection of a publication. This calls the
	 * connected method of DipSubscriptionListener
	 * @see DipSubscriptionListener#connected
	 */
	
    public void connected()
    {
    	if (isDestroyed())
		{
			return;
		}
    	
    	// Listener exceptions are routed to the listener's own handleException rather than
    	// propagated.
    	try 
    	{
			listener.connected(this);
    	} 
    	catch (Exception e)
    	{
    		handleException (e);
    	} //catch
    }

    /**
     * Handle a disconnection of a publication. This calls the
     * disconnected method of DipSubscriptionListener
     * @param reason The reason for the disconnection
     * @see DipSubscriptionListener#disconnected
     */
    	
    public void disconnected(String reason)
    {
    	if (isDestroyed())
		{
			return;
		}
    	
    	try {
    		listener.disconnected(this, reason);
    	}
    	catch (Exception e)
    	{
    		handleException (e);
    	} //catch
    }

    /**
     * Call to handle exception. If this fails the program is carrying on regardless.
     * It is intended that this is called by the subscription
     * @param ex The exception
     */

	public void handleException(Exception ex)
	{
		if (isDestroyed())
		{
			return;
		}
		
		try 
		{
		    // Throwable is caught here, so a failing handler is printed and never thrown back;
		    // this is the end of the error chain.
		    listener.handleException(this,ex);
		} // try
		catch (Throwable e) 
		{
			System.out.println ("PANIC!!: Subscription "+getTopicName()+" handleException() has thrown exception!");
			e.printStackTrace();
		} // catch

	} // handleException
    
   	/**
	 * Handle a message by forwarding it to the DipSubscriptionListener
	 * @see DipSubscriptionListener#handleMessage
	 */	
	 	
	public void handleMessage(String format, ByteBuffer buffer, int quality, String qualityreason, long timeStamp_ns)
	{
		if (isDestroyed())
		{
			return;
		}
		
		// A new DipDataImp is built for every message, so the listener may keep it.
		DipDataImp data = (DipDataImp) factory.createDipData();
		
		try
		{
			data.readInFromBuffer(buffer, format); 
		}
		catch (TypeMismatch e)
		{
			// On a type mismatch the message is dropped and the listener's handleMessage is not
			// called.
			handleException(new DipException("Error occured whilst deserialising data for " + getTopicName()));
			return;
		}
		
		data.setDataQuality(quality);
		
		// Time is rebuilt from the nanosecond value supplied with the message.
		DipTimestamp time = new DipTimestamp();
		time.setNanos(timeStamp_ns);
		data.setDipTime(time);
		
		data.setQualityString(qualityreason);
		
		try 
		{
			listener.handleMessage(this, data);
		} catch (Exception e) 
		{
			handleException(e);
		}			
	}
	
	protected void setDestroyed()
	{
		if (!destroyed)
		{
			// Native destroy runs at most once; the flag is set after _destroy, so if _destroy
			// throws the flag stays false.
			_destroy(subscriptionID);
			destroyed = true;
		}
	}
	
}
