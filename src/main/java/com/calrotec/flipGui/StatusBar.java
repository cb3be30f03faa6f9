/*
 * Builds a fixed-height status strip of three equal-width labels with lowered bevel borders,
 * placed side by side and holding placeholder text for general status, progress and communication
 * status.
 */
package com.calrotec.flipGui;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * 	Contains the various status and message displays.
 *
 */
public class StatusBar extends JPanel 
{
	private JLabel 	m_GnrlStatus;
	private JLabel 	m_ProgBar;
	private JLabel 	m_CommStatus;

	/**
	 * The no-argument form adds no labels, so the three label fields stay null.
	 */
	public StatusBar(){
		super();
	}
	
	public StatusBar(int width)
	{
		super();
		final int HEIGHT = 20;
		final int WIDTH_OFFSET = 10;
		
		// create main panel.		
		setPreferredSize(new Dimension(width,HEIGHT));
		// Zero horizontal and vertical gaps let the labels sit flush, so their own widths decide
		// the spacing.
		setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        Border loweredbevel = BorderFactory.createLoweredBevelBorder();
		
		m_GnrlStatus = new JLabel("Status");
		// Each label takes a third of the width minus 10 pixels; for a width of 600 that is 190,
		// so the three fill 570 and leave 30 pixels free.
		m_GnrlStatus.setPreferredSize(new Dimension(width/3-WIDTH_OFFSET,HEIGHT));
		m_GnrlStatus.setBorder(loweredbevel);
		add(m_GnrlStatus);
		
		m_ProgBar = new JLabel("Progress Bar");
		m_ProgBar.setPreferredSize(new Dimension(width/3-WIDTH_OFFSET,HEIGHT));
		m_ProgBar.setBorder(loweredbevel);
		add(m_ProgBar);
		
		m_CommStatus = new JLabel("Comm Status");
		m_CommStatus.setPreferredSize(new Dimension(width/3-WIDTH_OFFSET,HEIGHT));
		m_CommStatus.setBorder(loweredbevel);
		add(m_CommStatus);
	}
}
