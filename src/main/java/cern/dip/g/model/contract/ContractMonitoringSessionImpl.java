package cern.dip.g.model.contract;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.constraints.Constraint;
import cern.dip.g.model.constraints.SubscriptionBasedConstraint;
import cern.dip.g.model.constraints.TimeBasedConstraint;
import cern.dip.g.model.subscription.SubscriptionEvent;
import cern.dip.g.model.subscription.SubscriptionEventListener;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;
import cern.dip.g.model.violations.Violation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.LogFactory;

/**
 * A monitoring session for a {@link ContractVersion}. Belongs to a
 * {@link ContractManager}. Monitoring related messages are sent to the
 * {@link ContractMonitoringEventListener}s.<br>
 * This session is responsible for processing {@link SubscriptionEvent}s from
 * the {@link SubscriptionManager} and firing the {@link Constraint}
 * applications.
 * 
 */
public class ContractMonitoringSessionImpl implements SubscriptionEventListener, ContractMonitoringSession {

	/**
	 * Used only to look up subscriptions through the shared subscription manager.
	 */
	ContractManager m_contractManager;

	ContractVersion m_contractVersion;

	/**
	 * Listeners notified of violations found in this monitoring session.
	 */
	List<ContractMonitoringEventListener> m_contractMonitoringEventListeners = new ArrayList<ContractMonitoringEventListener>();

	/**
	 * Listeners receiving every subscription event of this session, called before the constraints
	 * are applied.
	 */
	List<SubscriptionEventListener> m_subscriptionEventListeners = new ArrayList<SubscriptionEventListener>();

	/**
	 * Counts the time-based constraint applications that failed with an
	 * exception.
	 */
	int m_failedTimeBasedConstraintsCount = 0;

	public boolean addSubscriptionEventListener(SubscriptionEventListener e) {
		return m_subscriptionEventListeners.add(e);
	}

	public boolean removeSubscriptionEventListener(Object o) {
		return m_subscriptionEventListeners.remove(o);
	}

	/**
	 * Attributes that constraints keep for this monitoring session.
	 */
	HashMap<Constraint, HashMap<String, Object>> m_constraintAttributes = new HashMap<Constraint, HashMap<String, Object>>();

	/**
	 * Contains the states of the monitored subscriptions of this contract
	 * monitoring session.
	 */
	private HashMap<PublicationDefinition, SubscriptionStatusEnum> m_publicationDefToStatus = new HashMap<PublicationDefinition, SubscriptionStatusEnum>();

	/**
	 * Cache of constraints per publication definition, filled on the first event for each
	 * definition.
	 */
	private HashMap<PublicationDefinition, List<Constraint>> m_publicationDefToConstraints;

	public SubscriptionStatusEnum getSubscriptionStatus(PublicationDefinition def) {
		return m_publicationDefToStatus.get(def);
	}

	/**
	 * Subscriptions and timers are not started here; the contract manager wires them up after
	 * construction.
	 */
	public ContractMonitoringSessionImpl(ContractManager contractManager, ContractVersion contractVersion) {
		m_publicationDefToConstraints = new HashMap<PublicationDefinition, List<Constraint>>();
		m_contractManager = contractManager;
		m_contractVersion = contractVersion;
	}

	public boolean addContractMonitoringEventListener(ContractMonitoringEventListener e) {
		return m_contractMonitoringEventListeners.add(e);
	}

	public boolean removeContractMonitoringEventListener(ContractMonitoringEventListener o) {
		return m_contractMonitoringEventListeners.remove(o);
	}

	public void setConstraintAttribute(Constraint c, String attributeName, Object value) {
		if (!m_constraintAttributes.containsKey(c)) {
			m_constraintAttributes.put(c, new HashMap<String, Object>());
		}
		m_constraintAttributes.get(c).put(attributeName, value);
	}

	public Object getConstraintAttribute(Constraint c, String attributeName) {
		if (m_constraintAttributes.containsKey(c)) {
			return m_constraintAttributes.get(c).get(attributeName);
		}
		return null;
	}

	/**
	 * forwards the event to the subscription event listeners and applies the
	 * non time-based {@link Constraint}s of the event's {@link Subscription}.
	 */
	public void onSubscriptionEvent(SubscriptionEvent subscriptionEvent) {

		// One listener failing stops the forwarding to the remaining listeners, but constraint
		// evaluation still runs.
		try {
			/* forward to subscription event listeners */
			for (SubscriptionEventListener listener : m_subscriptionEventListeners) {
				listener.onSubscriptionEvent(subscriptionEvent);
			}
		} catch (Exception e) {
			LogFactory.getLog(getClass()).error(
					"Error while forwarding subscription events to monitoring session listeners", e);
		}

		// Status is updated before constraints run, so constraints calling getSubscriptionStatus
		// see the state of this event.
		keepTrackOfSubscriptionStatus(subscriptionEvent);

		PublicationDefinition pubDef = subscriptionEvent.getSubscription().getPublicationDefinition();
		List<Constraint> constraints = m_publicationDefToConstraints.get(pubDef);
		/* if the constraints have not been looked up for this pubdef, lookup */
		if (constraints == null) {
			// Throws IllegalStateException when the event's publication definition is not in the
			// contract, which aborts processing of this event.
			constraints = ContractManagerImpl.lookupConstraintsForSubscription(m_contractVersion, subscriptionEvent
					.getSubscription());
			m_publicationDefToConstraints.put(pubDef, constraints);
		}
		List<Violation> result = new ArrayList<Violation>();
		// The lookup never returns null, so this only guards the cache.
		if (constraints != null) {
			for (Constraint c : constraints) {
				// Time-based constraints are run only by their timer task, not on every event.
				if (c instanceof TimeBasedConstraint) {
					continue;
				}
				// An exception from a constraint propagates and skips the remaining constraints
				// and the violation notification for this event.
				List<Violation> violations = c.applyConstraint(this, subscriptionEvent);
				if (violations != null) {
					result.addAll(violations);
				}
			}
		}
		// Listeners are notified even when the result is empty.
		fireViolationsFoundEvent(result);
	}

