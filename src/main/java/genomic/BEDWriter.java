/*
 * Writes one sample's mean methylation profiles as BED lines, one per methylation site, with the
 * level in the score column and the strand taken from the reference. run first builds label
 * formats from the project's analysis type and second data type. It then dispatches on the
 * sample's type string and, for oxBS samples, on the type field to read the bisulfite, oxBS or
 * difference profile map. Unlike the bedGraph writer it writes no browser header or track lines,
 * and a read set without a matching profile adds nothing. A file that cannot be opened surfaces as
 * an IllegalStateException.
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

public class BEDWriter implements Runnable {
	
	/**
	 * Must be a BisulfiteAnalysisProject for bisulfite samples or an OxBisAnalysisProject for oxBS
	 * samples, since run casts it that way; run also reads the analysis settings through getApp.
	 */
	private AnalysisProject<?, ?> project;
    private Sample sample;
    File bedFile;
    /**
     * Selects the profile map for oxBS samples ("Bisulfite", "oxBS" or "Diff") and is ignored for
     * bisulfite samples.
     */
    private String type;

    public BEDWriter(AnalysisProject<?, ?> project, Sample sample, File bedFile, String type) {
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
                // Creates or truncates the file before any data is known, so an unmatched type
                // still leaves an empty file.
                out = new PrintWriter(bedFile);
                
                // the score column holds the methylation level scaled to an integer 0..1000
                String bisFormat ="%s\t%d\t%d\tBiQAnalyzerHiMod %s_5-mC+5-hmC Sample \"%s\"; Locus \"%s\"\t%d\t%s\n";
                // These stay empty unless a setting below matches. printf with an empty format
                // writes nothing and ignores its arguments, so an unmatched type2 makes the oxBS
                // and Diff branches produce no lines.
                String oxFormat = "";
                String diffFormat = "";
                
                // Plain bisulfite projects need no extra labels, because bisFormat serves them.
                if(project.getApp().getGps().getAnalysisType().equals("Bisulfite")){
                	
                }else
                {
                	// Each second data type fixes two labels: what that assay measures and what
                	// the difference yields. For example, oxBS measures 5-mC and its difference
                	// gives 5-hmC, while TAB is the reverse.
                	if(project.getApp().getGps().getType2().equals("oxBS"))
                	{
        	        	oxFormat = "%s\t%d\t%d\tBiQAnalyzerHiMod %s_5-mC Sample \"%s\"; Locus \"%s\"\t%d\t%s\n";
        	        	diffFormat = "%s\t%d\t%d\tBiQAnalyzerHiMod %s_5-hmC Sample \"%s\"; Locus \"%s\"\t%d\t%s\n";
                	}
                	if(project.getApp().getGps().getType2().equals("TAB"))
                	{
        	        	oxFormat = "%s\t%d\t%d\tBiQAnalyzerHiMod %s_5-hmC Sample \"%s\"; Locus \"%s\"\t%d\t%s\n";
        	        	diffFormat = "%s\t%d\t%d\tBiQAnalyzerHiMod %s_5-mC Sample \"%s\"; Locus \"%s\"\t%d\t%s\n";
                	}
                	if(project.getApp().getGps().getType2().equals("fCAB"))
                	{
        	        	oxFormat = "%s\t%d\t%d\tBiQAnalyzerHiMod %s_5-mC+5-hmC+5-fC Sample \"%s\"; Locus \"%s\"\t%d\t%s\n";
        	        	diffFormat = "%s\t%d\t%d\tBiQAnalyzerHiMod %s_5-fC Sample \"%s\"; Locus \"%s\"\t%d\t%s\n";
                	}
                	
                	if(project.getApp().getGps().getType2().equals("CAB"))
                	{
        	        	oxFormat = "%s\t%d\t%d\tBiQAnalyzerHiMod %s_5-mC+5-hmC+5-caC Sample \"%s\"; Locus \"%s\"\t%d\t%s\n";
        	        	diffFormat = "%s\t%d\t%d\tBiQAnalyzerHiMod %s_5-caC Sample \"%s\"; Locus \"%s\"\t%d\t%s\n";
                	}
                }
                
            // The sample type strings differ, so at most one of this branch and the oxBS branch
            // runs.
            if (sample.getSampleType().equals("Bisulfite")) {
                BisulfiteSample bisSample = (BisulfiteSample) sample;
                for (ReadSet brs : bisSample.getAllReadSets()) {
                    BisulfiteReference reference = brs.getBisulfiteReference();
                	ArrayList<Long> coord = reference.getMethSitesCoordinates(brs.getPipelineSettings().getContext());
                    // Keyed by reference, then by sample. A missing entry, or a profile whose
                    // length differs from the site count, skips the read set.
                    HashMap<BisulfiteSample, Double[]> sampleMap = ((BisulfiteAnalysisProject)this.project).getMeanMethProfiles().get(reference);
                    
                    if (sampleMap != null) {
                        Double[] profile = sampleMap.get(sample);
                        if (profile != null && profile.length == coord.size()) {
								for (int i=0; i < coord.size(); i++)
								{
									// Scales the fraction to the 0..1000 score with rounding, so
									// 0.8734 gives 873.4 and then 873.
									int p = (int)(Math.round(profile[i]*1000));
									
									// Arguments follow the column order. The end is the start plus
									// the context ID length, so site 1000 with a two-letter ID
									// spans 1000 to 1002, and a reference on the negative strand
									// gets "-".
									out.printf(bisFormat, 
	                                        reference.getChr(), 
	                                        coord.get(i),
	                                        coord.get(i) + brs.getPipelineSettings().getContext().getID().length(),
	                                        brs.getPipelineSettings().getContext().getID(),
	                                        sample.getName(),
	                                        reference.getName(),
	                                        p,
	                                        reference.isNegative() ? "-" : "+");

								}
                         
                        	
                        }
                    }

                }
            }
                
                if (sample.getSampleType().equals("oxBS")) {
                	
                    OxBisSample oxSample = (OxBisSample) sample; 
                    // Bisulfite profiles of an oxBS project reuse bisFormat, so they carry the
                    // same 5-mC+5-hmC label as a plain bisulfite sample.
                    if(type.equals("Bisulfite"))
                    {
                        for (ReadSet brs : oxSample.getAllReadSets()) {
                            OxBisReference reference = brs.getoxBSReference();
                            ArrayList<Long> coord = reference.getMethSitesCoordinates(brs.getPipelineSettings().getContext());
                            
                            HashMap<OxBisSample, Double[]> sampleMap = ((OxBisAnalysisProject)this.project).getBisulfiteMeanMethProfiles().get(reference);     	
                            if (sampleMap != null) {
                                Double[] profile = sampleMap.get(sample);
                                if (profile != null && profile.length == coord.size()) {
    								for (int i=0; i < coord.size(); i++)
    								{ 
    									int p = (int)(Math.round(profile[i]*1000));
    									
	    									out.printf(bisFormat, 
	    	                                        reference.getChr(), 
	    	                                        coord.get(i),
	    	                                        coord.get(i) + brs.getPipelineSettings().getContext().getID().length(),
	    	                                        brs.getPipelineSettings().getContext().getID(),
	    	                                        sample.getName(),
	    	                                        reference.getName(),
	    	                                        p,
	    	                                        reference.isNegative() ? "-" : "+");
    					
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
	                    	
	                    	// oxFormat supplies the label chosen from type2 above, for example
	                    	// 5-hmC when type2 is TAB.
	                    	HashMap<OxBisSample, Double[]> sampleMap = ((OxBisAnalysisProject)this.project).getoxBSMeanMethProfiles().get(reference);
	                    	
	                        if (sampleMap != null) {
	                            Double[] profile = sampleMap.get(sample);
	                            
	                            if (profile != null && profile.length == coord.size()) {
	                            	
	        	                	for (int i=0; i < coord.size(); i++)
		                    		{
	        	                		
		                    			int p = (int)(Math.round(profile[i]*1000));
		                    			
		    	                		out.printf(oxFormat,
		                        				reference.getChr(), 
		                                        coord.get(i),
		                                        coord.get(i) + brs.getPipelineSettings().getContext().getID().length(),
		                                        brs.getPipelineSettings().getContext().getID(),
		                                        sample.getName(),
		                                        reference.getName(),
		                                        p,
		                                        reference.isNegative() ? "-" : "+");
	                            		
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

	                    	// diffFormat labels the difference profiles, for example 5-hmC when
	                    	// type2 is oxBS.
	                    	HashMap<OxBisSample, Double[]> sampleMap = ((OxBisAnalysisProject)this.project).getDiffMeanMethProfiles().get(reference);
	                    	
	                        if (sampleMap != null) {
	                            Double[] profile = sampleMap.get(sample);
	                            
	                            if (profile != null && profile.length == coord.size()) {
	                            	
	        	                	for (int i=0; i < coord.size(); i++)
		                    		{ 
	        	                		
		                    			int p = (int)(Math.round(profile[i]*1000));
		                    			
		    	                		out.printf(diffFormat, reference.getChr(), 
		                                        coord.get(i),
		                                        coord.get(i) + brs.getPipelineSettings().getContext().getID().length(),
		                                        brs.getPipelineSettings().getContext().getID(),
		                                        sample.getName(),
		                                        reference.getName(),
		                                        p,
		                                        reference.isNegative() ? "-" : "+");
		                    		}
	                            }
	                        }
                            
                        }
                    }
                }
        } catch (FileNotFoundException e) {
            // run cannot throw the checked FileNotFoundException, so it is wrapped with the file
            // named in the message.
            throw new IllegalStateException("Cannot write " + bedFile, e);
        } finally {
            // Runs on success and on failure; closing flushes the buffered lines into the file.
            if (out != null) out.close();
        }
    }
    
}
