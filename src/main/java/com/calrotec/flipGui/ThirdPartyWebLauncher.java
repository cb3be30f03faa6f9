/*
 * Mouse listener that turns a component's cursor into a hand while the pointer is over it,
 * restores the default cursor when the pointer leaves, and opens the stored address in a browser
 * on a click.
 */
package com.calrotec.flipGui;

import com.calrotec.util.LaunchBrowser;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/** 
 * Class launches  a browser to third party vendor Home Page.
 */

class ThirdPartyWebLauncher extends MouseAdapter
{
	private JComponent 	listenee;
	private String		url;


	public ThirdPartyWebLauncher(JComponent listenee, String url)
	{
		this.listenee = listenee;		
		this.url = url;
	}


	public void mouseEntered (MouseEvent ev) 
	{
		Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
		listenee.setCursor(handCursor);
		try
		{
			// An interrupt during the brief pause is ignored, and the cursor change already made
			// stands either way.
			Thread.sleep(100);
		}catch (InterruptedException e){
		}
	}


	public void mouseExited (MouseEvent ev) 
	{
		Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		listenee.setCursor(normalCursor);
		try
		{
			Thread.sleep(100);
		}catch (InterruptedException e){
		}
	}


	public  void mouseClicked (MouseEvent e)
	{
		//invoking browser.
		new LaunchBrowser().launch(url);		
	}
}
