package cern.dip.g.model.impl.dip.stax;

import cern.dip.g.model.constraints.ConstraintOnHeartBeat;
import cern.dip.g.model.constraints.SubscriptionBasedConstraint;
import cern.dip.g.model.constraints.TimerConstraintOnConnectivityStatus;
import cern.dip.g.model.contract.ContractFactory;
import cern.dip.g.model.contract.ContractVersion;
import cern.dip.g.model.impl.dip.DipContractVersion;
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.dom.DOMResult;

import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * This class parses full contracts (i.e. the root element is contract) and
 * creates DipContractVersion instances. It uses StAX for parsing.
 * 
 */
public class StaxDipContractFactory implements ContractFactory, EventFilter
{
	/**
	 * Contract elements and their nested dipType elements live in this namespace, and only XML
	 * Schema elements directly after a dipType are copied into its type document.
	 */
	public static final QName FW_STRUCTURED_DEFINITIONS_QNAME = new QName(
			"http://cern.ch/jcop/FWExternalSystem", "structuredDataDefinitions");
	public static final QName FW_DIP_TYPE_ATTR_QNAME = new QName("dipType");
	public static final QName C_DIP_TYPE_QNAME = new QName("http://cern.ch/jcop/FWExternalSystem",
			"dipType");
	private static final QName C_DIP_TYPE_TYPE_ATTR_QNAME = new QName("type");

	private static final QName FW_CONTRACT_QNAME = new QName(
			"http://cern.ch/jcop/FWExternalSystem", "contract");

	private static final QName FW_SUBSCRIPTION_QNAME = new QName(
			"http://cern.ch/jcop/FWExternalSystem", "subscription");

	private static final QName FW_CONSTRAINT_QNAME = new QName(
			"http://cern.ch/jcop/FWExternalSystem", "constraint");

	/**
	 * The contract elements that parsing acts on; nothing in this class reads the list.
	 */
	List<QName> m_relevantElements = Arrays.asList(FW_SUBSCRIPTION_QNAME, FW_CONSTRAINT_QNAME,
			FW_CONTRACT_QNAME);

	/**
	 * This field holds the last contract opened in the stream, so only one contract per stream is
	 * returned.
	 */
	private DipContractVersion m_currentContract;

	private DipPublicationDefinition m_currentPublicationDef;

	/**
	 * This flag is reset at every subscription start and checked at its end to decide whether the
	 * default constraints are added.
	 */
	private boolean m_foundConstraintsForCurrentPublication;

	private Map<String, IConstraintFactory> m_supportedConstraints;

	/**
	 * Type documents are keyed by the type attribute of dipType, and a later dipType with the same
	 * name replaces the earlier one.
	 */
	private Map<String, Document> m_dipTypes;

	public class DipDataTypesFilter implements EventFilter
	{
		public boolean accept(XMLEvent event)
		{
			if (event.isStartElement() || event.isEndElement())
				return true;
			else
				return false;
		}
	}

