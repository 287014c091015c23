/*
 * Carries one subscription event: its type, the subscription it came from, a payload of
 * caller-chosen type and the publication definition it concerns. The definition is either passed
 * in or read from the subscription at construction.
 */
package cern.dip.g.model.subscription;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.PublicationField;
import cern.dip.g.model.Subscription;

/**
 * Class to model a subscription message.
 *
 */

public class SubscriptionEvent<PAYLOAD, SUBSCRIPTION extends Subscription, PUBLICATION_FIELD extends PublicationField, PUBLICATION_DEF extends PublicationDefinition<PUBLICATION_FIELD>> {

    SubscriptionEventTypeEnum m_eventType;

    SUBSCRIPTION m_subscription;

    PAYLOAD m_payload;

    PUBLICATION_DEF m_publicationDefinition;

    public SubscriptionEventTypeEnum getEventType(){
        return m_eventType;
    }

    /**
     * Reads the definition from the subscription through an unchecked cast, so subscription must
     * not be null here.
     */
    public SubscriptionEvent(SubscriptionEventTypeEnum eventType, SUBSCRIPTION subscription, PAYLOAD payload) {
        m_eventType = eventType;
        m_subscription = subscription;
        m_payload = payload;
        m_publicationDefinition = (PUBLICATION_DEF) m_subscription.getPublicationDefinition();
    }

    /**
     * Stores the given definition as is, without consulting the subscription.
     */
    public SubscriptionEvent(SubscriptionEventTypeEnum eventType, SUBSCRIPTION subscription, PAYLOAD payload,
                             PUBLICATION_DEF publicationDefinition) {
        m_eventType = eventType;
        m_subscription = subscription;
        m_payload = payload;
        m_publicationDefinition = publicationDefinition;
    }

    public SUBSCRIPTION getSubscription(){
        return m_subscription;
    }

    public PAYLOAD getPayload(){
        return m_payload;
    }

    public PUBLICATION_DEF getPublicationDefinition(){
        return m_publicationDefinition;
    }

    /**
     * Always reports GOOD, whatever the event type or payload.
     */
    public SubscriptionStatusEnum getQuality(){
        return SubscriptionStatusEnum.GOOD;
    }

}
