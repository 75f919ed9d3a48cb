/*
 * A bisulfite reference whose read set for a sample is found by object identity.
 */
package frontend;

/**
 * A reference sequence of a Bisulfite project.
 */
public class BisulfiteReference extends Reference {

	BisulfiteReference() {
	}

	BisulfiteReference(String name, String referenceFile) {
		this.name = name;
		this.reference = referenceFile;
	}

	public ReadSet getReadSetBySample(BisulfiteSample sample) {
		for (ReadSet rs : readSets) {
			// Identity, not name: pass the linked sample object.
			if (rs.getBisulfiteSample() == sample) return rs;
		}
		return null;
	}

	public String getReferenceType() {
		return "Bisulfite";
	}
}
