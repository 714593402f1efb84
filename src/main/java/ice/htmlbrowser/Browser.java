/*
 * Adds a shared page cache and back/forward navigation on top of Document. Before each navigation,
 * makeSnapshot saves the main frame state into a Queue, pushes it on the back stack and clears the
 * forward stack. goBack and goForward save the current state onto the opposite stack, then restore
 * the popped one. The static cache is shared by all instances; getHTMLSource serves a cached cell
 * for the document base before falling back to Document.
 */
package ice.htmlbrowser;

import java.io.Reader;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

public class Browser extends Document {

	/** save a Vector of all previously viewed pages in the URL history */
	protected Stack backHistory = new Stack();
	protected Stack fwdHistory = new Stack();

	/** cache of downloaded HTML pages */
	private static LexCache cache = null;



public static void main(String args[]) {
	ICEBrowser.main(args);
}

public Browser(){
	super();
	// Only creates the disabled state when no cache exists, so a cache sized by another Browser is
	// kept.
	if (cache == null)
		setCacheSize(0);
}

/**
 * get the LexCache.
 */
static LexCache getLexCache(){
	return cache;
}

public void setCacheSize(int size){
	// Zero or less turns caching off; any positive size replaces the shared cache with an empty
	// one for every instance.
	if (size <= 0){
		cache = null;
		return;
	}
	cache = new LexCache(size);
}

public int getCacheSize(){
	if (cache != null)
		return cache.getSize();
	else
		return(0);
}

public Reader getHTMLSource(){
	URL url = getDocumentBase();
	if ((cache != null) && (url != null)){
		LexCacheCell cell = cache.getCachedURL(url);
		if (cell != null)
			return cell;
	}
	return super.getHTMLSource();
}


public void gotoLocation(String loc, String targetFrame, String outputString)
{
	makeSnapshot();
	super.gotoLocation(loc, targetFrame, outputString);
}

public void setCurrentLocation(String loc){
	if (locChangeFlag == true)
		return;	//if Document calls this again, don't push twice
	makeSnapshot();
	super.setCurrentLocation(loc);
}

private void makeSnapshot(){
	// Skips the snapshot while no page is loaded, so the first page pushes no empty entry.
	if (mainFrameInfo.getDocumentBaseString().length() < 1)
		return;

	Queue q = new Queue();
	mainFrameInfo.save(q);
	backHistory.push(q);

	if (fwdHistory.empty() == false)
		fwdHistory.removeAllElements();

	printHistory();
}

public Vector getBackHistory(){
	String last = "";
	Vector ret = new Vector();
	// Walks oldest to newest and drops consecutive duplicates by location: a, a, b gives a, b.
	for (int i = 0; i<backHistory.size(); i++){
		Vector v = (Vector)backHistory.elementAt(i);
		FrameHistory fh = (FrameHistory)v.elementAt(0);
		if (fh.loc.equals(last)){
			continue;
		}
		last = fh.loc;
		ret.addElement(last);
	}
	return ret;

}

public Vector getForwardHistory(){
	String last = "";
	Vector ret = new Vector();
	for (int i = 0; i<fwdHistory.size(); i++){
		Vector v = (Vector)fwdHistory.elementAt(i);
		FrameHistory fh = (FrameHistory)v.elementAt(0);
		if (fh.loc.equals(last)){
			continue;
		}
		last = fh.loc;
		ret.addElement(last);
	}
	return ret;
}

public void goBack(){
	if (backHistory.isEmpty() == true)
		return;

	Queue q = new Queue();
	mainFrameInfo.save(q);
	fwdHistory.push(q);

	q = (Queue)backHistory.pop();
	mainFrameInfo.restore(q);

	printHistory();
}

public void goForward(){
	if (fwdHistory.isEmpty() == true)
		return;

	Queue q = new Queue();
 	mainFrameInfo.save(q);
	backHistory.push(q);

	q = (Queue)fwdHistory.pop();
	mainFrameInfo.restore(q);

	printHistory();
}

public void reload(){
	setCurrentFrame("_top");

	String loc = getCurrentLocation();
	if (loc.length() < 1)
		return;
	if (cache != null)
		cache.removeCachedLocation(loc);
	super.reload();
}

public void clearCache(){
	// Rebuilds the cache at its current size, which empties it; a disabled cache stays disabled.
	setCacheSize(getCacheSize());
	super.clearCache();
}


private void printHistory()
{
}
}
