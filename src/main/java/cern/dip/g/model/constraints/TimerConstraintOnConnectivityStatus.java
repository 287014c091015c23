/*
 * Checks that the subscription for the configured publication definition has a desired
 * connectivity status, and reports a violation carrying the observed status otherwise. Refresh
 * rate and grace period are exposed through TimeBasedConstraint for whatever schedules the check.
 * The grace period defaults to 2000, while the refresh rate stays null unless a constructor or
 * setter supplies it.
 */
package cern.dip.g.model.constraints;

import cern.dip.g.model.Subscription;
import cern.dip.g.model.contract.ContractMonitoringSession;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

import java.util.List;

/**
 * Once applied, if the property is not as expected, it generates a violation
 * 
 *
 */
public class TimerConstraintOnConnectivityStatus extends SubscriptionBasedConstraint implements TimeBasedConstraint  {
	
	SubscriptionStatusEnum m_desiredConnectivityStatus;
	
	Long m_refreshRate;
	
	/**
	 * Kept when the no-argument or two-argument constructor is used; the three-argument one
	 * overwrites it, even with null.
	 */
	Long m_gracePeriod=2000L;

	
	public SubscriptionStatusEnum getDesiredConnectivityStatus() {
		return m_desiredConnectivityStatus;
	}

	public void setDesiredConnectivityStatus(SubscriptionStatusEnum desiredConnectivityStatus) {
		m_desiredConnectivityStatus = desiredConnectivityStatus;
	}
	
	
	
	
	@Override
	public Long getGracePeriod() {
		return m_gracePeriod;
	}

	public void setGracePeriod(Long gracePeriod) {
		m_gracePeriod = gracePeriod;
	}
	
	

	public void setRefreshRate(Long refreshRate) {
		m_refreshRate = refreshRate;
	}

	public TimerConstraintOnConnectivityStatus(){
	}

	public TimerConstraintOnConnectivityStatus(SubscriptionStatusEnum desiredStatus, Long refreshRate){
		m_desiredConnectivityStatus = desiredStatus;
		m_refreshRate = refreshRate;
	}
	
	
	public TimerConstraintOnConnectivityStatus(SubscriptionStatusEnum desiredStatus, Long refreshRate, Long gracePeriod){
		m_desiredConnectivityStatus = desiredStatus;
		m_refreshRate = refreshRate;
		m_gracePeriod = gracePeriod;
	}
	
	@Override
	public Long getRefreshRate() {
		return m_refreshRate;
	}
	
	/*
	 * toValidate is always the ContractMonitoringSession
	 * @see cern.dip.g.model.constraints.Constraint#applyConstraint(cern.dip.g.model.contract.ContractMonitoringSession, java.lang.Object)
	 */
	@Override
	public List applyConstraint(ContractMonitoringSession session, Object toValidate){
		// This is a reference comparison, not equals, so any other object, including an equal
		// copy, throws.
		if (session!=toValidate)
			throw new IllegalArgumentException("This constraint validates only monitoring sessions");
		SubscriptionStatusEnum status = session.getSubscriptionStatus(getPublicationDefinition());
		
		// if the status is not known, presume it's inactive
		if (status==null)
			status=SubscriptionStatusEnum.INACTIVE;
		// Enums compare by identity; because status is never null here, a null desired status
		// makes every check fail.
		if (m_desiredConnectivityStatus!=status){
			Subscription subscription = session.getSubscription(getPublicationDefinition());
			return logViolation(subscription, status);
		}
		// Null means no violations, per the Constraint contract.
		return null;
	}

	
}
