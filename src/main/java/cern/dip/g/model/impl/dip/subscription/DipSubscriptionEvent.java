/*
 * A subscription event whose payload is DIP data, and whose quality is worked out from that data's
 * DIP quality code. getQuality calls extractDataQuality on the payload, so it needs an event built
 * with the three-argument constructor. The two-argument constructor passes a null payload.
 */
package cern.dip.g.model.impl.dip.subscription;

import cern.dip.DipData;
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition;
import cern.dip.g.model.impl.dip.publication.DipPublicationField;
import cern.dip.g.model.subscription.SubscriptionEvent;
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

public class DipSubscriptionEvent extends
		SubscriptionEvent<DipData, DipGSubscription, DipPublicationField, DipPublicationDefinition>
{

	public DipSubscriptionEvent(SubscriptionEventTypeEnum eventType, DipGSubscription subscription,
			DipData payload)
	{
		super(eventType, subscription, payload);
	}

	public DipSubscriptionEvent(SubscriptionEventTypeEnum eventType, DipGSubscription subscription)
	{
		super(eventType, subscription, null);
	}

	@Override
	public SubscriptionStatusEnum getQuality()
	{

		int dipQuality = getPayload().extractDataQuality();

		// map the DIP data quality code to a subscription status
		switch (dipQuality)
		{
		// Code 1 gives GOOD, 0 gives BAD and -1 gives INACTIVE. Code 2 and any unknown code, such
		// as 5, give UNCERTAIN.
		case 0:
			return SubscriptionStatusEnum.BAD;
		case 1:
			return SubscriptionStatusEnum.GOOD;
		case -1:
			return SubscriptionStatusEnum.INACTIVE;
		case 2:
			return SubscriptionStatusEnum.UNCERTAIN;
		default:
			return SubscriptionStatusEnum.UNCERTAIN;

		}
	}
}
