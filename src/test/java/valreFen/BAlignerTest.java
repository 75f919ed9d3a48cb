/*
 * Runs bAligner on its own thread against a short reference and checks each read's gapped row,
 * padded to the reference length, and its score. Each test waits on Sync until the aligner ends.
 */
package valreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.biojava.bio.seq.DNATools;
import org.junit.Test;

public class BAlignerTest {

	@Test
	public void alignsBisulfiteReadsInBothOrientations() throws Exception {
		String reference = "TTAGCGATCCATGCGTTAGACGGATCAATTCGCAGTACGATTAC";
		// converted reads: non-CpG Cs read as T, CpG Cs kept (methylated) or T (unmethylated)
		String read1 = "AGCGATTTATGTGTTAGATGGATT";
		String read2 = "GATTTATGCGTTAGACGGATTAATTNGTAGTA";
		// Given as its reverse complement; the expected row shows it turned back to the reference
		// strand.
		String read3 = DNATools.reverseComplement(DNATools.createDNA("GGATTAATTCGTAGTATGATT")).seqString().toUpperCase();
		Sync sync = new Sync();
		bAligner aligner = new bAligner(reference, new String[] {read1, read2, read3}, new String[] {"r1", "r2", "r3"},
				true, sync, new CostMatrix("score.matrix"), -6, 3);
		new Thread(aligner).start();
		sync.waitForFirstThreadToTerminate();

		assertEquals(reference, aligner.getMaster());
		String[] rows = aligner.getStrings();
		// Read 1 matches the reference from offset 2, with non-CpG Cs read as T, the first CpG C
		// kept and the later CpG Cs read as T: 2 + 24 + 18 = 44 columns.
		assertEquals("--" + read1 + "------------------", rows[0]);
		assertEquals("-----" + read2 + "-------", rows[1]);
		assertEquals("---------------------GGATTAATTCGTAGTATGATT--", rows[2]);
		for (int score : aligner.getScores()) assertTrue(score > 0);
	}

	@Test(timeout = 20000)
	public void alignsWithoutConversionAndGivesAnUnalignableReadARowOfGaps() throws Exception {
		String reference = "TTAGCGATCCATGCGTTAGACGGATCAATTC";
		Sync sync = new Sync();
		bAligner aligner = new bAligner(reference, new String[] {"ATCCATACGTTAAA", "ATCCXTGCG"}, new String[] {"r1", "r2"},
				false, sync, new CostMatrix("score.matrix"), -6, 3);
		new Thread(aligner).start();
		sync.waitForFirstThreadToTerminate();

		assertEquals("------ATCCATACGTTAAA-----------", aligner.getStrings()[0]);
		assertTrue(aligner.getScores()[0] > 0);
		// With conversion off, the read containing X gets a row of 31 gaps, the reference length,
		// and a score of 0.
		assertEquals("-------------------------------", aligner.getStrings()[1]);
		assertEquals(0, aligner.getScores()[1]);
	}
}
