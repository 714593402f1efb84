package ice.htmlbrowser;
// SKELETON: to be written
class WindowChoice extends java.awt.Window {
	WindowChoice(java.awt.Frame owner, java.awt.Dimension buttonSize, java.awt.Point buttonOnScreen, java.awt.Dimension listSize) { super(owner); }
}
