/*
 * Aligns a set of reads against one master sequence with a Needleman-Wunsch dynamic program,
 * trying each read both as given and as its reverse complement, and then merges the pairwise
 * results into one multiple alignment. run() splits the reads over worker threads that write into
 * the shared gseqs, aseqs and scores arrays by index. It joins them and then calls justifyAll,
 * which reads every slot and so must come after all workers finish. In conversion mode, master and
 * read are re-encoded with the cost matrix's special characters before alignment and decoded
 * afterwards. Alphabet lists and special characters are static, so the most recent
 * second-constructor call sets them for every instance.
 */
package valreFen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;

/**
 * Applies the Needleman-Wunsch algorithm and justifies the alignments
 */
public class bAligner implements Runnable {
	/**
	 * Gap symbol written into every aligned string and used for padding when rows are merged.
	 */
	public static final char GAP_CHAR='-';
	public int[][] cost;
	public CostMatrix CM;
	public static ArrayList<Character> horzBasesList;	// sequence "master" (top)
	public static ArrayList<Character> vertBasesList;	// sequence "read" (left)

	/**
	 * When true, the conversion-mode alphabet is used and sequences are re-encoded before
	 * alignment.
	 */
	public boolean ctconv;

	/**
	 * Told of success only when run finishes without an exception.
	 */
	public Sync intSyncObject;
	/**
	 * freeC marks a master cytosine not followed by G, CGC a cytosine followed by G, and CGG a G
	 * marked as part of such a pair; all three come from the CostMatrix.
	 */
	public static char freeC;
	public static char CGC;
	public static char CGG;
	public static AlignmentThread[] Threads;
	public Iterator<String> fileNamesIterator;

	private int gapOpen;
	/**
	 * aseqs holds the input reads, which the workers overwrite with their aligned, gapped forms;
	 * gseqs holds the gapped master from each read's pairwise alignment.
	 */
	public String[] gseqs, aseqs;
	public int[] scores;
	/**
	 * Uppercased master; justifyAll replaces it with the merged, gapped master.
	 */
	private String mseq;
	private String[] mult;
	/**
	 * Indexed as costs[read letter index][master letter index].
	 */
	private int[][] costs;
	private int gpen;

	private int bonus;
	private String[] filenames;
	/**
	 * Entries 2 and 4 define the master dinucleotide that triggers the bonus; entries 0 and 1 are
	 * read letters rewarded at its first base, and 2 and 3 at its second.
	 */
	private char[] conversion;

	/**
	 * Aligns the reads in [startIndex, endIndex) and writes each result to the same index in the
	 * caller's arrays; ranges from rSeqs2aSeqsRC never overlap, so no locking is used.
	 */
	class AlignmentThread extends Thread 
	{
		short num;
		bAligner caller;
		int startIndex, endIndex;
		AlignmentThread() {}
		
	    AlignmentThread(bAligner caller, int startIndex, int endIndex){
	        this.caller=caller;
	        this.startIndex=startIndex;
	        this.endIndex=endIndex;
	    }
	    
