package ice.htmlbrowser;
// SKELETON: to be written
class PrintDialog extends java.awt.Dialog {
	PrintDialog(DocumentFrame doc, java.awt.PrintJob job) { super((java.awt.Frame)null); }
}
