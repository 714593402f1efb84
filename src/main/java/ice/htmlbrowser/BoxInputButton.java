package ice.htmlbrowser;
// SKELETON: to be written
class BoxInputButton extends Box implements FormEntry {
	protected java.awt.Button button;
	protected FormInfo form;
	BoxInputButton(DocContainer doc, FormInfo form, String name, String value) { super(doc); this.form = form; button = new java.awt.Button(value); }
	public int getNumValues() { return 1; }
	public String getName(int i) { return null; }
	public String getValue(int i) { return null; }
	public void reset() { }
}
