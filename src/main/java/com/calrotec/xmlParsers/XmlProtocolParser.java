/*
 * Loads a protocol description XML file into the application's protocol object. The constructor
 * creates a validating SAX parser with this handler as entity resolver, then parses the file at
 * once. startElement sends the Ptcl element to defineProtocol and each Cmd element to
 * defineCommand. The protocol name is set on the protocol, passed to Java2c.createProtocol and
 * saved under the protocolPrefs preference; each command stores a value and an expected character
 * count under its name. Unlike the part parser, load failures are only printed to stderr and are
 * not shown to the user.
 */
package com.calrotec.xmlParsers;

import com.calrotec.flip.Flip;
import com.calrotec.flip.IspException;
import com.calrotec.flip.Java2c;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlProtocolParser  extends  DefaultHandler{
  private SAXParser parser;  
  private Flip appli;
  private Logger logger = null;

  public XmlProtocolParser (Flip appli, String xmlProtocolPath) {  
	  this.appli = appli;
	  this.logger = appli.getLogger();
	  logger.fine(xmlProtocolPath);
	  createParser();
	  loadProtocol(xmlProtocolPath);
  } 

  public XmlProtocolParser (Flip appli, File xmlProtocolPath) {  
	  this.appli = appli;
	  this.logger = appli.getLogger();
	  logger.fine(xmlProtocolPath.getAbsolutePath());
	  createParser();
	  loadProtocol(xmlProtocolPath);
  } 
  
  //********************************************************
  private void createParser() {
    try {
       SAXParserFactory factory = SAXParserFactory.newInstance();
       factory.setValidating(true);
       this.parser = factory.newSAXParser();
       parser.getXMLReader().setEntityResolver(this);
    } catch(Exception ex) {
          logger.severe(ex.getMessage());
		  // A creation failure is logged and shown in a dialog, and the parser field is then left
		  // unset.
		  new IspException(appli, "error", ex.getMessage(), true).popupDialog("XML Part Description File Parser");
    }
  }

  //********************************************************
  // Parsing of the file

  public void loadProtocol(String sFilename) {
    loadProtocol(new File(sFilename));
  }
  public void loadProtocol(File file) {
	  try { 
       URL url = file.toURI().toURL();
       parser.parse(url.openStream(), this);
	  } catch(FileNotFoundException ex) { 
          // File and parse failures are only printed, so the caller cannot tell that loading
          // failed.
          System.err.println("XmlProtocolParser.loadProtocol: " + file + ": " +
          ex.getMessage());
      } catch (MalformedURLException e){
	      e.printStackTrace();
	  } catch(SAXException e){
	      e.printStackTrace();
	  } catch(IOException e){
	      e.printStackTrace();
	  }
  }

  //********************************************************
  // XML file parsing

  @Override
  public void startDocument() {
  }

  public void startElement(String namespaceURI,
            String localName,
            String qName,
            Attributes attrs) throws SAXException {
        logger.fine(qName);
        // Element names are matched on qName, and every other element is only logged.
        if (qName.equals("Ptcl")) {
          defineProtocol(attrs);
        } else if (qName.equals("Cmd")) {
          defineCommand(attrs);
        }
  }

  //********************************************************
  // XML keywords translation

  private void defineProtocol(Attributes attrs) {
	String name = attrs.getValue("NAME");
	logger.fine(name);
    appli.getProtocol().setName(name);
    Java2c.createProtocol(name);
    appli.getPreferences().put("protocolPrefs",name);
  }

  private void defineCommand(Attributes attrs) {
    String name = attrs.getValue("NAME");
    String memoryType = attrs.getValue("MEM_TYPE");
    String value = attrs.getValue("VALUE");
    String expectedNumChars = attrs.getValue("EXPECTED_NUM_CHARS");
    // A Cmd element without NAME or VALUE is skipped without any message.
    if (name == null || value == null) {
      return;
    }
    if (memoryType != null) {
      // The memory type is stored as an extra command under a suffixed key, so NAME="read" with
      // MEM_TYPE="x" records "read_memoryType" as "x".
      appli.getProtocol().setCommand(name + "_memoryType", memoryType);
    }
    appli.getProtocol().setCommand(name, value);
    if (expectedNumChars == null) {
      // A missing EXPECTED_NUM_CHARS counts as 0, and a non-numeric value throws
      // NumberFormatException.
      expectedNumChars = "0";
    }
    appli.getProtocol().setExpectedNumChars(name, Integer.parseInt(expectedNumChars));
  }

    public void error(SAXParseException e) throws SAXException { 
       // Validation errors go to appli.throwException with this parser's title, instead of a popup
       // raised here.
       appli.throwException("XML Protocol Description File Parser", e.getMessage());
    }
    
	  @Override
	  public InputSource resolveEntity(String publicId, String systemId)  {
		 
	    // Same lookup as the part parser, but for protocol.dtd in ProtocolDescriptionFiles, with
	    // spaces escaped as %20 for use as a system identifier.
	    String dtdPath = appli.getWorkingDir()+File.separatorChar+"ProtocolDescriptionFiles"+File.separatorChar+"protocol.dtd";
		dtdPath = dtdPath.replaceAll(" ", "%20");
	    logger.fine("publicId = " + publicId);
	    logger.fine("systemId = " + systemId);
	    logger.fine("dtdPath = " + dtdPath);
		// Only a system id ending in protocol.dtd is redirected, and for anything else null leaves
		// the parser's default resolution in place.
		if (systemId.endsWith("protocol.dtd")){
	      return( new InputSource(dtdPath));
	    } 
	    
	    return null;
	  }
}
