package com.calrotec.flipGui;

import com.calrotec.flip.FlipConst;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Description: <br>
 * ExecPanel class of the GUI Flip program. Implements the Flow execution
 * of the main selected operations.
 * 
 */
public final class ExecPanel extends JPanel implements FlipConst{

	final int VSPACING1 = 20;
	final int VSPACING2 = 8;

	private ArrayList<CheckBoxWithLed> checkBoxes = null;
  private CheckBoxWithLed cbErase;
	private CheckBoxWithLed cbBlkChk;
	private CheckBoxWithLed cbProg;
	private CheckBoxWithLed cbVerify;  
	private JButton bRun;                         
	private RunFlowAction runFlowAction;
  private Gui gui;

	/**
	* Constructor of the Flip ExecPanel class.
	*/

	public ExecPanel(Gui gui, int width, int height) {

	  super();

	  // Holds the four boxes in the order they are added: Erase, Blank Check, Program, Verify.
	  // getCheckBoxes hands out this same list.
	  checkBoxes = new ArrayList<>(0);
	  this.gui = gui;

	  // define panel layout and size
  	setLayout( new BoxLayout(this, BoxLayout.PAGE_AXIS) );
    // Preferred width is a quarter of the given width less 5 px, and the height leaves 120 px for
    // the rest of the window. For example, 800 x 600 gives 195 x 480.
    setPreferredSize(new Dimension((GUI_EXEC_WIDTH * width / 100) - Gui.WIDTH_OFFSET, height - Gui.HEIGHT_OFFSET)); 

	  // Define a lowetched type border for this panel
  	Border lowetched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
	  setBorder(new TitledBorder(lowetched, "Operations Flow"));

	  // Add a vertical space
	  add(Box.createRigidArea(new Dimension(10, VSPACING1)));

	 	// ADD CHECK BOXES FOR OPERATIONS TO SEQUENCE (ERASE, FUSES, ...)
	  // For that we implement Flip checkbox class instead of Java one. We call it CheckBoxWithLED.
    cbErase = new CheckBoxWithLed("Erase");
    // BoxLayout places children by their X alignment, so every child is set to LEFT_ALIGNMENT to
    // keep the column flush left.
    cbErase.setAlignmentX(LEFT_ALIGNMENT);
    add(cbErase);
    checkBoxes.add(cbErase);

	  // Vertical space of VSPACING2 pixel height
	  add(Box.createRigidArea(new Dimension(10, VSPACING2)));

	  cbBlkChk = new CheckBoxWithLed("Blank Check");
    cbBlkChk.setAlignmentX(LEFT_ALIGNMENT);
    add(cbBlkChk);
    checkBoxes.add(cbBlkChk);

    // Vertical space of VSPACING2 pixel height
    add(Box.createRigidArea(new Dimension(10, VSPACING2)));

    cbProg = new CheckBoxWithLed("Program");
    cbProg.setAlignmentX(LEFT_ALIGNMENT);
    add(cbProg);
    checkBoxes.add(cbProg);

    // Vertical space of VSPACING2 pixel height
    add(Box.createRigidArea(new Dimension(10, VSPACING2)));

    cbVerify = new CheckBoxWithLed("Verify");
    cbVerify.setAlignmentX(LEFT_ALIGNMENT);
    add(cbVerify);
    checkBoxes.add(cbVerify);

    // Larger vertical space before the run button
    add(Box.createRigidArea(new Dimension(10, VSPACING1 + VSPACING2 + 2)));

    // ADD THE RUN BUTTON
    JPanel runPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, VSPACING1, 2));
    runPanel.setAlignmentX(LEFT_ALIGNMENT);
    bRun = new JButton("Run"); 
    bRun.setToolTipText("Launch the selected above operations sequentially");
    runFlowAction = new RunFlowAction(gui);
    // Attached as a mouse listener, so the flow is started by mouse events on the button rather
    // than by its action event.
    bRun.addMouseListener(runFlowAction);
    runPanel.add(bRun);
    add(runPanel); 
  }

  /**
   * Return the Check Boxes array list
   */
  public ArrayList<CheckBoxWithLed> getCheckBoxes() {
    return checkBoxes;
  }

  /**
   * Return True if at least one of the run operations is selected, and
   * set the enable state of the run button accordingly.
   */
	
  public boolean isRunnable() {
    // True when any of the four operations is selected. As a side effect it also syncs the Run
    // button's enabled state.
    boolean runState = cbErase.isSelected() || cbBlkChk.isSelected() 
                    || cbProg.isSelected() || cbVerify.isSelected();
    bRun.setEnabled(runState);
    return runState;
  }

  /**
   * Called when the buffer content changes to set the 
   * CheckBox color to default.
   */
  
  public void onBufferChange() {
    gui.setCheckBoxesDefaultColor();
  }

  /**
   * Set or reset the Run button enable/disable state.
   */

  public void setRunEnable(boolean runState) {
    bRun.setEnabled(runState);
  }

  /**
   * Return the Run button reference.
   */

  public JButton getRunButton() {
    return bRun;
  }
}
