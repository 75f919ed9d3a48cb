/*
 * Loads one reference sequence and a set of reads from FASTA or FASTQ files on a worker thread,
 * and keeps each as a BisulfiteSequence. run calls loadReference first, unless firstIsReference is
 * set, in which case loadReads takes the reference from the first record of the read files. It
 * then calls loadReads and finishes through terminate, which records success and releases the
 * Synchronizable caller. Both loaders fill map and loadingOrderMap, keyed by "reference" or by
 * read name, with a running insertion index as the order. FASTQ quality characters become scores
 * through qualityIdentifierMap, and the loaders build up length and quality statistics for the
 * getters, so callers should wait for the release before reading rseq, bseq or these statistics.
 */
package pipeline;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

import normetra.BisulfiteSequence;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.bio.program.fastq.Fastq;
import org.biojava.bio.program.fastq.FastqReader;
import org.biojava.bio.program.fastq.SangerFastqReader;
import org.biojavax.SimpleNamespace;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimpleRichSequence;
import org.biojavax.bio.seq.io.FastaFormat;
import org.biojavax.bio.seq.io.RichStreamReader;
import org.biojavax.bio.seq.io.SimpleRichSequenceBuilderFactory;

public class SequenceLoader implements Runnable
{
	/**
	 * Each type is ".fa" or ".fq" once the first constructor succeeds, and it picks the parser
	 * branch in loadReference and loadReads.
	 */
	private String rseqFileName, bseqFileName, rseqFileType, bseqFileType;
	private Synchronizable caller;
	/**
	 * Holds the printable ASCII characters from '!' to '~' in code order, so a character's index
	 * is its score.
	 */
	private static final String qualityIdentifier = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
	private static final HashMap<String, Integer> qualityIdentifierMap = new HashMap<String, Integer>();
	static
	{
		// Maps each character to its position, so '!' gives 0, '5' gives 20 and 'I' gives 40.
		for(int i=0;i<qualityIdentifier.length();i++)
			qualityIdentifierMap.put(""+qualityIdentifier.charAt(i), i);
	}
	/**
	 * minQ is the lowest score that isSequenceQuality counts as good. numberOfReadReads counts
	 * reads that pass the length filter, whether or not they pass the quality test.
	 */
	private int minQ, numberOfReadReads;
	/**
	 * meanQuality sums the mean qualities of accepted FASTQ reads, and meanOverallQuality sums
	 * those of every length-passing read; the getters divide each by its member count.
	 */
	private double meanQuality, meanOverallQuality;
	private int meanQualityMember, meanOverallQualityMember;
	/**
	 * These are inclusive length bounds for FASTA and FASTQ reads. Both default to 0, so unless
	 * setMaxLength is called before run, every read of nonzero length is skipped; ".mfa" files
	 * ignore the bounds.
	 */
	private int minLength, maxLength;
	/**
	 * Holds the sum of read lengths while loading, and loadReads replaces it with the mean at its
	 * end.
	 */
	private double meanLength;
	private int noOfReads;
	public BisulfiteSequence rseq;
	public ArrayList<BisulfiteSequence> bseq;
	/**
	 * Written only by terminate and read through isSuccessful.
	 */
	boolean success;
	/**
	 * Keys are read names. A repeated name replaces the earlier entry here and in loadingOrderMap,
	 * while bseq keeps both reads.
	 */
	public HashMap<String,BisulfiteSequence> map;
	public HashMap<String,Integer> loadingOrderMap;
	/**
	 * When true, the first record of each read file is taken as the reference, and a later file's
	 * first record replaces an earlier one.
	 */
	private boolean firstIsReference;
	
	/**
	 * Built from a short label plus the full stack trace, so it is non-empty whenever it is set.
	 */
	private String message = "";
	
