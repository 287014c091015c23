/*
 * Buffers data-update subscription events, keeping only the newest event per publication
 * definition, and writes them in batches to a PublicationValueDao on a timer. onSubscriptionEvent
 * and flushValuesToDao share m_valuesBuffer under its own lock. The timer thread swaps the buffer
 * contents out and then logs them through the iterator the subclass builds. Set the DAO and flush
 * interval before init, because init schedules with the interval it reads at that moment.
 */
package cern.dip.g.model.persistence;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.subscription.SubscriptionEvent;
import cern.dip.g.model.subscription.SubscriptionEventListener;
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.LogFactory;

public abstract class AbstractBufferedSubscriptionEventLogger<R extends PublicationValueRow> implements SubscriptionEventListener {
	
	PublicationValueDao m_publicationValueDao;
	
	String m_agentName;
	
	public String getAgentName() {
		return m_agentName;
	}

	public void setAgentName(String agentName) {
		this.m_agentName = agentName;
	}

	public void setPublicationValueDao(PublicationValueDao publicationValueDao) {
		this.m_publicationValueDao = publicationValueDao;
	}
	
	/**
	 * Keyed by definition, so a newer event replaces an unflushed older one: three updates of one
	 * publication within one interval yield a single row.
	 */
	Map<PublicationDefinition,SubscriptionEvent> m_valuesBuffer = new HashMap<PublicationDefinition,SubscriptionEvent>();
	
	Timer m_timer = new Timer();
	
	/**
	 * Milliseconds, used as both the first delay and the period.
	 */
	Long m_flushInterval = 2000L;
	
	public void setFlushInterval(Long flushInterval) {
		this.m_flushInterval = flushInterval;
	}

	public void init() {
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				flushValuesToDao();
			}
		}, m_flushInterval, m_flushInterval);
	}

	/**
	 * Cancels the flush timer, for instance as the Spring destroy-method of this bean.
	 */
	public void stop() {
		m_timer.cancel();
	}

	@Override
	public void onSubscriptionEvent(SubscriptionEvent subscriptionEvent) {
		if (SubscriptionEventTypeEnum.DATA_UPDATED.equals(subscriptionEvent.getEventType())) {
			PublicationDefinition pubDef = subscriptionEvent.getPublicationDefinition();
		
			synchronized (m_valuesBuffer) {
				m_valuesBuffer.put(pubDef, subscriptionEvent);
			}
		}
	}
	
	public void flushValuesToDao() {
		// Skips the DAO call and the lock when nothing is buffered.
		if (m_valuesBuffer.size() > 0) {
			Collection<SubscriptionEvent> valuesToFlush = null;
			// The snapshot is copied and cleared under the lock, so the DAO write runs without it
			// and incoming events are not blocked by a slow write.
			synchronized (m_valuesBuffer) {
				valuesToFlush = new ArrayList<SubscriptionEvent>(m_valuesBuffer.values());
				m_valuesBuffer.clear();
			}
			try {
				m_publicationValueDao.logValues(createEventWrapperIterator(valuesToFlush));
			}catch(RuntimeException re) {
				LogFactory.getLog(getClass()).error(re);
			}
		}
	}
	
	protected abstract Iterator<R> createEventWrapperIterator(Collection<SubscriptionEvent> events);
	
}