		public void run()
		{
			for (int i=startIndex;i<endIndex;i++) 
			{
				try
				{	         	
					String[] t=align(convertMseq(caller.ctconv, caller.mseq),convertRead(caller.ctconv, caller.aseqs[i]));
					// aseqs[i] still holds the unaligned read here; a non-DNA letter makes
					// createDNA throw, which the catches below handle.
					SymbolList symL = DNATools.createDNA(caller.aseqs[i]);
					symL = DNATools.reverseComplement(symL);
					String revComplement = symL.seqString().toUpperCase();
					String[] tcomplement=align(convertMseq(caller.ctconv, caller.mseq),convertRead(caller.ctconv, revComplement));
					// If align returned its array of nulls, parseInt throws NumberFormatException,
					// and the generic catch takes it.
					int score=Integer.parseInt(t[2]);
					int revScore=Integer.parseInt(tcomplement[2]);
					// A strict comparison, so a tie keeps the forward orientation.
					if(revScore>score) {       	
						caller.gseqs[i] = unconvertMseq(tcomplement[0]) ;
						caller.aseqs[i] = unconvertRead(tcomplement[1]);
						caller.scores[i] = Integer.parseInt(tcomplement[2]);
					}
					else {       	
						caller.gseqs[i]= unconvertMseq(t[0]);
						caller.aseqs[i] = unconvertRead(t[1]);
						caller.scores[i] = Integer.parseInt(t[2]);
					}
				}
				catch (IllegalSymbolException ex) {
					ex.printStackTrace();
				}
				catch (IllegalAlphabetException ex) {
					ex.printStackTrace();		
				}
				catch (Exception e)
				{
					e.printStackTrace();	
				}
				// A read that could not be aligned gets a row of gaps and score 0, so the others
				// are still justified.
				if (caller.gseqs[i] == null) {
					caller.gseqs[i] = caller.mseq;
					caller.aseqs[i] = caller.mseq.replaceAll(".", String.valueOf(GAP_CHAR));
				}
			}
		}
	}

	/**
	 * Copies and uppercases the reads and master; the filenames array is kept as passed, and
	 * sortAll later reorders it in place.
	 */
	public bAligner(String Gseq, String[] Aseqs, String[] filenames, int gpen, int bonus, Sync object, int[][] costmatrix) {
		aseqs = new String[Aseqs.length];
		for (int i=0; i<aseqs.length; i++) {
			aseqs[i] = Aseqs[i].toUpperCase(); 	 	
		}
		this.filenames = filenames;
		gseqs = new String[aseqs.length];
		scores = new int[aseqs.length];
		mseq=Gseq.toUpperCase();
		mult = new String[aseqs.length];
		costs = costmatrix;
		this.gpen = gpen;
		intSyncObject=object;
		this.bonus = bonus;
		fileNamesIterator = Arrays.asList(filenames).iterator();
	}
	
	/**
	 * After delegating, fills the static alphabet lists in cost-matrix order and picks the
	 * conversion table for the chosen mode.
	 */
	public bAligner(String master, String[] alignSeqs, String[] filenames, boolean conv, Sync object, CostMatrix CMatrix, int gpen, int bonus)throws AlignmentException {
		this(master,alignSeqs,filenames,gpen,bonus,object,CMatrix.cost);

		CM = CMatrix;
		ctconv = conv;

		horzBasesList = new ArrayList<Character>();
		vertBasesList = new ArrayList<Character>();
		for (int i = 0; i < CM.horz.length; i++) {
			horzBasesList.add(CM.horz[i]); 
		}
		for (int i = 0; i < CM.vert.length; i++) {
			vertBasesList.add(CM.vert[i]); 
		}
		freeC = CMatrix.freeC;
		CGC = CMatrix.CGC;
		CGG = CMatrix.CGG;
		if (conv) {
			conversion = new char[]{'C','T','G','G',CGC,freeC};
		} else {
			conversion = new char[]{'C','C','G','A','C'};
		}
	}  
	
	public static String convertMseq(boolean CtoT, String mseq){
		// The appended space is a sentinel, so c[i+1] is always in range for a real letter and is
		// skipped when reached. Example with CtoT: "ACGT" becomes A, CGC, CGG, T; "CA" becomes
		// freeC, A. Without CtoT, a G not preceded by C becomes A: "AGCG" gives "AACG".
		char[] c = (mseq+" ").toCharArray();
		String t="";
		for (int i=0;i<c.length;i++)
		{
			if (c[i]==' ') continue;
			if (CtoT&&c[i]=='C'&&(i==c.length-1||c[i+1]!='G')) c[i]=freeC;
			// a C still unconverted here is followed by G: mark it as CpG cytosine
			if (CtoT&&c[i]=='C'&&(i!=c.length-1||c[i+1]=='G')) c[i]=CGC;
			if(i>1&&CtoT&&c[i]=='G'&&c[i-1]==CGC){ c[i] = CGG; }
			if (!CtoT&&c[i]=='G'&&(i==0||c[i-1]!='C')) { c[i]='A'; }
			t+=c[i];
		}  
		return t;
	}

