/*
 * Pulls image-ad fields out of an XML ad reply into a Hashtable through SAX callbacks. The
 * constructor builds the parser, and parse() allocates the text buffer and runs the parser with
 * this object as handler. startElement flags an ad whose type attribute is "image". While that
 * flag is set, endElement copies the buffered text of url, clickurl and pixel elements into the
 * table.
 */
package com.velvotro.android.data.parsers;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PMAdParserAdMarvel extends DefaultHandler {
	
	/**
	 * Holds the text received since the previous end tag. It is created in parse(), so the
	 * callbacks depend on parse() having run first.
	 */
	private StringBuffer _characters;	
	/**
	 * True from the start of an ad whose type is "image" until that ad's end tag, and it gates
	 * every capture in endElement.
	 */
	private boolean _imageAd;
	private InputStream _inputStream;
	private SAXParser _parser;
	/**
	 * Result returned by parse(), using the keys imageURL, website, autoVisitWebsite and pingURL.
	 */
	private Hashtable _output;

	private static Hashtable<String, Short> _elementList = new Hashtable<String, Short>();
	private static final short ELEMENT_AD = 1;
	private static final short ELEMENT_IMAGE_URL = 2;
	private static final short ELEMENT_IMAGE_ALT = 3;
	private static final short ELEMENT_IMAGE_WIDTH = 4;
	private static final short ELEMENT_IMAGE_HEIGHT = 5;
	private static final short ELEMENT_CLICKURL = 6;
	private static final short ELEMENT_PIXELS_PIXEL = 7;
	private static final short ELEMENT_IMAGE = 8;
	
	static {
		_elementList.put("ad", ELEMENT_AD);
		_elementList.put("image", ELEMENT_IMAGE);
		_elementList.put("url", ELEMENT_IMAGE_URL);
		_elementList.put("alt", ELEMENT_IMAGE_ALT);
		_elementList.put("width", ELEMENT_IMAGE_WIDTH);
		_elementList.put("height", ELEMENT_IMAGE_HEIGHT);
		_elementList.put("clickurl", ELEMENT_CLICKURL);
		_elementList.put("pixel", ELEMENT_PIXELS_PIXEL);
	}

	/**
	 * With a null stream nothing is set up, so the parser stays null and parse() returns null.
	 */
	public PMAdParserAdMarvel(InputStream inputStream) {		
		if (inputStream != null){
			_output = new Hashtable();
			_inputStream = inputStream;
			_imageAd = false;
		
			try {
				_parser = SAXParserFactory.newInstance().newSAXParser();
			} catch (SAXException e) {
				System.out.println("SAXException: " + e);
				e.printStackTrace();			
			} catch (ParserConfigurationException e) {
				System.out.println("ParseConfigurationException: " + e);
				e.printStackTrace();
			}
		}
	}
	
	public void characters ( char buf [], int offset, int len ) throws SAXException {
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
		// The buffer is cleared at every end tag, recognised or not, so each capture sees only the
		// text since the last closing tag.
		if (_imageAd && _elementList.containsKey(localName)){
			switch(_elementList.get(localName).shortValue()) {
				case ELEMENT_AD:
					_imageAd = false;
					break;
				case ELEMENT_IMAGE_URL:
					_output.put("imageURL", _characters.toString());
					break;
				case ELEMENT_CLICKURL:
					_output.put("website", _characters.toString());
					_output.put("autoVisitWebsite", "yes");
					break;
				case ELEMENT_PIXELS_PIXEL:
					if (_characters.length() > 0){
						// Several tracking pixels are collected into a Vector
						Object obj = _output.get("pingURL");
						if (obj instanceof Vector) {
							((Vector) obj).addElement(_characters.toString());
						} else if (obj instanceof String) {
							Vector v = new Vector();
							v.addElement(obj);
							v.addElement(_characters.toString());
							_output.put("pingURL", v);
						} else { 
							_output.put("pingURL", _characters.toString());	
						}
					}
					break;
			}
		}
		_characters.setLength(0);
	}	
	
	/**
	 * Returns the table when at least one field was captured, otherwise null. Null also comes back
	 * when the parser could not be built or the parse threw.
	 */
	public Object parse(){
		try{
			if (_parser != null){
				_characters = new StringBuffer();
				_parser.parse(_inputStream, this);
				if (_output.size() > 0){
					return _output;
				}	
			}
		} catch (Exception e) {
			System.out.println("[AdParserAdMarvel]-parse()-Exception: " + e);
			e.printStackTrace();
		}		
		return null;
	}
	
	public void startDocument() throws SAXException {
		return;
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (_elementList.containsKey(localName)) {
			switch(_elementList.get(localName).shortValue()) {
				case ELEMENT_AD:
					if (atts.getValue("type").equals("image")){
						_imageAd = true;
					}
				break;
			}
		}
	}
}
