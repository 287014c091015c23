/*
 * Base for constraints tied to one publication definition: it stores that definition and a name,
 * and builds single-violation lists for subclasses.
 */
package cern.dip.g.model.constraints;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.violations.Violation;

import java.util.ArrayList;
import java.util.List;

public abstract class SubscriptionBasedConstraint implements Constraint {
	
	PublicationDefinition m_publicationDefinition;
	
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * Defaults to the runtime subclass's canonical name, so each subclass reports its own class
	 * name unless setName replaces it.
	 */
	String m_name=this.getClass().getCanonicalName();

	public String getName(){
		return m_name;
	}
	
	public PublicationDefinition getPublicationDefinition() {
		return m_publicationDefinition;
	}
	public void setPublicationDefinition(PublicationDefinition publicationDefinition) {
		m_publicationDefinition = publicationDefinition;
	}

	/**
	 * Wraps one Violation carrying this constraint, the subscription, the current name and the
	 * payload in a new list.
	 */
	protected List<Violation> logViolation(Subscription subscription, Object payload){
		List<Violation> result = new ArrayList<Violation>();
		Violation v = new Violation(this, subscription, getName(), payload);
		result.add(v);
		return result;
	}
	
}
