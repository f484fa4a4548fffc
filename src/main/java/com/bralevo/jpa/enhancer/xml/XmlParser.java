/*
 * Empty public class with no fields, methods or behavior.
 */
package com.bralevo.jpa.enhancer.xml;

public class XmlParser {

}
