package normetra;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.SymbolList;
import org.junit.Test;

public class BisulfiteAlignmentTest {

	@Test
	public void callsMethylationOfAHandMadePair() throws Exception {
		// CpGs at columns 2-3 (read C: methylated), 8-9 (read T: unmethylated), 12-13 (read CA:
		// missing); non-CpG Cs at columns 5 (converted) and 11 (not converted); column 13 differs.
		Map<String, SymbolList> rows = new LinkedHashMap<String, SymbolList>();
		rows.put("reference", DNATools.createDNA("ACGTCAGCGTCCGA"));
		rows.put("read1", DNATools.createDNA("ACGTTAGTGTCCAA"));
		// The second argument names the reference row. The other row becomes the bisulfite label.
		BisulfiteAlignment ba = new BisulfiteAlignment(rows, "reference");

		assertEquals("read1", ba.getBisulfiteLabel());
		// One character per CpG: 1 methylated, 0 unmethylated, x missing.
		assertEquals("10x", ba.getMethPatternString(MethylationContext.CG));
		// 1 methylated of the 2 CpGs present is 0.5. The missing one gives 1 of 3 = 1/3 below.
		assertEquals(0.5, ba.getMethLevel(MethylationContext.CG), 1e-9);
		assertEquals(1, ba.getMissingSites(MethylationContext.CG));
		assertEquals(1.0 / 3, ba.getMissingCGSitesFraction(), 1e-9);
		// Of the two non-CpG Cs, one is converted, which gives 0.5.
		assertEquals(0.5, ba.getConversionRate(MethylationContext.CG), 1e-9);
		// 11 of 14 columns equal, plus the 2 converted Cs over the span of 14 columns
		assertEquals(13.0 / 14, ba.getSequenceIdentity(), 1e-9);

		// a non-CpG C in the first column counts for the conversion rate
		rows.put("reference", DNATools.createDNA("CAGCGT"));
		// put replaces both rows, so the new alignment sees only this 6-column pair.
		rows.put("read1", DNATools.createDNA("TAGCGT"));
		assertEquals(1.0, new BisulfiteAlignment(rows, "reference").getConversionRate(MethylationContext.CG), 1e-9);
	}
}