	/**
	 * With CtoT, a G at index 2 or later preceded by C or T becomes CGG. Example: "TTCGA" gives T,
	 * T, C, CGG, A.
	 */
	public static String convertRead(boolean CtoT, String read){
		char[] c = (read+" ").toCharArray();
		String t="";
		for (int i=0;i<c.length;i++)
		{
			if (c[i]==' ') continue;
			if(i>1&&CtoT&&c[i]=='G'&&(c[i-1]=='C'||c[i-1]=='T')) { c[i]=CGG; }
			t+=c[i];
		}  
		return t;
	}

	/**
	 * Maps all three markers back to C or G; gaps pass through, and A letters made by
	 * non-conversion mode stay A.
	 */
	public static String unconvertMseq(String gseq){	 
		char[] c = (gseq+" ").toCharArray();
		String t="";
		for (int i=0;i<c.length;i++) 
		{
			if (c[i]==' ') continue;
			if (c[i]==freeC) c[i]='C';
			if (c[i]==CGC) c[i]='C';
			if (c[i]==CGG) c[i]='G';
			t+=c[i];
		}
		return t;
	}  

	/**
	 * Only CGG occurs in a converted read, so only it is mapped back.
	 */
	public static String unconvertRead(String gseq){
		char[] c = (gseq+" ").toCharArray();
		String t="";
		for (int i=0;i<c.length;i++) 
		{
			if (c[i]==' ') continue;
			if (c[i]==CGG) c[i]='G';
			t+=c[i];
		}
		return t;
	}

	
	/**
	 * On any exception the error is printed and doneSuccess is never called.
	 */
	public void run(){
		try {    
			rSeqs2aSeqsRC();
			intSyncObject.doneSuccess();	
		}
		catch (AlignmentException a) {
			System.out.println(a.getMessage());
			a.printStackTrace();
		}
		catch (Exception x){
			System.out.println("Could not do the Needleman-Wunsch-Alignment for some reason.\n");
			x.printStackTrace();
		}
	}

