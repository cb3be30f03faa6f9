/*
 * Reads a part description XML file with a validating SAX parser and loads what it describes into
 * the application's device. The constructor builds the parser and parses the file at once, and
 * startElement hands each Part, Memory, Gui, Protocol and USB_PID element to its define method.
 * memoryIdx is state shared across Memory elements: a Part element resets it to zero and clears
 * the device buffers, and each Memory element advances it past any index gap and past its own
 * buffer. The DTD reference is served from a local copy by resolveEntity, which createParser
 * installs as the entity resolver. Configuration and load failures are shown in popup dialogs
 * rather than thrown to the caller.
 */
package com.calrotec.xmlParsers;

import com.calrotec.flip.Flip;
import com.calrotec.flip.IspException;
import com.calrotec.flipGui.CheckBoxWithLed;
import com.calrotec.flipGui.ExecPanel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlPartParser extends DefaultHandler {

	private SAXParser parser;

	/**
	 * Position of the next device memory buffer. It must equal the number of buffers added since
	 * the last Part element, so that the per-buffer setters address the buffer that was just
	 * added.
	 */
	private int memoryIdx;

	private Flip appli;

	private Logger logger = null;

	public XmlPartParser(Flip appli, File xmlFilePath ) {
		this.appli = appli;
		this.memoryIdx = 0;
		this.logger = appli.getLogger();
		logger.fine("XmlPartParser " + xmlFilePath.getAbsolutePath());
		// loadDevice uses the parser field set by createParser, so this order must stay.
		createParser();
		loadDevice(xmlFilePath);

	}

	// ********************************************************
	// SAX configuration (Delegate of SAXParser)
	// ********************************************************

	public void error(SAXParseException e) throws SAXException {

		// DTD validation errors arrive here. The dialog is shown but no exception is rethrown, so
		// the parser carries on after the error.
		logger.severe("XmlPartParser:error:SAXParseException");
		new IspException(appli, "error", e.getMessage(),
				true).popupDialog("XML Part Description File Parser");
	}

	// ********************************************************
	private void createParser() {
		this.parser = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// A validating parser loads the DTD named in the file, which is why this handler is
			// set as entity resolver on the same reader below.
			factory.setValidating(true);
			this.parser = factory.newSAXParser();
			parser.getXMLReader().setEntityResolver(this);
			

		} catch (FactoryConfigurationError e) {
			new IspException(appli, "error", e.getMessage(),
					false).popupDialog();
		} catch (SAXException e) {
			new IspException(appli, "error", e.getMessage(),
					false).popupDialog();
		} catch (ParserConfigurationException e) {
			new IspException(appli, "error", e.getMessage(),
					false).popupDialog();
		}
	}

	// ********************************************************
	// Parsing of the file

	public void loadDevice(String sFilename) {
		loadDevice(new File(sFilename));
	}

	public void loadDevice(File file) {
		try {
			URL url = file.toURI().toURL();
			parser.parse(url.openStream(), this);
		} catch (FileNotFoundException ex) { 
			new IspException(appli, "error", ex.getMessage(),
					true).popupDialog("XML Part Description File Parser");
		} catch (MalformedURLException e) {
			new IspException(appli, "error", e.getMessage(),
					true).popupDialog("XML Part Description File Parser");
		} catch (SAXException e) {
			new IspException(appli, "error", e.getMessage(),
					true).popupDialog("XML Part Description File Parser");
		} catch (IOException e) {
			new IspException(appli, "error", e.getMessage(),
					true).popupDialog("XML Part Description File Parser");
		}
	}

	// ********************************************************
	// XML file parsing

	public void startElement(String namespaceURI, String
			localName, String qName, Attributes attrs) throws SAXException {
		// Matches on qName. Any element not in this chain is ignored.
		if (qName.equals("Part")) {
			definePart(attrs);
		}

		else if (qName.equals("Memory")) {
			defineMemory(attrs);
		}

		else if (qName.equals("Gui")) {
			defineGui(attrs);
		}

		else if (qName.equals("Protocol")) {
			defineProtocol(attrs);
		}

		else if (qName.equals("USB_PID")) {
			defineUsbPid(attrs);
		}
	}

	public void endElement(String namespaceURI, String localName, String qName) {
	}

	// ********************************************************
	// XML keywords translation

	private void definePart(Attributes attrs) {
		String partName = attrs.getValue("NAME");
		// A new part resets the index and empties the device buffers, so memories from a
		// previously loaded part do not remain.
		memoryIdx = 0;
		appli.getDevice().removeBuffers();
		appli.getDevice().setCurrentBuffer(0);
		logger.fine("Part Name = " + partName);
	}

	private void defineUsbPid(Attributes attrs) {
		String usbPid = attrs.getValue("VALUE");
		logger.fine("USB PID = " + usbPid);
		appli.getDevice().setUsbPid(usbPid);
	}

	private void defineMemory(Attributes attrs) throws NumberFormatException {
		String name = attrs.getValue("NAME");
		String index = attrs.getValue("INDEX");
		String size = attrs.getValue("SIZE");
		String baseAddr = attrs.getValue("ADDR");
		String reset = attrs.getValue("RESET_VALUE");
		String security = attrs.getValue("SECURITY");
		String visible = attrs.getValue("VISIBLE");
		String eraseSelected = attrs.getValue("ERASE_SELECTED");
		String blankCheckSelected = attrs.getValue("BLANKCHECK_SELECTED");
		String programSelected = attrs.getValue("PROGRAM_SELECTED");
		String verifySelected = attrs.getValue("VERIFY_SELECTED");
		logger.fine(name + " " + index + " " + size + " " + baseAddr + " " + reset + " " + security);
		// Fill the gap up to the given index with empty buffers
		if (index != null) {
			// Example: with memoryIdx 1 and INDEX="3", two empty buffers (null name, size 0) are
			// added at positions 1 and 2, and the real buffer then lands at 3. If INDEX is not
			// greater than memoryIdx, no gap is filled and the buffer goes at memoryIdx. A
			// non-numeric INDEX throws NumberFormatException.
			int idx = Integer.parseInt(index);
			for (int i = memoryIdx; i < idx; i++) {
				appli.getDevice().addMemoryBuffer(null, 0);
				memoryIdx++;
			}
		}
		// SIZE is decimal and must be present, since Integer.parseInt(null) throws
		// NumberFormatException.
		appli.getDevice().addMemoryBuffer(name, Integer.parseInt(size));
		// Set the memory base address
		long lBaseAddr = 0;
		if (baseAddr != null) {
			// ADDR is read as hex without a prefix, so "10000" gives 65536. When ADDR is absent
			// the base address is 0.
			lBaseAddr = Long.parseLong(baseAddr, 16);
		}
		appli.getDevice().setMemoryBaseAddress(memoryIdx, lBaseAddr);
		// Security
		if (security == null) {
			// Only a case-insensitive "true" turns security on. An absent or any other value
			// leaves it off.
			appli.getDevice().setMemorySecurity(memoryIdx, false);
		} else if (security.equalsIgnoreCase("true")) {
			appli.getDevice().setMemorySecurity(memoryIdx, true);
		} else {
			appli.getDevice().setMemorySecurity(memoryIdx, false);
		}
		// Visible
		boolean bufferVisible = (visible == null || visible.equalsIgnoreCase("true"))
				? true : false;
		// Unlike security, visibility defaults to true when VISIBLE is absent.
		appli.getDevice().setBufferVisible(memoryIdx, bufferVisible);
		// The four selection attributes are read only when a GUI exists, and then each must be
		// present, because equalsIgnoreCase is called on them directly.
		if( appli.getGui()!=null){
			// Selection
			appli.getDevice().setMemoryEraseSelected(memoryIdx,
					eraseSelected.equalsIgnoreCase("true") ? true : false);
			appli.getDevice().setMemoryBlankCheckSelected(memoryIdx,
					blankCheckSelected.equalsIgnoreCase("true") ? true : false);
			appli.getDevice().setMemoryProgramSelected(memoryIdx,
					programSelected.equalsIgnoreCase("true") ? true : false);
			appli.getDevice().setMemoryVerifySelected(memoryIdx,
					verifySelected.equalsIgnoreCase("true") ? true : false);
			// Only the first memory sets the exec panel check boxes, in the order erase, blank
			// check, program and verify.
			if( memoryIdx == 0 ){
				ExecPanel  execPanel = appli.getGui().getExecPanel();
				ArrayList<CheckBoxWithLed> checkBoxes = execPanel.getCheckBoxes();
				checkBoxes.get(0).setSelected(eraseSelected.equalsIgnoreCase("true") ? true : false);
				checkBoxes.get(1).setSelected(blankCheckSelected.equalsIgnoreCase("true") ? true : false);
				checkBoxes.get(2).setSelected(programSelected.equalsIgnoreCase("true") ? true : false);
				checkBoxes.get(3).setSelected(verifySelected.equalsIgnoreCase("true") ? true : false);
			}
		}
		// Reset the memory
		if (reset == null)
			reset = "FF";
		// RESET_VALUE is hex and defaults to FF; the whole buffer is filled with it, so "00" fills
		// it with 0.
		appli.getDevice().fillBuffer(memoryIdx, Integer.parseInt(reset, 16));
		// Increment the memory index
		memoryIdx++;
	}

	private void defineGui(Attributes attrs) {
		// The GUI description file is parsed only when the GUI is enabled, and its FILE value is
		// passed on unchanged.
		if (appli.isGuiEnabled()) {
			String xmlGuiFile = attrs.getValue("FILE");
			logger.fine("GUI file = " + xmlGuiFile);
			appli.getDevice().parseXmlGuiFile(xmlGuiFile);
		}
	}

	private void defineProtocol(Attributes attrs) {
		// Extract Protocol name without extension.
		String protocolFile = attrs.getValue("FILE");
		logger.fine("Protocol file = " + protocolFile);

		// Keeps the text before the first dot, so "a.b.xml" gives "a". A FILE without a dot makes
		// indexOf return -1 and substring throw StringIndexOutOfBoundsException.
		String sPtcl = protocolFile.substring(0, protocolFile.indexOf('.'));
		appli.getDevice().addProtocol(sPtcl);
	}
	  /** Maps the part DTD to the local copy in the working directory. */
	  @Override
	  public InputSource resolveEntity(String publicId, String systemId)  {
		 
	    // Spaces in the path are escaped as %20 because the string is used as the InputSource
	    // system identifier.
	    String dtdPath = appli.getWorkingDir()+File.separatorChar+"PartDescriptionFiles"+File.separatorChar+"part.dtd";
		dtdPath = dtdPath.replaceAll(" ", "%20");
	    logger.fine("publicId = " + publicId);
	    logger.fine("systemId = " + systemId);
	    logger.fine("dtdPath = " + dtdPath);
		// Any other entity returns null, which leaves the parser to resolve it the default way.
		if (systemId.endsWith("part.dtd")){
	      return( new InputSource(dtdPath));
	    } 
	    
		return null;
	  }
}