	/**
	 * The method is synchronized because parsing state lives in instance fields that are reset on
	 * every call. The stream is closed on success but not when parsing throws. It returns an empty
	 * list when no contract element is found and a single contract otherwise.
	 */
	public synchronized List<ContractVersion> loadContractsFromInputStream(InputStream is)
	{
		XMLInputFactory ifac = XMLInputFactory.newInstance();
		// do not resolve external entities
		ifac.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

		// initialize string writer for full contract XML representation
		StringWriter sw = new StringWriter();

		// initialize required DIP data types for this concrete contract
		m_dipTypes = new HashMap<String, Document>();

		// no contract is read from this stream yet
		m_currentContract = null;

		// initialize supported constraints
		m_supportedConstraints = new HashMap<String, IConstraintFactory>();
		// The keys are the values accepted in a constraint type attribute, and any other value
		// makes parsing throw UnsupportedOperationException.
		m_supportedConstraints.put("heartBeat", new HeartbeatConstraintFactory());
		// The dataType factory shares the same map that dipType elements fill, so a dipType that
		// appears after the subscription using it has not been collected yet when that
		// subscription is read.
		m_supportedConstraints.put("dataType", new DataTypeConstraintFactory(m_dipTypes));
		m_supportedConstraints.put("connectivity", new ConnectivityStatusConstraintFactory());

		// create required DOM document
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		DocumentBuilder db = null;
		try
		{
			db = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			throw new RuntimeException(e);
		}

		LogFactory.getLog(getClass()).debug("Starting input stream parsing of contract");

		try
		{
			XMLEventReader r = ifac.createXMLEventReader(is);
			// only start and end elements pass this filter
			XMLEventReader xmlreader = ifac.createFilteredReader(r, this);

			XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
			XMLEventWriter fullContractXmlStreamWriter = xmlOutputFactory
					.createXMLEventWriter(sw);

			// peek, unlike the filtered reader's hasNext, reports a document that is not well-formed
			while (xmlreader.peek() != null)
			{
				XMLEvent nextEvent = xmlreader.nextEvent();

				// add to full contract XML stream writer
				fullContractXmlStreamWriter.add(nextEvent);

				if (nextEvent.isStartElement())
				{
					StartElement startElement = nextEvent.asStartElement();
					QName elementName = startElement.getName();

					if (elementName.equals(FW_CONTRACT_QNAME))
					{
						m_currentContract = new DipContractVersion();
						// A contract without an id attribute fails with NullPointerException.
						m_currentContract.setContractId(startElement.getAttributeByName(
								new QName("id")).getValue());
					}

					if (elementName.equals(C_DIP_TYPE_QNAME))
					{
						// get dip type name
						String dipTypeName = startElement.getAttributeByName(
								C_DIP_TYPE_TYPE_ATTR_QNAME).getValue();

						// create new dom document
						Document typeDoc = db.newDocument();

						// create and initialize stream writer
						XMLEventWriter writer = xmlOutputFactory
								.createXMLEventWriter(new DOMResult(typeDoc));
						// Peeking first keeps the element that follows the schema content in the
						// stream, so the main loop still sees and handles it.
						XMLEvent peek = xmlreader.peek();
						QName peekQName = null;

						if (peek.isStartElement())
							peekQName = peek.asStartElement().getName();
						if (peek.isEndElement())
							peekQName = peek.asEndElement().getName();

						// copy the following XML Schema elements into the dip type document
						while (peek != null && (peek.isStartElement() || peek.isEndElement())
								&& peekQName.getNamespaceURI().equalsIgnoreCase(
										XMLConstants.W3C_XML_SCHEMA_NS_URI))
						{
							XMLEvent dipTypeEvent = xmlreader.nextEvent();

							writer.add(dipTypeEvent);
							// add to full contract XML stream writer
							fullContractXmlStreamWriter.add(dipTypeEvent);

							peek = xmlreader.peek();

							if (peek != null && peek.isStartElement())
								peekQName = peek.asStartElement().getName();
							if (peek != null && peek.isEndElement())
								peekQName = peek.asEndElement().getName();
						}

						// Closing the writer finishes the DOM document before it is stored.
						writer.close();

						m_dipTypes.put(dipTypeName, typeDoc);
					}

					if (elementName.equals(FW_SUBSCRIPTION_QNAME))
					{
						m_currentPublicationDef = new DipPublicationDefinition();
						// A subscription outside a contract element fails here because no contract
						// exists yet.
						m_currentPublicationDef.setParentContract(m_currentContract);
						m_currentContract.getPublicationDefinitions().add(m_currentPublicationDef);
						m_currentPublicationDef.setName(startElement.getAttributeByName(
								new QName("name")).getValue());

						// XSD type defined by user - it takes precedence over dipType.
						if (startElement.getAttributeByName(new QName("xsdType")) != null)
						{
							SubscriptionBasedConstraint sbc = m_supportedConstraints.get("dataType")
									.create(
											startElement.getAttributeByName(new QName("xsdType"))
													.getValue());
							m_currentContract.getConstraints().add(sbc);
							sbc.setPublicationDefinition(m_currentPublicationDef);

						}
						// DIP type referenced by the subscription
						else if (startElement.getAttributeByName(FW_DIP_TYPE_ATTR_QNAME) != null)
						{
							SubscriptionBasedConstraint sbc = m_supportedConstraints.get("dataType")
									.create(startElement);
							// create an additional xsd constraint
							m_currentContract.getConstraints().add(sbc);
							sbc.setPublicationDefinition(m_currentPublicationDef);
						}

						// Reset after the type constraint is added, so an xsdType or dipType
						// constraint alone still gets the default heartbeat and connectivity
						// constraints.
						m_foundConstraintsForCurrentPublication = false;
					}

					if (elementName.equals(FW_CONSTRAINT_QNAME))
					{
						String constraintType = startElement.getAttributeByName(new QName("type"))
								.getValue();
						if (m_supportedConstraints.containsKey(constraintType))
						{
							m_foundConstraintsForCurrentPublication = true;

							IConstraintFactory constraintfactory = m_supportedConstraints
									.get(constraintType);

							SubscriptionBasedConstraint constraint = constraintfactory
									.create(startElement);

							// A factory may return null, and then nothing is added while the
							// subscription still counts as having constraints.
							if (constraint != null)
							{
								constraint.setPublicationDefinition(m_currentPublicationDef);
								m_currentContract.getConstraints().add(constraint);
							}
						}
						else
						{
							throw new UnsupportedOperationException("Contract constraint "
									+ constraintType + " is not supported.");
						}
					}
				}
				else if (nextEvent.isEndElement())
				{
					String endElementName = nextEvent.asEndElement().getName().getLocalPart();
					// When we have contracts without explicitly defined
					// constraints, we add two implicitly (heartbeat and
					// connectivity).
					if (endElementName.equalsIgnoreCase("subscription"))
					{
						if (!m_foundConstraintsForCurrentPublication)
						{
							TimerConstraintOnConnectivityStatus tcocs = new TimerConstraintOnConnectivityStatus();
							tcocs.setDesiredConnectivityStatus(SubscriptionStatusEnum.GOOD);
							// The refresh rate of 30000 and heartbeat rate of 20000 are presumably
							// in milliseconds, giving 30 s and 20 s.
							tcocs.setRefreshRate(30000L);
							tcocs.setPublicationDefinition(m_currentPublicationDef);
							m_currentContract.getConstraints().add(tcocs);

							ConstraintOnHeartBeat cohb = new ConstraintOnHeartBeat();
							cohb.setRate(20000);
							cohb.setPublicationDefinition(m_currentPublicationDef);
							m_currentContract.getConstraints().add(cohb);
						}
						m_currentPublicationDef = null;
					}

					if (endElementName.equalsIgnoreCase("contract"))
					{
						// when parsing is done we store the whole XML document
						// (with dipTypes used), once the writer has written out all it holds
						fullContractXmlStreamWriter.flush();
						m_currentContract.setXmlRepresentation(sw.getBuffer().toString());
					}
				}
			}
			is.close();
		}
		catch (XMLStreamException e)
		{
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}

		if (m_currentContract == null)
			return new ArrayList<ContractVersion>();

		return Arrays.asList(m_currentContract);
	}

