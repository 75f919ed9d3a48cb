package frontend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Starts the main window with a home folder of its own before each test, and closes it after. */
public abstract class FrameTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected MainFrame frame;

	@Before
	public void start() throws Exception {
		// A fresh home folder per test keeps settings written by one test from reaching the next.
		frame = Gui.start(tmp.newFolder("home").getPath());
	}

	@After
	public void close() throws Exception {
		// Dialogs are closed before the frame so none is left showing into the next test.
		Gui.closeDialogs();
		frame.dispose();
	}
}
