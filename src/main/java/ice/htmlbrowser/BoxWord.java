/*
 * Draws a run of text in one font as a layout box, with optional underline, strikeout and vertical
 * shift. layout measures the text once, then sets the width each time depending on whether a
 * leading space is drawn, which happens only when the word does not start a line. The two paint
 * methods draw either into local coordinates or through a VisDocument at ox, oy. The static
 * sSelectSpaces setting decides whether a selection highlight covers that leading space.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Represents a sequence of characters with the same font and color.
 */


final class BoxWord extends Box{

	private int base_line, add_base, text_width;
	private int space_width, font_idx;
	private String text;
	private boolean is_space = false;
	private boolean underline = false;
	private boolean strikeout = false;
	/**
	 * Set on every layout from the word's position on the line, and read by both paint methods and
	 * getSelectedText.
	 */
	private boolean doLeadingSpace;


	/**
	* Construct a box containing a sequence of chars with the same font and color.
	*/

	BoxWord(DocContainer doc, int font_idx, String str, boolean is_space){

		super(doc);
		this.text = str;
		this.font_idx = font_idx;
		this.is_space = is_space;

		/* font sizes differ between systems, calculated in layout */

		height = -1;  
	}




	void setUnderline(){

		underline = true;
	}




	void setStrikeout(){

		strikeout = true;
	}




	void setVerticalPosition(int pos){

		// Each step is 8 pixels. layout adds add_base into the reported base line and paint
		// subtracts it, so the glyphs stay in place within the box while getBaseLine shifts, e.g.
		// pos 1 reports 8 pixels more, if set before the first layout.
		add_base = 8 * pos;
	}




	void setSelected(boolean selected){

		// Skipping the unchanged case avoids a needless repaint.
		if( selected == this.selected )
			return;

		super.setSelected(selected);

		doc.repaintBox(this);
	}

	private int fLeadingSpaceWidth;

	private int getLeadingSpaceWidth(){
		// When spaces are not to be selected and a space is drawn, the highlight starts after it.
		return (!sSelectSpaces && doLeadingSpace) ? fLeadingSpaceWidth : 0;
	}


	/**
	* Paint the char sequence. 
	*/

	void paint(Graphics g){

		if(selected){

			int offset = getLeadingSpaceWidth();

			g.setColor(doc.getSelBackColor()); 
		
			g.fillRect(offset, 0, width-offset, height);

			g.setColor(doc.getSelColor());    
		}else{

			if(backColor != null){

				g.setColor(backColor);
				g.fillRect(0, 0, width, height);
			}

			g.setColor(color);  
		}

		g.setFont(doc.getFont(font_idx));              

		int y = base_line - add_base;

		if(doLeadingSpace)
			g.drawString(" " + text, 0, y);
		else
			g.drawString(text, 0, y);

		// The lines start after a drawn leading space and end with the text.
		int x = doLeadingSpace ? fLeadingSpaceWidth : 0;

		if(underline)
			g.drawLine(x, y + 1, width, y + 1);

		if(strikeout)
			g.drawLine(x, y - 4, width, y - 4);
	}
	
	
	
	/**
	* Paint the char sequence. 
	*/

	void paint(Graphics g, VisDocument vdoc){

		Color color = this.color;
		Font font = doc.getFont(font_idx);

		if(selected){

			int offset = getLeadingSpaceWidth();

			g.setColor(doc.getSelBackColor()); 
		       
			g.fillRect(ox + offset, oy, width-offset, height);

			color = doc.getSelColor();    
		}

		if(doLeadingSpace)
			vdoc.drawString(g, " " + text, font, color, ox, oy + base_line - add_base, width, underline, strikeout, selected, fLeadingSpaceWidth);
		else
			vdoc.drawString(g, text, font, color, ox, oy + base_line - add_base, width, underline, strikeout, selected, 0);
	}


	int getBaseLine(){

		return base_line;
	}




	void layout(int availWidth, boolean firstOnLine){

		try{
			// A word that starts a line drops its leading space.
			doLeadingSpace = (!firstOnLine && is_space);

			if (doLeadingSpace)
				fLeadingSpaceWidth = doc.getFontMetrics(font_idx).stringWidth(" ");

			// Font metrics are read only on the first layout; later layouts reuse them.
			if(height < 0){

				FontMetrics font_metrics = doc.getFontMetrics(font_idx);
				height = font_metrics.getHeight() + 2;
				base_line = font_metrics.getHeight() - font_metrics.getDescent() + add_base;
				space_width = font_metrics.stringWidth(" ");
				text_width = font_metrics.stringWidth(text);
			}

			// For example, text 40 wide with a 4-pixel space gives width 44 mid-line and 40 at the
			// start of a line.
			if(doLeadingSpace)
				width = text_width + space_width;
			else
				width = text_width;
		}catch(Exception e){

			// On failure the word keeps its previous size, and layout continues with the next box.
			System.out.println("Could not layout text: \"" + text + "\"");
		}
	}




	String getSelectedText(){

		if(doLeadingSpace)
			return " " + text;
		else
			return text;
	}
	
	static void setSelectSpaces(boolean val){
		sSelectSpaces = val;
	}
	
	/**
	 * Static, so the setting applies to every word at once.
	 */
	static boolean sSelectSpaces = true;

}
