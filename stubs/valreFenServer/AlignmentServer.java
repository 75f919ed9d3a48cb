package valreFenServer;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import valreFen.Sync;
import valreFen.bAligner;
import valreFenClient.AlignmentJob;

/**
 * Stand-in for the alignment server the client talks to (the server itself is not part of this
 * project): receives a serialized AlignmentJob, aligns it with the project's own bAligner, and
 * answers with the aligned master, the aligned reads, their names and scores.
 * Start: AlignmentServer <port>
 */
public class AlignmentServer implements Runnable {

	private ServerSocket serverSocket;

	public AlignmentServer(int port) throws Exception {
		serverSocket = new ServerSocket(port);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				try {
					AlignmentJob job = (AlignmentJob) new ObjectInputStream(socket.getInputStream()).readObject();
					bAligner aligner = new bAligner(job.mseq, job.rseqs, job.rseqs_names, true, new Sync(), job.costMatrix, job.gpen, job.bonus);
					Thread t = new Thread(aligner);
					t.start();
					t.join();
					ArrayList<Integer> scores = new ArrayList<Integer>();
					for (int score : aligner.getScores()) scores.add(score);
					ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
					out.writeObject(aligner.getMaster());
					out.writeObject(new ArrayList<String>(Arrays.asList(aligner.getStrings())));
					out.writeObject(new ArrayList<String>(Arrays.asList(job.rseqs_names)));
					out.writeObject(scores);
					out.flush();
				} finally {
					socket.close();
				}
			} catch (Exception e) {
				if (!serverSocket.isClosed()) e.printStackTrace();
			}
		}
	}

	public void close() throws Exception {
		serverSocket.close();
	}

	public static void main(String[] args) throws Exception {
		AlignmentServer server = new AlignmentServer(Integer.parseInt(args[0]));
		System.out.println("Alignment server listening on port " + server.getPort());
		server.run();
	}
}
