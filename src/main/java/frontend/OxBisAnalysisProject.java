/*
 * Specializes the project for paired bisulfite and second-type reads. It takes the second type
 * from the global settings, builds OxBisSample and OxBisReference objects, and links loaded read
 * sets to them. Its readResults keeps the second file's and the comparison's summaries, both
 * files' mean profiles and their per-site difference.
 */
package frontend;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.HashMap;

import pipeline.BisulfitePipeline;

/**
 * A project of oxBS read sets.
 */
@XmlRootElement(name = "oxBSProject")
public class OxBisAnalysisProject extends AnalysisProject<OxBisSample, OxBisReference> {

	OxBisAnalysisProject() {
	}

	public OxBisAnalysisProject(String outDir, Application app) {
		super(outDir, app);
		// The second type is fixed from the settings at creation and saved with the project; a
		// loaded project keeps its saved value.
		if (app != null) type2 = app.getGps().getType2();
	}

	private HashMap<ReadSet, String[][]> oxBSSummaryDataMap = new HashMap<ReadSet, String[][]>();
	private HashMap<ReadSet, String[][]> compSummaryDataMap = new HashMap<ReadSet, String[][]>();
	private HashMap<OxBisReference, HashMap<OxBisSample, Double[]>> bisulfiteMeanMethProfiles = new HashMap<OxBisReference, HashMap<OxBisSample, Double[]>>();
	private HashMap<OxBisReference, HashMap<OxBisSample, Double[]>> oxBSMeanMethProfiles = new HashMap<OxBisReference, HashMap<OxBisSample, Double[]>>();
	private HashMap<OxBisReference, HashMap<OxBisSample, Double[]>> diffMeanMethProfiles = new HashMap<OxBisReference, HashMap<OxBisSample, Double[]>>();

	/** Also reads the second type's and the comparison's summaries, and the difference profiles. */
	public void readResults() {
		super.readResults();
		oxBSSummaryDataMap = readSummaries(ReadSet::getoxBSSummaryData);
		compSummaryDataMap = readSummaries(ReadSet::getCompSummaryData);
		bisulfiteMeanMethProfiles = readProfiles(false);
		oxBSMeanMethProfiles = readProfiles(true);
		// A new map on each call, so only pairs whose two profiles can be read now appear.
		diffMeanMethProfiles = new HashMap<OxBisReference, HashMap<OxBisSample, Double[]>>();
		for (OxBisReference r : references) {
			HashMap<OxBisSample, Double[]> profiles1 = bisulfiteMeanMethProfiles.get(r), profiles2 = oxBSMeanMethProfiles.get(r);
			// A reference needs profiles from both read files; otherwise it gets no difference
			// entry.
			if (profiles1 == null || profiles2 == null) continue;
			for (OxBisSample s : samples) {
				Double[] p1 = profiles1.get(s), p2 = profiles2.get(s);
				// A sample missing from either profile map is skipped, so the difference maps can
				// hold fewer samples than the project.
				if (p1 == null || p2 == null) continue;
				// Sized by p1 and indexes p2 alike, so p2 must be at least as long; both come from
				// the same read set's context and site count.
				Double[] diff = new Double[p1.length];
				for (int i = 0; i < diff.length; i++) diff[i] = BisulfitePipeline.difference(type2, p1[i], p2[i]);
				diffMeanMethProfiles.computeIfAbsent(r, k -> new HashMap<OxBisSample, Double[]>()).put(s, diff);
			}
		}
	}

	public HashMap<ReadSet, String[][]> getoxBSSummaryDataMap() {
		return oxBSSummaryDataMap;
	}

	public HashMap<ReadSet, String[][]> getCompSummaryDataMap() {
		return compSummaryDataMap;
	}

	public HashMap<OxBisReference, HashMap<OxBisSample, Double[]>> getBisulfiteMeanMethProfiles() {
		return bisulfiteMeanMethProfiles;
	}

	public HashMap<OxBisReference, HashMap<OxBisSample, Double[]>> getoxBSMeanMethProfiles() {
		return oxBSMeanMethProfiles;
	}

	/** The difference of the two types' mean levels per site, as BisulfitePipeline.difference gives it. */
	public HashMap<OxBisReference, HashMap<OxBisSample, Double[]>> getDiffMeanMethProfiles() {
		return diffMeanMethProfiles;
	}

	public String getType2() {
		return type2;
	}

	public String getProjectType() {
		return "oxBS";
	}

	protected OxBisSample newSample(String name) {
		return new OxBisSample(name);
	}

	protected OxBisReference newReference(String name, String file) {
		return new OxBisReference(name, file);
	}

	protected void link(ReadSet rs, OxBisSample sample, OxBisReference reference) {
		rs.setSample(sample);
		rs.setReference(reference);
	}
}
