/*
 * Extracts the reads for each project reference from alignment files opened with BAMFileReader and
 * writes them as one FASTQ file per reference into a SAMReads folder under the project output
 * directory and the sample's name. The constructor used sets the mode: one bisulfite file, or a
 * bisulfite file followed by an oxBS file. For each input file, run() walks the project's
 * references, queries the reader for each region and writes the returned entries to that
 * reference's file. Only after a file is closed without error is its absolute path registered on
 * the reference's read set for this sample.
 */
package frontend;

import edu.unc.genomics.SAMEntry;
import edu.unc.genomics.io.BAMFileReader;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds one import job; as a Runnable its run() can be handed to a thread or executor, and all
 * inputs are fixed at construction.
 */
public class BAMImporter implements Runnable {
	Sample sample;
	/**
	 * Read in both modes; inputSamOrBamFileOx is set and read only in mode 2 and stays null in
	 * mode 1.
	 */
	File inputSamOrBamFileBis;
	File inputSamOrBamFileOx;
	int type; // 1:BS, 2:OxBS + BS
	/**
	 * Supplies the output directory, the reference list and the file name labels; run() casts its
	 * references to the subtype matching the mode.
	 */
	AnalysisProject<?,?> project;

	/**
	 * Bisulfite-only mode: the oxBS file stays null and run() takes the first branch.
	 */
	public BAMImporter(File inputSamOrBamFile, BisulfiteSample sample, BisulfiteAnalysisProject project) {
		this.inputSamOrBamFileBis = inputSamOrBamFile;
		this.sample = sample;
		type = 1;
		this.project = project;
	}
	
	/**
	 * Paired mode: both files are read, the bisulfite one first.
	 */
	public BAMImporter(File inputSamOrBamFileBis, File inputSamOrBamFileOx, OxBisSample sample, OxBisAnalysisProject project) {
		this.inputSamOrBamFileBis = inputSamOrBamFileBis;
		this.inputSamOrBamFileOx = inputSamOrBamFileOx;
		this.sample = sample;
		type = 2;
		this.project = project;
	}

