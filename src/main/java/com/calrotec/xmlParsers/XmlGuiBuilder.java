/*
 * Builds a Swing widget tree inside a caller-supplied container from an XML description, using a
 * validating SAX parser whose callbacks are handled by this class. The constructor mounts the
 * caller's container, creates the parser and parses the file. startElement sends each known
 * element name to a define method, which creates a component, applies the element's attributes and
 * adds it to the current container. A JPanel start tag pushes a new container and a fresh radio
 * button group, and its end tag pops both, so XML nesting becomes panel nesting. HANDLER
 * attributes become listener objects through reflection, and the DTD is read from the
 * application's working directory.
 */
package com.calrotec.xmlParsers;

import com.calrotec.flip.Flip;
import com.calrotec.flip.IspException;
import com.calrotec.util.HexFormatter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentListener;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All parse-time state lives in fields shared by the callbacks, so one instance builds one GUI.
 * The container and radio-group stacks must stay in step with the nesting of JPanel elements.
 */
public class XmlGuiBuilder extends DefaultHandler {

    /**
     * Set in createParser and used by both loadGui overloads, so the constructor must create it
     * before parsing.
     */
    private SAXParser parser;                        // SAX parser instance
    /**
     * Panels, buttons, checkboxes, combo boxes, text fields, radio buttons and spinners are
     * appended in document order. Labels, struts, separators and borders are never added here.
     */
    private ArrayList<JComponent> widgets = new ArrayList<JComponent>(0);
    /**
     * Stack of mounted containers. Index 0 is the container passed to the constructor, and the
     * last entry is the one receiving new children.
     */
    private List<Container> containers = new ArrayList<Container>(0);
    /**
     * Always equals the last entry of containers, because only pushContainer and popContainer
     * change either of them.
     */
    private Container currentContainer = null;        // last mount panel
    /**
     * Stays null until the first JPanel start tag, because the constructor does not create a
     * group.
     */
    private ButtonGroup currentRadioButtonGroup;    // last RadioButtonGroup defined
    /**
     * Saves the enclosing group at each JPanel start, one entry per open panel, so the end tag can
     * bring that group back.
     */
    private List<ButtonGroup> radioButtonGroups = new ArrayList<ButtonGroup>(0); // groups of the enclosing panels
    private Logger logger = Logger.getLogger("XmlGuiBuilder");
    /**
     * Passed to every handler constructor, used for error dialogs, and supplies the working
     * directory for DTD lookup.
     */
    private Flip appli;
    
    /**
     * Class constructor
     */
    public XmlGuiBuilder(Flip appli_, Container container_, File xmlGuiFile_)
    {
        // Stored first because the parser setup and parsing below both report failures through it.
        // The root container is pushed before parsing so that top-level elements have a current
        // container to add to.
        appli = appli_;
        
        //
        // Mount the first container
        pushContainer(container_);
        //
        // Create the parser
        createParser();
        //
        // Build the GUI and add it to the mount container
        loadGui(xmlGuiFile_);
    }
    
    /**
     * Initialize the SAX parser.
     */
    private void createParser() {
        try
        {
            // The factory is validating, so DTD violations reach error() below rather than being
            // silently ignored.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            //
            // Define the parser to be a validating parser (against a DTD)            
            factory.setValidating(true);
            //
            // Instantiation
            parser = factory.newSAXParser();
            // DTD lookups are sent to resolveEntity, which serves gui.dtd from the working
            // directory.
            parser.getXMLReader().setEntityResolver(this);
        }
        catch(FactoryConfigurationError e) {
            // Each failure is only shown in a dialog. Nothing is rethrown, so the parser field
            // keeps its previous value.
            new IspException(appli, "error", e.getMessage(), false).popupDialog();
        }
        catch(SAXException e) {
            new IspException(appli, "error", e.getMessage(), false).popupDialog();
        }
        catch(ParserConfigurationException e) {
            new IspException(appli, "error", e.getMessage(), false).popupDialog();
        }
    }

    /**
     *  Public method to load and parse XML GUI description file.
     */
    public void loadGui(String sFilename) {
        // Wraps the path in a File and delegates to the File overload.
        loadGui(new File(sFilename));
    }
    
