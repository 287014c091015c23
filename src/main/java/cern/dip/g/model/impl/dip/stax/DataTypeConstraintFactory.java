/*
 * Turns a data-type constraint into a compiled XML Schema by grafting a type definition into a
 * template schema read once from the classpath. The element form looks up a named type in the map
 * of DOM documents given to the constructor and appends a deep copy of its root under the
 * template's first XML Schema element. The inline form builds a complexType holding one element
 * named value, whose type attribute is the given text. Either way the DOM is compiled with the
 * shared SchemaFactory, and both the schema and the DOM are stored on a new ConstraintOnDataType.
 */
package cern.dip.g.model.impl.dip.stax;

import cern.dip.g.model.constraints.SubscriptionBasedConstraint;
import cern.dip.g.model.constraints.datatype.dip.ConstraintOnDataType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.events.StartElement;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DataTypeConstraintFactory implements IConstraintFactory {

	private static String HOST_XSD_FRAGMENT;
	private static final String XMLSCHEMA_URI = "http://www.w3.org/2001/XMLSchema";
	SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLSCHEMA_URI);
	Map<String, Document> dipTypes;
	static {
		// Runs once at class load; if the resource is missing or cannot be read, class
		// initialisation fails and the class cannot be used.
		try {
			HOST_XSD_FRAGMENT = StaxDipContractFactory.convertStreamToString(StaxDipContractFactory.class
					.getClassLoader().getResource("cern/dip/g/model/constraints/datatype/dip/schemaTemplate.xsd")
					.openStream());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public DataTypeConstraintFactory(Map<String, Document> dipTypes) {
		this.dipTypes = dipTypes;
	}

	@Override
	public SubscriptionBasedConstraint create(StartElement startElement) {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so that getElementsByTagNameNS and importNode see the
		// template's XML Schema namespace.
		dbf.setNamespaceAware(true);
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			throw new RuntimeException(e1);
		}

		// This read is outside the try below, so a missing type attribute ends in a plain
		// NullPointerException, not the message about Structured Data Definitions.
		String dipType = startElement.getAttributeByName(StaxDipContractFactory.FW_DIP_TYPE_ATTR_QNAME)
				.getValue();

		Document dipTypeDoc = dipTypes.get(dipType);

		if (dipTypeDoc == null) {
			throw new RuntimeException("DIP Type '" + dipType + "' is not declared in the contract document.");
		}

		try {
			// Parsed again on every call, so each constraint gets its own DOM to change; getBytes
			// uses the platform default charset.
			Document xsdDoc = db.parse(new ByteArrayInputStream(HOST_XSD_FRAGMENT.getBytes()));

			ConstraintOnDataType codt = new ConstraintOnDataType();

			Element typeRoot = (Element) xsdDoc.getDocumentElement().getElementsByTagNameNS(
					XMLSCHEMA_URI, "element").item(0);

			// importNode makes a deep copy owned by xsdDoc, so the type document stored in the map
			// is left unchanged and can be reused.
			Element importedTypeNode = (Element) xsdDoc.importNode(dipTypeDoc.getDocumentElement(), true);

			typeRoot.appendChild(importedTypeNode);

			Schema schema = schemaFactory.newSchema(new DOMSource(xsdDoc));
			codt.setPublicationFormatSchema(schema);

			codt.setSchemaDocument(xsdDoc);

			return codt;
		} catch (DOMException dome) {
			throw new RuntimeException(dome);
		} catch (SAXException saxe) {
			throw new RuntimeException(saxe);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} catch (NullPointerException npe) {
			throw new RuntimeException(
					"Could not create datatype XSD document : please check the Contract XML's Structured Data Definitions section");
		}
	}

	@Override
	public SubscriptionBasedConstraint create(String inlineConstraintText) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			throw new RuntimeException(e1);
		}

		try {
			Document xsdDoc = db.parse(new ByteArrayInputStream(HOST_XSD_FRAGMENT.getBytes()));

			ConstraintOnDataType codt = new ConstraintOnDataType();

			// Unlike the element form, this matches the literal qualified name, so it finds the
			// element only when the template uses the xsd prefix; no NullPointerException is
			// caught here.
			Element typeRoot = (Element) xsdDoc.getDocumentElement().getElementsByTagName("xsd:element").item(0);

			// <xsd:complexType>
			Element complexTypeElement = xsdDoc.createElementNS(XMLSCHEMA_URI, "complexType");

			// <xsd:all>
			Element allElement = xsdDoc.createElementNS(XMLSCHEMA_URI, "all");

			// <xsd:element name="value" type="java.lang.Boolean" />
			Element newTypeElement = xsdDoc.createElementNS(XMLSCHEMA_URI, "element");
			newTypeElement.setAttribute("name", "value");
			// Example: inline text xsd:boolean gives complexType, then all, then element
			// name="value" type="xsd:boolean", nested under the template element.
			newTypeElement.setAttribute("type", inlineConstraintText);

			// chunks together the above..
			complexTypeElement.appendChild(allElement);
			allElement.appendChild(newTypeElement);
			typeRoot.appendChild(complexTypeElement);

			Schema schema = schemaFactory.newSchema(new DOMSource(xsdDoc));
			codt.setPublicationFormatSchema(schema);

			codt.setSchemaDocument(xsdDoc);

			return codt;
		} catch (DOMException dome) {
			throw new RuntimeException(dome);
		} catch (SAXException saxe) {
			throw new RuntimeException(saxe);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

}
