/*
 * Extends a BioJava rich sequence with three additions: a character-by-character identity measure,
 * creation of methylation-site features, and a listing of ambiguous positions. The constructor
 * taking an existing sequence passes its namespace, name, accession and versions to the parent,
 * with a new SimpleSymbolList built from its symbols. createFeature handles SimpleMethylationSite
 * templates itself and defers every other template to the parent.
 */
package normetra;

import java.util.ArrayList;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.ontology.InvalidTermException;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeSupport;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Namespace;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimpleRichSequence;

public class BisulfiteSequence extends SimpleRichSequence {

	 public BisulfiteSequence(){	
	 }
	 
	 public BisulfiteSequence(SimpleRichSequence srs){
		 
		 super(srs.getNamespace(), srs.getName(), srs.getAccession(), 
				 srs.getVersion(), new SimpleSymbolList(srs.getInternalSymbolList()), srs.getSeqVersion());
	 }

	 public BisulfiteSequence(Namespace ns, String name,
			           String accession, int version, SymbolList st, Double seqVersion){
		 super(ns, name, accession, version, st, seqVersion);
	 }
	 

	public String getSeqString(){
		return this.getStringSequence();	
	}

	/**
	 * Returns the fraction of positions with equal characters, each match adding 1/length, using
	 * case-sensitive char comparison. Arrays of different lengths give 0, not a partial score, and
	 * two empty arrays also give 0. Example: ACGT against ACTT gives 0.75.
	 */
	public double getSeqIdentity(char[] sequenceToCompare){
		
		char[] seqArray = this.getStringSequence().toCharArray();
		
		if(seqArray.length == sequenceToCompare.length){

			double si = 0;
			
			for(int i=0; i<seqArray.length; i++){
				if(seqArray[i]==sequenceToCompare[i]){
					si += 1.0/seqArray.length;
				}
			
			}
			return si;
		
		}else{
			return 0;
		}

	}

	public double getSeqIdentity(String sequenceToCompare){
		
		char[] seq = sequenceToCompare.toCharArray();
		return getSeqIdentity(seq);
	}
	
	/**
	 * Builds a SimpleMethylationSite from the template's context and orderNum and adds it to this
	 * sequence's feature set directly. An InvalidTermException is rethrown as a BioException.
	 */
	public Feature createFeature(Feature.Template ft) throws BioException, ChangeVetoException {
		Feature o = null;

		if (ft instanceof SimpleMethylationSite.Template) {
			try {
				o = new SimpleMethylationSite(this, ft, ((SimpleMethylationSite.Template)ft).context,((SimpleMethylationSite.Template)ft).orderNum );
			} catch (InvalidTermException e) {
				throw new BioException(e);
			}
			// With no FEATURES listeners the feature is added directly. Otherwise the add is
			// wrapped in pre- and post-change events while holding the change support's lock, so a
			// veto thrown from firePreChangeEvent leaves the feature unadded.
			if (!hasListeners(RichSequence.FEATURES)){
				getFeatureSet().add(o);
			}
			else {
			ChangeEvent ce = new ChangeEvent(this, RichSequence.FEATURES, o, null);
			ChangeSupport cs = getChangeSupport(RichSequence.FEATURES);
			synchronized(cs) {
				cs.firePreChangeEvent(ce);
				getFeatureSet().add(o);
				cs.firePostChangeEvent(ce);
			}}
		} else {
			o = super.createFeature(ft);
		}

		return o;

	}

	/**
	 * Lists each symbol that is neither an ordinary atomic symbol nor a gap, leaving out
	 * DNATools.y(). Each entry is the symbol's DNA token and its 1-based position joined by an
	 * underscore; a symbol at position 12 is listed as its token followed by _12.
	 */
	public ArrayList<String> getPolymorphicSites( ) {
		ArrayList<String> string = new ArrayList<String>();

		SymbolList rsl = this.getInternalSymbolList();
		for(int i = 1; i <= rsl.length(); i++){
			Symbol s = rsl.symbolAt(i);
			if(!s.getClass().toString().equals("class org.biojava.bio.symbol.AlphabetManager$WellKnownAtomicSymbol") &&
					!s.getClass().toString().equals("class org.biojava.bio.symbol.AlphabetManager$WellKnownGapSymbol") && !s.equals(DNATools.y())){
				try {
					string.add(DNATools.dnaToken(s)+"_"+i);
					
				} catch (IllegalSymbolException e) {
					// A symbol with no DNA token is printed and left out of the list.
					e.printStackTrace();
				}
			}
		}
		return string;
	}
	
}