    public void loadGui(File file) {
        // Parse errors and I/O errors are printed and shown in a dialog, not rethrown. The
        // constructor then returns with only the widgets built before the failure. Passing this as
        // the handler routes element, error and entity callbacks to this class.
        try
        {
            //
            // Start the parsing
            URL url = file.toURI().toURL();
            // The stream is passed without a system ID, and the DTD reference is supplied by
            // resolveEntity. Callbacks arrive in document order, so every element is built in the
            // container that is open at that point.
            parser.parse(url.openStream(), this);
        }
        catch(FileNotFoundException ex) {
            // A missing file is only reported on standard error, with no dialog. A malformed URL
            // only prints its stack trace.
            System.err.println("XmlGuiBuilder.loadGui: " + file + ": " + ex.getMessage());
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (SAXException e) {
            e.printStackTrace();
            new IspException(appli, "error", e.getMessage(), false).popupDialog();
        }
        catch (IOException e) {
            e.printStackTrace();
            new IspException(appli, "error", e.getMessage(), false).popupDialog();
        }
    }
    
    /**
     * Joins the namespace URI, local name, qualified name and every attribute value, each followed
     * by a space. For example, attributes NAME=a and TEXT=b end the string with "a b ".
     */
    private void saxLog(String uri, String localName, String qName, Attributes attrs) {
        String slog = uri + " " + localName + " " + qName + " ";
        for(int i=0;i<attrs.getLength();i++) {
            slog += attrs.getValue(i) + " ";
        }
    }
    
    //
    // Start of an XML element
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        // Matching below uses the qualified name and is case-sensitive. Unknown elements, such as
        // a document root, pass through with no effect.
        saxLog(uri,localName,qName,attrs);
        // Known names map one-to-one to define methods, which read their attributes directly from
        // attrs while the callback is running.
        if (qName.equals("JPanel")) {
            definePanel(attrs);
        } else if (qName.equals("LayoutManager")) {
            defineLayoutManager(attrs);
        } else if (qName.equals("JLabel")) {
            defineLabel(attrs);
        } else if (qName.equals("JTextField")) {
            defineTextField(attrs);
        } else if (qName.equals("JFormattedTextField")) {
            defineFormattedTextField(attrs);
        } else if (qName.equals("Border")) {
            defineBorder(attrs);
        } else if (qName.equals("JButton")) {
            defineButton(attrs);
        } else if (qName.equals("JCheckBox")) {
            defineCheckBox(attrs);
        } else if (qName.equals("JRadioButton")) {
            defineRadioButton(attrs);
        } else if (qName.equals("JSpinner")) {
            defineSpinner(attrs);
        } else if (qName.equals("JComboBox")) {
            defineComboBox(attrs);            
        } else if (qName.equals("HorizontalStrut")) {
            defineHorizontalStrut(attrs);            
        } else if (qName.equals("VerticalStrut")) {
            defineVerticalStrut(attrs);            
        } else if (qName.equals("Separator")) {
            defineSeparator(attrs);
        }
    }
    
    //
    // End of an XML element
    @Override
    public void endElement(String uri, String localName, String qName) {
        // Only JPanel end tags change state, because JPanel is the only element that pushes a
        // container and a group.
        if (qName.equals("JPanel")) {
            popContainer();   // after defining the panel, unmount it
            // Restores the group that was active before this panel opened. Radio buttons after the
            // end tag therefore rejoin the enclosing panel's group.
            currentRadioButtonGroup = radioButtonGroups.remove(radioButtonGroups.size() - 1);
        }
    }
    
    //
    // Request access to the ArrayList of widgets.
    public List<JComponent> getWidgets() {
        // Returns the live list rather than a copy, so callers see the widgets in creation order
        // and can find them by name.
        return widgets;
    }
    
    //
    // Mount a container
    private void pushContainer(Container container_) {
        // Appending makes this container the top of the stack. Later elements are added to it
        // until the matching pop.
        containers.add(container_);
        currentContainer = container_; // save it
    }
    
    //
    // Unmount a container
    private Container popContainer() {
        // Drops the top container and falls back to the one below it. This needs at least two
        // entries, and under balanced JPanel tags the root always stays.
        containers.remove(containers.size() - 1);
        currentContainer = containers.get(containers.size() - 1);
        return currentContainer;
    }
    
