/*
 * Holds a configurable rate, defaulting to 500, for a subscription-based constraint whose check
 * returns null, which the Constraint contract reads as no violations.
 */
package cern.dip.g.model.constraints;

import cern.dip.g.model.contract.ContractMonitoringSession;
import cern.dip.g.model.violations.Violation;

import java.util.List;

public class ConstraintOnHeartBeat extends SubscriptionBasedConstraint {
	
	long m_rate=500;
	
	public long getRate() {
		return m_rate;
	}

	public void setRate(long rate) {
		m_rate = rate;
	}
	
	@Override
	public List<Violation> applyConstraint(ContractMonitoringSession session, Object toValidate) {
		return null;
	}

}