	public void justifyAll() throws Exception{ // merges the pairwise alignments into one multiple alignment
		// Starts as the ungapped master and gains a gap column each time a pairwise master has a
		// gap that it lacks. Example: with "ACGT", row 0 "AC-GT" makes it "AC-GT"; row 1 "ACG-T"
		// first gets its own gap at index 2, giving "AC-G-T", and then at index 4 inserts a gap
		// into the merged master and row 0, giving "AC-G-T".
		StringBuffer multiple=new StringBuffer(mseq);
		StringBuffer[] g=new StringBuffer[gseqs.length];
		for (int i=0;i<aseqs.length;i++) g[i]=new StringBuffer(gseqs[i]);

		//gap "master sequence" to reflect alignments
		for (int i=0;i<g.length;i++){
			for (int p=0;p<multiple.length();p++){
				// Rows shorter than the merged master are padded so the charAt below stays in
				// range.
				if (p>=g[i].length()) g[i].append(GAP_CHAR);
				if (g[i].charAt(p)!=multiple.charAt(p)){
					if (g[i].charAt(p)==GAP_CHAR){
						multiple.insert(p,GAP_CHAR);
						for (int j=0;j<i;j++) g[j].insert(p,GAP_CHAR);
					}
					else if (multiple.charAt(p)==GAP_CHAR) g[i].insert(p,GAP_CHAR);
				}
			}
			// Extra tail on the current row extends the merged master and all earlier rows.
			while (g[i].length()>multiple.length()){
				multiple.append(GAP_CHAR);
				for (int j=0;j<i;j++) g[j].append(GAP_CHAR);
			}
		}
		mseq=new String(multiple);
		StringBuffer[] a=new StringBuffer[aseqs.length];
		StringBuffer[] oldg=new StringBuffer[gseqs.length];
		for (int i=0;i<aseqs.length;i++){
			a[i]=new StringBuffer(aseqs[i]);
			oldg[i]=new StringBuffer(gseqs[i]);
		}

		// For each gap column of the merged master, a gap goes into every read row whose own
		// gapped master has a base there; while every column so far is a gap, primer is true and
		// gaps are inserted at the front instead.
		boolean primer=true;
		for (int p=0;p<mseq.length();p++) {
			if (multiple.charAt(p)==GAP_CHAR){
				for (int j=0;j<gseqs.length;j++){
					if (p<oldg[j].length()){
						if (oldg[j].charAt(p)!=GAP_CHAR){
							if (!primer) {
								if (a[j].length()>=p){
									a[j].insert(p,GAP_CHAR);
									oldg[j].insert(p,GAP_CHAR);
								}
							}
							else {
								a[j].insert(0,GAP_CHAR);
								oldg[j].insert(0,GAP_CHAR);
							}
						}
					}
					else{
						// A row that ends before this column is padded at the end.
						a[j].append(GAP_CHAR);
						oldg[j].append(GAP_CHAR);
					}
				}
			} else primer=false;
		}
		for (int i=0;i<aseqs.length;i++){
			mult[i]=new String(a[i]);
		}
	}

	public synchronized void rSeqs2aSeqsRC() throws Exception{
		Runtime runtime = Runtime.getRuntime();
		int noProc = runtime.availableProcessors();	
		int numThreads;
		// One processor is left free. Each thread gets n/threads reads, rounded down, and the last
		// takes the remainder: for 10 reads and 3 threads, 0-3, 3-6 and 6-10; for 2 reads and 3
		// threads, only the last thread gets any.
		if (noProc > 1) numThreads = noProc-1;
		else numThreads = 1;
		Threads = new AlignmentThread[numThreads];             		
		for (int i=0;i<numThreads;i++)
		{ 
			if (i!=numThreads-1) {
				Threads[i] = new AlignmentThread(this,i*(aseqs.length/(numThreads)),(i+1)*(aseqs.length/(numThreads)));	
			} else {
				Threads[i] = new AlignmentThread(this,i*(aseqs.length/(numThreads)),aseqs.length);	
			}
			Threads[i].start();    
		}
		// Every worker must finish before justifyAll reads the shared arrays.
		for (Thread t:Threads) t.join();
		justifyAll();
	}

	public void convertMaster(){
	}

