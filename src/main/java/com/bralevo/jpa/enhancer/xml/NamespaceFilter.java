/*
 * SAX filter that forwards every start-element event with its namespace URI replaced by the
 * configured namespace, leaving the local name, qualified name and attributes unchanged.
 */
package com.bralevo.jpa.enhancer.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class NamespaceFilter extends XMLFilterImpl {
	
	private String namespace;
	
	public NamespaceFilter(String namespace, XMLReader parent) {
		super(parent);
		this.namespace = namespace;
	}

	@Override
	public void startElement (String uri, String local, String raw, Attributes a) throws SAXException
	{
			
		super.startElement(namespace, local, raw, a);
	}

}