	public List<ContractVersion> loadContractsFromPath(List<File> paths)
			throws FileNotFoundException
	{
		// since one file only contains one contract,
		// we can use a list of paths, which refer to the
		// the file from which the contract should be retrieved.
		List<ContractVersion> result = new ArrayList<ContractVersion>();
		for (File f : paths)
		{
			try (FileInputStream fis = new FileInputStream(f))
			{
				// A FileNotFoundException from opening the file is rethrown with only its message,
				// and one failing file stops the rest; the file is closed in any case.
				List<ContractVersion> l = loadContractsFromInputStream(fis);
				result.addAll(l);
			}
			catch (IOException ioe)
			{
				throw new FileNotFoundException(ioe.getMessage());
			}
		}

		return result;
	}

	public List<ContractVersion> loadContractsFromXmlText(String xmlText)
	{
		// The text is encoded as UTF-8, which the parser reads when no other encoding is declared.
		ByteArrayInputStream bis = new ByteArrayInputStream(xmlText.getBytes(StandardCharsets.UTF_8));
		return loadContractsFromInputStream(bis);
	}

	/**
	 * Filtering out characters, comments and whitespace leaves peek seeing only start and end
	 * elements.
	 */
	public boolean accept(XMLEvent event)
	{
		// accept only start and end elements
		if (event.isStartElement() || event.isEndElement())
			return true;
		else
			return false;
	}

	public static String convertStreamToString(InputStream is) throws IOException
	{
		/*
		 * Reads the stream as UTF-8 line by line, ending every line with a
		 * newline, and closes the stream afterwards.
		 */
		if (is != null)
		{
			StringBuilder sb = new StringBuilder();
			String line;

			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				while ((line = reader.readLine()) != null)
				{
					sb.append(line).append("\n");
				}
			}
			finally
			{
				is.close();
			}
			return sb.toString();
		}
		else
		{
			return "";
		}
	}
}
