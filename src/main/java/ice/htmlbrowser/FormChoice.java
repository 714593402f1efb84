/*
 * Emulates a drop-down choice with a button whose label shows the selected item of a hidden AWT
 * list. Pressing the button shows that list in a popup window at the button's screen position.
 * While the popup is open, this object listens on the enclosing frame and every component inside
 * it, and presses, scrolls, frame moves, resizes, closing or iconifying all close the popup.
 * Picking an item copies it into the label and closes the popup. Opening removes the button's own
 * action listener and closing restores it, so opens and closes must alternate.
 */
package ice.htmlbrowser;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.List;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class FormChoice extends Button 
    implements ActionListener, ItemListener, MouseListener, 
	       AdjustmentListener, ComponentListener, WindowListener {

    /**
     * The dashed label stays until the first add() selects an item.
     */
    FormChoice() {
	super("-----------");
	addActionListener(this);
	initList();
    }

    /**
     * The width is computed once and kept in pref, and a copy is returned each time. Example: base
     * width 80 and a widest item of 120 pixels give 130. Items added after the first successful
     * call do not widen it, and a missing font or metrics returns the base size uncached.
     */
    public Dimension getPreferredSize() {
	if (pref != null)
	    return new Dimension(pref);

	Dimension d = super.getPreferredSize();

	if (getFont() == null)
	    return d;

	FontMetrics fm = getFontMetrics(getFont());
	if (fm == null)
	    return d;

	String[] cs = list.getItems();
	for (int i = 0; i < cs.length; i++) {
	    int w = fm.stringWidth(cs[i]);
	    if (w > d.width)
		d.width = w;
	}
	d.width += 10;
	pref = d;
	return new Dimension(pref);
    }

    private void initList() {
	list = new List();
	list.addItemListener(this);
    }

    /** ItemListener --implementation **/
    public void itemStateChanged(ItemEvent e) {
	// With no selection, getSelectedItem gives null and the label is left unchanged.
	String s = list.getSelectedItem();
	if (s != null)
	    setLabel(s);
	closeWinChoice();
    }

    public void actionPerformed(ActionEvent e) {
	// The release of a press that closed the list on this button opens no new one
	if (pressClosed) {
	    // The flag is set by mousePressed when the press hit this button, so the release that
	    // follows must not reopen the list.
	    pressClosed = false;
	    return;
	}
	FontMetrics fontmetrics = getFontMetrics(getFont());
	// The popup is as wide as the button and one text line taller than the items. Example:
	// 15-pixel lines and 4 items give 75.
	Dimension listSize = new Dimension
	    (getSize().width, 
	     (fontmetrics.getHeight() 
	      * (list.getItemCount() + 1)));

	Frame frame = BrowserTools.findFrame(this);
	if (winChoice != null && winChoice.isShowing())
	    closeWinChoice();
	
	// The action listener is still registered here, so the button keeps working even when no frame
	// is found.
	if (frame == null)
	    return;

	// Remove the actionlistener so that two windowChoices
	// are not opened
	removeActionListener(this);

	winChoice = new WindowChoice
	    (frame,
	     getSize(),
	     getLocationOnScreen(),
	     listSize);

	winChoice.add(list);
        // Listeners go on only after the popup exists, since any of them may call closeWinChoice.
        spy(true);

	if (!winChoice.isShowing()) {
	    winChoice.show();
	    winChoice.toFront();
        }
    }

    synchronized void add(String s) {
	list.add(s);
        // The first item added becomes selected, so the label always shows a real entry.
        if (list.getItemCount() == 1)
            select(0);
    }

    int getSelectedIndex() {
	return list.getSelectedIndex();
    }

    synchronized void select(int i) {
	list.select(i);
	String s = list.getSelectedItem();
	if (s != null)
	    setLabel(s);
    }

    private WindowChoice winChoice;
    private List list;
    private Dimension pref;
    private boolean pressClosed;

    /**
     * Listeners are detached before dispose, and re-adding the action listener undoes its removal
     * in actionPerformed.
     */
    private void closeWinChoice() {
        spy(false);
	winChoice.dispose();
	addActionListener(this);
    }

    private void spy(boolean p_add) {
        Frame frame = BrowserTools.findFrame(this);
	if (frame == null) {
	    return;
	}

        if (p_add) {
            frame.addComponentListener(this);
            frame.addWindowListener(this);
        } else {
            frame.removeComponentListener(this);
            frame.removeWindowListener(this);
        }

        spy_r(frame, p_add);

    }

    /**
     * Walks depth-first, visiting containers themselves and this button as well. Scrollbars get
     * the adjustment listener and every other component gets the mouse listener.
     */
    private void spy_r(Component p_c, boolean p_add) {
        if (p_c == null)
            return;

        if (p_c instanceof Container) {
            Container cont = (Container) p_c;

            int length = cont.getComponentCount();

            for (int i = 0; i < length; i++) {
                spy_r(cont.getComponent(i), p_add);
            }
        }

        if (p_add) {
            if (p_c instanceof Scrollbar) {
                Scrollbar sb = (Scrollbar) p_c;
                sb.addAdjustmentListener(this);
            } else {
                p_c.addMouseListener(this);
            }
        } else {
            if (p_c instanceof Scrollbar) {
                Scrollbar sb = (Scrollbar) p_c;
                sb.removeAdjustmentListener(this);
            } else {
                p_c.removeMouseListener(this);
            }
        }
    }

    // implementation of various interfaces

    public void mouseReleased(MouseEvent e) {
    }
    public void mousePressed(MouseEvent e) {
        // Because the walk also covers this button, a press on it arrives here with this button as
        // the source.
        pressClosed = e.getSource() == this;
        closeWinChoice();
    }
    public void mouseClicked(MouseEvent e) {
    }
    public void mouseEntered(MouseEvent e) {
    }
    public void mouseExited(MouseEvent e) {
    }


    public void adjustmentValueChanged(AdjustmentEvent e) {
        closeWinChoice();
    }

    /**
     * The popup's position was fixed when it opened, so any change to the frame closes it.
     */
    public void componentResized(ComponentEvent e) {closeWinChoice();}
    public void componentMoved(ComponentEvent e) {closeWinChoice();}
    public void componentShown(ComponentEvent e) {closeWinChoice();}
    public void componentHidden(ComponentEvent e) {closeWinChoice();}

    public void windowActivated(WindowEvent e) {
    }
    public void windowClosed(WindowEvent e) {
    }
    public void windowClosing(WindowEvent e) {
        closeWinChoice();
    }
    public void windowDeactivated(WindowEvent e) {
    }
    public void windowDeiconified(WindowEvent e) {
    }
    public void windowIconified(WindowEvent e) {
        closeWinChoice();
    }
    public void windowOpened(WindowEvent e) {
    }

}
