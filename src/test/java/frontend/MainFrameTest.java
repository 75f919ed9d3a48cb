/*
 * Drives the main window through its menus and its log path. It checks the start-up text and close
 * behaviour, then checks that every row of the Settings dialog is fully visible. It resets the
 * values to their defaults, picks a colour in a colour chooser and applies the changes. It also
 * sends a status event and an error event through the log manager to the report, a popup and a log
 * file, and opens the About dialog.
 */
package frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import logmanager.BiQError;
import logmanager.BiQLogManager;
import logmanager.FileLog;
import logmanager.Status;

import org.junit.Test;

public class MainFrameTest extends FrameTest {


	@Test
	public void startsWithTheIntroText() {
		assertTrue(frame.isShowing());
		assertTrue(Gui.text(frame.getContentPane()).contains(StringConstants.introMessage2));
		assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
	}

	@Test
	public void settingsDialogAppliesValuesAndColours() throws Exception {
		Gui.click(Gui.menuItem(frame.getJMenuBar(), "Settings"));
		final JDialog settings = Gui.dialog("Settings");
		List<JComponent> reachable = new ArrayList<JComponent>();
		// Settings rows are found by labels whose text ends in a tab. Every component of such a
		// row, plus the three buttons, must be reachable.
		for (JLabel l : Gui.all(settings, JLabel.class))
			if (l.getText().endsWith("\t"))
				for (java.awt.Component part : l.getParent().getComponents()) reachable.add((JComponent) part);
		for (String b : new String[] {"Default settings", "Apply", "Cancel"}) reachable.add(Gui.button(settings, b));
		for (final JComponent c : reachable) {
			// Scrolling runs on the event thread, and the sizes are read only after it finishes.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					((JComponent) c.getParent()).scrollRectToVisible(c.getBounds());
				}
			});
			// A visible rectangle the size of the whole component means it is not clipped by its
			// scroll pane. It must also lie inside the dialog and inside a 1400 by 1000 screen
			// area.
			assertEquals(c.toString(), c.getSize(), c.getVisibleRect().getSize());
			Rectangle onScreen = new Rectangle(c.getLocationOnScreen(), c.getSize());
			assertTrue(new Rectangle(settings.getLocationOnScreen(), settings.getSize()).contains(onScreen));
			assertTrue(new Rectangle(0, 0, 1400, 1000).contains(onScreen));
		}
		// Component 1 of a row is the control that follows the row's first component.
		JCheckBox stroke = (JCheckBox) row(settings, "Stroke").getComponent(1);
		assertTrue(stroke.isSelected());
		stroke.setSelected(false);
		// Default settings must select Stroke again, which is the state the dialog opened with.
		Gui.click(Gui.button(settings, "Default settings"));
		Gui.settle();
		assertTrue(stroke.isSelected());

		// Stroke is cleared again so Apply has to store false along with the new colour.
		stroke.setSelected(false);
		Gui.click((AbstractButton) row(settings, "Color for methylated").getComponent(1));
		JDialog chooser = Gui.dialog("Choose");
		Gui.all(chooser, JColorChooser.class).get(0).setColor(Color.GREEN);
		Gui.click(Gui.button(chooser, "OK"));
		Gui.settle();
		// Apply is expected to close the dialog and write both values into the application's
		// settings.
		Gui.click(Gui.button(settings, "Apply"));
		Gui.settle();

		assertFalse(settings.isShowing());
		assertFalse(frame.getPto().getApp().getGps().getStroke());
		assertEquals(Color.GREEN, frame.getPto().getApp().getGps().getMethylatedColor());
	}

	/**
	 * Matches the label text exactly, name plus tab, and fails with the row name when it is
	 * absent.
	 */
	private static Container row(Container dialog, String name) {
		for (JLabel l : Gui.all(dialog, JLabel.class))
			if (l.getText().equals(name + "\t")) return l.getParent();
		throw new AssertionError(name);
	}

	@Test
	public void logEventsReachReportFileAndPopups() throws Exception {
		File log = new File(tmp.getRoot(), "log.txt");
		// The test later reads this file and expects the full error text and its cause there.
		new FileLog().setDir(log.getPath());
		BiQLogManager manager = new BiQLogManager();

		// A status event reaches the report pane and opens no popup.
		manager.handleEvent(new Status("status line", new Timestamp(0), "Test"));
		Gui.settle();
		assertTrue(frame.getReport().getText().contains("status line"));
		assertFalse(Gui.dialogShowing());

		// For an error, only the first line goes to the report, while the popup shows it and the
		// log file gets the second line and the cause.
		BiQError error = new BiQError("first line\nsecond line", new Timestamp(0), "Test");
		error.convertException(new IllegalStateException("cause"));
		manager.handleEvent(error);
		Gui.dialog("first line");
		assertTrue(frame.getReport().getText().contains("first line"));
		assertFalse(frame.getReport().getText().contains("second line"));
		String written = new String(Files.readAllBytes(log.toPath()));
		assertTrue(written.contains("second line") && written.contains("cause"));
	}

	@Test
	public void aboutShowsTheAboutText() throws Exception {
		// The first dialog call waits for the window to open, and the second fetches it to read
		// its text.
		Gui.click(Gui.menuItem(frame.getJMenuBar(), "About"));
		Gui.dialog("About");
		assertTrue(Gui.text(Gui.dialog("About")).contains("BiQ Analyzer 5 HiMod Team"));
	}
}
