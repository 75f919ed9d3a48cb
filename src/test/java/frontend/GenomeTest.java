/*
 * Places two references in a small genome file, imports SAM and BAM reads by genome position,
 * analyses them and exports BED and bedGraph files. locatedProject() builds one chromosome from
 * runs of A around REF_A (forward) and the reverse complement of REF_B, sets it as the mouse
 * genome file, and selects "Mouse" in the first combo box. The test expects that selection to set
 * each reference's chromosome, start, end and strand. The later checks compare the imported reads
 * and the exported intervals with this known layout.
 */
package frontend;

import static frontend.AnalysisTest.REF_A;
import static frontend.AnalysisTest.REF_B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import org.junit.Test;

public class GenomeTest extends FrameTest {

	static final String FILLER = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";


	/**
	 * Kept so the export test can check each exported interval against the chromosome text.
	 */
	private String chr2;

	/** A project with references refA (genome 30-74, + strand) and refB (94-136, - strand) located by a genome change. */
	private AnalysisProject<?, ?> locatedProject() throws Exception {
		ProjectTest.createProject(frame, new File(tmp.getRoot(), "p"), 0, 0);
		frame.addSample("s");
		frame.loadReferences(new File[] {AnalysisTest.fasta(tmp.getRoot(), "refA.fa", REF_A), AnalysisTest.fasta(tmp.getRoot(), "refB.fa", REF_B)});
		File genome = new File(tmp.getRoot(), "mouse.fa");
		// Layout: 30 A's at indices 0-29, the 44 bases of REF_A at 30-73, 20 A's at 74-93, the 42
		// bases of reversed REF_B at 94-135, then 30 A's. This gives the expected starts 30 and 94
		// and ends 74 and 136.
		chr2 = FILLER + REF_A + FILLER.substring(10) + AnalysisTest.reverseComplement(REF_B) + FILLER;
		Files.write(genome.toPath(), (">chr2 test\n" + chr2 + "\n").getBytes());
		frame.getPto().getApp().getGps().setMouseGenomeFile(genome.getPath());
		ViewsTest.select(frame);
		final JComboBox<?> genomes = Gui.all(frame.getContentPane(), JComboBox.class).get(0);
		// The selection runs on the event thread, and settle() then lets the events it queues
		// finish before the coordinates are read.
		Gui.later(new Runnable() {
			public void run() {
				genomes.setSelectedItem("Mouse");
			}
		});
		Gui.settle();
		return frame.getProject();
	}

	@Test
	public void aGenomeChangeLocatesTheReferences() throws Exception {
		AnalysisProject<?, ?> p = locatedProject();
		Reference a = p.getReferences().get(0), b = p.getReferences().get(1);
		assertEquals("2", a.getChr());
		assertEquals(30, a.getStart());
		assertEquals(74, a.getEnd());
		assertFalse(a.isNegative());
		assertEquals(94, b.getStart());
		assertEquals(136, b.getEnd());
		assertTrue(b.isNegative());
		// The report must not mention a missing genome file after the mouse genome was located.
		assertFalse(frame.getReport().getText(), frame.getReport().getText().contains("No genome file"));

		// a genome without a file: a message, and the coordinates stay
		final JComboBox<?> genomes = Gui.all(frame.getContentPane(), JComboBox.class).get(0);
		Gui.later(new Runnable() {
			public void run() {
				genomes.setSelectedItem("Human");
			}
		});
		// Human has no genome file set, so a dialog is expected, the coordinates found before
		// stay, and the report holds the message only once (split into n + 1 parts for n matches).
		Gui.dialog("No genome file for Human");
		assertEquals(30, p.getReferences().get(0).getStart());
		assertEquals(1, frame.getReport().getText().split("No genome file").length - 1);
	}

