/*
 * Describes one read set's analysis: its output folder, two treatment names, methylation context,
 * reference, the two read files and the sample column. Field access binds the private fields to
 * XML directly, with no getters or setters involved. The public constructor fixes the first four
 * values, and the rest are filled in through the setters afterwards.
 */
package pipeline;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import normetra.MethylationContext;

/**
 * The settings one read set is analysed with: its output folder, treatments, methylation
 * context, reference file, read files and sample name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PipelineSettings {

	private String outDir;
	private String type1;
	private String type2;
	/**
	 * The initial value survives only on the no-argument path; the public constructor overwrites
	 * it with whatever it is given.
	 */
	private String contextString = "CG";
	private String reference;
	private String bisulfiteReads;
	private String oxBSReads;
	private String sampleCol;

	/**
	 * Package-private and empty; it exists for JAXB, which needs a no-argument constructor to
	 * create instances while unmarshalling.
	 */
	PipelineSettings() {
	}

	public PipelineSettings(String outDir, String type1, String type2, String contextString) {
		this.outDir = outDir;
		this.type1 = type1;
		this.type2 = type2;
		this.contextString = contextString;
	}

	public String getOutDir() {
		return outDir;
	}

	public String getType1() {
		return type1;
	}

	public String getType2() {
		return type2;
	}

	public MethylationContext getContext() {
		// Only an exact match with the ID of C yields C; every other string, including "CG" and
		// unknown text, falls back to CG.
		return contextString.equals(MethylationContext.C.getID()) ? MethylationContext.C : MethylationContext.CG;
	}

	public String getReference() {
		return reference;
	}

	public String getBisulfiteReads() {
		return bisulfiteReads;
	}

	public String getoxBSReads() {
		return oxBSReads;
	}

	public String getSampleCol() {
		return sampleCol;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setBisulfiteReads(String bisulfiteReads) {
		this.bisulfiteReads = bisulfiteReads;
	}

	public void setoxBSReads(String oxBSReads) {
		this.oxBSReads = oxBSReads;
	}

	public void setSampleCol(String sampleCol) {
		this.sampleCol = sampleCol;
	}
}
