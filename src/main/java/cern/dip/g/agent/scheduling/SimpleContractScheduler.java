package cern.dip.g.agent.scheduling;

import cern.dip.g.model.contract.ContractManager;
import cern.dip.g.model.contract.ContractMonitoringEventListener;
import cern.dip.g.model.contract.ContractVersion;
import cern.dip.g.model.persistence.ContractDao;
import cern.dip.g.model.persistence.ContractScheduler;
import cern.dip.g.model.persistence.ContractStatusDao;
import cern.dip.g.model.subscription.SubscriptionEventListener;
import cern.dip.g.model.util.MatchContractIdPredicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.LogFactory;

/** Default implementation of <code>ContractScheduler</code>.<br><br>
*
* The <i>check interval time</i> is user adjustable.<br><br>
*
* The method {@link #stop()} is provided to be called at the destruction time of this class, 
* for instance if it is a Spring bean defined with a Spring destroy-method directive.
* 
*/
public class SimpleContractScheduler implements ContractScheduler {

	/**
	 * @param subscriptionEventListeners
	 */
	public void setSubscriptionEventListeners(
			List<SubscriptionEventListener> subscriptionEventListeners) {
		m_subscriptionEventListeners = subscriptionEventListeners;
	}

	/**
	 * @return the contract monitoring event listeners
	 */
	public List<ContractMonitoringEventListener> getContractMonitoringEventlisteners() {
		return m_contractMonitoringEventlisteners;
	}

	/**
	 * @param contractManager the contract manager to set
	 */
	public void setContractManager(ContractManager contractManager) {
		m_contractManager = contractManager;
	}

	/**
	 * @param contractMonitoringEventlisteners the contract monitoring event listeners to set
	 */
	public void setContractMonitoringEventlisteners(
			List<ContractMonitoringEventListener> contractMonitoringEventlisteners) {
		m_contractMonitoringEventlisteners = contractMonitoringEventlisteners;
	}

	/**
	 * @return the contractStatusDao
	 */
	public ContractStatusDao getContractStatusDao() {
		return m_contractStatusDao;
	}

	/**
	 * @param contractStatusDao the contractStatusDao to set
	 */
	public void setContractStatusDao(ContractStatusDao contractStatusDao) {
		m_contractStatusDao = contractStatusDao;
	}

	/**
	 * @return the contractDao
	 */
	public ContractDao getContractDao() {
		return m_contractDao;
	}

	/**
	 * @param contractDao the contractDao to set
	 */
	public void setContractDao(ContractDao contractDao) {
		m_contractDao = contractDao;
	}

	/**
	 * @return check interval
	 */
	public Long getCheckInterval() {
		return m_checkInterval;
	}

	/**
	 * @param checkInterval the checkInterval to set
	 */
	public void setCheckInterval(Long checkInterval) {
		m_checkInterval = checkInterval;
	}
	
	/**
	 * @return the contractManager
	 */
	public ContractManager getContractManager() {
		return m_contractManager;
	}

	/**
	 * Starts the contract refresh thread and the daily archiving timer
	 */
	public void init(){
		m_refreshContractStatusthread = new Thread(){			
			public void run(){
				try{
					// Loops until interrupted; a refresh that fails is logged and tried again at the
					// next check.
					while(true){
						LogFactory.getLog(getClass()).debug("Checking for active contracts");
						try{
							refreshContracts();
						}
						catch(RuntimeException re){
							LogFactory.getLog(getClass()).error("Could not refresh contracts", re);
						}
						// The sleep, not the refresh, is the usual interruption point, so stop
						// takes effect at most one check interval later.
						Thread.sleep(m_checkInterval);
					}
				}
				catch(InterruptedException ie){
					LogFactory.getLog(getClass()).debug("Contract Scheduler was interrupted ", ie);
				}				
			}						
		};
		// A non-daemon thread keeps the JVM alive until stop interrupts it.
		m_refreshContractStatusthread.setDaemon(false);
		m_refreshContractStatusthread.start();
		
		// schedules archiving of older values every 24 hours
		m_archiveOlderValuesTimer = new Timer();
		// The first archive runs immediately, then every 24 hours; Throwable is caught because an
		// escaping exception would cancel the Timer for good.
		m_archiveOlderValuesTimer.schedule(new TimerTask(){
			public void run() {
				try{
					m_contractStatusDao.archiveOlderValues();
				}
				catch(Throwable t){
					LogFactory.getLog(getClass()).error("Could not archive older values", t);
				}
			}
			}, 
			new Date(), 
			DateUtils.MILLIS_PER_DAY);
	}
	
