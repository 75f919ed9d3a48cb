/*
 * Holds the program-wide settings and their defaults, and carries the metadata that settings forms
 * need to build one row per setting by reflection. Each setting is a field with a getter and a
 * setter that carry identical GlobalSettingsFormAnnotation values, which lets the getter and
 * setter be matched as a pair. Settings of type "multiple" also carry MultipleSelectionAnnotation,
 * which lists the stored values and their display texts. As an XmlRootElement the object is bound
 * to XML through its getter and setter pairs, and colours pass through ColorAdapter as hex
 * strings. getHeatMapColors joins the four colours into the dash-separated scheme string that
 * SVGColorScheme's string constructor splits.
 */
package pipeline;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.awt.Color;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The program's settings. Each annotated getter and its setter (same name, category and type)
 * make one row of the settings dialogs; the categories "Start1" and "Start2" are asked when a
 * project is created, "Locked" is never shown.
 */
@XmlRootElement
public class GlobalSettings {

	/** Describes a setting for the settings forms. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface GlobalSettingsFormAnnotation {
		/**
		 * The label of the setting's row; the getter and setter of one setting carry the same
		 * value here.
		 */
		String name();
		/**
		 * Left empty when a setting has no help text, as for the colour settings and the context
		 * setting.
		 */
		String description() default "";
		/**
		 * Groups rows into dialogs; in this class the values are "Start1", "Start2", "Locked",
		 * "Heatmap", "Alignment", "Reads", "Filtering", "Output" and "Genome".
		 */
		String category();
		/** "String", "double", "int", "boolean", "multiple" or "color" */
		String type();
		/**
		 * In this class only the analysis type and the second treatment set this to true, matching
		 * their "Start1" and "Start2" categories.
		 */
		boolean start() default false;
	}

	/** The choices of a "multiple" setting: stored values and the texts shown for them. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface MultipleSelectionAnnotation {
		/**
		 * The values as they are stored, always written as strings even when the setting itself is
		 * an int, as with the sort order.
		 */
		String[] values();
		/**
		 * Parallel to values by index, so both arrays need the same length; descriptions[i] is the
		 * text shown for values[i].
		 */
		String[] descriptions();
		/**
		 * The type that a chosen string from values is converted to before the setter is called,
		 * for example int.class so that "-1" becomes the int -1 for setSortOrder.
		 */
		Class<?> valueType();
	}

	/** Writes a colour as "#rrggbb". */
	public static class ColorAdapter extends XmlAdapter<String, Color> {
		/**
		 * Color.decode also accepts decimal and octal forms and throws NumberFormatException for
		 * text it cannot parse, so a malformed colour in the stored XML fails unmarshalling.
		 */
		public Color unmarshal(String s) {
			return Color.decode(s);
		}

		public String marshal(Color c) {
			// getRGB packs alpha into the top byte, and the mask keeps only the red, green and
			// blue bytes; %06x pads to six lowercase hex digits. Color.BLUE gives 0xff0000ff,
			// masked to 0x0000ff, giving "#0000ff", and Color.GRAY gives "#808080".
			return String.format("#%06x", c.getRGB() & 0xffffff);
		}
	}

	/**
	 * These initialisers are the defaults. Unmarshalling creates the object through the implicit
	 * no-argument constructor, so an element missing from a stored settings file keeps its value
	 * from here.
	 */
	private String analysisType = "Bisulfite";
	private String type2 = "oxBS";
	/**
	 * Under the "Locked" category, so the dialogs never offer it and it stays "CG" unless a stored
	 * file sets it.
	 */
	private String contextString = "CG";
	private boolean relativeColors = false;
	private boolean stroke = true;
	private Color methylatedColor = Color.RED;
	private Color notMethylatedColor = Color.BLUE;
	private Color noDataColor = Color.WHITE;
	private Color strokeColor = Color.GRAY;
	private String matrixFile = "score.matrix";
	/**
	 * A negative number, because it is added per gap: three gaps lower an alignment score by 18 at
	 * this default.
	 */
	private int gapPenalty = -6;
	private int cpgBonus = 3;
	private int minBaseQuality = 20;
	private int minReadLength = 20;
	private int maxReadLength = 10000;
	private double minSequenceIdentity = 0.9;
	private double minConversionRate = 0.9;
	private double maxMissingSites = 0.1;
	private String sortReadsBy = Sorter.SEQUENCE_IDENTITY;
	/**
	 * -1 is the stored value that the sort order choice list labels "descending".
	 */
	private int sortOrder = -1;
	private String humanGenomeFile = "";
	private String mouseGenomeFile = "";

	/**
	 * The stored value "oxBS" stands for bisulfite plus any second treatment; which treatment is
	 * meant is held separately in type2.
	 */
	@GlobalSettingsFormAnnotation(name = "Analysis type", description = "Bisulfite sequencing alone, or together with a second treatment (oxBS, TAB, fCAB or CAB)", category = "Start1", type = "multiple", start = true)
	@MultipleSelectionAnnotation(values = {"Bisulfite", "oxBS"}, descriptions = {"Bisulfite", "Bisulfite and second treatment"}, valueType = String.class)
	public String getAnalysisType() {
		return analysisType;
	}

	/**
	 * Carries the same annotations as the getter, so both accessors match on name, category and
	 * type and form into one row.
	 */
	@GlobalSettingsFormAnnotation(name = "Analysis type", description = "Bisulfite sequencing alone, or together with a second treatment (oxBS, TAB, fCAB or CAB)", category = "Start1", type = "multiple", start = true)
	@MultipleSelectionAnnotation(values = {"Bisulfite", "oxBS"}, descriptions = {"Bisulfite", "Bisulfite and second treatment"}, valueType = String.class)
	public void setAnalysisType(String analysisType) {
		this.analysisType = analysisType;
	}

	/** The first treatment is always bisulfite. */
	public String getType1() {
		// No field or setter lies behind this value, and it carries no annotation, so it never
		// appears in a dialog and cannot be changed.
		return "Bisulfite";
	}

	/**
	 * The stored strings are the same as the shown texts, so whatever the user picks is stored
	 * verbatim in type2.
	 */
	@GlobalSettingsFormAnnotation(name = "Second treatment", description = "The treatment of the second read file of each read set", category = "Start2", type = "multiple", start = true)
	@MultipleSelectionAnnotation(values = {"oxBS", "TAB", "fCAB", "CAB"}, descriptions = {"oxBS", "TAB", "fCAB", "CAB"}, valueType = String.class)
	public String getType2() {
		return type2;
	}

	@GlobalSettingsFormAnnotation(name = "Second treatment", description = "The treatment of the second read file of each read set", category = "Start2", type = "multiple", start = true)
	@MultipleSelectionAnnotation(values = {"oxBS", "TAB", "fCAB", "CAB"}, descriptions = {"oxBS", "TAB", "fCAB", "CAB"}, valueType = String.class)
	public void setType2(String type2) {
		this.type2 = type2;
	}

	/**
	 * Type "String" here would give a text field, but the "Locked" category keeps the row out of
	 * every dialog.
	 */
	@GlobalSettingsFormAnnotation(name = "Methylation context", category = "Locked", type = "String")
	public String getContextString() {
		return contextString;
	}

	@GlobalSettingsFormAnnotation(name = "Methylation context", category = "Locked", type = "String")
	public void setContextString(String contextString) {
		this.contextString = contextString;
	}

	/**
	 * SVGHeatMap applies this only when the data holds at least two distinct values. For example,
	 * data from 0.2 to 0.6 maps 0.4 to the middle colour instead of a colour 40 percent of the way
	 * along the scale.
	 */
	@GlobalSettingsFormAnnotation(name = "Relative colors", description = "Spread the heatmap colours over the range of the data instead of 0 to 1", category = "Heatmap", type = "boolean")
	public boolean getRelativeColors() {
		return relativeColors;
	}

	@GlobalSettingsFormAnnotation(name = "Relative colors", description = "Spread the heatmap colours over the range of the data instead of 0 to 1", category = "Heatmap", type = "boolean")
	public void setRelativeColors(boolean relativeColors) {
		this.relativeColors = relativeColors;
	}

	/**
	 * getHeatMapColors always includes the stroke colour, whether or not this flag is set.
	 */
	@GlobalSettingsFormAnnotation(name = "Stroke", description = "Draw a line around each heatmap cell", category = "Heatmap", type = "boolean")
	public boolean getStroke() {
		return stroke;
	}

	@GlobalSettingsFormAnnotation(name = "Stroke", description = "Draw a line around each heatmap cell", category = "Heatmap", type = "boolean")
	public void setStroke(boolean stroke) {
		this.stroke = stroke;
	}

	/**
	 * The adapter sits on the getter only. JAXB takes a property's annotations from either
	 * accessor, so the setter still receives a decoded Color. The same holds for the other three
	 * colours.
	 */
	@GlobalSettingsFormAnnotation(name = "Color for methylated", category = "Heatmap", type = "color")
	@XmlJavaTypeAdapter(ColorAdapter.class)
	public Color getMethylatedColor() {
		return methylatedColor;
	}

	@GlobalSettingsFormAnnotation(name = "Color for methylated", category = "Heatmap", type = "color")
	public void setMethylatedColor(Color methylatedColor) {
		this.methylatedColor = methylatedColor;
	}

	@GlobalSettingsFormAnnotation(name = "Color for not methylated", category = "Heatmap", type = "color")
	@XmlJavaTypeAdapter(ColorAdapter.class)
	public Color getNotMethylatedColor() {
		return notMethylatedColor;
	}

	@GlobalSettingsFormAnnotation(name = "Color for not methylated", category = "Heatmap", type = "color")
	public void setNotMethylatedColor(Color notMethylatedColor) {
		this.notMethylatedColor = notMethylatedColor;
	}

	@GlobalSettingsFormAnnotation(name = "Color for no data", category = "Heatmap", type = "color")
	@XmlJavaTypeAdapter(ColorAdapter.class)
	public Color getNoDataColor() {
		return noDataColor;
	}

	@GlobalSettingsFormAnnotation(name = "Color for no data", category = "Heatmap", type = "color")
	public void setNoDataColor(Color noDataColor) {
		this.noDataColor = noDataColor;
	}

	@GlobalSettingsFormAnnotation(name = "Color for stroke", category = "Heatmap", type = "color")
	@XmlJavaTypeAdapter(ColorAdapter.class)
	public Color getStrokeColor() {
		return strokeColor;
	}

	@GlobalSettingsFormAnnotation(name = "Color for stroke", category = "Heatmap", type = "color")
	public void setStrokeColor(Color strokeColor) {
		this.strokeColor = strokeColor;
	}

	/**
	 * Only the file name is held here; the file is read when the matrix is loaded, not when the
	 * setting changes.
	 */
	@GlobalSettingsFormAnnotation(name = "Alignment matrix", description = "The substitution matrix file of the bisulfite aligner", category = "Alignment", type = "String")
	public String getMatrixFile() {
		return matrixFile;
	}

	@GlobalSettingsFormAnnotation(name = "Alignment matrix", description = "The substitution matrix file of the bisulfite aligner", category = "Alignment", type = "String")
	public void setMatrixFile(String matrixFile) {
		this.matrixFile = matrixFile;
	}

	/**
	 * Added once per gap, so with the default of -6, an alignment with two gaps loses 12 points.
	 */
	@GlobalSettingsFormAnnotation(name = "Gap penalty", description = "Score added for each gap in the alignment (negative)", category = "Alignment", type = "int")
	public int getGapPenalty() {
		return gapPenalty;
	}

	@GlobalSettingsFormAnnotation(name = "Gap penalty", description = "Score added for each gap in the alignment (negative)", category = "Alignment", type = "int")
	public void setGapPenalty(int gapPenalty) {
		this.gapPenalty = gapPenalty;
	}

	/**
	 * Works against the gap penalty: at the defaults of 3 and -6, two aligned CpG positions offset
	 * one gap.
	 */
	@GlobalSettingsFormAnnotation(name = "CpG bonus", description = "Score added for each correctly aligned CpG position", category = "Alignment", type = "int")
	public int getCpgBonus() {
		return cpgBonus;
	}

	@GlobalSettingsFormAnnotation(name = "CpG bonus", description = "Score added for each correctly aligned CpG position", category = "Alignment", type = "int")
	public void setCpgBonus(int cpgBonus) {
		this.cpgBonus = cpgBonus;
	}

	/**
	 * Compared against Phred scores, so the default of 20 corresponds to about a 1 percent error
	 * chance per base.
	 */
	@GlobalSettingsFormAnnotation(name = "Minimum base quality", description = "FASTQ reads with more than 5 percent of bases below this Phred quality are left out", category = "Reads", type = "int")
	public int getMinBaseQuality() {
		return minBaseQuality;
	}

	@GlobalSettingsFormAnnotation(name = "Minimum base quality", description = "FASTQ reads with more than 5 percent of bases below this Phred quality are left out", category = "Reads", type = "int")
	public void setMinBaseQuality(int minBaseQuality) {
		this.minBaseQuality = minBaseQuality;
	}

	/**
	 * Together with the maximum, this defines an inclusive window of read lengths, 20 to 10000
	 * bases by default; a minimum above the maximum would exclude every read.
	 */
	@GlobalSettingsFormAnnotation(name = "Minimum read length", description = "Shorter reads are not loaded", category = "Reads", type = "int")
	public int getMinReadLength() {
		return minReadLength;
	}

	@GlobalSettingsFormAnnotation(name = "Minimum read length", description = "Shorter reads are not loaded", category = "Reads", type = "int")
	public void setMinReadLength(int minReadLength) {
		this.minReadLength = minReadLength;
	}

	@GlobalSettingsFormAnnotation(name = "Maximum read length", description = "Longer reads are not loaded", category = "Reads", type = "int")
	public int getMaxReadLength() {
		return maxReadLength;
	}

	@GlobalSettingsFormAnnotation(name = "Maximum read length", description = "Longer reads are not loaded", category = "Reads", type = "int")
	public void setMaxReadLength(int maxReadLength) {
		this.maxReadLength = maxReadLength;
	}

	/**
	 * A fraction, not a percentage: the default of 0.9 means 90 percent identity.
	 */
	@GlobalSettingsFormAnnotation(name = "Minimum sequence identity", description = "Reads aligned with a lower sequence identity (0 to 1) are filtered out", category = "Filtering", type = "double")
	public double getMinSequenceIdentity() {
		return minSequenceIdentity;
	}

	@GlobalSettingsFormAnnotation(name = "Minimum sequence identity", description = "Reads aligned with a lower sequence identity (0 to 1) are filtered out", category = "Filtering", type = "double")
	public void setMinSequenceIdentity(double minSequenceIdentity) {
		this.minSequenceIdentity = minSequenceIdentity;
	}

	/**
	 * Also a fraction: with the default of 0.9, a read with 18 of 20 non-CpG cytosines converted
	 * (0.9) passes, and one with 17 of 20 (0.85) does not.
	 */
	@GlobalSettingsFormAnnotation(name = "Minimum conversion rate", description = "Reads with a lower bisulfite conversion rate of non-CpG cytosines (0 to 1) are filtered out", category = "Filtering", type = "double")
	public double getMinConversionRate() {
		return minConversionRate;
	}

	@GlobalSettingsFormAnnotation(name = "Minimum conversion rate", description = "Reads with a lower bisulfite conversion rate of non-CpG cytosines (0 to 1) are filtered out", category = "Filtering", type = "double")
	public void setMinConversionRate(double minConversionRate) {
		this.minConversionRate = minConversionRate;
	}

	/**
	 * For a read covering 20 sites, the default of 0.1 allows 2 missing sites; 3 missing gives
	 * 0.15 and the read is filtered.
	 */
	@GlobalSettingsFormAnnotation(name = "Maximum fraction of missing sites", description = "Reads missing a larger fraction of the methylation sites are filtered out", category = "Filtering", type = "double")
	public double getMaxMissingSites() {
		return maxMissingSites;
	}

	@GlobalSettingsFormAnnotation(name = "Maximum fraction of missing sites", description = "Reads missing a larger fraction of the methylation sites are filtered out", category = "Filtering", type = "double")
	public void setMaxMissingSites(double maxMissingSites) {
		this.maxMissingSites = maxMissingSites;
	}

	/**
	 * The stored values are getter method names, not the shown texts; for example "Read name"
	 * stores "getBisulfiteLabel".
	 */
	@GlobalSettingsFormAnnotation(name = "Sort reads by", description = "The order of the exported reads", category = "Output", type = "multiple")
	@MultipleSelectionAnnotation(values = {"getSequenceIdentity", "getAlignmentScore", "getMethLevel", "getBisulfiteLabel", "getMissingSites"}, descriptions = {"Sequence identity", "Alignment score", "Methylation level", "Read name", "Missing sites"}, valueType = String.class)
	public String getSortReadsBy() {
		return sortReadsBy;
	}

	@GlobalSettingsFormAnnotation(name = "Sort reads by", description = "The order of the exported reads", category = "Output", type = "multiple")
	@MultipleSelectionAnnotation(values = {"getSequenceIdentity", "getAlignmentScore", "getMethLevel", "getBisulfiteLabel", "getMissingSites"}, descriptions = {"Sequence identity", "Alignment score", "Methylation level", "Read name", "Missing sites"}, valueType = String.class)
	public void setSortReadsBy(String sortReadsBy) {
		this.sortReadsBy = sortReadsBy;
	}

	/**
	 * The choice strings "1" and "-1" become an int through valueType; 1 keeps the sort's natural
	 * order and -1 reverses it.
	 */
	@GlobalSettingsFormAnnotation(name = "Sort order", description = "Ascending or descending order of the exported reads", category = "Output", type = "multiple")
	@MultipleSelectionAnnotation(values = {"1", "-1"}, descriptions = {"ascending", "descending"}, valueType = int.class)
	public int getSortOrder() {
		return sortOrder;
	}

	@GlobalSettingsFormAnnotation(name = "Sort order", description = "Ascending or descending order of the exported reads", category = "Output", type = "multiple")
	@MultipleSelectionAnnotation(values = {"1", "-1"}, descriptions = {"ascending", "descending"}, valueType = int.class)
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * The default is empty, so no human genome file is set until the user enters one.
	 */
	@GlobalSettingsFormAnnotation(name = "Human genome file", description = "FASTA file of the human genome in which the references are looked up", category = "Genome", type = "String")
	public String getHumanGenomeFile() {
		return humanGenomeFile;
	}

	@GlobalSettingsFormAnnotation(name = "Human genome file", description = "FASTA file of the human genome in which the references are looked up", category = "Genome", type = "String")
	public void setHumanGenomeFile(String humanGenomeFile) {
		this.humanGenomeFile = humanGenomeFile;
	}

	@GlobalSettingsFormAnnotation(name = "Mouse genome file", description = "FASTA file of the mouse genome in which the references are looked up", category = "Genome", type = "String")
	public String getMouseGenomeFile() {
		return mouseGenomeFile;
	}

	@GlobalSettingsFormAnnotation(name = "Mouse genome file", description = "FASTA file of the mouse genome in which the references are looked up", category = "Genome", type = "String")
	public void setMouseGenomeFile(String mouseGenomeFile) {
		this.mouseGenomeFile = mouseGenomeFile;
	}

	/**
	 * The heatmap colours joined by "-": not methylated, methylated, no data and stroke.
	 */
	public String getHeatMapColors() {
		// One adapter instance is enough because marshal keeps no state.
		ColorAdapter a = new ColorAdapter();
		// The order matches the tokens SVGColorScheme expects, and the "#rrggbb" form contains no
		// '-', so splitting on "-" recovers all four colours. With the defaults this gives
		// "#0000ff-#ff0000-#ffffff-#808080". Because four tokens are always present, the parsed
		// scheme always has a stroke colour.
		return a.marshal(notMethylatedColor) + "-" + a.marshal(methylatedColor) + "-" + a.marshal(noDataColor) + "-" + a.marshal(strokeColor);
	}
}
