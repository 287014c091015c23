/*
 * Writes rows taken from an iterator, and loads rows for a tree node's children within a date
 * range.
 */
package cern.dip.g.model.persistence;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface PublicationValueDao<R extends PublicationValueRow> {
	void logValues(Iterator<R> values);
	List<R> loadChildPublicationsAndData(Integer parentNodeId, Integer treeNodeId, Date startDate, Date endDate);
}
