package ice.htmlbrowser;

import java.awt.Dimension;
import java.awt.TextField;

/**
 * One-line text or password field in a fill-in form.
 */

class BoxInputText extends Box implements FormEntry{

	private TextField textField;
	private String defaultValue;
	private String name;



	/**
	* A null value gives an empty field; a size below 1 gives 20 columns. A password field echoes '*'.
	*/

	BoxInputText(DocContainer doc, FormInfo form, String name, String value, int size, boolean password){

		super(doc);

		this.name = name;

		if(value == null)
			value = "";

		if(size < 1)
			size = 20;

		defaultValue = value;
		textField = new TextField(value, size);

		if(password)
			textField.setEchoChar('*');

		doc.setAWTComponent(this, textField);

		Dimension d = textField.getPreferredSize();
		resize(d.width, d.height);

		textField.setSize(d.width, d.height);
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

		return textField.getText();
	}




	public void reset(){

		textField.setText(defaultValue);
	}
}
