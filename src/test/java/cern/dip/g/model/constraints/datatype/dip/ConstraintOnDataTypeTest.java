/*
 * Checks that a data-type constraint reports no violation for the tag "coil.current" when the
 * declared structure names its element "coilcurrent". The contract is parsed from inline XML and
 * monitored through a manager so that a session and its subscription exist. The constraint is then
 * applied directly to a hand-built data-update event.
 */
package cern.dip.g.model.constraints.datatype.dip;

import static org.junit.Assert.assertEquals;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.SubscriptionFactory;
import cern.dip.g.model.contract.ContractManagerImpl;
import cern.dip.g.model.contract.ContractMonitoringSessionImpl;
import cern.dip.g.model.contract.ContractVersion;
import cern.dip.g.model.impl.dip.stax.StaxDipContractFactory;
import cern.dip.g.model.impl.dip.subscription.DipGSubscription;
import cern.dip.g.model.impl.dip.subscription.DipGSubscriptionFactory;
import cern.dip.g.model.impl.dip.subscription.DipSubscriptionEvent;
import cern.dip.g.model.subscription.InMemorySubscriptionManager;
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum;
import cern.dip.g.model.violations.Violation;
import cern.dip.implementation.DipDataImp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConstraintOnDataTypeTest {

	@Test
	public void aTagIsReadUnderItsOwnNameAndCheckedUnderItsElementName() throws Exception {
		ContractVersion contract = new StaxDipContractFactory().loadContractsFromXmlText(
				"<contract xmlns='http://cern.ch/jcop/FWExternalSystem' xmlns:xsd='http://www.w3.org/2001/XMLSchema' id='c'>"
						+ "<structuredDataDefinitions><dipType type='coil'><xsd:complexType><xsd:all>"
						+ "<xsd:element name='coilcurrent' type='xsd:double'/></xsd:all></xsd:complexType></dipType>"
						+ "</structuredDataDefinitions><subscription name='c/coil' dipType='coil'/></contract>").get(0);
		ContractManagerImpl manager = new ContractManagerImpl(new InMemorySubscriptionManager((SubscriptionFactory) new DipGSubscriptionFactory()));
		// Activation creates the session that the subscription lookup below needs; the two other
		// arguments are passed as null.
		manager.activateContractMonitoring(Arrays.asList(contract), null, null);
		ContractMonitoringSessionImpl session = manager.getSessionForContract(contract);
		PublicationDefinition definition = contract.getPublicationDefinitions().get(0);
		DipDataImp data = new DipDataImp();
		data.insert("coil.current", 11.5);
		// The contract's first constraint is cast to the data-type constraint, and the event wraps
		// the session's own subscription for the single publication.
		List<Violation> violations = ((ConstraintOnDataType) contract.getConstraints().get(0)).applyConstraint(session,
				new DipSubscriptionEvent(SubscriptionEventTypeEnum.DATA_UPDATED, (DipGSubscription) session.getSubscription(definition), data));
		// Monitoring is stopped before the assertion, so the session is already shut down even
		// when the assertion fails.
		manager.deactivateContractMonitoring(contract);
		// Messages are compared instead of a count, so a failure shows the violation texts.
		List<String> messages = new ArrayList<String>();
		for (Violation violation : violations) {
			messages.add(violation.getMessage());
		}
		assertEquals(new ArrayList<String>(), messages);
	}
}
