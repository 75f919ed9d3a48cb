/*
 * Holds a two-row alignment (a reference row and a second, bisulfite row, each keyed by label) and
 * derives methylation measures from it. Site searches run a context's regex over the reference
 * row's text. getMethylationPattern then reads each site's columns in another row, the bisulfite
 * row by default, and scores the site 1, 0 or null. The level, missing-site, identity and
 * conversion-rate methods all aggregate that pattern. Returned positions are 1-based columns,
 * matching BioJava's symbolAt and subList indexing.
 */
package normetra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.alignment.SimpleAlignment;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.regex.RegexException;

public class BisulfiteAlignment extends SimpleAlignment {

	private static final long serialVersionUID = 8929942965424096359L;
	private String reference;
	private String bisulfite;
	private double score;
	private FeatureHolder featureHolder;

	/**
	 * The bisulfite label is whichever of the first two labels is not the reference. If the
	 * reference label is absent, indexOf gives -1 and the first label is taken.
	 */
	public BisulfiteAlignment(Map<String,SymbolList> slm, String referenceLabel){
		super(slm);
		this.reference = referenceLabel;
		List<String> ll = getLabels();
		int i = ll.indexOf(reference);
		if(i == 0){
			this.bisulfite = ll.get(1);		
		}else{
			this.bisulfite = ll.get(0);
		}
	}

	public String getBisulfiteLabel(){
		return this.bisulfite;
	}

	private SymbolList getReference(){
		return this.symbolListForLabel(this.reference);
	}

	/**
	 * The matcher runs on the substring from start (inclusive) to end (exclusive), so positions
	 * are 1-based relative to start. Example: start 10 with a match at substring index 2 yields 3,
	 * not 13. Restarting each find one past the previous match start keeps overlapping matches.
	 */
	public List<Integer> getMethylationSites(MethylationContext context, int start, int end) throws RegexException, IllegalAlphabetException{
		ArrayList<Integer> sites = new ArrayList<Integer>();
		Pattern mp = Pattern.compile(context.getMethylatedState()); 
		SymbolList ref = this.getReference();
		Matcher m = mp.matcher(ref.seqString().substring(start, end));
		while(m.find(sites.size() == 0 ? 0 : m.start()+1)){
			sites.add(m.start()+1); // we store the position in the alignment, not in the original sequence; hence add 1
		}
		return sites;
	}

	public List<Integer> getMethylationSites(MethylationContext context) throws RegexException, IllegalAlphabetException{
		return getMethylationSites(context,0,this.length());
	}
	
	/**
	 * Unlike getMethylationSites, this searches the full reference text from beginIndex, so
	 * positions are absolute. The loop stops at the first match whose end passes endIndex.
	 * Example: a match over 0-based indices 4 and 5 has m.end() 6 and is stored as {5, 6}, its
	 * first and last 1-based columns.
	 */
	public List<Integer[]> getMethylationSites2(MethylationContext context, int beginIndex, int endIndex) throws RegexException, IllegalAlphabetException{
		ArrayList<Integer[]> sites = new ArrayList<Integer[]>();
		Pattern mp = Pattern.compile(context.getMethylatedState()); 
		SymbolList ref = this.getReference();
		Matcher m = mp.matcher(ref.seqString());
		while(m.find(sites.size() == 0 ? beginIndex : m.start()+1) && m.end() <= endIndex){
						// matched region is from m.start() to m.end()-1
			sites.add(new Integer[]{m.start()+1, m.end()}); //since we store the position in the alignment and not in the original sequence, we add 1.
													//For computational convenience we add 1 to m.start() only, the m.end() stays as it is.
		}
		return sites;
	}