    //
    // Build a panel
    private void definePanel(Attributes attributes) {
        // NAME and BACKGROUND_COLOR are both optional.
        String name = attributes.getValue("NAME");
        String background_color = attributes.getValue("BACKGROUND_COLOR");
        //        
        JPanel panelNew = new JPanel();
        // The panel is registered before it is configured or mounted, so it appears in widgets
        // ahead of its own children.
        widgets.add(panelNew); // register
        //
        // Set panel attributes
        if (name != null) {
            panelNew.setName(name);
        }
        if (background_color != null) {
            // Only Color.RED, Color.GREEN and Color.YELLOW are recognised, in any letter case. Any
            // other value leaves the panel's default background.
            if (background_color.equalsIgnoreCase("Color.RED")) {
                panelNew.setBackground(Color.RED);
            } else if (background_color.equalsIgnoreCase("Color.GREEN")) {
                panelNew.setBackground(Color.GREEN);
            } else if (background_color.equalsIgnoreCase("Color.YELLOW")) {
                panelNew.setBackground(Color.YELLOW);
            }
        }
        //
        // Add to current container, then mount a new container
        currentContainer.add(panelNew);
        // Children up to this panel's end tag are added to it. The radio button group is reset
        // right after, so each panel starts a new group; the enclosing panel's group comes back
        // at the end tag.
        pushContainer(panelNew);
        //
        // Reset group of JRadioButton(s)
        radioButtonGroups.add(currentRadioButtonGroup);
        // The new panel gets an empty group, so radio buttons in sibling or nested panels are
        // never mutually exclusive with this panel's buttons.
        currentRadioButtonGroup = new ButtonGroup();
    }
    
    //
    // Build a layout
    private void defineLayoutManager(Attributes attrs) {
        // The layout always applies to the current container, meaning the innermost open panel or
        // the root.
        LayoutManager lm = null;
        String lmName = attrs.getValue("NAME");
        String lmAlign = attrs.getValue("ALIGN");
        String lmHgap = attrs.getValue("HGAP");
        String lmVgap = attrs.getValue("VGAP");
        String lmAxis = attrs.getValue("AXIS");
        
        // NAME is required here, because a missing value would be dereferenced. Names other than
        // FlowLayout and BoxLayout leave the layout unchanged.
        if (lmName.equalsIgnoreCase("FlowLayout")) {
            lm = new FlowLayout();
            //
            // Set attributes
            if (lmAlign != null) {
                // ALIGN accepts FlowLayout.LEFT, RIGHT or CENTER in any letter case. Any other
                // value keeps FlowLayout's centred default.
                if (lmAlign.equalsIgnoreCase("FlowLayout.LEFT")) {
                    ((FlowLayout)lm).setAlignment(FlowLayout.LEFT);
                } else if (lmAlign.equalsIgnoreCase("FlowLayout.RIGHT")) {
                    ((FlowLayout)lm).setAlignment(FlowLayout.RIGHT);
                } else if (lmAlign.equalsIgnoreCase("FlowLayout.CENTER")) {
                    ((FlowLayout)lm).setAlignment(FlowLayout.CENTER);
                }
            }
            // HGAP and VGAP must be decimal integers, because Integer.parseInt throws
            // NumberFormatException on anything else. For example, "5" sets a 5-pixel gap.
            if (lmHgap != null) {
                ((FlowLayout)lm).setHgap(Integer.parseInt(lmHgap));
            }
            if (lmVgap != null) {
                ((FlowLayout)lm).setVgap(Integer.parseInt(lmVgap));
            }
            //
            // Attach it to current container
            currentContainer.setLayout(lm);
        } else if (lmName.equalsIgnoreCase("BoxLayout")) {
            // AXIS is required once NAME is BoxLayout. Unrecognised axis names leave the previous
            // layout in place.
            if (lmAxis.equalsIgnoreCase("BoxLayout.X_AXIS")) {
                // A BoxLayout is created for the same container it is set on, because BoxLayout
                // refuses to lay out a different container.
                currentContainer.setLayout(new BoxLayout(currentContainer, BoxLayout.X_AXIS));
            } else if (lmAxis.equalsIgnoreCase("BoxLayout.Y_AXIS")) {
                currentContainer.setLayout(new BoxLayout(currentContainer, BoxLayout.Y_AXIS));
            } else if (lmAxis.equalsIgnoreCase("BoxLayout.LINE_AXIS")) {
                currentContainer.setLayout(new BoxLayout(currentContainer, BoxLayout.LINE_AXIS));
            } else if (lmAxis.equalsIgnoreCase("BoxLayout.PAGE_AXIS")) {
                currentContainer.setLayout(new BoxLayout(currentContainer, BoxLayout.PAGE_AXIS));
            }
        }
    }
    
