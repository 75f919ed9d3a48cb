package frontend;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A project of oxBS read sets.
 */
@XmlRootElement(name = "oxBSProject")
public class OxBisAnalysisProject extends AnalysisProject<OxBisSample, OxBisReference> {

	OxBisAnalysisProject() {
	}

	public OxBisAnalysisProject(String outDir, Application app) {
		super(outDir, app);
		if (app != null) type2 = app.getGps().getType2();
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
