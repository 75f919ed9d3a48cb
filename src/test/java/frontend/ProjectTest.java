/*
 * Drives the main window's project workflow through its menus and dialogs and checks the project
 * objects, tree and files that result. Tests create a project with createProject, add samples and
 * reference FASTA files, and attach read files to the read set of one sample-reference pair. They
 * then open the same directory in a second window to confirm what was saved. The frame and the
 * temporary folder come from FrameTest, and each step lets the GUI settle before the next dialog
 * or value is looked up.
 */
package frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class ProjectTest extends FrameTest {


	/**
	 * Writes a one-record FASTA file name.fa in the temporary folder, with the header ">name
	 * test". Calling it again with the same name rewrites the same file, which lets a test get
	 * back a path it wrote earlier.
	 */
	private File fasta(String name, String sequence) throws Exception {
		File f = new File(tmp.getRoot(), name + ".fa");
		Files.write(f.toPath(), (">" + name + " test\n" + sequence + "\n").getBytes());
		return f;
	}

	/** Creates a project through the settings dialogs, choosing the analysis type and second type. */
	static void createProject(final MainFrame frame, final File dir, int analysisType, int secondType) throws Exception {
		// Queued rather than run here, so the test thread stays free to find and answer the
		// dialogs that createProject opens.
		Gui.later(new Runnable() {
			public void run() {
				frame.createProject(dir);
			}
		});
		JDialog first = Gui.dialog("Project");
		Gui.all(first, JComboBox.class).get(0).setSelectedIndex(analysisType);
		Gui.click(Gui.button(first, "OK"));
		// Only analysis type 1 asks a second question; type 0 goes straight to building the
		// project.
		if (analysisType == 1) {
			Gui.settle();
			JDialog second = Gui.dialog("Project");
			Gui.all(second, JComboBox.class).get(0).setSelectedIndex(secondType);
			Gui.click(Gui.button(second, "OK"));
		}
		// Waits for the project to be built before the caller reads frame.getProject().
		Gui.settle();
	}

	@Test
	public void createsProjectsOfBothTypes() throws Exception {
		File dir = new File(tmp.getRoot(), "myProject");
		createProject(frame, dir, 0, 0);
		AnalysisProject<?, ?> project = frame.getProject();
		assertTrue(project instanceof BisulfiteAnalysisProject);
		assertEquals("myProject", project.getName());
		assertTrue(new File(dir, AnalysisProject.PROJECT_FILE).exists());
		assertEquals(project, ((DefaultMutableTreeNode) frame.getPto().getModel().getRoot()).getUserObject());
		assertTrue(new String(Files.readAllBytes(new File(dir, "log.txt").toPath())).contains("myProject"));

		// Analysis type 1 with second type 1 gives an oxBS project whose second type reads back as
		// "TAB".
		createProject(frame, new File(tmp.getRoot(), "ox"), 1, 1);
		assertEquals("TAB", ((OxBisAnalysisProject) frame.getProject()).getType2());
	}

	@Test
	public void addsSamplesReferencesAndReadsThatSurviveAReopen() throws Exception {
		File dir = new File(tmp.getRoot(), "p");
		createProject(frame, dir, 0, 0);
		// An empty name is refused with a message and adds no sample.
		frame.addSample("");
		Gui.dialog("sample name");
		Gui.closeDialogs();
		assertEquals(0, frame.getProject().getSamples().size());

		frame.addSample("s1");
		frame.loadReferences(new File[] {fasta("refA", "ACGTTCGA"), fasta("refB", "TTCGAACG")});
		frame.addSample("s2");
		AnalysisProject<?, ?> project = frame.getProject();
		assertEquals("refA", project.getReferences().get(0).getName());
		// A read set is made for each sample-reference pair, whichever was added first: 2 samples
		// times 2 references gives 4.
		assertEquals(4, project.getAllReadSets().size());
		DefaultMutableTreeNode s1 = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) frame.getPto().getModel().getRoot()).getChildAt(0);
		assertEquals(2, s1.getChildCount());

		// Load sequence reads with nothing selected: the program says so
		Gui.click(Gui.menuItem(frame.getJMenuBar(), "Load sequence reads"));
		Gui.dialog("sample-reference combination");
		Gui.closeDialogs();

		// The second child of sample s1 is its read set for refB, the second reference loaded.
		final TreePath path = new TreePath(((DefaultMutableTreeNode) s1.getChildAt(1)).getPath());
		frame.getPto().setSelectionPath(path);
		ReadSet rs = (ReadSet) frame.getPto().getSelectedObject();
		File reads = fasta("reads", "ACGTT");
		// Null is passed as the second read file, as for a plain bisulfite project; the output
		// folder becomes project/s1/refB.
		frame.loadReads(rs, reads, null);
		assertEquals(reads.getAbsolutePath(), rs.getBisulfiteReadFile());
		assertEquals(new File(new File(dir, "s1"), "refB").getPath(), rs.getPipelineSettings().getOutDir());

		// A second window with its own home folder can only learn the project from what was
		// written to disk.
		MainFrame other = Gui.start(new File(tmp.getRoot(), "home").getPath());
		try {
			other.openProject(dir);
			AnalysisProject<?, ?> reopened = other.getProject();
			assertEquals(2, reopened.getSamples().size());
			assertEquals(2, reopened.getReferences().size());
			ReadSet again = reopened.getReadSetByNames("s1", "refB");
			assertEquals(reads.getAbsolutePath(), again.getBisulfiteReadFile());
			assertEquals("Bisulfite", again.getPipelineSettings().getType1());
			assertEquals(again, ((BisulfiteReference) reopened.getReferences().get(1)).getReadSetBySample((BisulfiteSample) reopened.getSamples().get(0)));
			// fasta rewrites refB.fa with the same text so that its absolute path can be compared.
			assertEquals(fasta("refB", "TTCGAACG").getAbsolutePath(), again.getBisulfiteReference().getReferenceFile());
		} finally {
			other.dispose();
		}
	}

	@Test
	public void oxBSReadSetsGetBothReadFiles() throws Exception {
		createProject(frame, new File(tmp.getRoot(), "ox"), 1, 0);
		frame.addSample("s");
		frame.loadReferences(new File[] {fasta("ref", "ACGT")});
		ReadSet rs = frame.getProject().getAllReadSets().get(0);
		// An oxBS project takes two read files, the bisulfite one and the oxBS one, and the read
		// set records both.
		frame.loadReads(rs, fasta("bis", "ACGT"), fasta("ox", "ACGT"));
		assertEquals(2, rs.getNumberOfReadFiles());
		assertEquals("oxBS", rs.getPipelineSettings().getType2());
		assertNotNull(rs.getoxBSSample());
	}

	@Test
	public void settingsAreSavedWhileAProjectIsOpen() throws Exception {
		createProject(frame, new File(tmp.getRoot(), "p"), 0, 0);
		Gui.click(Gui.menuItem(frame.getJMenuBar(), "Settings"));
		JDialog settings = Gui.dialog("Settings");
		// Default settings followed by Apply stores the defaults, which have stroke on.
		Gui.click(Gui.button(settings, "Default settings"));
		Gui.settle();
		Gui.click(Gui.button(settings, "Apply"));
		Gui.settle();
		// A new Application loads the saved settings, so its values show what Apply wrote rather
		// than what the open window holds.
		assertTrue(new Application().getGps().getStroke());
		frame.getPto().getApp().getGps().setStroke(false);
		Gui.click(Gui.menuItem(frame.getJMenuBar(), "Settings"));
		Gui.click(Gui.button(Gui.dialog("Settings"), "Apply"));
		Gui.settle();
		assertFalse(new Application().getGps().getStroke());

		// letters in a number field: that setting stays as it was and says so, the others are saved
		Gui.click(Gui.menuItem(frame.getJMenuBar(), "Settings"));
		JDialog dialog = Gui.dialog("Settings");
		// Each setting row holds its label and, as component 1, its field; the labels end in a
		// tab.
		for (JLabel l : Gui.all(dialog, JLabel.class))
			if (l.getText().equals("Gap penalty\t")) ((JTextField) l.getParent().getComponent(1)).setText("abc");
			else if (l.getText().equals("Stroke\t")) ((JCheckBox) l.getParent().getComponent(1)).setSelected(true);
		Gui.click(Gui.button(dialog, "Apply"));
		Gui.dialog("Gap penalty is not a number");
		// The gap penalty keeps -6, the value left by the default settings, while stroke, changed
		// in the same dialog, is saved.
		assertEquals(-6, new Application().getGps().getGapPenalty());
		assertTrue(new Application().getGps().getStroke());
	}

	@Test
	public void openOutputDirectoryWithoutAFileManagerLogsAnError() throws Exception {
		createProject(frame, new File(tmp.getRoot(), "p"), 0, 0);
		// With no file manager to open the folder, the failure shows a message and is also written
		// to the report pane.
		frame.openOutputDirectory();
		Gui.dialog("Could not open the output directory");
		assertTrue(frame.getReport().getText().contains("Could not open the output directory"));
	}
}
