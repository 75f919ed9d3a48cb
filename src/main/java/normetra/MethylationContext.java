package normetra;

/**
 * A methylation context: regular expressions over BioJava's lower-case sequence strings for a
 * methylated and an unmethylated site, and for the non-methylatable cytosines whose conversion
 * shows how well a read was converted.
 */
public class MethylationContext {

	/**
	 * In CG context a methylated site reads cg and an unmethylated one reads tg. A c followed by
	 * a, c or t reads c when unconverted and t when converted, which gives the conversion rate.
	 */
	public static final MethylationContext CG = new MethylationContext("CG", "cg", "tg", "c[act]", "t[act]");
	/**
	 * Every cytosine counts as a site here, so no complement patterns are given.
	 */
	public static final MethylationContext C = new MethylationContext("C", "c", "t", "", "");

	private String id;
	private String methylatedState;
	private String unmethylatedState;
	private String complementMethylatedState;
	private String complementUnmethylatedState;

	/**
	 * Patterns must be lower-case to match BioJava's lower-case sequence strings.
	 */
	public MethylationContext(String id, String methylatedState, String unmethylatedState,
			String complementMethylatedState, String complementUnmethylatedState) {
		this.id = id;
		this.methylatedState = methylatedState;
		this.unmethylatedState = unmethylatedState;
		this.complementMethylatedState = complementMethylatedState;
		this.complementUnmethylatedState = complementUnmethylatedState;
	}

	public String getID() {
		return id;
	}

	public String getMethylatedState() {
		return methylatedState;
	}

	public String getUnmethylatedState() {
		return unmethylatedState;
	}

	public String getComplementMethylatedState() {
		return complementMethylatedState;
	}

	public String getComplementUnmethylatedState() {
		return complementUnmethylatedState;
	}
}
