/*
 * Specializes the generic project for plain bisulfite reads. It builds BisulfiteSample and
 * BisulfiteReference objects for the base class's add methods and points loaded read sets at them
 * in link. After the base summaries are read, it keeps one mean profile per reference and sample,
 * taken from the first read file's results table.
 */
package frontend;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.HashMap;

/**
 * A project of Bisulfite read sets.
 */
@XmlRootElement(name = "bisulfiteProject")
public class BisulfiteAnalysisProject extends AnalysisProject<BisulfiteSample, BisulfiteReference> {

	BisulfiteAnalysisProject() {
	}

	public BisulfiteAnalysisProject(String outDir, Application app) {
		super(outDir, app);
	}

	/**
	 * Replaced on each readResults call; a reference without a results table has no entry, so a
	 * lookup can return null.
	 */
	private HashMap<BisulfiteReference, HashMap<BisulfiteSample, Double[]>> meanMethProfiles = new HashMap<BisulfiteReference, HashMap<BisulfiteSample, Double[]>>();

	public void readResults() {
		super.readResults();
		meanMethProfiles = readProfiles(false);
	}

	public HashMap<BisulfiteReference, HashMap<BisulfiteSample, Double[]>> getMeanMethProfiles() {
		return meanMethProfiles;
	}

	public String getProjectType() {
		return "Bisulfite";
	}

	protected BisulfiteSample newSample(String name) {
		return new BisulfiteSample(name);
	}

	protected BisulfiteReference newReference(String name, String file) {
		return new BisulfiteReference(name, file);
	}

	protected void link(ReadSet rs, BisulfiteSample sample, BisulfiteReference reference) {
		rs.setSample(sample);
		rs.setReference(reference);
	}
}
