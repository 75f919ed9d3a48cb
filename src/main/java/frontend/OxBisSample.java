package frontend;

/**
 * A sample of a oxBS project.
 */
public class OxBisSample extends Sample {

	OxBisSample() {
	}

	OxBisSample(String name) {
		super(name);
	}

	/**
	 * Returns the same type string as OxBisReference.getReferenceType().
	 */
	public String getSampleType() {
		return "oxBS";
	}
}
