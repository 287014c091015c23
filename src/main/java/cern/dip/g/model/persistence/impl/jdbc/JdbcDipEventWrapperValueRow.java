/*
 * Adapts a DIP subscription event into the value row shape used for JDBC storage. The agent name
 * comes from the constructor; values, timestamp and status are read from the event payload on
 * every call, and the publication and contract names come from the event's publication definition.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.BadParameter;
import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.TypeMismatch;
import cern.dip.g.model.impl.dip.subscription.DipSubscriptionEvent;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

import java.util.HashMap;
import java.util.Map;

public class JdbcDipEventWrapperValueRow extends SimpleDipValueRow {
	
	DipSubscriptionEvent m_event;
	
	public JdbcDipEventWrapperValueRow(String agentName, DipSubscriptionEvent event) {
		super.setAgentName(agentName);
		m_event = event;
	}
	
	@Override
	public Map<String, Object> getValues() {
		DipData dipData = m_event.getPayload();
		Map<String, Object> values = new HashMap<String, Object>();
		
		String[] dipFields = dipData.getTags();
		try {
			for (int i = 0; i < dipFields.length; i++) {
				// Each tag is extracted with the method matching its type id; an unknown id stores
				// null for that tag.
				values.put(dipFields[i], extractDipObjectValue(dipData.getValueType(dipFields[i]), dipData, dipFields[i]));
			}
		} catch (DipException e) {
			 // On the first failing field the loop stops: fields already read stay, later ones are
			 // lost, and an "ERROR" entry marks it.
			 values.put("ERROR", "Remaining fields corrupted !");
		}
		return values;
	}
	

	
	private static Object extractDipObjectValue(int valueType, DipData dipData, String fieldName) throws TypeMismatch, BadParameter {
		Object value = null;
		// Scalar ids run 1 to 8; each array id is ten times its scalar id, for example 4 int and
		// 40 int array.
		switch (valueType) {
		// scalar DIP type ids
		case 1: 
			value = dipData.extractBoolean(fieldName);break;
		case 2: 
			value = dipData.extractByte(fieldName);break;
		case 3: 
			value = dipData.extractShort(fieldName);break;
		case 4: 
			value = dipData.extractInt(fieldName);break;
		case 5: 
			value = dipData.extractLong(fieldName);break;
		case 6: 
			value = dipData.extractFloat(fieldName);break;
		case 7: 
			value = dipData.extractDouble(fieldName);break;
		case 8: 
			value = dipData.extractString(fieldName);break;

		// array DIP type ids
		case 10: 
			value = dipData.extractBooleanArray(fieldName);break;
		case 20: 
			value = dipData.extractByteArray(fieldName);break;
		case 30: 
			value = dipData.extractShortArray(fieldName);break;
		case 40: 
			value = dipData.extractIntArray(fieldName);break;
		case 50: 
			value = dipData.extractLongArray(fieldName);break;
		case 60: 
			value = dipData.extractFloatArray(fieldName);break;
		case 70: 
			value = dipData.extractDoubleArray(fieldName);break;
		case 80: 
			value = dipData.extractStringArray(fieldName);break;
		default:
			break;
		}
		return value;
	}

	@Override
	public Long getTimestamp() {
		return m_event.getPayload().extractDipTime().getAsMillis();
	}


	@Override
	public SubscriptionStatusEnum getSubscriptionStatus() {
		SubscriptionStatusEnum result;
		// Quality -1, 0 and 2 map to inactive, bad and uncertain; any other value counts as good.
		switch (m_event.getPayload().extractDataQuality()) {
		case -1:
			result = SubscriptionStatusEnum.INACTIVE;
			break;

		case 0:
			result = SubscriptionStatusEnum.BAD;
			break;

		case 2:
			result = SubscriptionStatusEnum.UNCERTAIN;
			break;

		default:
			result = SubscriptionStatusEnum.GOOD;
			break;
		}
		return result;
	}

	@Override
	public String getPublicationName() {
		return m_event.getPublicationDefinition().getName();
	}


	@Override
	public String getContractVersionId() {
		// Uses the contract id of the definition's parent contract, the same value
		// saveContractVersion stores as contract_version_id.
		return m_event.getPublicationDefinition().getParentContract().getContractId();
	}

}
