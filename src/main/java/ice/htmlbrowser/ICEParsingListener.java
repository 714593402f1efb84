/*
 * Declares one no-argument callback, parsingFinished, for implementers to receive.
 */
package ice.htmlbrowser;

	public interface ICEParsingListener {
		public	void parsingFinished();
	}
