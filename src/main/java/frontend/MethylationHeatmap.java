package frontend;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import svg.SVGColorScheme;
import svg.SVGHeatMap;

/**
 * Creates heatmaps from the average methylation profile of all or one reference.
 */
public class MethylationHeatmap {

	private SVGColorScheme hmcs;
	private Vector<String> rowNames = new Vector<String>();
	private Vector<String> colNames = new Vector<String>();
	private double[][] svgDataBis;
	private double[][] svgDataoxBS;
	private double[][] svgDataDiff;
	private String outDir = "";
	private AnalysisProject<?, ?> project;
	/**
	 * Only set by the ProjectSummary branches; a project summary with no data produces no heatmap
	 * files.
	 */
	private boolean firstData = false;

	/**
	 * Constructor for heatmaps for BisulfiteProjects
	 * 
	 * @param project	the BisulfiteAnalysisProject
	 * @param caller	either ReferenceSummary or ProjectSummary
	 * @param reference	the BisulfiteReference (existing only for ReferenceSummary)
	 * @param app		the application instance
	 */
	public MethylationHeatmap(BisulfiteAnalysisProject project, String caller, BisulfiteReference reference, Application app) {

		this.project = project;
		this.outDir = project.getOutDir();

		// create database using the average methylation profiles of the plain C positions
		// for every sample-refSet
		if (caller.equals("ProjectSummary")) {
			svgDataBis = new double[project.getSamples().size()][project.getReferences().size()];

			// give every entry of the svgDataBis NAN value
			for (int i = 0; i < project.getSamples().size(); i++) {
				for (int j = 0; j < project.getReferences().size(); j++) {
					// NaN marks sample-reference cells without data; they keep it if no profile is
					// found.
					svgDataBis[i][j] = Double.NaN;
				}
			}

			// construct the heatmap database
			for (int i = 0; i < project.getSamples().size(); i++) {
				// Row order follows the project's sample order; column names are taken while
				// handling the first row only.
				rowNames.add(project.getSamples().get(i).getName());
				for (int j = 0; j < project.getReferences().size(); j++) {
					if (i == 0)
						colNames.add(project.getReferences().get(j).getName());

					Double val = Double.NaN;
					// get the sample2ProfileMap of the AverageMethProfiles for every refSet
					HashMap<BisulfiteSample, Double[]> map = project.getMeanMethProfiles()
							.get(project.getReferences().get(j));
					if (map != null) {

						// get the AverageMethProfile from chosen sample
						Double[] profile = map.get(project.getSamples().get(i));
						if (profile != null) {
							int valid = 0;
							for (Double site : profile) if (!site.equals(Double.NaN)) valid++;
							// store average methylation from every C position
							for (Double site : profile) {
								// Double.equals treats NaN as equal to NaN, unlike ==, so this
								// test does skip NaN sites. Comparing with != Double.NaN would
								// never skip anything.
								if (!site.equals(Double.NaN)) {
									// val starts as NaN, so a cell with no valid site stays NaN.
									// The first valid site resets it to 0 before anything is
									// added.
									if (val.equals(Double.NaN)) {
										val = 0.0;
									}
									// data was found, so the project summary heatmaps are built
									firstData = true;

									// The divisor is the number of valid sites, NaN sites left out.
									// For example, [0.2, NaN, 0.4, 0.6] gives 0.2/3 + 0.4/3 + 0.6/3 =
									// 0.4.
									val += (site / valid);
								}
							}
						}
					}
					svgDataBis[i][j] = val;
				}
			}
		}

		// create database for ReferenceSummary panels
		else if (caller.equals("ReferenceSummary")) {

			// get the sample2ProfileMap of the AverageMethProfiles for given refSet
			HashMap<BisulfiteSample, Double[]> profileMap = project.getMeanMethProfiles()
					.get(reference);
			// The column count comes from whichever profile the map yields first, so all profiles
			// of this reference must have the same length. The map must hold this reference and be
			// non-empty, or this line throws.
			svgDataBis = new double[project.getSamples().size()][profileMap
					.values().iterator().next().length];

			// construct the heatmap database for all samles and C positions
			for (int i = 0; i < project.getSamples().size(); i++) {
				rowNames.add(project.getSamples().get(i).getName());
				if (profileMap.containsKey(project.getSamples().get(i))) {
					// get the AverageMethProfile from chosen sample
					Double[] profile = profileMap.get(project.getSamples().get(i));
					for (int j = 0; j < profile.length; j++) {
						// Column names are filled only while handling the first sample, and only
						// if that sample has a profile. Otherwise colNames stays empty.
						if (i == 0)
							colNames.add(app.getGps().getContextString() + (j + 1));
						svgDataBis[i][j] = profile[j];
					}
				} else {
					for (int j = 0; j < profileMap.values().iterator().next().length; j++) {
						svgDataBis[i][j] = Double.NaN;
					}
				}
			}
		}

		boolean stroke = app.getGps().getStroke();
		//get color scheme selected in GUI
		String[] colorArray = app.getGps().getHeatMapColors().toString().split("-");
		// The colour setting must split into at least three dash-separated parts, or this throws
		// ArrayIndexOutOfBoundsException.
		String colorSchemeName = colorArray[0] + "-" + colorArray[1] + "-" + colorArray[2];
		// With stroke on, a fourth part names the stroke colour; without one, gray is appended.
		if (colorArray.length > 3 && stroke)
			colorSchemeName += "-" + colorArray[3];
		if (colorArray.length <= 3 && stroke)
			colorSchemeName += "-gray";

		// The scale is built from the bisulfite data only.
		hmcs = new SVGColorScheme(svgDataBis, colorSchemeName);

		// create SVG heatmaps for that refSet
		if (reference != null) {
			buildHeatMaps(caller, reference.name);
		} else
			buildHeatMaps(caller, "");
	}

