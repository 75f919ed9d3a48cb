/*
 * Passes the Open reads button's click to the frame it was built with, which then asks for a FASTA
 * file of reads.
 */
package jaldevio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//Button Open Reads
  class Frontend_Frame_OpenReadsButton_actionAdapter implements ActionListener {
    private Frontend_Frame adaptee;
    Frontend_Frame_OpenReadsButton_actionAdapter(Frontend_Frame adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.jButton_OpenReads_actionPerformed(e);
    }
  }
