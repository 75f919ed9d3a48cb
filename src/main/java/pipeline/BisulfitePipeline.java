/*
 * Analyses each read set in turn. analyse loads the reference and reads, aligns each read to the
 * reference, filters and sorts the alignments, and writes per-type results, alignment, bar chart
 * and summary files into the read set's output folder, returning a Result. When a second type has
 * reads, compare combines both Results into comparison files. Loader and sorter run on threads of
 * their own, the pipeline waits for each through acquire(), events go to the inherited log
 * manager, and whenDone runs at the end.
 */
package pipeline;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import normetra.BisulfiteAlignment;
import normetra.BisulfiteReferenceSequence;
import normetra.MethylationContext;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.SymbolList;

import valreFen.CostMatrix;
import valreFen.Sync;
import valreFen.bAligner;

/**
 * Analyses read sets one after the other: loads the reference and the reads, aligns the reads
 * with the bisulfite aligner, calls their methylation, filters and sorts them, and writes the
 * results table, summary, bar chart and alignment into the read set's output folder. Status and
 * errors go to the log manager; a failing read set does not stop the others.
 */
public class BisulfitePipeline extends Synchronizable implements Runnable {

	/**
	 * Source name attached to every status, warning and error event sent from here.
	 */
	private static final String SOURCE = "Analysis";

	private List<PipelineSettings> readSets;
	private GlobalSettings gps;
	private Runnable whenDone;

	public BisulfitePipeline(List<PipelineSettings> readSets, GlobalSettings gps, Runnable whenDone) {
		this.readSets = readSets;
		this.gps = gps;
		this.whenDone = whenDone;
	}

	public void run() {
		for (PipelineSettings ps : readSets) {
			try {
				report("Analysis of " + ps.getOutDir() + " started");
				// The first type is always analysed from the bisulfite reads, and its Result is
				// kept for the comparison.
				Result first = analyse(ps, ps.getBisulfiteReads(), ps.getType1());
				// Without a second type only the first analysis runs. With a second type but no
				// reads for it, a warning is logged and the comparison is skipped.
				if (ps.getType2() != null) {
					if (ps.getoxBSReads() == null || ps.getoxBSReads().length() == 0) {
						collectEventInfo("No " + ps.getType2() + " reads are loaded for " + ps.getOutDir()
								+ ": only its bisulfite reads were analysed, without the comparison.", SOURCE, null);
						manager.handleEvent(warning);
					} else {
						compare(ps, first, analyse(ps, ps.getoxBSReads(), ps.getType2()));
					}
				}
				report("Analysis of " + ps.getOutDir() + " finished");
			} catch (Exception e) {
				collectEventInfo("Analysis of " + ps.getOutDir() + " failed: " + e.getMessage(), SOURCE, e);
				manager.handleEvent(error);
			}
		}
		// Runs once after all read sets, also when some of them failed.
		if (whenDone != null) whenDone.run();
	}

	private void report(String message) {
		collectStatusInfo(message, SOURCE);
		manager.handleEvent(status);
	}

	/** What the analysis of one read file gives: its summary rows and mean level per site. */
	private static class Result {
		/**
		 * summary holds rows in the order analyse writes them (row 4 reads exported, row 5 mean
		 * methylation level); profile holds one mean level per site, NaN where no read has data.
		 */
		String[][] summary;
		Double[] profile;
	}