	/**
	 * Sets both file types from ff ("FASTA", "FASTQ" or "AUTO"); any other ff value leaves them
	 * null. With "AUTO" the extension of each name (for a folder of reads, of its first file)
	 * decides, and a name with no dot throws StringIndexOutOfBoundsException.
	 */
	public SequenceLoader(String rseqFileName, String bseqFileName, Synchronizable caller, String ff, int minQ ) throws Exception
	{
		this.rseqFileName = rseqFileName;
		this.bseqFileName = bseqFileName;
		
		try {
			// A null ff throws NullPointerException, which the catch below does not take.
			if (!ff.equals("AUTO")){
				if (ff.equals("FASTA")) 
					rseqFileType = bseqFileType = ".fa";
				else if (ff.equals("FASTQ")) 
					rseqFileType = bseqFileType = ".fq";
			}
			else {
				// The substring keeps the dot, so "ref.FASTA" gives ".FASTA", which lowercases to
				// ".fasta" and selects ".fa".
				String temptype = rseqFileName.substring(rseqFileName.lastIndexOf("."));
	
				temptype = temptype.toLowerCase();
				if (temptype.equals(".fasta") || temptype.equals(".fas") || temptype.equals(".fna") || temptype.equals(".frn") ||
						temptype.equals(".ffn") || temptype.equals(".fa") || temptype.equals(".faa") || temptype.equals(".mpfa") ||
						temptype.equals(".fsa")) rseqFileType = ".fa";
				else if (temptype.equals(".fq")  || temptype.equals(".fastq")) rseqFileType = ".fq";
				else throw new IllegalArgumentException("Wrong File format");
				
				// A folder of reads takes the type of its first file.
				File reads = new File(bseqFileName);
				// Which file counts as first depends on the order File.list returns; an empty
				// folder falls back to the folder's own name.
				String readsName = reads.isDirectory() && reads.list().length > 0 ? reads.list()[0] : bseqFileName;
				temptype = readsName.substring(readsName.lastIndexOf("."));
				temptype = temptype.toLowerCase();
				if (temptype.equals(".fasta") || temptype.equals(".fas") || temptype.equals(".fna") || temptype.equals(".frn") ||
						temptype.equals(".ffn") || temptype.equals(".fa") || temptype.equals(".faa") || temptype.equals(".mpfa") ||
						temptype.equals(".fsa")) bseqFileType = ".fa";
				else if (temptype.equals(".fq")  || temptype.equals(".fastq")) bseqFileType = ".fq";
				else throw new IllegalArgumentException("Wrong File format");
			}
			
		} 
		catch (IllegalArgumentException e) {
			// Because the stack trace is appended, the message is non-empty, so throwException
			// throws and the constructor ends here.
			message = "Wrong file name " + convertException(e);		
			throwException(message);
		}
		
		// These fields are reached only when type detection succeeded.
		this.caller = caller;
		loadingOrderMap = new HashMap<String,Integer>();
		map = new HashMap<String,BisulfiteSequence> ();
		meanOverallQuality =  meanQuality= 0;
		meanOverallQualityMember = meanQualityMember = 0;
		this.minQ = minQ;
		meanLength = 0;
	}
	
	/**
	 * Sets only the file names, the caller and the two maps; both file types stay null and minQ
	 * stays 0.
	 */
	public SequenceLoader(String rseqFileName, String bseqFileName, Synchronizable caller )
	{
		this.rseqFileName = rseqFileName;
		this.bseqFileName = bseqFileName;
		this.caller = caller;
		loadingOrderMap = new HashMap<String,Integer>();
		map = new HashMap<String,BisulfiteSequence> ();
	}
	
	public void run() 
	{
		// With firstIsReference set, the reference comes from the read files inside loadReads.
		if (!firstIsReference) {
		try {
			// A false return means the loader has already called terminate.
			if (!loadReference()) return;
		} catch (Exception e1) {
			// This also receives the exceptions raised by throwException in the loaders' catch
			// blocks, so those failures end here with terminate(false).
			e1.printStackTrace();
			terminate(false);
			return;
		}
		}
		try {
			if (!loadReads()) return;
		} catch (Exception e) {
			e.printStackTrace();
			terminate(false);
			return;
		}
		terminate(true);
	}
	