	/**
	 * Writes one read, r1, aligned at SAM position 31 (1-based), which is index 30, the first base
	 * of REF_A. It has an all-match CIGAR and quality 'I' on every base.
	 */
	private File sam(String read) throws Exception {
		File sam = new File(tmp.getRoot(), "reads.sam");
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < read.length(); i++) q.append('I');
		Files.write(sam.toPath(), ("@HD\tVN:1.6\tSO:coordinate\n@SQ\tSN:chr2\tLN:200\n"
				+ "r1\t0\tchr2\t31\t60\t" + read.length() + "M\t*\t0\t0\t" + read + "\t" + q + "\n").getBytes());
		return sam;
	}

	/**
	 * Copies every record into a BAM file with htsjdk. The true flag marks the input as already
	 * sorted, which matches the coordinate-sorted header.
	 */
	private static File toBam(File sam) throws Exception {
		File bam = new File(sam.getParentFile(), "reads.bam");
		SamReader in = SamReaderFactory.makeDefault().open(sam);
		SAMFileWriter out = new SAMFileWriterFactory().makeBAMWriter(in.getFileHeader(), true, bam);
		for (SAMRecord r : in) out.addAlignment(r);
		out.close();
		in.close();
		return bam;
	}

	@Test
	public void importsSamAndBamReadsAnalysesAndExports() throws Exception {
		AnalysisProject<?, ?> p = locatedProject();
		Sample s = p.getSamples().get(0);
		File samFile = sam(AnalysisTest.read(REF_A, "10110", true));
		// a FASTQ file that cannot be written is reported and not recorded
		File blocked = new File(p.getOutDir(), "s/SAMReads");
		blocked.getParentFile().mkdirs();
		Files.write(blocked.toPath(), new byte[0]);
		frame.importReads(s, samFile, null);
		Gui.dialog("Could not import the reads of s");
		assertFalse(p.getReadSetByNames("s", "refA_0").hasReadFiles());
		blocked.delete();
		// The same read is imported from SAM and then from BAM. Each time, refA's FASTQ holds one
		// four-line record, and refB's FASTQ stays empty because the read lies only on refA.
		for (File input : new File[] {samFile, toBam(samFile)}) {
			frame.importReads(s, input, null);
			File fastq = new File(p.getOutDir(), "s/SAMReads/refA_0_Bisulfite.fastq");
			assertEquals(4, Files.readAllLines(fastq.toPath()).size());
			assertEquals(fastq.getAbsolutePath(), p.getReadSetByNames("s", "refA_0").getBisulfiteReadFile());
			assertEquals(0, Files.readAllLines(new File(p.getOutDir(), "s/SAMReads/refB_0_Bisulfite.fastq").toPath()).size());
		}
		frame.analyzeAll().join();
		// These are the same summary rows AnalysisTest reads: one read used for refA, and no reads
		// for refB.
		assertEquals("1", p.getBisulfiteSummaryDataMap().get(p.getReadSetByNames("s", "refA_0"))[4][1]);
		assertEquals("0", p.getBisulfiteSummaryDataMap().get(p.getReadSetByNames("s", "refB_0"))[2][1]);

		File bed = new File(tmp.getRoot(), "s.bed"), bedGraph = new File(tmp.getRoot(), "s.bedGraph");
		frame.export(s, bed, "Bisulfite", false);
		frame.export(s, bedGraph, "Bisulfite", true);
		List<String> lines = Files.readAllLines(bed.toPath());
		// Ten lines, matching the five CpG sites of each of the two references.
		assertEquals(10, lines.size());
		// REF_A's first CpG is at offset 4, so its interval is 30 + 4 = 34 to 36. Pattern 10110
		// makes that site methylated (score 1000) and the next one unmethylated (score 0).
		assertTrue(lines.get(0), lines.get(0).startsWith("2\t34\t36\tBiQAnalyzerHiMod CG_5-mC+5-hmC Sample \"s\"; Locus \"refA_0\"\t1000\t+"));
		assertTrue(lines.get(1), lines.get(1).startsWith("2\t43\t45\t") && lines.get(1).endsWith("\t0\t+"));
		assertTrue(lines.get(5), lines.get(5).startsWith("2\t130\t132\t") && lines.get(5).endsWith("\t-"));
		for (String line : lines) {
			String[] f = line.split("\t");
			// Each interval must cover exactly a "CG" of the chromosome, which checks the
			// coordinates on both strands.
			assertEquals(line, "CG", chr2.substring(Integer.parseInt(f[1]), Integer.parseInt(f[2])));
		}
		String graph = new String(Files.readAllBytes(bedGraph.toPath()));
		assertTrue(graph, graph.contains("browser position chr2:34-"));
		assertTrue(graph, graph.contains("chr2\t34\t36\t1.0\n"));
		assertTrue(graph, graph.contains("chr2\t43\t45\t0.0\n"));

		// a name holding a percent sign is written as it is; a folder that is not there is reported
		frame.addSample("5%d");
		// The sample named "5%d" has no reads, but its name must appear unchanged in the bedGraph
		// track line.
		frame.export(p.getSamples().get(1), bedGraph, "Bisulfite", true);
		assertTrue(new String(Files.readAllBytes(bedGraph.toPath())).contains("_5-mC+5-hmC 5%d\""));
		// The folder "none" does not exist, so the export is expected to be reported in the report
		// pane rather than end in an uncaught exception.
		frame.export(s, new File(tmp.getRoot(), "none/s.bed"), "Bisulfite", false);
		Gui.settle();
		assertTrue(frame.getReport().getText().contains("Could not export s"));
		assertTrue(Gui.errors.toString(), Gui.errors.isEmpty());
	}
}
