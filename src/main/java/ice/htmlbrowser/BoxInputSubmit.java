package ice.htmlbrowser;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Push a button in a fill-in form.
 */

class BoxInputSubmit extends BoxInputButton implements ActionListener{



	/**
	* Generate a push button in a fill-in form. The value string is the text on the button.
	* Button is pushed. Call form method.
	*/

	BoxInputSubmit(DocContainer doc, FormInfo form, String name, String value){

		super(doc, form, name, value);

		button.addActionListener(this);
		button.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}




	/**
	 * pressed is true only during this submit, so only the clicked button adds its value to the
	 * form data.
	 */
	public void actionPerformed(ActionEvent e){

		pressed = true;
		form.submit();
		pressed = false;
	}




	public String getValue(int index){

		if(!pressed)
			return null;

		return super.getValue(index);
	}

	private boolean pressed = false;
}
