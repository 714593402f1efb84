package ice.htmlbrowser;

/**
 * A box with something running: shown when parsing is done, hidden at the end of its document
 * and interrupted on Stop.
 */
interface ActiveBox {
	void activeShow();
	void activeHide();
	void activeInterrupt();
}
