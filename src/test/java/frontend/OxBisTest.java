/*
 * Runs oxidative-bisulfite projects with different second read types through MainFrame. It checks
 * result files, comparison summaries, difference profiles, sample tables, heat maps, BED export
 * and reopening. analyse() creates the project, loads bisulfite reads for both samples and
 * second-type reads for s2 (and for s1 only when asked), runs every analysis and waits for the
 * event queue. switchAll() steps every combo box through all its items, after which the tests
 * check the heat map files. The expected numbers follow from the CpG patterns of the reads.
 */
package frontend;

import static frontend.AnalysisTest.REF_A;
import static frontend.AnalysisTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.Test;

public class OxBisTest extends FrameTest {


	private File fasta(String name, String... seqs) throws Exception {
		return AnalysisTest.fasta(tmp.getRoot(), name, seqs);
	}

	/** An oxBS project of the given second type with two samples and one reference, analysed. */
	private OxBisAnalysisProject analyse(int secondType, boolean bothFiles) throws Exception {
		// Type 1 with a second type: the tests expect 0 to give oxBS reads, 1 to give "TAB", and 3
		// to give a difference of the second level minus the bisulfite level.
		ProjectTest.createProject(frame, new File(tmp.getRoot(), "p"), 1, secondType);
		frame.addSample("s1");
		frame.addSample("s2");
		frame.loadReferences(new File[] {fasta("ref.fa", REF_A)});
		AnalysisProject<?, ?> p = frame.getProject();
		// s1's bisulfite reads 11111 and 11100 average 8/10 = 0.8, and its second reads 10100 and
		// 10000 average 3/10 = 0.3. s2 gets 00011 (0.4) and 00001 (0.2).
		frame.loadReads(p.getReadSetByNames("s1", "ref_0"), fasta("s1bis.fa", read(REF_A, "11111", true), read(REF_A, "11100", true)),
				bothFiles ? fasta("s1ox.fa", read(REF_A, "10100", true), read(REF_A, "10000", true)) : null);
		frame.loadReads(p.getReadSetByNames("s2", "ref_0"), fasta("s2bis.fa", read(REF_A, "00011", true)),
				fasta("s2ox.fa", read(REF_A, "00001", true)));
		frame.analyzeAll().join();
		Gui.settle();
		return (OxBisAnalysisProject) frame.getProject();
	}

	@SuppressWarnings("unchecked")
	private void switchAll() throws Exception {
		final List<JComboBox> boxes = (List<JComboBox>) (List<?>) Gui.all(frame.getContentPane(), JComboBox.class);
		Gui.later(new Runnable() {
			public void run() {
				for (JComboBox box : boxes)
					for (int i = box.getItemCount() - 1; i >= 0; i--) box.setSelectedIndex(i);
			}
		});
		Gui.settle();
	}

	@Test
	public void analysesAndShowsAnOxBSProject() throws Exception {
		OxBisAnalysisProject p = analyse(0, true);
		ReadSet s1 = p.getReadSetByNames("s1", "ref_0");
		File dir = new File(s1.getPipelineSettings().getOutDir());
		for (String f : new String[] {"results_Bisulfite.tsv", "results_oxBS.tsv", "summary_Comparison.dat", "results_Summary.tsv", "barChart_Comparison.svg"})
			assertTrue(f, new File(dir, f).exists());
		String[][] comparison = p.getCompSummaryDataMap().get(s1);
		// Rows 8 to 10 hold s1's bisulfite mean 0.8, its second mean 0.3, and their difference,
		// 0.8 - 0.3 = 0.5.
		assertEquals(0.8, Double.parseDouble(comparison[8][1]), 1e-9);
		assertEquals(0.3, Double.parseDouble(comparison[9][1]), 1e-9);
		assertEquals(0.5, Double.parseDouble(comparison[10][1]), 1e-9);
		// Per site, bisulfite gives 1, 1, 1, 0.5, 0.5 and oxBS gives 1, 0, 0.5, 0, 0, so the
		// difference is 0, 1, 0.5, 0.5, 0.5.
		assertArrayEquals(new Double[] {0.0, 1.0, 0.5, 0.5, 0.5},
				p.getDiffMeanMethProfiles().get(p.getReferences().get(0)).get(p.getSamples().get(0)));
		// Five rows, as many as REF_A's CpG sites.
		assertEquals(5, s1.getCompResultsTable().length);

		ViewsTest.select(frame, 0);
		JTable sampleTable = Gui.all(frame.getContentPane(), JTable.class).get(0);
		assertEquals(2, sampleTable.getRowCount());
		// Row 1 of the sample table is expected to show oxBS as its type in column 1.
		assertEquals("oxBS", sampleTable.getValueAt(1, 1));
		assertEquals("Mean 5mC level", sampleTable.getColumnName(6));
		assertEquals("Mean 5hmC level", sampleTable.getColumnName(7));
		ViewsTest.select(frame, 0, 0);
		switchAll();
		for (String f : new String[] {"Bisulfite", "oxBS", "Difference"})
			ViewsTest.assertSizeHeader(new File(p.getOutDir(), "Reference_summaries/ref_0/" + f + "_Heatmap.svg"));
		ViewsTest.select(frame);
		assertEquals(2, Gui.all(frame.getContentPane(), JTable.class).get(0).getRowCount());
		Gui.all(frame.getContentPane(), JTable.class).get(0).setRowSelectionInterval(0, 0);
		switchAll();
		ViewsTest.assertSizeHeader(new File(p.getOutDir(), "Difference_Heatmap.svg"));
		ViewsTest.assertHistogramsCountReads(frame, 0, 1);

		// A second window reopens the project from its folder. Column 8 of the first sample row
		// must show s1's difference of 0.5 again.
		MainFrame other = Gui.start(new File(tmp.getRoot(), "home").getPath());
		try {
			other.openProject(new File(p.getOutDir()));
			OxBisAnalysisProject reopened = (OxBisAnalysisProject) other.getProject();
			assertEquals(2, reopened.getCompSummaryDataMap().size());
			ViewsTest.select(other);
			assertEquals("0.5", Gui.all(other.getContentPane(), JTable.class).get(0).getValueAt(0, 8));
		} finally {
			other.dispose();
		}
		assertTrue(Gui.errors.toString(), Gui.errors.isEmpty());
	}

