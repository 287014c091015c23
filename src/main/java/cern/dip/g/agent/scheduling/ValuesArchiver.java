/*
 * Runs ContractStatusDao.archiveOlderValues on a timer, first when init() is called and then every
 * m_archiveDelay milliseconds. Both setters must be called before init(), and stop() cancels the
 * timer.
 */
package cern.dip.g.agent.scheduling;

import cern.dip.g.model.persistence.ContractStatusDao;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.LogFactory;

/**
 * Periodically archives older values through the
 * <code>ContractStatusDao</code>.<br><br>
 * 
 */
public class ValuesArchiver {
	public void setArchiveDelay(Long archiveDelay) {
		m_archiveDelay = archiveDelay;
	}

	public void init(){
		
		// The Timer thread is not a daemon, so it keeps the JVM alive until stop() is called.
		m_archiveOlderValuesTimer = new Timer();
		m_archiveOlderValuesTimer.schedule(
			new TimerTask(){
				public void run() {
					// Throwable is caught because an exception escaping a TimerTask would cancel
					// all later runs.
					try{
						LogFactory.getLog(getClass()).warn("Now purging older values");
						m_contractStatusDao.archiveOlderValues();
						LogFactory.getLog(getClass()).warn("Purging older values completed");						
					}
					catch(Throwable t){
						LogFactory.getLog(getClass()).error("Could not archive older values", t);
					}
				}
				}, 
				new Date(), 
				m_archiveDelay);				
	}
	
	/**
	 * Cancels the archiving timer, for instance as the Spring destroy-method of this bean.
	 */
	public void stop(){
		m_archiveOlderValuesTimer.cancel();
	}

	public void setContractStatusDao(ContractStatusDao contractStatusDao) {
		m_contractStatusDao = contractStatusDao;
	}

	ContractStatusDao m_contractStatusDao;	
    
    protected Timer m_archiveOlderValuesTimer;  
    
    /**
     * Defaults to one day; Timer rejects a period of zero or less with IllegalArgumentException.
     */
    protected Long m_archiveDelay = DateUtils.MILLIS_PER_DAY;
}
