/*
 * Records one constraint violation: the constraint, the subscription and publication definition
 * involved, a timestamp, a message and an optional payload. Values are set only through the two
 * constructors and are read through getters.
 */
package cern.dip.g.model.violations;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.constraints.Constraint;

import java.util.Date;

/**
 * Model a violation.
 */

public class Violation {

    /**
     * Constraint which triggered the violation.
     */
    Constraint m_constraint;

    /**
     * Subscription of the source.
     */
    Subscription m_subscription;

    /**
     * Related publication definition
     */
    PublicationDefinition m_publicationDefinition;

    /**
     * Millis since epoch.
     */
    Long m_timestamp;

    /**
     * Text for human consumption.
     */
    String m_message;

    /**
     * Any payload associated to the message, ex. metric value, new subscription status...
     */
    Object m_payload;

    /**
     * Derives the definition from the subscription and stamps the current system time, so
     * subscription must not be null here.
     */
    public Violation(Constraint constraint, Subscription subscription, String message, Object payload){
        m_constraint = constraint;
        m_subscription = subscription;
        m_message = message;
        m_payload = payload;

        m_publicationDefinition = subscription.getPublicationDefinition();
        m_timestamp = (new Date()).getTime();
    }

    /**
     * Stores every value as given, including the definition and timestamp; nothing is derived, so
     * a null subscription is accepted and either object value may be null.
     */
    public Violation(Constraint constraint, Subscription subscription, PublicationDefinition publicationDefinition, Long timestamp, String message, Object payload){
        m_constraint = constraint;
        m_subscription = subscription;
        m_publicationDefinition = publicationDefinition;
        m_timestamp = timestamp;
        m_message = message;
        m_payload = payload;
    }

    public Constraint getConstraint() {
        return m_constraint;
    }

    public Subscription getSubscription() {
        return m_subscription;
    }

    public PublicationDefinition getPublicationDefinition() {
        return m_publicationDefinition;
    }

    public Long getTimestamp() {
        return m_timestamp;
    }

    public String getMessage() {
        return m_message;
    }

    public Object getPayload() {
        return m_payload;
    }
}
