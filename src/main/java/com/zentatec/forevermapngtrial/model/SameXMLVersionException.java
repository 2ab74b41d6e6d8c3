/*
 * An empty SAXException subclass, so catch blocks can single it out by type.
 */
package com.zentatec.forevermapngtrial.model;

import org.xml.sax.SAXException;

public class SameXMLVersionException extends SAXException{

}
