package cern.dip.g.model.constraints;

/**
 * Any {@link Constraint} which is time dependent must implement this interface.
 *
 */
public interface TimeBasedConstraint extends Constraint {
	
	/**
	 * Some constraints need a special refresh rate
	 */
	public Long getRefreshRate();
	
	/**
	 * The grace period associated with violations of this constraint
	 */
	public Long getGracePeriod();

}