	/**
	 * Constructor for heatmaps for OxBisProjects
	 * 
	 * @param project	the OxBisAnalysisProject
	 * @param caller	either ReferenceSummary or ProjectSummary
	 * @param reference	the OxBisReference (existing only for ReferenceSummary)
	 * @param app		the application instance
	 */
	public MethylationHeatmap(OxBisAnalysisProject project, String caller, OxBisReference reference, Application app) {

		this.project = project;
		this.outDir = project.getOutDir();

		// create database using the comparison summary data for every sample-refSet
		if (caller.equals("ProjectSummary")) {
			svgDataBis = new double[project.getSamples().size()][project.getReferences().size()];
			svgDataoxBS = new double[project.getSamples().size()][project.getReferences().size()];
			svgDataDiff = new double[project.getSamples().size()][project.getReferences().size()];

			// give every entry of the svgData NAN value
			for (int i = 0; i < project.getSamples().size(); i++) {
				for (int j = 0; j < project.getReferences().size(); j++) {
					svgDataBis[i][j] = Double.NaN;
					svgDataoxBS[i][j] = Double.NaN;
					svgDataDiff[i][j] = Double.NaN;
				}
			}

			// construct the heatmap databases
			for (int i = 0; i < project.getSamples().size(); i++) {
				// Rows and columns of the three OxBis arrays use the same sample and reference
				// order.
				String sampleName = project.getSamples().get(i).getName();
				rowNames.add(sampleName);
				for (int j = 0; j < project.getReferences().size(); j++) {
					String refName = project.getReferences().get(j).getName();
					if (i == 0)
						colNames.add(refName);

					// get the summary data for every refSet
					ReadSet readSet = project.getReferences().get(j)
							.getReadSetBySample(project.getSamples().get(i));
					if (project.getCompSummaryDataMap() != null && project.getCompSummaryDataMap().containsKey(readSet)) {
						// Rows 8, 9 and 10, column 1, of the comparison summary hold the
						// bisulfite, oxBS and difference values as text. Read sets without a
						// summary keep NaN.
						svgDataBis[i][j] = Double
								.parseDouble(project.getCompSummaryDataMap().get(readSet)[8][1]);
						// marks that the project summary heatmaps are built
						firstData = true;
					}
					if (project.getCompSummaryDataMap() != null && project.getCompSummaryDataMap().containsKey(readSet)) {
						svgDataoxBS[i][j] = Double
								.parseDouble(project.getCompSummaryDataMap().get(readSet)[9][1]);
					}
					if (project.getCompSummaryDataMap() != null && project.getCompSummaryDataMap().containsKey(readSet)) {
						svgDataDiff[i][j] = Double
								.parseDouble(project.getCompSummaryDataMap().get(readSet)[10][1]);
					}
				}
			}
		}

		// create database for ReferenceSummary panels
		else if (caller.equals("ReferenceSummary")) {

			// get the sample2ProfileMaps for given refSet
			HashMap<OxBisSample, Double[]> profileMap1 = project.getBisulfiteMeanMethProfiles()
					.get(reference);
			HashMap<OxBisSample, Double[]> profileMap2 = project.getoxBSMeanMethProfiles()
					.get(reference);
			HashMap<OxBisSample, Double[]> profileMap3 = project.getDiffMeanMethProfiles()
					.get(reference);
			svgDataBis = new double[project.getSamples().size()][profileMap1
					.values().iterator().next().length];

			// construct the heatmap database
			for (int i = 0; i < project.getSamples().size(); i++) {
				rowNames.add(project.getSamples().get(i).getName());
				if (profileMap1.containsKey(project.getSamples().get(i))) {
					Double[] profile = profileMap1.get(project.getSamples().get(i));
					for (int j = 0; j < profile.length; j++) {
						if (i == 0)
							colNames.add(app.getGps().getContextString() + (j + 1));
						svgDataBis[i][j] = profile[j];
					}
				} else {
					for (int j = 0; j < profileMap1.values().iterator().next().length; j++) {
						svgDataBis[i][j] = Double.NaN;
					}
				}
			}

			svgDataoxBS = new double[project.getSamples().size()][profileMap2
			                                                      .values().iterator().next().length];
			// construct the heatmap database
			for (int i = 0; i < project.getSamples().size(); i++) {
				if (profileMap2.containsKey(project.getSamples().get(i))) {
					Double[] profile = profileMap2.get(project.getSamples().get(i));
					for (int j = 0; j < profile.length; j++) {
						svgDataoxBS[i][j] = profile[j];
					}
				} else {
					for (int j = 0; j < profileMap1.values().iterator().next().length; j++) {
						svgDataoxBS[i][j] = Double.NaN;
					}
				}
			}

			svgDataDiff = new double[project.getSamples().size()][profileMap3
			                                                      .values().iterator().next().length];
			// construct the heatmap database
			for (int i = 0; i < project.getSamples().size(); i++) {
				if (profileMap3.containsKey(project.getSamples().get(i))) {
					Double[] profile = profileMap3.get(project.getSamples().get(i));
					for (int j = 0; j < profile.length; j++) {
						svgDataDiff[i][j] = profile[j];
					}
				} else {
					for (int j = 0; j < profileMap1.values().iterator().next().length; j++) {
						svgDataDiff[i][j] = Double.NaN;
					}
				}
			}
		}

		//get color scheme selected in GUI
		boolean stroke = app.getGps().getStroke();
		// Without a colour setting the scheme is built from the data alone.
		if (app.getGps().getHeatMapColors() != null) {
			String[] colorArray = app.getGps().getHeatMapColors().toString().split("-");
			String colorSchemeName = colorArray[0] + "-" + colorArray[1] + "-" + colorArray[2];
			if (colorArray.length > 3 && stroke)
				colorSchemeName += "-" + colorArray[3];
			if (colorArray.length <= 3 && stroke)
				colorSchemeName += "-gray";

			// oxBS and difference heatmaps reuse this scale, which is built from the bisulfite
			// values only.
			hmcs = new SVGColorScheme(svgDataBis, colorSchemeName);
		} else {
			hmcs = new SVGColorScheme(svgDataBis);
		}

		// create SVG heatmaps for that refSet
		if (reference != null) {
			buildHeatMaps(caller, reference.name);
		} else
			buildHeatMaps(caller, "");
	}
	
