/*
 * Persists a list of violations in a single call.
 */
package cern.dip.g.model.persistence;

import cern.dip.g.model.violations.Violation;

import java.util.List;

public interface ViolationDao<V extends ViolationRow> {
	void logViolations(List<Violation> violations);
}
