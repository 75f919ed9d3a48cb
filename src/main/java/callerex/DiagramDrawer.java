package callerex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

/**
 * Create beads-on-a-string or lollipop diagram, and/or pearl necklace diagram.
 * Creates SVG and/or PNG diagrams as specified.
 * <p/>
 * Methylation values in the compressed format have the following meanings:
 * <p/>
 * Methylation value     meaning
 * ------------------    ------------------------------------------
 * 0                     unmethylated
 * 1                     methylated
 * 2                     value not present
 * 3                     'not applicable' (e.g. 'G' of a CpG)
 * 0.1 to 0.9            partly methylated
 * <p/>
 * Lollipop diagram:
 * A fully unmethylated position is represented by a white pin head,
 * a fully methylated position by a black pin head;
 * grey tones represent partly methylated positions.
 * <p/>
 * Pearl necklace diagram:
 * Each CpG position is represented by a rectangle, which is divided into
 * sub-rectangles representing the proportions of unmethylated, methylated
 * and not present measurements at this position. The rectangles are
 * connected by lines labelled with the distance in bp.
 */
public class DiagramDrawer {
	/**
	 * Used as an exponent plus one when building the rounding factor, so the value 3 rounds pearl
	 * necklace sums to four decimal places.
	 */
	public static final int ROUND_TO_DIGITS_IN_PEARL_NECKLACE_DIAGRAM = 3;

	/**
	 * contains the output data to be added to the web page, or to be
	 * displayed/saved by the application
	 */
	String outputText;

    /**
     * The count of errors occurred during the methylation data conversion
     */
    int ErrorCount = 0;

    /**
     * The text of the first error occurred during the methylation data conversion.
     * If no error occurred, it is an empty string.
     */
    String FirstError = "";

    /**
     * RGB color value for "unmethylated" in pearl necklace diagram.
     */
    int[] unmethColRGB = new int[3];

    /**
     * RGB color value for "methylated" in pearl necklace diagram.
     */
    int[] methColRGB = new int[3];   // for "methylated"

    /**
     * RGB color value for "missing" in pearl necklace diagram.
     */
    int[] missingColRGB = new int[3];

    /**
     * RGB color value for "methylated" beads.
     */
    int mthR, mthG, mthB;

    /**
     * RGB color value for "unmethylated" beads.
     */
    int unmR, unmG, unmB;

    // Dimensions of the last generated pearl necklace diagram:
    int necklaceWidth;
    /**
     * Both necklace fields are written only when an SVG pearl necklace diagram is generated.
     */
    int necklaceHeight;

    // Dimensions of the last generated beads diagram:
    int beadsWidth;
    /**
     * Both beads fields are written only when an SVG beads diagram is generated.
     */
    int beadsHeight;

    /**
     * Initialize the color scheme
     *
     * @param fullMethBeadsColor color for "methylated" points of a methylated CpG
     * @param unmethBeadsColor   color for "unmethylated" points of a methylated CpG
     */
    public DiagramDrawer(int[] fullMethBeadsColor, int[] unmethBeadsColor) {
        // Both arrays need at least three entries, read as red, green and blue.
        mthR = fullMethBeadsColor[0];
        mthG = fullMethBeadsColor[1];
        mthB = fullMethBeadsColor[2];
        unmR = unmethBeadsColor[0];
        unmG = unmethBeadsColor[1];
        unmB = unmethBeadsColor[2];
    }

    /**
     * Initialize the color scheme
     */
    public DiagramDrawer() {
        // Default colors: white for "methylated" and black for "unmethylated".
        this(parseColor(Color.WHITE), parseColor(Color.BLACK));
    }