	/**
	 * Writes the comparison of a read set's two read files: summary_Comparison.dat (rows 8, 9
	 * and 10 the mean first level, the mean second level and their difference) and
	 * results_Summary.tsv and barChart_Comparison.svg (per site the difference).
	 */
	private void compare(PipelineSettings ps, Result first, Result second) throws IOException {
		File dir = new File(ps.getOutDir());
		MethylationContext context = ps.getContext();
		// Sized by the first profile. Sites beyond the second profile's length get NaN and are not
		// counted in both.
		Double[] diff = new Double[first.profile.length];
		int both = 0;
		PrintWriter results = new PrintWriter(new File(dir, "results_Summary.tsv"));
		results.println("Site\t" + ps.getType1() + " level\t" + ps.getType2() + " level\tDifference");
		for (int j = 0; j < diff.length; j++) {
			diff[j] = j < second.profile.length ? difference(ps.getType2(), first.profile[j], second.profile[j]) : Double.NaN;
			if (!diff[j].isNaN()) both++;
			results.println(context.getID() + (j + 1) + "\t" + first.profile[j] + "\t" + (j < second.profile.length ? second.profile[j] : Double.NaN) + "\t" + diff[j]);
		}
		results.close();
		// Row 5 is the mean methylation level. A read file with no exported reads has "NaN" there,
		// which parses to NaN.
		double level1 = Double.parseDouble(first.summary[5][1]), level2 = Double.parseDouble(second.summary[5][1]);
		writeSummary(new File(dir, "summary_Comparison.dat"), new String[][] {
				first.summary[0], first.summary[1],
				{"Type 1", ps.getType1()},
				{"Type 2", ps.getType2()},
				{"Sites", String.valueOf(diff.length)},
				{"Sites with data in both", String.valueOf(both)},
				{ps.getType1() + " reads exported", first.summary[4][1]},
				{ps.getType2() + " reads exported", second.summary[4][1]},
				{"Mean " + ps.getType1() + " level", String.valueOf(level1)},
				{"Mean " + ps.getType2() + " level", String.valueOf(level2)},
				{"Difference", String.valueOf(difference(ps.getType2(), level1, level2))}});
		// difference(type2, 1, 0) is 1 when first minus second is used and -1 for fCAB and CAB, so
		// the title names the order of subtraction, type1 - type2 or type2 - type1.
		writeBarChart(diff, context, new File(dir, "barChart_Comparison.svg"), first.summary[0][1] + " / " + first.summary[1][1] + " (" + (difference(ps.getType2(), 1, 0) > 0 ? ps.getType1() + " - " + ps.getType2() : ps.getType2() + " - " + ps.getType1()) + ")");
	}

	/**
	 * The level that the second treatment tells apart: the first minus the second (oxBS, TAB), but
	 * the second minus the first for fCAB and CAB, which measure more than bisulfite does.
	 */
	public static double difference(String type2, double first, double second) {
		// For first 0.8 and second 0.3, oxBS gives 0.5 and CAB gives -0.5. A null type2 fails both
		// equals checks and gives first minus second.
		return "fCAB".equals(type2) || "CAB".equals(type2) ? second - first : first - second;
	}

