// Stand-in for the search server's client package (com.calbedor.hybase.client), which cannot be had:
// only the members that the library calls. See README.
package com.calbedor.hybase.client.parser;

import com.calbedor.hybase.client.ILoadFileParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads XML: each child element of the root is a record, each child element of a record a field
 * named by its tag.
 */
public class XMLFileParser implements ILoadFileParser {
	private InputStream in;
	private Iterator<Element> records;

	public void open(InputStream in, Map<String, String> options) throws Exception {
		this.in = in;
		records = children(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()).iterator();
	}

	public int getNextRecord(String[] fields, StringBuffer[] values) {
		if (!records.hasNext()) {
			return 0;
		}
		for (Element field : children(records.next())) {
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].equals(field.getTagName())) {
					values[i].append(field.getTextContent());
				}
			}
		}
		return 1;
	}

	private static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	public void close() throws IOException {
		if (in != null) {
			in.close();
		}
	}
}