	/**
	 * Constructor depending on AnalysisProject instead of direct project types
	 * 
	 * @param project	the AnalysisProject
	 * @param caller	either ReferenceSummary or ProjectSummary
	 * @param reference	the Reference (existing only for ReferenceSummary)
	 * @param app		the application instance
	 */
	public MethylationHeatmap(AnalysisProject<OxBisSample, OxBisReference> project, String caller, OxBisReference reference, Application app) {
		// Delegates by cast, so the runtime object must be an OxBisAnalysisProject or this throws
		// ClassCastException.
		this((OxBisAnalysisProject) project, caller, reference, app);
	}
	
	/**
	 * Constructor depending on AnalysisProject instead of direct project types
	 * 
	 * @param project	the AnalysisProject
	 * @param caller	either ReferenceSummary or ProjectSummary
	 * @param reference	the Reference (existing only for ReferenceSummary)
	 * @param app		the application instance
	 */
	public MethylationHeatmap(AnalysisProject<BisulfiteSample,BisulfiteReference> project, String caller, BisulfiteReference reference, Application app) {
		// Delegates by cast, so the runtime object must be a BisulfiteAnalysisProject or this
		// throws ClassCastException.
		this((BisulfiteAnalysisProject) project, caller, reference, app);
	}

	/**
	 * Creates SVGHeatMap objects for all necessary methylation types
	 * 
	 * @param caller for which panel the heatmaps are needed
	 * @param reference for which reference there should be the heatmap
	 */
	private void buildHeatMaps(String caller, String reference) {

		boolean relative = false;
		// Without an application instance, colours are never relative.
		if(project.getApp() != null) relative = project.getApp().getGps().getRelativeColors();
		
		// get output directory for the heatmaps
		String[] svgArgs = new String[1];
		String dir = outDir + "/";
		if (caller.equals("ReferenceSummary")) {
			dir += "Reference_summaries";
			// mkdir creates one level only, so the parent must be made before the reference
			// folder. Its result is ignored.
			new File(dir).mkdir();
			dir += "/" + reference;
			new File(dir).mkdir();
		}
		else if (caller.equals("ProjectSummary")) {
			// A project summary with no data writes no files; getHeatMapPath then returns an empty
			// string.
			if (!firstData)
				return;

		}
		else
			return;

		String which = project.getType1();
		svgArgs[0] = dir + "/" + which + "_Heatmap.svg";
		new SVGHeatMap(svgDataBis, colNames,
				rowNames, hmcs,
				getIdentifierforSVG(which), caller, relative, svgArgs);

		// Every project type other than Bisulfite is cast to OxBisAnalysisProject here.
		if(!project.getProjectType().equals("Bisulfite")) {

			which = ((OxBisAnalysisProject) project).getType2();
			svgArgs[0] = dir + "/" + which + "_Heatmap.svg";
			new SVGHeatMap(svgDataoxBS, colNames,
					rowNames, hmcs,
					getIdentifierforSVG(which), caller, relative, svgArgs);

			// The Difference_ prefix only selects the identifier. The file is always
			// Difference_Heatmap.svg, which getHeatMapPath relies on.
			which = "Difference_" + which;
			svgArgs[0] = dir + "/Difference_Heatmap.svg";
			new SVGHeatMap(svgDataDiff, colNames,
					rowNames, hmcs,
					getIdentifierforSVG(which), caller, relative, svgArgs);
		}
	}

