/*
 * Wraps an AWT Button labelled with its value as a form box, sized to the button's preferred size;
 * it gives one fixed name/value pair, and subclasses reach the button and form directly.
 */
package ice.htmlbrowser;

import java.awt.Button;
import java.awt.Dimension;

/**
 * A push button in a fill-in form, labelled with its value.
 */

class BoxInputButton extends Box implements FormEntry{

	protected Button button;
	protected FormInfo form;
	private String name, value;



	BoxInputButton(DocContainer doc, FormInfo form, String name, String value){

		super(doc);

		this.form = form;
		this.name = name;
		this.value = value;

		button = new Button(value);

		doc.setAWTComponent(this, button);

		Dimension d = button.getPreferredSize();
		resize(d.width, d.height);

		button.setSize(d.width, d.height);
	}




	/**
	 * The baseline sits 4 pixels above the bottom edge, so a 24-pixel button has baseline 20.
	 */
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

		return value;
	}




	public void reset(){
	}
}