	/**
	 * Throws IllegalArgumentException for a reference whose start or end is outside int range, and
	 * IllegalStateException for a FASTQ file that cannot be written; read sets of references
	 * processed before it keep their new paths.
	 */
	@Override
	public void run() {
		if(type == 1){
			// mkdirs also creates missing parent folders and leaves an existing folder as it is,
			// so repeated imports write into the same place.
			File SAMreadDir = new File(project.getOutDir() + System.getProperty("file.separator") + sample.getName(), "SAMReads");
			SAMreadDir.mkdirs();
			
			BAMFileReader bam = null;
			try {
				bam = new BAMFileReader(Paths.get(inputSamOrBamFileBis.toURI()));
				ArrayList<BisulfiteReference> referencesBis = (ArrayList<BisulfiteReference>) project.getReferences();
				for (BisulfiteReference r : referencesBis) {
					// The range checks guard the int casts below, so query receives the same
					// coordinates the reference holds; a failing check aborts the import, and
					// references processed before it stay written and registered.
					if(r.getStart() < Integer.MIN_VALUE || r.getStart() > Integer.MAX_VALUE) {
						throw new IllegalArgumentException(r.getStart() + " cannot be cast to int without changing its value.");
					}
					if(r.getEnd() < Integer.MIN_VALUE || r.getEnd() > Integer.MAX_VALUE) {
						throw new IllegalArgumentException(r.getEnd() + " cannot be cast to int without changing its value.");
					}
					// An empty result still produces an empty FASTQ file, which is registered like
					// any other.
					Iterator<SAMEntry> entries = bam.query(r.getChr(), (int)r.getStart(), (int)r.getEnd());
					// The file name is the reference name, an underscore, the app's type1 label
					// and .fastq, so a reference named R1 with label X gives R1_X.fastq.
					File rf = new File(SAMreadDir, r.getName() + "_" + project.getApp().getGps().getType1() + ".fastq");
					PrintStream fileStream = null;
					try {
						// Opening the PrintStream creates the file or truncates an existing one,
						// so a re-run replaces the earlier content.
						fileStream = new PrintStream(rf);
						if(!rf.exists()){
							rf.createNewFile(); 
						}
						// Each entry becomes a four-line FASTQ record: "@ID" plus the entry id (id
						// 42 gives @ID42), the sequence, a "+" separator and the quality string,
						// flushed to the file record by record.
						while (entries.hasNext()) {
							SAMEntry entry = entries.next();
							fileStream.println("@ID" + entry.getId());
							fileStream.println(entry.getSequence());
							fileStream.println("+");
							fileStream.println(entry.getQualities());
							fileStream.flush();
						}
					} catch (Exception e) {
						// a file that could not be written is not recorded on the read set
						throw new IllegalStateException("Could not write " + rf, e);
					} finally {
						if (fileStream != null) fileStream.close();
					}
					// getReadSetBySample must return a read set for this sample, or registering
					// the path fails here.
					ReadSet rs = r.getReadSetBySample((BisulfiteSample)sample);
					rs.addBisulfiteReadFile(rf.getAbsolutePath());
				}
			}
			finally {
				// The reader is closed even after a failed check or write; a close error is only
				// printed, so it never replaces an exception already in flight.
				if(bam != null) {
					try {
						bam.close();
					} catch (IOException e) {
						System.out.println("file reader in BAMImporter could not be closed");
						e.printStackTrace();
					}
				}
			}
		}
		else{
			File SAMreadDir = new File(project.getOutDir() + System.getProperty("file.separator") + sample.getName(), "SAMReads");
			SAMreadDir.mkdirs();
			
			BAMFileReader bam = null;
			try {
				bam = new BAMFileReader(Paths.get(inputSamOrBamFileBis.toURI()));
				// In this mode the same reference list is walked twice, first against the
				// bisulfite file and then against the oxBS file.
				ArrayList<OxBisReference> referencesBis = (ArrayList<OxBisReference>) project.getReferences();
				for (OxBisReference r : referencesBis) {
					if(r.getStart() < Integer.MIN_VALUE || r.getStart() > Integer.MAX_VALUE) {
						throw new IllegalArgumentException(r.getStart() + " cannot be cast to int without changing its value.");
					}
					if(r.getEnd() < Integer.MIN_VALUE || r.getEnd() > Integer.MAX_VALUE) {
						throw new IllegalArgumentException(r.getEnd() + " cannot be cast to int without changing its value.");
					}
					Iterator<SAMEntry> entries = bam.query(r.getChr(), (int)r.getStart(), (int)r.getEnd());
					File rf = new File(SAMreadDir, r.getName() + "_" + project.getApp().getGps().getType1() + ".fastq");
					PrintStream fileStream = null;
					try {
						fileStream = new PrintStream(rf);
						if(!rf.exists()){
							rf.createNewFile(); 
						}
						while (entries.hasNext()) {
							SAMEntry entry = entries.next();
							fileStream.println("@ID" + entry.getId());
							fileStream.println(entry.getSequence());
							fileStream.println("+");
							fileStream.println(entry.getQualities());
							fileStream.flush();
						}
					} catch (Exception e) {
						// a file that could not be written is not recorded on the read set
						throw new IllegalStateException("Could not write " + rf, e);
					} finally {
						if (fileStream != null) fileStream.close();
					}
					ReadSet rs = r.getReadSetBySample((OxBisSample)sample);
					rs.addBisulfiteReadFile(rf.getAbsolutePath());
				}

				// the bisulfite reads are done, switch to the oxBS file
				try {
					// The bisulfite reader is closed before the oxBS reader is opened, so only one
					// reader is open at a time.
					bam.close();
				} catch (IOException e) {
					System.out.println("file reader in BAMImporter could not be closed");
					e.printStackTrace();
				}
				// Reassigning bam lets the outer finally close the oxBS reader.
				bam = new BAMFileReader(Paths.get(inputSamOrBamFileOx.toURI()));
				ArrayList<OxBisReference> referencesOx = (ArrayList<OxBisReference>) project.getReferences();
				for (OxBisReference r1 : referencesOx) {
					if(r1.getStart() < Integer.MIN_VALUE || r1.getStart() > Integer.MAX_VALUE) {
						throw new IllegalArgumentException(r1.getStart() + " cannot be cast to int without changing its value.");
					}
					if(r1.getEnd() < Integer.MIN_VALUE || r1.getEnd() > Integer.MAX_VALUE) {
						throw new IllegalArgumentException(r1.getEnd() + " cannot be cast to int without changing its value.");
					}
					Iterator<SAMEntry> entries1 = bam.query(r1.getChr(), (int)r1.getStart(), (int)r1.getEnd());
					// oxBS files use the type2 label in place of type1 and are registered with
					// addoxBSReadFile rather than addBisulfiteReadFile.
					File rf1 = new File(SAMreadDir, r1.getName() + "_" + project.getApp().getGps().getType2() + ".fastq");
					PrintStream fileStream = null;
					try {
						fileStream = new PrintStream(rf1);
						if(!rf1.exists()){
							rf1.createNewFile(); 
						}
						while (entries1.hasNext()) {
							SAMEntry entry = entries1.next();
							fileStream.println("@ID" + entry.getId());
							fileStream.println(entry.getSequence());
							fileStream.println("+");
							fileStream.println(entry.getQualities());
							fileStream.flush();
						}
					} catch (Exception e) {
						// a file that could not be written is not recorded on the read set
						throw new IllegalStateException("Could not write " + rf1, e);
					} finally {
						if (fileStream != null) fileStream.close();
					}
					ReadSet rs1 = r1.getReadSetBySample((OxBisSample)sample);
					rs1.addoxBSReadFile(rf1.getAbsolutePath());
				}
			}
			finally {
				if(bam != null) {
					try {
						bam.close();
					} catch (IOException e) {
						System.out.println("file reader in BAMImporter could not be closed");
						e.printStackTrace();
					}
				}
			}
		}
	}
}
