/*
 * Creates and destroys DIP-backed publications through one DipFactory, built in the constructor
 * for a given server name and DNS node. Each new publication gets its error handler from the
 * current error-handler factory. By default that factory hands out one shared handler that logs
 * failures at debug level under the topic or publication-definition name. Checked DipExceptions
 * from creation or destruction are rethrown as RuntimeException.
 */
package cern.dip.g.model.impl.dip.publication;

import cern.dip.Dip;
import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.DipFactory;
import cern.dip.DipPublication;
import cern.dip.DipPublicationErrorHandler;
import cern.dip.g.model.PublicationFactory;
import cern.dip.g.model.impl.dip.DipErrorHandler;
import cern.dip.g.model.impl.dip.subscription.DipGSubscription;

import org.apache.commons.logging.LogFactory;

/**
 * Factory that creates DIP implementations of GPublication.
 * 
 */
public class DipGPublicationFactory implements PublicationFactory<DipGPublication, DipPublicationDefinition> {

	DipFactory m_df;

	/**
	 * This is a default implementation that will try to inform client that
	 * error was observed through logging framework.
	 */
	DipErrorHandlerFactory m_errorHandlerFactory = new DipErrorHandlerFactory() {

		// Created once per factory object, so every createInstance call on the default factory
		// returns this same handler.
		DipErrorHandler m_defaultErrorHandler = new DipErrorHandler() {

			@Override
			public void handleException(DipGSubscription subscription, Throwable t) {
				LogFactory.getLog(DipGPublicationFactory.class).debug(subscription.getPublicationDefinition().getName(), t);
			}

			@Override
			public void handleException(DipPublication publication, DipException ex) {
				LogFactory.getLog(DipGPublicationFactory.class).debug(publication.getTopicName(), ex);
			}
		};

		@Override
		public DipErrorHandler createInstance() {
			return m_defaultErrorHandler;
		}
	};

	DipPublicationErrorHandler m_dipPublicationErrorHandler;

	public void setPublicationErrorHandlerFactory(DipErrorHandlerFactory publicationErrorHandlerFactory) {
		this.m_errorHandlerFactory = publicationErrorHandlerFactory;
		// Also keeps a handler made at once from the new factory, while createPublication asks the
		// factory again for each publication it builds.
		m_dipPublicationErrorHandler = m_errorHandlerFactory.createInstance();
	}

	public DipGPublicationFactory() {
		this("localDipServer", "localhost");
	}

	public DipGPublicationFactory(String dipServerName) {
		this(dipServerName, "localhost");
	}

	/**
	 * A null dnsNode skips setDNSNode and leaves the DipFactory's own DNS setting in place; the
	 * shorter constructors pass localhost.
	 */
	public DipGPublicationFactory(String dipServerName, String dnsNode) {
		m_df = Dip.create(dipServerName);
		if (dnsNode != null) {
			m_df.setDNSNode(dnsNode);
		}
	}

	@Override
	public DipGPublication createPublication(DipPublicationDefinition publicationDef) {

		try {

			return new DipGPublication(m_df.createDipPublication(publicationDef.getName(), m_errorHandlerFactory
					.createInstance()));
		} catch (DipException de) {
			throw new RuntimeException(de);
		}
	}

	public DipData createDipData() {
		return m_df.createDipData();
	}

	@Override
	public boolean removePublication(DipGPublication publication) {
		try {
			// A DipGPublication built with the no-argument constructor wraps no DIP publication,
			// so false is returned and nothing is destroyed.
			if (publication.m_publication == null) {
				return false;
			}
			m_df.destroyDipPublication(publication.m_publication);
		} catch (DipException de) {
			throw new RuntimeException(de);
		}
		return true;
	}
}
