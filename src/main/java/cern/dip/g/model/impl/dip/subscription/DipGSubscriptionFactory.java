package cern.dip.g.model.impl.dip.subscription;

import cern.dip.Dip;
import cern.dip.DipException;
import cern.dip.DipFactory;
import cern.dip.DipPublication;
import cern.dip.DipSubscription;
import cern.dip.g.model.SubscriptionFactory;
import cern.dip.g.model.impl.dip.DipErrorHandler;
import cern.dip.g.model.impl.dip.publication.DipErrorHandlerFactory;
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition;

import org.apache.commons.logging.LogFactory;

public class DipGSubscriptionFactory implements
		SubscriptionFactory<DipGSubscription, DipPublicationDefinition>
{
	DipFactory m_df;

	// default error handling: errors are logged at debug level
	DipErrorHandlerFactory m_errorHandlerFactory = new DipErrorHandlerFactory()
	{
		DipErrorHandler m_defaultErrorHandler = new DipErrorHandler()
		{
			public void handleException(DipGSubscription subscription, Throwable t)
			{
				LogFactory.getLog(DipGSubscriptionFactory.class).debug(
						subscription.getPublicationDefinition().getName(), t);
			}

			public void handleException(DipPublication publication, DipException ex)
			{
				LogFactory.getLog(DipGSubscriptionFactory.class).debug(publication.getTopicName(), ex);
			}
		};

		public DipErrorHandler createInstance()
		{
			return m_defaultErrorHandler;
		}
	};

	/**
	 * Create a DIP subscription factory with default dip parameters : <br>
	 * ServerName = localDipServer <br>
	 * DNSnode = localhost
	 * 
	 */
	public DipGSubscriptionFactory()
	{
		this("localDipServer", "localhost");
	}

	/**
	 * Create a DIP subscription factory with default dip DNSnode = localhost
	 * 
	 * @param dipServerName
	 *            DIP subscription will attach themselves to this server name
	 */
	public DipGSubscriptionFactory(String dipServerName)
	{
		this(dipServerName, "localhost");
	}

	/**
	 * Creates a DIP Subscription factory with provided serverName and
	 * DNSNode.
	 * 
	 * @param dipServerName
	 *            name of the DIP factory
	 * @param dnsNode
	 *            DIP DNS node to use
	 */
	public DipGSubscriptionFactory(String dipServerName, String dnsNode)
	{
		// The DNS node is set after creation, before any subscription is made.
		m_df = Dip.create(dipServerName);
		m_df.setDNSNode(dnsNode);
	}

	public DipGSubscription createSubscription(DipPublicationDefinition publicationDef)
	{
		try
		{
			DipGSubscription dipGSub = new DipGSubscription(publicationDef);
			dipGSub.setErrorHandler(m_errorHandlerFactory.createInstance());
			// The wrapper is passed as the DIP listener, so the DIP subscription is assigned only
			// after creation, and a callback arriving before that fails the identity check.
			DipSubscription dipSub = m_df.createDipSubscription(
					publicationDef.getName(), dipGSub);
			dipGSub.setDipSubscription(dipSub);

			return dipGSub;
		}
		catch (DipException de)
		{
			throw new RuntimeException(de);
		}
	}

	public boolean removeSubscription(DipGSubscription subscription)
	{
		try
		{
			// Returns false when no DIP subscription was attached; the field is not cleared after
			// destroying it.
			if (subscription.m_dipSubscription == null)
				return false;
			m_df.destroyDipSubscription(subscription.m_dipSubscription);
			return true;
		}
		catch (DipException de)
		{
			throw new RuntimeException(de);
		}
	}
}