	public List<Integer[]> getMethylationSites2(MethylationContext context) throws RegexException, IllegalAlphabetException{
		return getMethylationSites2(context, 0, this.length());
	}
	
	
	/**
	 * Each site region is cut from the label's row and tested. A methylated-state match scores 1;
	 * otherwise an unmethylated-state match scores 0; otherwise the site is null. For regions
	 * longer than one column, the columns after the first must also match the rest of the pattern,
	 * or the site becomes null.
	 */
	public List<Integer> getMethylationPattern(MethylationContext context, String label, int beginIndex, int endIndex) 
	throws RegexException, IllegalAlphabetException {
		ArrayList<Integer> mp = new ArrayList<Integer> ();

		List<Integer[]> sites = this.getMethylationSites2(context, beginIndex, endIndex);	
		Iterator<Integer[]> ir = sites.iterator();
		while (ir.hasNext() ) {
			Integer[] region = ir.next();
			int start = region[0]; //start is the index of the first C
			int end = region[1]; //end is the index after the last C as would be used by a substring method.
			SymbolList sl = this.symbolListForLabel(label);
			end = Math.min(end, sl.length()); //adjust the end if it is outside the sequence
			// subList is 1-based and inclusive at both ends, so the region {5, 6} returns exactly
			// columns 5 and 6.
			String complement = sl.subList(start, end).seqString();

			//define rest of sequence for more robust methylation status detection
			Pattern meth = Pattern.compile(context.getMethylatedState());
			// This drops the first character of the pattern text, so for a pattern text CG the
			// rest is G. Pattern.matches then requires columns start+1..end to match that rest in
			// full, not just as a prefix.
			String methRest = meth.pattern().substring(1, meth.pattern().length());
			Pattern umeth = Pattern.compile(context.getUnmethylatedState());
			String umethRest = umeth.pattern().substring(1, umeth.pattern().length());

			Matcher methMatcher = meth.matcher(complement);
			Matcher umethMatcher = umeth.matcher(complement);

			if(methMatcher.find()){
				if (start+1 < end){ 
					StringBuffer seqRest = new StringBuffer(sl.subList(start+1, end).seqString());

					if (Pattern.matches(methRest, seqRest)){
						mp.add(1);}
					else mp.add(null);
				} else mp.add(1);	
			} else if(umethMatcher.find()){
				if(start+1 < end ){
					StringBuffer	seqRest = new StringBuffer(sl.subList(start+1, end).seqString());
					if (Pattern.matches(umethRest,seqRest)) {
						mp.add(0);

					}else{ 
						mp.add(null);						
					}
				} else {
					mp.add(0);
				}
			} else mp.add(null);
		}
		return mp;
	}

	public List<Integer> getMethylationPattern(MethylationContext context, String label) throws RegexException, IllegalAlphabetException {
		return getMethylationPattern(context, label, 0, this.length());
	}

	public List<Integer> getMethylationPattern(MethylationContext context, int beginIndex, int endIndex) throws RegexException, IllegalAlphabetException {
		return getMethylationPattern(context, this.bisulfite, beginIndex, endIndex);
	}

	public List<Integer> getMethylationPattern(MethylationContext context) throws RegexException, IllegalAlphabetException {
		return getMethylationPattern(context, this.bisulfite);
	}

	/**
	 * Averages the determined entries of the default pattern and leaves nulls out of both counts.
	 * Example: [1, 0, null, 1] gives 2/3. With no determined sites the division is 0.0/0 and the
	 * result is NaN.
	 */
	public Double getMethLevel(MethylationContext context) throws RegexException, IllegalAlphabetException{
		List<Integer> mp = getMethylationPattern(context);
		int ns = 0;
		int ms = 0;
		for(Integer site : mp){
			if(site != null){
				ns++;
				ms += site;
			}
		}
		return (double)ms/ns;
	}

	/**
	 * On a regex or alphabet exception this returns 0.0, so 0.0 can also mean the search threw.
	 */
	public Double getCGMethLevel(){
		Double ml = 0.0;
		try {
			ml = getMethLevel(MethylationContext.CG);
		} catch (RegexException e) {
			e.printStackTrace();
		} catch (IllegalAlphabetException e) {
			e.printStackTrace();
		}
		return ml;
	}

	public void setScore(double score) {
		this.score  = score;
	}

	public double getAlignmentScore() {
		return score;
	}