	/**
	 * Stops monitoring activities for all active contracts, then interrupts
	 * the refresh thread and cancels the archiving timer
	 */
	public void stop(){
		// This list stays empty until a refresh completes.
		for( ContractVersion contract : m_activeContracts){
			try{
				m_contractManager.deactivateContractMonitoring(contract);
			}
			catch (Exception e){
				LogFactory.getLog(getClass()).warn("Exception while deactivating contract " + contract.getContractId(), e);
			}
		}
		m_refreshContractStatusthread.interrupt();
		m_archiveOlderValuesTimer.cancel();
	}

	/*
	 * Compares the contracts active according to the DAO with the
	 * contracts currently monitored. If a contract is not monitored but should be,
	 * it will be activated, and vice versa.
	 */
	final void refreshContracts(){
		/*
		 *  Get the active contracts according both to the DAO 
		 *  and the monitored contracts, to find out which ones should be stopped
		 *  or conversely if new ones should be started
		 */	
        List<ContractVersion> daoContracts = m_contractDao.getCurrentlyActiveContracts();
        List<ContractVersion> managerContracts = m_contractManager.getActiveContracts();
        
        List<ContractVersion> contractsToStop = new ArrayList<ContractVersion>();
        // Contracts monitored but no longer active in the DAO are stopped. A match needs both
        // contract id and version, so a new version stops the old one and starts the new one.
        CollectionUtils.selectRejected(
        							managerContracts, 
        							new ContractPresentInListPredicate(daoContracts), 
        							contractsToStop);
        
        LogFactory.getLog(getClass()).debug("Stopping " + contractsToStop.size());
        
        for(ContractVersion contractVersion : contractsToStop){
            // Stopping comes before activating, so an old version is released before its
            // replacement starts.
            m_contractManager.deactivateContractMonitoring(contractVersion);
        }

        List<ContractVersion> contractsToActivate = new ArrayList<ContractVersion>();
        CollectionUtils.selectRejected(
        						daoContracts, 
        						new ContractPresentInListPredicate(managerContracts), 
        						contractsToActivate);

        LogFactory.getLog(getClass()).debug("Activating " + contractsToActivate.size());
        
        /*
         *  only monitor the active contracts which are not already monitored
         */
        List<ContractVersion> fullContractInstancesToActivate = new ArrayList<ContractVersion>();
        
        if(contractsToActivate.size() > 0){
            for(ContractVersion contractVersion : contractsToActivate){            
                LogFactory.getLog(getClass()).debug("Querying XML definition for " + contractVersion.getContractId());
                // The DAO entries may be summaries; the full definition is fetched by primary key.
                // With a ResourceLoaderContractDao this call throws UnsupportedOperationException.
                ContractVersion c = m_contractDao.getContractByPrimaryKey(contractVersion.getId());
                LogFactory.getLog(getClass()).debug("XML definition loaded for " + contractVersion.getContractId());
                fullContractInstancesToActivate.add(c);
            }    
            
            LogFactory.getLog(getClass()).debug("Activating contracts");            
            // All new contracts are activated in one call with the shared listener lists.
            m_contractManager.activateContractMonitoring(fullContractInstancesToActivate 
            												, m_contractMonitoringEventlisteners 
            												, m_subscriptionEventListeners);
            LogFactory.getLog(getClass()).debug("Contracts activated, now monitoring publications");
        }

        // Rereads from the manager so stop deactivates what is actually monitored.
        m_activeContracts = m_contractManager.getActiveContracts();    	
	}

    /*
     * Predicate matching the contracts whose id and version are present
     * in a given list
     */
    class ContractPresentInListPredicate implements Predicate{

    	List<ContractVersion> m_listToCompare;
    	/**
    	 * @param listToCompare
    	 */
    	public ContractPresentInListPredicate(List<ContractVersion> listToCompare) {
    		super();
    		m_listToCompare = listToCompare;
    	}
    	/* (non-Javadoc)
    	 * @see org.apache.commons.collections.Predicate#evaluate(java.lang.Object)
    	 */
    	public boolean evaluate(Object object) {
    		ContractVersion cv = (ContractVersion) object;
    		// A linear search for each element, so each comparison costs managers × DAO entries.
    		return (null != CollectionUtils.find(m_listToCompare, new MatchContractIdPredicate(cv.getContractId(), cv.getVersionSequenceNumber())));
    	} 
    }
        
    
    protected Thread m_refreshContractStatusthread;
    
    protected Timer m_archiveOlderValuesTimer;    
    
    protected ContractDao m_contractDao;
    
    protected ContractManager m_contractManager;
    
    protected List<ContractMonitoringEventListener> m_contractMonitoringEventlisteners = new ArrayList<ContractMonitoringEventListener>();
    
    protected List<SubscriptionEventListener> m_subscriptionEventListeners = new ArrayList<SubscriptionEventListener>();    

    protected ContractStatusDao m_contractStatusDao;
    
    protected Long m_checkInterval = DateUtils.MILLIS_PER_MINUTE;
    
    private Collection<ContractVersion> m_activeContracts = new ArrayList<ContractVersion>();
}
