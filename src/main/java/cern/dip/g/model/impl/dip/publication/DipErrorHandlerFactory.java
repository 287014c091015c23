package cern.dip.g.model.impl.dip.publication;

import cern.dip.g.model.impl.dip.DipErrorHandler;

/**
 * Factory responsible for creating the internal errorhandler that the system
 * will use when certain errors occur while publishing
 *
 */
public interface DipErrorHandlerFactory {

	/**
	 * Must create instance of DipErrorHandler
	 */
	public DipErrorHandler createInstance();
}
