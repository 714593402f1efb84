/*
 * Builds a form selection control: a scrolling AWT List when size is above 1, allowing multiple
 * selection, otherwise a single-choice FormChoice. The parser calls beginOption and endOption for
 * each option, then finishSelect to attach and size the component. optionValues runs parallel to
 * the displayed items, so a display index maps straight to the submitted value. defaults records
 * the preselected indexes that reset restores.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.List;
import java.util.Vector;

/**
 * Selects one or more options from a menu.
 */

class BoxSelect extends Box implements FormEntry{

	private FormInfo form;
	private List list;
	private FormChoice choice;
	private String name;
	private boolean multiple;
	private Vector defaults, optionValues;
	private String curOptionValue;



	BoxSelect(DocContainer doc, FormInfo form, String name, int size, boolean multiple){

		super(doc);

		this.form = form;
		this.name = name;
		this.multiple = multiple;

		if(size > 1)
			list = new List(size, multiple);
		else
			choice = new FormChoice();

		optionValues = new Vector();
		defaults = new Vector();
	}




	private boolean curSelected = false;
	/**
	 * Pairs beginOption with endOption; an endOption with no open option is ignored.
	 */
	private boolean flagParsing = false;



	/**
	* Add an option list item and the value.
	*/

	void beginOption(String value, boolean selected){

		curOptionValue = value;
		curSelected = selected;
		flagParsing = true;
	}




	void endOption(String str){

		if( ! flagParsing ){

			/* another endOption without previous beginOption */
			return;
		}

		flagParsing = false;

		// The cleaned display text doubles as the submitted value when the option had no value
		// attribute.
		str = str.trim().replace('\n', ' ');

		if(curOptionValue == null)
			curOptionValue = str;
			
		optionValues.addElement(curOptionValue);

		if(curSelected){

			Integer index = new Integer(optionValues.size() - 1);

			// A single selection keeps only the last selected option as its default. For example,
			// if the second and fourth options are selected, defaults ends as [3].
			if(multiple || defaults.size() < 1)
				defaults.addElement(index);
			else
				defaults.setElementAt(index, 0);
		}

		// The new item's index equals optionValues.size() - 1 because both grow together, one per
		// option.
		if(list != null){
			list.add(str);
			if(curSelected)
				list.select(optionValues.size() - 1);
		}else{
			choice.add(str);
			if(curSelected)
				choice.select(optionValues.size() - 1);
		}

		// Clearing these stops the next option from inheriting this one's value or selection.
		curOptionValue = null;
		curSelected = false;
	}





	/**
	 * Should run after all options are added, since the preferred size depends on the items.
	 */
	void finishSelect(){

		Component c = (choice != null) ? choice : list;
		doc.setAWTComponent(this, c);

		Dimension d = c.getPreferredSize();
		resize(d.width, d.height);
		c.setSize(d.width, d.height);
		c.setBackground(Color.lightGray);
	}





	int getBaseLine(){

		return height - 4;
	}




	public int getNumValues(){

		// A multiple list reports how many items are selected, which may be 0. Other controls
		// always report 1, and getValue returns null when nothing is selected.
		if(list != null && multiple)
			return list.getSelectedIndexes().length;
		else
			return 1;
	}




	public String getName(int index){

		return name;
	}




	public String getValue(int index){

		int i_sel;
		
		if(list != null){
		
			if(multiple){

				int[] sel_ind = list.getSelectedIndexes();
				if(index < 0 || index >= sel_ind.length)
					return null;

				i_sel = sel_ind[index];
			}else
				i_sel = list.getSelectedIndex();
		}else
			i_sel = choice.getSelectedIndex();

		if(i_sel >= 0 && i_sel < optionValues.size()){
			return (String)optionValues.elementAt(i_sel);
		}else
			return null;
	}




	/**
	* Reset the component
	*/

	public void reset(){

		// All items are deselected first, so only the recorded defaults remain selected
		// afterwards.
		if(list != null){

			// deselect all

			for(int i = list.getItemCount() - 1; i >= 0; i--)
				list.deselect(i);

			// now select
			for(int i = 0, m = defaults.size(); i < m; i++)
				list.select((Integer)defaults.elementAt(i));
				
		}else{
			if(defaults.size() > 0)
				choice.select((Integer)defaults.elementAt(0));
		}
	}

}
