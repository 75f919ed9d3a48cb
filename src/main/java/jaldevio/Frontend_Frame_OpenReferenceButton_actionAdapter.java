/*
 * Forwards every action event it receives, unchanged, to jButton_OpenReference_actionPerformed on
 * the Frontend_Frame passed in, so the frame handles the click itself.
 */
package jaldevio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//Button Open Reference Sequences
  class Frontend_Frame_OpenReferenceButton_actionAdapter implements ActionListener {
    private Frontend_Frame adaptee;
    Frontend_Frame_OpenReferenceButton_actionAdapter(Frontend_Frame adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.jButton_OpenReference_actionPerformed(e);
    }
  }