	private boolean loadReads() throws Exception {
		File bf = new File(bseqFileName);
		File[] SequenceFiles;
		// A folder's files are all parsed with the single bseqFileType, except for ".mfa" files.
		if (bf.isDirectory()) {
			SequenceFiles = bf.listFiles();
		} else {
			SequenceFiles = new File[1];
			SequenceFiles[0] = bf;
		}

		
		ArrayList<BisulfiteSequence> rbsl = new ArrayList<BisulfiteSequence>();
		// k is shared across all files, so the order index keeps counting from one file to the
		// next; the reference takes its index first when firstIsReference is set.
		Integer k = 0;
		numberOfReadReads = 0;
		for (File file : SequenceFiles) {
		  // The extension match is case-sensitive. ".mfa" files are read as FASTA with no length
		  // filter, whatever bseqFileType is.
		  if(file.getName().substring(file.getName().lastIndexOf(".")).equals(".mfa")) {
			FileInputStream in = null;
			try
			{
				FastaFormat ff = new FastaFormat();
				// guessSymbolTokenization inspects the file to choose the alphabet used to parse
				// its records.
				RichStreamReader rsr = new RichStreamReader(new BufferedInputStream(in = new FileInputStream(file)), ff, 
							ff.guessSymbolTokenization(file), new SimpleRichSequenceBuilderFactory(), new SimpleNamespace("Namespace"));

				if (firstIsReference) 
				{
					// The first record of this file becomes the reference and is not added to the
					// reads.
					RichSequence rs = rsr.nextRichSequence();
					SimpleRichSequence rsrs = (SimpleRichSequence) rs;
					rseq = new BisulfiteSequence(rsrs);
					loadingOrderMap.put("reference", k++);
					map.put("reference",rseq);
				}
				
				while (rsr.hasNext()) 
				{	
					RichSequence seq = rsr.nextRichSequence();
					
					meanLength += seq.length();
					++noOfReads;
					SimpleRichSequence srs = (SimpleRichSequence) seq;
					BisulfiteSequence bs = new BisulfiteSequence(srs);
					rbsl.add(bs);
					loadingOrderMap.put(bs.getName(), k++);
					map.put(bs.getName(),bs);
					++numberOfReadReads;

				}
			} catch (FileNotFoundException e)	{
				message = "Couldn't load one or more files." + convertException(e);		
				// throwException throws here, so the exception reaches run. The finally block
				// still closes the stream.
				throwException(message);
				terminate(false);
				return false;
			} catch (NoSuchElementException e) {
				message = "Couldn't load one or more files." + convertException(e);		
				throwException(message);
				terminate(false);
				return false;
			} catch (BioException e) {
				message = "Syntax error in regular-expression pattern" + convertException(e);		
				throwException(message);
				terminate(false);
				return false;
			} catch (IOException e) {
				message = "Couldn't guess symbol tokenization" + convertException(e);		
				throwException(message);
				terminate(false);
				return false;
			} finally {
				if (in != null) in.close();
			}
			
		  } else if ((bseqFileType.equals(".fa"))) {
			  	FileInputStream in = null;
			  	try {
					FastaFormat ff = new FastaFormat();
					RichStreamReader rsr = new RichStreamReader(new BufferedInputStream(in = new FileInputStream(file)), ff, 
								ff.guessSymbolTokenization(file), new SimpleRichSequenceBuilderFactory(), new SimpleNamespace("Namespace"));

					if (firstIsReference) 
					{
						RichSequence rs = rsr.nextRichSequence();
						SimpleRichSequence rsrs = (SimpleRichSequence) rs;
						rseq = new BisulfiteSequence(rsrs);
						loadingOrderMap.put("reference", k++);
						map.put("reference",rseq);
					}
					
					while (rsr.hasNext()) 
					{	
						RichSequence seq = rsr.nextRichSequence();
						// Reads outside the bounds are neither stored nor counted in any
						// statistic.
						if(seq.length() >= minLength && seq.length() <= maxLength) 
						{
							meanLength += seq.length();
							++noOfReads;
							SimpleRichSequence srs = (SimpleRichSequence) seq;
							BisulfiteSequence bs = new BisulfiteSequence(srs);
							rbsl.add(bs);
							loadingOrderMap.put(bs.getName(), k++);
							map.put(bs.getName(),bs);
							++numberOfReadReads;
						}
					}
				} catch (FileNotFoundException e)	{
					message = "Couldn't load one or more files." + convertException(e);		
					throwException(message);
					terminate(false);
					return false;
				} catch (NoSuchElementException e) {
					message = "Couldn't load one or more files." + convertException(e);		
					throwException(message);
					terminate(false);
					return false;
				} catch (BioException e) {
					message = "Syntax error in regular-expression pattern" + convertException(e);		
					throwException(message);
					terminate(false);
					return false;
				} catch (IOException e) {
					message = "Couldn't guess symbol tokenization" + convertException(e);		
					throwException(message);
					terminate(false);
					return false;
				} finally {
					if (in != null) in.close();
				}
	    	} else if (bseqFileType.equals(".fq"))	{
		
			FastqReader reader = new SangerFastqReader();
			SimpleRichSequence srs = null;
			boolean firstRun = true;
			
			try {
				// SangerFastqReader reads the file's Sanger-encoded records one by one.
				for (Fastq fastq : reader.read(file)) {
					// The record description serves as both identifier and name of the sequence.
					String name = fastq.getDescription();
					String seq = fastq.getSequence();
					String quality = fastq.getQuality();
	
					FiniteAlphabet dna = (FiniteAlphabet) AlphabetManager.alphabetForName("DNA");
					SymbolTokenization parser = dna.getTokenization("token");
					// Parses the bases against the DNA alphabet; a non-DNA character raises a
					// BioException subclass, which the catch below handles.
					SymbolList symbl = new SimpleSymbolList(parser, seq);
					
					if(firstIsReference && firstRun) //special case: the reference is inside the same file chosen for the reads
					{
						srs = new SimpleRichSequence(new SimpleNamespace("Namespace"), name, name, 0, symbl, 0.0);
						rseq = new BisulfiteSequence(srs);
						loadingOrderMap.put("reference", k++);
						map.put("reference",rseq);
					}
					else if(seq.length() >= minLength && seq.length() <= maxLength) 
					{
						// Length statistics include reads that fail the quality test.
						meanLength += seq.length();
						++noOfReads;
						boolean q = isSequenceQuality(quality, 5); //it's set to 5% now
						// This mean is computed for every length-passing read, because it also
						// feeds the overall mean.
						double mq = findMeanSequenceQuality(quality);
						if (q) 
						{
							srs = new SimpleRichSequence(new SimpleNamespace("Namespace"), name, name, 0, symbl, 0.0);
							BisulfiteSequence bs = new BisulfiteSequence(srs);
							rbsl.add(bs);
							loadingOrderMap.put(bs.getName(), k++);
							map.put(bs.getName(),bs);
							meanQuality += mq;
							++meanQualityMember;
						}
						// Counted whether or not the read was accepted, so this can exceed bseq's
						// size.
						++numberOfReadReads;
						meanOverallQuality += mq;
						++meanOverallQualityMember;
					}
					// firstRun is declared per file, so with firstIsReference each FASTQ file
					// gives up its first record.
					firstRun = false;
				}
			} catch (NoSuchElementException e) {
				message = "Couldn't load one or more files." + convertException(e);		
				throwException(message);
				terminate(false);
				return false;
			} catch (BioException e) {
				message = "Syntax error in regular-expression pattern" + convertException(e);		
				throwException(message);
				terminate(false);
				return false;
			} catch (IOException e) {
				message = "Couldn't open file" + convertException(e);		
				throwException(message);
				terminate(false);
				return false;
			}
		}
		else {
				// An unknown read type releases the caller with failure and leaves bseq null.
				terminate(false);
				return false;
		    }
			
		}
		// The lengths of all files are summed and divided once. With no reads it is 0/0, which
		// gives NaN.
		meanLength /= noOfReads;
		// bseq stays null until this point, so the getters that iterate it need a successful load.
		bseq = rbsl;
		return true;
	}

