/*
 * A SAX handler that turns a responses document into a list with one Hashtable per response
 * element, mapping each key element's name attribute to its value attribute. Text content is
 * ignored, and getResponses hands back the list after parsing. The list is created at the
 * responses element, so it stays null when none is seen, and a later responses element replaces
 * earlier results.
 */
package com.velvotro.android.lcf.core.data;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PMResponsesParser extends DefaultHandler {
    private static final int ELEMENT_MOBILEREQ = 1;
    private static final int ELEMENT_RESPONSES = 2;
    private static final int ELEMENT_RESPONSE = 3;
    private static final int ELEMENT_KEY = 4;

    private static Hashtable<String, Integer> _elementList = new Hashtable<String, Integer>();
    private static String ATTRIBUTE_NAME;
    private static String ATTRIBUTE_VALUE;

    static {
        _elementList.put("mobilereq", ELEMENT_MOBILEREQ);
        _elementList.put("responses", ELEMENT_RESPONSES);
        _elementList.put("response", ELEMENT_RESPONSE);
        _elementList.put("key", ELEMENT_KEY);

        ATTRIBUTE_NAME = "name";
        ATTRIBUTE_VALUE = "value";
    }

    private String mCurrentName;
    private String mCurrentValue;
    private ArrayList<Hashtable> mResponses;
    private Hashtable mResponseKeys;

    public PMResponsesParser() {
        super();
    }

    public void startDocument() throws SAXException {

    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        Integer known = _elementList.get(localName);
        // Unknown element names map to -1 and fall through to the default case.
        int element = known == null ? -1 : known.intValue();

        switch (element) {
        case ELEMENT_RESPONSES:
            mResponses = new ArrayList<Hashtable>();
            break;
        case ELEMENT_RESPONSE:
            // A fresh map per response keeps the keys of different responses apart.
            mResponseKeys = new Hashtable();
            break;
        case ELEMENT_KEY:
            mCurrentName = atts.getValue(ATTRIBUTE_NAME);
            mCurrentValue = atts.getValue(ATTRIBUTE_VALUE);

            // Within one response, a repeated key name overwrites the earlier value. Hashtable
            // rejects null, so each key element needs both attributes.
            mResponseKeys.put(mCurrentName, mCurrentValue);
            break;
        default:
            break;
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        Integer known = _elementList.get(localName);
        int element = known == null ? -1 : known.intValue();

        switch (element) {
        case ELEMENT_RESPONSE:
            // The finished response map is added at its end tag, so responses keep document order.
            mResponses.add(mResponseKeys);
            break;
        default:
            break;
        }
    }

    public void characters(char[] ch, int start, int length) {

    }

    public void endDocument() throws SAXException {

    }

    /**
     * Returns the collected list, or null if no responses element was parsed.
     */
    public ArrayList<Hashtable> getResponses() {
        return mResponses;
    }
}
