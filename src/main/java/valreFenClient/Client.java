package valreFenClient;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import pipeline.Synchronizable;

/**
 * Sends an alignment job to an alignment server and receives the aligned master, the aligned
 * reads, their names and scores (in this order, as serialized objects). The received alignment is
 * also kept as a FASTA file in the temporary folder. success is false on any failure; acquire()
 * returns when the client is done.
 */
public class Client implements Runnable {

	private String host;
	private int port;
	private AlignmentJob job;
	private String tmpDir;
	private Synchronizable caller;
	private Socket socket;
	private boolean cancelled = false;
	private final Semaphore done = new Semaphore(0);

	public boolean success = false;
	public String mseq;
	public List<String> aseqsList = new ArrayList<String>();
	public List<String> aseqNames = new ArrayList<String>();
	public List<Integer> scores = new ArrayList<Integer>();

	public Client(String host, int port, AlignmentJob job, String tmpDir, Synchronizable caller) {
		this.host = host;
		this.port = port;
		this.job = job;
		this.tmpDir = tmpDir;
		this.caller = caller;
	}

	@SuppressWarnings("unchecked")
	public void run() {
		try {
			// The matrix is read before any connection is made, so a failing matrix file ends the
			// run without contacting the server.
			job.processMatrixFile();
			// The socket is created under the lock cancel() takes: a cancel either comes first and
			// stops the run here, or finds the socket and closes it.
			synchronized (this) {
				if (cancelled) throw new Exception("Cancelled");
				socket = new Socket();
			}
			// Waits at most 10 seconds to connect; a socket closed by cancel() makes connect or a
			// blocked read throw, so the run ends in the catch with success false.
			socket.connect(new InetSocketAddress(host, port), 10000);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(job);
			out.flush();
			// Opened only after the job is flushed, because this constructor blocks until the
			// server's stream header arrives.
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			// Read in the order the server writes them: master, aligned reads, names, scores.
			mseq = (String) in.readObject();
			aseqsList = (List<String>) in.readObject();
			aseqNames = (List<String>) in.readObject();
			scores = (List<Integer>) in.readObject();
			socket.close();
			PrintWriter fasta = new PrintWriter(new File(tmpDir, "alignment_" + System.currentTimeMillis() + ".fasta"));
			fasta.println(">master\n" + mseq);
			// Names are paired with reads by index, so aseqNames needs at least as many entries as
			// aseqsList.
			for (int i = 0; i < aseqsList.size(); i++) fasta.println(">" + aseqNames.get(i) + "\n" + aseqsList.get(i));
			fasta.close();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			// Released in finally so acquire() and the caller return on success, failure and
			// cancel alike.
			done.release();
			if (caller != null) caller.release();
		}
	}

	/** Stops the client: its connection is closed and it ends without success. */
	public synchronized void cancel() {
		cancelled = true;
		try {
			if (socket != null) socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks until run() has ended; on an interrupt it returns early and the results may not be
	 * set yet.
	 */
	public void acquire() {
		try {
			done.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
