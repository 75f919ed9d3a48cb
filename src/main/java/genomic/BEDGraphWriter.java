/*
 * Turns the project's mean methylation profiles for one sample into a bedGraph file for a genome
 * browser. run picks the data by the sample's type string and, for oxBS samples, by the type
 * field, which selects the bisulfite, oxBS or difference profiles held by the project. For each
 * read set it looks up the reference's site coordinates for that read set's context, then the
 * profile stored for this reference and sample, and writes one data line per site. A sample type
 * other than Bisulfite or oxBS, or an oxBS sample with any other type, leaves the created file
 * empty.
 */
package genomic;

import frontend.AnalysisProject;
import frontend.BisulfiteAnalysisProject;
import frontend.BisulfiteReference;
import frontend.BisulfiteSample;
import frontend.OxBisAnalysisProject;
import frontend.OxBisReference;
import frontend.OxBisSample;
import frontend.ReadSet;
import frontend.Sample;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes one sample's mean methylation profiles to a bedGraph file, one track per read set. A
 * single browser header comes before the first track. As a Runnable it cannot return failures;
 * a file that cannot be opened is thrown as an IllegalStateException.
 */
public class BEDGraphWriter implements Runnable {
	
	/**
	 * Cast in run to BisulfiteAnalysisProject or OxBisAnalysisProject according to the sample
	 * type, so its kind must match the sample's kind.
	 */
	private AnalysisProject<?, ?> project;
    private Sample sample;
    File bedFile;
    /**
     * Only read for oxBS samples, where "Bisulfite", "oxBS" or "Diff" choose the profile map;
     * bisulfite samples ignore it.
     */
    private String type;

    public BEDGraphWriter(AnalysisProject<?, ?> project, Sample sample, File bedFile, String type) {
        super();
        this.project = project;
        this.sample = sample;
        this.bedFile = bedFile;
        this.type = type;
    }

