/*
 * Receives each list of violations a monitoring session finds; listeners carry a settable name.
 */
package cern.dip.g.model.contract;

import cern.dip.g.model.violations.Violation;

import java.util.List;

public interface ContractMonitoringEventListener {

	public void setName(String name);

	public String getName();

	public void onViolationsFound(List<Violation> violations);

}
