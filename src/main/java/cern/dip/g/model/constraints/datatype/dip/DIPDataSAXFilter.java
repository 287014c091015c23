/*
 * Replays a DipData record as a SAX event stream into the configured content handler, so that a
 * schema validator can check the record's tags and values. parse reads each tag's value by its
 * type code and emits it as element text. Arrays are converted item by item to strings. Doubles
 * and floats pass through asXmlSchemaText so that infinities use the XML Schema spelling. Any
 * failure to read a tag surfaces as a SAXException.
 */
package cern.dip.g.model.constraints.datatype.dip;

import cern.dip.BadParameter;
import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.TypeMismatch;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Turns the tags of a {@link DipData} into SAX events:
 *  <publication>
 *  	<TagName1>value</TagName1>
 *  	<TagName2><___el>value</___el>...</TagName2>
 *  </publication>
 *
 * Array values produce one ___el element per item.
 *
 */
public class DIPDataSAXFilter extends XMLFilterImpl{
	
	/**
	 * This is the reserved element name for array items; DipErrorHandler skips it when tracking
	 * which tag an error belongs to.
	 */
	public static final String EL = "___el";
	

	/**
	 * It is never populated, so every element is emitted without attributes.
	 */
	protected static final AttributesImpl EMPTY_ATTRIBUTES = new AttributesImpl();
	protected static final String NAMESPACE_URI="";
	
	/**
	 * Calls the inherited XMLFilterImpl event methods directly, which pass each event to the
	 * handler set with setContentHandler; without one, the events are dropped.
	 */
	public void parse(DipData d) throws SAXException{
		
		startDocument();
		startElement(NAMESPACE_URI, "publication", "publication", EMPTY_ATTRIBUTES);
		
		String[] fields=d.getTags();
		
		for (int f=0;f<fields.length;f++){
			String fieldName=fields[f];
			Object value = null;
			// replace some chars which schema doesn't allow
			fieldName = StringUtils.replaceChars(fieldName, "[]/<>:$@.\\!?", "");
			try{
				// The unstripped name is used here because DipData is looked up by its own tag;
				// stripping can make two tags identical, e.g. "a.b" and "ab".
				value = extractDipDataValue(d, fields[f]);
			}catch (DipException de){
				// Wrapping keeps DIP read errors inside SAX's checked exception, which
				// ConstraintOnDataType turns into a violation.
				throw new SAXException("Malformed DIP data : " + de.getMessage());
			}
			startElement(NAMESPACE_URI, fieldName, fieldName, EMPTY_ATTRIBUTES);
			// extract value and write
			// inside we create elements ___el for each object inside the array.
			if (value!=null){
				if (isPrimitiveArray(value)){
					// first convert the array items into strings
					String[] arr=asStringArray(value);
					for (int i=0;i<arr.length;i++){
						startElement(NAMESPACE_URI, EL, EL, EMPTY_ATTRIBUTES);
						// Each item becomes its own element, so an empty array yields an empty tag
						// element.
						characters(arr[i].toCharArray(), 0, arr[i].length());
						endElement(NAMESPACE_URI, EL, EL);
					}
				}else{
					String v = asXmlSchemaText(value);
					characters(v.toCharArray(), 0, v.length());
				}
			}
			endElement(NAMESPACE_URI, fieldName, fieldName);
		}
			
		endElement(NAMESPACE_URI, "publication", "publication");
		endDocument();
	}
	
	protected Object extractDipDataValue(DipData dipData, String fieldName) throws TypeMismatch, BadParameter{
		Object value=null;
		// Code 0 means no value, 1 to 8 are scalars, and the multiples of ten from 10 to 80 are
		// the matching arrays. Any other code throws UnsupportedOperationException, which is not a
		// SAXException.
		int valueType = dipData.getValueType(fieldName);
		
		// extract the value appropriately
		switch(valueType){
				case 0: value = null; break;
				// Scalars are boxed so that asXmlSchemaText can treat every value through
				// toString.
				case 1: value = Boolean.valueOf(dipData.extractBoolean(fieldName));break;
				case 2: value = Byte.valueOf(dipData.extractByte(fieldName)); break;
				case 3: value = Short.valueOf(dipData.extractShort(fieldName)); break;
				case 4: value = Integer.valueOf(dipData.extractInt(fieldName)); break;
				case 5: value = Long.valueOf(dipData.extractLong(fieldName)); break;
				case 6: value = Float.valueOf(dipData.extractFloat(fieldName)); break;
				case 7: value = Double.valueOf(dipData.extractDouble(fieldName)); break;
				case 8: value =dipData.extractString(fieldName); break;
								
				case 10: value =dipData.extractBooleanArray(fieldName); break;
				case 20: value =dipData.extractByteArray(fieldName);break;
				case 30: value =dipData.extractShortArray(fieldName); break;
				case 40: value =dipData.extractIntArray(fieldName); break;
				case 50: value =dipData.extractLongArray(fieldName); break;
				case 60: value =dipData.extractFloatArray(fieldName); break;
				case 70: value =dipData.extractDoubleArray(fieldName);break;
				case 80: value =dipData.extractStringArray(fieldName);break;
			default:throw new UnsupportedOperationException("DIP Value type "+valueType+" is not supported by "+getClass().getName());
		}
		return value;
	}
	
	/**
	 * Matches exactly the eight array types that extractDipDataValue returns, so any other value
	 * is written as scalar text.
	 */
	protected boolean isPrimitiveArray(Object value){
		return (value instanceof String[])||(value instanceof boolean[])||(value instanceof byte[])||
			(value instanceof int[])||(value instanceof short[])||(value instanceof long[])||(value instanceof double[])||(value instanceof float[]);
	}
	
	/**
	 * String arrays are returned as they are, so infinity handling only affects numeric items.
	 */
	protected String[] asStringArray(Object value){
		Object[] objectArray;
		if (value instanceof String[])
			return (String[])value;
		else if (value instanceof boolean[]) objectArray=ArrayUtils.toObject((boolean[])value);
		else if (value instanceof int[])  objectArray=ArrayUtils.toObject((int[])value);
		else if (value instanceof short[])  objectArray=ArrayUtils.toObject((short[])value);
		else if (value instanceof long[])  objectArray=ArrayUtils.toObject((long[])value);
		else if (value instanceof float[])  objectArray=ArrayUtils.toObject((float[])value);
		else if (value instanceof double[])  objectArray=ArrayUtils.toObject((double[])value);
		else if (value instanceof byte[])  objectArray=ArrayUtils.toObject((byte[])value);
		else throw new IllegalArgumentException("Class "+value.getClass().getName()+" cannot be converted to String array");
		
		// Boxing first lets each item go through asXmlSchemaText, e.g. double[]{1.0, Infinity}
		// becomes {"1.0", "INF"}.
		String[] result = new String[objectArray.length];
		for (int i=0;i<objectArray.length;i++){
			result[i] = asXmlSchemaText(objectArray[i]);
		}
		return result;
	}

	/**
	 * Infinities become "INF" and "-INF", the spellings that XML Schema number types accept; NaN
	 * keeps Java's "NaN". Used for scalar values and array items alike.
	 */
	protected String asXmlSchemaText(Object value){
		// A float infinity widens to a double infinity, so one comparison covers both types.
		if (value instanceof Double || value instanceof Float){
			double number = ((Number) value).doubleValue();
			if (number == Double.NEGATIVE_INFINITY) return "-INF";
			if (number == Double.POSITIVE_INFINITY) return "INF";
		}
		// Finite numbers keep Java's text, e.g. "1.5E10", which XML Schema double accepts.
		return value.toString();
	}
	

}