    /**
     * Code for the pearl necklace diagram generator.
     *
     * @param aggPattern  compressed methylation pattern
     * @param pngFileName PNG filename for the generated pearl necklace diagram ("-" = none)
     * @param svgFileName SVG filename for the generated pearl necklace diagram ("-" = none)
     * @param hasLegend   Show legend
     * @param breakAt     Maximum width of a line
     * @param scale       Scale factor
     * @param transparent Draw transparent diagram
     */
    public void generatePearlNecklaceDiagram(String[] aggPattern,
                                             String pngFileName,
                                             String svgFileName,
                                             boolean hasLegend,
                                             int breakAt,
                                             float scale,
                                             boolean transparent) {
        // Returns before parsing when no output is requested, leaving the stored necklace size
        // unchanged.
        if (pngFileName.equals("-") && svgFileName.equals("-"))
            return;

        // read in the pattern (compressed)
        ArrayList<Double> unmethylated = new ArrayList<Double>();
        ArrayList<Double> methylated = new ArrayList<Double>();
        ArrayList<Integer> notPresent = new ArrayList<Integer>();
        ArrayList<Integer> distance = new ArrayList<Integer>();

        int posNumber = 0; // number of positions to be displayed

        StringTokenizer[] pat = new StringTokenizer[aggPattern.length];

        // check and adjust the sequence lengths
        // (if different, the shortest length is taken for all sequences)
        pat[0] = new StringTokenizer(aggPattern[0]);
        // Passing "\t" to nextToken also switches this tokenizer's delimiters to tab only. Later
        // tokens and countTokens therefore split on tabs, and a name containing spaces is consumed
        // as a single token.
        pat[0].nextToken("\t"); // skip sequence name
        // Counts the tokens after the name, which alternate distance, value, distance, ...,
        // distance. runOn produces 2 * positions + 1 tokens, and the trailing distance is the one
        // read by distance.get(posNumber) after the drawing loops.
        int maxLength = pat[0].countTokens();

        for (int i = 1; i < aggPattern.length; i++) {
            pat[i] = new StringTokenizer(aggPattern[i]);
            pat[i].nextToken("\t"); // skip sequence name
            
            // Each row is compared with the shortest length found so far, so the message can
            // appear once per differing row.
            if (pat[i].countTokens() != maxLength) {
            	System.out.println("Different sequence lengths in input data. The program will truncate all sequences to the length of the shortest sequence in the dataset. To prevent this please fill up all shorter sequences with '-' characters");
            }

            // store length of shortest sequence
            if (pat[i].countTokens() < maxLength)
                maxLength = pat[i].countTokens();
        }

        // traverses sequence and aggregates the methylation data in this CpG "frame"
        int dis = 0; // holds the distances in compressed format
        boolean isDist = false;

        for (int pos = 0; pos < maxLength; pos++) {
            // isDist becomes true for the first token, so tokens 0, 2, 4, ... are distances and 1,
            // 3, 5, ... are methylation values. posNumber counts only the value tokens.
            isDist = !isDist;
            if (!isDist) posNumber++;   // count real position numbers (= when not distance)
            double unm = 0, met = 0;
            int not = 0;

            for (int i = 0; i < aggPattern.length; i++) {
                double val = Double.parseDouble(pat[i].nextToken());

                // note that this distinction isn't strict enough,
                // but suffices because we can expect that the input file has
                // correct format.
                if (isDist)
                    dis = (int) val;
                else {
                    // 'Missing' and 'not applicable' count as one row each in the not-present
                    // share.
                    if (val == 2 || val == 3)  // 'missing' or 'not applicable'
                        not++;
                    else {
                        if (val < 0 || val > 1)
                            throw new IllegalArgumentException("A value in the agg meth should be between 0 and 1, or 2 or 3 for 'not'. But I found a value of " + val);

                        // Each row adds val to met and 1 - val to unm, so unm + met + not always
                        // equals the number of rows. Example with rows 1, 0.3 and 2: met = 1.3,
                        // unm = 0.7, not = 1, total 3.
                        met += val;
                        unm += 1 - val;
                    }

                }
            }

            if (isDist)
                distance.add(new Integer(dis));
            else {
                // round to fixed digits after decimal point
                int M = 1; //  M will be 10 ^ (ROUND_TO_DIGITS_IN_PEARL_NECKLACE_DIAGRAM + 1)
                for (int p = 0; p <= ROUND_TO_DIGITS_IN_PEARL_NECKLACE_DIAGRAM; p++)
                    M *= 10;
                // M is 10^(ROUND_TO_DIGITS_IN_PEARL_NECKLACE_DIAGRAM + 1) = 10^4, so the sums are
                // rounded to four decimals. For example 0.1 + 0.2 = 0.30000000000000004 is stored
                // as 0.3, which keeps the printed labels short.
                if (Math.abs(M * unm - Math.round(M * unm)) < 1)
                    unm = Math.round(unm * M) / (double) M;
                if (Math.abs(M * met - Math.round(M * met)) < 1)
                    met = Math.round(met * M) / (double) M;

                unmethylated.add(new Double(unm));
                methylated.add(new Double(met));
                notPresent.add(new Integer(not));
            }
        }


        if (!pngFileName.equals("-")) {
            System.out.println("Drawing 'pearl necklace diagram'...");
            int headerLength = 75; // containing "Methylation / CpG Position / Unmethylated / Methylated"
            int blockSize = 110;  // height of one diagram line (block), in pixels
            int blockDist = 30;   // distance between two diagram lines (blocks), in pixels (for that blank below lowest row)
            int legendSize = 40;  // size of legend
            if (!hasLegend) legendSize = 0;

            int w_box = 15; // width of a methylation rectangle
            int h_box = 30; // height of a methylation rectangle
            int w_line = 20; // width of the line connecting "unmethylated" and "methylated" boxes

            // number of diagram lines (blocks) needed
            int blockCount = (int) Math.ceil((double) posNumber / ((breakAt - 10 - headerLength) / (w_box + w_line))); //number of diagram lines (blocks)

            // set the size of the image
            int width = (int) (scale * (headerLength + posNumber * w_box + (posNumber + 1) * w_line + 10));

            if (width > scale * breakAt) width = (int) (scale * breakAt);
            if (legendSize > 0) width = Math.max(width, legendWidth(scale));
            // blockCount * 110 + 4 - 30, plus the legend. Example with 2 blocks and a legend: 220
            // + 4 - 30 + 40 = 234 before scaling.
            int height = (int) (scale * (blockCount * blockSize + 4 - blockDist + legendSize));
            // Only a message is printed here. BufferedImage rejects a non-positive width or height
            // with IllegalArgumentException on the next line.
            if (height <= 0 || width <= 0)
                System.out.println("Maximum width limit is too restrictive. Please increase the limit.");

            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gr = bufferedImage.createGraphics();

            gr.setPaint(Color.WHITE);
            // Without the fill, the ARGB image stays fully transparent behind the drawing.
            if (!transparent)
                gr.fillRect(0, 0, width, height);
            gr.setColor(Color.BLACK);
            // The stroke width is truncated to whole pixels, so scale 1.5 gives 1.
            gr.setStroke(new BasicStroke((int) (scale * 1.0f)));

            for (int b = 0; b < blockCount; b++) { // write headers
                gr.setFont(new Font("Arial", Font.PLAIN, (int) (scale * 9f)));
                gr.drawString("Methylation", (int) (scale * 1), (int) (scale * (b * blockSize + 10)));
                gr.drawString("CpG Position", (int) (scale * 1), (int) (scale * (b * blockSize + h_box + 17)));
                gr.drawString("Unmethylated", (int) (scale * 1), (int) (scale * (b * blockSize + h_box + 30)));
                gr.drawString("Methylated", (int) (scale * 1), (int) (scale * (b * blockSize + h_box + 40)));
                gr.drawString("Not present", (int) (scale * 1), (int) (scale * (b * blockSize + h_box + 50)));
            }

            if (legendSize > 0) { // draw legend
                gr.drawRect((int) (scale * 3), (int) (scale * (blockCount * blockSize - 5)), (int) (scale * 262), (int) (scale * 15));
                gr.drawString("Legend: ", (int) (scale * 5), (int) (scale * (blockCount * blockSize + 5)));
                gr.drawString("unmethylated", (int) (scale * 65), (int) (scale * (blockCount * blockSize + 5)));
                gr.drawString("methylated", (int) (scale * 145), (int) (scale * (blockCount * blockSize + 5)));
                gr.drawString("not present", (int) (scale * 215), (int) (scale * (blockCount * blockSize + 5)));
                gr.setColor(new Color(unmethColRGB[0], unmethColRGB[1], unmethColRGB[2]));
                gr.fillRect((int) (scale * 55), (int) (scale * (blockCount * blockSize + 0)), (int) (scale * 5), (int) (scale * 5));
                gr.setColor(new Color(methColRGB[0], methColRGB[1], methColRGB[2]));
                gr.fillRect((int) (scale * 135), (int) (scale * (blockCount * blockSize + 0)), (int) (scale * 5), (int) (scale * 5));
                gr.setColor(new Color(missingColRGB[0], missingColRGB[1], missingColRGB[2]));
                gr.fillRect((int) (scale * 205), (int) (scale * (blockCount * blockSize + 0)), (int) (scale * 5), (int) (scale * 5));
            
                gr.setColor(Color.BLACK);
                gr.drawRect((int) (scale * 55), (int) (scale * (blockCount * blockSize + 0)), (int) (scale * 5), (int) (scale * 5));
                gr.drawRect((int) (scale * 135), (int) (scale * (blockCount * blockSize + 0)), (int) (scale * 5), (int) (scale * 5));
                gr.drawRect((int) (scale * 205), (int) (scale * (blockCount * blockSize + 0)), (int) (scale * 5), (int) (scale * 5));
            }

            int block = 0;
            int x = headerLength + 5;
            int y = block * blockSize + 2;

            for (int i = 0; i < posNumber; i++) {
                int x_end = x + w_box + w_line;
                // Wrapping is decided in unscaled coordinates. With breakAt 400, bars start at x =
                // 80, 115, ..., 360, which is nine bars per line; the bar at 395 would end at 430
                // and moves to the next block.
                if (x_end + 5 > breakAt) // limit the width of one diagram line
                {
                    block++;
                    x = headerLength + 5;
                    x_end = x + w_box + w_line;
                    // Later blocks start 2 px lower than the first (y = 2). The SVG branch uses
                    // the same offsets.
                    y = block * blockSize + 4;
                }

                double unm = unmethylated.get(i).doubleValue();
                double met = methylated.get(i).doubleValue();
                int not = notPresent.get(i).intValue();

                // relative proportion of unmethylated and methylated
                double r_unm = unm / (unm + met + not),
                        r_met = met / (unm + met + not),
                        r_not = not / (unm + met + not);
                gr.drawLine((int) Math.round(scale * (x + 0.5)), (int) Math.round(scale * (y + h_box / 2)), (int) Math.round(scale * (x + w_line)), (int) Math.round(scale * (y + h_box / 2)));

                gr.setColor(new Color(unmethColRGB[0], unmethColRGB[1], unmethColRGB[2]));
                // The boxes are stacked top to bottom as unmethylated, methylated, not present;
                // each starts where the previous one ends.
                gr.fillRect((int) Math.round(scale * (x + w_line)), (int) Math.round(scale * y), (int) Math.round(scale * w_box), (int) Math.round(scale * (r_unm * h_box)));

                gr.setColor(new Color(methColRGB[0], methColRGB[1], methColRGB[2]));
                gr.fillRect((int) Math.round(scale * (x + w_line)), (int) Math.round(scale * (y + r_unm * h_box)), (int) Math.round(scale * w_box), (int) Math.round(scale * (r_met * h_box)));

                gr.setColor(new Color(missingColRGB[0], missingColRGB[1], missingColRGB[2]));
                gr.fillRect((int) Math.round(scale * (x + w_line)), (int) Math.round(scale * (y + (r_unm + r_met) * h_box)), (int) Math.round(scale * w_box), (int) Math.round(scale * (r_not * h_box)));

                gr.setColor(Color.BLACK);
                // A thinner stroke is used for the frame only; the stroke after the frame is back to
                // normal for the connecting lines.
                gr.setStroke(new BasicStroke((int) (scale * 0.5)));

                // write a frame around the whole bar representing a CpG position:
                gr.drawRect((int) Math.round(scale * (x + w_line)), (int) Math.round(scale * (y)), (int) Math.round(scale * w_box), (int) Math.round(scale * (h_box)));
                gr.setStroke(new BasicStroke((int) (scale * 1.0f)));

                // write a distance header at the top:
                gr.setFont(new Font("Arial", Font.PLAIN, (int) (scale * 5f)));
                String s1 = distance.get(i).toString() + " bp";
                // Shifts the label 1.2 px left per character beyond three to roughly centre it.
                // Example: "12 bp" (5 chars) moves 2.4 px.
                gr.drawString(s1, (int) Math.round(scale * (x + 2 + 3.5 - 1.2 * (s1.length() - 3))), (int) Math.round(scale * (y + h_box / 2 - 2)));

                // write a CpG position header below:
                double c_width = 5;
                s1 = new Integer(i + 1).toString();
                gr.setFont(new Font("Arial", Font.PLAIN, (int) (scale * 9f)));
                // The text is right-aligned by estimating 5 px per character. The vertical
                // position uses block rather than y, so the values line up with the header rows of
                // their block.
                gr.drawString(s1, (int) (scale * (x + w_line + 12 - (s1.length()) * c_width)), (int) (scale * (block * blockSize + h_box + 17)));

                // write value for "unmethylated":
                s1 = unmethylated.get(i).toString();
                // The extra 0.23 of a character width allows for the narrow decimal point in
                // values such as 0.3.
                gr.drawString(s1, (int) (scale * (x + w_line + 12.0f - (s1.length() - 0.23f) * c_width)), (int) (scale * (block * blockSize + h_box + 30)));

                // write value for "methylated":
                s1 = methylated.get(i).toString();
                gr.drawString(s1, (int) (scale * (x + w_line + 12.0f - (s1.length() - 0.23f) * c_width)), (int) (scale * (block * blockSize + h_box + 40)));

                // write value for "not present":
                s1 = notPresent.get(i).toString();
                gr.drawString(s1, (int) (scale * (x + w_line + 12.0f - (s1.length()) * c_width)), (int) (scale * (block * blockSize + h_box + 50)));

                x = x_end;
            }

            // draw final distance line
            gr.drawLine((int) (scale * x), (int) (scale * (y + h_box / 2)), (int) (scale * (x + w_line)), (int) (scale * (y + h_box / 2)));
            // write a distance header at the top of the last CpG position:
            gr.setFont(new Font("Arial", Font.PLAIN, (int) (scale * 5f)));
            // Needs posNumber + 1 entries in distance, i.e. the trailing distance token after the
            // last value. With an even token count this index is past the end of the list.
            String s1 = distance.get(posNumber).toString() + " bp";
            gr.drawString(s1, (int) Math.round(scale * (x + 2 + 3.5 - 1.2 * (s1.length() - 3))), (int) Math.round(scale * (y + h_box / 2 - 2)));

            // Save image
            try {
                File file = new File(pngFileName);
                ImageIO.write(bufferedImage, "png", file);
            } catch (IOException ex) {
                // Write failures are only printed; the method returns normally.
                ex.printStackTrace(System.err);
            }
        }


        if (!svgFileName.equals("-")) {
            System.out.println("Drawing 'pearl necklace diagram'...");

            String
                    unmethCol = unmethColRGB[0] + ", " + unmethColRGB[1] + ", " + unmethColRGB[2] + "",
                    methCol = methColRGB[0] + ", " + methColRGB[1] + ", " + methColRGB[2] + "",
                    missingCol = missingColRGB[0] + ", " + missingColRGB[1] + ", " + missingColRGB[2] + "";

             // XML header:
            String xml = "<?xml version='1.0' encoding='ISO-8859-1' standalone='no'?>\r\n" +
                    "<!DOCTYPE svg PUBLIC '-//W3C//DTD SVG 20010904//EN' 'http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd'>\r\n";

            // These layout constants duplicate those of the PNG branch; both must match for the
            // PNG and SVG outputs to share one layout.
            int headerLength = 75; // containing "Methylation / CpG Position / Unmethylated / Methylated"
            int blockSize = 110;  // height of one diagram line (block), in pixels
            int blockDist = 30;   // distance between two diagram lines (blocks), in pixels (for that blank below lowest row)
            int legendSize = 40;  // size of legend
            if (!hasLegend) legendSize = 0;

            int w_box = 15; // width of a methylation rectangle
            int h_box = 30; // height of a methylation rectangle
            int w_line = 20; // width of the line connecting "unmethylated" and "methylated" boxes

            // number of diagram lines (blocks) needed
            int blockCount = (int) Math.ceil((double) posNumber / ((breakAt - 10 - headerLength) / (w_box + w_line))); //number of diagram lines (blocks)

            // set the size of the image
            necklaceWidth = (int) (scale * (headerLength + posNumber * w_box + (posNumber + 1) * w_line + 10));
            if (necklaceWidth > scale * breakAt) necklaceWidth = (int) (scale * breakAt);
            if (legendSize > 0) necklaceWidth = Math.max(necklaceWidth, legendWidth(scale));

            necklaceHeight = (int) (scale * (blockCount * blockSize + 4 - blockDist + legendSize));
            if (necklaceHeight <= 0 || necklaceWidth <= 0)
                System.out.println("Maximum width limit is too restrictive. Please increase the limit.");

            xml += "<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink' xml:space='preserve' width='" + necklaceWidth + "' height='" + necklaceHeight + "' viewBox='0 0 " + necklaceWidth + " " + necklaceHeight + "' zoomAndPan='disable'>\r\n";

            // The background rectangle sits outside the group below, so it is not affected by the
            // group's 80% fill-opacity.
            if (!transparent)
                xml += "  <rect stroke='none' fill='white' fill-opacity='100%' x='0' y='0' width='" + (necklaceWidth) + "' height='" + (necklaceHeight) + "'/>\r\n";

            // add global text settings:
            xml += "  <g id='diagram' fill='black' stroke-opacity='100%' fill-opacity='80%' text-anchor='start' font-family='Arial' font-size='" + (int) (scale * 9f) + "'>\r\n";

             //Write headers at the left side
            for (int b = 0; b < blockCount; b++) {
                xml += "    <text x='" + (int) (scale) + "' y='" + (int) (scale * (b * blockSize + 10)) + "'>Methylation</text>\r\n";
                xml += "    <text x='" + (int) (scale) + "' y='" + (int) (scale * (b * blockSize + h_box + 17)) + "'>CpG Position</text>\r\n";
                xml += "    <text x='" + (int) (scale) + "' y='" + (int) (scale * (b * blockSize + h_box + 30)) + "'>Unmethylated</text>\r\n";
                xml += "    <text x='" + (int) (scale) + "' y='" + (int) (scale * (b * blockSize + h_box + 40)) + "'>Methylated</text>\r\n";
                xml += "    <text x='" + (int) (scale) + "' y='" + (int) (scale * (b * blockSize + h_box + 50)) + "'>Not present</text>\r\n";
            }

            // create legend
            if (legendSize > 0) { // draw legend
                xml += "    <rect fill='none' stroke='black' x='" + (int) (scale * 3) + "' y='" + (int) (scale * (blockCount * blockSize - 5)) + "' width='" + (int) (scale * 262) + "' height='" + (int) (scale * 15) + "'/>\r\n";
                xml += "    <text x='" + (int) (scale * 5) + "' y='" + (int) (scale * (blockCount * blockSize + 5)) + "'>Legend</text>\r\n";
                xml += "    <text x='" + (int) (scale * 65) + "' y='" + (int) (scale * (blockCount * blockSize + 5)) + "'>unmethylated</text>\r\n";
                xml += "    <text x='" + (int) (scale * 145) + "' y='" + (int) (scale * (blockCount * blockSize + 5)) + "'>methylated</text>\r\n";
                xml += "    <text x='" + (int) (scale * 215) + "' y='" + (int) (scale * (blockCount * blockSize + 5)) + "'>not present</text>\r\n";
                xml += "    <rect fill='rgb(" + unmethCol + ")' x='" + ((int) (scale * 55)) + "' y='" + ((int) (scale * (blockCount * blockSize + 0))) + "' width='" + ((int) (scale * 5)) + "' height='" + ((int) (scale * 5)) + "'/>\r\n";
                xml += "    <rect fill='rgb(" + methCol + ")' x='" + ((int) (scale * 135)) + "' y='" + ((int) (scale * (blockCount * blockSize + 0))) + "' width='" + ((int) (scale * 5)) + "' height='" + ((int) (scale * 5)) + "'/>\r\n";
                xml += "    <rect fill='rgb(" + missingCol + ")' x='" + ((int) (scale * 205)) + "' y='" + ((int) (scale * (blockCount * blockSize + 0))) + "' width='" + ((int) (scale * 5)) + "' height='" + ((int) (scale * 5)) + "'/>\r\n";
            }

            //Paint all positions
            int block = 0;
            int x = headerLength + 5;
            int y = block * blockSize + 2;
            for (int i = 0; i < posNumber; i++) {
                int x_end = x + w_box + w_line;
                if (x_end + 5 > breakAt) // limit the width of one diagram line
                {
                    block++;
                    x = headerLength + 5;
                    x_end = x + w_box + w_line;
                    y = block * blockSize + 4;
                }

                // relative proportion of unmethylated and methylated
                double unm = unmethylated.get(i).doubleValue();
                double met = methylated.get(i).doubleValue();
                int not = notPresent.get(i).intValue();
                double r_unm = unm / (unm + met + not),
                        r_met = met / (unm + met + not),
                        r_not = not / (unm + met + not);

                // draw connecting line between rectangles (from the left/right side)
                xml += "    <line stroke='rgb(0,0,0)' x1='" + (Math.round(scale * (x + 0.5))) + "' y1='" + (Math.round(scale * (y + h_box / 2))) + "' x2='" + (Math.round(scale * (x + w_line))) + "' y2='" + (Math.round(scale * (y + h_box / 2))) + "'/>\r\n";

                // filled "unmethylated" rectangle:
                xml += "    <rect fill='rgb(" + unmethCol + ")' x='" + (Math.round(scale * (x + w_line))) + "' y='" + (Math.round(scale * (y))) + "' width='" + (Math.round(scale * (w_box))) + "' height='" + (Math.round(scale * r_unm * h_box)) + "'/>\r\n";

                // filled "methylated" rectangle:
                xml += "    <rect fill='rgb(" + methCol + ")' x='" + (Math.round(scale * (x + w_line))) + "' y='" + Math.round((scale * (y + r_unm * h_box))) + "' width='" + (Math.round(scale * (w_box))) + "' height='" + (Math.round(scale * r_met * h_box)) + "'/>\r\n";

                // filled "missing" rectangle:
                xml += "    <rect fill='rgb(" + missingCol + ")' x='" + (Math.round(scale * (x + w_line))) + "' y='" + (Math.round(scale * (y + (r_unm + r_met) * h_box))) + "' width='" + (Math.round(scale * (w_box))) + "' height='" + (Math.round(scale * r_not * h_box)) + "'/>\r\n";

                // write a frame around the whole bar representing a CpG position:
                xml += "    <rect fill='none' stroke='black' x='" + (Math.round(scale * (x + w_line))) + "' " + "y='" + (Math.round(scale * (y))) + "' width='" + (Math.round(scale * (w_box))) + "' height='" + (Math.round(scale * (h_box))) + "'/>\r\n";

                // write a distance header at the top:
                String s1 = distance.get(i).toString() + " bp";
                // The font size is written as a float, e.g. 10.0 at scale 2. No length-based shift
                // is applied, unlike the PNG label.
                xml += "    <text text-anchor='start' font-size='" + (5f * scale) + "' x='" + (Math.round(scale * (x + 2 + 3.5))) + "' y='" + (Math.round(scale * (y - 2 + h_box / 2))) + "'>" + s1 + "</text>\r\n";

                // write a CpG position header below:
                s1 = new Integer(i + 1).toString();
                // text-anchor end aligns the text's right edge at x + w_line + 12, replacing the
                // PNG's character-width estimate.
                xml += "    <text text-anchor='end' x='" + ((int) (scale * (x + w_line + 12))) + "' y='" + ((int) (scale * (block * blockSize + h_box + 17))) + "'>" + s1 + "</text>\r\n";

                // write value for "unmethylated":
                s1 = unmethylated.get(i).toString();
                xml += "    <text text-anchor='end' x='" + ((int) (scale * (x + w_line + 12))) + "' y='" + ((int) (scale * (block * blockSize + h_box + 30))) + "'>" + s1 + "</text>\r\n";

                // write value for "methylated":
                s1 = methylated.get(i).toString();
                xml += "    <text text-anchor='end' x='" + ((int) (scale * (x + w_line + 12))) + "' y='" + ((int) (scale * (block * blockSize + h_box + 40))) + "'>" + s1 + "</text>\r\n";

                // write value for "not present":
                s1 = notPresent.get(i).toString();
                xml += "    <text text-anchor='end' x='" + ((int) (scale * (x + w_line + 12))) + "' y='" + ((int) (scale * (block * blockSize + h_box + 50))) + "'>" + s1 + "</text>\r\n";

                x = x_end;
            }

            // draw final distance line
            xml += "    <line stroke='black' x1='" + ((int) (scale * x)) + "' y1='" + ((int) (scale * (y + h_box / 2))) + "' x2='" + ((int) (scale * (x + w_line))) + "' y2='" + ((int) (scale * (y + h_box / 2))) + "'/>\r\n";

             // write a distance header at the top of the last CpG position:
            String s1 = distance.get(posNumber).toString() + " bp";
            xml += "    <text text-anchor='start' font-size='" + (5f * scale) + "' x='" + (Math.round(scale * (x + 2 + 3.5))) + "' y='" + (Math.round(scale * (y + h_box / 2 - 2))) + "'>" + s1 + "</text>\r\n";

             // XML footer:
            xml += "  </g>\r\n";
            xml += "</svg>\r\n";

            //Write SVG
            try {
                // A FileNotFoundException from opening the file is an IOException and is caught
                // below. println adds one line separator after the document.
                PrintStream out = new PrintStream(new FileOutputStream(svgFileName));
                out.println(xml);
                out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Code for the Lollipop diagram generator.
     *
     * @param MethylationPattern beads diagram data
     * @param pngFileName        PNG filename for the generated lollipop diagram ("-" = none)
     * @param svgFileName        SVG filename for the generated lollipop diagram ("-" = none)
     * @param sort               whether entries are sorted by methylation or not
     * @param proportion         0 for applying relative distances, otherwise a constant distance of <proportion> bp between CpG positions is used
     * @param breakAt            Maximum width of a line
     * @param scale              Scale factor
     * @param transparent        Draw transparent diagram
     */
    public void generateLollipopDiagram(String[] MethylationPattern,
                                        String pngFileName,
                                        String svgFileName,
                                        boolean sort,
                                        int proportion,
                                        int breakAt,
                                        float scale,
                                        boolean transparent) {
        generateBeadsDiagram(true, MethylationPattern, pngFileName, svgFileName, sort, proportion, breakAt, scale, transparent);
    }


    /**
     * Code for the Beads diagram generator.
     *
     * @param MethylationPattern beads diagram data
     * @param pngFileName        PNG filename for the generated beads diagram ("-" = none)
     * @param svgFileName        SVG filename for the generated beads diagram ("-" = none)
     * @param sort               whether entries are sorted by methylation or not
     * @param proportion         0 for applying relative distances, otherwise a constant distance of <proportion> bp between CpG positions is used
     * @param breakAt            Maximum width of a line
     * @param scale              Scale factor
     * @param transparent        Draw transparent diagram
     */
    public void generateBeadsOnAStringDiagram(String[] MethylationPattern,
                                              String pngFileName,
                                              String svgFileName,
                                              boolean sort,
                                              int proportion,
                                              int breakAt,
                                              float scale,
                                              boolean transparent) {
        generateBeadsDiagram(false, MethylationPattern, pngFileName, svgFileName, sort, proportion, breakAt, scale, transparent);
    }


    /**
     * Code for both beads diagram (with strings) or lollipop diagram (with sticks) generator (depending on boolean sticks)
     *
     * @param sticks             true for a lollipop diagram, false for beads on a string
     * @param MethylationPattern beads diagram data
     * @param pngFileName        PNG filename for the generated diagram ("-" = none)
     * @param svgFileName        SVG filename for the generated diagram ("-" = none)
     * @param sort               whether entries are sorted by methylation or not
     * @param proportion         0 for applying relative distances, otherwise a constant distance of <proportion> bp between CpG positions is used
     * @param breakAt            Maximum width of a line
     * @param scale              Scale factor
     * @param transparent        Draw transparent diagram
     */
    public void generateBeadsDiagram(boolean sticks,
                                     String[] MethylationPattern,
                                     String pngFileName,
                                     String svgFileName,
                                     boolean sort,
                                     int proportion,
                                     int breakAt,
                                     float scale,
                                     boolean transparent) {
        // Returns before scanning or sorting, so the caller's array keeps its order.
        if (pngFileName.equals("-") && svgFileName.equals("-"))
            return;

        // find maximum sequence length, header length and methylation count:
        int maxSeqLength = -1, maxHeaderLength = -1, maxMethCount = -1;

        // scan through all lines for the maximum width of the image:
        for (int i = 0; i < MethylationPattern.length; i++) {
            int first = 0;
            double first_meth = 0;
            int seqLength = 0;

            // Splits only on tabs, so the header token may contain spaces.
            StringTokenizer stFirst = new StringTokenizer(MethylationPattern[i], "\t");

            String header = stFirst.nextToken();
            if (header.length() > maxHeaderLength) maxHeaderLength = header.length();

            boolean nextIsMethylation = false;
            while (stFirst.hasMoreTokens()) {
                String token = stFirst.nextToken();
                if (nextIsMethylation) {
                    first++;
                    // The sort key adds the methylation values; the codes 2 (not present) and 3
                    // (not applicable) add nothing. A row with values 0, 1 and 2 sums to 1.
                    if (!token.equals("2") && !token.equals("3")) first_meth += Double.parseDouble(token);
                } else {
                    // With a fixed proportion every distance token, including the trailing one,
                    // counts as proportion positions. seqLength is then proportion times the
                    // number of distance tokens.
                    if (proportion != 0)
                        //			since token is ignored, otherwise parseInt may throw an exception
                        seqLength += proportion;
                    else
                        seqLength += Integer.parseInt(token);
                }

                nextIsMethylation = !nextIsMethylation;
            }

            if (seqLength > maxSeqLength) maxSeqLength = seqLength;
            if (first > maxMethCount) maxMethCount = first;

            // sort lines by methylation
            for (int j = i + 1; j < MethylationPattern.length; j++) {
                int second = 0;
                double second_meth = 0;
                seqLength = 0;

                StringTokenizer stSecond = new StringTokenizer(MethylationPattern[j], "\t");
                header = stSecond.nextToken();
                if (header.length() > maxHeaderLength) maxHeaderLength = header.length();

                nextIsMethylation = false;
                while (stSecond.hasMoreTokens()) {
                    String token = stSecond.nextToken();
                    if (nextIsMethylation) {
                        second++;
                        if (!token.equals("2") && !token.equals("3")) second_meth += Double.parseDouble(token);
                    } else {
                        if (proportion != 0)
                            //			since token is ignored, otherwise parseInt may throw an exception
                            seqLength += proportion;
                        else
                            seqLength += Integer.parseInt(token);
                    }

                    nextIsMethylation = !nextIsMethylation;
                }

                if (seqLength > maxSeqLength) maxSeqLength = seqLength;
                if (second > maxMethCount) maxMethCount = second;

                if (sort) {
                    if (second_meth < first_meth) {
                        // Rows are swapped in the caller's array itself. runOn passes the same
                        // array on to the pearl necklace diagram, whose per-column sums do not
                        // depend on row order.
                        String exchange = MethylationPattern[i];
                        MethylationPattern[i] = MethylationPattern[j];
                        MethylationPattern[j] = exchange;
                        first_meth = second_meth;
                    }
                }
            }
        }


        if (!pngFileName.equals("-")) {
            // number of diagram lines (blocks)
            int blockCount = (3 * maxSeqLength + 6 * maxMethCount + 10) / (breakAt - 10 - 7 * maxHeaderLength) + 1;

            // set the size of the image
            int width = (int) (scale * (7 * maxHeaderLength + 3.7 * maxSeqLength + 6 * maxMethCount + 5));
            if (width > scale * breakAt) width = (int) (scale * breakAt);

            // 12 px per row in every block, 9 px between blocks and 4 px margin. Example: 5 rows
            // in 2 blocks give 120 + 9 + 4 = 133 before scaling.
            int height = (int) (scale * (blockCount * MethylationPattern.length * 12 + (blockCount - 1) * 9 + 4));

            if (height <= 0 || width <= 0)
                System.out.println("Maximum width limit is too restrictive. Please increase the limit.");

            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gr = bufferedImage.createGraphics();


            gr.setPaint(Color.WHITE);
            if (!transparent)
                gr.fillRect(0, 0, width, height);
            gr.setColor(Color.BLACK);
            gr.setStroke(new BasicStroke((int) (scale * 1.0f)));

            StringTokenizer[] st = new StringTokenizer[MethylationPattern.length];

            //Write headers
            for (int b = 0; b < blockCount; b++) {
                for (int i = 0; i < MethylationPattern.length; i++) {
                    // The tokenizers are created here. The last block pass leaves each st[i] just
                    // after the header, where the drawing loop below continues reading. At least
                    // one block is required, otherwise st[i] stays null.
                    st[i] = new StringTokenizer(MethylationPattern[i], "\t");
                    String header = st[i].nextToken();

                    gr.setFont(new Font("Arial", Font.PLAIN, (int) (scale * 9f)));
                    gr.drawString(header, (int) (scale * 1), (int) (scale * (b * MethylationPattern.length * 12 + b * 9 + (i + 1) * 12 - 1)));
                }
            }

            System.out.println("Drawing 'beads/lollipop diagram'...");
            //Start painting positions
            int breakPos = (breakAt - 10 - 6 * maxHeaderLength) / 3;

            for (int i = 0; i < MethylationPattern.length; i++) {
                // block starts at -1, so the first segment or bead that needs a line always takes
                // the wrapping branch and moves to block 0.
                int block = -1;
                int x_pos = 0;
                boolean IsFirst = true;
                boolean nextIsMethylation = false;
                // Offsets the string vertically. For beads, y - 2 * 1.75 = y - 3.5 is the centre
                // of the oval drawn from y - 6.5 with height 6, so the string runs through the
                // beads. For lollipops (0) the line lies at y, below the sticks.
                double lineY = (sticks) ? 0 : 1.75;

                // draw pearl 'string'
                gr.setStroke(new BasicStroke(scale * 0.5f));
                while (st[i].hasMoreTokens()) {
                    String token = st[i].nextToken();

                    if (nextIsMethylation) {
                        // calculate coordinates for methylation state

                        int x, y;
                        // A bead stays in the current block while its position fits before the
                        // block's end at (block + 1) * breakPos; otherwise it starts the next
                        // block at the left margin. Example with header length 10: x = 55 + 3 *
                        // (x_pos % breakPos).
                        if (!IsFirst && x_pos + 1 <= (block + 1) * breakPos) {
                            x = 5 + maxHeaderLength * 5 + 3 * (x_pos % breakPos);
                            y = block * MethylationPattern.length * 12 + block * 9 + (i + 1) * 12 - 1;
                        } else {
                            block++;
                            x = 5 + maxHeaderLength * 5;
                            y = block * MethylationPattern.length * 12 + block * 9 + (i + 1) * 12 - 1;
                        }

                        double methGrade = Double.parseDouble(token);
                        // Values outside 0..1, such as 2 and 3, get no bead; only the string or
                        // stick lines are drawn for them.
                        boolean normalMethGrade = (methGrade >= 0 && methGrade <= 1);

                        // draw stick
                        if (sticks) gr.drawLine((int) (scale * x), (int) (scale * (y - 2 * lineY)), (int) (scale * (x + 6)), (int) (scale * (y - 2 * lineY)));
                        // Matches the token text exactly, so only the literal "2" (not present)
                        // draws a bare stick. In lollipop mode every value in 0..1 gets a stick as
                        // well.
                        if (token.equals("2") || (sticks && normalMethGrade)) gr.drawLine((int) (scale * (x + 3)), (int) (scale * (y) - 0.5), (int) (scale * (x + 3)), (int) (scale * (y - 2.25)));

                        if (normalMethGrade) { // draw methylation state (all grades that should not be ignored)
                            // Grey level 255 * (1 - grade): 0 gives white (255), 1 gives black
                            // (0), and 0.3 gives 178.
                            gr.setColor(new Color((int) (255 * (1 - methGrade)), (int) (255 * (1 - methGrade)), (int) (255 * (1 - methGrade))));
                            gr.fillOval((int) (scale * (x - 0)), (int) (scale * (y - 8.25 + lineY)), (int) (scale * 6), (int) (scale * 6));
                            gr.setColor(Color.BLACK);
                            gr.drawOval((int) (scale * (x - 0)), (int) (scale * (y - 8.25 + lineY)), (int) (scale * 6), (int) (scale * 6));
                        }

                        x_pos++;
                    } else {
                        // tokens representing number of positions until new methylation bead follows
                        int segLength;
                        if (IsFirst) {
                            if (proportion != 0)
                                //			since token is ignored, otherwise parseInt may throw an exception
                                segLength = proportion;
                            else
                                segLength = Integer.parseInt(token);
                            IsFirst = false;
                        } else {
                            if (proportion != 0)
                                //			since token is ignored, otherwise parseInt may throw an exception
                                segLength = proportion;
                            else
                                segLength = Integer.parseInt(token) + 1;
                        }

                        // String bead chain is started
                        int x = 5 + maxHeaderLength * 5 + 3 * (x_pos % breakPos);
                        int y = block * MethylationPattern.length * 12 + block * 9 + (i + 1) * 12 - 1;
                        int x_remainder = 0, x_length;

                        // A segment that would pass the end of the current line is split. Example
                        // with breakPos 110, x_pos 100 and segLength 15: x_remainder = 115 % 110 =
                        // 5 and x_length = 10; ten positions are drawn here and five at the start
                        // of the next block.
                        if (!IsFirst && x_pos + segLength <= (block + 1) * breakPos) {
                            x_length = segLength;
                        } else {
                            x_remainder = (x_pos + segLength) % breakPos;
                            x_length = segLength - x_remainder;
                            block++;
                        }

                        // Starts at x + 3, the bead centre, and ends at x + 3 * x_length, so the
                        // string joins the previous bead to the next position.
                        gr.drawLine((int) (scale * (x + 3)), (int) (scale * (y - 2 * lineY)), (int) (scale * (x + 3 * x_length)), (int) (scale * (y - 2 * lineY)));
                        if (x_remainder > 0) {
                            x = 5 + maxHeaderLength * 5;
                            y = block * MethylationPattern.length * 12 + block * 9 + (i + 1) * 12 - 1;
                            gr.drawLine((int) (scale * x), (int) (scale * (y - 2 * lineY)), (int) (scale * (x + 3 * x_remainder)), (int) (scale * (y - 2 * lineY)));
                        }

                        // x_pos counts positions, not pixels; each position is 3 px wide before
                        // scaling.
                        x_pos += segLength;
                    }

                    nextIsMethylation = !nextIsMethylation;
                }
            }

            // Save image
            try {
                File file = new File(pngFileName);
                ImageIO.write(bufferedImage, "png", file);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (!svgFileName.equals("-")) {
            System.out.println("Drawing 'beads/lollipop diagram'...");

            String xml = "";

            // number of diagram lines (blocks)
            int blockCount = (3 * maxSeqLength + 6 * maxMethCount + 10) / (breakAt - 10 - 7 * maxHeaderLength) + 1;

            // set the size of the image
            beadsWidth = (int) (scale * (7 * maxHeaderLength + 3.7 * maxSeqLength + 6 * maxMethCount + 5));
            // Only the SVG branch updates beadsWidth and beadsHeight, the values returned by
            // getBeadsWidth and getBeadsHeight.
            if (beadsWidth > scale * breakAt)
                beadsWidth = (int) (scale * breakAt);

            beadsHeight = (int) (scale * (blockCount * MethylationPattern.length * 12 + (blockCount - 1) * 9 + 4));
            if (beadsHeight <= 0 || beadsWidth <= 0)
                System.out.println("Maximum width limit is too restrictive. Please increase the limit.");


            xml += "<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink' xml:space='preserve' width='" + beadsWidth + "' height='" + beadsHeight + "' viewBox='0 0 " + beadsWidth + " " + beadsHeight + "' zoomAndPan='disable'>\r\n";

            // add global text settings:
            xml += "  <g id='diagram' fill='black' stroke-opacity='100%' fill-opacity='80%' text-anchor='start' font-family='Arial' font-size='" + (int) (scale * 9f) + "'>\r\n";

            StringTokenizer[] st = new StringTokenizer[MethylationPattern.length];

            if (!transparent)
                xml += "  <rect stroke='none' fill='white' fill-opacity='100%' x='0' y='0' width='" + (beadsWidth) + "' height='" + (beadsHeight) + "'/>\r\n";

            //Write headers
            for (int b = 0; b < blockCount; b++) {
                for (int i = 0; i < MethylationPattern.length; i++) {
                    st[i] = new StringTokenizer(MethylationPattern[i], "\t");
                    String header = st[i].nextToken();
                    // Headers come from the input file and are escaped before being placed inside
                    // the text element.
                    xml += "    <text x='" + (scale) + "' y='" + (scale * (b * MethylationPattern.length * 12 + b * 9 + (i + 1) * 12 - 1)) + "'>" + escapeXml(header) + "</text>\r\n";

                }
            }

            //Start painting positions
            int breakPos = (breakAt - 10 - 6 * maxHeaderLength) / 3;

            for (int i = 0; i < MethylationPattern.length; i++) {
                int block = -1;
                int x_pos = 0;
                boolean IsFirst = true;
                boolean nextIsMethylation = false;
                double lineY = (sticks) ? 0 : 1.75;

                while (st[i].hasMoreTokens()) {
                    String token = st[i].nextToken();

                    if (nextIsMethylation) {
                        // calculate coordinates for methylation state

                        int x, y;
                        if (!IsFirst && x_pos + 1 <= (block + 1) * breakPos) {
                            x = 5 + maxHeaderLength * 5 + 3 * (x_pos % breakPos);
                            y = block * MethylationPattern.length * 12 + block * 9 + (i + 1) * 12 - 1;
                        } else {
                            block++;
                            x = 5 + maxHeaderLength * 5;
                            y = block * MethylationPattern.length * 12 + block * 9 + (i + 1) * 12 - 1;
                        }

                        double methGrade = Double.parseDouble(token);
                        boolean normalMethGrade = (methGrade >= 0 && methGrade <= 1);

                        // draw stick
                        if (sticks) xml += "    <line stroke='black' x1='" + ((int) (scale * x + 0)) + "' y1='" + ((int) (scale * (y - 2 * lineY))) + "' x2='" + ((int) (scale * (x + 6))) + "' y2='" + ((int) (scale * (y - 2 * lineY))) + "'/>\r\n";
                        if (token.equals("2") || (sticks && normalMethGrade)) xml += "    <line stroke='black' x1='" + ((int) (scale * (x + 3))) + "' y1='" + ((int) (scale * (y) - 0.5)) + "' x2='" + ((int) (scale * (x + 3))) + "' y2='" + ((int) (scale * (y - 2.25))) + "'/>\r\n";

                        if (normalMethGrade) { // draw methylation state (all grades that should not be ignored)
                            String gradeCol = (int) (255 * (1 - methGrade)) + ", " + (int) (255 * (1 - methGrade)) + ", " + (int) (255 * (1 - methGrade));
                            // Centre at the oval's top-left corner plus 3 with radius 3, the same
                            // 6 px circle as the PNG bead.
                            xml += "    <circle stroke='black' fill='rgb(" + gradeCol + ")' cx='" + ((int) (scale * (x - 0 + 3))) + "' cy='" + ((int) (scale * (y - 8.25 + lineY + 3))) + "' r='" + ((int) (scale * 3)) + "'/>\r\n";
                        }

                        x_pos++;
                    } else {
                        // tokens representing number of positions until new methylation bead follows
                        int segLength;
                        if (IsFirst) {
                            if (proportion != 0)
                                //			since token is ignored, otherwise parseInt may throw an exception
                                segLength = proportion;
                            else
                                segLength = Integer.parseInt(token);

                            IsFirst = false;
                        } else {
                            if (proportion != 0)
                                //			since token is ignored, otherwise parseInt may throw an exception
                                segLength = proportion;
                            else
                                segLength = Integer.parseInt(token) + 1;
                        }

                        // String bead chain is started
                        int x = 5 + maxHeaderLength * 5 + 3 * (x_pos % breakPos);
                        int y = block * MethylationPattern.length * 12 + block * 9 + (i + 1) * 12 - 1;
                        int x_remainder = 0, x_length;

                        if (!IsFirst && x_pos + segLength <= (block + 1) * breakPos) {
                            x_length = segLength;
                        } else {
                            x_remainder = (x_pos + segLength) % breakPos;
                            x_length = segLength - x_remainder;
                            block++;
                        }

                        xml += "    <line stroke='black' x1='" + ((int) (scale * (x + 3))) + "' y1='" + ((int) (scale * (y - 2 * lineY))) + "' x2='" + ((int) (scale * (x + 3 * x_length))) + "' y2='" + ((int) (scale * (y - 2 * lineY))) + "'/>\r\n";
                        if (x_remainder > 0) {
                            x = 5 + maxHeaderLength * 5;
                            y = block * MethylationPattern.length * 12 + block * 9 + (i + 1) * 12 - 1;

                            xml += "    <line stroke='black' x1='" + ((int) (scale * x)) + "' y1='" + ((int) (scale * (y - 2 * lineY))) + "' x2='" + ((int) (scale * (x + 3 * x_remainder))) + "' y2='" + ((int) (scale * (y - 2 * lineY))) + "'/>\r\n";
                        }

                        x_pos += segLength;
                    }

                    nextIsMethylation = !nextIsMethylation;
                }
            }

            // XML footer:
            xml += "  </g>\r\n";
            xml += "</svg>\r\n";

            //Write SVG
            try {
                PrintStream out = new PrintStream(new FileOutputStream(svgFileName));
                out.println(xml);
                out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }


    /**
     * Converts a color string in HTML format (e.g. "00cc66") into an RGB array
     * of integers (with 0xcc=204 as element at index 1). If the input string is
     * malformed, the fallback color is used instead.
     *
     * @param htmlColor     html color string, for example "cc0000"
     * @param fallbackColor html color string which is used as default in case of problems
     * @return RGB array of integers
     */
    public int[] parseColor(String htmlColor, String fallbackColor) {
        try {
            // Any exception falls back to the default: null, fewer than six characters, or non-hex
            // digits. The fallback itself is not guarded.
            return parseColor(htmlColor);
        } catch (Exception ex) {
            return parseColor(fallbackColor);
        }
    }

    /**
     * Converts a color string in HTML format (e.g. "00cc66") into an RGB array
     * of integers (with 0xcc=204 as element at index 1)
     *
     * @param htmlColor html color string, for example "cc0000"
     * @return RGB array of integers
     */
    public static int[] parseColor(String htmlColor) {
        final int[] rgb = new int[3];

        // split the string into 3 components of 0x00 to 0xFF ( = 0...255)
        rgb[0] = Integer.parseInt(htmlColor.substring(0, 2), 16);
        rgb[1] = Integer.parseInt(htmlColor.substring(2, 4), 16);
        rgb[2] = Integer.parseInt(htmlColor.substring(4, 6), 16);

        return rgb;
    }

    /**
     * Converts a java.awt.Color into an RGB array of integers
     *
     * @param col color in java.awt.Color format
     * @return RGB array of integers
     */
    public static int[] parseColor(Color col) {
        return new int[]{col.getRed(), col.getGreen(), col.getBlue()};
    }

    /**
     * Escapes characters with a special meaning in XML/HTML text and attributes.
     */
    private static String escapeXml(String s) {
        if (s == null)
            return null;
        // '&' is replaced first so that the entities added by the later replacements are not
        // escaped again. A null input returns null.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&#39;")
                .replace("\"", "&quot;");
    }

    /**
     * @return width of the last generated beads diagram
     */
    public int getBeadsWidth() {
        return beadsWidth;
    }

    /**
     * @return height of the last generated beads diagram
     */
    public int getBeadsHeight() {
        return beadsHeight;
    }

    /**
     * @return width the pearl necklace legend needs: its box (x 3, width 262) or its last label
     * ("not present" at x 215, as wide as the font draws it), whichever ends later, and a margin of 3
     */
    private static int legendWidth(float scale) {
        double label = new Font("Arial", Font.PLAIN, (int) (scale * 9f)).getStringBounds("not present", new FontRenderContext(null, false, false)).getWidth();
        return (int) Math.ceil(Math.max(scale * 265, scale * 215 + label) + scale * 3);
    }

    /**
     * @return width of the last generated pearl necklace diagram
     */
    public int getNecklaceWidth() {
        return necklaceWidth;
    }

    /**
     * @return height of the last generated pearl necklace diagram
     */
    public int getNecklaceHeight() {
        return necklaceHeight;
    }

    /**
     * Generates a web page to view or download the diagrams and meth data.
     *
     * @param htmlFileName name of the generated HTML file
     * @param outputTXTfn  name of the generated TXT file
     * @param beadsSVGfn   name of the generated Beads Diagram SVG file
     * @param beadsPNGfn   name of the generated Beads Diagram PNG file
     * @param pnSVGfn      name of the generated Pearl Necklace Diagram SVG file
     * @param pnPNGfn      name of the generated Pearl Necklace Diagram PNG file
     */
    public void generateHTMLfile(String htmlFileName, String outputTXTfn, String beadsSVGfn, String beadsPNGfn,
                                 String pnSVGfn, String pnPNGfn) {
        System.out.println("Creating HTML file to view or download the diagrams (\"" + htmlFileName + "\") ...");
        String html =
                "<html>\r\n" +
                        "  <head>\r\n" +
                        "    <title>Methylation Diagrams</title>\r\n" +
                        "  </head>\r\n" +
                        "  <body bgcolor='c0c0c0' background='md_bg.jpg' text='black'>\r\n" +
                        "    <h1>Methylation Diagrams created by BiQ-Analyzer</h1>\r\n" +
                        "\r\n" +
                        "    <h3>Beads-on-a-string or lollipop diagram</h3>\r\n" +
                        "    \r\n" +
                        "    <!-- NEU: -->" +
                        "<img src='" + escapeXml(beadsPNGfn) + "' type='image/svg+xml' pluginspage='http://www.adobe.com/svg/viewer/install/'/>\r\n" +
                        "      \r\n" +
                        "    <br/>Actions:\r\n" +
                        "    <a href='" + escapeXml(beadsSVGfn) + "'>Save SVG version</a>\r\n" +
                        "      or <a href='" + escapeXml(beadsPNGfn) + "'>Save PNG version</a>\r\n" +
                        "      \r\n" +
                        "    <h3>Pearl necklace diagram</h3>\r\n" +
                        "      \r\n" +
                        "    <!-- NEU: -->" +
                        "<img src='" + escapeXml(pnPNGfn) + "' type='image/svg+xml' pluginspage='http://www.adobe.com/svg/viewer/install/'/>\r\n" +
                        "\t\r\n" +
                        "    <br/>Actions:\r\n" +
                        "    <a href='" + escapeXml(pnSVGfn) + "'>Save SVG version</a>\r\n" +
                        "      or <a href='" + escapeXml(pnPNGfn) + "'>Save PNG version</a>\r\n" +
                        "\r\n" +
                        "    <h3>Text output file (both compressed and uncompressed view)</h3>\r\n" +
                        "<pre>\n" + escapeXml(outputText) + "\n" +
                        "</pre>" +
                        "    <br/>Actions:\r\n" +
                        "    <a href='" + escapeXml(outputTXTfn) + "'>Save Text version</a>\r\n" +
                        "\r\n" +
                        "\r\n" +
                        "    <hr/>\r\n" +
                        "\r\n" +
                        "      <a href='https://www.diagram-tools.example/resources/biq-analyzer'>BiQ-Analyzer Homepage</a>\r\n" +
                        "\r\n" +
                        "  </body>\r\n" +
                        "</html>\r\n";


        try {
            PrintStream out = new PrintStream(new FileOutputStream(htmlFileName));
            out.println(html);
            out.close();
        } catch (IOException x) {
            x.printStackTrace();
        }
    }

    /**
     * Set colors for pearl necklace diagram.
     *
     * @param unmeth  Color for 'unmethylated', in HTML format ("FF0000" for red)
     * @param meth    Color for 'methylated'
     * @param missing Color for 'missing' values (sitewise)
     */
    public void setNecklaceColors(String unmeth, String meth, String missing) {
        unmethColRGB = parseColor(unmeth, "0000FF");   // blue
        methColRGB = parseColor(meth, "FFFF00");      // yellow
        missingColRGB = parseColor(missing, "808080");  // grey
    }

    /**
     * Set colors for pearl necklace diagram.
     *
     * @param unmeth  Color for 'unmethylated'
     * @param meth    Color for 'methylated'
     * @param missing Color for 'missing' values (sitewise)
     */
    public void setNecklaceColors(int[] unmeth, int[] meth, int[] missing) {
        // The caller's arrays are stored directly, so later changes to them show up in the next
        // diagram. Each array needs at least three entries.
        unmethColRGB = unmeth;
        methColRGB = meth;
        missingColRGB = missing;
    }

    /**
     * Set default colors for pearl necklace diagram.
     */
    public void setNecklaceColors() {
        setNecklaceColors("", "", "");
    }


    /**
     * Main driver method; converts the given methylation data file and draws the diagrams
     *
     * @param InFilename           filename of the input methylation data file
     * @param Format               format: "uncompressed" or "compressed"
     * @param OutFilename          filename for converted methylation data file (text output)
     * @param HTMLoutFilename      filename for an HTML file ("-" = none)
     * @param LollipopPNGFile      filename for the generated lollipop diagram (PNG format)
     * @param LollipopSVGFile      filename for the generated lollipop diagram (SVG format)
     * @param PearlNecklacePNGFile filename for the generated pearl necklace diagram (PNG format)
     * @param PearlNecklaceSVGFile filename for the generated pearl necklace diagram (SVG format)
     * @param sticks               whether to use sticks (lollies) in diagram or not
     * @param sort                 whether lines are sorted by methylation or not
     * @param proportion           0 for applying relative distances, otherwise a constant
     *                             distance of <proportion> bp between CpG positions is used
     * @param breakAt              Maximum width of a line
     * @param scale                Scale factor
     * @param transparent          Draw transparent diagram
     * @param hasLegend            Show legend
     * @param unmeth               Color for 'unmethylated' in the pearl necklace diagram
     * @param meth                 Color for 'methylated' in the pearl necklace diagram
     * @param missing              Color for 'missing' values in the pearl necklace diagram
     */
    public void runOn(String InFilename,
                      String Format,
                      String OutFilename,
                      String HTMLoutFilename,
                      String LollipopPNGFile,
                      String LollipopSVGFile,
                      String PearlNecklacePNGFile,
                      String PearlNecklaceSVGFile,
                      boolean sticks,
                      boolean sort,
                      int proportion,
                      int breakAt,
                      float scale,
                      boolean transparent,
                      boolean hasLegend,
                      String unmeth,
                      String meth,
                      String missing) {
        System.out.println("Running...");

        setNecklaceColors(unmeth, meth, missing);

        ArrayList<String> RawSeqNames = new ArrayList<String>();
        ArrayList<String> RawMethData = new ArrayList<String>();
        int MaxSeqNameLength = -1;

        System.out.println("Reading methylation data file...");
        try {
            FileReader in = new FileReader(InFilename);
            BufferedReader br = new BufferedReader(in);
            int lineNo = 0;
            while (br.ready()) {
                String line = br.readLine();
                if (line != null && !(line.trim().equals(""))) {
                    // Counts only non-blank lines, so the line numbers in messages skip blank
                    // lines.
                    lineNo++;
                    // Header lines starting with "Sequence_Identifier", '>' or '#' are skipped.
                    // charAt(0) exists because blank lines were filtered out above.
                    if ((line.indexOf("Sequence_Identifier") == 0) || (line.charAt(0) == '>') || (line.charAt(0) == '#'))
                        continue;
                    if (line.indexOf("\t") < 0) {
                        System.out.println("Input file format error: Unexpected number of columns in line " + String.valueOf(lineNo) + ".");
                        continue;
                    }

                    // The name is everything before the first tab; the data is the rest, trimmed
                    // at both ends.
                    String s = line.substring(0, line.indexOf("\t")).trim();

                    // find maximum seq name length
                    if (s.length() > MaxSeqNameLength)
                        MaxSeqNameLength = s.length();

                    RawSeqNames.add(s);
                    RawMethData.add(line.substring(line.indexOf("\t")).trim());
                }
            }
            in.close();
        } catch (IOException exception) {
            throw new IllegalArgumentException("Cannot read the methylation data file " + InFilename, exception);
        }

        String[] SeqNames = new String[RawSeqNames.size()];
        String[] FullMethData = new String[RawSeqNames.size()];
        String[] AggMethData = new String[RawSeqNames.size()];


        for (int i = 0; i < RawSeqNames.size(); i++) {
            String s = RawSeqNames.get(i).toString();
            // Pads the names with spaces so that all rows in the text output start their data in
            // the same column.
            for (int j = s.length(); j < MaxSeqNameLength; j++) // fill up size so that all seq descs are equally long
                s += " ";
            SeqNames[i] = s;
        }

        System.out.println("Parsing/converting file...");
        // Any other Format leaves FullMethData and AggMethData null, and those null entries are
        // written into the output text as the word null.
        if (Format.equals("uncompressed")) {
            int MaxLength = -1;
            for (int i = 0; i < RawSeqNames.size(); i++) {
                AggMethData[i] = "";

                String s = RawMethData.get(i).toString();
                FullMethData[i] = s;

                if (s.length() > MaxLength)
                    MaxLength = s.length();

            }

            // compress methylation pattern
            int SpaceCount = 0;
            for (int i = 0; i < MaxLength; i++) {
                boolean IsMethPos = false;
                // A column is a position if any row has a character other than '-' or ' ' there.
                // A row shorter than MaxLength is not applicable ('-') past its end.
                for (int j = 0; j < RawSeqNames.size(); j++)
                    if (i < FullMethData[j].length() && (FullMethData[j].charAt(i) != '-') && (FullMethData[j].charAt(i) != ' '))
                        IsMethPos = true;

                if (IsMethPos) {
                    for (int j = 0; j < RawSeqNames.size(); j++) {
                        AggMethData[j] += String.valueOf(SpaceCount) + "\t";
                        char value = i < FullMethData[j].length() ? FullMethData[j].charAt(i) : '-';

                        if (value == '0')
                            AggMethData[j] += "0\t";     // unmethylated
                        else if (value == 'I')
                            AggMethData[j] += "1\t";   // fully methylated
                        else if (value == '.')
                            AggMethData[j] += "2\t";     // not present
                        else if (value == '-')
                            AggMethData[j] += "3\t";     // not applicable
                        else if (value == '1')
                            AggMethData[j] += ".1\t";
                        else if (value == '2')
                            AggMethData[j] += ".2\t";
                        else if (value == '3')
                            AggMethData[j] += ".3\t";
                        else if (value == '4')
                            AggMethData[j] += ".4\t";
                        else if (value == '5')
                            AggMethData[j] += ".5\t";
                        else if (value == '6')
                            AggMethData[j] += ".6\t";
                        else if (value == '7')
                            AggMethData[j] += ".7\t";
                        else if (value == '8')
                            AggMethData[j] += ".8\t";
                        else if (value == '9')
                            AggMethData[j] += ".9\t";
                        else {
                            // Unknown characters are stored as 3 ('not applicable') and counted in
                            // ErrorCount.
                            AggMethData[j] += "3\t";   // not applicable

                            // count errors that occur in the different lines
                            ErrorCount++;
                            if (FirstError.equals("")) {
                                FirstError = ">>> Unexpected character in line " + String.valueOf(j + 1) + ", column " + String.valueOf(i + 1) + ": " + value + "." + "\r\n" +
                                        "The program will try to continue by ignoring all error, which could lead to " + "\r\n" +
                                        "erroneous diagrams. Please check the results very carefully. <<<";
                                System.out.println(FirstError);
                            }
                        }
                    }
                    // Set to -1 so that the single G column after a CpG brings it back to 0.
                    // Example: "I-0" becomes 0,1,0,0,-1, ending in -1 when the last column is a
                    // position.
                    SpaceCount = -1;    // begin new distance value (considering the +1 below)
                } else SpaceCount++;
            }

            for (int j = 0; j < RawSeqNames.size(); j++)
                AggMethData[j] += String.valueOf(SpaceCount);
        } else if (Format.equals("compressed")) {
            for (int i = 0; i < RawSeqNames.size(); i++) {
                String s = RawMethData.get(i).toString();
                // The compressed row is rebuilt for the diagrams with the aliases as the numbers
                // they stand for and unexpected values as 3 ('not applicable').
                AggMethData[i] = "";

                StringTokenizer st = new StringTokenizer(s, "\t");

                s = "";
                boolean NextIsLength = true;

                while (st.hasMoreTokens()) {
                    String value = st.nextToken();
                    String aggValue = value;
                    if (NextIsLength)    // Length rule resolved here
                    {
                        // A non-integer distance makes Integer.valueOf throw
                        // NumberFormatException, which is not caught in this method.
                        for (int j = 0; j < Integer.valueOf(value).intValue(); j++)
                            s += "-";
                        NextIsLength = false;
                    } else {
                        boolean unerwarteterWert = false;
                        // Methylation rule
                        if (value.equals("0"))
                            s += "0"; // unmethylated
                        else if (value.equals("1") || value.equals("I")) {
                            s += "I"; // methylated
                            aggValue = "1";
                        } else if (value.equals("2") || value.equals("x") || value.equals("X") ||
                                value.equals(".")) {
                            s += ".";
                            aggValue = "2";
                        }
                        else if (value.equals("3"))
                            s += "-"; // not applicable
                        else if (value.startsWith(".") || value.startsWith("0.")) {
                            try {
                                // Rounds to tenths. 0.34 gives the digit 3, and 0.97 gives 10,
                                // which is written as fully methylated "I".
                                long cur = Math.round(Double.parseDouble(value) * 10.0);
                                if (cur == 10)
                                    s += "I";
                                else
                                    s += cur;
                            } catch (NumberFormatException ex) {
                                unerwarteterWert = true;
                            }

                        } else    // unexpected value format
                            unerwarteterWert = true;

                        if (unerwarteterWert) {
                            s += "?";
                            aggValue = "3";

                            // count errors that occur in the different lines
                            ErrorCount++;
                            if (FirstError.equals("")) {
                                FirstError = ">>> Unexpected value in line " + String.valueOf(i + 1) + ": " + value + "." + "\r\n" +
                                        "The program will try to continue by ignoring all error, which could lead to " + "\r\n" +
                                        "erroneous diagrams. Please check the results very carefully. <<<";
                                System.out.println(FirstError);
                            }
                        }

                        // Distance rule
                        s += "-";

                        NextIsLength = true;
                    }
                    AggMethData[i] += (AggMethData[i].equals("") ? "" : "\t") + aggValue;
                }

                FullMethData[i] = s;
            }
        }

        System.out.println("In total, " + String.valueOf(ErrorCount) + " format error(s) occurred.");
        System.out.println();

        // Save converted file
        outputText =
                ">1: Analyzed DNA methylation file, compressed format (the G of a CpG is _not_ counted as distance between dinucleotides)\r\n";
        for (int i = 0; i < SeqNames.length; i++) {
            outputText += SeqNames[i] + "\t" + AggMethData[i] + "\r\n";
        }
        outputText += "\r\n\r\n\r\n>2: Analyzed DNA methylation file, uncompressed format (the G of a CpG _is_ represented by a '-')\r\n";

        for (int i = 0; i < SeqNames.length; i++) {
            // The uncompressed view follows three blank lines after the compressed view.
            outputText += SeqNames[i] + "\t" + FullMethData[i] + "\r\n";
        }
        if (!OutFilename.equals("-")) {
            System.out.println("Writing converted file...");
            try {
                BufferedWriter bf = new BufferedWriter(new FileWriter(OutFilename));
                bf.write(outputText);
                bf.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Generate edited string (body only) for diagram drawings:
        String temp[] = new String[SeqNames.length];
        for (int i = 0; i < SeqNames.length; i++)
            temp[i] = SeqNames[i] + "\t" + AggMethData[i];

        // The beads diagram may reorder temp in place before the pearl necklace diagram reads it.
        generateBeadsDiagram(sticks, temp, LollipopPNGFile, LollipopSVGFile, sort, proportion, breakAt, scale, transparent);
        generatePearlNecklaceDiagram(temp, PearlNecklacePNGFile, PearlNecklaceSVGFile, hasLegend, breakAt, scale, transparent);
        if (!HTMLoutFilename.equals("-"))
            generateHTMLfile(HTMLoutFilename, OutFilename, LollipopSVGFile, LollipopPNGFile, PearlNecklaceSVGFile, PearlNecklacePNGFile);
    }

    /**
     * Main entry point for methylation diagram drawing. Converts the input data
     * and draws the diagrams as requested by the arguments.
     * <p/>
     * For a usage help on command line, call program without arguments.
     */
    public static void main(String[] args) {
        int AL = 18;
        String[] argv;
        // A single argument names a file holding all arguments. readLine drops line ends, so the
        // last token of one line joins the first token of the next unless whitespace separates
        // them.
        if (args.length == 1) {
            String argsStr = "";
            try {
                FileReader in = new FileReader(args[0]);
                BufferedReader br = new BufferedReader(in);
                while (br.ready())
                    argsStr += br.readLine();
                in.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            // Arguments are split on whitespace, so a filename given this way cannot contain
            // spaces.
            StringTokenizer st = new StringTokenizer(argsStr);
            argv = new String[st.countTokens()];

            int i = 0;
            while (st.hasMoreTokens()) {
                argv[i++] = st.nextToken();
            }
        } else
            argv = args;

        if (argv.length != AL) {
            System.out.println("Usage:");
            System.out.println("    java -jar CalleRex.jar <args>");
            System.out.println();
            System.out.println("The arguments (<args>) are given in this order:");
            System.out.println("    Methylation data filename (input)");
            System.out.println("    Format of input: 'compressed' or 'uncompressed'");
            System.out.println("    Filename for converted methylation data (output) ");
            System.out.println("    Filename for created HTML file (output) ");
            System.out.println("    Filename for beads diagram (PNG output)");
            System.out.println("    Filename for beads diagram (SVG output)");
            System.out.println("    Filename for pearl necklace diagram (PNG output)");
            System.out.println("    Filename for pearl necklace diagram (SVG output)");
            System.out.println("    Sticks in beads diagram (lollis, otherwise on a string)");
            System.out.println("    Sorting in beads diagram: 'true' or 'false'");
            System.out.println("    Distances in beads diagram: an integer value ( 0 = proportional )");
            System.out.println("    Line break position: an integer value");
            System.out.println("    Diagram resolution: a float value");
            System.out.println("    Transparent background: 'true' or 'false'");
            System.out.println("    Show legend in pearl necklace diagram: 'true' or 'false'");
            System.out.println("    Color of unmethylated CpGs: hexadecimal color format, e.g. 'FFFF00'");
            System.out.println("    Color of methylated CpGs: hexadecimal color format, e.g. '0000FF'");
            System.out.println("    Color of missing values: hexadecimal color format, e.g. '808080'");
            System.out.println();
            System.out.println("Alternatively, a single argument can be given, which will be interpreted as the name of a file");
            System.out.println("containing all arguments in the correct order");
            System.out.println();
            System.out.println("All parameters (" + AL + ") are mandatory. However, filenames can be replaced by a ");
            System.out.println("minus ('-'), in which case the corresponding diagrams are omitted / not generated.");
        } else {
            DiagramDrawer bruegel = new DiagramDrawer(parseColor("ffffff"), parseColor("000000"));

            System.out.println("Diagram creation started");

            // Any exception from runOn, including a bad number in argv, is reported as a failure
            // instead of the completion message.
            try {
                bruegel.runOn(argv[0],
                        argv[1],
                        argv[2],
                        argv[3],
                        argv[4],
                        argv[5],
                        argv[6],
                        argv[7],
                        Boolean.valueOf(argv[8]).booleanValue(),
                        Boolean.valueOf(argv[9]).booleanValue(),
                        Integer.valueOf(argv[10]).intValue(),
                        Integer.valueOf(argv[11]).intValue(),
                        Double.valueOf(argv[12]).floatValue(),
                        Boolean.valueOf(argv[13]).booleanValue(),
                        Boolean.valueOf(argv[14]).booleanValue(),
                        argv[15],
                        argv[16],
                        argv[17]);
            } catch (Exception ex) {
                System.out.println();
                System.out.println("Diagram creation failed: " + ex);
                return;
            }
            System.out.println();
            System.out.println("Diagram creation successfully completed");
        }
    }


}
