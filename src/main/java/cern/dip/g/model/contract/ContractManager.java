package cern.dip.g.model.contract;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.subscription.SubscriptionEventListener;

import java.util.List;

/**
 * Contract Management controls the life cycle of contracts and provides means for monitoring active contracts. It provides the following
 * functionalities:
 * <ul>
 * <li>Starts and stops publication definition subscriptions on behalf of contract monitoring sessions</li>
 * <li>For each active contract, contract sessions are created. Contract sessions forward violations found to
 * {@link ContractMonitoringEventListener}s. They also manage publication level events
 * ({@link SubscriptionEvent}s) and distribute them to subscribed {@link SubscriptionEventListener}s</li>
 * <li>{@link Constraint}s that are part of the contract and active are executed by contract sessions</li>
 * <li>This class is not thread safe.</li>
 * </ul>
 * 
 */
public interface ContractManager {

	/**
	 * Activates the specified contracts.
	 * 
	 * @param list the contracts to activated
	 * @param contractMonitoringEventlisteners {@link ContractMonitoringEventListener}s used to forward monitoring events to 3rd parties
	 * @param subscriptionEventListeners {@link SubscriptionEventListener}s receive {@link SubscriptionEvent}s for monitored publication
	 *            definitions
	 */
	void activateContractMonitoring(List<ContractVersion> list, List<ContractMonitoringEventListener> contractMonitoringEventlisteners,
			List<SubscriptionEventListener> subscriptionEventListeners);

	/**
	 * returns the {@link ContractMonitoringSessionImpl} for the specfied contract in the context of this {@link ContractManagerImpl}. There can
	 * be only one monitoring session for any contract active.
	 * 
	 * @param contract the contract whose session is looked up
	 * @return the monitoring session of the contract
	 */
	ContractMonitoringSession getSessionForContract(ContractVersion contract);

	/**
	 * Deactivates the specified contract monitoring.
	 * 
	 * @param contractVersion the contract to deactivate
	 */
	void deactivateContractMonitoring(ContractVersion contractVersion);

	/**
	 * Returns the subscription for a specified publication definition.
	 */
	Subscription getSubscriptionForPublicationDefinition(PublicationDefinition publicationDefinition);

	/**
	 * Returns the list of active contracts.
	 * @return the list of active contracts
	 */
	List<ContractVersion> getActiveContracts();

}
