package cern.dip.g.model.constraints.datatype.dip;

import cern.dip.g.model.constraints.SubscriptionBasedConstraint;
import cern.dip.g.model.contract.ContractMonitoringSession;
import cern.dip.g.model.impl.dip.subscription.DipSubscriptionEvent;
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum;
import cern.dip.g.model.violations.Violation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.validation.Schema;
import javax.xml.validation.ValidatorHandler;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Describes a constraint on the data type of a DIP publication
 *
 */
public class ConstraintOnDataType extends SubscriptionBasedConstraint {

	Schema m_publicationFormatSchema;
	
	Document m_schemaDocument;
	
	public Document getSchemaDocument() {
		return m_schemaDocument;
	}

	public void setSchemaDocument(Document schemaDocument) {
		m_schemaDocument = schemaDocument;
	}

	public Schema getPublicationFormatSchema() {
		return m_publicationFormatSchema;
	}

	public void setPublicationFormatSchema(Schema publicationFormatSchema) {
		m_publicationFormatSchema = publicationFormatSchema;
	}


	/**
	 * Gets a {@link DipSubscriptionEvent} and validates whether the data received conforms to this constraint.
	 * Works only for data updates coming with a payload.  
	 * @param session used to look up the subscription of the violations
	 * @param toValidate must be a {@link DipSubscriptionEvent}
	 */
	@Override
	public List<Violation> applyConstraint(ContractMonitoringSession session, Object toValidate){
	
		// Throws ClassCastException for anything that is not a DipSubscriptionEvent, and needs the
		// schema to be set before the call.
		DipSubscriptionEvent event = (DipSubscriptionEvent) toValidate;
		// Events other than data updates carry no payload to check, so they yield null rather than
		// an empty list.
		if (!event.getEventType().equals(SubscriptionEventTypeEnum.DATA_UPDATED))
			return null;
		
		// A new validator handler is made for each call, because the error handler keeps
		// per-document state.
		ValidatorHandler vh = m_publicationFormatSchema.newValidatorHandler();
		DipErrorHandler handler = new DipErrorHandler(vh);
		vh.setErrorHandler(handler);
		DIPDataSAXFilter filter = new DIPDataSAXFilter();
		
		// Event chain: filter, then error handler, then validator handler; errors come back
		// through the handler that was registered on the validator.
		filter.setContentHandler(handler);
		
		List<Violation> parseViolations = null;
		try {
			filter.parse(event.getPayload());
		} catch (SAXException saxe) {
			// A parse failure stops the document early; the schema errors collected before it are
			// still reported below.
			parseViolations = logViolation(session.getSubscription(this.getPublicationDefinition()), saxe.getMessage());
		}
		Map<String, String> schemaErrors = handler.getLoggedErrors();
		
		ArrayList<Violation> result = new ArrayList<Violation>();
		if (parseViolations != null)
			result.addAll(parseViolations);
		for (String fieldName : schemaErrors.keySet()){
			// One violation per DIP tag, carrying only that tag's first schema error message; no
			// payload is attached.
			result.add(new Violation(this, session.getSubscription(this.getPublicationDefinition()), "DIP tag '"+fieldName+"' : "+schemaErrors.get(fieldName),null));
		}
		// Always a list here, possibly empty, unlike the null returned for events that are not
		// data updates.
		return result;
	}
	
	
	
}// end of class
