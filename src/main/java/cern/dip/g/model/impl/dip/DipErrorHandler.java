/*
 * Extends the DIP publication error callback with a hook for failures tied to a subscription.
 */
package cern.dip.g.model.impl.dip;

import cern.dip.DipPublicationErrorHandler;
import cern.dip.g.model.impl.dip.subscription.DipGSubscription;

public interface DipErrorHandler extends DipPublicationErrorHandler {

	void handleException(DipGSubscription subscription, Throwable t);

}
