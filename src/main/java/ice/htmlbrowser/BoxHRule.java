package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A horizontal rule, laid out across the width it is given.
 */
class BoxHRule extends Box {

	BoxHRule(DocContainer doc) {
		super(doc);
		setBreakable(true);
	}

	void layout(int width, boolean firstOnLine) {
		resize(width, 10);
	}

	void paint(Graphics g) {
		g.setColor(Color.gray);
		g.draw3DRect(0, 4, width - 1, 1, false);
	}
}