	/**
	 * Sorts read indices by ascending score and reorders filenames, gseqs and aseqs through
	 * copies. Example: scores {5,2,9} give the order {1,0,2}. Sorting scores separately gives the
	 * same order, because only the values matter.
	 */
	public void sortAll(){
		Integer[] c=new Integer[scores.length];
		String[] filenames = Arrays.copyOf(this.filenames,this.filenames.length);
		String[] genomic = Arrays.copyOf(gseqs,gseqs.length);
		String[] aligned = Arrays.copyOf(aseqs,aseqs.length);
		final HashMap<Integer, Integer> counter = new HashMap<Integer, Integer>();
		for (int i=0;i<scores.length;i++) {
			counter.put(i, scores[i]);
			c[i]=i;
		}
		Arrays.sort(c, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				if (counter.get(a) > counter.get(b))return 1;
				else if (counter.get(a) < counter.get(b)) return -1;
				else return 0;
			}
		});
		for (int i=0;i<c.length;i++){
			this.filenames[i]=filenames[c[i].intValue()];
			gseqs[i]=genomic[c[i].intValue()];
			aseqs[i]=aligned[c[i].intValue()];
		}
		Arrays.sort(scores);
		for (int i=0;i<scores.length;i++) System.out.println(Integer.toString(scores[i])+"\t"+this.filenames[i]);
	}

	/**
	 * The block width equals the merged master's length, and the check at the top of the loop
	 * skips an empty final block when the length divides exactly. Labels number reads from 2, so
	 * the master is 1, and are padded or cut to 23 characters: a 30-character label becomes its
	 * first 19 characters plus "... ". mult must already be filled by justifyAll.
	 */
	public String getAlignment(){
		StringBuffer r = new StringBuffer("Needleman-Wunsch pairwise alignment");
		int pmax=mseq.length();
		for (int i=0;i<aseqs.length;i++) if (aseqs[i].length()>pmax) pmax=aseqs[i].length();
		final byte width = 23;
		int stringLength = mseq.length();
		for (int i=0; i<=(pmax/stringLength); i++) {
			if (mseq.length()%stringLength==0 && i*stringLength==mseq.length()) continue;
			r.append("\n\nGenomic_Sequence      "+mseq.substring(i*stringLength,Math.min((i+1)*stringLength,mseq.length())));	
			for (int a=0;a<aseqs.length;a++) {
				String seqName = "\n["+(a+2)+"]"+removeWhitespace(filenames[a]);
				if (seqName.length()>=width) 
				{ 
					seqName = seqName.substring(0,width-4)+"... ";
				}
				else {
					for (int j=seqName.length();j<width;j++) seqName+=" ";
				}
				r.append(seqName);
				r.append(mult[a].substring(i*stringLength,Math.min((i+1)*stringLength,mult[a].length())));	
			}
		}		
		return r.toString();
	}

	/**
	 * Reads are numbered from 2 in this log as in getAlignment.
	 */
	public String getOutput(){
		StringBuffer r = new StringBuffer("[.....] Aligning...\n");
		for (int i=0;i<scores.length;i++) r.append("Sequences (1:"+(i+2)+") Aligned. Score:  "+scores[i]+"\n");
		r.append("Guide tree [......]");
		return r.toString();
	}

	/**
	 * The returned index is the column in the cost matrix.
	 */
	private static int getHorzLetterIndex(final char ch) throws Exception
        {   
//  pre   check that ch is one of the chars in the alphabet
//  post  returns the index of the char

                int index= horzBasesList.indexOf(ch);
		if (index>=0)  
                {
                	return index;
		}
                else throw new AlignmentException("The local Needleman-Wunsch algorithm has encountered an inconsistency between the master sequence alphabet" +
		"and the substitution matrix alphabet. Problem caused by "+ch);     
        }
 
     	/**
     	 * The returned index is the row in the cost matrix.
     	 */
     	private static int getVertLetterIndex(final char ch) throws Exception
      	{     
		int index= vertBasesList.indexOf(ch);
		if (index>=0) 
                {
			return index; 
		}
		else throw new AlignmentException("The local Needleman-Wunsch algorithm has encountered an inconsistency between the read sequence alphabet" +
			"and the substitution matrix alphabet");     
	}
	
	public String[] align (String m, String r) throws Exception //x indexes the master, y the read
	{
		int mlen=m.length();
		int rlen=r.length();

		int[][] matrix=new int[mlen+1][rlen+1]; //master,read

		int[][] gapMatrixA=new int[mlen+1][rlen+1];
		int[][] gapMatrixB=new int[mlen+1][rlen+1];

		// A zero first row and column make leading overhangs of either sequence free.
		matrix[0][0]=0;
		for (int x=1;x<=mlen;x++) {
			matrix[x][0]=0;
			gapMatrixA[x][0]=0;		
			gapMatrixB[x][0]=0;	
		}
		for (int y=1;y<=rlen;y++) {
			matrix[0][y]=0;
			gapMatrixA[0][y]=0;	
			gapMatrixB[0][y]=0;	
		}
		int down=0;
		int rght=0;
		int dori=0;
		int best=0;
		boolean pos1=false;
		boolean pos2=false;


		for (int x=1;x<=mlen;x++){
			// The CpG flags depend only on the master column, so they are computed once per x:
			// pos2 means base x-1 is the second letter of the pair, and pos1 means base x-1 is the
			// first letter of the pair.
			if(x>1){ pos2 = (m.charAt(x-1)==conversion[2] && m.charAt(x-2)==conversion[4]); }
			else { pos2 = false; }
			if(x<mlen){pos1 = (m.charAt(x)==conversion[2] && m.charAt(x-1)==conversion[4]);}
			else {pos1 = false;}		
			for (int y=1;y<=rlen;y++){

				down=matrix[x-1][y]+gpen; //gap in y
				rght=matrix[x][y-1]+gpen; //gap in x


				//score substitution (the lookups also check both letters against the alphabet)
				getHorzLetterIndex(m.charAt(x-1));
				getVertLetterIndex(r.charAt(y-1));
				// Substitution score from the diagonal predecessor, looked up as
				// costs[read][master].
				dori=matrix[x-1][y-1]+costs[getVertLetterIndex(r.charAt(y-1))][getHorzLetterIndex(m.charAt(x-1))];

				// At a flagged master base, a rewarded read letter adds bonus and any other letter
				// loses its substitution score. A gap in the read costs nothing, and a gap in the
				// master costs an extra 2*bonus. Example with gpen -2 and bonus 3: down equals
				// matrix[x-1][y], and rght equals matrix[x][y-1] - 8.
				if(bonus>0){

					//current master base is the cytosine of a CpG: bonus for a matching read base, otherwise drop the substitution score
					if(pos1) { 
						if((r.charAt(y-1)==conversion[0])||(r.charAt(y-1)==conversion[1])){ dori = dori + bonus;}
						else { dori = dori-costs[getVertLetterIndex(r.charAt(y-1))][getHorzLetterIndex(m.charAt(x-1))];}
						down = down - gpen; 
						rght = rght - 2*bonus;	                	
					}
					//current master base is the guanine of a CpG: same rule for the G
					if(pos2) {
						if((r.charAt(y-1)==conversion[2])||(r.charAt(y-1)==conversion[3])){ 
							dori = dori + bonus; 
						}
						else { dori=dori-costs[getVertLetterIndex(r.charAt(y-1))][getHorzLetterIndex(m.charAt(x-1))]; } 
						down = down - gpen;
						rght = rght - 2*bonus; 

					} 
				}


				gapMatrixA[x][y]=Math.max(rght+gapOpen,gapMatrixA[x][y-1]+gpen);
				gapMatrixB[x][y]=Math.max(down+gapOpen,gapMatrixB[x-1][y]+gpen);

				// The cell keeps the best of diagonal, gap in the read, and gap in the master.
				best=Math.max(dori,Math.max(down,rght));
				matrix[x][y]=best;
			}
		}

		StringBuffer mm=new StringBuffer();
		StringBuffer rr=new StringBuffer();

		int x=mlen;
		int y=rlen;
		// Finds the best cell in the last row and the best in the last column; strict comparisons
		// keep the later index on ties.
		for (int i=y-1;i>=0;i--) if (matrix[mlen][y]<matrix[mlen][i]) y=i;
		for (int i=x-1;i>=0;i--) if (matrix[x][rlen] < matrix[i][rlen]) x=i;
		// Ties go to the last row. The unused tail of the other sequence is emitted against gaps,
		// so a trailing overhang is free as well.
		if (matrix[x][rlen]<=matrix[mlen][y]){
			x=mlen;
			while (rlen>y) {
				mm.insert(0,GAP_CHAR);
				rlen--;
				rr.insert(0,r.charAt(rlen));
			}
		}
		else{
			y=rlen;
			while (mlen>x){
				rr.insert(0,GAP_CHAR);
				mlen--;
				mm.insert(0,m.charAt(mlen));
			}
		}

		// The traceback recomputes the same candidates as the fill and tests them in the order
		// diagonal, down, right, so a tie prefers a match.
		while (x>0&&y>0) { 

			down=matrix[x-1][y]+gpen; //gap in y
			rght=matrix[x][y-1]+gpen; //gap in x
			dori=matrix[x-1][y-1]+costs[getVertLetterIndex(r.charAt(y-1))][getHorzLetterIndex(m.charAt(x-1))];

			if(x>1){ pos2 = (m.charAt(x-1)==conversion[2] && m.charAt(x-2)==conversion[4]); }
			else { pos2 = false; }
			if(x<mlen){pos1 = (m.charAt(x)==conversion[2] && m.charAt(x-1)==conversion[4]);}
			else {pos1 = false;}

			if(bonus>0){

				//current master base is the cytosine of a CpG
				if(pos1) { 
					if((r.charAt(y-1)==conversion[0])||(r.charAt(y-1)==conversion[1])){ dori = dori + bonus;}
					else { dori = dori-costs[getVertLetterIndex(r.charAt(y-1))][getHorzLetterIndex(m.charAt(x-1))];}
					down = down - gpen; 
					rght = rght - 2*bonus;	                	
				}
				//current master base is the guanine of a CpG
				if(pos2){
					if((r.charAt(y-1)==conversion[2])||(r.charAt(y-1)==conversion[3])){ 
						dori = dori + bonus; 
					}
					else { dori=dori-costs[getVertLetterIndex(r.charAt(y-1))][getHorzLetterIndex(m.charAt(x-1))]; }
					down = down - gpen;
					rght = rght - 2*bonus; 
				}  
			}

			if (matrix[x][y]==dori) {
				x--;
				mm.insert(0,m.charAt(x));
				y--;
				rr.insert(0,r.charAt(y));
			}
			else if(matrix[x][y]==down) {
				x--;
				mm.insert(0,m.charAt(x));
				rr.insert(0,GAP_CHAR);
			}
			else if(matrix[x][y]==rght) {
				mm.insert(0,GAP_CHAR);
				y--;
				rr.insert(0,r.charAt(y));
			}
			else {
				System.out.println(dori+"\t"+rght+"\t"+down+"\t"+x+"\t"+y);
				// No predecessor matched, so an array of nulls is returned. The caller's
				// Integer.parseInt then throws, and that read gets a row of gaps.
				return new String[3];
			}
		}

		// Once one sequence is used up, the rest of the other is placed against gaps at no cost.
		while(x>0) {
			x--;
			mm.insert(0,m.charAt(x));
			rr.insert(0,GAP_CHAR);
		}

		while(y>0) {
			mm.insert(0,GAP_CHAR);
			y--;
			rr.insert(0,r.charAt(y));
		}
		// mlen and rlen were shortened while the tail was emitted, so the score is the value of
		// the cell where the traceback began.
		String[] aligned=new String[]{new String(mm), new String(rr),String.valueOf(matrix[mlen][rlen])};
		matrix=null;
		return aligned;//aligned master, aligned read, score
	}

	public int[] getScores(){
		return scores;
	}

	public String[] getStrings(){
		return mult;
	}

	public String getMaster(){
		return mseq;
	}	

	/**
	 * Strips newline, space, tab, carriage return and form feed, so a file name fits on one label
	 * line.
	 */
	public String removeWhitespace(String s)
	{
		String t="";
		char[] c=s.toCharArray();
		for (int i=0;i<c.length;i++) if (c[i]!='\n'&&c[i]!=' '&&c[i]!='\t'&&c[i]!='\r'&&c[i]!='\f')          t+=c[i];
		return t;
	}
}
