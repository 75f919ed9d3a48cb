package genomelookup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in for the genome location service the program implies (which cannot be had here): finds
 * a sequence, on either strand, in a FASTA genome file on this machine.
 */
public class GenomeLookup {

	/** Where a sequence lies: chromosome (without "chr"), 0-based start, end and strand. */
	public static class Location {
		public final String chr;
		public final long start;
		public final long end;
		public final boolean negative;

		Location(String chr, long start, long end, boolean negative) {
			this.chr = chr;
			this.start = start;
			this.end = end;
			this.negative = negative;
		}
	}

	/** The first place of the sequence in the genome, or null when it is not there. */
	public static Location find(File genomeFasta, String sequence) throws IOException {
		String forward = sequence.toUpperCase();
		String reverse = reverseComplement(forward);
		BufferedReader in = new BufferedReader(new FileReader(genomeFasta));
		try {
			String name = null;
			StringBuilder chromosome = new StringBuilder();
			for (String line = in.readLine();; line = in.readLine()) {
				if (line == null || line.startsWith(">")) {
					if (name != null) {
						int i = chromosome.indexOf(forward);
						if (i >= 0) return new Location(name, i, i + forward.length(), false);
						i = chromosome.indexOf(reverse);
						if (i >= 0) return new Location(name, i, i + forward.length(), true);
					}
					if (line == null) return null;
					name = line.substring(1).trim().split("\\s+")[0].replaceFirst("^chr", "");
					chromosome.setLength(0);
				} else {
					chromosome.append(line.trim().toUpperCase());
				}
			}
		} finally {
			in.close();
		}
	}

	private static String reverseComplement(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length() - 1; i >= 0; i--) {
			char c = s.charAt(i);
			sb.append(c == 'A' ? 'T' : c == 'T' ? 'A' : c == 'C' ? 'G' : c == 'G' ? 'C' : c);
		}
		return sb.toString();
	}
}
