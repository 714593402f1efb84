package ice.htmlbrowser;

/**
 * A control of a form: the name=value pairs it submits, and going back to its first value.
 */
interface FormEntry {
	int getNumValues();
	String getName(int index);
	String getValue(int index);
	void reset();
}
