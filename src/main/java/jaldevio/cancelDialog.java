/*
 * Shows a non-modal wait dialog with a Cancel button, then blocks its own thread until that thread
 * is interrupted; it then disposes the dialog on the event thread. Cancel either cancels the
 * client and interrupts the client's thread, or, when built with a Sync, signals doneCancel on it,
 * and then disposes the dialog. Because run() does not return until interrupted, it needs a thread
 * of its own.
 */
package jaldevio;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import valreFen.Sync;
import valreFenClient.Client;

/**
 * A small "please wait" dialog with a Cancel button, shown while it runs. Cancel stops the client
 * (and its thread) or signals doneCancel on the Sync; an interrupt of its thread closes it.
 */
public class cancelDialog implements Runnable {

	private JFrame frame;
	private String message;
	private String title;
	private Client client;
	private Thread clientThread;
	private Sync sync;

	public cancelDialog(JFrame frame, String message, String title, Client client, Thread clientThread) {
		this.frame = frame;
		this.message = message;
		this.title = title;
		this.client = client;
		this.clientThread = clientThread;
	}

	public cancelDialog(JFrame frame, String message, String title, Sync sync) {
		this.frame = frame;
		this.message = message;
		this.title = title;
		this.sync = sync;
	}

	public void run() {
		final JDialog dialog = new JDialog(frame, title, false);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only the first constructor sets client. The second leaves it null and sets sync,
				// so client being null picks the branch.
				if (client != null) {
					client.cancel();
					clientThread.interrupt();
				} else {
					sync.doneCancel();
				}
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(cancel);
		JTextArea text = new JTextArea(message);
		text.setEditable(false);
		text.setOpaque(false);
		dialog.add(text, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.setVisible(true);
			}
		});
		// The short sleeps only wait for an interrupt; Cancel closing the dialog does not end this
		// loop.
		try {
			while (true) Thread.sleep(100);
		} catch (InterruptedException e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					dialog.dispose();
				}
			});
		}
	}
}
