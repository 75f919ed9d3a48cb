/*
 * Scans the data once for its smallest and largest values, ignoring NaN, and chooses the value
 * range that colours are scaled over. It then sizes the canvas from the grid and the label
 * lengths, and writes the whole SVG in one pass to the file named by args[0]. Output goes row by
 * row, each row's label before its cells, followed by an identifier line and, outside table mode,
 * a ten-swatch legend with a no-data swatch.
 */
package svg;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Vector;

/**
 * Writes a heat map of data (rows by columns; NaN is no data) as an SVG file, args[0], with
 * row and column labels and a legend. The colours run from not methylated to methylated over
 * 0..1, over -1..1 when the data has negative values (differences), or over the data's own range
 * when relative is set. For the caller "Table" the cells show the numbers on white instead.
 * The file's sixth line starts with its width and height.
 */
public class SVGHeatMap {

	/**
	 * Every row is this tall in both modes; only the cell width widens in table mode, to fit the
	 * printed numbers.
	 */
	private static final int CELL = 24;
	private static final int TABLE_CELL = 64;

	public SVGHeatMap(double[][] data, Vector<String> colNames, Vector<String> rowNames, SVGColorScheme cs,
			String identifier, String caller, boolean relative, String[] args) {
		boolean table = caller.equals("Table");
		// The column count comes from the first row, so every row must be at least that long;
		// empty data gives zero rows and zero columns.
		int rows = data.length, cols = rows > 0 ? data[0].length : 0;
		// NaN marks "not seen yet", so the first value that is not NaN seeds both bounds.
		double min = Double.NaN, max = Double.NaN;
		for (double[] row : data)
			for (double v : row)
				if (!Double.isNaN(v)) {
					min = Double.isNaN(min) ? v : Math.min(min, v);
					max = Double.isNaN(max) ? v : Math.max(max, v);
				}
		double lo = 0, hi = 1;
		// If every value is the same, max > min fails and the default range is used. If every
		// value is NaN, min < 0 is false, leaving 0..1. For -0.3 without relative, lo becomes -1,
		// so v = 0 maps to f = 0.5.
		if (relative && !Double.isNaN(min) && max > min) {
			lo = min;
			hi = max;
		} else if (min < 0) {
			lo = -1;
		}
		int cellWidth = table ? TABLE_CELL : CELL;
		// Estimates about 7 pixels per character for row names and 6 for column names; the column
		// labels are rotated upright, so their length sets the top margin.
		int left = 10 + 7 * longest(rowNames), top = 20 + 6 * longest(colNames);
		// At least 260 pixels wide, so the legend and its "no data" text, which reach past left +
		// 156, fit even for a narrow grid.
		int width = Math.max(left + cols * cellWidth + 20, 260);
		// The extra 80 pixels hold the legend, placed 20 below the grid, and the identifier,
		// placed 50 below that.
		int height = top + rows * CELL + 80;

		PrintWriter out;
		try {
			// On failure, the stack trace is printed and the constructor returns without writing
			// anything.
			out = new PrintWriter(args[0]);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
		out.println("<!-- heat map: " + escape(identifier) + " -->");
		out.println("<!-- " + escape(caller) + " -->");
		out.println("<!-- rows: samples, columns: " + (caller.equals("ReferenceSummary") ? "sites" : "references") + " -->");
		out.println("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"");
		out.println("width=\"" + width + "\" height=\"" + height + "\" version=\"1.1\">");
		out.println("<g font-family=\"Arial\" font-size=\"10\">");
		out.println("<rect x=\"0\" y=\"0\" width=\"" + width + "\" height=\"" + height + "\" fill=\"white\"/>");
		for (int j = 0; j < cols && j < colNames.size(); j++)
			out.println("<text transform=\"translate(" + (left + j * cellWidth + cellWidth / 2 + 3) + "," + (top - 4) + ") rotate(-90)\">"
					+ escape(colNames.get(j)) + "</text>");
		// The scheme's stroke colour wins; otherwise table cells get gray borders, and heat map
		// cells get none.
		String stroke = cs != null && cs.getStrokeColor() != null ? " stroke=\"" + SVGColorScheme.rgb(cs.getStrokeColor()) + "\"" : table ? " stroke=\"gray\"" : "";
		for (int i = 0; i < rows; i++) {
			int y = top + i * CELL;
			if (i < rowNames.size()) out.println("<text x=\"5\" y=\"" + (y + CELL / 2 + 4) + "\">" + escape(rowNames.get(i)) + "</text>");
			for (int j = 0; j < cols; j++) {
				double v = data[i][j];
				// getColor clamps its argument, so a value outside lo..hi takes the end colour
				// rather than an invalid one.
				String fill = table || cs == null ? "white" : SVGColorScheme.rgb(Double.isNaN(v) ? cs.getNoDataColor() : cs.getColor((v - lo) / (hi - lo)));
				int x = left + j * cellWidth;
				out.println("<rect x=\"" + x + "\" y=\"" + y + "\" width=\"" + cellWidth + "\" height=\"" + CELL + "\" fill=\"" + fill + "\"" + stroke + "/>");
				if (table)
					out.println("<text x=\"" + (x + 4) + "\" y=\"" + (y + CELL / 2 + 4) + "\">" + (Double.isNaN(v) ? "" : format(v)) + "</text>");
			}
		}
		int y = top + rows * CELL + 20;
		out.println("<text x=\"5\" y=\"" + (y + 50) + "\">" + escape(identifier) + "</text>");
		if (!table && cs != null) {
			int x = left;
			// Samples the scale at k/9, so the ten swatches include both end colours; the hi label
			// at x + 100 sits near the last swatch, which starts at x + 108.
			for (int k = 0; k < 10; k++)
				out.println("<rect x=\"" + (x + 12 * k) + "\" y=\"" + y + "\" width=\"12\" height=\"16\" fill=\"" + SVGColorScheme.rgb(cs.getColor(k / 9.0)) + "\"/>");
			out.println("<text x=\"" + x + "\" y=\"" + (y + 30) + "\">" + format(lo) + "</text>");
			out.println("<text x=\"" + (x + 100) + "\" y=\"" + (y + 30) + "\">" + format(hi) + "</text>");
			out.println("<rect x=\"" + (x + 140) + "\" y=\"" + y + "\" width=\"12\" height=\"16\" fill=\"" + SVGColorScheme.rgb(cs.getNoDataColor()) + "\" stroke=\"gray\"/>");
			out.println("<text x=\"" + (x + 156) + "\" y=\"" + (y + 12) + "\">no data</text>");
		}
		out.println("</g>");
		out.println("</svg>");
		out.close();
	}

	private static int longest(Vector<String> names) {
		int n = 0;
		for (String s : names) n = Math.max(n, s.length());
		return n;
	}

	private static String format(double v) {
		// Whole numbers print without decimals (3.0 prints "3"), and others use two decimals
		// (0.456 prints "0.46"). Locale.US keeps the decimal point regardless of the system
		// locale. The 1e9 limit keeps the cast to long well within range.
		return v == Math.rint(v) && Math.abs(v) < 1e9 ? String.valueOf((long) v) : String.format(Locale.US, "%.2f", v);
	}

	private static String escape(String s) {
		// Identifier and caller are written into XML comments, which may not contain "--"; the
		// other replacements keep labels from being read as markup.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("--", "- -");
	}
}