	/**
	 * Returns the fraction of columns startColumn..endColumn, both inclusive, where the reference
	 * and bisulfite symbols are equal; each equal pair adds 1/length. Example: columns 1..4 with
	 * three equal pairs give 0.75. A reversed range returns 0.
	 */
	public double getRangedSequenceIdentity(int startColumn, int endColumn) throws Exception {
		if(startColumn < 0 || endColumn > this.length()){
			throw new Exception("Invalid start and end columns " + (endColumn < startColumn));
		}else if(endColumn < startColumn){
			return 0;
		}
		double si = 0;
		int length = (endColumn - startColumn + 1);
		for(int col = startColumn; col <= endColumn; col++){
			si += (double)(this.symbolAt(this.reference,col).equals(this.symbolAt(this.bisulfite, col)) ? 1 : 0)/length;
		}
		return si;
	}

	/**
	 * Walks forward from column 1 past leading gap symbols in the given row.
	 */
	private int getFirstNonGapIndex(String label) {
		int startIndex = 1;
		while(this.symbolAt(label, startIndex).equals(DNATools.getDNA().getGapSymbol())) startIndex++;
		return startIndex;
	}

	/**
	 * Walks backward from the last column past trailing gap symbols in the given row.
	 */
	private int getLastNonGapIndex(String label) {
		int endIndex = this.length();
		while(this.symbolAt(label, endIndex).equals(DNATools.getDNA().getGapSymbol())) endIndex--;
		return endIndex;
	}

	private int getNumberOfNonGapChars(String label) {
		int startIndex = 1;
		int endIndex = this.length();
		int n=0;
		for(int i = startIndex; i<=endIndex; i++){
			if(!this.symbolAt(label, i).equals(DNATools.getDNA().getGapSymbol())){
				n++;
			}
		}
		return n;
	}

	/**
	 * Counts sites of MethylationContext.C that score 0 in the bisulfite row (1 - 0 adds 1 each).
	 * It then takes the raw identity over the first-to-last non-gap span of whichever row has
	 * fewer non-gap symbols, and adds the count divided by that span's column count. Example: raw
	 * 0.90 over 100 columns with 5 such sites gives 0.95; the result is capped at 1.
	 */
	public double getSequenceIdentity() {
		int umeth = 0;
		try {
			for(Integer state : this.getMethylationPattern(MethylationContext.C)){
				if(state != null){
					umeth += (1 - state);
				}
			}
		} catch (RegexException e1) {
			e1.printStackTrace();
		} catch (IllegalAlphabetException e1) {
			e1.printStackTrace();
		}
		double si=0;
		try {
			int lr = this.getNumberOfNonGapChars(this.reference);
			int lbs = this.getNumberOfNonGapChars(this.bisulfite);

			if(lr < lbs){
				si = this.getRangedSequenceIdentity(getFirstNonGapIndex(this.reference), this.getLastNonGapIndex(this.reference))
				+(double)umeth/(this.getLastNonGapIndex(this.reference) - this.getFirstNonGapIndex(this.reference) + 1);
			}else{
				si = this.getRangedSequenceIdentity(getFirstNonGapIndex(this.bisulfite), this.getLastNonGapIndex(this.bisulfite))
				+(double)umeth/(this.getLastNonGapIndex(this.bisulfite) - this.getFirstNonGapIndex(this.bisulfite) + 1);
			}
		}catch(Exception e){
			// Any exception here leaves si at 0, so the method returns 0.
			e.printStackTrace();
		}
		return Math.min(1, si);
	}

	/*
	 * Just a helper method to transform the methylation pattern to a string, with "x" for undetermined sites
	 */
	public String getMethPatternString(MethylationContext context) throws RegexException, IllegalAlphabetException{
		// Example: pattern [1, 0, null] becomes "10x".
		List<Integer> mpa = this.getMethylationPattern(context);
		StringBuffer sb = new StringBuffer();
		for(Integer ms: mpa){
			sb.append(ms != null ? ms : "x");
		}
		return sb.toString();
	}

  /**
   * Counts the null entries of the default pattern, meaning sites whose state could not be read
   * from the bisulfite row.
   */
  public int getMissingSites(MethylationContext context){
	  int missing = 0;
	  List<Integer> sites = null;
		try {
			sites = this.getMethylationPattern(context);
		} catch (RegexException e1) {
			e1.printStackTrace();
		} catch (IllegalAlphabetException e1) {
			e1.printStackTrace();
		}
				
		for(Integer site: sites){
			if(site == null){
				missing++;
			}
		}
		return missing;
  }