	/**
	 * get the SVG heatmap path for that refSet
	 * 
	 * @param which the methylation type
	 * @param caller for which panel the heatmaps are needed
	 * @param reference for which reference there should be the heatmap
	 * @return path to SVGHeatMap
	 */ 
	public String getHeatMapPath(String which, String caller, String reference) {

		String[] svgArgs = new String[1];
		svgArgs[0] = outDir + "/";
		String fileNamePrefix = which;
		// all difference heatmaps share one file name
		if (which.startsWith("Difference"))
			fileNamePrefix = "Difference";

		// get directories to Reference_summaries
		if (caller.equals("ReferenceSummary")) {
			svgArgs[0] += "Reference_summaries";
			svgArgs[0] += "/" + reference;
			svgArgs[0] += "/" + fileNamePrefix + "_Heatmap.svg";
		}

		// get path for those panels where data was found
		else if (caller.equals("ProjectSummary")) {
			// An empty string means no project summary heatmap exists.
			if (!firstData)
				return "";
			svgArgs[0] += fileNamePrefix + "_Heatmap.svg";
		}

		return svgArgs[0];
	}

	/**
	 * get the data for all symbols in a heatmap
	 *
	 * @param which the methylation type
	 * @return double[][] with data
	 */ 
	public double[][] getData(String which) {
		// All oxBS-type names share one array. Unknown names return null, and Difference is null
		// for bisulfite projects.
		if (which.equals("Bisulfite"))
			return svgDataBis;
		else if (which.equals("oxBS") || which.equals("TAB")
				|| which.equals("fCAB") || which.equals("CAB"))
			return svgDataoxBS;
		else if (which.equals("Difference"))
			return svgDataDiff;

		return null;
	}

	/**
	 * get the names of the columns (references or C positions)
	 *
	 * @return Vector of strings
	 */
	public Vector<String> getColNames() {
		return colNames;
	}

	/**
	 * get rownames (Sample names)
	 *
	 * @return Vector of Strings
	 */ 
	public Vector<String> getRowNames() {
		return rowNames;
	}

	/**
	 * get the color scheme of the heatmap
	 *
	 * @return SVGColorScheme
	 */ 
	public SVGColorScheme getColorScheme() {
		return hmcs;
	}

	/**
	 * get the outDirectory of the analysis
	 * 
	 * @return name of output directory
	 */
	public String getOutDir() {
		return outDir;
	}

	/**
	 * get the identifier which is used by SVGHeatMap
	 * 
	 * @return String with identifier
	 */
	public String getIdentifierforSVG(String which) {

		// maps the methylation type to the identifier used by SVGHeatMap
		if (which.equals("Bisulfite"))
			return "5mC + 5hmC";
		else if (which.equals("oxBS"))
			return "5mC";
		else if (which.equals("TAB"))
			return "5hmC";
		else if (which.equals("fCAB"))
			return "5mC + 5hmC + 5fC";
		else if (which.equals("CAB"))
			return "5mC + 5hmC + 5caC";
		else if (which.equals("Difference_oxBS"))
			return "5hmC"; 
		else if (which.equals("Difference_TAB"))
			return "5mC"; 

		else if (which.equals("Difference_fCAB"))
			return "5fC"; 
		else if (which.equals("Difference_CAB"))
			return "5caC"; 

		// Unknown types get an empty identifier.
		return "";
	}


}
