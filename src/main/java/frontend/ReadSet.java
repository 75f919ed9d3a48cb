/*
 * Holds one sample, its reference and its short-read files for a single pipeline run, either
 * bisulfite or oxBS as picked by the type string, and copies the sample, reference and read-file
 * choices into an attached PipelineSettings object. JAXB annotations choose which fields and
 * getters go into XML. The summary and results readers load tab-separated files from the settings'
 * output directory into string tables, and return null when the file is absent or reading fails.
 * Settings must be attached through setPipelineSettings before the add*ReadFile methods, the table
 * readers or hasOutput are called, since these use them without a null check.
 */
package frontend;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import pipeline.PipelineSettings;

public class ReadSet {
	
	/** the bisulfite sample of this pair of samples */
	protected BisulfiteSample bisulfiteSample;
	/** the oxBS sample of this pair of samples */
	protected OxBisSample oxBSSample;
	/** the oxBS reference */
	@XmlElement
	protected OxBisReference oxBSReference;
	/** the bisulfite reference */
	@XmlElement
	protected BisulfiteReference bisulfiteReference;
	/** the file with the bisulfite-treated short reads */
	@XmlElement
	protected String bisulfiteFile;
	/** the file with the oxBS-treated short reads */
	@XmlElement
	protected String oxBSFile;
	
	/** The <strong>PipelineSettings</strong> object that stores the settings to run the respective pipeline */
	private PipelineSettings pipelineSettings;
	
	/** name of the reference */
	@XmlElement
	public String referenceName;
	
	/** whether this is a Bisulfite or oxBS ReadSet */
	@XmlElement
	private String type;
	
	/**
	 * JAXB needs a no-argument constructor to unmarshal; every field stays null here, so type and
	 * both file strings must be filled from XML before hasReadFiles, toString or the counters run.
	 */
	ReadSet(){}

	/**
	 * Only the exact string "oxBS" selects the oxBS fields; any other type stores the pair as
	 * bisulfite, and the casts throw ClassCastException if the subclass does not match. Both file
	 * paths start empty, so the read-file counters begin at zero.
	 */
	ReadSet(Sample sample, Reference reference, String type){
		if(type.equals("oxBS")){
			this.oxBSSample = (OxBisSample) sample;
			this.oxBSReference = (OxBisReference) reference;
		}else{
			this.bisulfiteSample = (BisulfiteSample) sample;
			this.bisulfiteReference = (BisulfiteReference) reference;
		}
		referenceName = reference.getName();
		bisulfiteFile = ""; oxBSFile = "";
		this.type = type;
	}
	
	@XmlTransient
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	/**
	 * @return true if at least one read file has been specified for this set. Otherwise false. 
	 */
	public boolean hasReadFiles(){
		// An empty path counts as no file.
		return(bisulfiteFile.length()>0 || oxBSFile.length()>0);
	}
	
	/**
	 * Stores the path both here and in the settings, unlike setBisulfiteReadFile, which only
	 * changes the field.
	 */
	public void addBisulfiteReadFile(String readFile){
		this.bisulfiteFile=readFile;
		pipelineSettings.setBisulfiteReads(readFile);
	}

	public void addoxBSReadFile(String readFile){
		this.oxBSFile=readFile;
		pipelineSettings.setoxBSReads(readFile);
	}

	@Override
	public String toString(){
		// Any type other than "Bisulfite" falls through to the oxBS reference.
		if(type.equals("Bisulfite"))
			return bisulfiteReference.toString();
		else
			return oxBSReference.toString();
	}
	
	/**
	 * A derived value with no field behind it, written to XML through this getter.
	 */
	@XmlElement
	public String getReferenceFileName(){ //serialized to XML
		if(type.equals("Bisulfite"))
			return bisulfiteReference.getName();
		else
			return oxBSReference.getName();
	}
	
