package valreFenClient;

import java.io.Serializable;

import valreFen.CostMatrix;

/**
 * An alignment job: the master (reference) sequence, the reads with their names, the gap penalty,
 * the CpG bonus and the substitution matrix, read from matrixFile by processMatrixFile.
 */
public class AlignmentJob implements Serializable {

	private static final long serialVersionUID = 1L;

	public String mseq;
	public String[] rseqs;
	public String[] rseqs_names;
	public int gpen = -6;
	public int bonus = 3;
	public String matrixFile = "score.matrix";
	/**
	 * Set by processMatrixFile and null before it; not transient, so it is written out with the
	 * job.
	 */
	public CostMatrix costMatrix;

	public void processMatrixFile() throws Exception {
		costMatrix = new CostMatrix(matrixFile);
	}
}
