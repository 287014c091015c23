package cern.dip.g.model.impl.dip.stax;

import cern.dip.g.model.constraints.SubscriptionBasedConstraint;

import javax.xml.stream.events.StartElement;

/**
 * A factory contract, with which Constraints will be created.
 * 
 */
public interface IConstraintFactory {

	/**
	 * Builds a constraint from its element's attributes; an implementation may return null.
	 */
	SubscriptionBasedConstraint create(StartElement startElement);

	/**
	 * Builds from inline text; implementations that don't support it throw
	 * UnsupportedOperationException.
	 */
	SubscriptionBasedConstraint create(String inlineConstraintText);

}
