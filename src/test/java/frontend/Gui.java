/*
 * Test helpers that search the live Swing component tree, wait for dialogs and run work on the
 * event thread. Lookups walk the containers recursively and throw AssertionError when nothing
 * matches. Waits either poll the open windows or flush the event queue. start() clears the shared
 * error list, sets user.home to the given folder and builds the main window on the event thread.
 */
package frontend;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Finds windows and components of the running program and clicks them as a user would. */
class Gui {

	/**
	 * Searches depth first in component order, and also descends into components that match, so
	 * nested matches are returned too.
	 */
	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(all((Container) c, type));
		}
		return found;
	}

	/**
	 * Returns the first button in search order whose text matches exactly.
	 */
	static AbstractButton button(Container root, String text) {
		for (AbstractButton b : all(root, AbstractButton.class))
			if (text.equals(b.getText())) return b;
		throw new AssertionError("no button " + text);
	}

	/**
	 * Only the direct items of each top-level menu are checked, not items inside submenus.
	 */
	static JMenuItem menuItem(JMenuBar bar, String text) {
		for (int m = 0; m < bar.getMenuCount(); m++)
			for (int i = 0; i < bar.getMenu(m).getItemCount(); i++)
				if (text.equals(bar.getMenu(m).getItem(i).getText())) return bar.getMenu(m).getItem(i);
		throw new AssertionError("no menu item " + text);
	}

	/** Waits for a showing dialog whose title or text contains the given text. */
	static JDialog dialog(String text) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about ten seconds, before failing.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && (((JDialog) w).getTitle().contains(text) || text(w).contains(text)))
					return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog showing " + text);
	}

	static boolean dialogShowing() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) return true;
		return false;
	}

	static String text(Container c) {
		StringBuilder sb = new StringBuilder();
		for (JLabel l : all(c, JLabel.class)) sb.append(l.getText()).append('\n');
		for (JOptionPane p : all(c, JOptionPane.class)) sb.append(p.getMessage()).append('\n');
		return sb.toString();
	}

	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	static void click(final AbstractButton b) {
		later(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/**
	 * invokeAndWait makes sure every dialog is disposed before the test's teardown goes on.
	 */
	static void closeDialogs() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog) w.dispose();
			}
		});
	}

	/** Waits until all events queued so far have been handled. */
	static void settle() throws Exception {
		// Three rounds of an empty event-thread task plus a short sleep, so events queued while
		// earlier events ran are handled too.
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
			Thread.sleep(50);
		}
	}

	/** Exceptions that reached the top of a thread, the event thread included. */
	static final List<Throwable> errors = new ArrayList<Throwable>();

	static MainFrame start(String home) throws Exception {
		errors.clear();
		// The handler applies to every thread that has no handler of its own. It records into the
		// static list that tests check after their GUI steps.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
				errors.add(e);
			}
		});
		// Set before the window is built, so the new window sees the test's folder as its home.
		System.setProperty("user.home", home);
		// A one-element array lets the event-thread task hand the window back, since the anonymous
		// class cannot assign a local variable.
		final MainFrame[] frame = new MainFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame[0] = new MainFrame(new Application());
				frame[0].setVisible(true);
			}
		});
		return frame[0];
	}
}
