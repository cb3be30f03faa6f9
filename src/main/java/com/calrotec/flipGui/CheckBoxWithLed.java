/*
 * Draws an LED image to the left of a check box and records which of three colours the LED shows.
 * The selection and enabled accessors act on the check box alone, not on the whole panel.
 */
package com.calrotec.flipGui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CheckBoxWithLed extends JPanel {

	JCheckBox cbox = null;
	private String offImgPath = "/images/grey-led.png";
	private String passImgPath = "/images/green-led.png";
	private String failImgPath = "/images/red-led.png";
	private JLabel ledLabel = null;
	private Color color = null;
	
	
	public CheckBoxWithLed(String txt) 
    	{
		color = Color.GRAY; 
		// The grey LED image is loaded from the classpath, and every LED starts grey.
		URL url = getClass().getResource(offImgPath);
		ImageIcon img = new ImageIcon(url);
		this.setLayout(new FlowLayout(FlowLayout.LEFT));
		cbox = new JCheckBox(txt);
		cbox.setAlignmentX(LEFT_ALIGNMENT);
		ledLabel = new JLabel(img);
        this.add(ledLabel);
        this.add(cbox);
    	}
	
	/**
	 * Green and red keep their own image; any other colour shows the grey image and is stored as
	 * GRAY, so getLedColor returns one of three values. c must not be null, because c.equals is
	 * called on it.
	 */
	public void setLedColor(Color c) {
		URL url =null;
		if(c.equals(Color.GREEN)) {
			color =c;
			url = getClass().getResource(passImgPath);
		}
		else if(c.equals(Color.RED)) {
			color =c;
			url = getClass().getResource(failImgPath);
		}
		else {
			color =Color.GRAY;
			url = getClass().getResource(offImgPath);
		}
		ImageIcon img = new ImageIcon(url);
		ledLabel.setIcon(img);
		this.repaint();
		}
		
	
	public String getText() {
		return cbox.getText();
		}
	
	public void setEnabled(boolean b) {
		cbox.setEnabled(b);
		}
	
	public void setSelected(boolean b) {
		cbox.setSelected(b);
		}
	
	public boolean isSelected() {
		return cbox.isSelected();
		}
	
	public boolean isEnabled() {
		return cbox.isEnabled();
		}
	
	public Color getLedColor() {
		return color;
	}

}
