package ice.htmlbrowser;

/**
 * Hidden value of a fill-in form: submitted, never shown.
 */

class BoxInputHidden implements FormEntry{

	private String name, value;



	BoxInputHidden(FormInfo form, String name, String value){

		this.name = name;
		this.value = value;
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
