package cern.dip.g.model.violations;

import cern.dip.g.model.contract.ContractMonitoringEventListener;
import cern.dip.g.model.persistence.ViolationDao;

import java.util.List;

/**
 * Stores the violations that contract monitoring sessions find through a {@link ViolationDao}.
 */
public class ViolationLogger implements ContractMonitoringEventListener {

	String m_name;

	ViolationDao m_violationDao;

	/**
	 * Must be set before the first non-empty list arrives, or onViolationsFound throws
	 * NullPointerException.
	 */
	public void setViolationDao(ViolationDao violationDao) {
		m_violationDao = violationDao;
	}

	@Override
	public void setName(String name) {
		m_name = name;
	}

	@Override
	public String getName() {
		return m_name;
	}

	/**
	 * Sessions also call this with empty lists, which are not passed on.
	 */
	@Override
	public void onViolationsFound(List<Violation> violations) {
		if (!violations.isEmpty()) {
			m_violationDao.logViolations(violations);
		}
	}
}
