package ice.htmlbrowser;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Reset button in a fill-in form: pressing it puts every field of the form back. It submits
 * nothing.
 */

class BoxInputReset extends BoxInputButton implements ActionListener{

	BoxInputReset(DocContainer doc, FormInfo form, String name, String value){

		super(doc, form, name, value);

		button.addActionListener(this);
		button.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}




	public void actionPerformed(ActionEvent e){

		form.reset();
	}




	public int getNumValues(){

		return 0;
	}
}
