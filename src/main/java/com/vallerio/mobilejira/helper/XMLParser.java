/*
 * Turns a string of XML into a DOM Document, then reads the text of the first element with a given
 * tag name from it. Callers parse once with getDomElement, check the result for null, and then
 * pull per-entry values with getValue. The class keeps no state, so one instance can be reused.
 */
package com.vallerio.mobilejira.helper;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the server's activity feed (Atom XML) into a DOM.
 */
public class XMLParser {

	/**
	 * Returns the parsed document, or null when the text is not well-formed XML.
	 */
	public Document getDomElement(String xml) {
		Document doc = null;
		// A new factory and builder are made on every call with default settings, so calls share
		// nothing.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			// A StringReader lets the builder read characters directly, so no byte encoding has to
			// be chosen.
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);
		} catch (ParserConfigurationException e) {
			Log.e("XMLParser", "Feed could not be parsed", e);
			return null;
		} catch (SAXException e) {
			Log.e("XMLParser", "Feed could not be parsed", e);
			return null;
		} catch (IOException e) {
			Log.e("XMLParser", "Feed could not be parsed", e);
			return null;
		}
		return doc;
	}

	/**
	 * Returns the text of the first element named tag under item, or "" when there is none. An
	 * Atom title of type html is escaped text, so its HTML comes back as a string.
	 */
	public String getValue(Element item, String tag) {
		// getElementsByTagName searches every descendant in document order, not just direct
		// children, so a nested element with the same name can be the one returned.
		NodeList nodes = item.getElementsByTagName(tag);
		if(nodes.getLength() == 0) {
			return "";
		}
		// getTextContent joins the text of the element and all of its descendants.
		return nodes.item(0).getTextContent();
	}
}
