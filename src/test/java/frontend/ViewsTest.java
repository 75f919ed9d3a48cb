/*
 * Opens each node of the project tree and checks the views the main window draws for it. At the
 * project node these are the summary table with its heat map, bar charts and histograms; a sample
 * node shows its own table; a sample-reference node shows a heat map, coordinates and the
 * alignment. The project is built and analysed by AnalysisTest helpers, then reopened in a second
 * window to check what was saved. Static helpers select a node by child indexes, check SVG size
 * headers, grab the pixels of a chart and check the alignment scroll, and each waits for queued
 * GUI work to settle before reading back.
 */
package frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.batik.swing.JSVGCanvas;
import org.biojava.bio.alignment.SimpleAlignment;
import org.junit.Test;

public class ViewsTest extends FrameTest {


	/**
	 * Walks from the tree root through the given child indexes and selects that node on the event
	 * thread. With no indexes it selects the root, the project node.
	 */
	static void select(final MainFrame frame, final int... path) throws Exception {
		Gui.later(new Runnable() {
			public void run() {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) frame.getPto().getModel().getRoot();
				for (int i : path) node = (DefaultMutableTreeNode) node.getChildAt(i);
				frame.getPto().setSelectionPath(new TreePath(node.getPath()));
			}
		});
		Gui.settle();
	}

	/** The size an SVG reader takes from the file: line 6 starts with width="..." height="...". */
	static void assertSizeHeader(File svg) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(svg));
		// Skips the first five lines so the next readLine returns line six.
		for (int i = 0; i < 5; i++) in.readLine();
		String[] line6 = in.readLine().split("\"");
		in.close();
		// Splitting on quotes turns width="300" height="200" into width=, 300, then a space with
		// height=, then 200. So elements 1 and 3 are the two sizes, and each must parse to more
		// than zero.
		assertTrue(line6[0].equals("width=") && Integer.parseInt(line6[1]) > 0 && Integer.parseInt(line6[3]) > 0);
	}

	/** The picture that the project view shows for a table row with the given chart chosen. */
	static int[] chart(MainFrame frame, final int row, final String chart) throws Exception {
		final JTable table = Gui.all(frame.getContentPane(), JTable.class).get(0);
		final List<JComboBox> boxes = Gui.all(frame.getContentPane(), JComboBox.class);
		final JSplitPane split = Gui.all(frame.getContentPane(), ProjectSummaryPanel.class).get(0).getCenterPane();
		Gui.later(new Runnable() {
			public void run() {
				// Gives the chart side of the split pane room before it draws; 0.4 is a share of
				// the pane's size.
				split.setDividerLocation(0.4);
			}
		});
		Gui.settle();
		Gui.later(new Runnable() {
			public void run() {
				table.setRowSelectionInterval(row, row);
				// Every box is given the same chart name. A box that does not list it keeps its
				// own choice, as an uneditable JComboBox does.
				for (JComboBox box : boxes) box.setSelectedItem(chart);
			}
		});
		Gui.settle();
		// Returns the pixels of the first label that shows an ImageIcon, row by row, so two charts
		// can be compared with Arrays.equals.
		for (JLabel label : Gui.all(frame.getContentPane(), JLabel.class))
			if (label.getIcon() instanceof ImageIcon) {
				BufferedImage image = (BufferedImage) ((ImageIcon) label.getIcon()).getImage();
				return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
			}
		// No label with an image after the selection means the chart was not drawn.
		throw new AssertionError("no " + chart);
	}

	/** Rows whose reads all have identity 1.0 but differ in number draw different histograms. */
	static void assertHistogramsCountReads(MainFrame frame, int moreReads, int fewerReads) throws Exception {
		String chart = frame.getProject().getType1() + " Sequence Identity Histogram";
		// Equal pixel arrays for the two rows would mean the histogram ignores how many reads a
		// row has.
		assertFalse(Arrays.equals(chart(frame, moreReads, chart), chart(frame, fewerReads, chart)));
	}

	/** In the Alignment tab, the end of the rows' scroll bar shows the last read, and the window can scroll to it. */
	static void assertLastReadReachable(MainFrame frame) throws Exception {
		final JTabbedPane tabs = Gui.all(frame.getContentPane(), JTabbedPane.class).get(0);
		Gui.later(new Runnable() {
			public void run() {
				// Index 1 is the Alignment tab.
				tabs.setSelectedIndex(1);
			}
		});
		Gui.settle();
		final BisulfiteAlignmentPanel panel = Gui.all(frame.getContentPane(), BisulfiteAlignmentPanel.class).get(0);
		Gui.later(new Runnable() {
			public void run() {
				panel.vertScrollBar.setValue(panel.vertScrollBar.getMaximum());
				// Moves the rows' scroll bar to its end, and moves the scroll pane to its end by
				// asking for the bottom pixel row of the sequence panel.
				panel.tsp.scrollRectToVisible(new Rectangle(0, panel.tsp.getHeight() - 1, 1, 1));
			}
		});
		Gui.settle();
		Object[] labels = panel.ba.getLabels().toArray();
		// The last label of the full alignment must be among the labels the panel now shows.
		assertTrue(((SimpleAlignment) panel.tsp.getSequence()).getLabels().contains(labels[labels.length - 1]));
		Rectangle visible = panel.tsp.getVisibleRect();
		assertTrue(panel.tsp.getHeight() >= panel.tsp.getPreferredSize().height);
		// The panel must be at least its preferred height, and its visible part must end at its
		// bottom edge.
		assertEquals(panel.tsp.getHeight(), visible.y + visible.height);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void showsTheViewsOfAnAnalysedProject() throws Exception {
		String[] reads = new String[40];
		for (int i = 0; i < reads.length; i++)
			reads[i] = AnalysisTest.read(AnalysisTest.REF_B, String.format("%5s", Integer.toBinaryString(i % 32)).replace(' ', '0'), true);
		AnalysisTest.makeProject(frame, tmp.getRoot(), AnalysisTest.fasta(tmp.getRoot(), "s2B.fa", reads));
		// Waits for the analysis thread to end before any view is opened.
		frame.analyzeAll().join();
		Gui.settle();
		String out = frame.getProject().getOutDir();

		// project node: table, every heat map choice, bar chart and histograms of a row, zoom
		select(frame);
		// The project-level SVG files behind the views must each hold a usable size.
		for (String f : new String[] {"Bisulfite_Heatmap.svg", "Project_Tables/Bisulfite Loaded Reads.svg", "Project_Tables/Bisulfite Mean Conversion Rate.svg"})
			assertSizeHeader(new File(out, f));
		final JTable table = Gui.all(frame.getContentPane(), JTable.class).get(0);
		assertEquals(4, table.getRowCount());
		assertEquals("4", table.getValueAt(0, 3));
		File exported = new File(tmp.getRoot(), "table.tsv");
		((ExportableTable) table).exportTable(exported);
		List<String> lines = Files.readAllLines(exported.toPath());
		// One line before the 4 table rows, then one line for each row.
		assertEquals(5, lines.size());
		assertTrue(lines.get(1).startsWith("s1\trefA_0\t"));
		final List<JComboBox> boxes = (List<JComboBox>) (List<?>) Gui.all(frame.getContentPane(), JComboBox.class);
		Gui.later(new Runnable() {
			public void run() {
				table.setRowSelectionInterval(0, 0);
				// Choosing every index from last to first draws each chart choice once and leaves
				// the first one selected.
				for (JComboBox box : boxes)
					for (int i = box.getItemCount() - 1; i >= 0; i--) box.setSelectedIndex(i);
			}
		});
		Gui.settle();
		// Clicks each "+" button, then each "-" button.
		for (String zoom : new String[] {"+", "-"})
			for (javax.swing.AbstractButton b : Gui.all(frame.getContentPane(), javax.swing.AbstractButton.class))
				if (zoom.equals(b.getText())) Gui.click(b);
		Gui.settle();
		assertTrue(Gui.all(frame.getContentPane(), JSVGCanvas.class).size() >= 2);
		assertHistogramsCountReads(frame, 0, 2);

		// sample node
		select(frame, 0);
		// The sample node's table lists one row for each of the sample's two references.
		assertEquals(2, Gui.all(frame.getContentPane(), JTable.class).get(0).getRowCount());

		// sample-reference node: heat map over the sites, coordinates, alignment
		select(frame, 0, 0);
		assertSizeHeader(new File(out, "Reference_summaries/refA_0/Bisulfite_Heatmap.svg"));
		List<JTextField> fields = Gui.all(frame.getContentPane(), JTextField.class);
		// The last three text fields are chromosome, start and end, as the reopened project reads
		// back chr "7" and start 1000.
		fields.get(fields.size() - 3).setText("7");
		fields.get(fields.size() - 2).setText("1000");
		fields.get(fields.size() - 1).setText("1044");
		Gui.click(Gui.button(frame.getContentPane(), "Set"));
		Gui.settle();
		JScrollBar rows = Gui.all(frame.getContentPane(), JScrollBar.class).get(1);
		// Moves the rows' scroll bar to its end; the check that follows is only that there is a
		// single alignment panel.
		rows.setValue(rows.getMaximum());
		assertEquals(1, Gui.all(frame.getContentPane(), BisulfiteAlignmentPanel.class).size());

		MainFrame other = Gui.start(new File(tmp.getRoot(), "home").getPath());
		try {
			other.openProject(new File(out));
			assertEquals("7", other.getProject().getReferences().get(0).getChr());
			assertEquals(1000, other.getProject().getReferences().get(0).getStart());
			select(other);
			assertEquals("4", Gui.all(other.getContentPane(), JTable.class).get(0).getValueAt(0, 3));
			// Second sample, second reference.
			select(other, 1, 1);
			assertLastReadReachable(other);
		} finally {
			other.dispose();
		}
		// Errors the GUI caught during the whole test are collected in Gui.errors, and there must
		// be none.
		assertTrue(Gui.errors.toString(), Gui.errors.isEmpty());
	}

	@Test
	public void aProjectWithoutAnalysisShowsEmptyViews() throws Exception {
		// Type 0 is a bisulfite project; type 1 is an oxBS project with second type 0.
		for (int type = 0; type < 2; type++) {
			File dir = new File(tmp.getRoot(), "p" + type);
			ProjectTest.createProject(frame, dir, type, 0);
			frame.addSample("s");
			select(frame, 0);
			frame.loadReferences(new File[] {AnalysisTest.fasta(tmp.getRoot(), "ref.fa", AnalysisTest.REF_A)});
			select(frame);
			select(frame, 0);
			// The sample's table shows one row for type 0 and two for type 1, so the count is type
			// + 1.
			assertEquals(type + 1, Gui.all(frame.getContentPane(), JTable.class).get(0).getRowCount());
			select(frame, 0, 0);

			MainFrame reopened = Gui.start(new File(tmp.getRoot(), "home").getPath());
			try {
				reopened.openProject(dir);
				select(reopened, 0, 0);
				assertTrue(Gui.errors.toString(), Gui.errors.isEmpty());
				// A sample-reference node with no analysis shows a placeholder text instead of
				// failing.
				assertTrue(Gui.text(reopened.getContentPane()).contains("No alignment yet"));
			} finally {
				reopened.dispose();
			}
		}
	}
}
