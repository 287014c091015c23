/*
 * Builds a timer constraint on connectivity status from the attributes of an XML start element.
 * Only the start-element form is supported; the inline-text form throws
 * UnsupportedOperationException.
 */
package cern.dip.g.model.impl.dip.stax;

import cern.dip.g.model.constraints.SubscriptionBasedConstraint;
import cern.dip.g.model.constraints.TimerConstraintOnConnectivityStatus;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

import javax.xml.namespace.QName;
import javax.xml.stream.events.StartElement;

public class ConnectivityStatusConstraintFactory implements IConstraintFactory {

	@Override
	public SubscriptionBasedConstraint create(StartElement startElement) {
		TimerConstraintOnConnectivityStatus tcocs = new TimerConstraintOnConnectivityStatus();
		// this one is optional
		if (startElement.getAttributeByName(new QName("requiredStatus")) != null) {
			// The attribute text must match a SubscriptionStatusEnum constant name exactly, or
			// valueOf throws IllegalArgumentException.
			SubscriptionStatusEnum status = SubscriptionStatusEnum.valueOf(startElement
					.getAttributeByName(new QName("requiredStatus")).getValue());
			tcocs.setDesiredConnectivityStatus(status);
		}
		// this one is mandatory
		tcocs.setRefreshRate(Long.parseLong(startElement.getAttributeByName(new QName("refreshRate")).getValue(), 10));
		return tcocs;
	}

	@Override
	public SubscriptionBasedConstraint create(String inlineConstraintText) {
		throw new UnsupportedOperationException();
	}

}
