/*
 * A Swing window for aligning reads to one reference. Two buttons load FASTA files into the
 * frame's reference and read lists, and Next packs them into an AlignmentJob that a ClientThread
 * runs on its own thread. setAlignmentResults appends a formatted table to the read-only text area
 * and queues that work on the event thread, so it can be called from the worker. A reference and
 * reads must be loaded before Next does anything, and a failed load keeps whatever was loaded
 * before.
 */
package jaldevio;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.RichSequenceIterator;

import valreFen.Sync;
import valreFenClient.AlignmentJob;

/**
 * The main window of the alignment client: open a FASTA reference and a FASTA file of reads, then
 * "Next" asks for the alignment parameters and aligns the reads locally or at an alignment
 * server; the aligned master, reads and scores are shown.
 */
public class Frontend_Frame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Public defaults for remote alignment; within this class only remoteNWDefaultMatrix is read,
	 * as each job's matrix file.
	 */
	public String remoteNWDefaultHost = "localhost";
	public int remoteNWDefaultPort = 7777;
	public String remoteNWDefaultMatrix = "score.matrix";
	/**
	 * Taken from the JVM's java.io.tmpdir property.
	 */
	public String clientTempDir = System.getProperty("java.io.tmpdir");
	public boolean remoteNWsuccess = false;

	String referenceName, reference;
	/**
	 * Parallel lists: readNames.get(i) names reads.get(i).
	 */
	ArrayList<String> readNames = new ArrayList<String>(), reads = new ArrayList<String>();
	JTextArea text = new JTextArea(30, 100);

	public Frontend_Frame() {
		super("Bisulfite alignment client");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JButton openReference = new JButton("Open reference");
		openReference.addActionListener(new Frontend_Frame_OpenReferenceButton_actionAdapter(this));
		JButton openReads = new JButton("Open reads");
		openReads.addActionListener(new Frontend_Frame_OpenReadsButton_actionAdapter(this));
		JButton next = new JButton("Next");
		next.addActionListener(new Frontend_Frame_NextButton_actionAdapter(this));
		JPanel buttons = new JPanel();
		buttons.add(openReference);
		buttons.add(openReads);
		buttons.add(next);
		text.setEditable(false);
		text.setFont(new Font("Monospaced", Font.PLAIN, 12));
		add(buttons, BorderLayout.NORTH);
		add(new JScrollPane(text), BorderLayout.CENTER);
		pack();
		setLocationByPlatform(true);
	}

	private File chooseFasta(String title) {
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		return fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}

	/** Reads the sequences of a FASTA file into the name and sequence lists. */
	static void readFasta(File file, ArrayList<String> names, ArrayList<String> sequences) throws Exception {
		// The reader is closed in finally, also when parsing fails part way.
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			RichSequenceIterator it = RichSequence.IOTools.readFastaDNA(in, null);
			while (it.hasNext()) {
				RichSequence s = it.nextRichSequence();
				names.add(s.getName());
				// Sequences are stored upper-case, so "acgt" is kept as "ACGT".
				sequences.add(s.seqString().toUpperCase());
			}
		} finally {
			in.close();
		}
	}

	void jButton_OpenReference_actionPerformed(ActionEvent e) {
		File f = chooseFasta("Open the reference (FASTA)");
		if (f != null) openReference(f);
	}

	void jButton_OpenReads_actionPerformed(ActionEvent e) {
		File f = chooseFasta("Open the reads (FASTA)");
		if (f != null) openReads(f);
	}

	void jButtonNext_actionPerformed(ActionEvent e) {
		// Next needs a reference and at least one read; otherwise it only shows a message.
		if (reference == null || reads.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Please open a reference and the reads first.");
			return;
		}
		AlignmentJob job = new AlignmentJob();
		job.mseq = reference;
		job.rseqs = reads.toArray(new String[reads.size()]);
		job.rseqs_names = readNames.toArray(new String[readNames.size()]);
		job.matrixFile = remoteNWDefaultMatrix;
		// The alignment runs on its own thread, so the event thread stays free to repaint and
		// handle input meanwhile.
		new Thread(new ClientThread(job, new Sync(), this)).start();
	}

	/** Takes the first sequence of a FASTA file as the reference. */
	public void openReference(File f) {
		ArrayList<String> names = new ArrayList<String>(), sequences = new ArrayList<String>();
		try {
			readFasta(f, names, sequences);
			// Only the first sequence is used. An empty file makes get(0) throw, and the catch
			// reports that as a failed read.
			referenceName = names.get(0);
			reference = sequences.get(0);
			text.append("Reference " + referenceName + ": " + reference.length() + " bp\n");
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Could not read a reference from " + f + ": " + ex.getMessage());
		}
	}

	public void openReads(File f) {
		ArrayList<String> names = new ArrayList<String>(), sequences = new ArrayList<String>();
		try {
			readFasta(f, names, sequences);
			// The fields are replaced only after the whole file has been read, so a failed load
			// keeps the reads loaded before.
			readNames = names;
			reads = sequences;
			text.append("Reads from " + f.getName() + ": " + reads.size() + "\n");
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Could not read the reads from " + f + ": " + ex.getMessage());
		}
	}

	/** Shows the aligned master and reads with their names and scores. */
	public void setAlignmentResults(final String master, final String[] aseqs, final String[] names, final Integer[] scores) {
		// Swing components must be changed on the event thread, and callers may be on another
		// thread, so the table is built and appended there.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				StringBuilder sb = new StringBuilder("\nAlignment (score, name, aligned sequence):\n");
				// The master row gets an empty score column six wide, so its sequence starts in
				// the same column as the reads' sequences; score 42 prints as four spaces then 42.
				sb.append(String.format("%6s %-20s %s%n", "", referenceName, master));
				for (int i = 0; i < aseqs.length; i++)
					sb.append(String.format("%6d %-20s %s%n", scores[i], names[i], aseqs[i]));
				text.append(sb.toString());
			}
		});
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new Frontend_Frame().setVisible(true);
			}
		});
	}
}
