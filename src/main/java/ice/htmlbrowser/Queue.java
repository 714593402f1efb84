package ice.htmlbrowser;

import java.util.Vector;

/**
 * A first-in first-out list of history records.
 */
class Queue extends Vector {

	void push(Object o) {
		addElement(o);
	}

	Object pop() {
		Object o = firstElement();
		removeElementAt(0);
		return o;
	}

	boolean empty() {
		return isEmpty();
	}
}