    //
    // Build a button
    private void defineButton(Attributes attrs) {
        // All attributes are optional. A missing attribute leaves the JButton default, except
        // ENABLED, which is handled below.
        String name = attrs.getValue("NAME");
        String text = attrs.getValue("TEXT");
        String tooltip = attrs.getValue("TOOLTIP");
        String enabled = attrs.getValue("ENABLED");
        String handlerName = attrs.getValue("HANDLER");
        String bcolor = attrs.getValue("BCOLOR");
        String fcolor = attrs.getValue("FCOLOR");
        //        
        JButton buttonNew = new JButton();
        widgets.add(buttonNew);       // register
        //
        // Set JButton attributes
        if (name != null) {
            buttonNew.setName(name);
        }
        if (text != null) {
            buttonNew.setText(text);
        }
        if (tooltip != null) {
            buttonNew.setToolTipText(tooltip);
        }
        // "true" in any letter case enables the button, and any other present value disables it.
        // For example, ENABLED="no" gives a disabled button, while an absent ENABLED gives an
        // enabled one.
        if (enabled != null) {
            if (enabled.equalsIgnoreCase("true")) {
                buttonNew.setEnabled(true);
            } else {
                buttonNew.setEnabled(false);
            }
        } else {
            buttonNew.setEnabled(true);
        }
        // Background accepts orange, green or red, and foreground only accepts yellow, all
        // compared without regard to case. Other values are ignored.
        if (bcolor != null) {
            if (bcolor.equalsIgnoreCase("orange")) {
                buttonNew.setBackground(Color.orange);
            } else if (bcolor.equalsIgnoreCase("green")) {
                buttonNew.setBackground(Color.green);
            } else if (bcolor.equalsIgnoreCase("red")) {
                buttonNew.setBackground(Color.red);
            }
        }
        if (fcolor != null) {
            if (fcolor.equalsIgnoreCase("yellow")) {
                buttonNew.setForeground(Color.yellow);
            }
        }
        //
        // Attach to current container
        currentContainer.add(buttonNew);
        // The handler is attached after the button is mounted, so the button stays in the GUI even
        // if the handler class cannot be created.
        if (handlerName != null) {
            // Add associated event handler to JButton instance
            registerHandler(appli, buttonNew, handlerName);
        }
    }
    
    //
    // Build a formatted HTML tooltip
    private String makeHtmlTooltip(ImageIcon icon) {
        // An ImageIcon built from a URL uses the URL's string form as its description. The tooltip
        // therefore embeds an img tag pointing at that same resource.
        StringBuffer html = new StringBuffer("<html><body>");
        html.append(makeImageString(icon.getDescription()));
        html.append("</body></html>");
        return html.toString();
    }
    
    //
    // Build a <img> string
    private String makeImageString(String imageURL) {
        // For a URL U, this yields <img src="U" align="bottom">. The URL is inserted as-is,
        // without escaping.
        StringBuffer html = new StringBuffer("<img src=\"");
        html.append(imageURL);
        html.append("\" align=\"bottom\">");
        return html.toString();
    }
    
