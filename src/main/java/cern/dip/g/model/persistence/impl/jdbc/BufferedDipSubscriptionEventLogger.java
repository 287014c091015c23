package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.impl.dip.subscription.DipSubscriptionEvent;
import cern.dip.g.model.persistence.AbstractBufferedSubscriptionEventLogger;
import cern.dip.g.model.subscription.SubscriptionEvent;

import java.util.Collection;
import java.util.Iterator;

/**
 * Buffer DIP PublicationValues, which are only added to the {@link PublicationValueDao}
 * at a given Interval. If a newer value is available when another value for the same
 * {@link PublicationDefinition} is still in the queue, it will be updated. 
 *
 */
public class BufferedDipSubscriptionEventLogger extends AbstractBufferedSubscriptionEventLogger<JdbcDipEventWrapperValueRow> {
	
	
	@Override
	protected Iterator<JdbcDipEventWrapperValueRow> createEventWrapperIterator(Collection<SubscriptionEvent> events) {
		return new DipEventWrapperValueIterator(events);
	}


	/**
	 * Converts lazily, one row per next call. Every event must be a DipSubscriptionEvent, or next
	 * fails with a ClassCastException.
	 */
	public class DipEventWrapperValueIterator implements Iterator<JdbcDipEventWrapperValueRow> {

		Iterator<SubscriptionEvent> m_delegate;

		public DipEventWrapperValueIterator(Collection<SubscriptionEvent> valuesToFlush) {
			m_delegate = valuesToFlush.iterator();
		}

		@Override
		public boolean hasNext() {
			return m_delegate.hasNext();
		}

		@Override
		public JdbcDipEventWrapperValueRow next() {
			// Every row gets the agent name read at conversion time.
			return new JdbcDipEventWrapperValueRow(getAgentName(), (DipSubscriptionEvent)m_delegate.next());
		}

		@Override
		public void remove() {
			// Removing is not supported, because the events come from a snapshot of the buffer.
			throw new UnsupportedOperationException();
		}

	}

}
