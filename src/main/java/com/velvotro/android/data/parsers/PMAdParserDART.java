/*
 * Reads an XML ad reply with SAX and gathers the click-through address, image address and tracking
 * pixel into a Hashtable. parse() sets up the text buffer and runs the parser with this object as
 * handler. startElement and endElement then share that buffer and an in-image flag, and end tags
 * copy the buffered text into the table.
 */
package com.velvotro.android.data.parsers;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PMAdParserDART extends DefaultHandler {

	private static final short ELEMENT_CLICK_URL = 2;
	private static final short ELEMENT_IMAGE = 3;
	private static final short ELEMENT_IMAGE_URL = 4;
	private static final short ELEMENT_TRACKING_PIXEL = 5;

	private static Hashtable<String, Short> _elementList = new Hashtable<String, Short>();
	private Hashtable _output = new Hashtable();
	/**
	 * Set at an Image start tag and cleared at its end tag, so only a Url nested inside Image is
	 * kept as imageURL.
	 */
	private boolean _imageAvailable = false;
	/**
	 * Text since the last end tag. It is allocated in parse(), which must run before any callback.
	 */
	private StringBuffer _characters;
	private SAXParser _parser;
	private InputStream _inputStream;

	static {
		_elementList.put("ClickThroughUrl", ELEMENT_CLICK_URL);
		_elementList.put("Image", ELEMENT_IMAGE);
		_elementList.put("Url", ELEMENT_IMAGE_URL);
		_elementList.put("trackingPixelUrl", ELEMENT_TRACKING_PIXEL);
	}

	public PMAdParserDART(InputStream inputStream) {
		// A parser that fails to build is only logged, and parse() then returns null.
		_inputStream = inputStream;

		try {
			if (_parser == null) {
				_parser = SAXParserFactory.newInstance().newSAXParser();
			}
		} catch (SAXException e) {
			System.out.println("SAXException: " + e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			System.out.println("ParseConfigurationException: " + e);
			e.printStackTrace();
		}
	}

	public void characters(char buf[], int offset, int len) throws SAXException {
		_characters.append(buf, offset, len);
	}

	public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
		// External entities and DTDs are not loaded; they resolve to empty content
		return new InputSource(new StringReader(""));
	}

	public void endDocument() throws SAXException {
		return;
	}

	public void endElement(String namespaceURI, String localName, String qName)	throws SAXException {
		if (_elementList.containsKey(localName)) {
			switch (_elementList.get(localName).shortValue()) {
	
				case ELEMENT_TRACKING_PIXEL:
					// Empty pixel text is skipped. With several pixels each later one replaces the
					// earlier value, so pingURL stays a single String.
					if (_characters.length() > 0) {
						_output.put("pingURL", _characters.toString());
					}
					break;
				case ELEMENT_IMAGE_URL:
					// Only an Url inside an Image element is the image address
					if (_imageAvailable){
						_output.put("imageURL", _characters.toString());
					}
					break;
				case ELEMENT_CLICK_URL:
					_output.put("website", _characters.toString());
					_output.put("autoVisitWebsite", "yes");
					break;
				case ELEMENT_IMAGE:
					_imageAvailable = false;
					break;
			}
		}

		// Cleared after every end tag so the next element starts from empty text.
		_characters.setLength(0);
	}

	/**
	 * Returns the table if any key was set, else null, which also covers a parse that throws or a
	 * missing parser.
	 */
	public Object parse(){
		try {
			if (_parser != null){
				_characters = new StringBuffer();
				_parser.parse(_inputStream, this);
				if (_output.size() > 0){
					return _output;
				}
			}
		} catch (Exception e) {
			System.out.println("[AdParserDART]-parse()-Exception: " + e);
			e.printStackTrace();
		}
		return null;
	}

	public void startDocument() throws SAXException {
		return;
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (_elementList.containsKey(localName)) {
			switch (_elementList.get(localName).shortValue()) {
				case ELEMENT_IMAGE:
					_imageAvailable = true;
					break;
			}
		}
	}
}
