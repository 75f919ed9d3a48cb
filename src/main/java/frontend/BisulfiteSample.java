package frontend;

/**
 * A sample of a Bisulfite project.
 */
public class BisulfiteSample extends Sample {

	/**
	 * For JAXB unmarshalling.
	 */
	BisulfiteSample() {
	}

	BisulfiteSample(String name) {
		super(name);
	}

	public String getSampleType() {
		return "Bisulfite";
	}
}
