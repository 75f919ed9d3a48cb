package frontend;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import normetra.BisulfiteReferenceSequence;
import normetra.MethylationContext;

import org.biojava.bio.BioException;
import org.biojavax.SimpleNamespace;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimpleRichSequence;
import org.biojavax.bio.seq.io.FastaFormat;
import org.biojavax.bio.seq.io.RichStreamReader;
import org.biojavax.bio.seq.io.SimpleRichSequenceBuilderFactory;

/**
 * A superclass for bisulfite and oxBS references that shares methods between the two classes.
 */
public abstract class Reference {
	/* the path to the reference FASTA file */
	@XmlAttribute
	protected String reference;
	/** name of the reference */
	@XmlAttribute
	protected String name;
	
	/** ReadSets with short reads mapped to this reference */
	protected ArrayList<ReadSet> readSets = new ArrayList<ReadSet>();
	
	//start and end are -1 while unset
	/** The chromosome to extract the sequence*/
	private String chr=null;
	/** The start coordinate of the reference sequence*/
	private long start=-1;
	/** The end coordinate of the reference sequence*/
	private long end=-1;
	/** True if the reference was extracted from a negative-strand region*/
	private boolean negative = false;
	
	/**
	 * Shows the name, so a reference with a null name prints as "null".
	 */
	@Override
	public String toString() {
		return getName();
	}
	
	public void addReadSet(ReadSet rs){
		readSets.add(rs);
	}
	
	/**
	 * remove drops only the first occurrence, matched by equals.
	 */
	public void removeReadSet(ReadSet rs){
		if(readSets.contains(rs))
			readSets.remove(rs);
	}
	/**
	 * Returns the live list, so changes the caller makes alter this reference.
	 */
	public ArrayList<ReadSet> getAllReadSets(){
		return readSets;
	}
	public String getName() {
		return name;
	}
	
	@XmlAttribute
	public String getChr() {
		return chr;
	}
	public void setChr(String chr) {
		this.chr = chr;
	}
	
	@XmlAttribute
	public long getStart() {
		return start;
	}
	/**
	 * The 0-based genome start; stays -1 while unset. getMethSitesCoordinates counts the sites of a
	 * + strand reference from it (and those of a - strand reference back from the end).
	 */
	public void setStart(long start) {
		this.start = start;
	}
	
	@XmlAttribute
	public long getEnd() {
		return end;
	}
	public void setEnd(long end) {
		this.end = end;
	}
	
	@XmlAttribute
	public boolean isNegative() {
		return negative;
	}
	public void setNegative(boolean negative) {
		this.negative = negative;
	}	
	
	public boolean hasReadSets(){
		return (readSets!=null && readSets.size()>0);
	}
	
	public String getReferenceFile() {
		return reference;
	}
	
	/**
	 * Reads the first sequence of the reference FASTA file and returns the coordinates
	 * of its methylation sites in the given context: the 0-based genome start of each site's
	 * bases on the + strand.
	 */
	public ArrayList<Long> getMethSitesCoordinates(MethylationContext context){
		// On any read or parse failure the error is printed, and the list gathered so far is
		// returned, possibly empty.
		ArrayList<Long> coordinates = new ArrayList<Long>();
		
		File file = new File(getReferenceFile());
		FastaFormat ff = new FastaFormat();
		FileInputStream in = null;
		try {
			// Only the first sequence in the file is used, and any further records are ignored.
			RichStreamReader rsr = new RichStreamReader(new BufferedInputStream(in = new FileInputStream(file)), ff,
					ff.guessSymbolTokenization(file), new SimpleRichSequenceBuilderFactory(), new SimpleNamespace("Namespace"));
			RichSequence seq = rsr.nextRichSequence();
			SimpleRichSequence srs = (SimpleRichSequence) seq;
			
			BisulfiteReferenceSequence brs = new BisulfiteReferenceSequence(srs);
			List<Integer> sites = brs.getMethylationSites(context);
			for(Integer site: sites)
				coordinates.add(isNegative() ? getEnd() - site - context.getID().length() + 1 : getStart() + site - 1);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchElementException e){
			e.printStackTrace();
		} catch (BioException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return coordinates;
	}
	
	abstract public String getReferenceType();
}
