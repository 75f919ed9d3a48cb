package svg;

import java.awt.Color;
import java.lang.reflect.Field;

/**
 * The colours of a heat map, given as "notMethylated-methylated-noData[-stroke]": each token a
 * colour name of java.awt.Color ("gray") or a hexadecimal colour ("#ff0000"). Values between
 * not methylated and methylated get a colour in between; without a stroke colour the cells get no
 * outline.
 */
public class SVGColorScheme {

	private Color notMethylated = Color.BLUE;
	private Color methylated = Color.RED;
	private Color noData = Color.WHITE;
	private Color stroke = null;

	/** The default scheme; the heat map scales the colours to its own data. */
	public SVGColorScheme(double[][] data) {
	}

	public SVGColorScheme(double[][] data, String scheme) {
		// Fewer than three tokens throw ArrayIndexOutOfBoundsException; a fourth token is the
		// stroke colour.
		String[] tokens = scheme.split("-");
		notMethylated = parse(tokens[0]);
		methylated = parse(tokens[1]);
		noData = parse(tokens[2]);
		if (tokens.length > 3) stroke = parse(tokens[3]);
	}

	private static Color parse(String token) {
		// A "#" token is read as hex; any other token must be the exact name of a public static
		// field of Color, for example "gray", and any lookup failure becomes
		// IllegalArgumentException.
		if (token.startsWith("#")) return Color.decode(token);
		try {
			Field f = Color.class.getField(token);
			return (Color) f.get(null);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unknown colour " + token);
		}
	}

	public Color getMethylatedColor() {
		return methylated;
	}

	public Color getNotMethylatedColor() {
		return notMethylated;
	}

	public Color getNoDataColor() {
		return noData;
	}

	/** The outline colour of the cells, or null for none. */
	public Color getStrokeColor() {
		return stroke;
	}

	/** The colour at the fraction f (0 not methylated, 1 methylated) of the scale. */
	public Color getColor(double f) {
		// The fraction is clamped to 0..1. From blue to red, f = 0.5 gives (128, 0, 128), since
		// 127.5 rounds up.
		f = Math.max(0, Math.min(1, f));
		return new Color((int) Math.round(notMethylated.getRed() + f * (methylated.getRed() - notMethylated.getRed())),
				(int) Math.round(notMethylated.getGreen() + f * (methylated.getGreen() - notMethylated.getGreen())),
				(int) Math.round(notMethylated.getBlue() + f * (methylated.getBlue() - notMethylated.getBlue())));
	}

	/** The colour as SVG writes it, "rgb(r,g,b)". */
	public static String rgb(Color c) {
		return "rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ")";
	}
}
