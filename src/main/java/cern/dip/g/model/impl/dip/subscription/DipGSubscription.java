/*
 * Connects one DIP subscription to the framework's listeners. DIP calls connected, disconnected
 * and handleMessage on this object. Each call is turned into a DipSubscriptionEvent of type
 * ACTIVATED, DISCONNECTED or DATA_UPDATED and handed to every registered listener in the order
 * they were added. setDipSubscription must be called before data or exceptions arrive, because
 * those two callbacks accept only the stored subscription object. While the field is still null,
 * any incoming subscription is rejected.
 */
package cern.dip.g.model.impl.dip.subscription;

import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.DipSubscription;
import cern.dip.DipSubscriptionListener;
import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.impl.dip.DipErrorHandler;
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition;
import cern.dip.g.model.impl.dip.publication.DipPublicationField;
import cern.dip.g.model.subscription.SubscriptionEventListener;
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * DIP subscription that forwards DIP callbacks to its subscription event
 * listeners.
 * 
 */
public class DipGSubscription implements Subscription<SubscriptionEventListener>,
		DipSubscriptionListener
{
	/**
	 * Checked by identity in handleMessage and handleException; the factory in this package also
	 * reads it directly to destroy the subscription.
	 */
	DipSubscription m_dipSubscription;

	public DipSubscription getDipSubscription()
	{
		return m_dipSubscription;
	}

	public void setDipSubscription(DipSubscription dipSubscription)
	{
		m_dipSubscription = dipSubscription;
	}

	DipPublicationDefinition m_publicationDefinition;

	List<SubscriptionEventListener> m_listeners = new ArrayList<SubscriptionEventListener>();

	private DipErrorHandler m_errorHandler = null;

	@Override
	public PublicationDefinition<DipPublicationField> getPublicationDefinition()
	{
		return m_publicationDefinition;
	}

	public DipGSubscription(DipPublicationDefinition publicationDef)
	{
		m_publicationDefinition = publicationDef;
	}

	@Override
	public void setPublicationDefinition(PublicationDefinition publicationDef)
	{
		// The cast throws ClassCastException for any definition that is not a
		// DipPublicationDefinition.
		m_publicationDefinition = (DipPublicationDefinition) publicationDef;
	}

	@Override
	public void addSubscriptionEventListener(SubscriptionEventListener sel)
	{
		m_listeners.add(sel);
	}

	@Override
	public void removeSubscriptionEventListener(SubscriptionEventListener sel)
	{
		m_listeners.remove(sel);
	}

	@Override
	public void connected(DipSubscription dipSubscription)
	{
		// Unlike the data and exception callbacks, this does not check which subscription is
		// calling, and the event carries no payload.
		for (SubscriptionEventListener sel : m_listeners)
		{
			sel.onSubscriptionEvent(new DipSubscriptionEvent(SubscriptionEventTypeEnum.ACTIVATED,
					this));
		}
	}

	@Override
	public void disconnected(DipSubscription dipSubscription, String reason)
	{

		// The reason text from DIP is not passed to listeners; they only see the DISCONNECTED
		// type.
		for (SubscriptionEventListener sel : m_listeners)
		{
			sel.onSubscriptionEvent(new DipSubscriptionEvent(
					SubscriptionEventTypeEnum.DISCONNECTED, this));
		}
	}

	@Override
	public void handleException(DipSubscription dipSubscription, Exception exception)
	{

		if (dipSubscription != m_dipSubscription)
			throw new IllegalStateException(
					"DIPG : We are receiving events from another subscription !");

		// A DipException goes to the error handler and is dropped if none is set; any other
		// exception is rethrown, wrapped, to the DIP caller.
		if (exception instanceof DipException)
		{
			if (m_errorHandler != null)
			{
				m_errorHandler.handleException(this, exception);
			}
		}
		else
		{
			throw new RuntimeException(exception);
		}
	}

	@Override
	public void handleMessage(DipSubscription dipSubscription, DipData dipData)
	{
		if (dipSubscription != m_dipSubscription)
			throw new IllegalStateException(
					"DIPG : We are receiving events from another subscription !");

		// Each listener gets its own event object, with the received DIP data as payload.
		for (SubscriptionEventListener sel : m_listeners)
		{
			sel.onSubscriptionEvent(new DipSubscriptionEvent(
					SubscriptionEventTypeEnum.DATA_UPDATED, this, dipData));
		}
	}

	public void setErrorHandler(DipErrorHandler errorHandler)
	{
		m_errorHandler = errorHandler;
	}
}
