/*
 * Provides a multi-line text field for a form. The AWT TextArea is created, attached to the
 * document and sized to its preferred size in the constructor. setText stores a trimmed default
 * that reset restores, and getValue returns the text with lone newlines turned into carriage
 * return plus newline.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.TextArea;

/**
 * Text input field.
 */

class BoxTextArea extends Box implements FormEntry{

	private FormInfo form;
	private TextArea textArea;
	private String defaultValue = "";
	private String name;



	/**
	* Generate fill-in box.
	*/

	BoxTextArea(DocContainer doc, FormInfo form, String name, int rows, int cols){

		super(doc);

		this.form = form;
		this.name = name;

		// Nonpositive sizes fall back to 1 row and 20 columns.
		if(rows < 1)
			rows = 1;

		if(cols < 1)
			cols = 20;

		textArea = new TextArea(rows, cols);
		textArea.setBackground(Color.gray);

		doc.setAWTComponent(this, textArea);

		/* area must know its size */

		Dimension d = textArea.getPreferredSize();
		resize(d.width, d.height);

		textArea.setSize(d.width, d.height);
	}
	



	void setText(String value){

		defaultValue = value.trim();
		textArea.setText(defaultValue);
	}





	int getBaseLine(){

		return height - 4;
	}




	public int getNumValues(){

		return 1;
	}




	public String getName(int index){

		return name;
	}




	public String getValue(int index){

		// The first pass counts each '\n' not directly followed by '\r' to size the output array.
		// The second pass inserts a '\r' before each such '\n', so "a\nb" becomes "a\r\nb".
		char[] data = textArea.getText().toCharArray();
		int nl = 0;
		for(int i = 0; i < data.length; i++){
			if(data[i] == '\n')
				if(i + 1 >= data.length || data[i + 1] != '\r')
					nl++;
		}

		// With nothing to convert, the text is returned unchanged without copying.
		if(nl == 0)
			return textArea.getText();

		char[] data2 = new char[data.length + nl];
		int i2 = 0;
		for(int i = 0; i < data.length; i++){
			if(data[i] == '\n')
				if(i >= data.length - 1 || data[i + 1] != '\r'){
					data2[i2] = '\r';
					i2 ++;
				}
			data2[i2] = data[i];
			i2 ++;
		}

		return new String(data2);
	}




	/**
	* Reset the component
	*/

	public void reset(){

		textArea.setText(defaultValue);
	}
}