    @Override
    public void run() {
        PrintWriter out = null;
        try {
                // Opening the file creates or truncates it, so a run that writes nothing still
                // leaves an empty file behind.
                out = new PrintWriter(bedFile);
                // Columns are chromosome with a chr prefix, start, end and value, tab separated.
                // The end is the start plus the context ID length, so a site at 1000 with an ID of
                // length 2 spans 1000 to 1002.
                String format = "chr%s\t%d\t%d\t%s\n";
                
                // Shared by every branch below, so at most one header block reaches the file,
                // whichever branch runs first.
                boolean first = true;
                
            if (sample.getSampleType().equals("Bisulfite")) {
                BisulfiteSample bisSample = (BisulfiteSample) sample;
                for (ReadSet brs : bisSample.getAllReadSets()) {
                    BisulfiteReference reference = brs.getBisulfiteReference();
                	// Coordinates depend on the context, so each read set's own pipeline context
                	// decides which sites are written; profile[i] belongs to coord.get(i).
                	ArrayList<Long> coord = reference.getMethSitesCoordinates(brs.getPipelineSettings().getContext());

					//Write browser header once
                    if (first) {
                    	// The range runs from the lowest site to the highest site plus the context ID
                    	// length. With sites 1000 and 1500 and an ID of length 2 it reads
                    	// 1000-1502.
                    	out.println("browser position chr"+reference.getChr()+":"+Math.min(coord.get(0), coord.get(coord.size()-1))+"-"+(Math.max(coord.get(0), coord.get(coord.size()-1))+brs.getPipelineSettings().getContext().getID().length())+"\n");
                    	out.println("browser hide all \n");
                    	out.println("browser pack refGene encodeRegions \n");
                    	out.println("browser full altGraph \n");
                    	first = false;
                    }
                	
                    // The track line is written even when no profile is found below, which gives
                    // an empty track for that read set.
                    out.print("track type=bedGraph name=\""+ brs.getPipelineSettings().getContext().getID() + "_5-mC+5-hmC "+ sample.getName()+"\" description=\"BiQAnalyzerHiMod \" visibility=full color=255,0,0 altColor=0,100,200 priority=20 \n");

                    // Profiles are keyed first by reference, then by sample; a reference with no
                    // entry writes no data lines.
                    HashMap<BisulfiteSample, Double[]> sampleMap = ((BisulfiteAnalysisProject)this.project).getMeanMethProfiles().get(reference);
                    if (sampleMap != null) {
                        Double[] profile = sampleMap.get(sample);
                        // The length check keeps each profile index paired with the coordinate at
                        // the same index; a profile with a different number of sites is skipped
                        // rather than misaligned.
                        if (profile != null && profile.length == coord.size()) {
								for (int i=0; i < coord.size(); i++)
								{ 
									// Concatenation uses the Double's default text, so 0.75 prints
									// as 0.75 and a null element prints as null.
									String p = ""+profile[i];
									out.printf(format, reference.getChr(), coord.get(i), coord.get(i) + brs.getPipelineSettings().getContext().getID().length(), p);
								}
                        }
                    }
                }
            }
                
                // The two sample type strings differ, so at most one of the sample branches runs
                // even though this is a separate if.
                if (sample.getSampleType().equals("oxBS")) {
                	
                    OxBisSample oxSample = (OxBisSample) sample; 
                    // This branch reads the bisulfite profiles kept by the oxBS project and labels
                    // them 5-mC+5-hmC, as for a plain bisulfite sample.
                    if(type.equals("Bisulfite"))
                    {
                        for (ReadSet brs : oxSample.getAllReadSets()) {
                            OxBisReference reference = brs.getoxBSReference();
                            ArrayList<Long> coord = reference.getMethSitesCoordinates(brs.getPipelineSettings().getContext());
                            //Write browser header once
                            if (first) {
                            	out.print("browser position chr"+reference.getChr()+":"+Math.min(coord.get(0), coord.get(coord.size()-1))+"-"+(Math.max(coord.get(0), coord.get(coord.size()-1))+brs.getPipelineSettings().getContext().getID().length())+"\n");
                            	out.printf("browser hide all\n");
                            	out.printf("browser pack refGene encodeRegions\n");
                            	out.printf("browser full altGraph\n");
                            	first = false;
                            }
                            out.print("track type=bedGraph name=\""+brs.getPipelineSettings().getContext().getID() + "_5-mC+5-hmC "+sample.getName()+"\" description=\"BiQAnalyzerHiMod \" visibility=full color=255,0,0 altColor=0,100,200 priority=20\n");
                            
                            HashMap<OxBisSample, Double[]> sampleMap = ((OxBisAnalysisProject)this.project).getBisulfiteMeanMethProfiles().get(reference);     	
                            if (sampleMap != null) {
                                Double[] profile = sampleMap.get(sample);
                                if (profile != null && profile.length == coord.size()) {
    								for (int i=0; i < coord.size(); i++)
    								{ 
    									String p = ""+profile[i];
    									out.printf(format, reference.getChr(), coord.get(i), coord.get(i) + brs.getPipelineSettings().getContext().getID().length(), p);
    								}
                                }
                            }
                        }
                    }
                    
                    if(type.equals("oxBS"))
                    {
                        for (ReadSet brs : oxSample.getAllReadSets()) {
                            OxBisReference reference = brs.getoxBSReference();
                            ArrayList<Long> coord = reference.getMethSitesCoordinates(brs.getPipelineSettings().getContext());
	                        //Write browser header once
	                        if (first) {
	                        	out.print("browser position chr"+reference.getChr()+":"+Math.min(coord.get(0), coord.get(coord.size()-1))+"-"+(Math.max(coord.get(0), coord.get(coord.size()-1))+brs.getPipelineSettings().getContext().getID().length())+"\n");
	                        	out.printf("browser hide all\n");
	                        	out.printf("browser pack refGene encodeRegions\n");
	                        	out.printf("browser full altGraph\n");
	                        	first = false;
	                        }
	                        // The label comes from the project's second data type, not from the
	                        // read set. With type2 TAB it is 5-hmC, so the track is named with the
	                        // context ID, _5-hmC and the sample name.
	                        String c = getContext(((OxBisAnalysisProject) project).getApp().getGps().getType2());
	                    	out.print("track type=bedGraph name=\""+ brs.getPipelineSettings().getContext().getID() + "_"+ c +" "+ sample.getName()+"\" description=\"BiQAnalyzerHiMod \" visibility=full color=255,0,0 altColor=0,100,200 priority=20\n");
	                    	
	                    	// The same keying and length rules apply as in the bisulfite branch,
	                    	// but this branch reads the oxBS profile map.
	                    	HashMap<OxBisSample, Double[]> sampleMap = ((OxBisAnalysisProject)this.project).getoxBSMeanMethProfiles().get(reference);
	                    	
	                        if (sampleMap != null) {
	                            Double[] profile = sampleMap.get(sample);
	                            
	                            if (profile != null && profile.length == coord.size()) {
	                            	
	        	                	for (int i=0; i < coord.size(); i++)
		                    		{
	                            		String p = ""+profile[i];
	                            		out.printf(format, reference.getChr(), coord.get(i), coord.get(i) + brs.getPipelineSettings().getContext().getID().length(), p);
		                    		}
	                            }
	                        }
                            
                        }
                    }
                    
                    if(type.equals("Diff"))
                    {
                        for (ReadSet brs : oxSample.getAllReadSets()) {
                            OxBisReference reference = brs.getoxBSReference();
                            ArrayList<Long> coord = reference.getMethSitesCoordinates(brs.getPipelineSettings().getContext());
	                        //Write browser header once
	                        if (first) {
	                        	out.print("browser position chr"+reference.getChr()+":"+Math.min(coord.get(0), coord.get(coord.size()-1))+"-"+(Math.max(coord.get(0), coord.get(coord.size()-1))+brs.getPipelineSettings().getContext().getID().length())+"\n");
	                        	out.printf("browser hide all\n");
	                        	out.printf("browser pack refGene encodeRegions\n");
	                        	out.printf("browser full altGraph\n");
	                        	first = false;
	                        }
	                        // Appending _diff maps to the mark left by the difference: oxBS
	                        // becomes oxBS_diff and thus 5-hmC, while TAB gives 5-mC.
	                        String c = getContext(((OxBisAnalysisProject) project).getApp().getGps().getType2()+"_diff");
	                    	out.print("track type=bedGraph name=\""+ brs.getPipelineSettings().getContext().getID() + "_"+ c +" "+ sample.getName()+"\" description=\"BiQAnalyzerHiMod \" visibility=full color=255,0,0 altColor=0,100,200 priority=20\n");
	                    	HashMap<OxBisSample, Double[]> sampleMap = ((OxBisAnalysisProject)this.project).getDiffMeanMethProfiles().get(reference);
	                    	
	                        if (sampleMap != null) {
	                            Double[] profile = sampleMap.get(sample);
	                            
	                            if (profile != null && profile.length == coord.size()) {
	                            	
	        	                	for (int i=0; i < coord.size(); i++)
		                    		{
	                            		String p = ""+profile[i];
	                            		out.printf(format, reference.getChr(), coord.get(i), coord.get(i) + brs.getPipelineSettings().getContext().getID().length(), p);
		                    		}
	                            }
	                        }
                            
                        }
                    }
                }
        } catch (FileNotFoundException e) {
            // run cannot throw the checked exception, so it is wrapped with the file in the
            // message; the finally block still closes the writer.
            throw new IllegalStateException("Cannot write " + bedFile, e);
        } finally {
            // Runs on success and on failure; closing flushes the buffered lines into the file.
            if (out != null) out.close();
        }
    }
    
    
    /**
     * The keys are distinct, so at most one check matches. An unknown input returns an empty
     * string, and the track name then reads as the ID and an underscore followed by a space and
     * the sample name.
     */
    private String getContext(String in)
    {
    	String s = "";
    	if(in.equals("oxBS")) s = "5-mC";
    	if(in.equals("TAB")) s = "5-hmC";
    	if(in.equals("fCAB")) s = "5-mC+5-hmC+5-fC";
    	if(in.equals("CAB")) s = "5-mC+5-hmC+5-caC";
    	if(in.equals("oxBS_diff")) s = "5-hmC";
    	if(in.equals("TAB_diff")) s = "5-mC";
    	if(in.equals("fCAB_diff")) s = "5-fC";
    	if(in.equals("CAB_diff")) s="5-caC";
    	return s;
    }
    
}