	@XmlElement
	public PipelineSettings getPipelineSettings(){
		return pipelineSettings;
	}
	/**
	 * The sample column is pushed only if settings exist; otherwise setPipelineSettings copies it
	 * later. Here the value is the sample's toString, while setPipelineSettings uses getName.
	 */
	public void setSample(OxBisSample s){
		this.oxBSSample=s;
		if(pipelineSettings!=null)
			pipelineSettings.setSampleCol(s.toString());
	}
	public void setSample(BisulfiteSample s){
		this.bisulfiteSample=s;
		if(pipelineSettings!=null)
			pipelineSettings.setSampleCol(s.toString());
	}
	/**
	 * Copies the sample name and reference path for the matching type into the new settings, so
	 * values set before the settings existed still reach them; a null sample or reference leaves
	 * that setting unchanged.
	 */
	public void setPipelineSettings(PipelineSettings pipelineSettingsObj){
		this.pipelineSettings=pipelineSettingsObj;
		if(type.equals("Bisulfite")){
			if(bisulfiteSample!=null)
				pipelineSettings.setSampleCol(bisulfiteSample.getName());
		}else{
			if(oxBSSample!=null)
				pipelineSettings.setSampleCol(oxBSSample.getName());
		}
		if(type.equals("Bisulfite")){
			if(bisulfiteReference!=null)
				pipelineSettings.setReference(bisulfiteReference.getReferenceFile());
		}else{
			if(oxBSReference!=null)
				pipelineSettings.setReference(oxBSReference.getReferenceFile());
		}
	}
	
	/**
	 * Counts non-empty paths, giving 0 to 2; e.g. bisulfite "a.fq" and oxBS "" give 1.
	 */
	public int getNumberOfReadFiles(){
		int i=0;
		if(bisulfiteFile.length()>0)
			i++;
		if(oxBSFile.length()>0)
			i++;
		return i;
	}
	
	/**
	 * Always two entries, bisulfite then oxBS, empty paths included.
	 */
	public ArrayList<String> getAllReadFiles(){
		ArrayList<String> l = new ArrayList<String>();
			l.add(bisulfiteFile);
			l.add(oxBSFile);
		return l;
	}
	