    //
    // Build a checkbox
    private void defineCheckBox(Attributes attrs) {
        // The checkbox is registered before its attributes are read, which matches the order used
        // by the text fields and radio buttons.
        JCheckBox checkBoxNew = new JCheckBox();
        widgets.add(checkBoxNew);    // register
        //
        // Get JCheckBox attributes
        String name = attrs.getValue("NAME");
        String text = attrs.getValue("TEXT");
        String tooltip = attrs.getValue("TOOLTIP");
        String selected = attrs.getValue("SELECTED");
        String handlerName = attrs.getValue("HANDLER");
        String tooltipImage = attrs.getValue("TOOLTIP_IMAGE");
        //        
        // Set JCheckBox attributes
        if (name != null) {
            checkBoxNew.setName(name);
        }
        if (text != null) {
            checkBoxNew.setText(text);
        }
        if (tooltip != null) {
            checkBoxNew.setToolTipText(tooltip);
        }
        // SELECTED="true", in any letter case, checks the box, and any other value unchecks it.
        // When SELECTED is absent, JCheckBox's default unchecked state is kept.
        if (selected != null) {
            if (selected.equalsIgnoreCase("true")) {
                checkBoxNew.setSelected(true);
            } else {
                checkBoxNew.setSelected(false);
            }
        }
        //
        // Attach to current container
        currentContainer.add(checkBoxNew);
        if (handlerName != null) {
            registerHandler(appli, checkBoxNew, handlerName);
        }
        // An image tooltip replaces any TOOLTIP text set above. The file is looked up under
        // /images/ on the classpath, and if it is not found, the plain text tooltip remains.
        if (tooltipImage != null) {
            URL url = this.getClass().getResource("/images/" + tooltipImage);
            if (url != null) {
                ImageIcon imageIcon = new ImageIcon(url);
                checkBoxNew.setToolTipText(makeHtmlTooltip(imageIcon));
            }
        }
    }
    
    //
    // Build a combo box
    @SuppressWarnings("unchecked")
    private void defineComboBox(Attributes attrs) {
        //
        // Get JComboBox attributes
        String name = attrs.getValue("NAME");
        // VALUES is required and split on commas, with spaces kept. For example, "A, B,C" gives
        // the items "A", " B" and "C", and a trailing comma adds no empty item.
        String values = attrs.getValue("VALUES");
        String tooltip = attrs.getValue("TOOLTIP");
        String handlerName = attrs.getValue("HANDLER");
        //
        JComboBox comboNew = new JComboBox(values.split(","));
        widgets.add(comboNew);       // register
        //        
        // Set JComboBox attributes
        if (name != null) {
            comboNew.setName(name);
        }
        // The lowered bevel border is applied to every combo box, whatever the attributes say.
        comboNew.setBorder(BorderFactory.createLoweredBevelBorder());
        if (tooltip != null) {
            comboNew.setToolTipText(tooltip);
        }
        //
        // Attach to current container
        currentContainer.add(comboNew);
        if (handlerName != null) {
            registerHandler(appli, comboNew, handlerName);
        }
    }
    
    //
    // Build a text field
    private void defineTextField(Attributes attrs) {
        // A JTextField always gets a lowered bevel border. Its other settings come from the
        // optional attributes below.
        JTextField textFieldNew = new JTextField();
        widgets.add(textFieldNew);       // register
        //
        // Get JTextField attributes
        String name = attrs.getValue("NAME");
        String text = attrs.getValue("TEXT");
        String columns = attrs.getValue("COLUMNS");
        String tooltip = attrs.getValue("TOOLTIP");
        String handlerName = attrs.getValue("HANDLER");
        String editable = attrs.getValue("EDITABLE");
        //
        // Set JTextField attributes
        textFieldNew.setBorder(BorderFactory.createLoweredBevelBorder());
        if (name != null) {
            textFieldNew.setName(name);
        }
        if (text != null) {
            textFieldNew.setText(text);
        }
        // COLUMNS must be a decimal integer, because Integer.parseInt throws on anything else. It
        // sets the preferred width in columns.
        if (columns != null) {
            textFieldNew.setColumns(Integer.parseInt(columns));
        }
        if (tooltip != null) {
            textFieldNew.setToolTipText(tooltip);
        }
        // Unlike the button's ENABLED, this comparison is case-sensitive. EDITABLE="TRUE"
        // therefore makes the field read-only, and an absent value keeps it editable.
        if (editable != null) {
            if (editable.equals("true")) {
                textFieldNew.setEditable(true);
            } else {
                textFieldNew.setEditable(false);
            }
        }
        //
        // Add to current container
        currentContainer.add(textFieldNew);
        if (handlerName != null) {
            registerHandler(appli, textFieldNew, handlerName);
        }
    }
    
