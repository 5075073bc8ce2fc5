package com.velvotro.android.data.parsers;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses responses xml
 *
 */
public class PMResponsesParser extends DefaultHandler {
	
	private static final int ELEMENT_MOBILEREQ = 1;
	private static final int ELEMENT_RESPONSES = 2;
	private static final int ELEMENT_RESPONSE = 3;
	private static final int ELEMENT_KEY = 4;
	
	//Used to lookup element type after element tag is recognized
	private static Hashtable<String, Integer> _elementList = new Hashtable<String, Integer>();
	
	//Attribute names looked for within ELEMENT_KEY
	private static String ATTRIBUTE_NAME = "name";
	private static String ATTRIBUTE_VALUE = "value";
	
	//List of responses 
	private ArrayList<Hashtable> mResponses;
	
	//Single response with multiple keys and values associated to a record
	private Hashtable mResponseKeys;
	
	//Current values of attributes parsed in from key elements
	private String mCurrentName;
	private String mCurrentValue;
	
	//Fill Element lookup table
	static {
		_elementList.put("mobilereq", ELEMENT_MOBILEREQ);
		_elementList.put("responses", ELEMENT_RESPONSES);
		_elementList.put("response", ELEMENT_RESPONSE);
		_elementList.put("key", ELEMENT_KEY);
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {

	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		//Store the finished response in the list of responses; an element not in the table ends
		//nothing
		Integer element = _elementList.get(localName);
		// Elements not in the table map to -1 and match no case.
		switch(element == null ? -1 : element.intValue())
		{
		case ELEMENT_MOBILEREQ:
			
			break;
		case ELEMENT_RESPONSES:
			break;
		case ELEMENT_RESPONSE:
			// The current table is added as is. A new one is created only when the next response
			// element starts.
			mResponses.add(mResponseKeys);
			break;
		case ELEMENT_KEY:
			break;
		}
	}

	/**
	 * Returns null if the document had no responses element. Otherwise it returns one table per
	 * response, in document order.
	 */
	public ArrayList<Hashtable> getResponses()
	{
		return mResponses;
	}
	
	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException {

		Integer element = _elementList.get(localName);
		switch(element == null ? -1 : element.intValue())
		{
		//Mobile request element - no parsing needed/appropriate for 
		//default model parser
		case ELEMENT_MOBILEREQ:
			break;
			//Fresh start with responses, initialize a new arraylist
			//to store response elements in
		case ELEMENT_RESPONSES:
			// A second responses element discards any responses collected before it.
			mResponses = new ArrayList<Hashtable>();
			break;
			//Fresh start with response, initialize a new hashtable
			//to store keys and values in
		case ELEMENT_RESPONSE:
			mResponseKeys = new Hashtable();
			break;
		case ELEMENT_KEY:
			//value-key pair element, get key and value attribute
			mCurrentName = attributes.getValue(ATTRIBUTE_NAME);
			mCurrentValue = attributes.getValue(ATTRIBUTE_VALUE);
			//Store key and value in a Hashtable for the current response
			mResponseKeys.put(mCurrentName, mCurrentValue);
			break;
		default:
			//Undefined element
			break;
		}

	}

}
