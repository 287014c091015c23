/*
 * Activates one contract twice in a single call and deactivates it once. It then checks that no
 * contract stays active and that every non-daemon thread started in the meantime ends.
 */
package cern.dip.g.model.contract;

import static org.junit.Assert.assertTrue;

import cern.dip.g.agent.Threads;
import cern.dip.g.model.SubscriptionFactory;
import cern.dip.g.model.impl.dip.stax.StaxDipContractFactory;
import cern.dip.g.model.impl.dip.subscription.DipGSubscriptionFactory;
import cern.dip.g.model.subscription.InMemorySubscriptionManager;

import java.util.Arrays;

import org.junit.Test;

public class ContractManagerImplTest {

	@Test
	public void activatingAnActiveContractAgainReplacesItsSession() throws Exception {
		// The snapshot is taken before any session exists, so each thread a session starts counts
		// as new.
		Threads threads = new Threads();
		ContractVersion contract = new StaxDipContractFactory().loadContractsFromXmlText(
				"<contract xmlns='http://cern.ch/jcop/FWExternalSystem' id='c'><subscription name='c/signal'/></contract>").get(0);
		ContractManagerImpl manager = new ContractManagerImpl(new InMemorySubscriptionManager((SubscriptionFactory) new DipGSubscriptionFactory()));
		// Listing the contract twice makes the second activation meet a contract that is already
		// active.
		manager.activateContractMonitoring(Arrays.asList(contract, contract), null, null);
		manager.deactivateContractMonitoring(contract);
		assertTrue(manager.getActiveContracts().isEmpty());
		// the connectivity timer of each session that was started ends
		threads.assertStartedThreadsEnd();
	}
}
