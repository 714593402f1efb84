package ice.htmlbrowser;

/**
 * Represents an image choice in a form input.
 */

class BoxInputImage extends BoxImage implements FormEntry{

	/**
	* Construct a input image for a fill-in form.
	* Write to server either as \<name>.x \<name>.y or as x and y.
	*/

	BoxInputImage(DocContainer doc, FormInfo form, String name, String defaultValue, String imgref, int width, int height){

		super(doc, imgref, width, height);
		this.form = form;
		this.name = name;
		this.defaultValue = defaultValue;
	}



	/**
	 * click_x is -1 except during submit; a click reports name.x, name.y and the default value
	 * (index 0).
	 */
	public int getNumValues(){

		if(click_x != -1)
			return 3;    // {name}.x, {name}.y, <defaultvalue>
		else
			return 1;	// {name}, <defaultvalue>
	}




	public String getName(int index){

		if(index == 1){
			if(name != null)
				return name + ".x";
			else
				return "x";
		}else if(index == 2){
			if(name != null)
				return name + ".y";
			else
				return "y";
		}else 
			return name;
	}




	public String getValue(int index){

		if(index == 1)
			return String.valueOf(click_x);
		else if(index == 2)
			return String.valueOf(click_y);
		else
			return defaultValue;
	}
	


	public void reset(){
	}



	/**
	 * The coordinates are valid only while submit runs; -1 afterwards makes other submits report a
	 * single value. Returning null means no link is followed.
	 */
	Box mouseClicked(int x, int y){

		click_x = x;
		click_y = y;
		form.submit();
		click_x = -1;
		return null;
	}
	
	Box mouseMoved(int x, int y){
		return null;
	}

	protected FormInfo form;
	private String name, defaultValue;
	transient int click_x = -1, click_y;
}
