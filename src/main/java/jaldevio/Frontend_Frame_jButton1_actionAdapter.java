package jaldevio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//Button jButton1
  class Frontend_Frame_jButton1_actionAdapter implements ActionListener {
    private Frontend_Frame adaptee;
    Frontend_Frame_jButton1_actionAdapter(Frontend_Frame adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.jButton1_actionPerformed(e);
    }
  }
