package normetra;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.regex.RegexException;
import org.biojavax.bio.seq.SimpleRichSequence;

public class BisulfiteReferenceSequence extends BisulfiteSequence {

	public BisulfiteReferenceSequence(SimpleRichSequence srs) {
		super(srs);
	}

	public List<Integer> getMethylationSites(MethylationContext context) throws RegexException, IllegalAlphabetException{
		ArrayList<Integer> sites = new ArrayList<Integer>();
		Pattern mp = Pattern.compile(context.getMethylatedState()); 
		SymbolList ref = this.getInternalSymbolList();
		Matcher m = mp.matcher(ref.seqString());
		// find(int) restarts one past the previous match start, so overlapping matches are all
		// reported, as in BisulfiteAlignment: a pattern matching "CC" gives 1 and 2 for "CCC".
		while(m.find(sites.size() == 0 ? 0 : m.start()+1)){
			sites.add(m.start()+1); 
		}
		return sites;
	}
}
