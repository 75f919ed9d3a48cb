/*
 * An oxBS reference with its name and reference file, which can look up its read set for a given
 * sample.
 */
package frontend;

/**
 * A reference sequence of a oxBS project.
 */
public class OxBisReference extends Reference {

	OxBisReference() {
	}

	OxBisReference(String name, String referenceFile) {
		this.name = name;
		this.reference = referenceFile;
	}

	public ReadSet getReadSetBySample(OxBisSample sample) {
		for (ReadSet rs : readSets) {
			// Matches by identity, not equals; returns the first match, or null when none matches.
			if (rs.getoxBSSample() == sample) return rs;
		}
		return null;
	}

	public String getReferenceType() {
		return "oxBS";
	}
}
