package ice.htmlbrowser;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;

/**
 * Checkbox or radio button in a fill-in form. Radio buttons of one name share the form's group
 * for that name.
 */

class BoxInputCheckbox extends Box implements FormEntry{

	private Checkbox checkbox;
	private String name, value;
	private boolean checked;



	BoxInputCheckbox(DocContainer doc, FormInfo form, String name, String value, boolean checked, boolean radio){

		super(doc);

		this.name = name;
		this.checked = checked;

		// A box without a value submits "on".
		if(value == null)
			value = "on";
		this.value = value;

		checkbox = new Checkbox("", checked, radio ? form.getCheckboxGroup(name) : null);

		doc.setAWTComponent(this, checkbox);

		Dimension d = checkbox.getPreferredSize();
		resize(d.width, d.height);

		checkbox.setSize(d.width, d.height);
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




	/**
	 * An unchecked box gives null, so it is not submitted.
	 */
	public String getValue(int index){

		if(!checkbox.getState())
			return null;

		return value;
	}




	public void reset(){

		// setState(false) cannot clear the selected radio of a group, so the group lets go of it.
		CheckboxGroup group = checkbox.getCheckboxGroup();
		if(!checked && group != null && group.getSelectedCheckbox() == checkbox)
			group.setSelectedCheckbox(null);

		checkbox.setState(checked);
	}
}
