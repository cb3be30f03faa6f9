/*
 * Opens a fixed-size window, centered on a given point, that shows vendor logos in left-aligned
 * rows stacked top to bottom. Each logo is a label loaded from a classpath image and given a mouse
 * listener built with that vendor's web address, so the logos act as links. The constructor shows
 * the window itself at its end, and closing the window disposes it rather than hiding it.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.FlipConst;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** 
 * This class implements the methods for third party vendor information.
 * 
 */


final class ThirdPartyDlg extends JFrame implements FlipConst
{
	
	public ThirdPartyDlg(Point parentCenter)
	{
		super("Third Party Vendors");
		
		int width = 420;
		int height = 500;
		
		setSize(width, height);
		
		// Subtracting half the size from the given center centers the window; a center of (800,
		// 600) with the 420 by 500 size gives a top-left corner of (590, 350).
		Point location = new Point(((int)parentCenter.getX()) - width/2, ((int)parentCenter.getY()) - height/2);
		setLocation(location);
		setResizable(false);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setIconImage(null);
			
	//-------------------------	
		Container pane = getContentPane();
		// A vertical BoxLayout stacks the row panels in the order they are added to the pane.
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

		JPanel panel1 = new JPanel();
		panel1.setLayout(new FlowLayout(FlowLayout.LEFT));
		JPanel panel2 = new JPanel();
		panel2.setLayout(new FlowLayout(FlowLayout.LEFT));
		JPanel panel3 = new JPanel();
		panel3.setLayout(new FlowLayout(FlowLayout.LEFT));
		JPanel panel4 = new JPanel();
		panel4.setLayout(new FlowLayout(FlowLayout.LEFT));
		JPanel panel5 = new JPanel();
		panel5.setLayout(new FlowLayout(FlowLayout.LEFT));
		JPanel panel6 = new JPanel();
		panel6.setLayout(new FlowLayout(FlowLayout.LEFT));
		
		// siteUrl is reassigned for each logo, and each listener receives the value current when
		// that listener is constructed.
		String siteUrl = "www.ixxat.com";
		final URL logoUrl = getClass().getResource("/images/thirdParty/ixxat_logo.gif");
		ImageIcon icon = new ImageIcon(logoUrl);
		JLabel imageIxxat = new JLabel(icon);
		imageIxxat.addMouseListener(new CompanyLogoWebLauncher(imageIxxat, siteUrl));
		panel1.add(imageIxxat);
		
		siteUrl = "www.janz.com";
		final URL logoUrl1 = getClass().getResource("/images/thirdParty/janz_logo.gif");
		icon = new ImageIcon(logoUrl1);
		JLabel imageJanz = new JLabel(icon);
		imageJanz.addMouseListener(new CompanyLogoWebLauncher(imageJanz, siteUrl));
		panel2.add(imageJanz);
		// Rigid areas insert fixed 20 or 10 pixel gaps between logos, or before the first logo of
		// a row.
		panel2.add(Box.createRigidArea(new Dimension(20, 10)));
		
		siteUrl = "www.peak-system.com";
		final URL logoUrl2 = getClass().getResource("/images/thirdParty/peak_logo.gif");
		icon = new ImageIcon(logoUrl2);
		JLabel imagePeak = new JLabel(icon);
		imagePeak.addMouseListener(new CompanyLogoWebLauncher(imagePeak, siteUrl));
		panel2.add(imagePeak);

		
		siteUrl = "www.systec-electronic.de";
		final URL logoUrl3 = getClass().getResource("/images/thirdParty/systec_logo.gif");
		icon = new ImageIcon(logoUrl3);
		JLabel imageSystec = new JLabel(icon);
		imageSystec.addMouseListener(new CompanyLogoWebLauncher(imageSystec, siteUrl));
		panel3.add(Box.createRigidArea(new Dimension(10, 10)));
		panel3.add(imageSystec);
		
		siteUrl = "www.vector-informatik.de";
		final URL logoUrl4 = getClass().getResource("/images/thirdParty/vector_logo.gif");
		icon = new ImageIcon(logoUrl4);
		JLabel imageVector = new JLabel(icon);
		imageVector.addMouseListener(new CompanyLogoWebLauncher(imageVector, siteUrl));
		panel3.add(Box.createRigidArea(new Dimension(20, 10)));
		panel3.add(imageVector);
		
		// The pane shows one logo in its first row and two in each of the next two rows.
		pane.add(panel1);
		pane.add(panel2);
		pane.add(panel3);

	//-------------------------		
		setVisible(true);
	}//end of constructor.
}
