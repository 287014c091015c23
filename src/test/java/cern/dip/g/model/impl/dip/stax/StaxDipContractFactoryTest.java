/*
 * Checks how contracts are parsed. The example file must yield four publications with their data
 * types, their own heartbeat and connectivity constraints, or default ones where none are
 * declared. Malformed or unsupported XML must be refused with one exact exception class.
 */
package cern.dip.g.model.impl.dip.stax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.dip.g.model.constraints.Constraint;
import cern.dip.g.model.constraints.ConstraintOnHeartBeat;
import cern.dip.g.model.constraints.SubscriptionBasedConstraint;
import cern.dip.g.model.constraints.TimerConstraintOnConnectivityStatus;
import cern.dip.g.model.constraints.datatype.dip.ConstraintOnDataType;
import cern.dip.g.model.contract.ContractVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StaxDipContractFactoryTest {

	/**
	 * Wraps a body, filled in through String.format, in a contract element with id "c".
	 */
	private static final String CONTRACT = "<contract xmlns='http://cern.ch/jcop/FWExternalSystem' id='c'>%s</contract>";

	/** Each constraint of the publication, as its kind and rate. */
	private static List<String> constraintsOf(ContractVersion contract, String publication) {
		List<String> result = new ArrayList<String>();
		// Every constraint is cast to a subscription-based constraint to find its publication.
		// Each match adds a string such as "heartBeat 20000" or "connectivity 30000 GOOD", in the
		// contract's order.
		for (Constraint c : contract.getConstraints()) {
			if (((SubscriptionBasedConstraint) c).getPublicationDefinition().getName().equals(publication)) {
				if (c instanceof ConstraintOnDataType) result.add("dataType");
				if (c instanceof ConstraintOnHeartBeat) result.add("heartBeat " + ((ConstraintOnHeartBeat) c).getRate());
				if (c instanceof TimerConstraintOnConnectivityStatus) result.add("connectivity "
						+ ((TimerConstraintOnConnectivityStatus) c).getRefreshRate() + " "
						+ ((TimerConstraintOnConnectivityStatus) c).getDesiredConnectivityStatus());
			}
		}
		return result;
	}

	@Test
	public void exampleContractGetsItsTypesAndTheDefaultConstraints() throws Exception {
		ContractVersion contract = new StaxDipContractFactory().loadContractsFromPath(
				Arrays.asList(new File("contracts/example-contract.xml"))).get(0);
		assertEquals("example", contract.getContractId());
		assertEquals(4, contract.getPublicationDefinitions().size());
		// Publications without their own constraints get connectivity every 30000 expecting GOOD
		// plus heartbeat 20000, and typed ones list a data-type constraint first.
		List<String> defaults = Arrays.asList("connectivity 30000 GOOD", "heartBeat 20000");
		List<String> typed = new ArrayList<String>(Arrays.asList("dataType"));
		typed.addAll(defaults);
		assertEquals(typed, constraintsOf(contract, "example/magnet"));
		assertEquals(typed, constraintsOf(contract, "example/temperature"));
		// The pressure publication declares its own rates, which replace the defaults.
		assertEquals(Arrays.asList("connectivity 5000 GOOD", "heartBeat 10000"), constraintsOf(contract, "example/vacuum/pressure"));
		assertEquals(defaults, constraintsOf(contract, "example/vacuum/valve"));
		assertTrue(contract.getXmlRepresentation().contains("magnetState"));
	}

	/**
	 * Passes only if parsing throws a RuntimeException of exactly the given class, so a subclass
	 * fails the equality check. The AssertionError from fail is not a RuntimeException and is not
	 * caught.
	 */
	private static void assertRefused(String xml, Class<? extends RuntimeException> expected) {
		try {
			new StaxDipContractFactory().loadContractsFromXmlText(xml);
			fail("accepted " + xml);
		} catch (RuntimeException e) {
			assertEquals(expected, e.getClass());
		}
	}

	@Test
	public void brokenContractsAreRefused() {
		// The three refused cases are an unclosed subscription element, a constraint type the
		// parser does not support, and a dipType that was never declared.
		assertRefused(String.format(CONTRACT, "<subscription name='a'>"), RuntimeException.class);
		assertRefused(String.format(CONTRACT, "<subscription name='a'><constraint type='latency'/></subscription>"),
				UnsupportedOperationException.class);
		assertRefused(String.format(CONTRACT, "<subscription name='a' dipType='undeclared'/>"), RuntimeException.class);
	}
}
