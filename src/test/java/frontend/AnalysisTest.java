/*
 * Builds small bisulfite projects through MainFrame from hand-made reads of two fixed references,
 * runs every analysis and checks summaries, result tables, mean methylation profiles and the
 * results after the project is reopened. read() turns a reference and a per-CpG pattern into a
 * read, fasta() writes numbered FASTA records, and makeProject() adds samples, then references,
 * then reads. The reads must come last because each read set is looked up by a name taken from a
 * reference record, and that name exists only after loadReferences. OxBisTest and GenomeTest reuse
 * the static helpers.
 */
package frontend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.biojava.bio.seq.DNATools;
import org.junit.Test;

public class AnalysisTest extends FrameTest {

	/**
	 * Each reference holds five CpG sites, so every pattern passed to read() has five characters.
	 */
	static final String REF_A = "TTAGCGATCCATGCGTTAGACGGATCAATTCGCAGTACGATTAC";
	static final String REF_B = "GACTCGTTACCGATTGACGCATTCAGTACGTTAGCCAATCGG";


	/** Bisulfite read of a reference: CpG i kept as C where pattern has '1'; other Cs read as T unless poorly converted. */
	static String read(String ref, String pattern, boolean converted) {
		StringBuilder sb = new StringBuilder();
		int site = 0;
		for (int i = 0; i < ref.length(); i++) {
			char c = ref.charAt(i);
			// A C counts as a CpG only when a G follows it, so a final C is never a site, and a
			// pattern shorter than the number of sites throws. Example: read("ACGC", "0", true)
			// gives A, then T for the unmethylated site, then G, then T for the converted last C,
			// which is "ATGT".
			if (c == 'C' && i + 1 < ref.length() && ref.charAt(i + 1) == 'G')
				c = pattern.charAt(site++) == '1' ? 'C' : 'T';
			else if (c == 'C' && converted)
				c = 'T';
			sb.append(c);
		}
		return sb.toString();
	}

	static String reverseComplement(String s) throws Exception {
		// BioJava's sequence string is upper-cased so that it matches the upper-case references.
		return DNATools.reverseComplement(DNATools.createDNA(s)).seqString().toUpperCase();
	}

	File fasta(String name, String... seqs) throws Exception {
		return fasta(tmp.getRoot(), name, seqs);
	}