  public double getMissingSitesFraction(MethylationContext context){
	double value = 0.0;
	
	try {
		// The denominator comes from getMethylationSites over the whole reference row. When both
		// counts are zero the result is NaN; on a regex or alphabet exception it stays 0.0.
		value = (double)this.getMissingSites(context)/(this.getMethylationSites(context).size());
	} catch (RegexException e) {
		e.printStackTrace();
	} catch (IllegalAlphabetException e) {
		e.printStackTrace();
	} 
	return value;
  }

  public double getMissingCGSites(){
	  return this.getMissingSites(MethylationContext.CG);
  }

  public double getMissingCGSitesFraction(){
	  return this.getMissingSitesFraction(MethylationContext.CG); 
  }

  public double getConversionRate(MethylationContext context){

	  // Limits the rate to columns covered by both rows: from the later of the two first non-gap
	  // columns to the earlier of the two last ones.
	  return this.getRangedConversionRate(context, Math.max(getFirstNonGapIndex(this.reference), getFirstNonGapIndex(this.getBisulfiteLabel())),
			  Math.min(getLastNonGapIndex(this.reference), getLastNonGapIndex(this.getBisulfiteLabel())));
  }

  /**
   * 
   * @param context The methylation context
   * @param start The first nucleotide position in a DIRECT alignment starting from 1
   * @param end The last nucleotide position in a DIRECT alignment starting from 1
   * @return the fraction of converted non-methylatable Cs, or NaN if none were found
   */
  public double getRangedConversionRate(MethylationContext context, int start, int end){
	  // Stays NaN when the search throws or no site is determined.
	  double cr = Double.NaN;
	  try {
		// The given context's complement states become the methylated and unmethylated patterns.
		// In the resulting pattern, 0 entries count as converted and 1 entries as unconverted.
		MethylationContext nonMethylatableCs = 
			  new MethylationContext("non"+context.getID()
					  ,context.getComplementMethylatedState()
					  ,context.getComplementUnmethylatedState(),"","");
		
		 // start is a 1-based column; the pattern search takes the 0-based string index
		 List<Integer> pattern = this.getMethylationPattern(nonMethylatableCs, start - 1, end);
		 
		// Only entries scored 0 or 1 count. Example: [0, 0, 1, null] gives 2/(2+1), about 0.667.
		if (Collections.frequency(pattern, new Integer(0)) +  
			Collections.frequency(pattern, new Integer(1))>0)	  {
			cr = (double)Collections.frequency(pattern, new Integer(0))/
			(Collections.frequency(pattern, new Integer(0)) +  Collections.frequency(pattern, new Integer(1)));
			
		}	 
		  
	} catch (RegexException e) {
		e.printStackTrace();
	} catch (IllegalAlphabetException e) {
		e.printStackTrace();
	}
	return cr;
  }


	public static void main(){

	}


	public FeatureHolder getFeatures() {
		return this.featureHolder;
	}

	public void setFeatures(FeatureHolder fh) {
		this.featureHolder = fh;
	}

	/**
	 * For each reference column whose symbol is neither an ordinary atomic symbol nor a gap, such
	 * as an ambiguity symbol, collects the bisulfite row's token at that column. The symbol kind
	 * is tested by its runtime class-name string. A column whose token lookup throws is printed
	 * and skipped, so the list can be shorter than the number of such columns.
	 */
	public ArrayList<String> getPolymorphisms() {
		ArrayList<String> result = new ArrayList<String>();
		SymbolList rsl = this.symbolListForLabel(this.reference);
		SymbolList bsl = this.symbolListForLabel(this.bisulfite);
		for(int i = 1; i <= rsl.length(); i++){
			Symbol s = rsl.symbolAt(i);
			if(!s.getClass().toString().equals("class org.biojava.bio.symbol.AlphabetManager$WellKnownAtomicSymbol") &&
					!s.getClass().toString().equals("class org.biojava.bio.symbol.AlphabetManager$WellKnownGapSymbol")){
				try {
					result.add(new Character(DNATools.dnaToken(bsl.symbolAt(i))).toString());
				} catch (IllegalSymbolException e) {
					e.printStackTrace();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}


	public int getLength() {
		return this.length();
	}


}
