package valreFen;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Substitution scores for bAligner, read from a matrix file. Lines starting with '#' are comments.
 * The lines "freeC x", "CGC x" and "CGG x" name the master letters standing for a non-CpG
 * cytosine and for the cytosine and guanine of a CpG. The first other line lists the master
 * letters (columns); each following line is a read letter and its score against every master
 * letter.
 */
public class CostMatrix implements Serializable {

	private static final long serialVersionUID = 1L;

	public int[][] cost;	// [read letter index][master letter index]
	public char[] horz;		// master letters
	public char[] vert;		// read letters
	public char freeC;
	public char CGC;
	public char CGG;

	public CostMatrix(String fileName) throws IOException, AlignmentException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// A blank line yields "" as its first field and is skipped below.
				String[] f = line.trim().split("\\s+");
				if (f[0].length() == 0 || f[0].startsWith("#")) continue;
				if (f[0].equals("freeC")) freeC = f[1].charAt(0);
				else if (f[0].equals("CGC")) CGC = f[1].charAt(0);
				else if (f[0].equals("CGG")) CGG = f[1].charAt(0);
				else rows.add(f);
			}
		} finally {
			in.close();
		}
		// The header plus at least one score row.
		if (rows.size() < 2) throw new AlignmentException("No substitution scores in matrix file " + fileName);
		String[] header = rows.get(0);
		horz = new char[header.length];
		// Only the first character of each header field is used.
		for (int i = 0; i < header.length; i++) horz[i] = header[i].charAt(0);
		vert = new char[rows.size() - 1];
		cost = new int[vert.length][horz.length];
		for (int r = 0; r < vert.length; r++) {
			String[] f = rows.get(r + 1);
			// Each row is its read letter plus one score per master letter; with 4 master letters
			// that makes 5 fields.
			if (f.length != horz.length + 1) throw new AlignmentException("Matrix file " + fileName + ": wrong number of scores for " + f[0]);
			vert[r] = f[0].charAt(0);
			// A score that is not an integer throws NumberFormatException.
			for (int c = 0; c < horz.length; c++) cost[r][c] = Integer.parseInt(f[c + 1]);
		}
	}
}
