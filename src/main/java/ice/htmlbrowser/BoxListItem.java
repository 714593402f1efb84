/*
 * Draws the marker in front of a list item: a disc, circle or square for unordered lists, or a
 * letter, Roman or decimal label ending in ". " for ordered ones. The label text is fixed in the
 * constructor from the item counter. layout measures the box with the document font, and paint
 * draws either the shape centred in the box or the label on the computed base line.
 */
package ice.htmlbrowser;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.PrintGraphics;

/**
 * Creates a list item bullet.
 */


class BoxListItem extends BoxLineBreak{

	private Font font;
	private String text;
	private int type;
	private int sub_type;
	private int base_line;



	/**
	* Create a list item bullet.
	*/

	BoxListItem(DocContainer doc, int font_idx, int type, int sub_type, int counter){

		super(doc, 0, font_idx);
		setAttrib(11);
		this.type = type;
		this.sub_type = sub_type;

		// Numbered items: OL_A/OL_a give letters, OL_I/OL_i give Roman numerals, anything else
		// gives decimals; OL_a and OL_i are lower case.
		if(type == ListInfo.ORDERED){
			// Letters count from 1 in a bijective base 26. For counter 28, val 28 gives 'B' and
			// val becomes 1, then 'A' is prepended, giving "AB".
			if(this.sub_type == ListInfo.OL_A || this.sub_type == ListInfo.OL_a){
				int base = 26;
				int val = counter;
				while(val > 0){
					// letters count from 1 (A..Z, AA..), so shift before each digit
					int c = ('A' + ((val - 1) % base));
					val = (val - 1) / base;

					String ldig = String.valueOf((char)c);

					if(text != null)
						text = ldig + text;
					else
						text = ldig;
				}
			}else if(this.sub_type == ListInfo.OL_I || this.sub_type == ListInfo.OL_i){
			
				// Each decimal digit is converted separately. 1994 gives "IV", then "XC", "CM" and
				// "M", prepended to form "MCMXCIV".
				text = decToRoman(counter);
			}else
				text = String.valueOf(counter);

			if(this.sub_type == ListInfo.OL_a || this.sub_type == ListInfo.OL_i)
				text = text.toLowerCase();

			text += ". ";
		}
	}




	void paint(Graphics g){

		g.setColor(color);

		if(type == ListInfo.UNORDERED){
			// The shape is about 8 pixels, centred by offsetting 4 from the middle. On a
			// PrintGraphics a circle is printed as a filled square instead of an outline.
			int x = width / 2 - 4, y = height / 2 - 4;
			if(sub_type == ListInfo.UL_DISC)
				g.fillOval(x, y, 7, 7);
			else if(sub_type == ListInfo.UL_CIRCLE){
				if(g instanceof PrintGraphics)
					g.fillRect(x, y, 8, 8);
				else
					g.drawOval(x, y, 8, 8);
			}else
				g.fillRect(x, y, 8, 8);

		}else if(type == ListInfo.ORDERED){

			g.setFont(font);
			g.drawString(text, 0, base_line);
		}
	}



	
	int getBaseLine(){

		return base_line;
	}




	void layout(int availWidth, boolean firstOnLine){

		font = doc.getFont(font_idx);
		FontMetrics font_metrics = doc.getFontMetrics(font);

		// The +2 matches the padding used for text words. Ordered labels put the base line at
		// ascent plus leading, while bullets use a square box with the base line at the bottom.
		height = font_metrics.getHeight() + 2;

		if(type == ListInfo.ORDERED){

			base_line = font_metrics.getHeight() - font_metrics.getDescent();
			width = font_metrics.stringWidth(text);
		}else{

			width = height;
			base_line = height;
		}
	}



	/**
	* Create a not too large roman number string.
	*/

	private String decToRoman(int dec){

		String roman = "";

		roman = digitToRoman (dec % 10, "I", "V", "X") + roman;
		dec /= 10;

		roman = digitToRoman (dec % 10, "X", "L", "C") + roman;
		dec /= 10;

		roman = digitToRoman (dec % 10, "C", "D", "M") + roman;
		dec /= 10;

		roman = digitToRoman (dec % 10, "M", "H", " ") + roman;
		dec /= 10;

		return roman;
	}




	/**
	 * Digits 4 and 9 use the subtractive forms; any value outside 0 to 9 yields an empty string.
	 */
	private String digitToRoman(int dec, String _1, String _5, String _10){
		switch (dec){
			case 0:
			   return "";
			case 1:
			   return _1;
			case 2:
			   return _1 + _1;
			case 3:
			   return _1 + _1 + _1;
			case 4:
			   return _1 + _5;
			case 5:
			   return _5;
			case 6:
			   return _5 + _1;
			case 7:
			   return _5 + _1 + _1;
			case 8:
			   return _5 + _1 + _1 + _1;
			case 9:
			   return _1 + _10;
			default:
				break;
		}

		// Invalid input
		return "";

	} // digitToRoman
}
