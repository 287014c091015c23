package cern.dip.g.model.constraints;

import cern.dip.g.model.contract.ContractMonitoringSession;
import cern.dip.g.model.violations.Violation;

import java.util.List;

/**
 * Any object which testable on a {@link ContractMonitoringSession} 
 * and can eventually create {@link Violation}s, must implement this interface.
 * 
 *
 */
public interface Constraint {
	
	/**
	 * Names a constraint; subscription based constraints default it to their own canonical class
	 * name.
	 */
	String getName();
	/**
	 * 
	 * @param session
	 * @param toValidate the object to validate
	 * @return the violations, or null if there are none
	 */
	List<Violation> applyConstraint(ContractMonitoringSession session, Object toValidate);

}