    //
    // Build a label
    private void defineLabel(Attributes attrs) {
        // Labels are not added to widgets, so getWidgets cannot return them.
        String text = attrs.getValue("TEXT");
        
        JLabel labelNew = new JLabel();
        //
        // Set JLabel attributes
        if (text != null) {
            labelNew.setText(text);
        }
        //
        // Add to current panel
        currentContainer.add(labelNew);
    }
    
    //
    // Build a border
    private void defineBorder(Attributes attrs) {
        String type = attrs.getValue("TYPE");
        // TYPE is required and matched case-sensitively. The border goes on the current container,
        // which must be a JPanel for the cast to succeed, so the Border element styles the panel
        // that encloses it.
        if (type.equals("Titled")) {
            // TITLE is passed straight to createTitledBorder. Unrecognised TYPE values set no
            // border.
            String title = attrs.getValue("TITLE");
            ((JPanel)currentContainer).setBorder(BorderFactory.createTitledBorder(title));
        } else if (type.equals("LoweredBevel")) {
            ((JPanel)currentContainer).setBorder(BorderFactory.createLoweredBevelBorder());
        } else if (type.equals("RaisedBevel")) {
            ((JPanel)currentContainer).setBorder(BorderFactory.createRaisedBevelBorder());
        }
    }
    
    //
    // Build a radio button
    private void defineRadioButton(Attributes attrs) {
        // Radio buttons are not given an initial selected state here.
        JRadioButton radioButtonNew = new JRadioButton();
        widgets.add(radioButtonNew);    // register
        // The button joins the group of the innermost open panel. This requires being inside some
        // JPanel element, because the group is null before the first panel starts.
        currentRadioButtonGroup.add(radioButtonNew);
        //
        // Get JRadioButton attributes
        String name = attrs.getValue("NAME");
        String text = attrs.getValue("TEXT");
        String tooltip = attrs.getValue("TOOLTIP");
        String handlerName = attrs.getValue("HANDLER");
        //        
        // Set JRadioButton attributes
        if (name != null) {
            radioButtonNew.setName(name);
        }
        if (text != null) {
            radioButtonNew.setText(text);
        }
        if (tooltip != null) {
            radioButtonNew.setToolTipText(tooltip);
        }
        //
        // Attach to current container
        currentContainer.add(radioButtonNew);
        if (handlerName != null) {
            // Wraps event handler
            registerHandler(appli, radioButtonNew, handlerName);
        }
    }
    
    //
    // Build a formatted text field
    private void defineFormattedTextField(Attributes attrs) {
        // The field is held as a JTextField, so registerHandler treats it through its JTextField
        // branch. Input formatting is done by HexFormatter.
        JTextField textFieldNew = new JFormattedTextField(new HexFormatter());
        widgets.add(textFieldNew);       // register
        //
        // Get JTextField attributes
        String name = attrs.getValue("NAME");
        String text = attrs.getValue("TEXT");
        String columns = attrs.getValue("COLUMNS");
        String tooltip = attrs.getValue("TOOLTIP");
        String handlerName = attrs.getValue("HANDLER");
        String editable = attrs.getValue("EDITABLE");
        String tooltipImage = attrs.getValue("TOOLTIP_IMAGE");
        //
        // Set JTextField attributes
        textFieldNew.setBorder(BorderFactory.createLoweredBevelBorder());
        if (name != null) {
            textFieldNew.setName(name);
        }
        if (text != null) {
            textFieldNew.setText(text);
        }
        if (columns != null) {
            textFieldNew.setColumns(Integer.parseInt(columns));
        }
        if (tooltip != null) {
            textFieldNew.setToolTipText(tooltip);
        }
        if (editable != null) {
            if (editable.equals("true")) {
                textFieldNew.setEditable(true);
            } else {
                textFieldNew.setEditable(false);
            }
        }
        //
        // Add to current container
        currentContainer.add(textFieldNew);
        if (handlerName != null) {
            registerHandler(appli, textFieldNew, handlerName);
        }
        // As in defineCheckBox, an image found under /images/ replaces any TOOLTIP text with an
        // HTML tooltip.
        if (tooltipImage != null) {
            URL url = this.getClass().getResource("/images/" + tooltipImage);
            if (url != null) {
                ImageIcon imageIcon = new ImageIcon(url);
                textFieldNew.setToolTipText(makeHtmlTooltip(imageIcon));
            }
        }
    }
    
