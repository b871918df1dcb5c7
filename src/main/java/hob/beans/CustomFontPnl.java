/*
 * Sizes a panel to the presentation space grid of the screen pane and hands all mouse, motion,
 * component and key listening, and all painting, to the HOBScreen. Both setSize and both setBounds
 * overloads funnel into the int versions, which call updateOiaPreferedSize on the HOBScreen after
 * the base class applies the change.
 */
package hob.beans;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;

public class CustomFontPnl extends Panel
{

	HOBScreen dsg_hobscr;
	HobScreenPane dsg_hobscrpane;

	public CustomFontPnl(HOBScreen ds_hobscr,HobScreenPane ds_hobscrpane)
	{  
		super();
		dsg_hobscr= ds_hobscr;
		dsg_hobscrpane= ds_hobscrpane;
		setLayout(new BorderLayout());
		// Both fields must be assigned first, because getPreferredSize reads the pane's font and
		// presentation space and setSize calls back into dsg_hobscr.
		setSize( getPreferredSize());
		addMouseListener(dsg_hobscr);
		addMouseMotionListener(dsg_hobscr);
		addComponentListener(dsg_hobscr);
		addKeyListener(dsg_hobscr);
	}

	public boolean isFocusTraversable()
	{  
		return true;
	}

	public void setSize(Dimension d)
	{
		setSize(d.width, d.height);
	}

	public void setSize(int w,int h)
	{
		super.setSize(w,h);
		dsg_hobscr.updateOiaPreferedSize();
	}

	public void setBounds(Rectangle r)
	{
		setBounds(r.x, r.y, r.width, r.height);
	}

	public void setBounds(int x, int y, int w,int h)
	{
		super.setBounds(x,y,w,h);
		dsg_hobscr.updateOiaPreferedSize();
	}

	public Dimension getPreferredSize()
	{
		FontMetrics ds_fnt_metrics= getFontMetrics(new Font ( dsg_hobscrpane.fontName, 
                                                              dsg_hobscrpane.nFntStyle , 
                            						      dsg_hobscrpane.nFntSize ) );

		// Every cell takes the width of 'A', so a font with 'A' 8 pixels wide and 16 high on an 80
		// by 24 space gives 640 by 384.
		Dimension ds_chrsize= new Dimension ( ds_fnt_metrics.charWidth ( 'A' ),
                                              ds_fnt_metrics.getHeight () );

		int psw= dsg_hobscrpane.ps.getWidth();
		int psh= dsg_hobscrpane.ps.getHeight();

		Dimension ds_pssize= new Dimension ( ds_chrsize.width * psw,
                                             ds_chrsize.height * psh );

		return ds_pssize;
	}

	/**
	 * Calling paint directly skips the background clear done by the default update.
	 */
	public void update (Graphics g)
	{
		paint (g);
	}

	public void paint (Graphics g)
	{  
		dsg_hobscr.m_paint_ex(g);
	}
}