	/**
	 * Reads summary_<type1>.dat and keeps every line, the first included, as a row split on tabs.
	 * String.split drops trailing empty fields, so "CpG\t42\t" becomes {"CpG","42"} and rows can
	 * differ in length. A missing file or a read error gives null.
	 */
	public String[][] getBisulfiteSummaryData(){
		File summaryFile = new File(pipelineSettings.getOutDir(),"summary_"+pipelineSettings.getType1()+".dat");
		if(summaryFile.exists()){
			ArrayList<String[]> rowData = new ArrayList<String[]>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(summaryFile)));
				String line = ""; String[] row=null;
				while(line!=null){
					line = in.readLine();
					if(line!=null)
						row=line.replaceFirst("\n", "").split("\\t");
					if(line!=null && row!=null)
						rowData.add(row);
				}
				in.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace(); return null;
			} catch (IOException e) {
				e.printStackTrace(); return null;
			}
			return rowData.toArray(new String[rowData.size()][]);
		}
		return null;
	}

	/**
	 * Same parsing as the bisulfite summary, but for the file named after type2.
	 */
	public String[][] getoxBSSummaryData(){
		File summaryFile = new File(pipelineSettings.getOutDir(),"summary_"+pipelineSettings.getType2()+".dat");
		if(summaryFile.exists()){
			ArrayList<String[]> rowData = new ArrayList<String[]>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(summaryFile)));
				String line = ""; String[] row=null;
				while(line!=null){
					line = in.readLine();
					if(line!=null)
						row=line.replaceFirst("\n", "").split("\\t");
					if(line!=null && row!=null)
						rowData.add(row);
				}
				in.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace(); return null;
			} catch (IOException e) {
				e.printStackTrace(); return null;
			}
			return rowData.toArray(new String[rowData.size()][]);
		}
		return null;
	}

	/**
	 * Same parsing, for the fixed comparison summary name.
	 */
	public String[][] getCompSummaryData(){
		File summaryFile = new File(pipelineSettings.getOutDir(),"summary_Comparison.dat");
		if(summaryFile.exists()){
			ArrayList<String[]> rowData = new ArrayList<String[]>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(summaryFile)));
				String line = ""; String[] row=null;
				while(line!=null){
					line = in.readLine();
					if(line!=null)
						row=line.replaceFirst("\n", "").split("\\t");
					if(line!=null && row!=null)
						rowData.add(row);
				}
				in.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace(); return null;
			} catch (IOException e) {
				e.printStackTrace(); return null;
			}
			return rowData.toArray(new String[rowData.size()][]);
		}
		return null;
	}
	/**
	 * The readLine before the loop discards the first line as a header, so only data lines become
	 * rows; a file with only a header gives a zero-row array, while a missing file gives null.
	 */
	public String[][] getoxBSResultsTable(){
		File rtf = new File(getPipelineSettings().getOutDir(),"results_"+pipelineSettings.getType2()+".tsv");
		if(rtf.exists()){
			ArrayList<String[]> data = new ArrayList<String[]>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(rtf)));
				String line = null; String[] row=null;
				// Dropping this read would turn the header into the first data row.
				line = in.readLine();
				while(line!=null){
					line = in.readLine();
					if(line!=null)
						row= line.replaceFirst("\n", "").split("\t");
					if(line!=null && row!=null)
						data.add(row);
				}
				in.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace(); return null;
			} catch (IOException e) {
				e.printStackTrace(); return null;
			}
			return data.toArray(new String[data.size()][]);
		}
		return null;
	}
	
	/**
	 * Same header-skipping parse as the oxBS results, for the file named after type1.
	 */
	public String[][] getBisulfiteResultsTable(){
		File rtf = new File(getPipelineSettings().getOutDir(),"results_"+pipelineSettings.getType1()+".tsv");
		if(rtf.exists()){
			ArrayList<String[]> data = new ArrayList<String[]>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(rtf)));
				String line = null; String[] row=null;
				line = in.readLine();
				while(line!=null){
					line = in.readLine();
					if(line!=null)
						row= line.replaceFirst("\n", "").split("\t");
					if(line!=null && row!=null)
						data.add(row);
				}
				in.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace(); return null;
			} catch (IOException e) {
				e.printStackTrace(); return null;
			}
			return data.toArray(new String[data.size()][]);
		}
		return null;
	}

	/**
	 * Same header-skipping parse, for the fixed comparison results name.
	 */
	public String[][] getCompResultsTable(){
		File rtf = new File(getPipelineSettings().getOutDir(),"results_Summary.tsv");
		if(rtf.exists()){
			ArrayList<String[]> data = new ArrayList<String[]>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(rtf)));
				String line = null; String[] row=null;
				line = in.readLine();
				while(line!=null){
					line = in.readLine();
					if(line!=null){
						row= line.replaceFirst("\n", "").split("\t");
						if(row!=null)
						data.add(row);
					}
				}
				in.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace(); return null;
			} catch (IOException e) {
				e.printStackTrace(); return null;
			}
			return data.toArray(new String[data.size()][]);
		}
		return null;
	}
	
	/**
	 * Uses fixed file names rather than getType1: a bisulfite set looks for results_Bisulfite.tsv,
	 * any other type for the comparison table results_Summary.tsv.
	 */
	public boolean hasOutput(){
		if(type.equals("Bisulfite"))
			return new File(pipelineSettings.getOutDir(),"results_Bisulfite.tsv").exists();
		else
			return new File(pipelineSettings.getOutDir(),"results_Summary.tsv").exists();
	}
	public OxBisSample getoxBSSample() {
		return oxBSSample;
	}

	public BisulfiteSample getBisulfiteSample() {
		return bisulfiteSample;
	}

	public OxBisReference getoxBSReference() {
		return oxBSReference;
	}

	public BisulfiteReference getBisulfiteReference() {
		return bisulfiteReference;
	}

	/**
	 * The reference path reaches the settings only if they exist; otherwise setPipelineSettings
	 * picks it up for the matching type.
	 */
	public void setReference(OxBisReference reference) {
		this.oxBSReference = reference;
		if(pipelineSettings!=null)
			pipelineSettings.setReference(reference.getReferenceFile());
	}
	/**
	 * Same as the oxBS overload, for the bisulfite reference.
	 */
	public void setReference(BisulfiteReference reference){
		this.bisulfiteReference = reference;
		if(pipelineSettings!=null)
			pipelineSettings.setReference(reference.getReferenceFile());
	}
	
	public String getBisulfiteReadFile() {
		return bisulfiteFile;
	}

	public String getoxBSReadFile() {
		return oxBSFile;
	}
	/**
	 * Changes only the field, so the settings keep their earlier read path; addBisulfiteReadFile
	 * updates both.
	 */
	public void setBisulfiteReadFile(String readFile) {
		this.bisulfiteFile = readFile;
	}
	/**
	 * Changes only the field, unlike addoxBSReadFile, which also updates the settings.
	 */
	public void setoxBSReadFile(String readFile) {
		this.oxBSFile = readFile;
	}
}
