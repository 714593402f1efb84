package ice.htmlbrowser;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;

/**
 * The drop-down of a FormChoice: an undecorated window just under the button. Its layout is the
 * window's BorderLayout, so the list added to it fills it.
 */

class WindowChoice extends Window{

	WindowChoice(Frame owner, Dimension buttonSize, Point buttonOnScreen, Dimension listSize){

		super(owner);

		setBounds(buttonOnScreen.x, buttonOnScreen.y + buttonSize.height,
			  listSize.width, listSize.height);
	}
}