	/** Analyses one read file of a read set. */
	protected Result analyse(PipelineSettings ps, String reads, String type) throws Exception {
		long start = System.currentTimeMillis();
		MethylationContext context = ps.getContext();
		// The loader is given this pipeline; acquire() below is where the analysis waits for the
		// loader before it reads the loader's results.
		SequenceLoader loader = new SequenceLoader(ps.getReference(), reads, this, "AUTO", gps.getMinBaseQuality());
		loader.setMinLength(gps.getMinReadLength());
		loader.setMaxLength(gps.getMaxReadLength());
		new Thread(loader).start();
		acquire();
		// A loader that failed, or left no reference sequence, ends this read file's analysis with
		// an exception that run() logs.
		if (!loader.isSuccessful() || loader.rseq == null)
			throw new Exception("Could not load the reference " + ps.getReference() + " or the reads " + reads);

		String[] names = loader.getBisSequenceNames();
		String master = loader.getReferenceString().toUpperCase();
		List<BisulfiteAlignment> exported = new ArrayList<BisulfiteAlignment>();
		// Without reads the aligner is skipped and the exported list stays empty.
		if (names.length > 0) {
			bAligner aligner = new bAligner(master, loader.getBisSequenceStrings(), names, true, new Sync(),
					new CostMatrix(gps.getMatrixFile()), gps.getGapPenalty(), gps.getCpgBonus());
			Thread t = new Thread(aligner);
			t.start();
			// Started and joined at once, so alignment is effectively synchronous; the aligner's
			// master then replaces the loaded reference string.
			t.join();
			master = aligner.getMaster();
			for (int i = 0; i < names.length; i++) {
				// The linked map keeps the reference row first, and each read is paired with the
				// master alone.
				Map<String, SymbolList> rows = new LinkedHashMap<String, SymbolList>();
				rows.put("reference", DNATools.createDNA(master));
				rows.put(names[i], DNATools.createDNA(aligner.getStrings()[i]));
				BisulfiteAlignment ba = new BisulfiteAlignment(rows, "reference");
				ba.setScore((double) aligner.getScores()[i]);
				// A read is kept only if its identity and conversion rate reach their minimums and
				// its missing-site fraction stays at or below the maximum. A NaN value fails none
				// of these comparisons, so it does not filter a read out.
				if (!(ba.getSequenceIdentity() < gps.getMinSequenceIdentity()
						|| ba.getConversionRate(context) < gps.getMinConversionRate()
						|| ba.getMissingSitesFraction(context) > gps.getMaxMissingSites()))
					exported.add(ba);
			}
		}
		// Sorting follows the same start-then-acquire pattern as loading, and the sorted list
		// replaces the filtered one.
		Sorter sorter = new Sorter(exported, gps.getSortReadsBy(), gps.getSortOrder(), this);
		sorter.setContext(context);
		new Thread(sorter).start();
		acquire();
		exported = sorter.getSortedList();

		File dir = new File(ps.getOutDir());
		// The folder is created before any file is written; result files of the same type already
		// there are overwritten.
		dir.mkdirs();
		PrintWriter results = new PrintWriter(new File(dir, "results_" + type + ".tsv"));
		PrintWriter alignment = new PrintWriter(new File(dir, "alignment_" + type + ".fasta"));
		results.println("Read\tAlignment score\tSequence identity\tMethylation pattern\tMethylation level\tMissing sites\tConversion rate");
		alignment.println(">reference\n" + master);
		List<String> patterns = new ArrayList<String>();
		double[] levels = new double[exported.size()], rates = new double[exported.size()], identities = new double[exported.size()];
		for (int i = 0; i < exported.size(); i++) {
			BisulfiteAlignment ba = exported.get(i);
			patterns.add(ba.getMethPatternString(context));
			levels[i] = ba.getMethLevel(context);
			rates[i] = ba.getConversionRate(context);
			identities[i] = ba.getSequenceIdentity();
			results.println(ba.getBisulfiteLabel() + "\t" + ba.getAlignmentScore() + "\t" + identities[i] + "\t" + patterns.get(i)
					+ "\t" + levels[i] + "\t" + ba.getMissingSites(context) + "\t" + rates[i]);
			alignment.println(">" + ba.getBisulfiteLabel() + "\n" + ba.symbolListForLabel(ba.getBisulfiteLabel()).seqString().toUpperCase());
		}
		results.close();
		alignment.close();

		// The site count comes from the loaded reference, so any pattern whose length differs from
		// it is left out of the profile.
		Double[] profile = meanProfile(patterns, new BisulfiteReferenceSequence(loader.rseq).getMethylationSites(context).size());
		writeBarChart(profile, context, new File(dir, "barChart_" + type + ".svg"), ps.getSampleCol() + " / " + loader.rseq.getName() + " (" + type + ")");

		int loaded = loader.getNumberOfReadReads();
		Result result = new Result();
		result.profile = profile;
		// compare reads rows 0, 1, 4 and 5 by position, so keep the order. The standard deviation
		// divides by the number of values: levels 0.2 and 0.6 give mean 0.4 and squared deviations
		// 0.04 each, so sqrt(0.04) = 0.2. Analysis time is in seconds, so 2500 ms gives 2.5.
		result.summary = new String[][] {
				{"Sample", ps.getSampleCol()},
				{"Reference", loader.rseq.getName()},
				{"Reads loaded", String.valueOf(loaded)},
				{"Reads filtered out", String.valueOf(loaded - exported.size())},
				{"Reads exported", String.valueOf(exported.size())},
				{"Mean methylation level", String.valueOf(mean(levels))},
				{"Standard deviation", String.valueOf(Math.sqrt(mean(square(levels, mean(levels)))))},
				{"Mean conversion rate", String.valueOf(mean(rates))},
				{"Analysis time", String.valueOf((System.currentTimeMillis() - start) / 1000.0)},
				{"Mean read length", String.valueOf(loader.getMeanReadLength())},
				{"Mean sequence identity", String.valueOf(mean(identities))}};
		writeSummary(new File(dir, "summary_" + type + ".dat"), result.summary);
		report(type + " reads of " + ps.getOutDir() + ": " + loaded + " loaded, " + (loaded - exported.size()) + " filtered out, "
				+ exported.size() + " exported");
		return result;
	}

	/** Mean of the values that are numbers; NaN when there are none. */
	static double mean(double[] values) {
		double sum = 0;
		int n = 0;
		for (double v : values) {
			if (!Double.isNaN(v)) {
				sum += v;
				n++;
			}
		}
		// With no numbers this is 0/0, which gives NaN rather than an exception; {0.5, NaN, 1.0}
		// gives 0.75.
		return sum / n;
	}

	private static double[] square(double[] values, double mean) {
		double[] squares = new double[values.length];
		// A NaN value gives a NaN square, which mean then skips.
		for (int i = 0; i < values.length; i++) squares[i] = (values[i] - mean) * (values[i] - mean);
		return squares;
	}

