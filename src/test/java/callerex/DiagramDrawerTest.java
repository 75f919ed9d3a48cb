/*
 * Runs DiagramDrawer on small tab-separated inputs in a temporary folder and checks its text,
 * HTML, PNG and SVG outputs, mostly by pulling numbers out of the SVG markup with regular
 * expressions. run() is the shared path for every test: it writes the input, calls runOn with one
 * fixed set of drawing options, checks that all six output files are non-empty, and returns the
 * drawer so the test can query its sizes, errors and text. The tests cover dense uncompressed
 * rows, compressed rows with symbolic values, and error reporting through both runOn and main.
 */
package callerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiagramDrawerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every output goes to the same six names under the temporary root, so a second call in one
	 * test overwrites the first call's files.
	 */
	private DiagramDrawer run(String input, String format) throws Exception {
		File in = new File(tmp.getRoot(), "in.txt");
		Files.write(in.toPath(), input.getBytes());
		DiagramDrawer dd = new DiagramDrawer();
		dd.runOn(in.getPath(), format, path("out.txt"), path("out.html"), path("beads.png"), path("beads.svg"),
				path("necklace.png"), path("necklace.svg"), false, false, 0, 500, 1.0f, false, true,
				"0000FF", "FFFF00", "808080");
		// This check runs even for inputs that hold errors, so the error test also expects every
		// output file to be written.
		for (String f : new String[] {"out.txt", "out.html", "beads.png", "beads.svg", "necklace.png", "necklace.svg"})
			assertTrue(f, new File(tmp.getRoot(), f).length() > 0);
		return dd;
	}

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
	}

	/**
	 * The regex must have two groups that both match digits, because each match becomes an int
	 * pair of group 1 and group 2, in the order the matches appear in the text.
	 */
	private static List<int[]> find(String regex, String text) {
		List<int[]> found = new ArrayList<int[]>();
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) found.add(new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))});
		return found;
	}

	@Test
	public void drawsEveryPositionOfDenseUncompressedInput() throws Exception {
		StringBuilder row = new StringBuilder();
		// Appends 100 alternating tokens ("I-" for even i, "0-" for odd i), and the test expects
		// 100 beads per row, so the two rows give the 200 circles asserted below.
		for (int i = 0; i < 100; i++) row.append(i % 2 == 0 ? "I-" : "0-");
		DiagramDrawer dd = run("a\t" + row + "\nb\t" + row + "\n", "uncompressed");

		assertTrue(read("out.html").contains("beads.svg"));
		List<int[]> beads = find("cx='(\\d+)' cy='(\\d+)'", read("beads.svg"));
		assertEquals(200, beads.size());
		// The centre plus 3 pixels must stay inside the size the drawer reports, so a bead at the
		// right or bottom edge is not cut off.
		for (int[] b : beads) assertTrue(b[0] + 3 <= dd.getBeadsWidth() && b[1] + 3 <= dd.getBeadsHeight());

		String necklace = read("necklace.svg");
		// The first black-stroked box of width 262 is taken as the legend, and its y value is the
		// line that every end-anchored label must stay above.
		int legendY = find("stroke='black' x='(\\d+)' y='(\\d+)' width='262'", necklace).get(0)[1];
		List<int[]> labels = find("text-anchor='end' x='(\\d+)' y='(\\d+)'", necklace);
		assertEquals(400, labels.size());
		for (int[] l : labels) assertTrue(l[1] < legendY && l[0] <= dd.getNecklaceWidth());
	}

	@Test
	public void compressedAliasesReachTheDiagramsAsNumbers() throws Exception {
		DiagramDrawer dd = run("a\t2\tI\t2\t.5\t0\n" + "b\t2\tx\t2\t1\t0\n" + "c\t2\t.\t2\tX\t0\n", "compressed");
		// three sites draw narrower than the legend box (x 3, width 262), which must still fit with its labels
		BufferedImage png = ImageIO.read(new File(tmp.getRoot(), "necklace.png"));
		assertTrue(png.getWidth() >= 268 && dd.getNecklaceWidth() >= 268);
		// 0xffffffff is opaque white in ARGB, so no drawn pixel may touch the right-most column of
		// the image.
		for (int y = 0; y < png.getHeight(); y++) assertEquals(0xffffffff, png.getRGB(png.getWidth() - 1, y));
		// Row a's "I" must come out as 1 in the text output, while ".5" and the other fields keep
		// their form.
		assertTrue(read("out.txt").contains("a\t2\t1\t2\t.5\t0"));
		assertEquals(3, find("cx='(\\d+)' cy='(\\d+)'", read("beads.svg")).size());
		// second position: methylated 0.5 + 1, unmethylated 0.5, not shown as whole numbers
		String necklace = read("necklace.svg");
		assertTrue(necklace.contains(">1.5</text>"));
		assertTrue(necklace.contains(">0.5</text>"));
	}

	@Test
	public void reportsUnknownValuesAndWrongArgumentCounts() throws Exception {
		DiagramDrawer dd = run("a\t2\t5\t2\t1\t0\n", "compressed");
		assertEquals(1, dd.ErrorCount);
		assertTrue(dd.FirstError.contains("line 1: 5."));

		// In "--?-I-" the '?' is the third character, which the message is expected to call column
		// 3.
		dd = run("a\t--I-0-\nb\t--?-I-\n", "uncompressed");
		assertTrue(dd.FirstError, dd.FirstError.contains("line 2, column 3"));
		// a shorter row is not applicable past its end
		assertTrue(run("a\t--I-0-I-\nb\t--0-\n", "uncompressed").outputText.contains("b\t2\t0\t0\t3\t0\t3\t0\r\n"));

		// System.out is swapped to capture what main prints, and it is restored in finally so a
		// failing call cannot leave later output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			// Two arguments are too few for main, so it is expected to print its usage text.
			DiagramDrawer.main(new String[] {"a", "b"});
		} finally {
			System.setOut(out);
		}
		assertTrue(buffer.toString().contains("Usage:"));

		// Clearing the buffer keeps the earlier usage text out of the checks on the second call.
		buffer.reset();
		System.setOut(new PrintStream(buffer));
		try {
			// "x" stands where runOn takes the integer 0, so main is expected to report that the
			// diagram failed and never print a success message.
			DiagramDrawer.main(new String[] {path("in.txt"), "compressed", "-", "-", "-", "-", "-", "-", "false", "false", "x", "500", "1.0",
					"false", "true", "0000FF", "FFFF00", "808080"});
		} finally {
			System.setOut(out);
		}
		assertTrue(buffer.toString().contains("Diagram creation failed"));
		assertFalse(buffer.toString().contains("successfully"));
	}
}
