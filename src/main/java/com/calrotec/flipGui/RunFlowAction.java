/*
 * Runs the operations ticked in the execution panel, in panel order, when the user clicks. A click
 * with nothing ticked only shows a warning; otherwise a RunFlowThread starts itself and drives the
 * flow away from the event thread. The thread optionally runs the automatic-connection setup,
 * disables the main GUI, and runs Erase, Blank Check, Program and Verify one after another. It
 * waits for each and colors each LED green or red. The first failure stops the flow, and
 * afterwards the Erase and Blank Check boxes are enabled only if the protocol offers a matching
 * command.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.BlankChecker;
import com.calrotec.flip.DeviceReader;
import com.calrotec.flip.Eraser;
import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flip.Programmer;
import com.calrotec.flip.ProgrammerFactory;
import com.calrotec.util.ApplicationSupport;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

public class RunFlowAction extends MouseAdapter
                           implements FlipConst
{
    private Gui gui;

    public RunFlowAction(Gui gui)
    {
        this.gui = gui;
    }

    /**
     * The operations run on a separate thread, so this handler returns to the event thread at
     * once.
     */
    public void mouseClicked(MouseEvent me)
    {
        if (!operationSelected())
        {
            IspException ispException = new IspException(null, "warning",
                    "No operation selected.", false);
            ispException.popupDialog();
        }
        else
            new RunFlowThread();
    }

    /**
     * Returns true as soon as one box is ticked; an empty list gives false.
     */
    private boolean operationSelected()
    {
        boolean selected = false;
        ArrayList<CheckBoxWithLed> checkBoxes = gui.getExecPanel().getCheckBoxes();
        for (CheckBoxWithLed cbox : checkBoxes)
        {
            if (cbox.isSelected())
            {
                selected = true;
                break;
            }
        }
        return selected;
    }

    class RunFlowThread extends Thread
    {
        /**
         * Starts itself, so constructing it is enough to run the flow; the caller keeps no
         * reference.
         */
        public RunFlowThread()
        {
            start();
        }

        private boolean isAutoConnectActivated() {
            return gui.getFlipRef().getPreferences().getBoolean("automatic_connection_on_start", false);
        }

        public void run()
        {
            Eraser eraser;
            BlankChecker blankChecker;
            Programmer programmer;
            Flip flip = gui.getFlipRef();

            try
            {
                // With the automatic_connection_on_start preference set, connection setup runs
                // before the connection check below.
                if (isAutoConnectActivated())
                    flip.setupPrefs(1);

                // Without a connection the flow ends silently: no message is shown and the GUI is
                // left untouched.
                if (!gui.getFlipRef().isConnected())
                    return;

                ArrayList<CheckBoxWithLed> checkBoxes = gui.getExecPanel().getCheckBoxes();
                // LEDs from a previous run are reset before any operation starts.
                gui.setCheckBoxesDefaultColor();

                // disable the GUI
                gui.setGuiHierarchyEnabled(gui.getMainPanel(), false);

                ApplicationSupport.showStatus("");
                eraser = null;
                blankChecker = null;

                // The order follows the list, not the labels. For example, with Erase and Verify
                // ticked, a failed erase marks Erase red and Verify never runs.
                for (CheckBoxWithLed checkBox : checkBoxes)
                {
                    if (checkBox.isSelected())
                    {
                        if (checkBox.getText().equals("Erase"))
                        {
                            // Eraser, BlankChecker and DeviceReader are joined right after
                            // construction with no start call here, while the Programmer made by
                            // the factory is started explicitly below.
                            eraser = new Eraser(flip, T_40SEC);
                            eraser.join();          // wait until thread is finished
                            if (!eraser.isStatusPass())
                            {
                                checkBox.setLedColor(Color.RED);
                                gui.setGuiHierarchyEnabled(gui.getMainPanel(), true);
                                break;
                            }
                        }
                        else if (checkBox.getText().equals("Blank Check"))
                        {
                            blankChecker = new BlankChecker(flip, 5);
                            blankChecker.join();    // wait until thread is finished
                            if (!blankChecker.isStatusPass())
                            {
                                checkBox.setLedColor(Color.RED);
                                gui.setGuiHierarchyEnabled(gui.getMainPanel(), true);
                                break;
                            }
                        }
                        else if (checkBox.getText().equals("Program"))
                        {
                            programmer = ProgrammerFactory.createProgrammer(flip);
                            programmer.start();
                            programmer.join();      // wait until thread is finished

                            if (!programmer.isStatusPass())
                            {
                                checkBox.setLedColor(Color.RED);
                                gui.setGuiHierarchyEnabled(gui.getMainPanel(), true);
                                break;
                            }
                        }
                        else if (checkBox.getText().equals("Verify"))
                        {
                            DeviceReader deviceReader = new DeviceReader(flip, READ_AND_VERIFY);
                            deviceReader.join();     // wait until thread is finished
                            if (!deviceReader.isStatusPass())
                            {
                                checkBox.setLedColor(Color.RED);
                                gui.setGuiHierarchyEnabled(gui.getMainPanel(), true);
                                break;
                            }
                        }
                        // Reached after a passing operation, and also for a ticked box whose text
                        // matches none of the four labels.
                        checkBox.setLedColor(Color.GREEN);
                    }
                }

                // enable the GUI
                gui.setGuiHierarchyEnabled(gui.getMainPanel(), true);

                // disable erase and blank check if commands not present
                String bufferName = flip.getDevice().getBufferName();

                // A generic erase command leaves the first box as it is. Only when it is missing
                // is a buffer-specific name tried; for example, buffer name FLASH looks up
                // erase_flash, and the box is enabled only if that command exists.
                String sCmd = flip.getProtocol().getCommand("erase");
                if ( sCmd == null)
                {
                    // if commands not present then disable GUI
                    String eraseCmd = "erase_"+bufferName.toLowerCase();
                    sCmd = flip.getProtocol().getCommand(eraseCmd);
                    checkBoxes.get(0).setEnabled(sCmd != null);
                }

                // The same rule applies to the second box, using blank_check and then blank_check_
                // plus the lowercased buffer name.
                sCmd = flip.getProtocol().getCommand("blank_check");
                if ( sCmd == null)
                {
                    String blkChkCmd = "blank_check_"+bufferName.toLowerCase();
                    sCmd = flip.getProtocol().getCommand(blkChkCmd);
                    checkBoxes.get(1).setEnabled(sCmd != null);
                }

            }
            catch (IspException e)
            {
                // Unlike the interrupt branch below, this branch and the AWT one only show the
                // message.
                new IspException(flip, "error", e.getMessage(), false).popupDialog();
            }
            catch (AWTException e)
            {
                new IspException(flip, "error", e.getMessage(), false).popupDialog();
            }
            catch (InterruptedException | UnsatisfiedLinkError ex)
            {
                // Thrown after the GUI was disabled, for example by the reload of a HEX file
                // changed on disk, so the GUI is enabled again.
                gui.setGuiHierarchyEnabled(gui.getMainPanel(), true);
                new IspException(flip, "error", ex.getMessage(), false).popupDialog();
            }

            return;
        }
    }
}
