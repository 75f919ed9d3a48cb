/*
 * Forwards every action event it receives, unchanged, to jButtonNext_actionPerformed on the
 * Frontend_Frame given to its constructor.
 */
package jaldevio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//Button Next
  class Frontend_Frame_NextButton_actionAdapter implements ActionListener {
    private Frontend_Frame adaptee;
    Frontend_Frame_NextButton_actionAdapter(Frontend_Frame adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.jButtonNext_actionPerformed(e);
    }
  }
