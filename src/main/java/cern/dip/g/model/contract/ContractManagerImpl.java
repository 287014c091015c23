package cern.dip.g.model.contract;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.constraints.Constraint;
import cern.dip.g.model.constraints.SubscriptionBasedConstraint;
import cern.dip.g.model.constraints.TimeBasedConstraint;
import cern.dip.g.model.subscription.SubscriptionEventListener;
import cern.dip.g.model.subscription.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

/**
 * Manages contract monitoring sessions on top of one shared subscription manager. Not thread safe;
 * callers must serialise activation and deactivation.
 */
public class ContractManagerImpl implements ContractManager {
	/**
	 * Bidirectional contract to monitoring session mapping and keeps track of
	 * existing sessions.
	 */
	BidiMap m_contractToSession = new DualHashBidiMap();

	/** 1:n mapping of contract to contract monitoring listener */
	MultiMap m_contractToListeners = new MultiHashMap();

	private SubscriptionManager m_subscriptionManager;

	public ContractManagerImpl(SubscriptionManager subscriptionManager) {
		m_subscriptionManager = subscriptionManager;
	}

	/**
	 * Activates each contract in list order; a failure part way leaves the earlier contracts
	 * active.
	 */
	public void activateContractMonitoring(List<ContractVersion> contracts,
			List<ContractMonitoringEventListener> contractMonitoringEventlisteners,
			List<SubscriptionEventListener> subscriptionEventListeners) {
		for (ContractVersion c : contracts) {
			activateContractMonitoring(c, contractMonitoringEventlisteners, subscriptionEventListeners);
		}
	}

	/**
	 * Activates a single contract.
	 * 
	 * @param contract
	 *            the contract to activate
	 * @param contractMonitoringEventlisteners
	 *            the list of listeners that are added to the contract session
	 * @param subscriptionEventListeners
	 *            list of subscription event listeners to add to the
	 *            {@link ContractMonitoringSessionImpl}
	 */
	protected void activateContractMonitoring(ContractVersion contract,
			List<ContractMonitoringEventListener> contractMonitoringEventlisteners,
			List<SubscriptionEventListener> subscriptionEventListeners) {
		// Activating a contract that is already active replaces its session, so the earlier
		// session is deactivated first.
		if (m_contractToSession.containsKey(contract)) {
			deactivateContractMonitoring(contract);
		}
		// The session is created before the subscriptions start, so it is the listener registered
		// for this contract's publication definitions.
		ContractMonitoringSessionImpl cs = new ContractMonitoringSessionImpl(this, contract);

		/* start the subscriptions needed with the new subscription manager */
		m_subscriptionManager.addSubscriptionEventListener(cs, contract.getPublicationDefinitions());

		m_contractToSession.put(contract, cs);

		// Null listener lists are allowed and simply add nothing.
		if (contractMonitoringEventlisteners != null) {
			for (ContractMonitoringEventListener l : contractMonitoringEventlisteners) {
				cs.addContractMonitoringEventListener(l);
			}
		}

		if (subscriptionEventListeners != null) {
			for (SubscriptionEventListener subscriptionEventListener : subscriptionEventListeners) {
				cs.addSubscriptionEventListener(subscriptionEventListener);
			}
		}

		// Only time-based constraints are scheduled here; subscription-based ones are looked up
		// lazily by the session on its first event for each publication definition.
		for (Constraint c : contract.getConstraints()) {
			if (c instanceof TimeBasedConstraint) {
				cs.addTimeBasedConstraint((TimeBasedConstraint) c);
			}
		}
	}

	public ContractMonitoringSessionImpl getSessionForContract(ContractVersion contract) {
		return (ContractMonitoringSessionImpl) m_contractToSession.get(contract);
	}

	public void deactivateContractMonitoring(ContractVersion contract) {
		// The contract must be active: for an unknown contract the session is null and
		// destroySession fails.
		ContractMonitoringSessionImpl cs = getSessionForContract(contract);
		// The listener is removed before the session is destroyed and the mapping dropped, so no
		// further subscription events reach a session whose timer is cancelled.
		m_subscriptionManager.removeSubscriptionEventListener(cs);
		cs.destroySession();
		m_contractToSession.remove(contract);
	}

	/**
	 * looks up the contract defined constraints related to the specified
	 * {@link Subscription}.
	 * 
	 * @param contract
	 *            the contract whose constraints are searched
	 * @param sub
	 *            {@link Subscription} to be queried
	 * @return a List of applicable {@link Constraint}s for the specified
	 *         {@link Subscription} or an empty list if no defined
	 *         {@link Constraint}s are applicable.
	 * @throws IllegalStateException
	 *             if the Subscription's {@link PublicationDefinition} is not
	 *             defined in the contract.
	 */
	public static List<Constraint> lookupConstraintsForSubscription(ContractVersion contract, Subscription sub) {
		// Matching uses equals on the publication definition, so a definition from another
		// contract that is equal still matches.
		PublicationDefinition pubDef = sub.getPublicationDefinition();
		List<Constraint> result = new ArrayList<Constraint>();
		if (!contract.getPublicationDefinitions().contains(pubDef)) {
			throw new IllegalStateException("Contract " + contract.getContractId()
					+ " does not contain publication " + pubDef.getName());
		}
		// Time-based constraints are returned too when they are also subscription-based; callers
		// filter them as needed.
		for (Constraint c : contract.getConstraints()) {
			if (c instanceof SubscriptionBasedConstraint) {
				if (((SubscriptionBasedConstraint) c).getPublicationDefinition().equals(pubDef)) {
					result.add(c);
				}
			}
		}
		return result;
	}

	public List<ContractVersion> getActiveContracts() {
		// Returns a copy, so callers can change the list without touching the active set.
		return new ArrayList<ContractVersion>(m_contractToSession.keySet());
	}

	public Subscription getSubscriptionForPublicationDefinition(PublicationDefinition publicationDefinition) {
		return m_subscriptionManager.getSubscriptionForPublicationDefinition(publicationDefinition);
	}
}