	/**
	 * The mean level per site over methylation patterns ('1' methylated, '0' not, 'x' missing);
	 * NaN where no pattern has data. Patterns of another length than sites are left out.
	 */
	public static Double[] meanProfile(List<String> patterns, int sites) {
		Double[] profile = new Double[sites];
		for (int j = 0; j < sites; j++) {
			double sum = 0;
			int n = 0;
			for (String p : patterns) {
				// With sites 3, patterns 10x and 11x are counted and 01 (length 2) is left out.
				// Site 1 is (1+1)/2 = 1.0, site 2 is (0+1)/2 = 0.5, and site 3 has no data, so it
				// is 0/0 = NaN.
				if (p.length() == sites && p.charAt(j) != 'x') {
					// Subtracting '0' turns '1' into 1 and '0' into 0.
					sum += p.charAt(j) - '0';
					n++;
				}
			}
			profile[j] = sum / n;
		}
		return profile;
	}

	protected static void writeSummary(File file, String[][] rows) throws IOException {
		PrintWriter out = new PrintWriter(file);
		// Only the first two cells of each row are written, tab-separated, one row per line.
		for (String[] row : rows) out.println(row[0] + "\t" + row[1]);
		out.close();
	}

	/**
	 * A bar for each site's level (0 to 1, or -1 to 1 when there are differences below 0; no bar
	 * where there is no data).
	 */
	protected static void writeBarChart(Double[] profile, MethylationContext context, File file, String title) throws IOException {
		// Each site takes 24 pixels after a 60-pixel left margin, plus 20 more at the right, so 10
		// sites give 320.
		int width = 80 + 24 * profile.length, height = 260;
		boolean negative = false;
		// A NaN compares false here, so missing sites never switch the chart to the signed scale.
		for (Double v : profile) negative |= v < 0;
		// Either way 1.0 sits at y 40. Signed charts put 0 at y 140 with 100 pixels per unit, so
		// -1 is at 240; the others put 0 at 240 with 200 pixels per unit.
		int zero = negative ? 140 : 240, scale = negative ? 100 : 200;
		PrintWriter out = new PrintWriter(file);
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
		out.println("<!-- mean methylation level per site -->");
		// XML comments may not contain two hyphens in a row, so those are split. In the text
		// element below, & and < are escaped.
		out.println("<!-- " + title.replace("--", "- -") + " -->");
		out.println("<!-- written by the bisulfite analysis pipeline -->");
		out.println("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"");
		out.println("width=\"" + width + "\" height=\"" + height + "\" version=\"1.1\">");
		out.println("<rect x=\"0\" y=\"0\" width=\"" + width + "\" height=\"" + height + "\" fill=\"white\"/>");
		out.println("<text x=\"10\" y=\"20\" font-family=\"Arial\" font-size=\"12\">" + title.replace("&", "&amp;").replace("<", "&lt;") + "</text>");
		out.println("<line x1=\"50\" y1=\"40\" x2=\"50\" y2=\"240\" stroke=\"black\"/>");
		out.println("<line x1=\"50\" y1=\"" + zero + "\" x2=\"" + (width - 10) + "\" y2=\"" + zero + "\" stroke=\"black\"/>");
		out.println("<text x=\"20\" y=\"44\" font-family=\"Arial\" font-size=\"10\">1.0</text>");
		out.println("<text x=\"20\" y=\"" + (zero + 4) + "\" font-family=\"Arial\" font-size=\"10\">0.0</text>");
		if (negative) out.println("<text x=\"16\" y=\"244\" font-family=\"Arial\" font-size=\"10\">-1.0</text>");
		for (int j = 0; j < profile.length; j++) {
			int x = 60 + 24 * j;
			if (!profile[j].isNaN()) {
				int h = (int) Math.round(scale * profile[j]);
				// Positive bars rise from the zero line and negative ones hang below it. In a
				// signed chart -0.25 gives h -25, y 140 and height 25, so the bar spans y 140 to
				// 165.
				out.println("<rect x=\"" + x + "\" y=\"" + (zero - Math.max(h, 0)) + "\" width=\"16\" height=\"" + Math.abs(h) + "\" fill=\"steelblue\"/>");
			}
			// Labels such as CG1, CG2 go under every site, also where no bar is drawn.
			out.println("<text x=\"" + x + "\" y=\"254\" font-family=\"Arial\" font-size=\"8\">" + context.getID() + (j + 1) + "</text>");
		}
		out.println("</svg>");
		out.close();
	}
}
