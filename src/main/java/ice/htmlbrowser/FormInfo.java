package ice.htmlbrowser;

import java.awt.CheckboxGroup;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

class FormInfo {

    FormInfo(FrameInfo frame, String action, String method, String target) {
	this.frame = frame;
	this.action = action;
	this.method = method;
	this.targetFrame = target;
    }

    private Hashtable checkboxGroups = new Hashtable();
    private Vector formEntries = new Vector();
    private FrameInfo frame;
    private String action;
    private String method;
    private String targetFrame;

    void addFormEntry(FormEntry fe) {
	formEntries.addElement(fe);
    }

    /**
     * Builds URL-encoded name=value pairs joined by "&", skipping pairs whose name or value is
     * null. For GET the pairs go after "?" on the action URL (with no action, the page's own
     * address without its query) and no body is passed. For POST they
     * are passed as the body. Three link events then go out in the fixed order 3, 1, 4.
     */
    void submit() {
	int countFormEntries = formEntries.size();

	String name;
	String value;
	String data = "";
	boolean isPost = "POST".equalsIgnoreCase(method);

	int countElements;

	for (int i = 0; i < countFormEntries; i++) {
	    FormEntry fe = (FormEntry) formEntries.elementAt(i);

	    countElements = fe.getNumValues();

	    for (int j = 0; j < countElements; j++) {
		name = fe.getName(j);
		value = fe.getValue(j);

		if (name != null && value != null) {
		    if (data.length() > 0)
			data += "&";
		    
		    data += URLEncoder.encode(name)
			+ "=" + URLEncoder.encode(value);
		}//if
	    }//for j
	}//for i
	
	String url = action;
	if (url.length() == 0 && frame.getDocumentBase() != null)
	    url = frame.getDocumentBase().getPath();
	
	if (!isPost) {
	    url += "?" + data;
	    data = null;
	}

	frame.passMouseOverLink
	    (3,
	     url,
	     targetFrame,
	     data,
	     null);

	frame.passMouseOverLink
	    (1,
	     url,
	     targetFrame,
	     data,
	     null);
	
	frame.passMouseOverLink
	    (4,
	     url,
	     targetFrame,
	     data,
	     null);
    }

    void reset() {
	int length = formEntries.size();

	for (int i = 0; i < length; i++) {
	    ((FormEntry)formEntries.elementAt(i)).reset();
	}

    }

    /**
     * One group per name, created on first request, so checkboxes sharing a name share one group.
     */
    CheckboxGroup getCheckboxGroup(String name) {
	// Check out if a checkbox group with the same
	// name exists.
	CheckboxGroup cg = (CheckboxGroup)
	    checkboxGroups.get(name);
	if (cg == null) {
	    cg = new CheckboxGroup();
	    checkboxGroups.put(name, cg);
	}
	
	return cg;
    }
}