    //
    // Build a horizontal strut space
    private void defineHorizontalStrut(Attributes attrs) {
        // WIDTH is required and must parse as an integer. For example, "10" adds a 10-pixel
        // invisible spacer.
        String width = attrs.getValue("WIDTH");
        //
        Component strut = Box.createHorizontalStrut(Integer.parseInt(width));
        currentContainer.add(strut);
    }
    
    //
    // Build a vertical strut space
    private void defineVerticalStrut(Attributes attrs) {
        // HEIGHT is required and must parse as an integer. Struts are not registered in widgets.
        String height = attrs.getValue("HEIGHT");
        //
        Component strut = Box.createVerticalStrut(Integer.parseInt(height));
        currentContainer.add(strut);
    }
    
    //
    // Build a spinner
    private void defineSpinner(Attributes attrs) {
        //
        // Get JSpinner attributes
        String name = attrs.getValue("NAME");
        // VALUES is required. Its comma-separated items become the spinner's list model, in the
        // given order.
        String values = attrs.getValue("VALUES");
        String tooltip = attrs.getValue("TOOLTIP");
        String handlerName = attrs.getValue("HANDLER");
        //
        // Spinner model
        SpinnerListModel valuesModel = new SpinnerListModel(values.split(","));
        //        
        JSpinner spinnerNew = new JSpinner(valuesModel);
        widgets.add(spinnerNew);       // register
        //
        // Set JSpinner attributes
        if (name != null) {
            spinnerNew.setName(name);
        }
        spinnerNew.setBorder(BorderFactory.createLoweredBevelBorder());
        if (tooltip != null) {
            spinnerNew.setToolTipText(tooltip);
        }
        //
        // Attach to current container
        currentContainer.add(spinnerNew);
        if (handlerName != null) {
            // Action handler
            registerHandler(appli, spinnerNew, handlerName);
        }
    }
    
    //
    // Build a separator
    private void defineSeparator(Attributes attrs) {
        // Separators are added to the container but not registered in widgets.
        JSeparator separator = new JSeparator();
        String orientation = attrs.getValue("ORIENTATION");
        if (orientation != null) {
            // Any ORIENTATION other than exactly "horizontal" gives a vertical separator. For
            // example, "Horizontal" is vertical, and an absent attribute is horizontal.
            if (!orientation.equals("horizontal")) {
                separator.setOrientation(SwingConstants.VERTICAL);
            } else {
                separator.setOrientation(SwingConstants.HORIZONTAL);
            }
        } else {
            separator.setOrientation(SwingConstants.HORIZONTAL);
        }
        currentContainer.add(separator);
    }
    
