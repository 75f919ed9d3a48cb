package jaldevio;

import valreFen.Sync;
import valreFen.bAligner;

import valreFenClient.AlignmentJob;
import valreFenClient.Client;

import java.util.Date;
import java.util.concurrent.Semaphore;

import javax.swing.JOptionPane;

/**
 * Shows the alignment parameter dialog and then runs the alignment
 * at the ValreFen server or locally, depending on the user's choice.
 */
public class ClientThread implements Runnable {
    
	/**
	 * Passed on to the dialog; doneCancel or doneSuccess is signalled on it when run() ends.
	 */
	private Sync so; // reference to the sync object synchronizing the alignment calculation

	public Frontend_Frame ff;
	public AlignmentJob job;
	String mseq;
	String[] rseqs;
	String[] rseqs_names;
	int[] scores;
	boolean CtoT;
	public String stdout;
	
	/**
	 * No initial permits, so acquire() blocks until the dialog calls release().
	 */
	private final Semaphore sem = new Semaphore(0);

	private int mode=0;
	String serverHost;
	int serverPort;
	String tmpDirName;


public ClientThread() { }
	

public ClientThread(AlignmentJob job, Sync syncObject, Frontend_Frame ff) {

	System.out.println("Constructor worked");
	so=syncObject;
	this.ff = ff;
    this.job=job;
}

/**
 * Runs on its own thread because creating the dialog blocks until the user chooses Cancel or Send.
 */
public void run() {
		ClientDialog CD=new ClientDialog(so, ff, job, this);
		// Mode was set by the dialog before release(): 0 cancel, 1 server, 2 local. Any other
		// value falls through with no done signal.
		switch (getState()) 
		{	//getting info from the client dialog and deciding further action
		  	case 0: //canceled the dialog 
				CD.dispose();
				so.doneCancel();
				break;
		  	case 1: //alignment at the ValreFen server
				Client client=new Client(serverHost, serverPort, job, tmpDirName,null); //serverHost & co. was specified from the dialog
				Thread t_client= new Thread(client);
				Thread t_CancelDialog = new Thread(new cancelDialog(ff,
		            "The alignment of the sequences is being calculated at the ValreFen server.\n"+
		            "This may take a while. Please wait or press the 'Cancel' button.",
		            "Please wait for alignment calculation...",
		            client,t_client
		        ));
				
				// The cancel dialog starts before the client so the user can abort at once.
				// client.acquire() blocks until the client thread finishes.
				t_CancelDialog.start();
				t_client.start();
				client.acquire(); //suppose to hang until the server thread receives stg
				t_CancelDialog.interrupt();
				// On failure no results are set, but doneSuccess is still signalled below.
				if (client.success){
					ff.setAlignmentResults(
				              client.mseq,
				              client.aseqsList.
				              toArray(new String[client.aseqsList.size()]),
				              client.aseqNames.
				              toArray(new String[client.aseqNames.size()]),
				              client.scores.
				              toArray(new Integer[client.scores.size()]));
					ff.remoteNWsuccess=true;
				}
				
				CD.dispose();
				so.doneSuccess();
				break;
			case 2: // local alignment
				AlignmentJob localJob=job;
		       System.out.print("Launching alignment thread . . .");
				 Sync localSync = new Sync();
				 bAligner localNW = null;
				 // The matrix file is processed before the aligner receives costMatrix. A matrix
				 // that cannot be read ends the run with a message, as a cancel.
				 try {localJob.processMatrixFile();
		          } catch (Exception e) {
		        	  e.printStackTrace();
		        	  JOptionPane.showMessageDialog(ff, "Could not read the matrix file " + localJob.matrixFile + ": " + e.getMessage());
		        	  CD.dispose();
		        	  so.doneCancel();
		        	  break;
		          }
				    CtoT=true;
					try { 
						localNW= new bAligner(
								localJob.mseq,
								localJob.rseqs,
								localJob.rseqs_names,
								CtoT,
								localSync, //synchronisation object
								localJob.costMatrix,
								localJob.gpen, // gap penalty
								localJob.bonus //one more bonus
							);  		            
					} catch (valreFen.AlignmentException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(ff, "Could not align: " + e.getMessage());
						CD.dispose();
						so.doneCancel();
						break;
					}
					
					Thread t_align = new Thread(localNW);
					
			        Thread t_CancelDialogLocal = new Thread(new cancelDialog(ff,
			                "The alignment of the sequences is being calculated at the ValreFen server.\n"+
			                "This may take a while. Please wait or press the 'Cancel' button.",
			                "Please wait for alignment calculation...",
			                localSync
			            ));

					t_CancelDialogLocal.start();
					t_align.start();
					
				       //waiting for the thread to terminate
				       System.out.print("[DONE]\n");
				       Date start = new Date();
				            System.out.println(
				              "Alignment started on " + start.toString()); 
				            // Returns when the first of the aligner and the cancel dialog
				            // terminates on localSync.
				            try {localSync.waitForFirstThreadToTerminate();}
				                catch (InterruptedException ex) {  ex.printStackTrace(); }
				            t_CancelDialogLocal.interrupt(); //interrupt the "Cancel" dialog, because it should be
					        //either cancelled by the user or by the end of the alignment
					        if (localSync.isCancelled()) {
					        	CD.dispose();
					        	so.doneCancel();
					        	break;
					        }
					        Date end = new Date();
				            System.out.println(
				              "Alignment thread terminated on " + end.toString());
				            
				            
				            //getting alignment output + alignment results
				            localNW.getOutput();
				            localNW.getAlignment();
				            int[] scoresInt = localNW.getScores();
				            // Boxes the int scores, because setAlignmentResults is called with
				            // Integer[] in both branches.
				            Integer[] scores=new Integer[scoresInt.length];
				            for (int i=0; i<scoresInt.length; i++)
				            	scores[i]=scoresInt[i]; 
				            String alignedMaster = localNW.getMaster();
				            String[] aseqs = localNW.getStrings();            
				            // The names stay in the order they were given to the aligner, matching
				            // aseqs.
				            String[] aseqNames = localJob.rseqs_names; //the names that were passed over to the alignment object at the beginning

				            ff.setAlignmentResults(alignedMaster, aseqs, aseqNames, scores);
				            ff.remoteNWsuccess=true;
				            
				            
				            
				            CD.dispose();
				            so.doneSuccess();
				       break;
			}            
			System.out.println("Client run finished");
		}
		
/**
 * Named getState but unrelated to Thread.getState; this class is a Runnable, not a Thread.
 */
private int getState() {
	return mode;
}

		
public void acquire() {
	try {sem.acquire();} catch (InterruptedException e) {e.printStackTrace();}	
}


public void release() {
	sem.release();
		
}


/**
 * Must be called before release() so run() sees the chosen mode.
 */
public void setMode(int i) {
	mode=i;
}
}
