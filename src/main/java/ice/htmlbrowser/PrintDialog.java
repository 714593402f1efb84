package ice.htmlbrowser;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The modal dialog shown while a document prints: a status label and a Cancel button. Once it is
 * open it prints the document on a thread of its own and closes when that is done, so show()
 * returns after printing.
 */
class PrintDialog extends Dialog implements ActionListener, Runnable {

	private DocumentFrame docFrame;
	private PrintJob job;
	private Label status;

	PrintDialog(DocumentFrame docFrame, PrintJob job) {
		super(owner(docFrame), "Printing", true);
		this.docFrame = docFrame;
		this.job = job;

		setLayout(new BorderLayout());
		status = new Label("Preparing to print", Label.CENTER);
		add("Center", status);
		Panel p = new Panel();
		Button b = new Button("Cancel");
		b.addActionListener(this);
		p.add(b);
		add("South", p);
		setSize(300, 120);
		setLocationRelativeTo(getOwner());

		// The print thread starts only once the dialog is open, so its closing the dialog always
		// ends the modal show().
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				new Thread(PrintDialog.this, "Print").start();
			}
		});
	}

	private static Frame owner(DocumentFrame docFrame) {
		Frame f = BrowserTools.findFrame(docFrame);
		return f != null ? f : new Frame();
	}

	/** Cancel: printing stops before the next page. */
	public void actionPerformed(ActionEvent e) {
		docFrame.cancelPrint();
	}

	public void run() {
		try {
			docFrame.printPages(job, status);
		}
		finally {
			dispose();
		}
	}
}