    //
    // Connect a listener/handler to owner name=handlerName
    private void registerHandler(Object appli_, JComponent widget_, String handlerName_) {
        // The HANDLER value must be a fully qualified class name that is loadable by Class.forName
        // and has a public constructor taking one Object.
        try {
            // The lookup asks for a constructor whose parameter type is Object exactly, not one
            // taking Flip.
            Class[] types = {Object.class};
            //
            // Dynamically call the constructor that takes 1 parameter of Type Object
            Constructor cons = Class.forName(handlerName_).getConstructor(types);
            //
            // Creates the class instance with pass the Object reference
            Object[] args = {appli_};
            // Each call creates a new handler instance, so widgets that name the same class do not
            // share state.
            Object handlerObj = cons.newInstance(args);
            // Every handler class must implement ActionListener; a ClassCastException is not among
            // the caught exceptions, so it escapes the parse and the constructor. Only JTextField
            // and its subclasses also get the document listener, when the handler is one. A
            // JFormattedTextField takes that branch too.
            ActionListener actionListener = (ActionListener)handlerObj;
            //
            DocumentListener documentListener = (handlerObj instanceof DocumentListener) ? (DocumentListener)handlerObj : null;
            //
            // Add action event and document listener for the current widget
            if (widget_ instanceof JButton) {
                //
                // Add actionListener
                ((JButton)widget_).addActionListener(actionListener);
            } else if (widget_ instanceof JRadioButton) {
                //
                // Add actionListener
                ((JRadioButton)widget_).addActionListener(actionListener);
            } else if (widget_ instanceof JTextField) {
                //
                // Add actionListener
                ((JTextField)widget_).addActionListener(actionListener);
                //
                // Add documentListener
                ((JTextField)widget_).getDocument().addDocumentListener(documentListener);
            } else if (widget_ instanceof JCheckBox) {
                //
                // Add actionListener
                ((JCheckBox)widget_).addActionListener(actionListener);
            } else if (widget_ instanceof JComboBox) {
                //
                // Add actionListener
                ((JComboBox)widget_).addActionListener(actionListener);
            }
        }
        catch(ClassNotFoundException ex) {
            // Each reflection failure is logged at severe level and shown in a dialog, and then
            // parsing continues with the next element. The widget stays mounted without a
            // listener.
            logger.severe("XmlGuiBuilder:registerHandler:ClassNotFoundException");
            new IspException((Flip)appli_, "error", ex.getMessage(), true).popupDialog("XML Part Description File Parser");
        }
        catch(IllegalAccessException ex) {
            logger.severe("XmlGuiBuilder:registerHandler:IllegalAccessException");
            new IspException((Flip)appli_, "error", ex.getMessage(), true).popupDialog("XML Part Description File Parser");
        }
        catch(InstantiationException ex) {
            logger.severe("XmlGuiBuilder:registerHandler:InstantiationException");
            new IspException((Flip)appli_, "error", ex.getMessage(), true).popupDialog("XML Part Description File Parser");
        }
        catch(SecurityException ex) {
            logger.severe("XmlGuiBuilder:registerHandler:SecurityException");
            new IspException((Flip)appli_, "error", ex.getMessage(), true).popupDialog("XML Part Description File Parser");
        }
        catch(NoSuchMethodException ex) {
            logger.severe("XmlGuiBuilder:registerHandler:NoSuchMethodException");
            new IspException((Flip)appli_, "error", ex.getMessage(), true).popupDialog("XML Part Description File Parser");
        }
        catch(IllegalArgumentException ex) {
            logger.severe("XmlGuiBuilder:registerHandler:IllegalArgumentException");
            new IspException((Flip)appli_, "error", ex.getMessage(), true).popupDialog("XML Part Description File Parser");
        }
        catch(InvocationTargetException ex) {
            logger.severe("XmlGuiBuilder:registerHandler:InvocationTargetException");
            new IspException((Flip)appli_, "error", ex.getMessage(), true).popupDialog("XML Part Description File Parser");
        }
    }
    
    /**
    *  Error parsing.
    */
    public void error (SAXParseException e) throws SAXException {
        // DefaultHandler ignores recoverable errors, and with validation on, DTD violations arrive
        // here. Forwarding them to the application makes such errors visible instead of silent.
        appli.throwException("XML GUI Description File Parser", e.getMessage());
    }
    
    /**
    *  Entity to be loaded.
    */
    public InputSource resolveEntity(String publicId, String systemId) {
        // The DTD path is built from the application's working directory plus GuiDescriptionFiles
        // and gui.dtd, separated by the platform separator.
        String dtdPath = appli.getWorkingDir() +
                         File.separatorChar +
                         "GuiDescriptionFiles" +
                         File.separatorChar +
                         "gui.dtd";
     // Spaces are percent-encoded because InputSource takes the string as a system identifier. For
     // example, "/opt/app dir" becomes "/opt/app%20dir/GuiDescriptionFiles/gui.dtd".
     dtdPath = dtdPath.replaceAll(" ", "%20");
     logger.fine("publicId = "+ publicId);
     logger.fine("systemId = " + systemId);
     logger.fine("dtdPath = " + dtdPath);
     // Any system ID ending in gui.dtd, whatever its directory, is served from the
     // working-directory copy.
     if ( systemId.endsWith("gui.dtd") ) {
         return new InputSource(dtdPath);
     }
     else {
         // Returning null tells the parser to open the entity from its own system ID.
         return null;
     }
    }
}
