/*
 * Per-contract monitoring session: it holds the listeners fed with subscription events and found
 * violations, tracks the latest subscription status of each publication definition, stores
 * per-constraint attributes and schedules time-based constraints, while destroySession ends the
 * session's timed work.
 */
package cern.dip.g.model.contract;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.constraints.Constraint;
import cern.dip.g.model.constraints.TimeBasedConstraint;
import cern.dip.g.model.subscription.SubscriptionEventListener;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

public interface ContractMonitoringSession {

	public boolean addSubscriptionEventListener(SubscriptionEventListener e);

	public boolean removeSubscriptionEventListener(Object o);

	public SubscriptionStatusEnum getSubscriptionStatus(PublicationDefinition def);

	public boolean addContractMonitoringEventListener(ContractMonitoringEventListener e);

	public boolean removeContractMonitoringEventListener(ContractMonitoringEventListener o);

	/**
	 * Attributes are keyed first by constraint and then by name, so a constraint can keep state
	 * between its applications within one session.
	 */
	public void setConstraintAttribute(Constraint c, String attributeName, Object value);

	public Object getConstraintAttribute(Constraint c, String attributeName);

	public void addTimeBasedConstraint(TimeBasedConstraint c);

	public void destroySession();

	public Subscription getSubscription(PublicationDefinition publicationDefinition);

}
