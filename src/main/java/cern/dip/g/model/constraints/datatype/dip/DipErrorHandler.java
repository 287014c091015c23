package cern.dip.g.model.constraints.datatype.dip;

import java.util.HashMap;
import java.util.Map;

import javax.xml.validation.ValidatorHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Forwards the SAX events to a wrapped {@link ValidatorHandler} and collects
 * the validation errors per DIP tag.
 *
 */
public class DipErrorHandler extends DefaultHandler{
	/**
	 * Note that we consume the events, so that we do our own analysis and when events arrive to the wrapped
	 * {@link ValidatorHandler} it's just to get the grammar validation.
	 * Any location information in there is uninteresting.
	 */
	ValidatorHandler m_vh;
	
	/**
	 * Set by the first publication element, so that the root is never recorded as a field name.
	 */
	boolean m_startedPublication;
	
	String m_lastFieldName;
	
	/**
	 * Created again on every startDocument, so errors never carry over from one parse to the next.
	 */
	Map<String, String> m_loggedErrors;
	
	
	/**
	 * A map of <DIP tag, errorMessage>. DIP tag is the name of the last field element started before the error.
	 */
	public Map<String, String> getLoggedErrors() {
		return m_loggedErrors;
	}
	
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		m_vh.characters(ch, start, length);
	}
	
	public void endDocument() throws SAXException {
		m_vh.endDocument();
	}
	
	public void endElement(String uri, String localName, String name) throws SAXException {
		m_vh.endElement(uri, localName, name);
	}
	
	public void endPrefixMapping(String prefix) throws SAXException {
		m_vh.endPrefixMapping(prefix);
	}


	/**
	 * Delegates equality to the wrapped handler, so this object is not equal to itself unless the
	 * handler is.
	 */
	public boolean equals(Object obj) {
		return m_vh.equals(obj);
	}


	public ContentHandler getContentHandler() {
		return m_vh.getContentHandler();
	}


	public ErrorHandler getErrorHandler() {
		return m_vh.getErrorHandler();
	}


	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		m_vh.ignorableWhitespace(ch, start, length);
	}


	public void processingInstruction(String target, String data) throws SAXException {
		m_vh.processingInstruction(target, data);
	}


	public void setContentHandler(ContentHandler receiver) {
		m_vh.setContentHandler(receiver);
	}


	public void setDocumentLocator(Locator locator) {
		m_vh.setDocumentLocator(locator);
	}


	public void setErrorHandler(ErrorHandler errorHandler) {
		m_vh.setErrorHandler(errorHandler);
	}


	public void skippedEntity(String name) throws SAXException {
		m_vh.skippedEntity(name);
	}


	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		m_vh.startPrefixMapping(prefix, uri);
	}


	public DipErrorHandler(ValidatorHandler vh) {
		super();
		this.m_vh = vh;
		
	}

	@Override
	public void startDocument() throws SAXException {
		m_startedPublication=false;
		m_lastFieldName=null;
		// Resetting here is what allows one handler to take more than one document.
		m_loggedErrors = new HashMap<String,String>();
		m_vh.startDocument();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (!m_startedPublication && localName.equals("publication")) m_startedPublication=true;
		else{
			// Item elements keep the enclosing tag as the current field, so item errors are filed
			// under their tag.
			if (m_startedPublication && !localName.equals(DIPDataSAXFilter.EL))
				m_lastFieldName=localName;
		}
		m_vh.startElement(namespaceURI, localName, qName, atts);
	}
	
	@Override
	public void error(SAXParseException e) {
		//likewise, do our own stuff, ignore locator info
		String msg = e.getMessage();
		// Drops the text up to the first colon plus the following space; for example "cvc-type:
		// bad" becomes "bad". A message with no colon is kept whole.
		int firstColon = msg.indexOf(':');
		// Only the first error for each tag is kept; errors raised before any tag starts are
		// stored under a null key.
		if (!m_loggedErrors.containsKey(m_lastFieldName))
			m_loggedErrors.put(m_lastFieldName, msg.substring(firstColon == -1 ? 0 : Math.min(firstColon + 2, msg.length())));
	}


}
