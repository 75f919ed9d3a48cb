package frontend;

import jakarta.xml.bind.JAXB;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Function;

import genomelookup.GenomeLookup;
import logmanager.BiQError;
import logmanager.BiQLogManager;
import logmanager.Info;
import logmanager.Warning;
import pipeline.BisulfitePipeline;
import pipeline.PipelineSettings;

/**
 * An analysis project: its output directory, samples and references, and one read set for each
 * sample and reference. It is saved as project.xml in the output directory; the links between
 * samples, references and read sets are rebuilt on load.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class AnalysisProject<S extends Sample, R extends Reference> {

	public static final String PROJECT_FILE = "project.xml";

	@XmlAttribute
	protected String outDir;
	@XmlAttribute
	protected String type2;
	@XmlAttribute
	protected String contextString = "CG";
	@XmlAttribute
	protected String genomeString = "Human";

	@XmlElements({@XmlElement(name = "bisulfiteSample", type = BisulfiteSample.class),
			@XmlElement(name = "oxBSSample", type = OxBisSample.class)})
	protected ArrayList<S> samples = new ArrayList<S>();

	@XmlElements({@XmlElement(name = "bisulfiteReference", type = BisulfiteReference.class),
			@XmlElement(name = "oxBSReference", type = OxBisReference.class)})
	protected ArrayList<R> references = new ArrayList<R>();

	protected Application app;

	/**
	 * Not saved to XML: readResults rebuilds it from the read set folders, keyed by each
	 * sample-reference read set.
	 */
	protected HashMap<ReadSet, String[][]> bisulfiteSummaryDataMap = new HashMap<ReadSet, String[][]>();

	/**
	 * For JAXB unmarshalling; load sets outDir and app afterwards.
	 */
	AnalysisProject() {
	}

	public AnalysisProject(String outDir, Application app) {
		this.outDir = outDir;
		this.app = app;
		// The context comes from the global settings at creation. It is saved as an attribute, so
		// a loaded project keeps its own context.
		if (app != null) contextString = app.getGps().getContextString();
	}

	public String getOutDir() {
		return outDir;
	}

	/** The project is named after its output directory. */
	public String getName() {
		return new File(outDir).getName();
	}

	@Override
	public String toString() {
		return getName();
	}

	public Application getApp() {
		return app;
	}

	/** "Bisulfite" or "oxBS" */
	public abstract String getProjectType();

	public String getType1() {
		return "Bisulfite";
	}

	public ArrayList<S> getSamples() {
		return samples;
	}

	public ArrayList<R> getReferences() {
		return references;
	}

	/** One read set per sample and reference, sample by sample. */
	public ArrayList<ReadSet> getAllReadSets() {
		ArrayList<ReadSet> all = new ArrayList<ReadSet>();
		for (S s : samples)
			for (R r : references)
				all.add(getReadSet(s, r));
		return all;
	}

	/**
	 * The read set both the sample and the reference hold, found through contains on the
	 * reference's list. Returns null when the two share none, as before relink has run.
	 */
	public ReadSet getReadSet(S sample, R reference) {
		for (ReadSet rs : sample.getAllReadSets())
			if (reference.getAllReadSets().contains(rs)) return rs;
		return null;
	}

	/**
	 * Names are compared exactly. Returns null when no sample and reference pair has both names.
	 */
	public ReadSet getReadSetByNames(String sample, String reference) {
		for (S s : samples)
			for (R r : references)
				if (s.getName().equals(sample) && r.getName().equals(reference)) return getReadSet(s, r);
		return null;
	}

	/** The summaries the analysis wrote, keyed by the read sets of the samples. */
	public HashMap<ReadSet, String[][]> getBisulfiteSummaryDataMap() {
		return bisulfiteSummaryDataMap;
	}

	/** Reads the summaries and mean profiles the analysis wrote into the read set folders. */
	public void readResults() {
		bisulfiteSummaryDataMap = readSummaries(ReadSet::getBisulfiteSummaryData);
	}

	/** The summaries that exist, read by the given ReadSet reader. */
	protected HashMap<ReadSet, String[][]> readSummaries(Function<ReadSet, String[][]> reader) {
		HashMap<ReadSet, String[][]> map = new HashMap<ReadSet, String[][]>();
		for (ReadSet rs : getAllReadSets()) {
			String[][] summary = reader.apply(rs);
			if (summary != null) map.put(rs, summary);
		}
		return map;
	}

	/**
	 * For each reference and sample, the mean level per methylation site of the reads in the
	 * results table of the first (or the second) read file. A reference without results has no
	 * entry, as in a project not analysed yet.
	 */
	protected HashMap<R, HashMap<S, Double[]>> readProfiles(boolean second) {
		HashMap<R, HashMap<S, Double[]>> profiles = new HashMap<R, HashMap<S, Double[]>>();
		for (R r : references) {
			for (S s : samples) {
				ReadSet rs = getReadSet(s, r);
				// second picks the oxBS table of the read set. A read set not yet analysed has no
				// table and is skipped.
				String[][] table = second ? rs.getoxBSResultsTable() : rs.getBisulfiteResultsTable();
				if (table == null) continue;
				ArrayList<String> patterns = new ArrayList<String>();
				// Column 3 of each results row is the read's methylation pattern that meanProfile
				// averages.
				for (String[] row : table) patterns.add(row[3]);
				// The profile has one entry per methylation site of the reference in the read
				// set's own context.
				int sites = r.getMethSitesCoordinates(rs.getPipelineSettings().getContext()).size();
				profiles.computeIfAbsent(r, k -> new HashMap<S, Double[]>()).put(s, BisulfitePipeline.meanProfile(patterns, sites));
			}
		}
		return profiles;
	}

	public String getGenomeString() {
		return genomeString;
	}

	public void setGenomeString(String genomeString) {
		this.genomeString = genomeString;
	}

	protected abstract S newSample(String name);

	protected abstract R newReference(String name, String file);

	/** Sets the read set's sample and reference, whose setters differ by project type. */
	protected abstract void link(ReadSet rs, S sample, R reference);

	public S addSample(String name) {
		S sample = newSample(name);
		samples.add(sample);
		for (R r : references) addReadSet(sample, r);
		return sample;
	}

	/** Adds the first sequence of a FASTA file as a reference named after the sequence. */
	public R addReference(File fastaFile) throws IOException {
		// A header of only ">" gives an empty name, which is rejected here, not in readFasta.
		String name = readFasta(fastaFile)[0];
		if (name.length() == 0) throw new IOException("No FASTA sequence name in " + fastaFile);
		R reference = newReference(name, fastaFile.getAbsolutePath());
		references.add(reference);
		for (S s : samples) addReadSet(s, reference);
		return reference;
	}

	/** The name and sequence of the first sequence of a FASTA file. */
	private static String[] readFasta(File fastaFile) throws IOException {
		String name = null;
		StringBuilder sequence = new StringBuilder();
		BufferedReader in = new BufferedReader(new FileReader(fastaFile));
		try {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.startsWith(">")) {
					// Stops at the second header, so only the first sequence is read. For example,
					// ">chr1 region 5" names it "chr1", and its lines are joined without
					// whitespace.
					if (name != null) break;
					name = line.substring(1).trim().split("\\s+")[0];
				} else if (name != null) {
					sequence.append(line.trim());
				}
			}
		} finally {
			in.close();
		}
		if (name == null) throw new IOException("No FASTA sequence in " + fastaFile);
		return new String[] {name, sequence.toString()};
	}

	/**
	 * Finds each reference's chromosome, start, end and strand in the genome file the settings
	 * name for the project's genome; references not found keep their coordinates.
	 */
	public void fetchLocations() {
		// Any genome string other than "Mouse" uses the human genome file.
		String genome = genomeString.equals("Mouse") ? app.getGps().getMouseGenomeFile() : app.getGps().getHumanGenomeFile();
		BiQLogManager manager = new BiQLogManager();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Returns before save, so the references and project.xml stay unchanged.
		if (genome == null || !new File(genome).isFile()) {
			manager.handleEvent(new Warning("No genome file for " + genomeString + " is set: choose one in the settings (Genome).", now, "Genome"));
			return;
		}
		for (R r : references) {
			try {
				// The reference's FASTA file is read again for its sequence. An IOException for
				// one reference is logged, and the loop goes on with the next.
				GenomeLookup.Location l = GenomeLookup.find(new File(genome), readFasta(new File(r.getReferenceFile()))[1]);
				if (l == null) {
					manager.handleEvent(new Info(r.getName() + " was not found in the " + genomeString + " genome", now, "Genome"));
					continue;
				}
				r.setChr(l.chr);
				r.setStart(l.start);
				r.setEnd(l.end);
				r.setNegative(l.negative);
			} catch (IOException e) {
				BiQError error = new BiQError("Could not look up " + r.getName() + " in " + genome, now, "Genome");
				error.convertException(e);
				manager.handleEvent(error);
			}
		}
		// Saved even when some lookups failed or found nothing; those references keep their old
		// coordinates.
		save();
	}

	private void addReadSet(S sample, R reference) {
		ReadSet rs = new ReadSet(sample, reference, getProjectType());
		// Read set folder: outDir/sample name/reference name. The names become path components.
		File dir = new File(new File(outDir, sample.getName()), reference.getName());
		// type2 stays null for a Bisulfite project, which never sets it.
		rs.setPipelineSettings(new PipelineSettings(dir.getPath(), getType1(), type2, contextString));
		sample.addReadSet(rs);
		reference.addReadSet(rs);
	}

	public void save() {
		JAXB.marshal(this, new File(outDir, PROJECT_FILE));
	}

	/** Loads the project saved in the directory and rebuilds its links. */
	public static AnalysisProject<?, ?> load(File dir, Application app) throws JAXBException {
		// Both root classes are listed so a file with either root element loads.
		AnalysisProject<?, ?> project = (AnalysisProject<?, ?>) JAXBContext
				.newInstance(BisulfiteAnalysisProject.class, OxBisAnalysisProject.class)
				.createUnmarshaller().unmarshal(new File(dir, PROJECT_FILE));
		// outDir becomes the directory opened, not the saved path, so a moved project still finds
		// its files.
		project.outDir = dir.getAbsolutePath();
		project.app = app;
		// Must come before readResults, which finds read sets through the references' lists that
		// only relink fills.
		project.relink();
		project.readResults();
		return project;
	}

	/**
	 * Read sets are saved under their samples and carry only the reference's name. Each is linked
	 * to every reference with that name, and one matching no reference stays unlinked.
	 */
	private void relink() {
		for (S s : samples) {
			for (ReadSet rs : s.getAllReadSets()) {
				for (R r : references) {
					if (r.getName().equals(rs.referenceName)) {
						link(rs, s, r);
						r.addReadSet(rs);
					}
				}
			}
		}
	}
}