	@Test
	public void tabLabelsAndDifference() throws Exception {
		OxBisAnalysisProject p = analyse(1, true);
		assertEquals("TAB", p.getType2());
		assertTrue(new File(p.getReadSetByNames("s2", "ref_0").getPipelineSettings().getOutDir(), "results_TAB.tsv").exists());
		// For s2, the difference 0.4 - 0.2 gives 0.2.
		assertEquals(0.2, Double.parseDouble(p.getCompSummaryDataMap().get(p.getReadSetByNames("s2", "ref_0"))[10][1]), 1e-9);
		ViewsTest.select(frame, 1);
		JTable sampleTable = Gui.all(frame.getContentPane(), JTable.class).get(0);
		// With TAB, the two mean-level columns swap places compared with the oxBS sample table.
		assertEquals(Arrays.asList("Mean 5hmC level", "Mean 5mC level"), Arrays.asList(sampleTable.getColumnName(6), sampleTable.getColumnName(7)));
	}

	@Test
	public void cabDifferenceIsCabMinusBisulfite() throws Exception {
		OxBisAnalysisProject p = analyse(3, true);
		// With type 3, the difference is reversed: 0.3 - 0.8 = -0.5, and each site value is the
		// negative of the oxBS case.
		assertEquals(0.3 - 0.8, Double.parseDouble(p.getCompSummaryDataMap().get(p.getReadSetByNames("s1", "ref_0"))[10][1]), 1e-9);
		assertArrayEquals(new Double[] {0.0, -1.0, -0.5, -0.5, -0.5},
				p.getDiffMeanMethProfiles().get(p.getReferences().get(0)).get(p.getSamples().get(0)));
		File bed = new File(tmp.getRoot(), "s1.bed");
		frame.export(p.getSamples().get(0), bed, "Diff", false);
		List<String> lines = Files.readAllLines(bed.toPath());
		assertTrue(lines.get(1), lines.get(1).contains("_5-caC ") && lines.get(1).endsWith("\t-1000\t+"));
	}

	@Test
	public void aReadSetWithOnlyBisulfiteReadsSaysWhatIsMissing() throws Exception {
		// s1 gets no second file, so a dialog names the missing oxBS reads. s1 keeps its bisulfite
		// summary but gets no comparison summary, while s2 still gets one.
		OxBisAnalysisProject p = analyse(0, false);
		Gui.dialog("No oxBS reads are loaded");
		ReadSet s1 = p.getReadSetByNames("s1", "ref_0");
		assertTrue(p.getBisulfiteSummaryDataMap().containsKey(s1));
		assertFalse(p.getCompSummaryDataMap().containsKey(s1));
		assertTrue(p.getCompSummaryDataMap().containsKey(p.getReadSetByNames("s2", "ref_0")));
		ViewsTest.select(frame);
		// Showing the views for a read set without comparison results must not raise an uncaught
		// exception.
		ViewsTest.select(frame, 0, 0);
		assertTrue(Gui.errors.toString(), Gui.errors.isEmpty());
	}
}
