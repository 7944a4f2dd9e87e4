package com.valdador.reloaded.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Parser of reloaded config file. Reads directories and property
 * controlled directories.
 *
 */
public class ReloadedConfigParser {

	/**
	 * Parses config file and return {@link ReloadedConfig} instance. 
	 * In case config file cannot be read or parsed throws a
	 * RuntimeException.
	 */
	public static ReloadedConfig parseConfig(URL config) {
		try {
			// Any failure here, whether I/O, a parser setting or malformed XML, comes out as a
			// RuntimeException naming the URL.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			InputStream input = config.openStream();
			try {
				Document document = builder.parse(input);
				return parseDocument(document);
			} finally {
				// A failure on close is ignored so it cannot replace the parse result or the
				// original exception.
				try { input.close(); } catch (IOException e) { }
			}

		} catch (Exception e) {
			throw new RuntimeException("Could not parse reloaded config from: " + config, e);
		}
	}

	/**
	 * Parses properties and directories from parsed document
	 * and interpolates properties into directories.
	 */
	private static ReloadedConfig parseDocument(Document document) {
		Map<String, String> properties = new HashMap<String, String>();
		List<String> dirs = new ArrayList<String>();
		
		// read properties
		NodeList propsNodes = document.getDocumentElement().getElementsByTagName("properties");
		// Only the first properties element is used, found at any depth. Each child element gives
		// name = tag and value = text; for example, <home>/opt</home> gives home=/opt. A repeated
		// tag keeps its last value.
		Element propsElem = (Element) propsNodes.item(0);
		if (propsElem != null) {
			NodeList props = propsElem.getChildNodes();

			for (int i = 0; i < props.getLength(); i++) {
				Node property = props.item(i);
				if (property.getNodeType() == Node.ELEMENT_NODE) {
					Element propertyEl = (Element) property;
					properties.put(propertyEl.getTagName(), propertyEl.getTextContent());
				}
			}
		}
		
		// read directories
		NodeList directories = document.getDocumentElement().getElementsByTagName("directory");
		// directory elements are collected at any depth, in document order. Those without a path
		// attribute are skipped.
		for (int i = 0; i < directories.getLength(); i++) {
			Element directory = (Element) directories.item(i);
			if (directory.hasAttribute("path")) {
                dirs.add(directory.getAttribute("path"));
			}
		}
		return new ReloadedConfig(properties, dirs);
	}
	
}