	/**
	 * For FASTA this keeps the first record of the file; for FASTQ it keeps the last one.
	 */
	private boolean loadReference() throws Exception 
	{
		File rf = new File(rseqFileName);
		
		if(rseqFileType.equals(".fa")) {
	
			FastaFormat ff = new FastaFormat();
			
			RichSequence seq = null;
			FileInputStream in = null;
			
			try {
				RichStreamReader rsr = new RichStreamReader(new BufferedInputStream(in = new FileInputStream(rf)), ff, 
							ff.guessSymbolTokenization(rf), new SimpleRichSequenceBuilderFactory(), new SimpleNamespace("Namespace"));
				// Only one record is read; any further records are ignored.
				seq = rsr.nextRichSequence();
			} catch (FileNotFoundException e)	{
				message = "Couldn't load one or more files." + convertException(e);		
				throwException(message);
				terminate(false);
				return false;
			} catch (IOException e) {
				message = "Couldn't open file" + convertException(e);		
				throwException(message);
				terminate(false);
				return false;
			} catch (NoSuchElementException e) {
				message = "Couldn't load one or more files." + convertException(e);		
				throwException(message);
				terminate(false);
				return false;
			} catch (BioException e) {
				message = "Syntax error in regular-expression pattern" + convertException(e);		
				throwException(message);
				terminate(false);
				return false;
			} finally {
				if (in != null) in.close();
			}
	
			SimpleRichSequence srs = (SimpleRichSequence) seq;
			rseq = new BisulfiteSequence(srs);
			loadingOrderMap.put("reference", 0);
			map.put("reference",rseq);
		} else if (rseqFileType.equals(".fq")) {
			
			
			FastqReader reader = new SangerFastqReader();
			
			SimpleRichSequence srs = null;
	
			try {
				// Each record replaces srs, so the last record becomes the reference. An empty
				// file leaves srs null.
				for (Fastq fastq : reader.read(new File(rseqFileName)))
				{
					String name = fastq.getDescription();
					String seq = fastq.getSequence();
	
					FiniteAlphabet dna = (FiniteAlphabet) AlphabetManager.alphabetForName("DNA");
					SymbolTokenization parser = dna.getTokenization("token");
					SymbolList symbl = new SimpleSymbolList(parser, seq);
					srs = new SimpleRichSequence(new SimpleNamespace("Namespace"), name, name, 0, symbl, 0.0);
	
				}
			} catch (BioException e) {
				message = "Syntax error in regular-expression pattern" + convertException(e);		
				throwException(message);
				terminate(false);
				return false;
			}catch (NoSuchElementException  e) {
				message = "Couldn't load one or more files." + convertException(e);		
				throwException(message);
				terminate(false);
				return false;
			}catch (IOException e) {
				message = "Couldn't open file" + convertException(e);		
				throwException(message);
				terminate(false);
				return false;
			}
	
			rseq = new BisulfiteSequence(srs);
			loadingOrderMap.put("reference", 0);
			map.put("reference",rseq);
		} else {
			terminate(false);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Records the outcome before release, so the released caller reads the final value of success.
	 */
	private void terminate(boolean success) 
	{
		this.success = success;
		// A null caller is allowed, and then only success is set.
		if (caller!=null) caller.release();
	}
	
	/**
	 * Returns the printed stack trace of e as a string, which becomes part of the error message.
	 */
	public String convertException(Exception e)
	{
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		return result.toString();
	}
	
	public void throwException(String message) throws Exception
	{	
		// An empty message throws nothing.
		if(!message.equals("")) throw new Exception(message);
	} 

	public boolean isSuccessful()
	{
		return success;
	}
	
	public String getReferenceString()
	{
		// Needs a loaded reference, because rseq is null before loading.
		return rseq.getSeqString();
	}
	
	public String[] getBisSequenceStrings()
	{
		ArrayList<String> strings = new ArrayList<String>();
		for (BisulfiteSequence bs : bseq) strings.add(bs.getSeqString());
		return strings.toArray(new String[strings.size()]);
	}
	
	public ArrayList<BisulfiteSequence> getBisSequences()
	{
		return bseq;
	}
	
	public String[] getBisSequenceNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		for (BisulfiteSequence bs : bseq) names.add(bs.getName());
		return names.toArray(new String[names.size()]);
	}
	
	public BisulfiteSequence getSequence(String label) {
		// Wraps the stored sequence in a new BisulfiteSequence; an unknown label passes null to
		// that constructor.
		return new BisulfiteSequence(map.get(label));
	}
	
	/**
	 * Must be set before run, because run and loadReads read it.
	 */
	public void setFirstIsReference(boolean doAlignment) {
		this.firstIsReference = doAlignment;
	}
	
	public boolean isFirstIsReference() {
		return firstIsReference;
	}
	
	public HashMap<String, BisulfiteSequence> getSequenceMap() {
		return map;
	}

	/**
	 * Fails once the count of scores below minQ reaches percent of the length. For 40 scores at 5%,
	 * that limit is 2; for 19 scores one low score fails.
	 */
	public boolean isSequenceQuality(String q, int percent) {
		int numberOfFails = 0;
		for (int i=0;i<q.length();i++) {
			// A character outside '!' to '~' is not in the map, and unboxing the null result
			// throws NullPointerException.
			int j = qualityIdentifierMap.get(""+q.charAt(i));
			if (j < minQ) {
				++numberOfFails;
			}	
			// The check runs after each character, so the method returns as soon as the limit is
			// reached. An empty string skips the loop and passes.
			if (numberOfFails*100 >= q.length()*percent)
					return false; 
		}
		return true;
	}

	public double findMeanSequenceQuality(String q) {
		double sum = 0;
		for (int i=0;i<q.length();i++) {
			int j = qualityIdentifierMap.get(""+q.charAt(i));
			sum += j;
		}	
		// Divides the summed scores by the string length, so "5I" gives (20+40)/2 = 30; an empty
		// string gives NaN.
		return sum/q.length();
	}

	public double getMeanSequenceQuality() {
		// Returns NaN when no read was accepted.
		return meanQuality/meanQualityMember;
	}
	
	public double getMeanReadLength() {
		// Already a mean after loadReads, not a sum.
		return meanLength;
	}
	
	public double getOverallMeanSequenceQuality() {
		return meanOverallQuality/meanOverallQualityMember;
	}

	public String getReadFileType() {
		return bseqFileType;
	}

	public int getNumberOfReadReads() {
		return numberOfReadReads;
	}

	public void setMinLength(int ml) {
		minLength = ml;
	}
	
	public int getMinLength() {
		return minLength;
	}

	public void setMaxLength(int ml) {
		maxLength = ml;
	}
	
	public int getMaxLength() {
		return maxLength;
	}
	
}