	static File fasta(File dir, String name, String... seqs) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Each record is named after the file name up to its first dot, plus its index, so
		// "refA.fa" yields "refA_0", the name that getReadSetByNames uses.
		for (int i = 0; i < seqs.length; i++) sb.append(">" + name.split("\\.")[0] + "_" + i + "\n" + seqs[i] + "\n");
		File f = new File(dir, name);
		Files.write(f.toPath(), sb.toString().getBytes());
		return f;
	}

	static Set<String> patterns(ReadSet rs) {
		Set<String> set = new HashSet<String>();
		// Column 3 of each result row holds the read's methylation pattern.
		for (String[] row : rs.getBisulfiteResultsTable()) set.add(row[3]);
		return set;
	}

	private void makeProject(File readsOfS2B) throws Exception {
		makeProject(frame, tmp.getRoot(), readsOfS2B);
	}

	/** Two samples and two references with hand-made reads; s1/refA has a poorly converted read. */
	static void makeProject(MainFrame frame, File tmp, File readsOfS2B) throws Exception {
		// The 0, 0 arguments give the project that the analysis test later casts to
		// BisulfiteAnalysisProject.
		ProjectTest.createProject(frame, new File(tmp, "p"), 0, 0);
		frame.addSample("s1");
		frame.addSample("s2");
		frame.loadReferences(new File[] {fasta(tmp, "refA.fa", REF_A), fasta(tmp, "refB.fa", REF_B)});
		AnalysisProject<?, ?> p = frame.getProject();
		// s1/refA gets four reads: all sites methylated, none methylated, a reverse-complemented
		// 10101 read, and an unconverted read whose other Cs stay C. The summary expects 4 reads,
		// 1 left out and 3 used.
		frame.loadReads(p.getReadSetByNames("s1", "refA_0"), fasta(tmp, "s1A.fa", read(REF_A, "11111", true), read(REF_A, "00000", true),
				reverseComplement(read(REF_A, "10101", true)), read(REF_A, "11111", false)), null);
		frame.loadReads(p.getReadSetByNames("s1", "refB_0"), fasta(tmp, "s1B.fa", read(REF_B, "00000", true), read(REF_B, "00011", true)), null);
		frame.loadReads(p.getReadSetByNames("s2", "refA_0"), fasta(tmp, "s2A.fa", read(REF_A, "11100", true)), null);
		// The s2/refB reads are passed in so each test can choose that file's name and extension.
		frame.loadReads(p.getReadSetByNames("s2", "refB_0"), readsOfS2B, null);
	}

	@Test
	public void analysesAllReadSetsAndKeepsTheResultsAfterAReopen() throws Exception {
		makeProject(fasta("s2B.fasta", read(REF_B, "11111", true)));
		// join waits until every read set has been analysed before the results are read.
		frame.analyzeAll().join();
		BisulfiteAnalysisProject p = (BisulfiteAnalysisProject) frame.getProject();

		ReadSet s1A = p.getReadSetByNames("s1", "refA_0");
		String[][] summary = p.getBisulfiteSummaryDataMap().get(s1A);
		assertEquals("s1", summary[0][1]);
		assertEquals("refA_0", summary[1][1]);
		assertEquals("4", summary[2][1]);
		assertEquals("1", summary[3][1]);
		assertEquals("3", summary[4][1]);
		// The kept reads have methylation levels of 5/5, 0/5 and 3/5, so the mean is (1 + 0 + 0.6)
		// / 3.
		assertEquals((1 + 0 + 0.6) / 3, Double.parseDouble(summary[5][1]), 1e-9);
		assertEquals(1.0, Double.parseDouble(summary[7][1]), 1e-9);
		assertEquals(11, summary.length);
		assertEquals(new HashSet<String>(java.util.Arrays.asList("11111", "00000", "10101")), patterns(s1A));
		for (String[] row : s1A.getBisulfiteResultsTable()) {
			assertEquals("1.0", row[6]);
			assertTrue(row[1], Double.parseDouble(row[1]) > 0);
		}
		File dir = new File(s1A.getPipelineSettings().getOutDir());
		assertTrue(new File(dir, "barChart_Bisulfite.svg").exists());
		assertTrue(new File(dir, "alignment_Bisulfite.fasta").exists());

		BisulfiteReference refA = p.getReferences().get(0);
		// This is the mean per site over the kept reads 11111, 00000 and 10101. For example, site
		// 1 is (1 + 0 + 1) / 3 = 2/3 and site 2 is (1 + 0 + 0) / 3 = 1/3, so the
		// reverse-complemented read counts at the same sites as the forward reads.
		Double[] expected = {2 / 3.0, 1 / 3.0, 2 / 3.0, 1 / 3.0, 2 / 3.0};
		assertArrayEquals(expected, p.getMeanMethProfiles().get(refA).get(p.getSamples().get(0)));
		assertEquals(4, p.getBisulfiteSummaryDataMap().size());
		// the project heat map averages the sites with data
		p.getMeanMethProfiles().get(refA).put(p.getSamples().get(0), new Double[] {1.0, Double.NaN, 0.0, Double.NaN, 0.5});
		// With the two NaN sites left out, (1.0 + 0.0 + 0.5) / 3 gives 0.5.
		assertEquals(0.5, new MethylationHeatmap(p, "ProjectSummary", (BisulfiteReference) null, frame.getPto().getApp()).getData("Bisulfite")[0][0], 1e-9);

		// A second window with its own home folder opens the saved project, which shows that the
		// summaries and profiles were written to disk.
		MainFrame other = Gui.start(new File(tmp.getRoot(), "home").getPath());
		try {
			other.openProject(new File(tmp.getRoot(), "p"));
			BisulfiteAnalysisProject reopened = (BisulfiteAnalysisProject) other.getProject();
			assertEquals(4, reopened.getBisulfiteSummaryDataMap().size());
			assertArrayEquals(expected, reopened.getMeanMethProfiles().get(reopened.getReferences().get(0)).get(reopened.getSamples().get(0)));
			// s1's refB reads are 00000 and 00011, so the per-site means are 0, 0, 0, 0.5, 0.5.
			assertArrayEquals(new Double[] {0.0, 0.0, 0.0, 0.5, 0.5},
					reopened.getMeanMethProfiles().get(reopened.getReferences().get(1)).get(reopened.getSamples().get(0)));
		} finally {
			other.dispose();
		}
	}

	@Test
	public void aReadFileWithAnUnknownExtensionFailsAloneWithAMessage() throws Exception {
		// A ".txt" read file is expected to fail alone with a dialog, leaving summaries for the
		// other three read sets.
		makeProject(fasta("s2B.txt", read(REF_B, "11111", true)));
		frame.analyzeAll().join();
		Gui.dialog("failed");
		AnalysisProject<?, ?> p = frame.getProject();
		assertEquals(3, p.getBisulfiteSummaryDataMap().size());
		assertFalse(p.getBisulfiteSummaryDataMap().containsKey(p.getReadSetByNames("s2", "refB_0")));
	}
}
