/*
 * Runs the alignment client window end to end. Each test opens a frame with a reference and two
 * reads loaded, presses Next to get the parameter dialog, fills or changes its fields, and presses
 * Send or Cancel. It then polls the frame's text area for the alignment. Clicks are queued on the
 * event thread while the test thread sleeps and polls, so every check waits for the GUI rather
 * than asserting at once. One test starts an AlignmentServer on its own thread and points the
 * dialog at it.
 */
package jaldevio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valreFenServer.AlignmentServer;

public class ClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Frontend_Frame frame;

	@Before
	public void open() throws Exception {
		// The frame is built and shown on the event thread, and invokeAndWait returns only once it
		// exists.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new Frontend_Frame();
				frame.setVisible(true);
			}
		});
		File ref = tmp.newFile("ref.fa"), reads = tmp.newFile("reads.fa");
		Files.write(ref.toPath(), ">ref\nTTAGCGATCCATGCGTTAGACGGATCAATTCGCAGTACGATTAC\n".getBytes());
		Files.write(reads.toPath(), ">r1\nAGCGATTTATGTGTTAGATGGATT\n>r2\nGATTTATGCGTTAGACGGATTAATTNGTAGTA\n".getBytes());
		frame.openReference(ref);
		frame.openReads(reads);
		// This is where the client writes its files; the server test counts what lands there.
		frame.clientTempDir = tmp.getRoot().getPath();
	}

	@After
	public void close() throws Exception {
		for (Window w : Window.getWindows()) w.dispose();
	}

	/** Presses Next and returns the parameter dialog. */
	private ClientDialog next() throws Exception {
		click(frame.getContentPane(), "Next");
		// Polls every 50 ms, up to 200 times or about 10 seconds, for a showing parameter dialog.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof ClientDialog && w.isShowing()) return (ClientDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	private static void click(java.awt.Container c, String text) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				final JButton b = (JButton) child;
				// The click is queued, not run here, so a modal dialog it opens cannot block the
				// test thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						b.doClick();
					}
				});
				return;
			}
			if (child instanceof java.awt.Container) click((java.awt.Container) child, text);
		}
	}

	private void waitForAlignment() throws Exception {
		// Waits up to about 10 seconds for the word Alignment, then checks both padded rows, which
		// place r1 after 2 gaps and r2 after 5.
		for (int i = 0; i < 200 && !frame.text.getText().contains("Alignment"); i++) Thread.sleep(50);
		String shown = frame.text.getText();
		assertTrue(shown, shown.contains(" --AGCGATTTATGTGTTAGATGGATT------------------"));
		assertTrue(shown, shown.contains("-----GATTTATGCGTTAGACGGATTAATTNGTAGTA-------"));
		assertTrue(frame.remoteNWsuccess);
	}

	@Test
	public void alignsLocally() throws Exception {
		ClientDialog dialog = next();
		click(dialog.getContentPane(), "Send");
		waitForAlignment();
	}

	@Test
	public void alignsAtTheServer() throws Exception {
		// Port 0 is passed, and the port actually in use is read back with getPort for the dialog.
		AlignmentServer server = new AlignmentServer(0);
		new Thread(server).start();
		try {
			ClientDialog dialog = next();
			dialog.inp_hostName.setText("127.0.0.1");
			dialog.inp_serverPort.setText(String.valueOf(server.getPort()));
			click(dialog.getContentPane(), "Send");
			waitForAlignment();
			// The folder already holds ref.fa and reads.fa, so more than two entries means the
			// client wrote files there.
			assertTrue(tmp.getRoot().list().length > 2);
		} finally {
			server.close();
		}
	}

	@Test
	public void cancelAlignsNothingAndABadPortKeepsTheDialogOpen() throws Exception {
		ClientDialog dialog = next();
		click(dialog.getContentPane(), "Cancel");
		Thread.sleep(500);
		assertFalse(dialog.isShowing());
		assertFalse(frame.text.getText().contains("Alignment"));

		dialog = next();
		dialog.inp_serverPort.setText("abc");
		click(dialog.getContentPane(), "Send");
		Thread.sleep(500);
		// A port that is not a number leaves the dialog showing.
		assertTrue(dialog.isShowing());

		// closing the window is a cancel: no thread is left waiting for the dialog
		dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		Thread.sleep(500);
		assertFalse(dialog.isShowing());
		// After the window is closed, no thread's stack may still be inside ClientThread.acquire.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack) assertFalse(e.toString(), e.toString().contains("ClientThread.acquire"));

		// a matrix file that cannot be read is reported, and nothing is aligned
		dialog = next();
		dialog.inp_mtrxFileName.setText(new File(tmp.getRoot(), "none.matrix").getPath());
		click(dialog.getContentPane(), "Send");
		for (int i = 0; i < 100 && !message("Could not read the matrix file"); i++) Thread.sleep(50);
		assertTrue(message("Could not read the matrix file"));
		assertFalse(frame.text.getText().contains("Alignment"));
	}

	private static boolean message(String text) {
		for (Window w : Window.getWindows())
			for (JOptionPane p : all(w)) if (w.isShowing() && String.valueOf(p.getMessage()).contains(text)) return true;
		return false;
	}

	private static java.util.List<JOptionPane> all(java.awt.Container c) {
		java.util.List<JOptionPane> found = new java.util.ArrayList<JOptionPane>();
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JOptionPane) found.add((JOptionPane) child);
			if (child instanceof java.awt.Container) found.addAll(all((java.awt.Container) child));
		}
		return found;
	}
}