	/**
	 * Keeps track of the subscription status for each monitored subscription
	 * @param subscriptionEvent
	 */
	private void keepTrackOfSubscriptionStatus(SubscriptionEvent subscriptionEvent) {
		// Other event types leave the recorded status unchanged.
		switch (subscriptionEvent.getEventType()) {
		case ACTIVATED:
			m_publicationDefToStatus.put(subscriptionEvent.getSubscription().getPublicationDefinition(),
					SubscriptionStatusEnum.GOOD);
			break;
		case DISCONNECTED:
			m_publicationDefToStatus.put(subscriptionEvent.getSubscription().getPublicationDefinition(),
					SubscriptionStatusEnum.INACTIVE);
			break;
		case DATA_UPDATED:
		case QUALITY_CHANGE:
			// For data and quality events the event's quality becomes the status, so it may move
			// back to GOOD or any other state.
			m_publicationDefToStatus.put(subscriptionEvent.getSubscription().getPublicationDefinition(),
					subscriptionEvent.getQuality());
			break;
		default:
		}

	}

	/**
	 * All listeners get the same list instance.
	 */
	private void fireViolationsFoundEvent(List<Violation> result) {
		/* fire monitoring event */
		if (result != null) {
			for (ContractMonitoringEventListener l : m_contractMonitoringEventListeners) {
				l.onViolationsFound(result);
			}
		}
	}

	/**
	 * Monitoring timer for time-based constraints.
	 */
	Timer m_monitoringTimer;

	/**
	 * Adds a time based constraint to the monitoring session and starts the
	 * timer if necessary.
	 * 
	 * @param c
	 */
	public void addTimeBasedConstraint(TimeBasedConstraint c) {
		// One timer thread per session is created lazily, so sessions without time-based
		// constraints start no thread.
		if (m_monitoringTimer == null) {
			m_monitoringTimer = new Timer();
		}
		// First run after the grace period, then repeated every refresh rate milliseconds.
		// Example: grace 5000 and rate 60000 give runs at 5 s, 65 s, 125 s. A zero or negative
		// rate makes schedule throw IllegalArgumentException.
		m_monitoringTimer.schedule(new ConstraintTimerTask(c, this), new Date(new Date().getTime()
				+ c.getGracePeriod().longValue()), c.getRefreshRate().longValue()/* period */);
	}

	/**
	 * Cancels the monitoring timer if any exists.
	 */
	public void destroySession() {
		// A cancelled Timer cannot take new tasks, so the session must not get constraints added
		// after this.
		if (m_monitoringTimer != null) {
			m_monitoringTimer.cancel();
		}
	}

	protected final class ConstraintTimerTask extends TimerTask {
		TimeBasedConstraint m_constraint;
		ContractMonitoringSession m_session;

		public ConstraintTimerTask(TimeBasedConstraint constraint, ContractMonitoringSession session) {
			m_constraint = constraint;
			m_session = session;
		}

		/**
		 * Every Throwable is caught so the shared timer thread survives and later runs of all
		 * constraints of this session continue.
		 */
		public void run() {
			List<Violation> violations = null;
			try {
				violations = m_constraint.applyConstraint(m_session, m_session);
			} catch (Throwable t) {
				m_failedTimeBasedConstraintsCount++;
				LogFactory.getLog(getClass()).error(
						m_constraint.getName() + " could not be applied as an exception occurred", t);
				try {
					// When the failing constraint is also subscription-based, the failure is
					// reported to listeners as a violation.
					if (m_constraint instanceof SubscriptionBasedConstraint) {
						PublicationDefinition p = ((SubscriptionBasedConstraint) m_constraint).getPublicationDefinition();
						violations = Arrays.asList(new Violation[] { new Violation(m_constraint,
								m_session.getSubscription(p), m_constraint.getName()
										+ " could not be applied as an exception occurred : " + t.getMessage(), null) });
					}
				} catch (Throwable t2) {
					LogFactory.getLog(getClass()).error(
							m_constraint.getName()
									+ " failed but could not forward violation for persistent logging", t2);
				}
			} finally {
				try {
					// Unlike the event path, an empty result does not notify listeners.
					if (violations != null && violations.size() > 0) {
						fireViolationsFoundEvent(violations);
					}
				} catch (Throwable t) {
					LogFactory.getLog(getClass()).error(
							m_constraint.getName() + " violations could not be logged", t);
				}
			}
		}
	}

	/**
	 * Delegates to the manager, so the subscription is shared with every other session of that
	 * manager.
	 */
	public Subscription getSubscription(PublicationDefinition publicationDefinition) {
		return m_contractManager.getSubscriptionForPublicationDefinition(publicationDefinition);
	}
}
