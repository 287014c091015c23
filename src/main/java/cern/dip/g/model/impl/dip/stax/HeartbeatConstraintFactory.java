/*
 * Builds a heartbeat constraint from an optional rate attribute and returns null when that
 * attribute is absent. The inline-text form throws UnsupportedOperationException.
 */
package cern.dip.g.model.impl.dip.stax;

import cern.dip.g.model.constraints.ConstraintOnHeartBeat;
import cern.dip.g.model.constraints.SubscriptionBasedConstraint;

import javax.xml.namespace.QName;
import javax.xml.stream.events.StartElement;

public class HeartbeatConstraintFactory implements IConstraintFactory {

	@Override
	public SubscriptionBasedConstraint create(StartElement startElement) {
		// Rate is an optional attribute, so we need to do this..
		if (startElement.getAttributeByName(new QName("rate")) != null) {
			ConstraintOnHeartBeat cohb = new ConstraintOnHeartBeat();
			// The rate is read as a base-10 int, so "30" gives 30, and text that is not a number
			// throws NumberFormatException.
			cohb.setRate(Integer.parseInt(startElement.getAttributeByName(new QName("rate")).getValue(), 10));
			return cohb;
		}
		return null;
	}

	@Override
	public SubscriptionBasedConstraint create(String inlineConstraintText) {
		throw new UnsupportedOperationException();
	}

}
